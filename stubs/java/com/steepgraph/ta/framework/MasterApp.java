package com.steepgraph.ta.framework;

import com.steepgraph.ta.framework.utils.pages.LoggerUtil;
import com.steepgraph.ta.framework.utils.pages.PropertyUtil;

import java.io.File;
import java.util.Arrays;

/**
 * Stand-in for the test-automation framework's Master Application, which drives the
 * application under test and is not rebuilt here. A test case is a script file
 * &lt;testcases.dir&gt;/&lt;ID&gt;.txt: it passes when the script exists.
 */
public class MasterApp {

	private final File testCasesDir;

	private MasterApp() throws Exception {
		testCasesDir = new File(PropertyUtil.newInstance().getProperty("testcases.dir"));
	}

	public static MasterApp newInstance() throws Exception {
		return new MasterApp();
	}

	/**
	 * Runs one test case, and tells whether it passed
	 */
	public boolean execute(String testCaseID) {
		if (new File(testCasesDir, testCaseID + ".txt").isFile()) {
			return true;
		}
		LoggerUtil.debug("Test script not found for " + testCaseID + " in " + testCasesDir);
		return false;
	}

	/**
	 * Runs every script of the test cases folder in name order
	 */
	public void start() {
		String[] scripts = testCasesDir.list((dir, name) -> name.endsWith(".txt"));
		Arrays.sort(scripts);
		for (String script : scripts) {
			String testCaseID = script.substring(0, script.length() - 4);
			System.out.println(testCaseID + ": " + (execute(testCaseID) ? "PASS" : "FAIL"));
		}
	}
}
