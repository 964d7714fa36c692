package com.elmelix.xray.util;

/**
 * Constants shared by the Xray integration classes
 *
 */
public interface XRAY_Constants {

	//Jira issue type names that select how the test cases are listed
	String ISSUE_TYPE_TEST_PLAN = "Test Plan";
	String ISSUE_TYPE_TEST_SET = "Test Set";
}
