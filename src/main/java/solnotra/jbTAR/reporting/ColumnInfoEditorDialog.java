/*
 * A modal dialog that edits one column of a DataTable. The constructor fills the fields from
 * columnData: the type picks which card (text, list or map) is shown, and the stored JSON data is
 * decoded into the list model or the map table. On Save, the name, display order, type and the
 * JSON rebuilt by saveData are put into a new map, which is passed to DataTable.editColumnData for
 * the original column number. Cancel closes the dialog without writing anything.
 */
package solnotra.jbTAR.reporting;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.BalfRoundedButton;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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

/**
 * Dialog for editing the details of a column in a DataTable, including its name, type, data, and display order.
 */
public class ColumnInfoEditorDialog extends JDialog {

    /**
     * Holds this dialog so the map-entry helper gets it as its owner from inside the button
     * listener.
     */
    private final JDialog _frame;
    private final JTextField columnNameField = new JTextField();
    private final JComboBox<String> columnTypeCombo = new JComboBox<>(new String[]{"TEXT", "LIST", "MAP"});
    private final JPanel columnDataPanel = new JPanel(new CardLayout());
    /**
     * Display order is one-based, from 1 to 1000, while the column number passed in is zero-based.
     */
    private final JSpinner displayOrderSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1000, 1));
    private final String columnName;

    private final JPanel textPanel = new JPanel();

    /**
     * Backs the LIST card; saveData reads it to build the JSON array.
     */
    private final DefaultListModel<String> listModel = new DefaultListModel<>();
    /**
     * Two columns, key then value. saveData reads column 0 as the key and column 1 as the value.
     */
    private final JTable mapTable = new JTable(new DefaultTableModel(new Object[]{"Display Name", "Value"}, 0));
    /**
     * Constructs a new ColumnInfoEditorDialog for editing the column details.
     *
     * @param parent The parent JFrame.
     * @param dataTable The DataTable containing the column.
     * @param columnName The name of the column being edited.
     * @param columnNumber The column number.
     * @param columnData The metadata of the column.
     */
    public ColumnInfoEditorDialog(JFrame parent, DataTable dataTable, String columnName, int columnNumber, HashMap<String, String> columnData) {
        super(parent, "Edit Column Info", true);
        _frame = this;
        this.columnName = columnName;
        columnNameField.setText(columnName);
        setLayout(new BorderLayout());

        // Top form panel
        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Column Name
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridx = 0; gbc.gridy++;
        formPanel.add(new JLabel("Column Name:"), gbc);
        gbc.gridx = 1;
        formPanel.add(columnNameField, gbc);

        // Column Type
        gbc.gridx = 0; gbc.gridy++;
        formPanel.add(new JLabel("Column Type:"), gbc);
        gbc.gridx = 1;
        formPanel.add(columnTypeCombo, gbc);
        columnTypeCombo.setEnabled(false); // Disable user changes

        // Column Data
        gbc.gridx = 0; gbc.gridy++;
        formPanel.add(new JLabel("Column Data:"), gbc);
        gbc.gridx = 1;
        formPanel.add(columnDataPanel, gbc);

        // Display Order
        gbc.gridx = 0; gbc.gridy++;
        formPanel.add(new JLabel("Display Order:"), gbc);
        gbc.gridx = 1;
        formPanel.add(displayOrderSpinner, gbc);
        // Converts the zero-based index to one-based, so column 0 shows as 1.
        displayOrderSpinner.setValue(columnNumber+1);

        add(formPanel, BorderLayout.CENTER);

        // Panels for column data configuration


        textPanel.add(new JLabel("No extra configuration needed."));
        JList<String> listBox = new JList<>(listModel);
        JPanel listPanel = new JPanel(new BorderLayout());
        listPanel.add(new JScrollPane(listBox), BorderLayout.CENTER);
        // Inside listPanel
        JButton addItemBtn = new JButton("Add Item");
        addItemBtn.addActionListener(e -> {
            String input = JOptionPane.showInputDialog(this, "Add new list item:");
            // Blank or cancelled input adds nothing, and the text is trimmed, so "  a " is stored
            // as "a".
            if(input != null && !input.trim().isEmpty()) {
                listModel.addElement(input.trim());
            }
        });
        listPanel.add(addItemBtn, BorderLayout.SOUTH);
        JPanel mapPanel = new JPanel(new BorderLayout());
        JScrollPane mapScrollPane = new JScrollPane(mapTable);
        listPanel.add(new JScrollPane(listBox), BorderLayout.CENTER);

        BalfRoundedButton addMapItemBtn = new BalfRoundedButton("Add Item", 15);
        addMapItemBtn.addActionListener(e -> {
            // The helper's content pane is shown inside an option pane with one OK button. Its key
            // and value are read only after the modal dialog closes.
            MapDataEntry mapD = new MapDataEntry(_frame);
            JOptionPane op = new JOptionPane(mapD.getContentPane(), JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new String[]{"OK"});
            JDialog dlg = op.createDialog(this, "Enter map values");
            dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            dlg.setVisible(true);
            dlg.dispose();

            String k = mapD.getKey();
            String v = mapD.getValue();
            // A row is added only when both key and value are non-empty.
            if(!k.isEmpty() && !v.isEmpty()){
                DefaultTableModel m = (DefaultTableModel)mapTable.getModel();
                m.addRow(new Object[]{k, v});
            }
        });
        mapPanel.add(mapScrollPane, BorderLayout.CENTER);

        BalfRoundedButton deleteMapItemBtn = new BalfRoundedButton("Delete Item(s)", 15);


        JPanel mapButtons = new JPanel();
        mapButtons.add(addMapItemBtn);
        mapButtons.add(deleteMapItemBtn);

        deleteMapItemBtn.addActionListener(e -> {
            DefaultTableModel m = (DefaultTableModel) mapTable.getModel();
            // The selected indices are sorted and then removed from the highest down. With rows
            // {1,3}, removing 1 first would move the old row 3 to index 2, so the wrong row would
            // be deleted.
            int[] rows = mapTable.getSelectedRows();

            // Sort in ascending order
            Arrays.sort(rows);

            // Remove in reverse order to avoid index shifting
            for (int i = rows.length - 1; i >= 0; i--) {
                m.removeRow(rows[i]);
            }

        });

        mapPanel.add(mapButtons, BorderLayout.SOUTH);

        // Add each panel to columnDataPanel
        columnDataPanel.add(textPanel, "TEXT");
        columnDataPanel.add(listPanel, "LIST");
        columnDataPanel.add(mapPanel, "MAP");

        // The combo is disabled, so this listener runs only when the code changes the selection
        // below.
        columnTypeCombo.addActionListener(e -> switchColumnDataPanel());
        switchColumnDataPanel(); // Initial view
        CardLayout cl = (CardLayout) columnDataPanel.getLayout();
        // columnData must hold a "type" entry; if it is missing, the equals call below throws a
        // NullPointerException.
        cl.show(columnDataPanel, columnData.get("type"));

        if(columnData.get("type").equals("MAP")){
            // Selecting index 2 fires the listener, which shows the MAP card again. Keys and
            // values must decode to ZPEString, or the casts throw. Malformed JSON leaves the table
            // empty.
            columnTypeCombo.setSelectedIndex(2);
            ZenithJSONParser parser = new ZenithJSONParser();
            try {
                ZPEType d = parser.jsonDecode(columnData.get("data"), false);
                for(ZPEType i : (ZPEMap)d){
                    ZPEString key = (ZPEString)i;
                    ZPEString value = (ZPEString)((ZPEMap) d).get(key);
                    ((DefaultTableModel)mapTable.getModel())
                            .addRow(new Object[]{key, value});
                }
            } catch (MalformedJSONException ignored) {

            }
        }else if(columnData.get("type").equals("LIST")){
            columnTypeCombo.setSelectedIndex(1);
            // Each decoded item is stored as its toString text. Malformed JSON leaves the list
            // empty.
            try {
                // The list's items are loaded so that saving keeps them.
                for(ZPEType item : (ZPEList) new ZenithJSONParser().jsonDecode(columnData.get("data"), false)){
                    listModel.addElement(item.toString());
                }
            } catch (MalformedJSONException ignored) {

            }
        }

        // Bottom buttons
        JPanel buttonPanel = new JPanel();
        JButton saveButton = new JButton("Save");
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dispose());
        saveButton.addActionListener(e -> {
            HashMap<String, String> data = new HashMap<>();

            // The id is the lower-cased name with spaces removed, so "First Name" becomes
            // "firstname". Other whitespace is kept.
            data.put("id", columnNameField.getText().toLowerCase().replace(" ", ""));
            data.put("name", columnNameField.getText());
            data.put("display_order", displayOrderSpinner.getValue().toString());
            data.put("type", columnTypeCombo.getSelectedItem().toString());
            data.put("data", saveData());

            // Passes the original columnNumber, not the spinner value; the new order goes only in
            // "display_order".
            dataTable.editColumnData(columnNumber, data);
            dispose();
        });

        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);
        add(buttonPanel, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Switches the displayed panel based on the selected column type.
     */
    private void switchColumnDataPanel() {
        String selected = (String) columnTypeCombo.getSelectedItem();
        CardLayout cl = (CardLayout) columnDataPanel.getLayout();
        cl.show(columnDataPanel, selected);
    }

    /**
     * Saves and formats the column data based on the column type.
     *
     * @return A JSON representation of the column data.
     */
    public String saveData(){
        StringBuilder data = new StringBuilder();
        // For LIST, a comma goes only between items because of the i+1 check, so two items give
        // "[", item, ",", item, "]", and an empty list gives "[]".
        if(Objects.equals(columnTypeCombo.getSelectedItem(), "LIST")){
            data.append("[");
            for(int i=0;i<listModel.getSize();i++){
                String item = listModel.getElementAt(i);
                data.append(NewColumnEditorDialog.quote(item));
                if(i+1<listModel.getSize()){
                    data.append(",");
                }
            }
            data.append("]");
        }else if(Objects.equals(columnTypeCombo.getSelectedItem(), "MAP")){
            data.append("{");
            for(int i=0;i<mapTable.getRowCount();i++){
                data.append(NewColumnEditorDialog.quote(mapTable.getValueAt(i, 0))).append(" : ");
                data.append(NewColumnEditorDialog.quote(mapTable.getValueAt(i, 1)));
                if(i+1<mapTable.getRowCount()){
                    data.append(",");
                }
            }
            data.append("}");
        }
        // For TEXT, neither branch runs, so the result is an empty string.
        return data.toString();
    }
}
