package solnotra.jbTAR.reporting;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Floating window listing each key of a MAP column with the text it fills in for the selected
 * row. Clicking a key writes it into the sheet's selected cell.
 */
public class MapViewSelector extends JDialog {

    private final DataTable table;
    /**
     * No cell is editable, so a double click opens no editor and a click only picks.
     */
    private final DefaultTableModel optionsModel = new DefaultTableModel(new Object[]{"Option", "Preview"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable optionsTable = new JTable(optionsModel);

    public MapViewSelector(ReportBuilderMain parent, DataTable table, HashMap<String, String> options, int selected) {
        // Non-modal, so the sheet stays usable while the window is open.
        super(parent, "Map Preview", false);
        this.table = table;
        setType(Type.UTILITY);
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        // The window is shown again on every selection change and must not take the focus from
        // the sheet each time.
        setAutoRequestFocus(false);

        optionsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        optionsTable.getTableHeader().setReorderingAllowed(false);
        optionsTable.setRowHeight(optionsTable.getRowHeight() + 6);
        optionsTable.getColumnModel().getColumn(0).setPreferredWidth(110);
        optionsTable.getColumnModel().getColumn(1).setPreferredWidth(290);

        // Previews are often longer than the column, so the full text is also given as a tooltip.
        optionsTable.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
                // An empty or null preview sets the tooltip to null, which shows none.
                label.setToolTipText(value == null || value.toString().isEmpty() ? null : value.toString());
                return label;
            }
        });

        // A click is used rather than a selection listener, because setOptions also changes the
        // selection and that must not write into the sheet.
        optionsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    // rowAtPoint gives -1 for a click below the last row, and pick ignores that.
                    pick(optionsTable.rowAtPoint(e.getPoint()));
                }
            }
        });
        // This key map also holds JTable's own Enter binding, which moves to the next row. Mapping
        // Enter here replaces it with picking the selected row.
        optionsTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "pick");
        optionsTable.getActionMap().put("pick", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pick(optionsTable.getSelectedRow());
            }
        });

        JLabel hint = new JLabel("Click an option to put it in the selected cell.");
        hint.setBorder(new EmptyBorder(4, 6, 4, 6));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(hint, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(optionsTable), BorderLayout.CENTER);

        setOptions(options, selected);
        // The size is set before placing, because the placement reads getWidth and getHeight.
        setSize(new Dimension(420, 240));
        placeBesideMainWindow(parent);
    }

    /**
     * Replaces the listed options. selected is the index of the cell's current value among the
     * items of the column's dropdown, or -1 for none.
     */
    public void setOptions(HashMap<String, String> options, int selected) {
        optionsModel.setRowCount(0);
        for (String key : orderKeys(options)) {
            optionsModel.addRow(new Object[]{key, options.get(key)});
        }

        // An index past the listed keys clears the selection instead of throwing.
        if (selected >= 0 && selected < optionsModel.getRowCount()) {
            optionsTable.setRowSelectionInterval(selected, selected);
            optionsTable.scrollRectToVisible(optionsTable.getCellRect(selected, 0, true));
        } else {
            optionsTable.clearSelection();
        }
    }

    /**
     * The HashMap has no order, while selected counts items of the column's dropdown. Keys are
     * therefore listed in the dropdown's order (the order of the column's JSON data), so that index
     * points at the right row; any key the dropdown lacks follows in alphabetical order.
     */
    private List<String> orderKeys(HashMap<String, String> options) {
        List<String> ordered = new ArrayList<>();
        JComboBox<?> dropdown = selectedColumnDropdown();
        if (dropdown != null) {
            for (int i = 0; i < dropdown.getItemCount(); i++) {
                Object item = dropdown.getItemAt(i);
                // Items with no entry in options, and repeated items, are skipped. For the
                // dropdown [Poor, Good] and the keys {Great, Good, Poor}, the order is Poor, Good,
                // Great.
                if (item != null && options.containsKey(item.toString()) && !ordered.contains(item.toString())) {
                    ordered.add(item.toString());
                }
            }
        }

        List<String> rest = new ArrayList<>(options.keySet());
        rest.removeAll(ordered);
        // Natural String order: capitals sort before lower case, so "Zed" comes before "ant".
        Collections.sort(rest);
        ordered.addAll(rest);
        return ordered;
    }

    private JComboBox<?> selectedColumnDropdown() {
        // A view index, the same as the one the sheet's getColumnModel uses below.
        int column = table.getSelectedColumn();
        if (column < 0 || column >= table.getColumnCount()) {
            return null;
        }
        TableCellEditor editor = table.getColumnModel().getColumn(column).getCellEditor();
        // Only a dropdown editor gives an order. Text columns and other editors give null, and
        // then every key is sorted.
        if (editor instanceof DefaultCellEditor && ((DefaultCellEditor) editor).getComponent() instanceof JComboBox) {
            return (JComboBox<?>) ((DefaultCellEditor) editor).getComponent();
        }
        return null;
    }

    private void pick(int row) {
        int selectedRow = table.getSelectedRow();
        int selectedColumn = table.getSelectedColumn();
        // Nothing happens without a valid option row and a selected cell in the sheet.
        if (row < 0 || row >= optionsModel.getRowCount() || selectedRow < 0 || selectedColumn < 0) {
            return;
        }

        // An open dropdown on the cell would write its own value back when it closes, so it is
        // cancelled first.
        if (table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
        // The key in column 0 goes into the cell, not its preview text.
        table.setValueAt(optionsModel.getValueAt(row, 0), selectedRow, selectedColumn);
        // The picked row stays highlighted, also after a click on a row that was not selected.
        optionsTable.setRowSelectionInterval(row, row);
    }

    /**
     * Puts the window at the lower right of the main window, outside it when the screen has room
     * and otherwise over its right edge, so the cells stay in view. It is only placed once; after
     * that it stays where the user moves it.
     */
    private void placeBesideMainWindow(ReportBuilderMain parent) {
        Rectangle owner = parent.getBounds();
        Rectangle screen = parent.getGraphicsConfiguration().getBounds();
        // Clamped to the screen. For a screen 1920 wide and a window 420 wide: an owner at x 100,
        // width 800, gives 900, outside it; an owner at x 1000, width 800, gives min(1800, 1500) =
        // 1500, over its edge.
        int x = Math.max(screen.x, Math.min(owner.x + owner.width, screen.x + screen.width - getWidth()));
        // The bottom is 30 above the owner's bottom, kept within the screen's top and bottom.
        int y = Math.max(screen.y, Math.min(owner.y + owner.height - getHeight() - 30, screen.y + screen.height - getHeight()));
        setLocation(x, y);
    }
}
