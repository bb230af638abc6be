/*
 * A non-modal Swing dialog that searches the cells of a DataTable for the typed text and replaces
 * it, either in one cell or across the whole table. Find Next scans row by row from the cell after
 * the last hit, which is held in lastRow and lastCol. It selects and highlights the match, and
 * after reporting that no more matches were found it starts again from the top. Replace works on
 * whatever cell the table has selected, so it acts on a find result only while that cell is still
 * selected. Every button uses isMatch and the match-case box, and reset clears the search
 * position.
 */
package solnotra.jbTAR.reporting;

import solnotra.ui.BalfRoundedButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FindReplaceDialog extends JDialog {

  private final DataTable table;
  private final JTextField searchField;
  private final JTextField replaceField;
  private final JCheckBox matchCase;
  private final BalfRoundedButton findNextButton;
  private final BalfRoundedButton replaceButton;
  private final BalfRoundedButton replaceAllButton;

  /**
   * Position of the last match; lastCol starts at -1 so that the first scan, which begins at
   * lastCol + 1, starts at column 0 of row 0.
   */
  private int lastRow = 0;
  private int lastCol = -1;

  public FindReplaceDialog(JFrame parent, DataTable table) {
    super(parent, "Find & Replace", false);
    this.table = table;

    searchField = new JTextField(15);
    replaceField = new JTextField(15);
    matchCase = new JCheckBox("Match case");

    findNextButton = new BalfRoundedButton("Find Next", 15);
    replaceButton = new BalfRoundedButton("Replace", 15);
    replaceAllButton = new BalfRoundedButton("Replace All", 15);

    JPanel fieldPanel = new JPanel(new GridLayout(3, 2, 5, 5));
    fieldPanel.add(new JLabel("Find:"));
    fieldPanel.add(searchField);

    fieldPanel.add(new JLabel("Replace with:"));
    fieldPanel.add(replaceField);

    fieldPanel.add(matchCase);

    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.add(findNextButton);
    buttonPanel.add(replaceButton);
    buttonPanel.add(replaceAllButton);

    setLayout(new BorderLayout());
    add(fieldPanel, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);

    setSize(400, 150);
    setLocationRelativeTo(parent);

    // Button actions
    findNextButton.addActionListener(e -> findNext());
    replaceButton.addActionListener(e -> replace());
    replaceAllButton.addActionListener(e -> replaceAll());
  }

  /**
   * A substring test rather than a whole-cell test: with match case off both sides are
   * lower-cased, so "ab" matches a cell holding "xABy".
   */
  private boolean isMatch(String cellValue, String searchText) {
    return matchCase.isSelected()
        ? cellValue.contains(searchText)
        : cellValue.toLowerCase().contains(searchText.toLowerCase());
  }

  private void findNext() {
    String searchText = searchField.getText();
    if (searchText.isEmpty()) return;

    int rowCount = table.getRowCount();
    int colCount = table.getColumnCount();

    for (int row = lastRow; row < rowCount; row++) {
      // Only the row of the last match resumes after its column, and later rows start at column 0;
      // e.g. with a hit at (2,3) in a 5-column table, row 2 checks column 4 and then row 3 starts
      // at 0.
      for (int col = (row == lastRow ? lastCol + 1 : 0); col < colCount; col++) {
        Object val = table.getValueAt(row, col);
        if (val != null && isMatch(val.toString(), searchText)) {
          table.changeSelection(row, col, false, false);
          table.setHighlightedCell(row, col);

          lastRow = row;
          lastCol = col;
          return;
        }
      }
    }

    // If no match found
    JOptionPane.showMessageDialog(this, "No more matches found.", "Find", JOptionPane.INFORMATION_MESSAGE);
    // The position is reset after the message, so the next press searches again from the first
    // cell.
    lastRow = 0;
    lastCol = -1;
  }

  /**
   * Acts on the selected cell whether or not Find Next chose it, replacing every occurrence in
   * that cell; the search position does not move.
   */
  private void replace() {
    int row = table.getSelectedRow();
    int col = table.getSelectedColumn();
    if (row == -1 || col == -1) return;

    Object val = table.getValueAt(row, col);
    if (val == null) return;

    String search = searchField.getText();
    if (search.isEmpty()) return;
    String replace = replaceField.getText();
    String cellText = val.toString();

    if (isMatch(cellText, search)) {
      // The case-insensitive branch uses a regex in which Pattern.quote makes the search text
      // literal and Matcher.quoteReplacement keeps $ and \ literal in the replacement, so "a.b"
      // matches only that text and "$1" is written as typed.
      String updated = matchCase.isSelected()
          ? cellText.replace(search, replace)
          : cellText.replaceAll("(?i)" + Pattern.quote(search), Matcher.quoteReplacement(replace));

      table.setValueAt(updated, row, col);
    }
  }

  /**
   * As with Find Next, an empty search replaces nothing; it would match every non-null cell.
   */
  private void replaceAll() {
    String search = searchField.getText();
    if (search.isEmpty()) return;
    String replace = replaceField.getText();
    int rowCount = table.getRowCount();
    int colCount = table.getColumnCount();

    int replacements = 0;
    for (int row = 0; row < rowCount; row++) {
      for (int col = 0; col < colCount; col++) {
        Object val = table.getValueAt(row, col);
        if (val != null && isMatch(val.toString(), search)) {
          String updated = matchCase.isSelected()
              ? val.toString().replace(search, replace)
              : val.toString().replaceAll("(?i)" + Pattern.quote(search), Matcher.quoteReplacement(replace));
          table.setValueAt(updated, row, col);
          // Counts cells changed, not occurrences, so a cell with two hits adds one.
          replacements++;
        }
      }
    }

    JOptionPane.showMessageDialog(this, replacements + " replacements made.");
  }

  /**
   * Puts the next Find Next back at the first cell, the same state the constructor leaves.
   */
  public void reset() {
    lastRow = 0;
    lastCol = -1;
  }
}
