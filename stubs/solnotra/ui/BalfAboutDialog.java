/*
 * Stand-in (in stubs/) for the maker's class solnotra.ui.BalfAboutDialog.
 * A dialog whose content pane shows the program name, a multi-line text and a button. jbTAR
 * does not show the dialog itself: it puts getContentPane() into a JOptionPane.
 */
package solnotra.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class BalfAboutDialog extends JDialog {

    /**
     * @param name   the program name, shown as a heading
     * @param text   the about text; line breaks are kept
     * @param button a button shown under the text (may be null)
     */
    public BalfAboutDialog(String name, String text, JButton button) {
        setTitle("About " + name);
        setModal(true);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JLabel heading = new JLabel(name);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 20f));
        content.add(heading, BorderLayout.NORTH);

        JTextArea body = new JTextArea(text);
        body.setEditable(false);
        body.setOpaque(false);
        body.setBorder(null);
        Font labelFont = UIManager.getFont("Label.font");
        if (labelFont != null) {
            body.setFont(labelFont.deriveFont(Font.PLAIN));
        }
        content.add(body, BorderLayout.CENTER);

        if (button != null) {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            buttons.setOpaque(false);
            buttons.add(button);
            content.add(buttons, BorderLayout.SOUTH);
        }

        setContentPane(content);
        pack();
    }
}
