package solnotra.jbTAR.reporting;

import solnotra.ui.BalfRoundedButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Dialog for selecting which columns to include in the report.
 */
public class ColumnSelectionDialog extends JDialog {
    /**
     * Keys are table column indices; insertion order keeps the checkboxes and the result in table
     * column order.
     */
    private final Map<Integer, JCheckBox> indexToCheckBox = new LinkedHashMap<>();
    /**
     * Null until OK is pressed, so closing the window counts as a cancel.
     */
    private Map<Integer, String> selectedColumns = null;

    /**
     * Constructs a new ColumnSelectionDialog with the given parent and table.
     *
     * @param parent The parent JFrame.
     * @param table The JTable from which columns will be selected.
     */
    public ColumnSelectionDialog(JFrame parent, JTable table) {
        super(parent, "Select Columns to Include", true);
        setSize(400, 400);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        // Instruction label
        JLabel instruction = new JLabel("Select columns to include in the report:");
        instruction.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        add(instruction, BorderLayout.NORTH);

        // Panel for checkboxes
        JPanel checkboxPanel = new JPanel();
        checkboxPanel.setLayout(new BoxLayout(checkboxPanel, BoxLayout.Y_AXIS));

        // Columns edited through a combo box are never offered, so they can never appear in the
        // selection.
        for (int i = 0; i < table.getColumnCount(); i++) {
            // Skip dropdown (JComboBox) cells
            TableCellEditor editor = table.getColumnModel().getColumn(i).getCellEditor();
            if (editor instanceof DefaultCellEditor defaultEditor) {
                Component comp = defaultEditor.getComponent();
                if (comp instanceof JComboBox) {
                    continue;
                }
            }

            String colName = table.getColumnName(i);
            // Every offered column starts ticked, so pressing OK at once selects all non-dropdown
            // columns.
            JCheckBox checkBox = new JCheckBox(colName, true);
            checkBox.setFont(new Font("Segoe UI", Font.PLAIN, 14));
            checkboxPanel.add(checkBox);
            indexToCheckBox.put(i, checkBox);
        }

        JScrollPane scrollPane = new JScrollPane(checkboxPanel);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        add(scrollPane, BorderLayout.CENTER);

        // Buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 10));
        BalfRoundedButton okButton = new BalfRoundedButton("OK", -1);
        BalfRoundedButton cancelButton = new BalfRoundedButton("Cancel", -1);

        okButton.addActionListener(e -> {
            // Rebuilding the map on OK means only the final checkbox state is returned.
            selectedColumns = new LinkedHashMap<>();
            for (Map.Entry<Integer, JCheckBox> entry : indexToCheckBox.entrySet()) {
                if (entry.getValue().isSelected()) {
                    selectedColumns.put(entry.getKey(), entry.getValue().getText());
                }
            }
            dispose();
        });

        cancelButton.addActionListener(e -> {
            // Null means cancelled, while an empty map means OK was pressed with nothing ticked;
            // callers must tell the two apart.
            selectedColumns = null;
            dispose();
        });

        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Returns the map of selected column indices and their names.
     *
     * @return A map of selected column indices and names, or null if cancelled.
     */
    public Map<Integer, String> getSelectedColumns() {
        return selectedColumns;
    }
}
