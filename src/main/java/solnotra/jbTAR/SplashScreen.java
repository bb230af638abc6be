/*
 * Builds a small undecorated splash window with rounded corners, a centred logo, a title and a
 * loading line, and loads the two application logo icons into static fields before asking jbTAR to
 * set the taskbar icon. The caller constructs it and then calls showFor, which shows the window,
 * blocks the calling thread for the given time, then hides and disposes it. The static logo fields
 * stay null until an instance has been constructed.
 */
package solnotra.jbTAR;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.geom.RoundRectangle2D;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

public class SplashScreen extends JWindow {

    public static ImageIcon logo ;
    public static ImageIcon logoMac ;
    
    public SplashScreen() {

        System.setProperty("apple.awt.application.name", "jbTAR Tracking & Reporting");
        System.setProperty("apple.awt.application.appearance", "system");

        URL imagePath = SplashScreen.class.getResource("/files/jbTAR_logo.png");
        assert imagePath != null;
        logo = new ImageIcon(imagePath);

        imagePath = SplashScreen.class.getResource("/files/jbTAR_logo_macos.png");
        assert imagePath != null;
        logoMac = new ImageIcon(imagePath);

        jbTAR.setTaskbarIcon();

        // Main panel
        JPanel content = new JPanel();
        content.setBackground(new Color(40, 75, 99));
        content.setLayout(new BorderLayout(10, 10));

        // Logo
        ImageIcon icon = new ImageIcon(getClass().getResource("/files/jbTAR_logo_white.png"));
        // Scales the white logo to 64 by 64 pixels so it fits above the title.
        Image scaledImage = icon.getImage().getScaledInstance(64, 64, Image.SCALE_SMOOTH);
        JLabel logoLabel = new JLabel(new ImageIcon(scaledImage), SwingConstants.CENTER);
        logoLabel.setHorizontalAlignment(SwingConstants.CENTER);

        // Title
        JLabel title = new JLabel("jbTAR", SwingConstants.CENTER);
        title.setFont(new Font("Segoe UI", Font.BOLD, 26));
        title.setForeground(Color.WHITE);

        // Subtitle / loading text
        JLabel loading = new JLabel("Loading Tracking and Reporting...", SwingConstants.CENTER);
        loading.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        loading.setForeground(Color.LIGHT_GRAY);

        // Padding and layout
        content.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        content.add(logoLabel, BorderLayout.NORTH);
        content.add(title, BorderLayout.CENTER);
        content.add(loading, BorderLayout.SOUTH);

        setContentPane(content);
        setSize(350, 220);
        setLocationRelativeTo(null);

        // Soft rounded corners
        setShape(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 30, 30));
    }

    public void showFor(int milliseconds) {
        setVisible(true);
        try {
            // An interrupt ends the wait early and prints the trace, and the window is still
            // hidden and disposed.
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        setVisible(false);
        // After dispose the window is not meant to be shown again.
        dispose(); // release resources
    }
    
}
