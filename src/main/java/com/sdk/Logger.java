/*
 * Prints test-run output to standard output, filtered by the shared static level in details.
 * Commands, responses, details, pings and device summaries print only at FULL_DETAILS. Test case
 * banners print at every level except LOG_OFF. Errors print in a form chosen by the level, and
 * test results print at every level. Because details is static and public, setting it once changes
 * the output of every caller.
 */
package com.sdk;

/**
 * 
 * Console logger for commands, responses, errors and test results.
 * Supports 4 detail levels:
 * 		FULL_DETAILS: prints commands, responses, details and errors
 * 		TEST_RESULTS_ERRORS: prints only failing commands and test cases
 * 		TEST_RESULTS: prints only test cases and test results
 * 		LOG_OFF: prints nothing except test results
 * 
 */

public class Logger {
	@SuppressWarnings("unused")
  private static final String logTag = "Babuino";
	
	public static final byte FULL_DETAILS = 0;
	public static final byte TEST_RESULTS_ERRORS = 1;
	public static final byte TEST_RESULTS = 2;
	public static final byte LOG_OFF = 3;
	/**
	 * Starts at FULL_DETAILS, so everything prints until a caller lowers the level; values above
	 * LOG_OFF fall through the same checks as the named levels.
	 */
	public static byte details = FULL_DETAILS;
	public static String filePath;
	public static String filename;
	
	public static void testCase(String testCase)
	{
	  // Builds a run of spaces as long as the test case name, so the blank banner rows have the
	  // same width as the row holding the name; a ten-character name gives ten spaces.
	  String x = "";
	  for(int i = 0; i < testCase.length(); i++)
	  {
	    x = x+ " ";
	  }
	  
	  // printed at every detail level except LOG_OFF
	  if(LOG_OFF != details)
	  {
  	  System.out.println("");
  	  System.out.println("");
  		System.out.println(">>>>>>>>>>>>>> " + x + " <<<<<<<<<<<<");
  		System.out.println(">>>>>>>>>>>>>> " + x + " <<<<<<<<<<<<");
  		System.out.println(">>>>>>>>>>>>>> " + testCase + " <<<<<<<<<<<<");
  		System.out.println(">>>>>>>>>>>>>> " + x + " <<<<<<<<<<<<");
  		System.out.println(">>>>>>>>>>>>>> " + x + " <<<<<<<<<<<<");
  		System.out.println("");
  		System.out.println("");
	  }
		return;
	}
	
	public static void detail(String detail)
	{
		// The FULL_DETAILS test alone decides the outcome, so detail text prints only at level 0;
		// at levels 1, 2 and 3 nothing is written.
		if(FULL_DETAILS == details && LOG_OFF != details /* default detail level is full*/)
		{
		  System.out.println("Detail: "+detail);
		  System.out.println();
		}
		return;
	}
	
	public static void command(String command, String commandDescription)
	{
		if(FULL_DETAILS == details && LOG_OFF != details /* default detail level is full*/)
		{
		  System.out.println("--- " +commandDescription + " ---");
		  System.out.println("cmd: "+command);
		}
    return;
	}
	
	public static void response(String response, String responseDescription)
	{
		if(FULL_DETAILS == details && LOG_OFF != details /* default detail level is full*/)
		{
		  System.out.println("--- " +responseDescription + " ---");
		  System.out.println("res: "+response);
		  System.out.println();
		}
		return;
	}
	
	/**
	 * Same as the two-argument form but without a description header, for responses whose heading
	 * was already printed.
	 */
	public static void response(String response)
	{
		if(FULL_DETAILS == details && LOG_OFF != details /* default detail level is full*/)
		{
		  System.out.println("res: "+response);
		  System.out.println();
		}
		return;
	}
	
	/**
	 * At FULL_DETAILS only the expected response is added, because command() and response() have
	 * already printed the command and the result. At TEST_RESULTS_ERRORS those are not printed
	 * elsewhere, so all three are shown here. TEST_RESULTS and LOG_OFF print nothing.
	 */
	public static void error(String command, String result, String expecterResponse, String description)
	{
		if(LOG_OFF != details)
		{
  		if(FULL_DETAILS == details)
  		{
  		  System.out.println("exR: "+expecterResponse);
  		  System.out.println("-------------- ERROR ----------------");
        System.out.println();
  		}else if(TEST_RESULTS_ERRORS == details){
  		  System.out.println("cmd: "+command);
  		  System.out.println("res: "+result);
  		  System.out.println("exR: "+expecterResponse);
        System.out.println("-------------- ERROR ----------------");
        System.out.println();
  		}
		}
		return;
	}
	
	public static void ping(String resetSequence)
	{
	  if(FULL_DETAILS == details && LOG_OFF != details /* default detail level is full*/)
    {
	    System.out.println("PING Command: "+resetSequence);
    }
	  return;
	}
	
	public static void pingResponse(String atrSequence)
	{
	  if(FULL_DETAILS == details && LOG_OFF != details /* default detail level is full*/)
	  {
	    System.out.println("PingResponse: "+atrSequence);
	    System.out.println();
	  }
    return;
	}
	
	/**
	 * Ignores the detail level, so the pass or fail banner appears even at LOG_OFF.
	 */
	public static void testResult(boolean result)
	{
		System.out.println("");
    System.out.println("");
		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<");
		if(result)
			System.out.println("TEST PASSED!!!!");
	  else
	    System.out.println("TEST NOT PASSED!!!!");
		System.out.println();
    System.out.println("");
    System.out.println("");
		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<");
		return;
	}
	
	public static void device(Device device)
	{
	  if(FULL_DETAILS == details && LOG_OFF != details /* default detail level is full*/)
    {
  		System.out.println("-------------------------------------");
  		System.out.println("- Device Id: "+device.getDeviceId());
  		System.out.println("- Device Nick: "+device.getDeviceName());
  		System.out.println("- Device IP: "+device.getConnectionDetails().getHostName());
  		System.out.println("- Device Port: "+device.getConnectionDetails().getPort());
  		String b = "WiFi";
  		// Bearer "02" keeps the label WiFi; any other string, such as "01", is shown as Ethernet,
  		// and a null bearer throws from compareTo.
  		if(0 !="02".compareTo(device.getConnectionDetails().getBearer())) //not wifi
  			b = "Ethernet";
  		System.out.println("- Bearer: "+ b);
  		System.out.println("- SW Ver: "+device.getSwVersion());
  		System.out.println("- HW Ver: "+device.getHwVersion());
  		System.out.println("- APP Pack Ver: "+device.getAppPackVersion());
  		System.out.println("- APP Type: "+device.getAppPackType());
  		System.out.println("-------------------------------------");
    }
		return;
	}
}
