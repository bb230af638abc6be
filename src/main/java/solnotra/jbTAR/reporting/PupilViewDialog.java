/*
 * Modal dialog that edits a DataTable one row at a time, with one input per column built from the
 * column metadata list. TEXT columns get a text field, while LIST and MAP columns get a combo box
 * filled by decoding the column's data string with ZenithJSONParser. updateForm copies the current
 * row into the inputs and rebuilds the report text from the parent's template, and every later
 * edit is written straight back to that row by saveForm. The updating flag stops the listeners
 * from saving while updateForm is changing the inputs.
 */
package solnotra.jbTAR.reporting;

import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.BalfRoundedButton;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class PupilViewDialog extends JDialog {
    private final DataTable table;
    /**
     * Index of the row shown; the buttons keep it between 0 and the table's last row.
     */
    private int currentRow;
    private final ArrayList<HashMap<String, String>> columnData;
    /**
     * Input i is read from and written to table column i, so this list follows the order of
     * columnData.
     */
    private final List<JComponent> inputFields = new ArrayList<>();
    boolean updating = false;
    JTextArea reportView = new JTextArea();
    ReportBuilderMain parent;

    public PupilViewDialog(ReportBuilderMain parent, DataTable table) {
        super(parent, "Pupil View", true);
        this.table = table;
        this.columnData = table.getColumnData();
        // Opens on the selected row, or on row 0 when no row is selected and getSelectedRow gives
        // -1.
        this.currentRow = table.getSelectedRow() != -1 ? table.getSelectedRow() : 0;

        this.parent = parent;

        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        // Form panel:
        JPanel formPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // First row: help label
        gbc.gridx = 0;
        gbc.gridy = 0;

        formPanel.add(new JLabel("Press ALT + Left or ALT + Right to go between pupils."), gbc);

        // For each column, add rows
        for (int i = 0; i < columnData.size(); i++) {
            String label = columnData.get(i).get("name");
            String type = columnData.get(i).get("type");
            JLabel jLabel = new JLabel(label);
            // Offset by one because row 0 holds the help label.
            gbc.gridy = i + 1;
            formPanel.add(jLabel, gbc);

            JComponent input;
            // Any type other than MAP or LIST, TEXT included, gets a plain text field.
            if (type.equals("MAP") || type.equals("LIST")) {
                JComboBox<String> combo = new JComboBox<>();

                // Load dropdown items based on type
                try {
                    String data = columnData.get(i).get("data");
                    if (type.equals("MAP")) {
                        ZenithJSONParser parser = new ZenithJSONParser();
                        // A MAP column offers its keys, which NewColumnEditorDialog writes from
                        // its Display Name column, so the cell stores the chosen display name.
                        ZPEMap map = (ZPEMap) parser.jsonDecode(data, false);
                        for (ZPEType key : map.keySet()) {
                            combo.addItem(key.toString());
                        }
                    } else {
                        ZenithJSONParser parser = new ZenithJSONParser();
                        ZPEList list = (ZPEList) parser.jsonDecode(data, false);
                        for (ZPEType item : list) {
                            combo.addItem(item.toString());
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as undecodable text or data of the other kind failing the
                    // cast, adds an Error item after whatever items were already loaded.
                    combo.addItem("Error");
                }

                input = combo;
            } else {
                // Default: TEXT
                input = new JTextField(20);
            }

            gbc.gridx = 1;
            formPanel.add(input, gbc);
            inputFields.add(input);
            // gridx is reset so the next label lands in column 0.
            gbc.gridx = 0; // Reset for next iteration
        }

        // After building inputFields...

        gbc.gridy++;
        reportView.setLineWrap(true);
        reportView.setEditable(false);
        reportView.setMinimumSize(new Dimension(0, 200));

        // Button panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        BalfRoundedButton prevButton = new BalfRoundedButton("Previous", 15);
        BalfRoundedButton nextButton = new BalfRoundedButton("Next", 15);

        prevButton.addActionListener(e -> {
            if (currentRow > 0) {
                currentRow--;
                updateForm(currentRow);
            }
        });

        nextButton.addActionListener(e -> {
            if (currentRow < table.getRowCount() - 1) {
                currentRow++;
                updateForm(currentRow);
            }
        });

        buttonPanel.add(prevButton);
        buttonPanel.add(nextButton);

        // Centre panel: form on top, report view below
        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        centerPanel.add(formPanel, BorderLayout.NORTH);

        JScrollPane scrollPane = new JScrollPane(reportView);
        scrollPane.setPreferredSize(new Dimension(400, 150));
        scrollPane.setMinimumSize(new Dimension(100, 150));

        centerPanel.add(scrollPane, BorderLayout.CENTER);

        contentPanel.add(centerPanel, BorderLayout.CENTER);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(contentPanel);
        // Loads the first row before the change listeners below are attached, so this initial fill
        // cannot trigger saveForm.
        updateForm(currentRow);
        pack();
        setLocationRelativeTo(parent);

        for (int i = 0; i < inputFields.size(); i++) {
            JComponent input = inputFields.get(i);
            if (input instanceof JTextField) {
                ((JTextField) input).getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
                    public void changedUpdate(javax.swing.event.DocumentEvent e) {
                        // Each keystroke saves every input into the current row, not only this
                        // field.
                        if (!updating) saveForm();
                    }
                    public void removeUpdate(javax.swing.event.DocumentEvent e) {
                        if (!updating) saveForm();
                    }
                    public void insertUpdate(javax.swing.event.DocumentEvent e) {
                        if (!updating) saveForm();
                    }
                });
            } else if (input instanceof JComboBox) {
                ((JComboBox<?>) input).addActionListener(e -> {
                    if (!updating) saveForm();
                });
            }


            // Add listeners for Alt-Left/Right navigation
            input.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // Alt+Right and Alt+Left go through the buttons' doClick, so the same row
                    // bounds apply, and consuming the event stops the field from also acting on
                    // the key. The keys only work while one of these inputs has focus.
                    if (e.getKeyCode() == KeyEvent.VK_RIGHT && e.isAltDown()) {
                        nextButton.doClick();
                        e.consume();
                    } else if (e.getKeyCode() == KeyEvent.VK_LEFT && e.isAltDown()) {
                        prevButton.doClick();
                        e.consume();
                    }
                }
            });
        }
    }

    private void updateForm(int row) {
        // Without this flag, setText would fire saveForm while later inputs still held the
        // previous row's values, copying them into the newly shown row.
        updating = true;
        // First update all fields based on current row
        for (int i = 0; i < inputFields.size(); i++) {
            Object value = table.getValueAt(currentRow, i);
            JComponent field = inputFields.get(i);

            if (field instanceof JTextField) {
                ((JTextField) field).setText(value != null ? value.toString() : "");
            } else if (field instanceof JComboBox) {
                // A value that is not among the items (or none) leaves nothing selected, not the
                // previous row's choice.
                ((JComboBox<?>) field).setSelectedIndex(-1);
                ((JComboBox<?>) field).setSelectedItem(value);
            }
        }

        // Now produce the report based on updated data
        String report = ReportGenerator.produceIndividualReport(
                parent.template, row, table, table.getColumnData()
        );

        // saveForm does not rebuild the report, so edits appear in it only when the row is shown
        // again.
        reportView.setText(report);
        updating = false;
    }

    private void saveForm() {
        for (int i = 0; i < inputFields.size(); i++) {
            JComponent field = inputFields.get(i);
            Object value = null;

            if (field instanceof JTextField) {
                // Text is stored as a String, whatever type the cell held before.
                value = ((JTextField) field).getText();
            } else if (field instanceof JComboBox) {
                value = ((JComboBox<?>) field).getSelectedItem();
                // Nothing is selected when the row's value is not among the items; the cell keeps it.
                if (value == null) continue;
            }
            table.setValueAt(value, currentRow, i);
        }
    }
}
