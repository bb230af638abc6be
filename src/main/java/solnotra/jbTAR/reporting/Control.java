/*
 * Backs a Swing report table with SQLite storage. Column definitions come from the column_info
 * table in data.db, while each report's rows and its name setting live in a separate database file
 * passed in by path. loadGenericTableData fills a DefaultTableModel and installs combo-box editors
 * for MAP and LIST columns, and saveCellsTableWithDynamicColumns writes the model back; both call
 * removeToLastRow, so a trailing run of blank rows shrinks to one. CSV import and export, and
 * clipboard copy, paste and delete, act on the table directly. Several methods cast the model to
 * DefaultTableModel, and model column positions must follow display_order, because cells are
 * paired with column ids by index.
 */
package solnotra.jbTAR.reporting;

import solnotra.HelperFunctions;
import solnotra.jbTAR.CellRenderer;
import solnotra.parsers.csv.ZenithCSVParser;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Control class for making the report work. This class does a lot of the heavy lifting in terms of DB management
 *
 */
class Control {



    /**
     * Prefix of the SQLite JDBC URL; getConnection appends a file path, so "data.db" becomes
     * jdbc:sqlite:data.db, resolved against the working directory.
     */
    private static final String DB_URL = "jdbc:sqlite:";



    /**
     * Every call opens a new connection. Each caller in this class closes it through
     * try-with-resources.
     */
    public static Connection getConnection(String database) throws SQLException {
        return DriverManager.getConnection(DB_URL + database);
    }



    /**
     * Reads config.json as UTF-8 and expects a top-level object whose "columns" entry is a list of
     * objects, each with "name" and "type" and an optional "data" value.
     */
    public static ArrayList<Setup.JBColumn> readConfig() throws IOException {
        String json = HelperFunctions.readFileAsString("config.json", "UTF-8");
        ZenithJSONParser parser = new ZenithJSONParser();

        try {
            // A document shaped differently makes one of these casts throw ClassCastException.
            // Malformed JSON is rethrown below, wrapped in a RuntimeException.
            ZPEMap map = (ZPEMap) parser.jsonDecode(json, false);
            ZPEList columnData = (ZPEList) map.get(new ZPEString("columns"));
            ArrayList<Setup.JBColumn> out = new ArrayList<>();

            for (ZPEType key : columnData) {
                ZPEMap item = (ZPEMap) key;
                // A column without "data" is built with null, so the constructor must accept a
                // missing value.
                ZPEType data = null;
                if (item.containsKey(new ZPEString("data")))
                    data = item.get(new ZPEString("data"));
                solnotra.jbTAR.reporting.Setup.JBColumn c = new solnotra.jbTAR.reporting.Setup.JBColumn(item.get(new ZPEString("name")).toString(), item.get(new ZPEString("type")).toString(), data);
                out.add(c);
            }

            return out;

        } catch (MalformedJSONException e) {
            throw new RuntimeException(e);
        }
    }



    /**
     * Imports every line as a data row, first line included.
     */
    public static boolean importFromCsv(String filename, TableModel tableModel) {
        return importFromCsv(filename, tableModel, false);
    }


    /**
     * Splits CSV text into rows of fields, with quote handling. Example: a,"b""c" then CRLF then d
     * gives [[a, b"c], [d]]. A doubled quote inside quotes yields one quote, and commas and line
     * breaks inside quotes stay part of the field.
     */
    public static List<List<String>> parseCSV(String csv) {

        List<List<String>> rows = new ArrayList<>();
        boolean inQuotes = false;
        StringBuilder current = new StringBuilder();
        List<String> row = new ArrayList<>();

        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            // Any quote outside the escaped pair only toggles quoting and is not copied, so x"y"z
            // reads as xyz.
            if (c == '"') {
                if (inQuotes && i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
                    current.append('"');
                    i++; // skip escaped quote
                } else {
                    inQuotes = !inQuotes;
                }
            } else if (c == ',' && !inQuotes) {
                row.add(current.toString());
                current.setLength(0);
            } else if ((c == '\r' || c == '\n') && !inQuotes) {
                // An end of line with nothing read yet adds no field and no row, so blank lines
                // are dropped rather than becoming empty rows.
                if (current.length() > 0 || !row.isEmpty()) {
                    row.add(current.toString());
                    current.setLength(0);
                }
                if (!row.isEmpty()) {
                    // A copy is stored because the same row list is cleared and reused for the
                    // next line.
                    rows.add(new ArrayList<>(row));
                    row.clear();
                }
                // Handle \r\n
                if (c == '\r' && i + 1 < csv.length() && csv.charAt(i + 1) == '\n') {
                    i++;
                }
            } else {
                current.append(c);
            }
        }
        // Add last field/row
        if (current.length() > 0 || !row.isEmpty()) {
            row.add(current.toString());
            rows.add(row);
        }

