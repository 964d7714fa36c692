package com.steepgraph.ta.framework.utils.pages;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the test-automation framework's settings reader: it reads the file named by
 * the system property config.file, by default config.properties in the working folder.
 */
public class PropertyUtil {

	private final Properties properties = new Properties();

	private PropertyUtil() throws Exception {
		try (InputStream in = new FileInputStream(System.getProperty("config.file", "config.properties"))) {
			properties.load(in);
		}
	}

	/**
	 * Reads the settings file
	 */
	public static PropertyUtil newInstance() throws Exception {
		return new PropertyUtil();
	}

	/**
	 * Returns the setting, or null when the key is not there
	 */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
