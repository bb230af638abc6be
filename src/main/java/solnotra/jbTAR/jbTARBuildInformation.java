package solnotra.jbTAR;

/**
 * class containing current build information.
 */
class jbTARBuildInformation {

	/**
	 * The date.
	 */
	static String date = "01-06-2025";
	
	/**
	 * The time.
	 */
	static String time = "20:14:05";
	
	/**
	 * The build number.
	 */
	static String build = "426";
	
	

}
