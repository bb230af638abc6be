package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.channels.ReadableByteChannel;

/**
 * The Class ZPEUpdater.
 */
public class ZPEUpdater {

  /**
   * The singleton instance of this object.
   */
  public static ZPEUpdater singleton = new ZPEUpdater();

  /**
   * Indicates whether an update is available.
   */
  private boolean updateAvailable = false;

  private String updateVersionNumber = "";
  private String updateVersionNumberMajor = "";
  private String updateVersionNumberMinor = "";
  private String updateVersionNumberBuild = "";
  private String updateVersionName = "";

  /**
   * Instantiates a new ZPE updater.
   */
  public ZPEUpdater() {
  }

  /**
   * Checks for an update of ZPE.
   *
   * @param nightly true to get the nightly build, false to get, if available,
   *                the latest release
   */
  public void checkForUpdate(boolean nightly) {
    try {
      Object out;
      if (nightly) {
        out = ZPEHelperFunctions.urlToJson(ZPEInstance.UPDATE_PATH + "&nightly=true");
      } else {
        out = ZPEHelperFunctions.urlToJson(ZPEInstance.UPDATE_PATH);
      }
      
      if(out instanceof ZPEMap) {
        if (((ZPEMap) out).containsKey(new ZPEString("number"))) {

          ZPEMap results = (ZPEMap) out;

          // These fields are only overwritten when the reply is a map holding "number". Otherwise
          // the previous values, initially empty strings, are compared below.
          this.updateVersionNumber = results.get(new ZPEString("number")).toString();
          this.updateVersionNumberMajor = results.get(new ZPEString("major_version")).toString();
          this.updateVersionNumberMinor = results.get(new ZPEString("minor_version")).toString();
          this.updateVersionNumberBuild = results.get(new ZPEString("build_version")).toString();
          this.updateVersionName = results.get(new ZPEString("name")).toString();

        }
      }else{
        updateAvailable = false;
      }
      
      

      // Major is parsed as a double, so "1.2" counts as newer than the current "1.13" because 1.20
      // > 1.13.
      double newMajorVersion = HelperFunctions.stringToDouble(this.updateVersionNumberMajor);
      int newMinorVersion = HelperFunctions.stringToInteger(this.updateVersionNumberMinor);
      int newBuildVersion = HelperFunctions.stringToInteger(this.updateVersionNumberBuild);


      double currentMajorVersion = HelperFunctions.stringToDouble("1.13");
      int currentMinorVersion = HelperFunctions.stringToInteger("8");
      int currentBuildVersion = ZPE.getBuildVersion();


      //<editor-fold desc="Determine update needs to run">
      if (newMajorVersion > currentMajorVersion) {
        updateAvailable = true;
      } else if (newMajorVersion == currentMajorVersion) {
        // Minor and build only decide when the higher parts are equal. For example, 1.13 minor 9
        // beats 1.13 minor 8 whatever the build.
        if (newMinorVersion > currentMinorVersion) {
          updateAvailable = true;
        } else if (newMinorVersion == currentMinorVersion) {
          if (newBuildVersion > currentBuildVersion) {
            updateAvailable = true;
          }
        }
      }
      //</editor-fold>

    } catch (Exception e) {
      // Any failure while fetching, reading or comparing reports no update instead of throwing.
      updateAvailable = false;
    }

  }

  /**
   * Runs the update of ZPE.
   *
   * @param nightly true to get the nightly build, false to get, if available,
   *                the latest release
   * @return the boolean
   * @throws Exception the exception
   */
  public boolean runUpdate(boolean nightly) throws Exception {

    String pack = "zpe_latest.jar";
    if (nightly) {
      pack = "zpe_nightly.jar";
    }

    // The path is URL-decoded so escapes such as %20 become real characters before the file is
    // opened.
    String path = URLDecoder.decode(ZPEInstance.EXECUTABLE_PATH + "/zpe.jar", "UTF-8");

    try (ReadableByteChannel rbc = ZULEPackageManager.zuleFetch(pack);
         FileOutputStream fos = new FileOutputStream(path)) {
      // FileOutputStream truncates zpe.jar, and the transfer starts at position 0 with no
      // practical length cap, so the download replaces the running jar's file.
      fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
    }

    ZPE.print("Update moved to " + path);

    return true;
  }

  /**
   * Checks if is update is available.
   *
   * @return true, if an update is available
   */
  public boolean isUpdateAvailable() {
    return updateAvailable;
  }

  public String getUpdateVersionName() {
    return updateVersionName;
  }

  public String getUpdateVersionNumber() {
    return updateVersionNumber;
  }

}
