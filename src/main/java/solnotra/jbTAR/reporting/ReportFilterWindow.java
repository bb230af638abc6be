/*
 * Builds one multi-select list per table column, stacked in a single scrolling column, but skips
 * columns edited through a combo box. Selections are recorded as they change, so Apply Filter only
 * closes the dialog, while Clear Filter empties the map first. The caller reads the map after the
 * dialog closes.
 */
package solnotra.jbTAR.reporting;

import solnotra.ui.BalfRoundedButton;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;

/**
 * Modal dialog listing the distinct values of each column. The chosen values for each column's model
 * index are kept for getSelectedFilters after it closes.
 */
public class ReportFilterWindow extends JDialog {

    private final JTable table;
    /**
     * A column gets an entry only once its list selection changes; deselecting every value leaves
     * an empty set under that key rather than removing it.
     */
    private final Map<Integer, Set<String>> selectedFilters = new HashMap<>();

    public ReportFilterWindow(JFrame parent, JTable table) {
        super(parent, "Select Filters", true);
        this.table = table;
        setLayout(new BorderLayout());

        // Panel to hold all filter lists
        JPanel centerPanel = new JPanel(new GridLayout(0, 1, 10, 10));

        for (int col = 0; col < table.getColumnCount(); col++) {

            String colName = table.getColumnName(col);

            TableCellEditor editor = table.getColumnModel().getColumn(col).getCellEditor();

            // Columns whose editor is a combo box get no list and never appear in the map.
            if(editor instanceof DefaultCellEditor defaultEditor && defaultEditor.getComponent() instanceof JComboBox) {
                continue;
            }

            JPanel filterPanel = new JPanel(new BorderLayout());
            filterPanel.setBorder(BorderFactory.createTitledBorder(colName));

            // Get all unique values in the column
            Set<String> uniqueValues = new TreeSet<>();
            // getRowCount and getValueAt work on view rows, so rows hidden by the table's sorter
            // filter add no values.
            for (int row = 0; row < table.getRowCount(); row++) {
                Object value = table.getValueAt(row, col);
                if (value != null) {
                    // The TreeSet drops duplicates and sorts by string order, so "10" comes before
                    // "9"; null cells are left out.
                    uniqueValues.add(value.toString());
                }
            }

            JList<String> valueList = new JList<>(uniqueValues.toArray(new String[0]));
            valueList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            JScrollPane scrollPane = new JScrollPane(valueList);
            filterPanel.add(scrollPane, BorderLayout.CENTER);
            centerPanel.add(filterPanel);

            // Listen to changes in selection
            int finalCol = table.convertColumnIndexToModel(col);
            valueList.addListSelectionListener(e -> {
                // Ignores events during a mouse drag so the set is stored once, when the selection
                // settles.
                if (!e.getValueIsAdjusting()) {
                    selectedFilters.put(finalCol, new HashSet<>(valueList.getSelectedValuesList()));
                }
            });
        }

        // Scroll for overflow
        JScrollPane masterScroll = new JScrollPane(centerPanel);
        add(masterScroll, BorderLayout.CENTER);

        BalfRoundedButton applyButton = new BalfRoundedButton("Apply Filter", 15);

        applyButton.addActionListener(e -> {


            setVisible(false);
            dispose();
        });

        JPanel bottomPanel = new JPanel();
        bottomPanel.add(applyButton);

        BalfRoundedButton clearFilterButton = new BalfRoundedButton("Clear Filter", 15);

        clearFilterButton.addActionListener(e -> {

            // With no column chosen, the filter that the caller applies shows every row.
            selectedFilters.clear();

            setVisible(false);
            dispose();
        });

        bottomPanel.add(clearFilterButton);
        add(bottomPanel, BorderLayout.SOUTH);

        setSize(400, 500);
        setLocationRelativeTo(parent);
    }

    public Map<Integer, Set<String>> getSelectedFilters() {
        // Returns the live map, not a copy.
        return selectedFilters;
    }
}
