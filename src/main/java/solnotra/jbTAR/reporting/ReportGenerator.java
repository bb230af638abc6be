package solnotra.jbTAR.reporting;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

@SuppressWarnings("ALL")
class ReportGenerator
{

	/**
	 * Directly reads the value from a table cell.
	 *
	 * @param table     The JTable to read from
	 * @param row The row index (0-based)
	 * @param col The column index (0-based)
	 * @return Trimmed string value of the cell, or an empty string if null
	 */
	static String directReadCell(JTable table, int row, int col) {
        if (table.getValueAt(row, col) != null) {
            return table.getValueAt(row, col).toString().trim(); // Handle null safely
        }

		return "";
    }

	// Helper to replace placeholders inside a paragraph
	private static void replaceInParagraph(XWPFParagraph para, Map<String, String> placeholders) {
		// Runs are joined before replacing because Word can split one placeholder such as ${Name}
		// across several runs, which a per-run replace would miss.
		StringBuilder fullText = new StringBuilder();

		List<XWPFRun> runs = para.getRuns();
		for (XWPFRun run : runs) {
			String text = run.getText(0);
			if (text != null) {
				fullText.append(text);
			}
		}

		String replacedText = fullText.toString();

		// Replace all placeholders in the text
		for (Map.Entry<String, String> entry : placeholders.entrySet()) {
			String placeholder = "${" + entry.getKey() + "}";
			replacedText = replacedText.replace(placeholder, entry.getValue());
		}

		// Remove all runs
		for (int i = runs.size() - 1; i >= 0; i--) {
			para.removeRun(i);
		}

		// Create a single run with the final replaced text
		XWPFRun newRun = para.createRun();
		newRun.setText(replacedText);
	}

	public static void generateIndividualReports(String template, String path, DataTable table, ArrayList<HashMap<String, String>> columnData)
			throws IOException {
		ArrayList<String> cols = new ArrayList<>();

		for (int i = 0; i < table.getColumnCount(); i++) {
			cols.add(table.getColumnName(i));
		}

		HashMap<Integer, ZPEType> columnDataMap = new HashMap<>();
		int i = 0;
		ZenithJSONParser parser = new ZenithJSONParser();
		for(HashMap<String, String> column : columnData) {
			// The index i counts columnData entries, so entry i is taken to describe table column
			// i. An entry with no "type" key throws a NullPointerException here.
			if(columnData.get(i).get("type").equals("MAP") || columnData.get(i).get("type").equals("LIST")) {
				try {
					columnDataMap.put(i, parser.jsonDecode(columnData.get(i).get("data"), false));
				} catch (MalformedJSONException e) {
					// Malformed JSON in any MAP or LIST column stops every report instead of
					// skipping that column.
					throw new RuntimeException(e);
				}
			} else {
				columnDataMap.put(i, null);
			}
			i++;
		}

		// The files written so far, so that no row's report replaces another's.
		Set<String> written = new HashSet<>();
		for (int row = 0; row < table.getRowCount(); row++) {
			Map<String, String> placeholders = new HashMap<>();
			for (int col = 0; col < cols.size(); col++) {
				var editor = table.getColumnModel().getColumn(col).getCellEditor();

				String cellValue = directReadCell(table, row, col);

				if(editor instanceof DefaultCellEditor) {
					DefaultCellEditor defaultEditor = (DefaultCellEditor) editor;
					Component comp = defaultEditor.getComponent();
					if(comp instanceof JComboBox || comp instanceof JTextField) {
						// Only MAP data maps a key to its text; a LIST column keeps the cell value.
						ZPEMap data = columnDataMap.get(col) instanceof ZPEMap map ? map : null;

						if (data != null) {
							ZPEType value = data.get(new ZPEString(cellValue));
							if (value != null) {
								cellValue = value.toString();
							}
						}
					}
				}

				// The cell value is itself treated as a template, so a cell holding ${Other} is
				// expanded with this row's values.
				String cell = cellValue != null ? produceIndividualReport(cellValue.toString(), row, table, columnData) : "";
				placeholders.put(cols.get(col), cell);
			}

			// Placeholders are still built for blank rows, but no file is written for them.
			if(!table.rowIsBlank(table.convertRowIndexToModel(row))) {

				// The template is read again for each row, because replacement changes the
				// document in place.
				FileInputStream fis = new FileInputStream(template);
				XWPFDocument doc = new XWPFDocument(fis);

				// Replace in body paragraphs
				for (XWPFParagraph para : doc.getParagraphs()) {
					replaceInParagraph(para, placeholders);
				}

				// Replace in headers
				for (XWPFHeader header : doc.getHeaderList()) {
					for (XWPFParagraph para : header.getParagraphs()) {
						replaceInParagraph(para, placeholders);
					}
				}

				// Replace in footers
				for (XWPFFooter footer : doc.getFooterList()) {
					for (XWPFParagraph para : footer.getParagraphs()) {
						replaceInParagraph(para, placeholders);
					}
				}

				// Replace in tables
				for (XWPFTable innerTable : doc.getTables()) {
					for (XWPFTableRow r : innerTable.getRows()) {
						for (XWPFTableCell cell : r.getTableCells()) {
							for (XWPFParagraph para : cell.getParagraphs()) {
								replaceInParagraph(para, placeholders);
							}
						}
					}
				}


				// The file name comes from the first two column values ("Report" stands in for a
				// second column the sheet does not show). A path separator in them becomes "_", so
				// the file stays in the chosen folder, and rows sharing those values get " (2)",
				// " (3)"... instead of overwriting each other's file.
				String name = (placeholders.getOrDefault(cols.get(0), "Report") + " " + (cols.size() > 1 ? placeholders.getOrDefault(cols.get(1), "Report") : "Report")).replace('/', '_').replace('\\', '_');
				String outputFileName = path + "/" + name + ".docx";
				for (int n = 2; !written.add(outputFileName); n++) {
					outputFileName = path + "/" + name + " (" + n + ").docx";
				}
				FileOutputStream fos = new FileOutputStream(outputFileName);
				doc.write(fos);
				fos.close();
				doc.close();
				fis.close();
			}
		}

		System.out.println("All templates filled successfully!");
	}