        return rows;
    }

    /**
     * Returns true whenever it returns normally, including when the file does not exist; in that
     * case the model is left untouched. A read failure is rethrown as a RuntimeException.
     */
    public static boolean importFromCsv(String filename, TableModel tableModel, boolean skipRow1) {

        if (new File(filename).exists()) {
            try {
                String content = HelperFunctions.readFileAsString(filename);

                List<List<String>> parsedRows = parseCSV(content);
                // The first line is a header row, not an entry, when skipRow1 is set.
                if (skipRow1 && !parsedRows.isEmpty()) {
                    parsedRows.remove(0);
                }

                // Throws ClassCastException unless the model is a DefaultTableModel.
                DefaultTableModel model = (DefaultTableModel) tableModel;
                // Clearing first keeps i equal to the model row just added, so setValueAt targets
                // the right row.
                model.setRowCount(0);
                int i = 0, j;
                for (List<String> row : parsedRows) {
                    // Each new row is sized to the model's column count. Fields of a CSV row
                    // past the last column are dropped.
                    model.addRow(new Object[model.getColumnCount()]);
                    j = 0;
                    for (String value : row) {
                        if (j < model.getColumnCount()) {
                            tableModel.setValueAt(value, i, j);
                        }
                        j++;
                    }
                    i++;
                }

                // An empty row is always appended after the data, so the table ends with a blank
                // row to type into.
                model.addRow(new Object[model.getColumnCount()]);

            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }


        return true;
    }

    /**
     * Lists display names only, in display_order; a missing table or database error propagates as
     * SQLException.
     */
    public static List<String> getColumnNames() throws SQLException {
        List<String> columnNames = new ArrayList<>();
        try (Connection conn = getConnection("data.db");
             Statement stmt = conn.createStatement();
             ResultSet rsCols = stmt.executeQuery("SELECT column_name FROM column_info ORDER BY display_order")) {
            while (rsCols.next()) {
                columnNames.add(rsCols.getString("column_name"));
            }
        }
        return columnNames;
    }

    /**
     * Each map holds the keys id, name, type and data, taken from one column_info row in
     * display_order. A database error is printed, and the rows read so far, possibly none, are
     * returned.
     */
    public static ArrayList<HashMap<String, String>> getColumns() {

        ArrayList<HashMap<String, String>> columns = new ArrayList<>();

        try (Connection conn = getConnection("data.db");
             Statement stmt = conn.createStatement();
             ResultSet rsCols = stmt.executeQuery("SELECT column_id, column_name, column_type, column_data FROM column_info ORDER BY display_order")) {
            while (rsCols.next()) {
                HashMap<String, String> col = new HashMap<>();
                col.put("id", rsCols.getString("column_id"));
                col.put("name", rsCols.getString("column_name"));
                col.put("type", rsCols.getString("column_type"));
                col.put("data", rsCols.getString("column_data"));
                columns.add(col);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return columns;
    }

    /**
     * Replaces the model's contents with the report_data rows of the given database and returns
     * that database's "name" setting, which is an empty string when the setting is absent or
     * unreadable.
     */
    public static String loadGenericTableData(DefaultTableModel tableModel, JTable table, String pupilDB) throws SQLException {
        try (Connection conn = getConnection("data.db")) {

            ArrayList<HashMap<String, String>> columns = getColumns();
            ArrayList<String> columnNames = new ArrayList<>();

            for (HashMap<String, String> column : columns) {
                columnNames.add(column.get("name"));
            }

            // With no column definitions a dialog is shown and null returned, leaving the model as
            // it was.
            if (columns.isEmpty()) {
                JOptionPane.showMessageDialog(null, "No columns defined in column_info.");
                return null;
            }

            try (Connection conn2 = getConnection(pupilDB)) {

                String name = getSetting(conn2, "name");

                List<Object[]> rowDataList = new ArrayList<>();
                try (Statement stmt = conn2.createStatement();
                     ResultSet rs = stmt.executeQuery("SELECT * FROM report_data")) {
                    int colCount = 0, rowCount = 0;

                    // Get number of columns
                    colCount = rs.getMetaData().getColumnCount();

                    // Read rows from database
                    while (rs.next()) {
                        // Values are fetched by column_id label, so the physical column order of
                        // report_data does not matter. Row cell i belongs to column_info entry i.
                        Object[] row = new Object[columns.size()];
                        for (int i = 0; i < columns.size(); i++) {
                            row[i] = rs.getObject(columns.get(i).get("id"));
                        }
                        rowDataList.add(row);
                    }
                }

                // Convert rowDataList to Object[][]
                Object[][] data = rowDataList.toArray(new Object[0][]);
                String[] headers = columnNames.toArray(new String[0]);
                // setDataVector swaps in both rows and headers, so the header order is
                // display_order.
                tableModel.setDataVector(data, headers);

                ZenithJSONParser jsonParser = new ZenithJSONParser();
                CellRenderer borderRenderer = new CellRenderer();

                // Column i of the view is paired with entry i of the column list, so both must
                // have the same count and order.
                for (int i = 0; i < table.getColumnCount(); i++) {
                    table.getColumnModel().getColumn(i).setCellRenderer(borderRenderer);
                    if (columns.get(i).get("type").equals("MAP")) {
                        try {
                            // For MAP columns the data field is decoded as a JSON object and its
                            // keys become the dropdown choices. If decoding or the cast fails, the
                            // stack trace is printed and the column keeps its default editor.
                            ZPEMap z = (ZPEMap) jsonParser.jsonDecode(columns.get(i).get("data"), false);

                            String[] dropdownOptions = new String[z.size()];
                            int j = 0;
                            if (columns.get(i).get("type").equals("MAP")) {
                                for (ZPEType m: z.keySet()) {
                                    dropdownOptions[j++] = m.toString();
                                }
                            }
                            table.getColumnModel().getColumn(i).setCellEditor(new DefaultCellEditor(createComboBox(dropdownOptions, null, table)));
                        } catch (Exception ep) {
                            ep.printStackTrace();
                        }

                    }
                    else if (columns.get(i).get("type").equals("LIST")) {
                        try {
                            // For LIST columns the data field is decoded as a JSON array and each
                            // element's text becomes a choice. A failure here is silently ignored
                            // and the column keeps its default editor.
                            ZPEList z = (ZPEList) jsonParser.jsonDecode(columns.get(i).get("data"), false);

                            String[] dropdownOptions = new String[z.size()];
                            int j = 0;
                            if (columns.get(i).get("type").equals("LIST")) {
                                for (ZPEType m: z) {
                                    dropdownOptions[j++] = m.toString();
                                }
                            }
                            table.getColumnModel().getColumn(i).setCellEditor(new DefaultCellEditor(createComboBox(dropdownOptions, null, table)));
                        } catch (Exception ignored) { }
                    }
                }

                for (int i = tableModel.getRowCount(); i < rowDataList.size(); i++) {
                    tableModel.addRow(new Object[tableModel.getColumnCount()]);
                    for (int j = 0; j < tableModel.getColumnCount(); j++) {
                        CellEditor editor = table.getColumnModel().getColumn(j).getCellEditor();
                        if (editor instanceof DefaultCellEditor) {
                            DefaultCellEditor dce = (DefaultCellEditor) editor;
                            Component comp = dce.getComponent();
                            if (comp instanceof JComboBox) {
                                JComboBox<?> jcb = (JComboBox<?>) comp;
                                for (int x = 0; x < jcb.getItemCount(); x++) {
                                    if (jcb.getItemAt(x).equals(table.getValueAt(i, j))) {
                                        jcb.setSelectedIndex(x);
                                    }
                                }
                            }
                        }
                    }
                }
                // Trims trailing blank rows after loading, so the model ends with at most one
                // blank row.
                removeToLastRow(tableModel);
                return name;
            } catch (SQLException e) {
                throw e;
            }
        } catch (SQLException e) {
            throw e;
        }
    }


    /**
     * Requires a DefaultTableModel. Scans from the last row upward and stops at the first
     * non-blank row. Example: rows 0..5 with rows 3 to 5 blank end as rows 0..3, with row 3 the
     * single blank row kept. Returns the new last row index, or -1 for an empty model.
     */
    public static int removeToLastRow(TableModel tableModel) {
        try (Connection conn = getConnection("data.db")) {
            List<String> columnIds = new ArrayList<>();
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT column_id FROM column_info ORDER BY display_order")) {
                while (rs.next()) {
                    String colId = rs.getString("column_id");
                    columnIds.add(colId);
                }
            }

            DefaultTableModel model = (DefaultTableModel) tableModel;

            // Trim trailing blank rows, keeping a single blank row at the end
            for (int r = tableModel.getRowCount() - 1; r > 0; r--) {
                if (rowIsBlank(tableModel, r)) {
                    // Setting the count to r + 1 removes the blank row below r, which was checked
                    // on the previous pass; r itself stays as the kept blank row.
                    model.setRowCount(r + 1);
                } else {
                    break;
                }
            }

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }


        return tableModel.getRowCount() - 1;
    }

    /**
     * A row counts as blank only when every cell is null or has empty text. A model with no
     * columns reports every row as blank, since 0 equals 0.
     */
    public static boolean rowIsBlank(TableModel tableModel, int row) {

        int rowBlanks = 0;

        for (int c = 0; c < tableModel.getColumnCount(); c++)
        {
            Object cellValue = tableModel.getValueAt(row, c);
            if (cellValue == null || cellValue.toString().isEmpty())
            {
                rowBlanks++;
            }
        }

        return rowBlanks == tableModel.getColumnCount();
    }


    /**
     * setting_id is the settings primary key, so saving an existing key replaces its value instead
     * of adding a duplicate.
     */
    public static void saveSetting(Connection conn, String setting, String value) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement("INSERT OR REPLACE INTO settings (setting_id, setting_value) VALUES (?, ?);");
        stmt.setString(1, setting);
        stmt.setString(2, value);
        stmt.executeUpdate();
    }

    /**
     * Returns an empty string both when the key is absent and when the query fails, so a caller
     * cannot tell the two apart.
     */
    public static String getSetting(Connection conn, String setting)  {
        try {
            PreparedStatement stmt = conn.prepareStatement("SELECT * FROM settings WHERE setting_id = ?;");
            stmt.setString(1, setting);
            ResultSet rs = stmt.executeQuery();

            if (!rs.next()) {
                return "";
            }

            return rs.getString("setting_value");
        }
        catch (SQLException e) {
            return "";
        }


    }




    /**
     * Writes the model to report_data in the given database file and stores name as its "name"
     * setting. Returns false and prints the stack trace on any SQLException, and true once the
     * transaction commits.
     */
    public static boolean saveCellsTableWithDynamicColumns(String name, TableModel tableModel, String pupilsDB) {
        // Trimming first means only the single kept blank row, not a trailing run of them, is
        // stored.
        removeToLastRow(tableModel);

        StringBuilder queryStr = new StringBuilder();

        try (Connection conn = getConnection("data.db")) {

            List<String> columnIds = new ArrayList<>();
            int pos = 0;
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT * FROM column_info ORDER BY display_order")) {
                while (rs.next()) {
                    if (pos > 0) queryStr.append(", ");
                    String tmp = "";
                    String colId = rs.getString("column_id");
                    columnIds.add(colId);
                    String columnType = rs.getString("column_type");
                    String type = "TEXT";
                    // MAP columns are declared INTEGER and all others TEXT. Example: id score of
                    // type MAP gives "score" INTEGER.
                    if (columnType.equals("MAP")) {
                        type = "INTEGER";
                    }

                    // Embedded double quotes are doubled so the id stays one quoted SQL
                    // identifier: a"b becomes "a""b".
                    tmp += "\"" + colId.replace("\"", "\"\"") + "\" " + type;

                    queryStr.append(tmp);
                    pos++;
                }
            }

            try (Connection conn2 = getConnection(pupilsDB)) {
                // The writes below are one transaction: a save that fails partway leaves the file
                // as it was.
                conn2.setAutoCommit(false);
                Statement stmt = conn2.createStatement();



                // IF NOT EXISTS leaves an existing report_data table unchanged, so columns added
                // to column_info later are not added to an older file by this statement.
                stmt.execute("CREATE TABLE IF NOT EXISTS report_data (pupilNumber INTEGER PRIMARY KEY AUTOINCREMENT, " + queryStr + ");");

                Statement stmt1 = conn2.createStatement();

                stmt1.execute("CREATE TABLE IF NOT EXISTS comments (commentCode TEXT, commentString TEXT, userId INTEGER, groupNumber TEXT, PRIMARY KEY (commentCode, userId, groupNumber));");

                Statement stmt2 = conn2.createStatement();

                stmt2.execute("CREATE TABLE IF NOT EXISTS settings (setting_id TEXT PRIMARY KEY, setting_value TEXT);");

                saveSetting(conn2, "name", name);

                // Example: column ids x and y build INSERT OR REPLACE INTO report_data
                // (pupilNumber, "x", "y") VALUES (?, ?, ?).
                StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO report_data (pupilNumber");

                for (String col : columnIds) {
                    sql.append(", ").append("\"").append(col.replace("\"", "\"\"")).append("\"");
                }
                sql.append(") VALUES (?");
                for (int i = 0; i < columnIds.size(); i++) {
                    sql.append(", ?");
                }
                sql.append(")");

                // pupilNumber is renumbered 0, 1, 2 and so on from table order on every save.
                // INSERT OR REPLACE then overwrites the rows that have the same numbers, and the
                // stored rows numbered past the table's last row are deleted.
                int i = 0;
                try (PreparedStatement stmt3 = conn2.prepareStatement(sql.toString())) {
                    for (int r = 0; r < tableModel.getRowCount(); r++) {

                        stmt3.setString(1, "" + i++);
                        for (int c = 0; c < columnIds.size(); c++) {
                            // Model column c is written to column id c, which relies on the
                            // model's column order matching display_order.
                            Object cellValue = tableModel.getValueAt(r, c);
                            // A null cell is bound as SQL NULL, while any other value is stored as
                            // its text.
                            stmt3.setString(c + 2, cellValue != null ? cellValue.toString() : null);
                        }
                        stmt3.addBatch();
                    }
                    stmt3.executeBatch();
                }
                try (PreparedStatement delete = conn2.prepareStatement("DELETE FROM report_data WHERE pupilNumber >= ?;")) {
                    // After the batch, i equals the number of rows written, so the delete removes
                    // exactly the stored rows numbered past the table's last row.
                    delete.setInt(1, i);
                    delete.executeUpdate();
                }
                conn2.commit();

            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }



    /**
     * Sets each column to the widest of 60 pixels, the header and every rendered cell, then adds
     * 60 pixels. Example: a 45 pixel header and a widest cell of 120 give 180. Every cell is
     * rendered once, so the cost grows with rows times columns.
     */
    public static void autoResizeColumnWidths(JTable table) {
        for (int col = 0; col < table.getColumnCount(); col++) {
            TableColumn column = table.getColumnModel().getColumn(col);
            int width = 60; // min width

            // Header width
            TableCellRenderer headerRenderer = table.getTableHeader().getDefaultRenderer();
            Component headerComp = headerRenderer.getTableCellRendererComponent(
                    table, column.getHeaderValue(), false, false, 0, col);
            width = Math.max(width, headerComp.getPreferredSize().width);

            // Cell widths
            for (int row = 0; row < table.getRowCount(); row++) {
                TableCellRenderer cellRenderer = table.getCellRenderer(row, col);
                Component comp = table.prepareRenderer(cellRenderer, row, col);
                width = Math.max(width, comp.getPreferredSize().width);
            }
            column.setPreferredWidth(width + 60); // add some padding
        }
    }


    /**
     * Writes the rows as comma-separated values with a line break after each row. Values are
     * written as they are, without quoting, and a null cell becomes an empty field.
     */
    public static String toCSV(JTable table)
    {
        new ZenithCSVParser();

        // Trimming first means at most one trailing blank row is left for the check below to skip.
        removeToLastRow(table.getModel());
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < table.getRowCount(); i++) { // The trailing blank row is not written
            StringBuilder row = new StringBuilder();
            for (int j = 0; j < table.getColumnCount(); j++) {
                // Rows are read in view order, so a sorted or filtered table is exported as shown,
                // while the blank test below converts the index to the model row.
                Object v = table.getValueAt(i, j);
                // Example: the cells Ann, null and 7 give Ann,,7. A value that itself contains a
                // comma will split into extra fields when read back.
                row.append(v != null ? v : "");
                if (j < table.getColumnCount() - 1) {
                    row.append(",");
                }
            }

            // The last row is skipped when it is the blank trailing row that removeToLastRow
            // keeps; a last row that holds data is written.
            if (i < table.getRowCount() - 1 || !rowIsBlank(table.getModel(), table.convertRowIndexToModel(i))) {
                output.append(row).append("\n");
            }
        }

        return output.toString();
    }


    /**
     * Creates a combobox with the elements in it based off of the input data.
     * @param dropdownOptions The options to show in the combo box.
     * @param selected The option to select initially, or null to leave the default selection.
     * @param table The table the combo box is used in.
     * @return a combobox with the options on it and with the matching option selected.
     */
    public static JComboBox createComboBox(String[] dropdownOptions, Object selected, JTable table) {
        // The combo box starts on the first option unless a matching selected value is found.
        JComboBox<String> dropdown = new JComboBox<>(dropdownOptions);

        if (selected != null) {
            // The comparison is by text: the option whose string equals selected is chosen, and a
            // later equal option wins.
            for (Object item: dropdownOptions)  {
                if (item.toString().equals(selected)) {
                    dropdown.setSelectedItem(item);

                }
            }
        }

        dropdown.setEditable(true);
        dropdown.setEditable(false);

        // The editor component is cast to JTextField, so a combo box editor that uses another
        // component would throw here.
        JTextField editor = (JTextField) dropdown.getEditor().getEditorComponent();


        editor.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {
                // Keys released with Ctrl, Shift, Meta or Alt held are ignored.
                if (!e.isControlDown() && !e.isShiftDown() && !e.isMetaDown() && !e.isAltDown()) {
                    // The text searched for is the editor text followed by the decimal key code of
                    // the released key, and a case-insensitive match selects that item.
                    String input = editor.getText() + e.getKeyCode();
                    boolean matchFound = false;

                    // Search for a match
                    for (int i = 0; i < dropdown.getItemCount(); i++) {
                        if (dropdown.getItemAt(i).equalsIgnoreCase(input)) {
                            matchFound = true;
                            dropdown.setSelectedIndex(i);
                            editor.setText(dropdown.getItemAt(i));
                            break;
                        }
                    }

                    // If no match found, consume the event to prevent typing
                    if (!matchFound) {
                        e.consume();
                    } else {
                        // Match found: style the text as valid
                        editor.setForeground(Color.BLACK);
                    }
                }

            }

            @Override
            public void keyTyped(KeyEvent e) {
                char keyChar = e.getKeyChar();

                // Handle numbers 1-9 to select items 1-9
                if (Character.isDigit(keyChar)) {
                    int index = Character.getNumericValue(keyChar); // 1 -> 1, ..., 9 -> 9
                    if (index > 0 && index <= dropdown.getItemCount()) {
                        dropdown.setSelectedIndex(index - 1); // Select the corresponding item
                        editor.setText(dropdown.getItemAt(index - 1)); // Update the text field
                        e.consume(); // Prevent further processing
                    } else {
                        e.consume(); // Prevent typing invalid numbers
                    }
                }
                // Handle letters by matching a single-character item
                else if (e.getKeyChar() != KeyEvent.VK_BACK_SPACE && e.getKeyChar() != KeyEvent.VK_DELETE) {
                    String input = "" + keyChar; // Just the typed character
                    int matchFound = -1;

                    // Match an item equal to the typed character, ignoring case
                    for (int i = 0; i < dropdown.getItemCount(); i++) {
                        if (dropdown.getItemAt(i).equalsIgnoreCase(input)) {
                            matchFound = i;
                            break;
                        }
                    }

                    // If match found, select it
                    if (matchFound >= 0) {
                        dropdown.setSelectedIndex(matchFound);
                        editor.setText(dropdown.getItemAt(matchFound));
                        e.consume(); // Prevent further processing
                    } else {
                        e.consume(); // Prevent typing invalid letters
                    }
                }
                else if (e.getKeyChar() == KeyEvent.VK_BACK_SPACE || e.getKeyChar() == KeyEvent.VK_DELETE)  {
                    // Backspace or delete clears the editor text; the selected item is left
                    // unchanged.
                    editor.setText("");


                }
            }
        });

        editor.addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusLost(FocusEvent e) {
                        // On leaving the field, text that equals no item ignoring case is replaced
                        // by the first item and that item is selected. An empty list leaves the
                        // text as it is.
                        String input = editor.getText();

                        // Match for text input
                        boolean matchFound = false;
                        for (int i = 0; i < dropdown.getItemCount(); i++) {
                            if (dropdown.getItemAt(i).equalsIgnoreCase(input)) {
                                matchFound = true;
                                // Don't change selection here - just validate
                                break;
                            }
                        }

                        // If no match found, select first item
                        if (!matchFound && dropdown.getItemCount() > 0) {
                            dropdown.setSelectedIndex(0);
                            editor.setText(dropdown.getItemAt(0));
                        }

                        // Reset text color on focus lost
                        editor.setForeground(Color.BLACK);
                    }
                });


        return dropdown;
    }

    /**
     * Clears every pairing of a selected row with a selected column, so a selection of rows 1 and
     * 3 with columns 0 and 2 clears four cells. Indices are view positions, and JTable maps them
     * to the model.
     */
    static void deleteSelectedCells(JTable table) {
        int[] rows = table.getSelectedRows();
        int[] cols = table.getSelectedColumns();

        if (rows.length == 0 || cols.length == 0) {
            return;
        }

        for (int row : rows) {
            for (int col : cols) {
                // Clear the selected cell
                table.setValueAt(null, row, col);
            }
        }
    }

