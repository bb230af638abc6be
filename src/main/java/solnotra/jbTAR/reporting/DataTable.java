/*
 * A Swing table that records what a user changes so it can be written back. Model listeners mark
 * edited rows, map each model row to a stored id, and collect the ids of deleted rows. A list of
 * per-column maps (name, type, data and the hidden, remove and old_name flags) is kept in
 * model-column order. Hidden and deleted columns leave only the column model, so view and model
 * indices differ and every lookup goes through getModelIndex. Cell editors come from each column's
 * type, and the nested renderers paint zebra rows, highlights and selection, following the
 * dark-mode flag.
 */
package solnotra.jbTAR.reporting;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.BalfLafManager;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Row ids and update marks are keyed by model row, and column maps by model column, while the view
 * may show fewer columns than the model holds.
 */
public class DataTable extends JTable {

    /**
     * Model rows changed since the last clearUpdatedRows, each held at most once, and shifted up
     * when rows above them are deleted.
     */
    private final ArrayList<Integer> updatedRows = new ArrayList<>();

    /**
     * One map per model column, in model order. Deleted columns stay here flagged remove=1 so the
     * list index keeps matching the model index.
     */
    private ArrayList<HashMap<String, String>> columnData = new ArrayList<>();

    /**
     * Model row to stored id; a row with no entry reads as -1 through getRowId.
     */
    private HashMap<Integer, Integer> rowIds = new HashMap<>();

    /**
     * Ids of rows removed from the model, held until takeDeletedRowIds or clearRowIds empties the
     * list.
     */
    private final ArrayList<Integer> deletedRowIds = new ArrayList<>();

    /**
     * The cell CellRenderer paints in the highlight color; -1, or any value matching no cell,
     * shows no highlight.
     */
    int highlightedRow = -1;
    int highlightedColumn = -1;

    /**
     * These flags turn on the green row or column highlight in both renderers; they do not change
     * what can be selected.
     */
    boolean rowHighlight = false;
    boolean columnHighlight = false;

    /**
     * Read by both renderers at paint time; the look-and-feel listener sets it only after changing
     * the background.
     */
    boolean darkEnabled = false;

    /**
     * Hidden columns by model index, so they come back in model order.
     */
    Map<Integer, TableColumn> hiddenColumns = new TreeMap<>();

    /**
     * The listeners are attached to the model given here, so ids and update marks follow only that
     * model.
     */
    public DataTable(TableModel t) {
        super(t);

        //turns on listening for changes in the table
        this.getModel().addTableModelListener(e -> {
            if (e.getType() == TableModelEvent.INSERT) {

            }
            // Rows below a removed row move up, so their ids and update marks move with them, and
            // the removed rows' ids are kept so that a save deletes those entries from the file.
            if (e.getType() == TableModelEvent.DELETE) {
                // Example: deleting rows 2..3 gives count 2; an id at row 5 moves to row 3, one at
                // row 1 stays, and the ids at rows 2 and 3 go to deletedRowIds.
                int count = e.getLastRow() - e.getFirstRow() + 1;
                HashMap<Integer, Integer> shifted = new HashMap<>();
                for (Map.Entry<Integer, Integer> id : rowIds.entrySet()) {
                    if (id.getKey() < e.getFirstRow()) {
                        shifted.put(id.getKey(), id.getValue());
                    } else if (id.getKey() > e.getLastRow()) {
                        shifted.put(id.getKey() - count, id.getValue());
                    } else {
                        deletedRowIds.add(id.getValue());
                    }
                }
                rowIds = shifted;
                // Marks on removed rows are dropped before the rest shift, so a removed row never
                // lands on a new position. Example: marks {1,3,6} with rows 2..3 deleted become
                // {1,4}.
                updatedRows.removeIf(r -> r >= e.getFirstRow() && r <= e.getLastRow());
                updatedRows.replaceAll(r -> r > e.getLastRow() ? r - count : r);
            }
        });

        this.getModel().addTableModelListener(e -> {
            // Structure changes, such as setDataVector when a column is added, report first row -1
            // and are skipped, so rebuilding columns marks no rows.
            if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() != -1) {

                // A change to the whole table gives the largest int as its last row, so the rows
                // end at the model's last row; a row already marked is not marked again.
                if (e.getFirstRow() == e.getLastRow()) {
                    if (!updatedRows.contains(e.getFirstRow())) {
                        updatedRows.add(e.getFirstRow());
                    }
                } else {
                    // Example: a whole-table change on a 4-row model gives rows 0 to
                    // Integer.MAX_VALUE, so the loop marks rows 0..3.
                    for (int i = e.getFirstRow(); i <= Math.min(e.getLastRow(), this.getModel().getRowCount() - 1); i++) {
                        if (!updatedRows.contains(i)) {
                            updatedRows.add(i);
                        }
                    }
                }
            }
        });

