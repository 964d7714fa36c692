package com.elmelix.xray.plugin;

import com.elmelix.xray.util.XRAY_Constants;
import com.steepgraph.ta.framework.utils.pages.DecryptionUtil;
import com.steepgraph.ta.framework.utils.pages.LoggerUtil;
import com.steepgraph.ta.framework.utils.pages.PropertyUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every public call goes through executeAPI, which logs in and then makes the service request, so
 * each call costs two HTTP round trips.
 */
public class XrayJiraServiceCall implements XRAY_Constants {

	private String serverUrl;
	private String serverPort;
	private String username = null;
	private String password = null;
	PropertyUtil propertyUtil = null;

	/**
	 * Constructor
	 * 
	 * @throws Exception
	 */
	public XrayJiraServiceCall() throws Exception {

		//get the propertyUtil
		propertyUtil = PropertyUtil.newInstance();

		//load the Jira and Server properties
		loadProperties();
	}

	public JSONObject getIssueDetails(String issueID) throws Exception {

		String parameter = null;

		// Only issuetype, summary, description and fixVersions come back in "fields".
		String apiResult = executeAPI(getServerURL()+"/rest/api/2/issue/"+issueID+"/?fields=issuetype,summary,description,fixVersions", "GET", parameter);
		
		JSONObject issue = new JSONObject(apiResult); 

		return issue;
	}
	
	/**
	 * Retrieve the test cases of a Test Plan from Jira/Xray, optionally
	 * filtered by status
	 * 
	 * @param testPlanKey
	 * @return
	 * @throws Exception
	 */
	public JSONArray getTestPlanTCs(String testPlanKey) throws Exception {

		//initialize the parameter
		String parameter = null;

		//List all test cases under the specified test plan
		String apiResult = executeAPI(getServerURL()+"/rest/raven/1.0/api/testplan/"+testPlanKey+"/test", "GET", parameter);

		//extract the test cases details to jsonArray
		JSONArray jsonArray = new JSONArray(apiResult);

		//check if the execution mode is selective
		if(("true").equalsIgnoreCase(propertyUtil.getProperty("jira.xray.execute.selective"))){

			//initialize a new json array to hold the temp test cases
			JSONArray selectedTestCases = new JSONArray();

			//get the selective status
			String status = propertyUtil.getProperty("jira.xray.execute.selective.status");

			//extract all the test cases details
			for (int i=0;i < jsonArray.length();i++) {

				//get the test case details
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				//keep only the test cases matching the selective status
				if(jsonObject.getString("latestStatus").equalsIgnoreCase(status)){

					// Plan entries are matched on "latestStatus", ignoring case. An entry without
					// that key makes getString throw, and the whole call fails.
					selectedTestCases.put(jsonObject);
				}
			}

			//set the new jsonarray to be original one
			jsonArray = selectedTestCases;
		}


		//return the array back to calling program
		return jsonArray;
	}

	/**
	 * Retrieve the test cases of a Test Set from Jira/Xray, optionally
	 * filtered by status
	 * 
	 * @param testSetKey
	 * @return
	 * @throws Exception
	 */
	public JSONArray getTestSetTCs(String testSetKey) throws Exception {

		//initialize the parameter
		String parameter = null;

		//List all test cases under the specified test set
		String apiResult = executeAPI(getServerURL()+"/rest/raven/1.0/api/testset/"+testSetKey+"/test", "GET", parameter);

		//extract the test cases details to jsonArray
		JSONArray jsonArray = new JSONArray(apiResult);

		//check if the execution mode is selective
		if(("true").equalsIgnoreCase(propertyUtil.getProperty("jira.xray.execute.selective"))){

			//initialize a new json array to hold the temp test cases
			JSONArray selectedTestCases = new JSONArray();

			//get the selective status
			String status = propertyUtil.getProperty("jira.xray.execute.selective.status");

			//extract all the test cases details
			for (int i=0;i < jsonArray.length();i++) {

				//get the test case details
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				//keep only the test cases matching the selective status
				if(jsonObject.getString("status").equalsIgnoreCase(status)){

					// Set entries are matched on "status" rather than "latestStatus". A missing
					// key fails the whole call.
					selectedTestCases.put(jsonObject);
				}
			}

			//set the new jsonarray to be original one
			jsonArray = selectedTestCases;
		}


		//return the array back to calling program
		return jsonArray;
	}

