package com.steepgraph.ta.framework.utils.pages;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the test-automation framework's logger: it hands on to java.util.logging.
 */
public class LoggerUtil {

	private static final Logger LOGGER = Logger.getLogger("com.steepgraph.ta");

	/**
	 * Shows debug lines on the console, one line a record
	 */
	public static void Configure() {
		System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tT %4$s %5$s%6$s%n");
		ConsoleHandler handler = new ConsoleHandler();
		handler.setLevel(Level.FINE);
		LOGGER.setUseParentHandlers(false);
		LOGGER.addHandler(handler);
		LOGGER.setLevel(Level.FINE);
	}

	public static void debug(String message) {
		LOGGER.fine(message);
	}

	public static void debug(String message, Throwable thrown) {
		LOGGER.log(Level.FINE, message, thrown);
	}

	public static void error(String message, Throwable thrown) {
		LOGGER.log(Level.SEVERE, message, thrown);
	}
}
