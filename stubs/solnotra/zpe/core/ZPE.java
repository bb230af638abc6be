/*
 * Stand-in (in stubs/) for the maker's library class solnotra.zpe.core.ZPE.
 * Here it gives the build information from ZPEBuildInformation and writes log lines to System.err.
 */
package solnotra.zpe.core;

/**
 * Build information and logging of the ZPE engine.
 */
public class ZPE {

    /**
     * @return The build number, or 0 if it is not a number.
     */
    public static int getBuildVersion() {
        return solnotra.HelperFunctions.stringToInteger(ZPEBuildInformation.build);
    }

    /**
     * @return The build date, for example 01-01-1900.
     */
    public static String getBuildDate() {
        return ZPEBuildInformation.date;
    }

    /**
     * @return The build time, for example 20:00:00.
     */
    public static String getBuildTime() {
        return ZPEBuildInformation.time;
    }

    /**
     * Prints the message as a line to System.err.
     */
    public static void log(String message) {
        System.err.println(message);
    }
}
