/*
 * Entry point of the tracking and reporting application. main first makes sure the INSTALL_PATH
 * directory exists, then reads the first argument: "-r" opens the report builder, "-z" starts the
 * ZPE editor, and no arguments shows the splash screen followed by the start screen. The static
 * version strings, icons and build getters are read by other screens, such as StartScreen's footer
 * and window icon. The build values come from jbTARBuildInformation.
 */
package solnotra.jbTAR;

import solnotra.HelperFunctions;
import solnotra.jbTAR.reporting.ReportBuilderMain;
import solnotra.zpe.editor.ZPEEditor;

import java.awt.Color;
import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.io.File;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Class for the Tracking and Reporting application.
 */

public class jbTAR {

  /**
   * Major version identifier.
   */
  public static String VERSION_MAJOR = "1.1";
  /**
   * Minor version identifier.
   */
  public static String VERSION_MINOR = "3";

  /**
   * Code name for this version.
   */
  public static String VERSION_NAME = "Cotton";

  public static String VERSION_MONTH = "July";

  public static String VERSION_YEAR = "2025";




  /**
   * Both icons load when the class initializes. requireNonNull makes a missing resource fail that
   * initialization instead of leaving an empty icon. Callers choose macIcon on macOS and icon on
   * other systems.
   */
  public static ImageIcon icon = new ImageIcon(
      Objects.requireNonNull(jbTAR.class.getResource("/files/jbTAR_logo.png")));

  public static ImageIcon macIcon = new ImageIcon(
      Objects.requireNonNull(jbTAR.class.getResource("/files/jbTAR_logo_macos.png")));

  /**
   * A trailing "/" is appended so callers can add a file name straight onto the path.
   */
  public final static String INSTALL_PATH =
      HelperFunctions.getAppDataDirectory("alexmorgan/jbtar", System.getProperty("user.home") + "/jb/jbtar/").getAbsolutePath()
          + "/";

  public static void main(String[] args) {

    File f = new File(INSTALL_PATH);
    if (!f.exists()) {
      // The result of mkdirs only controls the log message; if creation fails, startup goes on.
      boolean r = f.mkdirs();
      if (r) {
        System.out.println("Created " + INSTALL_PATH);
      }
    }

    System.out.println("Welcome to Alex Morgan's Tracking and Reporting (TAR) application.");

    // Only args[0] is checked. Any other first argument, such as "-x", opens no window after the
    // welcome line.
    if(args.length > 0){
      if(args[0].equals("-r")){
        // Windows are created on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(() -> {
          // Set the application name
          System.setProperty("com.apple.mrj.application.apple.menu.about.name", "jbTAR Tracking & Reporting");

          ReportBuilderMain app = new ReportBuilderMain();
          app.setVisible(true);
        });
      }else if(args[0].equals("-z")){
        SwingUtilities.invokeLater(ZPEEditor::StartEditor);
      }
    }else{

      System.setProperty("com.apple.mrj.application.apple.menu.about.name", "jbTAR");

      new SplashScreen().showFor(2000);
      SwingUtilities.invokeLater(() -> {
        StartScreen app = new StartScreen();
        app.setTitle("jbTAR");
        app.setVisible(true);
      });

    }
  }

  /**
   * Gets the build number.
   *
   * @return The build version, an integer.
   */
  public static int getBuildVersion() {
    // Parses the build constant, so "426" gives 426.
    return HelperFunctions.stringToInteger(jbTARBuildInformation.build);
  }

  /**
   * Gets the date of the build.
   *
   * @return The date of the build in the format 01-01-1900
   */
  public static String getBuildDate() {
    return jbTARBuildInformation.date;
  }

  /**
   * Gets the time of the build.
   *
   * @return The time of the build.
   */
  public static String getBuildTime() {
    return jbTARBuildInformation.time;
  }

  public static String getBuildMonth() {
    return VERSION_MONTH;
  }

  public static String getBuildYear() {
    return VERSION_YEAR;
  }

  public static void setTaskbarIcon() {


    // Any failure is swallowed, such as UnsupportedOperationException on a platform without
    // taskbar icon support, and the default icon stays in place.
    try {
      if (Taskbar.isTaskbarSupported()) {
        Toolkit.getDefaultToolkit();
        Taskbar taskBar = Taskbar.getTaskbar();

        if (HelperFunctions.isMac()) {

          Image image = macIcon.getImage();

          taskBar.setIconImage(image);

        } else {
          Image image = icon.getImage();

          taskBar.setIconImage(image);
        }
      }
    } catch (final Exception e) {
    }
  }


}
