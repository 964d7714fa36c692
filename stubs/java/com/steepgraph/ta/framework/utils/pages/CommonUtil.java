package com.steepgraph.ta.framework.utils.pages;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the test-automation framework's common utilities.
 */
public class CommonUtil {

	/** The start time, as yyyyMMdd_HHmmss */
	public static final String FOLDER_NAME_TIME_STAMP = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

	public CommonUtil(PropertyUtil propertyUtil) {
	}

	/**
	 * Closes the framework's desktop notification: there is none here
	 */
	public static void closeNotification() {
	}
}
