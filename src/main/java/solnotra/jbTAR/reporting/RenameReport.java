/*
 * Modal prompt for a new report name: showRenameDialog blocks in setVisible until the dialog is
 * disposed. It then returns the trimmed text after OK or Enter, or null after Cancel or closing
 * the window.
 */
package solnotra.jbTAR.reporting;

import solnotra.ui.BalfRoundedButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RenameReport extends JDialog {
    /**
     * Stays null unless OK is pressed, which is how callers tell a cancel apart.
     */
    private String newName = null;
    private final JTextField nameField;

    public RenameReport(JFrame parent, String currentName) {
        super(parent, "Rename", true);
        setLayout(new BorderLayout());
        setSize(300, 180);
        setLocationRelativeTo(parent);

        JLabel label = new JLabel("Enter new name:");
        // A null current name starts the field empty.
        nameField = new JTextField(currentName != null ? currentName : "", 20);

        JPanel inputPanel = new JPanel(new BorderLayout(5, 5));
        inputPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        inputPanel.add(label, BorderLayout.NORTH);
        inputPanel.add(nameField, BorderLayout.CENTER);

        BalfRoundedButton okButton = new BalfRoundedButton("OK", -1);
        BalfRoundedButton cancelButton = new BalfRoundedButton("Cancel", -1);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        add(inputPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        // Pressing Enter in the text field presses OK.
        getRootPane().setDefaultButton(okButton);

        okButton.addActionListener(e -> {
            // A blank field gives an empty string, not null.
            newName = nameField.getText().trim();
            dispose();
        });

        cancelButton.addActionListener(e -> {
            newName = null;
            dispose();
        });

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window counts as Cancel.
                newName = null;
                dispose();
            }
        });
    }

    public String getNewName() {
        return newName;
    }

    public static String showRenameDialog(JFrame parent, String currentName) {
        RenameReport dialog = new RenameReport(parent, currentName);
        // Returns only after dispose, because the modal dialog blocks here.
        dialog.setVisible(true);
        return dialog.getNewName();
    }
}