	/**
	 * Retrieve all the test cases linked to the specified Story ID
	 * as a list of id/key objects.
	 * 
	 * @param storyKey
	 * @return
	 * @throws Exception
	 */
	public JSONArray getStoryTCs(String storyKey) throws Exception{

		//Initialize the array for the return Test cases
		JSONArray testCases = new JSONArray();

		String parameter = null;

		String apiResult = executeAPI(getServerURL()+"/rest/api/2/issue/"+storyKey+"/?fields=issuelinks", "GET", parameter);

		JSONObject issueObject = new JSONObject(apiResult); 
		JSONObject fieldsObject = issueObject.getJSONObject("fields");

		JSONArray jsonArray = fieldsObject.getJSONArray("issuelinks");

		if (jsonArray != null){
			if (jsonArray.length() > 0){  // some stories have no link to tests

				for (int i=0;i < jsonArray.length(); i++) {

					String issueLinkID = "";
					try {

						// Only links of type "Tests" are kept, and from each one the inwardIssue
						// side is taken as the test case.
						if ("Tests".equalsIgnoreCase(jsonArray.getJSONObject(i)
								.getJSONObject("type").getString("name"))){
							issueLinkID = jsonArray.getJSONObject(i).getString("id");
							JSONObject inwardIssue = jsonArray.getJSONObject(i).getJSONObject("inwardIssue");

							//put all the return story details into the json object
							Map<String, String> issueDetail = new HashMap<String, String>();
							issueDetail.put("id", (String)inwardIssue.get("id"));
							issueDetail.put("key", (String)inwardIssue.get("key"));
							testCases.put(new JSONObject(issueDetail));
						}
					} catch (Exception e) {
						// A link without inwardIssue or without id/key is skipped after logging.
						// The remaining links are still collected.
						LoggerUtil.debug("Problem retrieving inwardIssue for issueLinks ID : " + issueLinkID);
					}
				}
			}
		}

		//log the test cases details.
		LoggerUtil.debug("storyDetails: " + testCases);

		//return the json array
		return testCases;
	}

	/**
	 * Import the test execution results into Test plan on Jira/Xray
	 * 
	 * @param testExecDetails
	 * @return
	 * @throws Exception
	 */
	public JSONObject updateTestExecResult(JSONObject testExecDetails) throws Exception{

		String url = getServerURL()+"/rest/raven/1.0/import/execution";
		// Must run before the POST. It removes info.fixVersions from testExecDetails in place, so
		// the import payload goes out without it. The versions are applied afterwards by a
		// separate PUT.
		JSONObject versionInfo = buildFixVersionsUpdate(testExecDetails);
		String apiResult = executeAPI(url, "POST", testExecDetails.toString());
		
		JSONObject jsonObjectResult = new JSONObject(apiResult);

		// The PUT is sent only when versions were found and the import returned a non-empty body.
		if (versionInfo != null && versionInfo.length() > 0 & !"".equals(apiResult)) {
			try {

				if (jsonObjectResult.getJSONObject("testExecIssue") != null && jsonObjectResult.getJSONObject("testExecIssue").getString("key") != null) {
					url = getServerURL()+"/rest/api/2/issue/"+jsonObjectResult.getJSONObject("testExecIssue").getString("key");
					executeAPI(url, "PUT", versionInfo.toString());
				}
			} catch (Exception ex) {
				// A failed version update is only logged. The import result is still returned.
				LoggerUtil.debug("Error updating the version info on the Test Execution "+jsonObjectResult.optJSONObject("testExecIssue"));
			}
		}

		return jsonObjectResult;
	}  

	/**
	 * Removes the fixVersions string from the "info" object and builds the
	 * matching Jira "update" payload, or returns null if there is none.
	 */
	private JSONObject buildFixVersionsUpdate(JSONObject jsonObject) throws Exception {
		JSONObject versionInfo = null;
		String fixVersionsInfo = null;
		try {
			if (jsonObject.getJSONObject("info") !=  null && jsonObject.getJSONObject("info").getString("fixVersions")  != null) {
				fixVersionsInfo = jsonObject.getJSONObject("info").getString("fixVersions");
				LoggerUtil.debug("fixVersions = " + fixVersionsInfo);

				// Removed before the empty check, so an empty fixVersions string is also stripped
				// from the payload.
				jsonObject.getJSONObject("info").remove("fixVersions");

				if (fixVersionsInfo != null & !"".equals(fixVersionsInfo)) {
					// Example: "1.0,2.0" gives
					// {"update":{"fixVersions":[{"set":[{"name":"1.0"},{"name":"2.0"}]}]}}. Names
					// are not trimmed, so "1.0, 2.0" yields " 2.0".
					String [] fixVersionsList = fixVersionsInfo.split(",");
					JSONArray versionsArray = new JSONArray();

					for (String fixVersion : fixVersionsList) {
						JSONObject versionObject = new JSONObject();
						versionObject.put("name",fixVersion);
						versionsArray.put(versionObject);
					}

					JSONObject jsonObjectSet = new JSONObject();
					jsonObjectSet.put("set", versionsArray);

					JSONArray setArray = new JSONArray();
					setArray.put(jsonObjectSet);

					JSONObject jsonObjectFixVersions = new JSONObject();
					jsonObjectFixVersions.put("fixVersions",setArray);

					JSONObject jsonObjectUpdate = new JSONObject();
					jsonObjectUpdate.put("update",jsonObjectFixVersions);

					versionInfo = jsonObjectUpdate;
				}
			}
		} catch (Exception ex) {
			// A missing "info" object or fixVersions key lands here and leaves versionInfo null,
			// so no PUT follows.
			LoggerUtil.debug("Error in method removeVersionInfo for removing the version string");
		}

		return versionInfo;
	}