//Copy selected cells to the clipboard

    static void copyTableSelectionToClipboard(JTable table) {

        // Output is tab-separated with a newline after each row. Example: rows 1 and 2 with
        // columns 0 and 2 give a TAB c NEWLINE d TAB f NEWLINE, and null cells become empty
        // fields.
        int[] selectedRows = table.getSelectedRows();
        int[] selectedCols = table.getSelectedColumns();

        if (selectedRows.length == 0 || selectedCols.length == 0) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (int row : selectedRows) {
            for (int colIndex = 0; colIndex < selectedCols.length; colIndex++) {
                int col = selectedCols[colIndex];
                Object cellValue = table.getValueAt(row, col);
                sb.append(cellValue != null ? cellValue.toString() : "");
                if (colIndex < selectedCols.length - 1) {
                    sb.append("\t");
                }
            }
            sb.append("\n");
        }

        StringSelection selection = new StringSelection(sb.toString());
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The selection object doubles as the clipboard owner argument.
        clipboard.setContents(selection, selection);
    }

//Paste clipboard contents starting from the selected cell

    static void pasteClipboardIntoTable(JTable table) {

        // Pasting starts at the first selected row and column; without a selected cell nothing
        // happens.
        int startRow = table.getSelectedRow();
        int startCol = table.getSelectedColumn();

        if (startRow < 0 || startCol < 0) {
            return;
        }

        try {
            String clipboardData = (String) Toolkit.getDefaultToolkit()
                    .getSystemClipboard()
                    .getData(DataFlavor.stringFlavor);

            // \R splits on any line break, and split drops trailing empty strings, so the final
            // newline that copyTableSelectionToClipboard adds does not produce an extra blank row.
            String[] rows = clipboardData.split("\\R");

            for (int i = 0; i < rows.length; i++) {
                // Trailing empty cells on a line are dropped by split as well, so a line ending in
                // tabs leaves the cells to its right unchanged instead of clearing them.
                String[] cells = rows[i].split("\t");
                for (int j = 0; j < cells.length; j++) {
                    // Example: starting at row 2, column 1, the text x TAB y NEWLINE z writes x to
                    // (2,1), y to (2,2) and z to (3,1).
                    int row = startRow + i;
                    int col = startCol + j;
                    // Cells that fall outside the table are dropped; no rows or columns are added.
                    // The row and column are those shown, so a moved column gets its own values.
                    if (row < table.getRowCount() && col < table.getColumnCount()) {
                        table.setValueAt(cells[j], row, col);
                    }
                }
            }
        } catch (UnsupportedFlavorException | IOException ex) {
            // Clipboard content that is not text, or that cannot be read, ends in this error
            // dialog; any cells already written stay as they are.
            JOptionPane.showMessageDialog(table, "Failed to paste", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

}
