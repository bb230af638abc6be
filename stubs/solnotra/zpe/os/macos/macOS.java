/*
 * Stand-in (in stubs/) for the maker's class solnotra.zpe.os.macos.macOS.
 * Only what jbTAR calls: registering the About handler of the macOS application menu,
 * done here through java.awt.Desktop where the platform supports it.
 */
package solnotra.zpe.os.macos;

import java.awt.Desktop;

import javax.swing.SwingUtilities;

public class macOS {

    public macOS() {
    }

    /**
     * Makes the application menu's About item run the given action. Does nothing where the
     * platform has no About handler.
     */
    public void addAboutDialog(Runnable action) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_ABOUT)) {
            Desktop.getDesktop().setAboutHandler(e -> SwingUtilities.invokeLater(action));
        }
    }
}