	/**
	 * Update the test status on the Test Execution based on the transition State ID(s) provided
	 * 
	 * @param testExecKey
	 * @param promotionSteps
	 * @throws Exception
	 */
	public void updateTestExecutionStatus (String testExecKey, String promotionSteps) throws Exception{

		// Each ID is sent as its own transition POST, in listed order. Example: "11,21" makes two
		// calls. A failing call throws and skips the remaining IDs.
		String [] transitionIDs = promotionSteps.split(",");
		for (String transitionID : transitionIDs) {

			//create a json object for the new status (using ID)
			JSONObject testExecutionObject = new JSONObject();
			JSONObject statusUpdateObject = new JSONObject();
			statusUpdateObject.put("id", transitionID);
			testExecutionObject.put("transition", statusUpdateObject);

			//prepare the rest service call.
			String url = getServerURL()+"/rest/api/2/issue/"+testExecKey+"/transitions?expand=transitions.fields";

			//call the Rest service
			String apiResult = executeAPI(url, "POST", testExecutionObject.toString());

			LoggerUtil.debug("apiResult: "+apiResult);
		}
		
	}

	/**
	 * connect a test execution to a Test plan on Jira/Xray
	 * 
	 * @param testPlanID
	 * @param testExecID
	 * @return
	 * @throws Exception
	 */
	public String connectExecutionWithTestPlan (String testPlanID, String testExecID) throws Exception{

		//create a json object to hold the test execution ID
		JSONObject testExecutionObject = new JSONObject();
		JSONArray testExecutionArray = new JSONArray();
		// Body sent: {"add":["<testExecID>"]}.
		testExecutionArray.put(testExecID);
		testExecutionObject.put("add", testExecutionArray);

		//prepare the rest service call.
		String url = getServerURL()+"/rest/raven/1.0/api/testplan/"+testPlanID+"/testexecution";

		//call the Rest service
		return executeAPI(url, "POST", testExecutionObject.toString());
	}

	////////////////////////////////////////////////////////////////////////////
	//                                                                        //
	//                                                                        //
	//                                 Helper Methods                         //
	//                                                                        //
	//                                                                        //
	////////////////////////////////////////////////////////////////////////////

