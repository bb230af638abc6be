/*
 * Static helpers that load and save a report table in an SQLite file and move data between the
 * table and CSV text or the clipboard. The file holds three tables. column_info gives each
 * column's id, display name, type, dropdown data and order. report_data holds one entry per table
 * row, keyed by pupilNumber, and settings holds key-value pairs such as name and template.
 * loadGenericTableData reads the columns and rows into the model and records each row's
 * pupilNumber as its row id. saveCellsTableWithDynamicColumns writes the schema through
 * saveColumnData and then the rows, using those ids to replace existing entries. A column id is
 * the display name lower-cased with its spaces removed, and that derivation is repeated at each
 * place an id is built.
 */
package solnotra.jbTAR.reporting;

import solnotra.parsers.csv.ZenithCSVParser;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

class HelperFunctions {
  /**
   * The JDBC prefix for SQLite; getConnection appends its argument, so the database is named by a
   * file path.
   */
  private static final String DB_URL = "jdbc:sqlite:";

  public static Connection getConnection(String database) throws SQLException {
    return DriverManager.getConnection(DB_URL + database);
  }

  /**
   * Commas split fields and line breaks split rows only outside double quotes, and inside quotes a
   * doubled quote stands for one quote. CR, LF and CRLF each end a row, and blank lines give no
   * row. E.g. a,"b,""c"""CRLF x gives [[a, b,"c"], [x]].
   */
  public static List<List<String>> parseCSV(String csv) {
    List<List<String>> rows = new ArrayList<>();
    boolean inQuotes = false;
    StringBuilder current = new StringBuilder();
    List<String> row = new ArrayList<>();

    for (int i = 0; i < csv.length(); i++) {
      char c = csv.charAt(i);

      if (c == '"') {
        // A second quote right after one inside quotes is an escaped quote; i++ skips it so that
        // it does not toggle the quote state back.
        if (inQuotes && i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
          current.append('"');
          i++;
        } else {
          inQuotes = !inQuotes;
        }
      } else if (c == ',' && !inQuotes) {
        row.add(current.toString());
        current.setLength(0);
      } else if ((c == '\n' || c == '\r') && !inQuotes) {
        // The field is flushed when it has text or the row already has fields, so "a," keeps an
        // empty last field, giving [a, ""], while an empty line adds nothing.
        if (current.length() > 0 || !row.isEmpty()) {
          row.add(current.toString());
          current.setLength(0);
        }
        if (!row.isEmpty()) {
          // Copied because row is cleared and reused for the next line.
          rows.add(new ArrayList<>(row));
          row.clear();
        }
        // A CR followed by LF ends only one row.
        if (c == '\r' && i + 1 < csv.length() && csv.charAt(i + 1) == '\n') {
          i++;
        }
      } else {
        current.append(c);
      }
    }

    // Keeps a last row that has no line break after it.
    if (current.length() > 0 || !row.isEmpty()) {
      row.add(current.toString());
      rows.add(row);
    }

    return rows;
  }