	/**
	 * This works like produceIndividualReport but does no further nesting. Text like ${X} inside a
	 * mapped value is left as it is, so expansion stops after one level.
	 */
	public static String parseTemplate(String template, JTable table, int rowIndex, HashMap<Integer, ZPEType> columnDataMap) {
		for (int col = 0; col < table.getColumnCount(); col++) {
			String columnName = table.getColumnName(col);
			Object cellValue = directReadCell(table, rowIndex, col);

			String replacement = cellValue != null ? cellValue.toString() : "";

			var editor = table.getColumnModel().getColumn(col).getCellEditor();
			if (editor instanceof DefaultCellEditor) {
				DefaultCellEditor dce = (DefaultCellEditor) editor;

				//Now, grab the JComboBox, JTextField, etc:
				Component comp = dce.getComponent();
				if (comp instanceof JComboBox) {
					if(columnDataMap.get(col) instanceof ZPEMap) {
						ZPEMap data = columnDataMap.get(col) != null ? (ZPEMap) columnDataMap.get(col) : new ZPEMap();
						if (cellValue != null && data.containsKey(new ZPEString(cellValue.toString()))) {
							replacement = data.get(new ZPEString(cellValue.toString())).toString();
						}
					}
				}
			}

			// Three forms are replaced per column: ${Name} is the raw value, ${!Name} has its
			// first letter capitalised, and ${?Name} is all lowercase.
			template = template.replace("${" + columnName + "}", replacement);
			template = template.replace("${!" + columnName + "}", capitalise(replacement));
			template = template.replace("${?" + columnName + "}", replacement.toLowerCase());
		}

		return template;
	}

