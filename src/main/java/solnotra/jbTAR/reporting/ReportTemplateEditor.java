/*
 * Opens a modal dialog for editing the report template text held in the parent's template field.
 * The text area starts from that field. Double-clicking a column name in the right-hand list
 * inserts a "${name}" placeholder at the caret. Save copies the text back to the parent and closes
 * the dialog. Because the dialog is modal, open() does not return until the dialog is disposed.
 */
package solnotra.jbTAR.reporting;

import solnotra.ui.BalfRoundedButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

public class ReportTemplateEditor extends JDialog {
    private final JTextArea editorArea;
    private final BalfRoundedButton saveButton;
    private final JList<String> columnList;

    public ReportTemplateEditor(ReportBuilderMain parent, String[] columnHeaders) {
        // Passing true makes the dialog modal, so setVisible in open() blocks the caller until
        // dispose() runs.
        super(parent, "Edit Report Template", true);

        // Window setup
        setSize(600, 400);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        // The prefixes described here are the ones the report code replaces: ${!Name} passes the
        // value through capitalise, so "smith" becomes "Smith", and ${?Name} lowercases the whole
        // value.
        JLabel reminder = new JLabel("<html><p><b>Note:</b> If you put a <code>!</code> in the placeholder it will capitalise the word, whereas a <code>?</code> will make it all lowercase. E.g. <code>${!Forename}</code> will capitalise the first letter of the forename field.</p></html>");
        reminder.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(reminder, BorderLayout.NORTH);

        // Editor area (text editing)
        editorArea = new JTextArea();
        editorArea.setLineWrap(true);
        editorArea.setWrapStyleWord(true);
        // Edits stay in this text area until Save, so closing the window any other way leaves
        // parent.template unchanged.
        editorArea.setText(parent.template);
        JScrollPane textScrollPane = new JScrollPane(editorArea);
        textScrollPane.setPreferredSize(new Dimension(350, 300));
        add(textScrollPane, BorderLayout.CENTER);

        // JList showing the column headers (on the right)
        columnList = new JList<>(columnHeaders);
        columnList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane listScrollPane = new JScrollPane(columnList);
        listScrollPane.setPreferredSize(new Dimension(200, 300));
        add(listScrollPane, BorderLayout.EAST);

        // Add mouse listener to handle double-click insertion
        columnList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A single click only selects an entry; only a double-click inserts a placeholder,
                // and nothing is inserted if no entry is selected.
                if (e.getClickCount() == 2) {  // Double-click event
                    String selected = columnList.getSelectedValue();
                    if (selected != null) {
                        // Insert the selected value into the text area at the cursor position
                        editorArea.insert("${" + selected + "}", editorArea.getCaretPosition());
                    }
                }
            }
        });

        // Save button at the bottom
        saveButton = new BalfRoundedButton("Save", -1);
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        bottomPanel.add(saveButton);
        add(bottomPanel, BorderLayout.SOUTH);

        // Save button action
        saveButton.addActionListener(e -> {
            // The modal "Saved." message blocks until acknowledged, and only after that is the
            // text stored in the parent and the dialog closed.
            String template = editorArea.getText();
            JOptionPane.showMessageDialog(this, "Saved.");
            parent.template = template;
            dispose();  // Close the dialog
        });
    }

    // Static method to call the editor
    public static void open(ReportBuilderMain parent, String[] columnHeaders) {
        ReportTemplateEditor editor = new ReportTemplateEditor(parent, columnHeaders);
        editor.setVisible(true);
    }
}
