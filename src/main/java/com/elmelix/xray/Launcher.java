package com.elmelix.xray;

import com.elmelix.xray.plugin.XrayTASIntegration;
import com.elmelix.xray.util.XRAY_Constants;
import com.steepgraph.ta.framework.MasterApp;
import com.steepgraph.ta.framework.utils.pages.CommonUtil;
import com.steepgraph.ta.framework.utils.pages.LoggerUtil;
import com.steepgraph.ta.framework.utils.pages.PropertyUtil;

/**
 *	Main driver to run the Test Automation Process
 *
 */
public class Launcher implements XRAY_Constants{
	
	
	public static void main(String args[]) throws Exception {
		try {
			
			//initialize property util
			PropertyUtil propertyUtil = PropertyUtil.newInstance();
		
			// Set before the logger and common utilities are configured, so anything that reads
			// this property afterwards sees the time-stamped CSV path.
			System.setProperty("perf_result.csv", "test-output/TestPlan_" + CommonUtil.FOLDER_NAME_TIME_STAMP + "_performance" + ".csv");
			
			//configure the logger 
			LoggerUtil.Configure();
			
			//initialize the common utilities
			new CommonUtil(propertyUtil);

			String useInt = propertyUtil.getProperty("jira.xray.use.integration");
			// Only "true" in any letter case selects the Xray flow. A missing or other value runs
			// the Master Application.
			if ("true".equalsIgnoreCase(useInt)) {
				try {
					XrayTASIntegration xti = new XrayTASIntegration();
					xti.start();
				} catch (Exception e) {
					// A failure in the Xray flow is printed, and the run exits with status 1.
					e.printStackTrace();
					System.exit(1);
				}
			} else {
				//initialize the Master Application
				MasterApp app = MasterApp.newInstance();
				
				//start the app
				app.start();				
			}

			System.exit(0);
		} catch (Exception e) {
			LoggerUtil.debug(e.getMessage(), e);
			LoggerUtil.error(e.getMessage(), e);
			e.printStackTrace();
			
			CommonUtil.closeNotification();
			System.exit(1);
		}
	}

}