	/**
	 * The Word table has one extra row and one extra column. The extra column holds each row's
	 * filled-in report.
	 */
	public static void exportTableToWord(String template, DataTable table, File file, Map<Integer, String> columns, ArrayList<HashMap<String, String>> columnData) {
		try (XWPFDocument doc = new XWPFDocument()) {

			// Add a title
			XWPFParagraph title = doc.createParagraph();
			title.setAlignment(ParagraphAlignment.CENTER);
			XWPFRun titleRun = title.createRun();
			titleRun.setText("Exported Table Data");
			titleRun.setBold(true);
			titleRun.setFontSize(16);

			// Create the Word table
			XWPFTable wordTable = doc.createTable(table.getRowCount() + 1, columns.size() + 1);
			// Word rows taken out so far for blank rows; table row r is written to Word row r - removed.
			int removed = 0;

			for (int row = 0; row < table.getRowCount(); row++) {
				if(!table.rowIsBlank(table.convertRowIndexToModel(row))) {
					String report = produceIndividualReport(template, row, table, columnData);

					int i = 0;

					// Cells are written in the key order of the map, so a map without a fixed
					// order can shuffle the columns.
					for (int col : columns.keySet()) {
						String cellValue = directReadCell(table, row, col);
						wordTable.getRow(row - removed).getCell(i).setText(cellValue);

						i++;
					}

					// Populate the extra column with the report
					XWPFTableCell cell = wordTable.getRow(row - removed).getCell(i);
					XWPFParagraph para = cell.getParagraphs().get(0);
					XWPFRun run = para.createRun();

					// Split the report string into lines and add them to the cell
					String[] lines = report.split("\\R");  // Split into lines based on newline characters
					for (int j = 0; j < lines.length; j++) {
						run.setText(lines[j]);  // Add the line of text
						if (j < lines.length - 1) {  // Don't add a break after the last line
							run.addBreak();  // Add a line break after each line except the last
						}
					}
				} else {
					wordTable.removeRow(row - removed);
					removed++;
				}
			}

			// Write document to file
			try (FileOutputStream out = new FileOutputStream(file)) {
				doc.write(out);
			}

			JOptionPane.showMessageDialog(null, "Exported to Word successfully!");

		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Failed to export: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns null or empty input as it is. For example, "smith" becomes "Smith" and the rest is
	 * left unchanged.
	 */
	static String capitalise(String word) {
		var canBeCapitalised = word != null && !word.isEmpty();
		if (!canBeCapitalised) {
			return word;
		}

		if (word.length() == 1) {
			return word.toUpperCase();  // Directly return uppercase for length 1
		}

		return word.substring(0, 1).toUpperCase() + word.substring(1);
	}

	/**
	 * Maps each column index to its decoded MAP or LIST data, or to null for other types. Indexes
	 * follow the order of columnData.
	 */
	public static HashMap<Integer, ZPEType> parseColumnData(ArrayList<HashMap<String, String>> columnData)
	{
		HashMap<Integer, ZPEType> columnDataMap = new HashMap<>();
		int i = 0;
		ZenithJSONParser parser = new ZenithJSONParser();
		for(HashMap<String, String> column : columnData) {
			if(columnData.get(i).get("type").equals("MAP") || columnData.get(i).get("type").equals("LIST")) {
				try {
					columnDataMap.put(i, parser.jsonDecode(columnData.get(i).get("data"), false));
				} catch (MalformedJSONException e) {
					throw new RuntimeException(e);
				}
			} else {
				columnDataMap.put(i, null);
			}
			i++;
		}

		return columnDataMap;
	}

	public static String produceIndividualReport(String template, int rowIndex, JTable table, ArrayList<HashMap<String, String>> columnData) {
		// An out-of-range row gives marker text instead of throwing.
		if (rowIndex < 0 || rowIndex >= table.getRowCount()) {
			return "[Invalid row index]";
		}

		// The column data is decoded again on every call, so a full export decodes the JSON once
		// per row.
		HashMap<Integer, ZPEType> columnDataMap = parseColumnData(columnData);

		for (int col = 0; col < table.getColumnCount(); col++) {
			String columnName = table.getColumnName(col);
			String cellValue = directReadCell(table, rowIndex, col);

			String replacement = cellValue != null ? cellValue.toString() : "";

			var editor = table.getColumnModel().getColumn(col).getCellEditor();
			if (editor instanceof DefaultCellEditor) {
				DefaultCellEditor dce = (DefaultCellEditor) editor;

				//Now, grab the JComboBox, JTextField, etc:
				Component comp = dce.getComponent();
				if (comp instanceof JComboBox) {
					if(columnDataMap.get(col) instanceof ZPEMap) {
						ZPEMap data = columnDataMap.get(col) != null ? (ZPEMap) columnDataMap.get(col) : new ZPEMap();
						if (cellValue != null && data.containsKey(new ZPEString(cellValue.toString()))) {
							replacement = data.get(new ZPEString(cellValue.toString())).toString();
						}
					}
				}
			}

			// Parse inner templates inside the replacement
			if (replacement.contains("${") && replacement.contains("}")) {
				replacement = parseTemplate(replacement, table, rowIndex, columnDataMap);
			}

			// Columns are replaced in order, so a replacement containing ${Later} can still be
			// filled in by a later column.
			template = template.replace("${" + columnName + "}", replacement);
			template = template.replace("${!" + columnName + "}", capitalise(replacement));
			template = template.replace("${?" + columnName + "}", replacement.toLowerCase());
		}

		return template;
	}
}
