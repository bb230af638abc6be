package solnotra.jbTAR.reporting;

import solnotra.zpe.core.ZPEGlobalFunction;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;

/**
 * The sheet as a macro sees it, under the name "table". Rows and columns are counted from 0 in
 * the order the sheet shows them (after sorting, and without hidden columns).
 * <ul>
 *   <li>get_cell(row, column) - the text in a cell ("" for an empty cell)</li>
 *   <li>set_cell(row, column, value) - puts the text in a cell, which the sheet then shows</li>
 *   <li>get_row_count() - the number of rows the sheet shows</li>
 *   <li>get_column_count() - the number of columns the sheet shows</li>
 * </ul>
 */
public class TableObject extends ZPEObject {

    private final DataTable table;

    public TableObject(ZPERuntimeEnvironment z, ZPEGlobalFunction parent, DataTable table) {
        super(z, parent, "table");
        this.table = table;

        addNativeMethod("get_cell", new String[]{"row", "column"}, args -> {
            int row = toRow(args[0]);
            int column = toColumn(args[1]);
            Object value = table.getValueAt(row, column);
            return value == null ? "" : value.toString();
        });

        addNativeMethod("set_cell", new String[]{"row", "column", "value"}, args -> {
            int row = toRow(args[0]);
            int column = toColumn(args[1]);
            // An open editor on this cell would write its old text back when it closes.
            if (table.isEditing() && table.getEditingRow() == row && table.getEditingColumn() == column) {
                table.getCellEditor().cancelCellEditing();
            }
            table.setValueAt(args[2], row, column);
            return null;
        });

        addNativeMethod("get_row_count", new String[0], args -> String.valueOf(table.getRowCount()));

        addNativeMethod("get_column_count", new String[0], args -> String.valueOf(table.getColumnCount()));
    }

    public DataTable getTable() {
        return table;
    }

    private int toRow(String argument) {
        int row = toInteger(argument, "row");
        int count = table.getRowCount();
        if (row < 0 || row >= count) {
            throw new IllegalArgumentException("row " + row + " is not in the sheet, which has "
                    + count + " row" + (count == 1 ? "" : "s") + (count > 0 ? " (0 to " + (count - 1) + ")" : ""));
        }
        return row;
    }

    private int toColumn(String argument) {
        int column = toInteger(argument, "column");
        int count = table.getColumnCount();
        if (column < 0 || column >= count) {
            throw new IllegalArgumentException("column " + column + " is not in the sheet, which has "
                    + count + " column" + (count == 1 ? "" : "s") + (count > 0 ? " (0 to " + (count - 1) + ")" : ""));
        }
        return column;
    }
}