	private HttpURLConnection openAuthenticatedConnection(String encodedAuth) throws Exception {
		// The login request goes to the bare server URL. It succeeds only on 200 with a JSESSIONID
		// cookie. Any other code or a missing cookie throws.
		HttpURLConnection con = (HttpURLConnection) new URL(getServerURL()).openConnection();
		con.setRequestMethod("GET");
		con.addRequestProperty("Authorization", "Basic " + encodedAuth);
		con.setRequestProperty("Content-Type", "application/json");
		con.setDoOutput(true);

		int responseCode = con.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_OK) {
			// Retrieve JSESSIONID from Set-Cookie header
			List<String> cookiesHeader = con.getHeaderFields().get("Set-Cookie");
			if (cookiesHeader != null) {
				for (String cookie : cookiesHeader) {
					if (cookie.startsWith("JSESSIONID")) {
						return con; // Authentication successful, return connection
					}
				}
			}
			throw new Exception("Failed to retrieve session ID from authentication response.");
		} else {
			throw new Exception("Authentication failed with response code: " + responseCode);
		}
	}

	private String getCookie(HttpURLConnection con, String cookieName) {
		List<String> cookiesHeader = con.getHeaderFields().get("Set-Cookie");
		if (cookiesHeader != null) {
			for (String cookie : cookiesHeader) {
				if (cookie.startsWith(cookieName)) {
					// Example: "JSESSIONID=abc; Path=/" becomes "JSESSIONID=abc". The match is by
					// name prefix, so the first cookie starting with cookieName wins.
					return cookie.split(";")[0]; // Extract only the name=value pair
				}
			}
		}
		return null;
	}

	private HttpURLConnection openServiceConnection(HttpURLConnection authCon, String jsessionIdCookie, String urlPath, String strTokenCookie, String method) throws Exception {
		HttpURLConnection serviceCon = (HttpURLConnection) new URL(urlPath).openConnection();
		serviceCon.setRequestMethod(method);
		// The service request is authenticated by the two session cookies alone and carries no
		// Authorization header.
		serviceCon.setRequestProperty("Cookie", jsessionIdCookie + ";" + strTokenCookie);
		serviceCon.setRequestProperty("Content-Type", "application/json");
		serviceCon.setDoOutput(true);

		return serviceCon;
	}

	/**
	 * Returns the response body with lines joined by the platform separator and the ends trimmed.
	 * Throws when login fails, when either cookie is absent, or when the status is not 200 or 204.
	 */
	public String executeAPI(String serviceURL, String serviceMethod, String param) throws Exception {
		LoggerUtil.debug("Calling JIRA URL: " + serviceURL);
		LoggerUtil.debug("method: " + serviceMethod);
		LoggerUtil.debug("parameter: " + param);

		if (param == null || param.length() < 10000) {
			LoggerUtil.debug("param: " + param);
		}

		HttpURLConnection con = null;
		String authString = getAuth();

		// Encode credentials using Basic Auth
		String encodedAuth = Base64.getEncoder().encodeToString(authString.getBytes());

		// Authenticate to obtain session
		con = openAuthenticatedConnection(encodedAuth);

		// Extract JSESSIONID and atlassian.xsrf.token from Set-Cookie header
		String jsessionIdCookie = getCookie(con, "JSESSIONID");
		String strTokenCookie = getCookie(con, "atlassian.xsrf.token");

		// Both the session cookie and the XSRF token cookie are required before any service call
		// is made.
		if (jsessionIdCookie == null || strTokenCookie == null) {
			throw new Exception("Failed to extract JSESSIONID & strTokenId");
		}
		con.disconnect();

		// Open service connection
		con = openServiceConnection(con, jsessionIdCookie, serviceURL, strTokenCookie, serviceMethod);

		// Attach body in request
		if ("POST".equalsIgnoreCase(serviceMethod) || "PUT".equalsIgnoreCase(serviceMethod)) {
			// A body is written only for POST and PUT, so param must be non-null for those
			// methods.
			OutputStream os = con.getOutputStream();
			os.write(param.getBytes(StandardCharsets.UTF_8));
			os.flush();
			os.close();
		}

		int responseCode = con.getResponseCode();
		LoggerUtil.debug("responseCode: " + responseCode);

		// For 4xx and 5xx responses HttpURLConnection's getInputStream throws IOException here,
		// before the status check below.
		BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
		StringBuffer response = new StringBuffer();
		String responseLine = null;
		while ((responseLine = br.readLine()) != null) {
			response.append(responseLine);
			response.append(System.getProperty("line.separator"));
		}
		br.close();

		// log the response
		LoggerUtil.debug("response: " + response);

		// Reached for other success codes too. A 201, for example, still throws here after its
		// body has been logged.
		if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
			throw new Exception("Service Response code:" + responseCode);
		}
		// Remove extra whitespace from beginning/end
		return response.toString().trim();
	}




	/**
	 * Load all the properties for JIRA and Server URLs
	 * 
	 * @throws Exception
	 */
	public void loadProperties() throws Exception {

		LoggerUtil.debug("Start loading Properties.");

		//create a property util.
		PropertyUtil propertyUtil = PropertyUtil.newInstance();

		serverUrl = propertyUtil.getProperty("jira.xray.url");
		serverPort = propertyUtil.getProperty("jira.xray.port");
		username = propertyUtil.getProperty("jira.xray.username");
		password = propertyUtil.getProperty("jira.xray.password");
		// The stored password is decrypted once at load time. getAuth then uses the plain value.
		password = DecryptionUtil.decrypt(password);

		LoggerUtil.debug("End loading Properties.");
	}

	/**
	 * Get the Server URL
	 * 
	 * @return
	 * @throws Exception
	 */
	public String getServerURL() throws Exception {
		return serverUrl+":"+serverPort;
	}

	/**
	 * Retrieve the authentication String
	 * 
	 * @return
	 */
	public String getAuth(){
		// "username:password" form, which executeAPI Base64-encodes for Basic authentication.
		return username + ":" + password;
	}

}
