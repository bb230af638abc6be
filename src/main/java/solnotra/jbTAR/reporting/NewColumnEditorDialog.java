/*
 * Modal dialog that collects the settings for one new report column and hands them to a DataTable.
 * The type combo box picks which card of columnDataPanel is shown: a plain note for TEXT, an item
 * list for LIST, or a two-column table of display name and value for MAP. saveData reads listModel
 * or mapTable according to the selected type, so only that card counts when saving. Save passes
 * saveData's map to dataTable.addColumnData and closes the dialog; Cancel closes without touching
 * the table.
 */
package solnotra.jbTAR.reporting;

import solnotra.ui.BalfRoundedButton;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public class NewColumnEditorDialog extends JDialog {

    /**
     * Its text becomes both the column's name and, lowercased with spaces removed, its id.
     */
    private final JTextField columnNameField = new JTextField();
    /**
     * The item strings are also the CardLayout card names added below and the saved type, so all
     * three must be spelled alike.
     */
    private final JComboBox<String> columnTypeCombo = new JComboBox<>(new String[]{"TEXT", "LIST", "MAP"});
    private final JPanel columnDataPanel = new JPanel(new CardLayout());

    /**
     * Holds this dialog itself; the map button's handler passes it to MapDataEntry.
     */
    private final JDialog _frame;

    private final JSpinner displayOrderSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1000, 1));

    private final JPanel textPanel = new JPanel();

    /**
     * Holds the LIST card's items in the order they were added; duplicates are kept.
     */
    private final DefaultListModel<String> listModel = new DefaultListModel<>();


    /**
     * Column 0 holds the display name and column 1 the value of each MAP entry; saveData writes
     * them as key and value.
     */
    private final javax.swing.JTable mapTable = new JTable(new DefaultTableModel(new Object[]{"Display Name", "Value"}, 0));

    public NewColumnEditorDialog(JFrame parent, DataTable dataTable, ArrayList<HashMap<String, String>> columnData) {
        super(parent, "Edit Column Info", true);
        _frame = this;
        setLayout(new BorderLayout());

        // Top panel: metadata fields
        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        int row = 0;
        gbc.gridx = 0;
        gbc.gridy = row;

        gbc.gridx = 0;
        gbc.gridy++;
        formPanel.add(new JLabel("Column Name:"), gbc);
        gbc.gridx = 1;
        formPanel.add(columnNameField, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        formPanel.add(new JLabel("Column Type:"), gbc);
        gbc.gridx = 1;
        formPanel.add(columnTypeCombo, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        formPanel.add(new JLabel("Column Data:"), gbc);
        gbc.gridx = 1;
        formPanel.add(columnDataPanel, gbc);


        gbc.gridx = 0;
        gbc.gridy++;
        formPanel.add(new JLabel("Display Order:"), gbc);
        gbc.gridx = 1;
        formPanel.add(displayOrderSpinner, gbc);
        // Defaults the order to one past the existing columns, so 3 columns give 4.
        displayOrderSpinner.setValue(columnData.size()+1);

        add(formPanel, BorderLayout.CENTER);

        // Column data panels
        // Text field config


        JLabel configLabel = new JLabel("No extra configuration needed.");
        textPanel.add(configLabel);

        // === List config
        JList<String> listBox = new JList<>(listModel);
        JPanel listPanel = new JPanel(new BorderLayout());
        listPanel.add(new JScrollPane(listBox), BorderLayout.CENTER);
        JButton addItemBtn = new JButton("Add Item");
        addItemBtn.addActionListener(e -> {
            String input = JOptionPane.showInputDialog(this, "Add new list item:");
            // A cancelled prompt gives null and a blank entry is dropped; other input is stored
            // trimmed, so "  Pass " becomes "Pass".
            if (input != null && !input.trim().isEmpty()) {
                listModel.addElement(input.trim());
            }
        });
        listPanel.add(addItemBtn, BorderLayout.SOUTH);

        // key/value list
        JPanel mapPanel = new JPanel(new BorderLayout());

        // Add the table to a scroll pane
        JScrollPane mapScrollPane = new JScrollPane(mapTable);
        listPanel.add(new JScrollPane(listBox), BorderLayout.CENTER);
        JPanel mapButtons = new JPanel();

        BalfRoundedButton addMapItemBtn = new BalfRoundedButton("Add Item", 15);
        addMapItemBtn.addActionListener(e -> {


            MapDataEntry mapD = new MapDataEntry(_frame);

            // Wrap the panel in a JOptionPane
            JOptionPane op = new JOptionPane(mapD.getContentPane(),
                    JOptionPane.PLAIN_MESSAGE,
                    JOptionPane.DEFAULT_OPTION,
                    null,
                    new String[]{"OK"});

            // Show the dialog
            JDialog dlg = op.createDialog(this, "Enter map values");
            // The dialog is modal, so setVisible blocks until OK or close, and the key and value
            // are read only after the user is done.
            dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            dlg.setVisible(true);
            dlg.dispose();

            String k = mapD.getKey();
            String v = mapD.getValue();


            // An entry with an empty key or value is dropped rather than added as a half-filled
            // row.
            if(!k.isEmpty() && !v.isEmpty()) {

                DefaultTableModel m = (DefaultTableModel) mapTable.getModel();

                m.addRow(new Object[]{k, v});
            }
        });

        BalfRoundedButton deleteMapItemBtn = new BalfRoundedButton("Delete Item(s)", 15);

        deleteMapItemBtn.addActionListener(e -> {

            DefaultTableModel m = (DefaultTableModel) mapTable.getModel();

            int[] rows = mapTable.getSelectedRows();
            Arrays.sort(rows);

            // Rows are removed from the highest index down so each removal leaves the lower
            // indices pointing at the right rows: with rows 1 and 3 selected, removing row 1 first
            // would shift the old row 3 to index 2.
            for (int i = rows.length - 1; i>= 0; i--){
                m.removeRow(rows[i]);
            }

        });

        mapButtons.add(addMapItemBtn);
        mapButtons.add(deleteMapItemBtn);

        mapPanel.add(mapScrollPane, BorderLayout.CENTER);
        mapPanel.add(mapButtons, BorderLayout.SOUTH);

        columnDataPanel.add(textPanel, "TEXT");
        columnDataPanel.add(listPanel, "LIST");
        columnDataPanel.add(mapPanel, "MAP");

        // Handle type switch
        columnTypeCombo.addActionListener(e -> switchColumnDataPanel());

        // Shows the card for the combo's initial item, TEXT, because the listener only fires on
        // later changes.
        switchColumnDataPanel(); // set initial

        // Bottom buttons
        JPanel buttonPanel = new JPanel();
        JButton saveButton = new JButton("Save");
        JButton cancelButton = new JButton("Cancel");

        cancelButton.addActionListener(e -> dispose());
        saveButton.addActionListener(e -> {
            // saveData builds the column's map from the current fields, and the dialog closes only
            // after addColumnData returns.
            dataTable.addColumnData(saveData());
            dispose();
        });

        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);
        add(buttonPanel, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(parent);
    }

    private void switchColumnDataPanel() {
        String selected = (String) columnTypeCombo.getSelectedItem();
        CardLayout cl = (CardLayout) (columnDataPanel.getLayout());
        cl.show(columnDataPanel, selected);
    }

    /**
     * Builds the "data" string for the current type: LIST gives ["a","b"], MAP gives {"k1" :
     * "v1","k2" : "v2"}, and TEXT gives an empty string. An empty list or table gives [] or {}.
     * Text is placed between the quotes as entered, with its quotes and backslashes escaped.
     */
    public HashMap<String, String> saveData() {
        StringBuilder data = new StringBuilder();

        // Only the selected type's card is read; items entered on the other cards are ignored.
        if (Objects.equals(columnTypeCombo.getSelectedItem(), "LIST")){
            data.append("[");
            for (int i = 0; i < listModel.getSize(); i++) {
                String item = listModel.getElementAt(i);
                data.append(quote(item));
                if(i+1 < listModel.getSize()) data.append(",");
            }
            data.append("]");
        } else if (Objects.equals(columnTypeCombo.getSelectedItem(), "MAP")) {
            data.append("{");
            for (int i = 0; i < mapTable.getRowCount(); i++) {
                data.append(quote(mapTable.getValueAt(i, 0))).append(" : ");
                data.append(quote(mapTable.getValueAt(i, 1)));
                if(i+1 < mapTable.getRowCount()) data.append(",");
            }
            data.append("}");
        }

        HashMap<String, String> value = new HashMap<>();
        value.put("name", columnNameField.getText());
        // The combo is built with items and nothing here clears its selection, so this check does
        // not trip.
        value.put("type", Objects.requireNonNull(columnTypeCombo.getSelectedItem()).toString());
        value.put("data", data.toString());
        value.put("display_order", displayOrderSpinner.getValue().toString());
        // The id is the name lowercased with spaces removed, so "Reading Level" gives
        // "readinglevel"; two names that differ only in case or spaces give the same id.
        value.put("id", columnNameField.getText().toLowerCase().replace(" ", ""));
        return value;
    }

    /**
     * Gives the text as a JSON string, so a quote or backslash in an item keeps the data valid.
     */
    static String quote(Object text) {
        // Backslashes are escaped before quotes so that the backslash added for a quote is not
        // doubled: a"b gives "a\"b", whereas the reverse order would give "a\\"b".
        return "\"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