        // HeaderRenderer colors depend on the selected columns, so the header is repainted once
        // the selection settles.
        this.getColumnModel().getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                JTableHeader header = getTableHeader();
                if (header != null) {
                    header.repaint();
                }
                repaint(); // optional, if you want table cells to update as well
            }
        });

        this.setColumnSelectionAllowed(false);
        this.setRowSelectionAllowed(false);

        tableHeader.setOpaque(false);

        // The header copies the table's colors here and again after every dark-mode switch.
        this.getTableHeader().setBackground(this.getBackground());
        this.getTableHeader().setForeground(this.getForeground());
        this.getTableHeader().setOpaque(true);


        //listen for dark mode
        BalfLafManager.getInstance().addListener((enabled) -> {
            // The background is set before darkEnabled changes; renderers read the flag when they
            // next paint.
            if (enabled) {
                switchOnDarkMode();
                darkEnabled = true;
            } else {
                switchOffDarkMode();
                darkEnabled = false;
            }
            this.getTableHeader().setBackground(this.getBackground());
            this.getTableHeader().setForeground(this.getForeground());
            this.getTableHeader().setOpaque(true);
        });
    }

    /**
     * Replaces any id already stored for that row.
     */
    public void setRowId(int row, int id) {
        rowIds.put(row, id);
    }

    /**
     * Unboxing the missing Integer for a row with no id throws NullPointerException, which becomes
     * -1.
     */
    public int getRowId(int row) {
        try {
            return rowIds.get(row);
        } catch (NullPointerException e) {
            return -1;
        }
    }

    /**
     * Row ids belong to the file that is open, so they are dropped when another file (or none)
     * takes its place.
     */
    public void clearRowIds() {
        rowIds.clear();
        deletedRowIds.clear();
    }

    /**
     * Returns the ids of the rows removed since the last call.
     */
    public ArrayList<Integer> takeDeletedRowIds() {
        // The caller gets a copy, so clearing the field does not empty the returned list, and each
        // id is returned once.
        ArrayList<Integer> ids = new ArrayList<>(deletedRowIds);
        deletedRowIds.clear();
        return ids;
    }

    /**
     * Only the table background changes here; the caller then recolors the header.
     */
    private void switchOnDarkMode() {
        Color dark = Color.decode("#282D37");
        setBackground(dark);
    }

    private void switchOffDarkMode() {
        Color light = Color.decode("#FFFFFF");
        setBackground(light);
    }

    /**
     * Sets the highlighted cell
     *
     * @param row the row of the cell
     * @param column the column of the cell
     */
    public void setHighlightedCell(int row, int column) {
        // No bounds check is made; the renderer compares these with the view row and column it
        // paints.
        highlightedRow = row;
        highlightedColumn = column;
    }

    /**
     * The result skips hidden and removed columns, so its positions no longer match model indices.
     * Example: with three columns and the middle one hidden, entry 1 is model column 2. The maps
     * are the stored ones, so changing them changes columnData.
     */
    public ArrayList<HashMap<String, String>> getColumnData() {
        ArrayList<HashMap<String, String>> c = new ArrayList<>();
        for (int i = 0; i < columnData.size(); i++) {
            HashMap<String, String> current = columnData.get(i);

            // A missing key or any value other than "1" counts as shown.
            if ((!current.containsKey("hidden") || !current.get("hidden").equals("1")) && (!current.containsKey("remove") || !current.get("remove").equals("1"))) {
                c.add(current);
            }
        }

        return c;
    }

    /**
     * The live list, removed and hidden columns included, in model order.
     */
    public ArrayList<HashMap<String, String>> getFullColumnData() {
        return columnData;
    }

    public int getUpdatedRowCount() {
        return updatedRows.size();
    }

    /**
     * The live list: clearUpdatedRows also empties a list already returned.
     */
    public ArrayList<Integer> returnUpdatedRows() {
        return updatedRows;
    }

    public void clearUpdatedRows() {
        updatedRows.clear();
    }

    /**
     * The stored map must already have a name, since equals is called on it. Example: renaming Qty
     * to Count and then to Amount leaves old_name as Qty.
     */
    public void editColumnData(int columnNumber, HashMap<String, String> data) {
        // columnNumber is the column shown; its column data is found by its model index.
        TableColumn column = this.getColumnModel().getColumn(columnNumber);
        HashMap<String, String> edited = columnData.get(column.getModelIndex());

        String oldName = edited.get("name");

        edited.putAll(data);
        // Only a changed name is a rename, and a second rename before a save keeps the name the
        // file has.
        if (!oldName.equals(data.get("name"))) {
            edited.putIfAbsent("old_name", oldName);
        }


        // Only the header changes; getColumnName reads it, so the new name shows through that
        // method too.
        column.setHeaderValue(data.get("name"));
        this.getTableHeader().repaint();

        // Editors are set up again so that a changed type or data list takes effect.
        resetLook((DefaultTableModel) this.getModel());
    }

    /**
     * A column's name is the one its header shows, which Edit Column Data changes; reports and the
     * template editor read it.
     */
    @Override
    public String getColumnName(int column) {
        // A negative index goes to JTable unchanged; any other index is a view column whose header
        // text is returned.
        return column < 0 ? super.getColumnName(column) : String.valueOf(getColumnModel().getColumn(column).getHeaderValue());
    }

    /**
     * Order matters: hidden columns return to the view, the model is rebuilt with the new column
     * last, then deleted columns leave the view again.
     */
    public void addColumnData(HashMap<String, String> data) {
        // The model's columns are built anew below, so hidden columns are shown first and deleted
        // ones are taken out of the view again after.
        showAllHiddenColumns();
        columnData.add(data);
        addColumnSafely(data.get("name"));
        // The rebuild makes one view column per model column in model order, so view index i
        // matches column data i. Going from the end keeps lower indices valid as columns are
        // removed.
        for (int i = columnData.size() - 1; i >= 0; i--) {
            if ("1".equals(columnData.get(i).get("remove"))) {
                columnModel.removeColumn(columnModel.getColumn(i));
            }
        }

        // Widths are worked out again because the rebuild gave every column a default width.
        autoResizeColumnWidths();
    }

    /**
     * columnData must already hold the new column's map. Names for existing columns come from
     * columnData, so renamed columns keep their new names after the rebuild. Row order is kept, so
     * row ids still match.
     */
    private void addColumnSafely(String newColumnName) {
        DefaultTableModel model = (DefaultTableModel) getModel();

        int rowCount = model.getRowCount();
        int oldColCount = model.getColumnCount();

        // Step 1: Backup existing data
        Object[][] oldData = new Object[rowCount][oldColCount];
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < oldColCount; col++) {
                oldData[row][col] = model.getValueAt(row, col);
            }
        }

        // Step 2: Prepare new column names
        String[] newColumnNames = new String[oldColCount + 1];
        for (int i = 0; i < oldColCount; i++) {
            newColumnNames[i] = columnData.get(i).get("name");
        }
        newColumnNames[oldColCount] = newColumnName;

        // Step 3: Create new data array and fill it
        Object[][] newData = new Object[rowCount][oldColCount + 1];
        for (int row = 0; row < rowCount; row++) {
            System.arraycopy(oldData[row], 0, newData[row], 0, oldColCount);
            // New cells start as empty text; rowIsBlank treats them like null.
            newData[row][oldColCount] = ""; // New column default value
        }

        // Step 4: Set new vector and refresh the view
        model.setDataVector(newData, newColumnNames);

        // Step 5: Reapply renderer and type logic if needed
        resetLook(model);
    }

    public void reload() {
        resetLook((DefaultTableModel) this.getModel());
    }

    /**
     * One new renderer is shared by all shown columns. Each column's editor comes from its own
     * map, found through the model index.
     */
    void resetLook(DefaultTableModel model) {
        //this section adds cell border to the model
        CellRenderer borderRenderer = new CellRenderer(this);
        // The shown columns are set up from their own column data, found by model index, so hidden
        // and deleted columns are passed over.
        for (int col = 0; col < this.getColumnCount(); col++) {
            this.getColumnModel().getColumn(col).setCellRenderer(borderRenderer);
            // setColumnType takes the view index, used only to find the TableColumn.
            this.setColumnType(columnData.get(this.getColumnModel().getColumn(col).getModelIndex()), col);
        }
    }

    /**
     * Every map needs a type key, matched case-sensitively here. MAP lists the decoded map's keys
     * in keySet order, LIST lists each item's toString, and any other type gets a text field. For
     * MAP or LIST, decode failures and a JSON value of the wrong kind are caught and printed,
     * leaving the column's earlier editor in place.
     */
    private void setColumnType(HashMap<String, String> column, int index) {
        ZenithJSONParser jsonParser = new ZenithJSONParser();

        if (column.get("type").equals("MAP")) {

            try {
                ZPEMap z = (ZPEMap) jsonParser.jsonDecode(column.get("data"), false);

                String[] dropdownOptions = new String[z.size()];

                int j = 0;

                if (column.get("type").equals("MAP")) {
                    for (ZPEType m : z.keySet()) {
                        dropdownOptions[j++] = m.toString();
                    }
                }

                // No item is preselected in the new dropdown.
                this.getColumnModel().getColumn(index).setCellEditor(new DefaultCellEditor(new MapComboBox(dropdownOptions, null, this, z)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (column.get("type").equals("LIST")) {

            try {
                ZPEList z = (ZPEList) jsonParser.jsonDecode(column.get("data"), false);

                String[] dropdownOptions = new String[z.size()];

                int j = 0;

                for (ZPEType m : z) {
                    dropdownOptions[j++] = m.toString();
                }

                this.getColumnModel().getColumn(index).setCellEditor(new DefaultCellEditor(new ListComboBox(dropdownOptions, null, this, z)));
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {
            this.getColumnModel().getColumn(index).setCellEditor(new DefaultCellEditor(new JTextField()));
        }

    }

    /**
     * Takes the caller's list itself as the column data. Types match case-insensitively, plain
     * JComboBox editors are used, malformed JSON is rethrown unchecked, and other types keep their
     * editors. Index i is used as a view column index, so it lines up only while no column is
     * hidden or removed, and a column must exist for every MAP or LIST entry.
     */
    public void updateColumns(ArrayList<HashMap<String, String>> columnData) {

        this.columnData = columnData;

        ZenithJSONParser jsonParser = new ZenithJSONParser();

        TableColumnModel columnModel = this.getColumnModel();

        for (int i = 0; i < columnData.size(); i++) {
            String type = columnData.get(i).get("type");
            String data = columnData.get(i).get("data");

            if ("MAP".equalsIgnoreCase(type) || "LIST".equalsIgnoreCase(type)) {
                if ("MAP".equalsIgnoreCase(type)) {

                    ZPEMap z = null;
                    try {
                        z = (ZPEMap) jsonParser.jsonDecode(data, false);

                        String[] dropdownOptions = new String[z.size()];

                        int j = 0;

                        for (ZPEType m : z.keySet()) {
                            dropdownOptions[j++] = m.toString();
                        }

                        JComboBox<String> comboBox = new JComboBox<>(dropdownOptions);
                        columnModel.getColumn(i).setCellEditor(new DefaultCellEditor(comboBox));
                    } catch (MalformedJSONException e) {
                        throw new RuntimeException(e);
                    }
                } else {

                    ZPEList l = null;

                    try {
                        l = (ZPEList) jsonParser.jsonDecode(data, false);

                        String[] dropdownOptions = new String[l.size()];

                        int j = 0;

                        for (ZPEType m : l) {
                            dropdownOptions[j++] = m.toString();
                        }

                        JComboBox<String> comboBox = new JComboBox<>(dropdownOptions);
                        columnModel.getColumn(i).setCellEditor(new DefaultCellEditor(comboBox));
                    } catch (MalformedJSONException e) {
                        throw new RuntimeException(e);
                    }

                }
            }
        }

    }

    /**
     * Example: 5 rows with rows 3 and 4 blank: the count drops to 4, then 3, row 2 stops the loop
     * and 2 is returned. Each shrink fires a delete, so ids of trimmed rows move to deletedRowIds.
     * Row 0 is never trimmed.
     */
    public int removeToLastRow() {

        DefaultTableModel model = (DefaultTableModel) this.getModel();

        // Trim trailing blank rows, stopping at the last row with content
        for (int r = this.getModel().getRowCount() - 1; r > 0; r--) {
            if (rowIsBlank(r)) {
                model.setRowCount(r);
            } else {
                break;
            }
        }

        return this.getModel().getRowCount() - 1;
    }

    /**
     * Checks every model column, hidden ones included. Whitespace counts as content; a model with
     * no columns makes every row blank.
     */
    public boolean rowIsBlank(int row) {
        int rowBlanks = 0;
        for (int c = 0; c < this.getModel().getColumnCount(); c++) {
            Object cellValue = this.getModel().getValueAt(row, c);
            if (cellValue == null || cellValue.toString().isEmpty()) {
                rowBlanks++;
            }
        }
        return rowBlanks == this.getModel().getColumnCount();
    }


    /**
     * Example: a header 80 wide and a widest cell of 120 give 120 + 60 = 180. Every row is
     * rendered, so the cost grows with the row count.
     */
    public void autoResizeColumnWidths() {
        for (int col = 0; col < this.getColumnCount(); col++) {
            TableColumn column = this.getColumnModel().getColumn(col);
            int width = 60; // Minimum width

            // Check the width of the header
            TableCellRenderer headerRenderer = this.getTableHeader().getDefaultRenderer();
            Component headerComp = headerRenderer.getTableCellRendererComponent(
                this, column.getHeaderValue(), false, false, 0, col);
            width = Math.max(width, headerComp.getPreferredSize().width);

            // Check the width of the cells
            for (int row = 0; row < this.getRowCount(); row++) {
                TableCellRenderer cellRenderer = this.getCellRenderer(row, col);
                Component comp = this.prepareRenderer(cellRenderer, row, col);
                width = Math.max(width, comp.getPreferredSize().width);
            }

            // Set the column width
            column.setPreferredWidth(width + 60);
        }
    }

    /**
     * The model keeps the column's cells; the column is not put in hiddenColumns, so
     * showAllHiddenColumns does not bring it back.
     */
    public void deleteColumn(int column) {
        // The column data follows the model's columns, so the view column's model index finds it
        // even when columns before it are hidden or deleted.
        columnData.get(columnModel.getColumn(column).getModelIndex()).put("remove", "1");

        columnModel.removeColumn(columnModel.getColumn(column));
    }

    @Override
    public boolean editCellAt(int row, int column, EventObject e) {
        // Shift-clicking a cell with a combo box or text field editor, or with no column editor,
        // only selects it; other editors and events go to JTable.
        if (e instanceof MouseEvent mouseEvent) {
            // Check if Shift is held down
            if (mouseEvent.isShiftDown()) {
                // Allow cell selection but prevent editing
                TableCellEditor editor = this.getColumnModel().getColumn(column).getCellEditor();
                if (editor instanceof DefaultCellEditor) {
                    DefaultCellEditor defaultEditor = (DefaultCellEditor) editor;
                    Component comp = defaultEditor.getComponent();
                    if (comp instanceof JComboBox || comp instanceof JTextField) {
                        // Return false to indicate the cell is not editable when Shift is held
                        return false;
                    }
                } else if (editor == null) {
                    // If there's no editor, we prevent editing
                    return false;
                }
            }
        }

        // If Shift is not held or for other types of events, use default behavior
        return super.editCellAt(row, column, e);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Only the cell at the first selected row and first selected column can be edited.
        // Example: with rows 2..4 and column 1 selected, only (2,1) is editable.
        return this.getSelectedRow() == row && this.getSelectedColumn() == column;
    }

    /**
     * Needs at least one selected column; only the first is hidden.
     */
    public void hideSelectedColumn() {
        int colIndex = this.getSelectedColumns()[0];
        TableColumn hiddenColumn = columnModel.getColumn(colIndex);
        int modelIndex = hiddenColumn.getModelIndex();
        HashMap<String, String> data = columnData.get(modelIndex);

        if (data != null) {
            columnData.get(modelIndex).put("hidden", "1");
        }



        columnModel.removeColumn(hiddenColumn);
        // Keyed by model index, so the TreeMap gives hidden columns back in model order.
        hiddenColumns.put(modelIndex, hiddenColumn);
    }

    public void hideSelectedColumns() {
        // Removing a column shifts the selection, so the indices are read again each pass, working
        // from the last selected column down.
        for (int i = columnModel.getSelectedColumnCount() - 1; i >= 0; i--) {
            int colIndex = this.getSelectedColumns()[i];
            TableColumn hiddenColumn = columnModel.getColumn(colIndex);
            int modelIndex = hiddenColumn.getModelIndex();
            HashMap<String, String> data = columnData.get(modelIndex);

            if (data != null) {
                columnData.get(modelIndex).put("hidden", "1");
            }



            columnModel.removeColumn(hiddenColumn);
            hiddenColumns.put(modelIndex, hiddenColumn);
        }
    }

    /**
     * Example: model columns 0..3 with 1 and 3 hidden show [0,2]. Column 1 is added at the end,
     * [0,2,1], and moved to position 1, giving [0,1,2]; column 3 is added and stays last. The scan
     * always stops because the added column's own model index equals index. Every hidden flag is
     * then cleared.
     */
    public void showAllHiddenColumns() {
        for (int index : hiddenColumns.keySet()) {
            columnModel.addColumn(hiddenColumns.get(index));
            // Move the re-added column back before the first shown column that comes after it
            int position = 0;
            while (columnModel.getColumn(position).getModelIndex() < index) {
                position++;
            }
            columnModel.moveColumn(this.getColumnCount() - 1, position);
        }

        for (HashMap<String, String> s : columnData) {
            s.remove("hidden");
        }

        hiddenColumns.clear();
    }

    /**
     * The stored columns are dropped without being shown again, and their maps keep hidden=1.
     */
    public void clearHiddenColumns() {
        this.hiddenColumns.clear();
    }

    public void setRowHighlight(boolean rowSelectionAllowed) {
        this.rowHighlight = rowSelectionAllowed;
    }

    public void setColumnHighlight(boolean columnSelectionAllowed) {
        this.columnHighlight = columnSelectionAllowed;
    }


    /**
     * Writes the selection as tab-separated text, one line per row, in view order. Example: cells
     * a,b over c,d give "a\tb\nc\td\n"; null cells become empty text.
     */
    public void copyTableSelectionToClipboard() {
        int[] selectedRows = this.getSelectedRows();
        int[] selectedCols = this.getSelectedColumns();

        if (selectedRows.length == 0 || selectedCols.length == 0) return;

        StringBuilder sb = new StringBuilder();

        for (int row : selectedRows) {
            for (int colIndex = 0; colIndex < selectedCols.length; colIndex++) {
                int col = selectedCols[colIndex];
                Object cellValue = this.getValueAt(row, col);
                sb.append(cellValue != null ? cellValue.toString() : "");

                if (colIndex < selectedCols.length - 1) {
                    sb.append("\t"); // Tab between columns
                }
            }
            sb.append("\n"); // Newline between rows
        }

        StringSelection selection = new StringSelection(sb.toString());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }

    /**
     * Each cell set to null fires an update, so its row is marked as changed.
     */
    public void deleteSelectedCells() {
        int[] rows = this.getSelectedRows();
        int[] cols = this.getSelectedColumns();

        if (rows.length == 0 || cols.length == 0) return;

        for (int row : rows) {
            for (int col : cols) {
                this.setValueAt(null, row, col);
            }
        }
    }

    /**
     * Colors are applied in order: zebra row, then the highlighted cell, then selection, so a
     * later rule wins. The border is set again at the end because selection highlighting can turn
     * it green.
     */
    public static class CellRenderer extends DefaultTableCellRenderer {

        private DataTable table;

        public CellRenderer(DataTable table){
            this.table = table;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            Color borderColor = Color.LIGHT_GRAY;

            if(this.table.darkEnabled){
                borderColor = new Color(51, 51, 51); //a very dark grey
            }

            // Get the default component
            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // Apply the matte border with the specified color
            if (comp instanceof JComponent) {
                ((JComponent) comp).setBorder(new MatteBorder(1, 1, 1, 1, borderColor));
            }

            // Set background for odd/even rows
            if (!isSelected) {
                if(this.table.darkEnabled){
                    // row is the view row, so the stripes follow the current view order.
                    comp.setBackground(row % 2 == 0 ? new Color(22, 22,22) : new Color(0, 0, 0));
                    comp.setForeground(new Color(251,251,251));
                } else {
                    comp.setBackground(row % 2 == 0 ? Color.WHITE : new Color(245, 245, 245)); // Light gray
                    comp.setForeground(new Color(31, 31, 31));
                }
            }

            // The highlighted cell overrides the zebra colors even when the cell is selected.
            if (row == this.table.highlightedRow && column == this.table.highlightedColumn) {
                comp.setBackground(new Color(40,75,99));
                comp.setForeground(Color.WHITE);
            }

            //selected columns and rows take priority
            int[] selectedRows = table.getSelectedRows();
            int[] selectedColumns = table.getSelectedColumns();

            // Both arrays are scanned for every cell painted.
            boolean rowSelected = Arrays.stream(selectedRows).anyMatch(r -> r == row);
            boolean columnSelected = Arrays.stream(selectedColumns).anyMatch(c -> c == column);

            // A cell both in a selected row and in a selected column is always purple, whether or
            // not highlighting is on.
            if (rowSelected && columnSelected) {
                // Highlight intersection cell in purple
                comp.setBackground(new Color(97, 46, 110));
                comp.setForeground(Color.WHITE);
            } else if (rowSelected && this.table.rowHighlight) {
                // Highlight selected row in light green
                borderColor = new Color(0, 170, 0);
                comp.setBackground(new Color(187, 255, 196));
                comp.setForeground(Color.BLACK);
            } else if (columnSelected && this.table.columnHighlight) {
                // Highlight selected column in light green
                borderColor = new Color(0, 170, 0);
                comp.setBackground(new Color(187, 255, 196));
                comp.setForeground(Color.BLACK);
            }


            if (comp instanceof JComponent) {
                JComponent jComponent = (JComponent) comp;
                jComponent.setBorder(new javax.swing.border.MatteBorder(1, 1, 1, 1, borderColor));
            }

            return comp;
        }

        /**
         * The background is filled first so the chosen color shows even when the renderer is not
         * opaque.
         */
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.dispose();
            super.paintComponent(g);
        }
    }

    /**
     * A selected column's header is pale green when column highlighting is on, otherwise a darker
     * shade; other headers get plain dark or light gray.
     */
    public static class HeaderRenderer extends DefaultTableCellRenderer {

        DataTable table;

        public HeaderRenderer(DataTable table){
            this.table = table;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            Color borderColor = Color.LIGHT_GRAY;

            if (this.table.darkEnabled) {
                borderColor = new Color(51, 51, 51); //a very dark grey
            }

            int[] selectedColumns = table.getSelectedColumns();
            boolean columnSelected = Arrays.stream(selectedColumns).anyMatch(c -> c == column);

            if (columnSelected) {
                if (this.table.columnHighlight) {
                    comp.setBackground(new Color(187, 255, 196)); //pale green
                    comp.setForeground(Color.black);
                    borderColor = Color.decode("#00aa00");
                } else if(this.table.darkEnabled) {
                    comp.setBackground(new Color(92,92,92));
                    comp.setForeground(Color.white);
                }
                else {
                    comp.setBackground(new Color(202, 202, 202));
                    comp.setForeground(Color.black);
                }
            } else {
                if(this.table.darkEnabled) {
                    comp.setBackground(new Color(40, 40, 40));
                    comp.setForeground(new Color(200, 200, 200));
                }
                else {
                    comp.setBackground(new Color(128, 128, 128));
                    comp.setForeground(new Color(51, 51, 51));
                }
            }


            if (comp instanceof JComponent) {
                JComponent jComponent = (JComponent) comp;
                jComponent.setBorder(new LineBorder(borderColor, 1));
            }

            return comp;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.dispose();
            super.paintComponent(g);
        }
    }


    /**
     * The editor fields support picking items from the keyboard: digits 1-9 choose by position,
     * and a single typed character chooses an item exactly equal to it.
     */
    public static class DataTableComboBox extends JComboBox<String> {

        private final DataTable table;

        public DataTableComboBox(String[] items, String selected, DataTable table) {
            super(items);
            this.table = table;

            // With equal items, each match is selected in turn, so the last one wins.
            if (selected != null) {
                for (String item : items) {
                    if (item.equals(selected)) {
                        this.setSelectedItem(item);
                    }
                }
            }

            this.setEditable(false);

            // Get the editor component
            final JTextField editor = (JTextField) this.getEditor().getEditorComponent(); // Make it final

            // Add a KeyListener to handle key events
            editor.addKeyListener(new KeyAdapter() {
                @Override
                public void keyTyped(KeyEvent e) {
                    // Get the typed character
                    char keyChar = e.getKeyChar();

                    // Check if the character is a digit
                    if (Character.isDigit(keyChar)) {
                        // Calculate the index based on the number typed (1 is the first index)
                        int index = Character.getNumericValue(keyChar);
                        // Example: with 5 items, typing 3 selects index 2; typing 0 or 7 is
                        // swallowed and nothing changes.
                        if (index > 0 && index <= DataTableComboBox.this.getItemCount()) {
                            DataTableComboBox.this.setSelectedIndex(index - 1); // Adjust for zero-based index
                            editor.setText(DataTableComboBox.this.getItemAt(index - 1));
                            e.consume();
                        } else {
                            // If the index is out of range, consume the event
                            e.consume();
                        }
                        return;
                    } else if (e.getKeyChar() == '\b' || e.getKeyChar() == KeyEvent.VK_DELETE) {
                        editor.setText("");
                    } else {

                        int matchFound = -1;
                        // The typed character must equal a whole item, so typing A matches only an
                        // item that is exactly "A"; every other character is swallowed.
                        String input = keyChar + "";


                        // Check against combo box items
                        for (int i = 0; i < DataTableComboBox.this.getItemCount(); i++) {
                            if (DataTableComboBox.this.getItemAt(i).equals(input)) {
                                matchFound = i;
                                break;
                            }
                        }

                        if (matchFound >= 0) {
                            DataTableComboBox.this.setSelectedIndex(matchFound);
                            editor.setText(DataTableComboBox.this.getItemAt(matchFound));
                            e.consume();
                            return;
                        } else {
                            // Consume the event only when there's no match
                            e.consume();
                            return;
                        }
                    }
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    // Key releases with any modifier held are passed on, so shortcuts such as copy
                    // and paste still work.
                    if (e.isControlDown() || e.isShiftDown() || e.isMetaDown() || e.isAltDown()) {
                        // Allow copy, paste, cut, select all, or other modifier keys
                        return; // Do not consume the event
                    }

                    String input = (editor.getText() + e.getKeyCode());

                    boolean matchFound = false;
                    for (int i = 0; i < DataTableComboBox.this.getItemCount(); i++) {
                        String item = DataTableComboBox.this.getItemAt(i);
                        if (item.equals(input)) {
                            matchFound = true;
                            DataTableComboBox.this.setSelectedIndex(i);
                            editor.setText(DataTableComboBox.this.getItemAt(i));
                            break;
                        }
                    }

                    if (!matchFound) {
                        e.consume();
                        return;
                    }

                    editor.setForeground(Color.BLACK); // Reset foreground to black on valid input
                }
            });

            // Add FocusListener to handle focus events
            editor.addFocusListener(new FocusAdapter() {
                // On leaving, text that matches no item resets the box to the first item; an empty
                // list leaves the text as it is.
                @Override
                public void focusLost(FocusEvent e) {
                    // Get the current text in the editor
                    String input = editor.getText();
                    boolean matchFound = false;

                    // Check against combo box items
                    for (int i = 0; i < DataTableComboBox.this.getItemCount(); i++) {
                        if (DataTableComboBox.this.getItemAt(i).equals(input)) {
                            matchFound = true;
                            break;
                        }
                    }

                    // If no match, reset to the first item in the combo box and set text
                    if (!matchFound && DataTableComboBox.this.getItemCount() > 0) {
                        DataTableComboBox.this.setSelectedIndex(0);
                        editor.setText(DataTableComboBox.this.getItemAt(0));
                    }

                    // Reset the foreground color to black
                    editor.setForeground(Color.BLACK);
                }
            });

        }
    }


    /**
     * Keeps the decoded map alongside the dropdown built from its keys.
     */
    public static class MapComboBox extends DataTableComboBox {

        private final ZPEMap map;

        public MapComboBox(String[] items, String selectedItem, DataTable table, ZPEMap m) {
            super(items, selectedItem, table);
            map = m;
        }
    }

    /**
     * Keeps the decoded list alongside the dropdown built from its items.
     */
    public static class ListComboBox extends DataTableComboBox {

        private final ZPEList list;

        public ListComboBox(String[] items, String selectedItem, DataTable table, ZPEList l) {
            super(items, selectedItem, table);
            list = l;
        }

    }
}