  /**
   * Replaces all rows of the model with the parsed CSV rows, filling cells left to right, and
   * appends one empty row at the end. The model must be a DefaultTableModel for the cast to
   * succeed, and nothing changes when the file does not exist.
   */
  public static boolean importFromCsv(String filename, TableModel tableModel) {
    if (new File(filename).exists()) {
      try {
        String content = solnotra.HelperFunctions.readFileAsString(filename);
        List<List<String>> csvRows = parseCSV(content);

        DefaultTableModel model = (DefaultTableModel) tableModel;
        model.setRowCount(0);
        int i = 0;
        for (List<String> csvRow : csvRows) {
          // Each new row is sized to the model's current column count; cells of a CSV row past
          // the last column are dropped.
          model.addRow(new Object[model.getColumnCount()]);
          int j = 0;
          for (String csvCell : csvRow) {
            if (j < model.getColumnCount()) {
              tableModel.setValueAt(csvCell, i, j);
            }
            j++;
          }
          i++;
        }
        // The trailing empty row matches the one loadGenericTableData leaves after the loaded
        // entries.
        model.addRow(new Object[model.getColumnCount()]);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    return true;
  }

  /**
   * Reads column_info in display_order into one map per column with the keys id, name, type, data
   * and display_order, all as strings. Any SQL failure, such as a missing column_info table, is
   * rethrown unchecked.
   */
  public static ArrayList<HashMap<String, String>> getColumns(Connection conn) {
    ArrayList<HashMap<String, String>> columns = new ArrayList<>();
    try (Statement stmt = conn.createStatement();
         ResultSet rsCols = stmt.executeQuery("SELECT * FROM column_info ORDER BY display_order")) {
      while (rsCols.next()) {
        HashMap<String, String> col = new HashMap<>();
        col.put("id", rsCols.getString("column_id"));
        col.put("name", rsCols.getString("column_name"));
        col.put("type", rsCols.getString("column_type"));
        col.put("data", rsCols.getString("column_data"));
        col.put("display_order", rsCols.getString("display_order"));
        columns.add(col);
      }
    } catch (SQLException e ) {
      throw new RuntimeException(e);
    }
    return columns;
  }

  /**
   * Rebuilds the model's columns from columnData while keeping the cell values. The values are
   * copied out by position before setDataVector, so the value in column j stays in column j under
   * whatever name is now at j. Renderers and editors are then set per column, because
   * setDataVector rebuilds the columns.
   */
  public static void updateColumns(DefaultTableModel tableModel, DataTable table, ArrayList<HashMap<String, String>> columnData) {

    int rowCount = tableModel.getRowCount();
    Object[][] data = new Object[rowCount][tableModel.getColumnCount()];
    for (int i = 0; i < rowCount; i++) {
      for (int j = 0; j < tableModel.getColumnCount(); j++) {
        data[i][j] = table.getValueAt(i, j);
      }
    }

    String[] columnNames = new String[columnData.size()];
    for (int i = 0; i < columnNames.length; i++) {
      columnNames[i] = columnData.get(i).get("name");
    }
    tableModel.setDataVector(data, columnNames);

    ZenithJSONParser jsonParser = new ZenithJSONParser();
    DataTable.CellRenderer borderRenderer = new DataTable.CellRenderer(table);
    for (int i = 0; i < columnData.size(); i++) {
      table.getColumnModel().getColumn(i).setCellRenderer(borderRenderer);

      // For a MAP column the data is decoded as a JSON object, whose keys become the dropdown
      // choices in the map's key order. For a LIST column it is decoded as a JSON array. If
      // decoding or the cast fails, no editor is set for that column and the loop goes on.
      if(columnData.get(i).get("type").equals("MAP")){
        try {
          ZPEMap map = (ZPEMap) jsonParser.jsonDecode(columnData.get(i).get("data"), false);
          String[] dropdownOptions = new String[map.size()];

          int j = 0;
          if (columnData.get(i).get("type").equals("MAP")) {
            for (ZPEType key : map.keySet()) {
              dropdownOptions[j++] = key.toString();
            }
          }
          table.getColumnModel().getColumn(i).setCellEditor(new DefaultCellEditor(new DataTable.MapComboBox(dropdownOptions, null, table, map)));
        } catch (Exception e) {
          //continue on
        }
      } else if (columnData.get(i).get("type").equals("LIST")) {
        try {
          ZPEList list = (ZPEList) jsonParser.jsonDecode(columnData.get(i).get("data"), false);
          String[] dropdownOptions = new String[list.size()];

          table.getColumnModel().getColumn(i).setCellEditor(new DefaultCellEditor(new DataTable.ListComboBox(dropdownOptions, null, table, list)));
        } catch (Exception e) {
          //continue on
        }
      }
    }
  }

  /**
   * Fills the model from the file at pupilDB and returns its name setting, or returns an empty
   * string without touching the table when the file does not exist. Each report_data entry becomes
   * a row whose values are read by the column ids from column_info in display order. The template
   * setting is stored on reportMain as it is read.
   */
  public static String loadGenericTableData(ReportBuilderMain reportMain, DefaultTableModel tableModel, DataTable table, String pupilDB) throws SQLException {
    if (!new File(pupilDB).exists()) return "";

    try (Connection conn = getConnection(pupilDB)) {
      conn.setAutoCommit(false);

      ArrayList<HashMap<String, String>> columnData = getColumns(conn);
      table.clearRowIds();

      String name = getSetting(conn,"name");
      if (reportMain.getTitleBar() != null) {
        reportMain.getTitleBar().setLabelText(
            name
        );
      }

      reportMain.template = getSetting(conn,"template");

      List<Object[]> rowDataList = new ArrayList<>();
      try (Statement stmt = conn.createStatement();
           ResultSet rs = stmt.executeQuery("SELECT * FROM report_data")) {
        int row_num = 0;
        while (rs.next()) {
          Object[] row = new Object[columnData.size()];
          int num = rs.getInt("pupilNumber");
          // Row ids are set in query order, the same order in which rows are added to rowDataList,
          // so table row n keeps the pupilNumber of the nth entry returned.
          table.setRowId(row_num++, num);
          for (int i = 0; i < columnData.size(); i++) {
            String id = columnData.get(i).get("id");
            if(id != null) {
              row[i] = rs.getObject(id);
            }
          }
          rowDataList.add(row);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      String[] columnNames = new String[columnData.size()];
      for (int i = 0; i < columnNames.length; i++) {
        columnNames[i] = columnData.get(i).get("name");
      }
      Object[][] data = rowDataList.toArray(new Object[0][]);
      tableModel.setDataVector(data, columnNames);
      DataTable.CellRenderer borderRenderer = new DataTable.CellRenderer(table);
      for (int i = 0; i < columnData.size(); i++) {
        table.getColumnModel().getColumn(i).setCellRenderer(borderRenderer);
      }
      table.updateColumns(columnData);

      // Updated-row marks are cleared after the model is filled, so the next save of this file
      // writes only later edits.
      table.clearUpdatedRows();

      conn.close();

      // Leaves the table with one empty row after the loaded entries.
      table.removeToLastRow();
      ((DefaultTableModel)table.getModel()).addRow(new Object[table.getModel().getColumnCount()]);

      return name;
    } catch (SQLException e) {
      throw e;
    }
  }


  /**
   * INSERT OR REPLACE on the setting_id key means that saving a setting twice keeps only the last
   * value.
   */
  public static void saveSetting(Connection conn, String setting, String value) throws SQLException{
    PreparedStatement stmt = conn.prepareStatement("INSERT OR REPLACE INTO settings (setting_id, setting_value) VALUES (?, ?);");
    stmt.setString(1, setting);
    stmt.setString(2, value);
    stmt.executeUpdate();
  }

  /**
   * Returns the stored value, or an empty string when no row has that id or the query fails, e.g.
   * when the settings table does not yet exist.
   */
  public static String getSetting(Connection conn, String setting){
    try (PreparedStatement stmt = conn.prepareStatement("SELECT * FROM settings WHERE setting_id = ?;")) {
      stmt.setString(1, setting);
      ResultSet rs = stmt.executeQuery();
      if(!rs.next()) return "";
      return rs.getString("setting_value");
    } catch (SQLException e) {
      return "";
    }
  }

  /**
   * True when the JDBC metadata lists a column of that name on tableName.
   */
  public static boolean columnExists(Connection conn, String tableName, String columnName) throws SQLException {
    DatabaseMetaData meta = conn.getMetaData();
    try (ResultSet rs = meta.getColumns(null, null, tableName, columnName)) {
      return rs.next();
    }
  }

  /**
   * A column id as an SQL identifier: in double quotes, an inner quote doubled, so that a name
   * such as Order or one with punctuation stays one column of that name.
   */
  static String quoteIdentifier(String id) {
    return "\"" + id.replace("\"", "\"\"") + "\"";
  }

  /**
   * Rebuilds report_data with every data column declared TEXT and pupilNumber kept as its key,
   * copying the data by position into the renamed schema.
   */
  static void renameColumn(Connection conn, String oldName, String newName) throws SQLException {
    // The new table lists its columns in the old table's order, so the positional INSERT ...
    // SELECT lines up each old column with its renamed or unchanged counterpart. If no column
    // equals oldName, the table is rebuilt with the same names.
    Statement stmt = conn.createStatement();

    // Step 1: Get the current table structure
    ResultSet rs = stmt.executeQuery("PRAGMA table_info(report_data)");

    List<String> oldCols = new ArrayList<>();
    List<String> newCols = new ArrayList<>();

    while (rs.next()) {
      String name = rs.getString("name");
      oldCols.add(name);
      // If this is the column to rename, use newName in the new structure
      newCols.add(name.equals(oldName) ? newName : name);
    }
    rs.close();

    // Step 2: Create a new temporary table with updated schema
    StringBuilder createSQL = new StringBuilder("CREATE TABLE report_data_new (");
    for (int i = 0; i < newCols.size(); i++) {
      createSQL.append(quoteIdentifier(newCols.get(i))).append(newCols.get(i).equals("pupilNumber") ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " TEXT");
      if (i < newCols.size() - 1) {
        createSQL.append(", ");
      }
    }
    createSQL.append(");");
    stmt.execute(createSQL.toString());

    // Step 3: Copy data from old table to new table
    StringBuilder insertSQL = new StringBuilder("INSERT INTO report_data_new SELECT ");
    for (int i = 0; i < oldCols.size(); i++) {
      insertSQL.append(quoteIdentifier(oldCols.get(i)));
      if (i < oldCols.size() - 1) {
        insertSQL.append(", ");
      }
    }
    insertSQL.append(" FROM report_data;");
    stmt.execute(insertSQL.toString());

    // Step 4: Drop the old table and rename the new one
    stmt.execute("DROP TABLE report_data;");
    // The rename comes after the drop because the name report_data must be free; the data is
    // already in report_data_new by then.
    stmt.execute("ALTER TABLE report_data_new RENAME TO report_data;");
    stmt.close();

  }

  /**
   * Brings column_info and the report_data columns in line with columnData, and each entry takes
   * one of three paths. An entry whose old_name is a stored name is renamed, one whose name is not
   * stored is inserted and gets a new TEXT column, and any other is updated in place. Matching
   * uses display names, while report_data columns use the derived ids. column_info is created
   * first so that a new file can be saved.
   */
  public static void saveColumnData(Connection conn, ArrayList<HashMap<String, String>> columnData, DataTable table) throws SQLException {
    Statement stmt = conn.createStatement();
    stmt.executeUpdate(
        "CREATE TABLE IF NOT EXISTS column_info (" +
            "column_id TEXT PRIMARY KEY, " +
            "column_name TEXT, " +
            "column_type TEXT, " +
            "column_data TEXT, " +
            "display_order INTEGER" +
            ");"
    );

    ArrayList<String> columnNames = new ArrayList<>();
    // The stored display names, checked against both old_name and name.
    ResultSet rs = conn.createStatement().executeQuery("SELECT column_name FROM column_info");
    while (rs.next()) {
      columnNames.add(rs.getString("column_name"));
    }

    for (HashMap<String, String> column : columnData) {
      // A column renamed since the file was read is renamed in the file; one the file never had
      // is added as new below.
      if (column.containsKey("old_name") && columnNames.contains(column.get("old_name"))) {
        // Both names go through the id derivation because report_data columns are named by id;
        // e.g. old_name "Test Score" and name "Final Mark" rename testscore to finalmark.
        renameColumn(conn, column.get("old_name").toLowerCase().replace(" ", ""), column.get("name").toLowerCase().replace(" ", ""));

        PreparedStatement stmt2 = conn.prepareStatement(
            "UPDATE column_info SET " +
                "column_id = ?, column_name = ? WHERE column_id = ?"
        );
        stmt2.setString(1, column.get("name").toLowerCase().replace(" ", ""));
        stmt2.setString(2, column.get("name"));
        stmt2.setString(3, column.get("old_name").toLowerCase().replace(" ", ""));
        stmt2.executeUpdate();
        // Dropping old_name makes a repeat save treat the column as already renamed; its type,
        // data and order are then updated below under the new name.
        column.remove("old_name");
        columnNames.add(column.get("name"));
      }

      // E.g. name "Test Score" with display_order "3" stores the id testscore at order 3 and adds
      // a TEXT column testscore to report_data. display_order must be a decimal integer string, or
      // parseInt throws NumberFormatException.
      if (!columnNames.contains(column.get("name"))) {
        PreparedStatement stmt2 = conn.prepareStatement(
            "INSERT INTO column_info (" +
                "column_id, column_name, column_type, column_data, display_order) " +
                "VALUES (?, ?, ?, ?, ?);"
        );
        stmt2.setString(1, column.get("name").toLowerCase().replace(" ", ""));
        stmt2.setString(2, column.get("name"));
        stmt2.setString(3, column.get("type"));
        stmt2.setString(4, column.get("data"));
        stmt2.setInt(5, Integer.parseInt(column.get("display_order")));
        stmt2.executeUpdate();

        String addColumnSQL = "ALTER TABLE report_data ADD COLUMN " + quoteIdentifier(column.get("name").toLowerCase().replace(" ", "")) + " TEXT;";
        conn.createStatement().execute(addColumnSQL);

      }
      else{// UPDATE THE COLUMN TYPE AND DATA
        // Matched by display name; column_id is rewritten from the name, and display_order is
        // parsed as in the insert branch.
        String updateSQL = "UPDATE column_info SET column_id = ?, column_type = ?, column_data = ?, display_order = ? WHERE column_name = ?;";
        PreparedStatement stmt2 = conn.prepareStatement(updateSQL);
        stmt2.setString(1, column.get("name").toLowerCase().replace(" ", ""));
        stmt2.setString(2, column.get("type"));
        stmt2.setString(3, column.get("data"));
        stmt2.setInt(4, Integer.parseInt(column.get("display_order")));
        stmt2.setString(5, column.get("name"));
        stmt2.executeUpdate();
      }
    }
  }

  /**
   * Ensures report_data and settings exist, saves the column schema and the name setting, writes
   * rows, and then drops the columns whose columnData entry has a remove key. The upsert lists
   * pupilNumber and then one parameter per columnData entry, so model column c binds parameter c +
   * 2, and the model's columns must be in columnData order.
   */
  public static boolean saveCellsTableWithDynamicColumns(String name, DataTable table, TableModel tableModel, Connection conn, ArrayList<HashMap<String, String>> columnData, boolean newFile) throws SQLException {
    table.removeToLastRow();
    ArrayList<String> columnsToRemove = new ArrayList<>();

    Statement stmt = conn.createStatement();
    stmt.execute(
        "CREATE TABLE IF NOT EXISTS report_data (" +
            "pupilNumber INTEGER PRIMARY KEY AUTOINCREMENT" +
            ");"
    );

    saveColumnData(conn, columnData, table);

    stmt = conn.createStatement();
    stmt.execute(
        "CREATE TABLE IF NOT EXISTS settings (" +
            "setting_id TEXT PRIMARY KEY, " +
            "setting_value TEXT" +
            ");"
    );
    saveSetting(conn, "name", name);

    // INSERT OR REPLACE on pupilNumber: a row with a known id replaces its stored entry, and one
    // bound with a null id is inserted.
    StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO report_data (pupilNumber");

    for (HashMap<String, String> col : columnData) {
      sql.append(", ").append(quoteIdentifier(col.get("name").toLowerCase().replace(" ", "")));
      // Columns marked for removal are still written in this save and are dropped only after the
      // rows.
      if(col.containsKey("remove")) columnsToRemove.add(col.get("name").toLowerCase().replace(" ", ""));
    }
    sql.append(") VALUES (?");
    for (int i = 0; i < columnData.size(); i++) {
      sql.append(", ?");
    }
    sql.append(")");

    ArrayList<Integer> rows = new ArrayList<>();
    // A new file writes every non-blank row as a new entry; an existing file writes only the rows
    // marked as updated and deletes the entries whose rows were removed.
    if(newFile) {
      // Ids are cleared first because a new file has no entries yet, so every non-blank row gets a
      // fresh pupilNumber.
      table.clearRowIds();
      for (int i = 0; i < table.getRowCount(); i++) {
        if (!table.rowIsBlank(i)) {
          rows.add(i);
        }
      }
    }
    else{
      rows = table.returnUpdatedRows();
      try (PreparedStatement delete = conn.prepareStatement("DELETE FROM report_data WHERE pupilNumber = ?;")) {
        // Deletions run before the upserts.
        for (int id : table.takeDeletedRowIds()) {
          delete.setInt(1, id);
          delete.executeUpdate();
        }
      }
    }

    table.removeToLastRow();

    try (PreparedStatement stmt2 = conn.prepareStatement(sql.toString())) {
      for (int r = 0; r < rows.size(); r++) {
        int rowId = rows.get(r);
        // A row without an id is a new entry: SQLite gives it the next pupilNumber, which the row
        // keeps so that later saves update it.
        int id = table.getRowId(rowId);
        // The id is bound as text, and the INTEGER PRIMARY KEY column's affinity stores it as an
        // integer.
        stmt2.setString(1, id != -1 ? "" + id : null);

        for (int c = 0; c < columnData.size(); c++) {
          Object cellValue = tableModel.getValueAt(rowId, c);
          stmt2.setString(c + 2, cellValue != null ? cellValue.toString() : null);
        }
        stmt2.executeUpdate();
        if (id == -1) {
          // last_insert_rowid is read on the same connection right after the insert, so it gives
          // this row's new pupilNumber.
          try (ResultSet key = conn.createStatement().executeQuery("SELECT last_insert_rowid();")) {
            table.setRowId(rowId, key.getInt(1));
          }
        }
      }
    }

    // Each drop is tried on its own: if the drop fails, the error is logged, the column's
    // column_info row is kept, and the next column is still tried.
    for(String col : columnsToRemove){ //purge the deleted columns
      try (Statement stmt2 = conn.createStatement()) {
        String dropQuery = "ALTER TABLE report_data DROP COLUMN " + quoteIdentifier(col) + ";";
        stmt2.execute(dropQuery);
        //now remove from col data:
        try (PreparedStatement deleteStmt = conn.prepareStatement("DELETE FROM column_info WHERE column_id = ?;")) {
          deleteStmt.setString(1, col);
          deleteStmt.executeUpdate();
        }
      }
      catch(SQLException e ){
        System.err.println("Failed to drop column " + col + ": " + e.getMessage());
        continue;
      }
    }

    table.clearUpdatedRows();
    return true;
  }


  /**
   * One line a row, values joined with commas; an empty cell is an empty field, and a value holding
   * a comma, a quote or a line break is quoted as parseCSV reads it.
   */
  public static String toCSV(DataTable table) {
    new ZenithCSVParser();

    table.removeToLastRow();

    StringBuilder output = new StringBuilder();

    for (int i = 0; i < table.getRowCount(); i++) {
      StringBuilder row = new StringBuilder();
      for (int j = 0; j < table.getColumnCount(); j++) {
        Object v = table.getValueAt(i, j);
        String text = v != null ? v.toString() : "";
        // The (?s) flag lets . cross line breaks, so a value with an embedded newline is also
        // quoted; e.g. 5,5 becomes "5,5" and say "hi" becomes "say ""hi""".
        row.append(text.matches("(?s).*[\",\r\n].*") ? "\"" + text.replace("\"", "\"\"") + "\"" : text);
        if (j < table.getColumnCount() - 1) {
          row.append(",");
        }
      }
      // Every row ends with \n, including the last, and parseCSV reads that without adding an
      // empty row.
      output.append(row).append("\n");
    }
    return output.toString();
  }

  /**
   * Pastes tab-separated clipboard text as a block starting at the selected cell, with each line
   * going to the next row and each tab-separated piece to the next column. Cells that fall outside
   * the table are skipped rather than added, and nothing happens without a selection.
   */
  static void pasteClipboardIntoTable(JTable table) {
    int startRow = table.getSelectedRow();
    int startCol = table.getSelectedColumn();

    if (startRow < 0 || startCol < 0) return;

    try {
      String clipboardData = (String) Toolkit.getDefaultToolkit()
          .getSystemClipboard().getData(DataFlavor.stringFlavor);

      // \R matches any line break, CRLF included. split drops trailing empty strings, so a final
      // line break adds no row, while "a\t\tb" still gives a, an empty cell, and b.
      String[] rows = clipboardData.split("\\R");
      for (int i = 0; i < rows.length; i++) {
        String[] cells = rows[i].split("\t");
        for (int j = 0; j < cells.length; j++) {
          int row = startRow + i;
          int col = startCol + j;

          if (row < table.getRowCount() && col < table.getColumnCount()) {
            table.setValueAt(cells[j], row, col);
          }
        }
      }
    } catch (UnsupportedFlavorException | IOException ex) {
      // Shown when the clipboard holds no text or cannot be read.
      JOptionPane.showMessageDialog(table, "Failed to paste", "Error", JOptionPane.ERROR_MESSAGE);
    }
  }


}
