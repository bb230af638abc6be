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

    public TableObject(ZPERuntimeEnvironment z, ZPEGlobalFunction parent, DataTable table) {
        super(z, parent, "table");

        // Arguments arrive as text. The counts are read on each call, so rows added after the
        // macro started are reachable.
        addNativeMethod("get_cell", 2, args -> {
            Object value = table.getValueAt(toIndex(args[0], "row", table.getRowCount()),
                    toIndex(args[1], "column", table.getColumnCount()));
            return value == null ? "" : value.toString();
        });

        addNativeMethod("set_cell", 3, args -> {
            int row = toIndex(args[0], "row", table.getRowCount());
            int column = toIndex(args[1], "column", table.getColumnCount());
            // An open editor on this cell would write its old text back when it closes.
            if (table.isEditing() && table.getEditingRow() == row && table.getEditingColumn() == column) {
                table.getCellEditor().cancelCellEditing();
            }
            // The macro's text is stored as given, through the sheet's view indices.
            table.setValueAt(args[2], row, column);
            return null;
        });

        // Counts are returned as text, like every value a macro gets.
        addNativeMethod("get_row_count", 0, args -> String.valueOf(table.getRowCount()));

        addNativeMethod("get_column_count", 0, args -> String.valueOf(table.getColumnCount()));
    }

    /** Reads a row or column number from 0 to count - 1, or throws IllegalArgumentException. */
    private static int toIndex(String argument, String what, int count) {
        int index;
        try {
            // Integer.parseInt also rejects null, "1.0" and " 2", so each gives the "whole number"
            // message.
            index = Integer.parseInt(argument);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(what + " must be a whole number, not '" + argument + "'");
        }
        // For row 5 on a sheet of 3 rows the message reads "row 5 is not in the sheet, which has 3
        // row(s)".
        if (index < 0 || index >= count) {
            throw new IllegalArgumentException(what + " " + index + " is not in the sheet, which has "
                    + count + " " + what + "(s)");
        }
        return index;
    }
}
