package com.elmelix.xray.plugin;

import com.elmelix.xray.util.XRAY_Constants;
import com.steepgraph.ta.framework.MasterApp;
import com.steepgraph.ta.framework.utils.pages.LoggerUtil;
import com.steepgraph.ta.framework.utils.pages.PropertyUtil;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the test cases of a Jira issue (Test Plan, Test Set or Story) through the
 * Master Application and imports the results to Xray as a Test Execution
 *
 */
public class XrayTASIntegration implements XRAY_Constants {

	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

	private XrayJiraServiceCall xrayJiraServiceCall = null;
	private PropertyUtil propertyUtil = null;
	private MasterApp masterApp = null;

	/**
	 * Constructor
	 * 
	 * @throws Exception
	 */
	public XrayTASIntegration() throws Exception {
		xrayJiraServiceCall = new XrayJiraServiceCall();
		propertyUtil = PropertyUtil.newInstance();
		masterApp = MasterApp.newInstance();
	}

	/**
	 * Run the test cases of the issue set in jira.xray.execute.key and import the
	 * results as a new Test Execution
	 * 
	 * @throws Exception
	 */
	public void start() throws Exception {

		//get the issue whose tests are run
		String issueKey = propertyUtil.getProperty("jira.xray.execute.key");
		JSONObject fields = xrayJiraServiceCall.getIssueDetails(issueKey).getJSONObject("fields");
		String issueType = fields.getJSONObject("issuetype").getString("name");
		boolean isTestPlan = ISSUE_TYPE_TEST_PLAN.equalsIgnoreCase(issueType);
		LoggerUtil.debug("Executing " + issueType + " " + issueKey);

		//list the test cases by issue type
		JSONArray testCases;
		if (isTestPlan) {
			testCases = xrayJiraServiceCall.getTestPlanTCs(issueKey);
		} else if (ISSUE_TYPE_TEST_SET.equalsIgnoreCase(issueType)) {
			testCases = xrayJiraServiceCall.getTestSetTCs(issueKey);
		} else {
			testCases = xrayJiraServiceCall.getStoryTCs(issueKey);
		}

		//run each test case and keep its result
		JSONArray tests = new JSONArray();
		for (int i = 0; i < testCases.length(); i++) {
			String testKey = testCases.getJSONObject(i).getString("key");
			JSONObject test = new JSONObject();
			test.put("testKey", testKey);
			test.put("start", OffsetDateTime.now().format(TIME_FORMAT));
			boolean passed = masterApp.execute(testKey);
			test.put("finish", OffsetDateTime.now().format(TIME_FORMAT));
			test.put("status", passed ? "PASS" : "FAIL");
			tests.put(test);
		}

		//join the fix version names of the issue
		JSONArray fixVersions = fields.optJSONArray("fixVersions");
		StringBuilder versionNames = new StringBuilder();
		for (int i = 0; fixVersions != null && i < fixVersions.length(); i++) {
			versionNames.append(i > 0 ? "," : "").append(fixVersions.getJSONObject(i).getString("name"));
		}

		//import the results as a new Test Execution
		JSONObject info = new JSONObject();
		info.put("summary", "Execution of " + issueKey + ": " + fields.optString("summary"));
		info.put("description", fields.optString("description"));
		info.put("fixVersions", versionNames.toString());
		JSONObject testExecDetails = new JSONObject();
		testExecDetails.put("info", info);
		testExecDetails.put("tests", tests);
		JSONObject result = xrayJiraServiceCall.updateTestExecResult(testExecDetails);
		String testExecKey = result.getJSONObject("testExecIssue").getString("key");

		//link the Test Execution to the Test Plan
		if (isTestPlan) {
			xrayJiraServiceCall.connectExecutionWithTestPlan(issueKey, testExecKey);
		}

		//move the Test Execution through the promotion steps
		String promotionSteps = propertyUtil.getProperty("jira.xray.promotion.steps");
		if (promotionSteps != null && !promotionSteps.trim().isEmpty()) {
			xrayJiraServiceCall.updateTestExecutionStatus(testExecKey, promotionSteps.trim());
		}

		LoggerUtil.debug("Test Execution created: " + testExecKey);
		for (int i = 0; i < tests.length(); i++) {
			LoggerUtil.debug(tests.getJSONObject(i).getString("testKey") + ": " + tests.getJSONObject(i).getString("status"));
		}
	}
}
