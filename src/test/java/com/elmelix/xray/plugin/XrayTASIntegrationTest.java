/*
 * Each test starts a local Python Jira/Xray server on a free port, stores a copy of the example
 * settings pointing at that port, runs Launcher as a child process through LauncherTest.launch,
 * and then reads back through XrayJiraServiceCall what the server recorded. The server is
 * destroyed after every test, so each test begins from the same data file.
 */
package com.elmelix.xray.plugin;

import static org.junit.Assert.assertEquals;

import com.elmelix.xray.LauncherTest;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Xray runs of the example data, each against its own Jira/Xray stand-in
 */
public class XrayTASIntegrationTest {

	private Process server;
	private Properties settings;
	private XrayJiraServiceCall jira;

	@Before
	public void startServer() throws Exception {
		int port;
		// Binding port 0 lets the operating system pick a free port, which is read and then
		// released so the server can take it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new ProcessBuilder("python3", "stubs/jira_xray_server.py", "--port", "" + port, "--data", "stubs/jira-data.json")
				.redirectErrorStream(true).redirectOutput(new File("target/jira-xray-server.log")).start();
		// Tries to connect up to 101 times, 100 ms apart (about ten seconds), and rethrows the
		// last failure; the first connection that succeeds shows the server is listening.
		for (int i = 0;; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				break;
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		settings = LauncherTest.exampleSettings();
		settings.setProperty("jira.xray.port", "" + port);
		System.setProperty("config.file", LauncherTest.store(settings).getPath());
		jira = new XrayJiraServiceCall();
		// Set after the file above is stored, so it reaches only the files each test stores itself
		// before launching.
		settings.setProperty("jira.xray.use.integration", "TRUE");
	}

	@After
	public void stopServer() {
		server.destroy();
		// Without clearing it, later tests in this JVM would keep reading the deleted temporary
		// file instead of the default config.properties.
		System.clearProperty("config.file");
	}

	private String latestStatuses() throws Exception {
		JSONArray tests = jira.getTestPlanTCs("DEMO-4");
		List<String> statuses = new ArrayList<>();
		for (int i = 0; i < tests.length(); i++) {
			statuses.add(tests.getJSONObject(i).getString("latestStatus"));
		}
		return statuses.toString();
	}

	private JSONObject newExecution() throws Exception {
		// The import is expected to create DEMO-7, as the Test Plan link asserted below shows.
		String url = jira.getServerURL() + "/rest/api/2/issue/DEMO-7?fields=issuetype,fixVersions,status";
		return new JSONObject(jira.executeAPI(url, "GET", null)).getJSONObject("fields");
	}

	@Test
	public void importsTheResultsOfATestPlan() throws Exception {
		LauncherTest.launch(LauncherTest.store(settings), 0);
		assertEquals("[PASS, PASS, FAIL]", latestStatuses());
		JSONObject execution = newExecution();
		assertEquals("Test Execution", execution.getJSONObject("issuetype").getString("name"));
		assertEquals("[{\"name\":\"1.0\"},{\"name\":\"1.0.1\"}]", execution.getJSONArray("fixVersions").toString());
		assertEquals("Done", execution.getJSONObject("status").getString("name"));
		assertEquals("[\"DEMO-7\"]", jira.executeAPI(jira.getServerURL() + "/rest/raven/1.0/api/testplan/DEMO-4/testexecution", "GET", null));
	}

	@Test
	public void runsOnlyTheTestsOfASetWithTheSelectedStatus() throws Exception {
		settings.setProperty("jira.xray.execute.key", "DEMO-5");
		settings.setProperty("jira.xray.execute.selective", "true");
		// An empty value skips the promotion call, so the execution stays Open.
		settings.setProperty("jira.xray.promotion.steps", "");
		LauncherTest.launch(LauncherTest.store(settings), 0);
		assertEquals("[PASS, TODO, TODO]", latestStatuses());
		JSONObject execution = newExecution();
		assertEquals("[]", execution.getJSONArray("fixVersions").toString());
		assertEquals("Open", execution.getJSONObject("status").getString("name"));
	}

	@Test
	public void runsOnlyTheInwardTestsLinksOfAStory() throws Exception {
		settings.setProperty("jira.xray.execute.key", "DEMO-6");
		LauncherTest.launch(LauncherTest.store(settings), 0);
		assertEquals("[FAIL, PASS, TODO]", latestStatuses());
	}

	@Test
	public void importsNothingAndExitsWithAnErrorForAnUnknownUser() throws Exception {
		settings.setProperty("jira.xray.username", "nobody");
		// Exit status 1 and unchanged statuses show that nothing was imported.
		LauncherTest.launch(LauncherTest.store(settings), 1);
		assertEquals("[FAIL, TODO, TODO]", latestStatuses());
	}
}
