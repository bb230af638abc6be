package solnotra.jbTAR;

import solnotra.HelperFunctions;
import solnotra.jbTAR.reporting.ReportBuilderMain;
import solnotra.ui.BalfRoundedButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Taskbar;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The StartScreen class represents the initial screen displayed to users in the
 * jbTAR application. It provides options to either start tracking or use the
 * report writer.
 */
public class StartScreen extends JFrame {

  /**
   * Constructs a new instance of the StartScreen.
   * <p>
   * This method initializes the user interface of the start screen, including
   * the title, buttons for tracking and report writing, and an exit option. It
   * also sets the application icon and adds a footer with version information.
   * <p>
   * The constructor handles the initialization of UI components such as
   * buttons, labels, and panels, ensuring that the application provides a
   * user-friendly interface for navigation and interaction.
   */

  public StartScreen() {
    // The frame is undecorated so the rounded shape set below can replace the native window
    // border; setShape requires an undecorated window.
    setUndecorated(true);
    setBackground(new Color(0, 0, 0, 0)); // transparent

    // The size must be set before setShape, which reads getWidth and getHeight to build the
    // rounded mask.
    setSize(500, 360);
    setLocationRelativeTo(null);
    setLayout(new BorderLayout());

    // Set icon
    if (HelperFunctions.isMac()) {
      setIconImage(jbTAR.macIcon.getImage());
    } else {
      setIconImage(jbTAR.icon.getImage());
    }

    // Taskbar calls can throw on platforms or desktops that do not support the requested feature;
    // failures are swallowed so the start screen still opens with only the window icon set.
    try {
      if (Taskbar.isTaskbarSupported()) {
        Taskbar taskbar = Taskbar.getTaskbar();
        if (HelperFunctions.isMac()) {
          taskbar.setIconImage(jbTAR.macIcon.getImage());
        } else {
          taskbar.setIconImage(jbTAR.icon.getImage());
        }
      }
    } catch (Exception ignored) {
    }

    // Apply rounded background mask
    setShape(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 10, 10)); // 10px corner arcs

    // Header Panel with logo and title
    JPanel topPanel = new JPanel(new BorderLayout());
    topPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0)); // <-- top padding
    topPanel.setBackground(Color.WHITE);

    // getResource returns null when the logo is missing from the classpath, so the screen cannot
    // be built without this resource.
    ImageIcon logoIcon = new ImageIcon(getClass().getResource("/files/jbTAR_logo.png"));
    // The logo is scaled to 64 by 64 pixels so it fits the header above the title regardless of
    // the source image size.
    Image scaledImage = logoIcon.getImage().getScaledInstance(64, 64, Image.SCALE_SMOOTH);
    JLabel logoLabel = new JLabel(new ImageIcon(scaledImage));
    logoLabel.setHorizontalAlignment(SwingConstants.CENTER);

    topPanel.add(logoLabel, BorderLayout.NORTH);

    JLabel title = new JLabel("jbTAR – Tracking & Reporting", SwingConstants.CENTER);
    title.setFont(new Font("Segoe UI", Font.BOLD, 22));
    title.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
    topPanel.add(title, BorderLayout.SOUTH);

    add(topPanel, BorderLayout.NORTH);

    // Center Panel with Buttons
    JPanel centerPanel = new JPanel(new GridLayout(1, 2, 20, 0)); // 1 row, 2 columns, 20px gap horizontally
    centerPanel.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));

    // The track button is created and wired but never added to centerPanel, so only the report
    // button appears in the two-column grid.
    JButton trackButton = createStyledButton("<html><center>Track Progress</center></html>");
    trackButton.addActionListener(e -> JOptionPane.showMessageDialog(this, "Tracking coming soon..."));

    JButton reportButton = createStyledButton("<html><center>Use Report Writer</center></html>");
    // Opening the report builder disposes this screen, so the start screen is not shown again
    // afterwards.
    reportButton.addActionListener(e -> {
      new ReportBuilderMain().setVisible(true);
      this.dispose();
    });
    reportButton.setBackground(Color.WHITE);

    centerPanel.add(reportButton);

    add(centerPanel, BorderLayout.CENTER);

    // Footer Panel
    JPanel bottomPanel = new JPanel(new BorderLayout());
    bottomPanel.setBorder(BorderFactory.createEmptyBorder(5, 20, 10, 20));

    // Exit ends the whole JVM, including any other windows that are open.
    BalfRoundedButton exitButton = new BalfRoundedButton("Exit", -1);
    exitButton.setFont(new Font("Segoe UI", Font.PLAIN, 14));
    exitButton.setFocusPainted(false);
    exitButton.setBackground(new Color(200, 60, 60));
    exitButton.setForeground(Color.BLACK);
    exitButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    exitButton.setPreferredSize(new Dimension(100, 30));
    exitButton.addActionListener(e -> System.exit(0));

    // Center it using FlowLayout
    JPanel exitWrapper = new JPanel();
    // Without this the wrapper would paint its own background over the footer panel behind it.
    exitWrapper.setOpaque(false); // Keep panel transparent
    exitWrapper.add(exitButton);

    bottomPanel.add(exitWrapper, BorderLayout.NORTH);

    // The footer is built once, so version and build values read after construction are not
    // reflected here.
    JLabel footerLabel = new JLabel(
        "<html>&copy; A Morgan 2025 version " + jbTAR.VERSION_MAJOR + "." + jbTAR.VERSION_MINOR + " (<em>"
            + jbTAR.VERSION_NAME
            + "</em>) build " + jbTAR.getBuildVersion() + "</html>",
        SwingConstants.CENTER);
    footerLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
    bottomPanel.add(footerLabel, BorderLayout.SOUTH);

    add(bottomPanel, BorderLayout.SOUTH);
  }

  /**
   * Creates a styled JButton with the specified text.
   *
   * @param text The text to be displayed on the button.
   * @return A styled JButton.
   */
  private JButton createStyledButton(String text) {
    JButton button = new JButton(text);
    // Text on these buttons is set black rather than white, so it stays readable on platforms
    // whose look and feel ignores the blue background.
    button.setFont(new Font("Segoe UI", Font.PLAIN, 16));
    button.setFocusPainted(false);
    button.setBackground(new Color(60, 120, 180));
    button.setForeground(Color.BLACK);
    button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    return button;
  }
}
