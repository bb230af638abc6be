/*
 * Builds a window that shows the changelog text read from a bundled resource, all inside the
 * constructor. The frame is not made visible here, so the caller must show it.
 */
package solnotra.zpe.editor;

import solnotra.HelperFunctions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ZPEChangelogDialog extends JFrame {

  private static final long serialVersionUID = -1493241251665840252L;

  public ZPEChangelogDialog() {

    String changelog;

    try {
      changelog = HelperFunctions.getResource("/files/changelog.txt");
    } catch (Exception e) {
      // If the resource cannot be read, the changelog is left empty, so the window still opens
      // with blank text and no error.
      changelog = "";
    }

    setAlwaysOnTop(true);

    // Closing the window disposes of this frame only and does not exit the application.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

    setTitle("ZPE changelog");

    getContentPane().setLayout(new java.awt.BorderLayout(0, 0));

    setMaximumSize(new java.awt.Dimension(300, 300));

    JLabel lblNewLabel = new JLabel("ZPE changelog");
    getContentPane().add(lblNewLabel, java.awt.BorderLayout.NORTH);
    lblNewLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 20));

    JScrollPane scrollPane = new JScrollPane();
    getContentPane().add(scrollPane, BorderLayout.CENTER);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    scrollPane.setBackground(this.getContentPane().getBackground());
    scrollPane.setPreferredSize(new Dimension(500, 500));

    JTextArea lblMainInformation = new JTextArea("");
    lblMainInformation.setAlignmentX(Component.LEFT_ALIGNMENT);
    scrollPane.setViewportView(lblMainInformation);
    lblMainInformation.setEditable(false);
    // Matching the content pane background makes the read-only text look like a label.
    lblMainInformation.setBackground(this.getContentPane().getBackground());
    lblMainInformation.setText(changelog);
    // Putting the caret at the start keeps the view scrolled to the top after setText.
    lblMainInformation.setCaretPosition(0);

  }
}
