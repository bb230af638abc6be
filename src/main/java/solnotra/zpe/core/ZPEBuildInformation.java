package solnotra.zpe.core;

/**
 * This class stores the build information about the current build of ZPE.
 */
class ZPEBuildInformation {
  /**
   * The date this build of ZPE was created.
   */
  static String date = "01-06-2025";


  /**
   * The time this build of ZPE was created.
   */
  static String time = "20:37:19";


  /**
   * The build number of this build of ZPE.
   */
  static String build = "509";
}
