package com.elmelix.xray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import org.junit.Test;

public class LauncherTest {

	/**
	 * Returns the example settings of config.properties
	 */
	public static Properties exampleSettings() throws Exception {
		Properties settings = new Properties();
		try (Reader in = new FileReader("config.properties")) {
			settings.load(in);
		}
		return settings;
	}

	/**
	 * Writes the settings to a temporary file and returns it
	 */
	public static File store(Properties settings) throws Exception {
		File file = File.createTempFile("config", ".properties");
		file.deleteOnExit();
		try (Writer out = new FileWriter(file)) {
			settings.store(out, null);
		}
		return file;
	}

	/**
	 * Starts Launcher on the settings file as a child java process, checks its exit status and
	 * returns what it printed
	 */
	public static String launch(File file, int exitStatus) throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dconfig.file=" + file, Launcher.class.getName()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, exitStatus, process.waitFor());
		return output;
	}

	@Test
	public void runsTheMasterApplicationWithoutIntegration() throws Exception {
		Properties settings = exampleSettings();
		settings.remove("jira.xray.use.integration");
		String output = launch(store(settings), 0);
		assertTrue(output, output.contains("DEMO-1: PASS") && output.contains("DEMO-2: PASS"));
	}

	@Test
	public void exitsWithAnErrorWithoutItsSettingsFile() throws Exception {
		launch(new File("target/missing.properties"), 1);
	}
}
