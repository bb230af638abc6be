/*
 * Drives the report builder's Swing windows end to end through the Gui helpers, and asserts what
 * each window shows. Each test builds a sheet with Gui.open, Gui.column and Gui.rows, acts through
 * menu items, buttons and dispatched events, and reads component state back through Gui.edt. The
 * report view and map selector follow the table's selection, and the row chart also moves that
 * selection. The file-watcher test saves and reopens a file, then changes it over SQLite to
 * trigger the output viewer's notice.
 */
package solnotra.jbTAR.reporting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jfree.chart.ChartPanel;
import org.jfree.data.category.CategoryDataset;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Report View, Map Previews, MAP columns of Insert Column, the column and row charts and the file watcher.
 */
class WindowsTest {

    // Listed with P first, so the dropdown's order is not the alphabetical one.
    private static final String MAP = "{\"P\" : \"${Name} could try harder.\",\"G\" : \"${Name} works hard.\"}";

    /**
     * Closing every window after each test means Gui.window and Gui.find in the next test cannot
     * pick up a window left over from this one.
     */
    @AfterEach
    void close() {
        Gui.closeAll();
    }

    /**
     * Builds two rows under the template "${Name}: ${Effort}", so row 1 (Ben, P) renders as "Ben:
     * Ben could try harder.", with P's map text and ${Name} replaced by the row's own name.
     */
    private static ReportBuilderMain sheet() {
        ReportBuilderMain w = Gui.open();
        Gui.column(w, "Name", "TEXT", "");
        Gui.column(w, "Effort", "MAP", MAP);
        Gui.rows(w, new Object[]{"Amy", "G"}, new Object[]{"Ben", "P"});
        w.template = "${Name}: ${Effort}";
        return w;
    }

    /**
     * With toggle and extend both false, JTable drops any earlier selection and selects just this
     * cell, so the selection listeners see one row.
     */
    private static void select(DataTable t, int row, int column) {
        Gui.run(() -> t.changeSelection(row, column, false, false));
    }

    @Test
    void reportViewShowsTheSelectedRowsReportAndFollowsTheSelection() {
        ReportBuilderMain w = sheet();
        DataTable t = Gui.table(w);
        // The selection is cleared first, so that the view opens on its "No row selected" text.
        Gui.run(t::clearSelection);
        Gui.clickNow(Gui.item(w, "Open Report View"));
        ReportView view = Gui.window(ReportView.class);
        JTextArea area = Gui.edt(() -> Gui.find(view, JTextArea.class, a -> true));
        assertEquals("No row selected", Gui.edt(area::getText));

        select(t, 1, 0);
        assertEquals("Ben: Ben could try harder.", Gui.edt(area::getText));
        // The column differs from the previous select but the row changes, so the view tracks
        // rows, not cells.
        select(t, 0, 1);
        assertEquals("Amy: Amy works hard.", Gui.edt(area::getText));

        // Closed, it comes back from the sidebar's button.
        Gui.run(() -> view.setVisible(false));
        // After being hidden, the view is reopened by the sidebar button with that text and still
        // shows the last selected row, row 0.
        Gui.clickNow(Gui.edt(() -> Gui.find(w, JButton.class, b -> "Open Report View".equals(b.getText()))));
        assertTrue(Gui.edt(view::isShowing));
        assertEquals("Amy: Amy works hard.", Gui.edt(area::getText));
    }

    @Test
    void mapPreviewListsEachKeyWithItsTextAndPickingOneFillsTheCell() {
        ReportBuilderMain w = sheet();
        DataTable t = Gui.table(w);
        Gui.clickNow(Gui.item(w, "Show Map Previews"));
        select(t, 1, 1);
        MapViewSelector selector = Gui.window(MapViewSelector.class);
        JTable options = Gui.edt(() -> Gui.find(selector, JTable.class, o -> true));
        // Reads both option rows as key and text, where the text has ${Name} filled from the
        // selected row, Ben.
        Object[][] shown = Gui.edt(() -> new Object[][]{
                {options.getValueAt(0, 0), options.getValueAt(0, 1)}, {options.getValueAt(1, 0), options.getValueAt(1, 1)}});
        // The keys keep the dropdown's order and the cell's own key is the highlighted one.
        assertArrayEquals(new Object[][]{{"P", "Ben could try harder."}, {"G", "Ben works hard."}}, shown);
        assertEquals(2, Gui.edt(options::getRowCount));
        // Row 0 is P, the cell's current value, so the cell's own key is the one preselected.
        assertEquals(0, Gui.edt(options::getSelectedRow));

        // A single button-1 click is sent 5 pixels inside row 1's cell rectangle, row 1 being key
        // G; the next assertion shows the click writes G into the table cell.
        Gui.run(() -> {
            Rectangle r = options.getCellRect(1, 0, true);
            options.dispatchEvent(new MouseEvent(options, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
        });
        assertEquals("G", Gui.edt(() -> t.getValueAt(1, 1)));

        // No preview for a TEXT cell, nor for any cell once unticked.
        select(t, 1, 0);
        // Selecting a TEXT cell hides the selector even while previews are ticked.
        assertFalse(Gui.edt(selector::isShowing));
        // The same menu item again unticks the previews, so even a MAP cell shows no selector.
        Gui.clickNow(Gui.item(w, "Show Map Previews"));
        select(t, 0, 1);
        assertFalse(Gui.edt(selector::isShowing));
    }

    /**
     * Adds one name/value pair through the dialog's "Add Item" prompt: the first text field found
     * takes the name and the first other field the value. After OK, Gui.settle is called before
     * the next step.
     */
    private static void addPair(String name, String value) {
        Gui.click(Gui.waitFor(JButton.class, b -> "Add Item".equals(b.getText())));
        JOptionPane pane = Gui.waitFor(JOptionPane.class, p -> Gui.find(p, JTextField.class, f -> true) != null);
        Gui.run(() -> {
            JTextField key = Gui.find(pane, JTextField.class, f -> true);
            key.setText(name);
            Gui.find(pane, JTextField.class, f -> f != key).setText(value);
        });
        Gui.press("OK");
        Gui.settle();
    }

    @Test
    void insertedMapColumnOffersTheNamesOfTheKeptPairs() {
        ReportBuilderMain w = Gui.open();
        Gui.column(w, "Name", "TEXT", "");
        Gui.click(Gui.item(w, "Insert Column"));
        NewColumnEditorDialog d = Gui.window(NewColumnEditorDialog.class);
        Gui.type(Gui.edt(() -> Gui.find(d, JTextField.class, f -> true)), "Effort");
        Gui.run(() -> Gui.find(d, JComboBox.class, c -> true).setSelectedItem("MAP"));
        addPair("Good", "${Name} works hard.");
        addPair("X", "x");
        addPair("Poor", "Says \"I try\".");
        addPair("Y", "y");
        // A pair with an empty name or an empty value adds nothing.
        addPair("", "No name");
        // Of the six pairs offered, the last two each have an empty part and add nothing, leaving
        // Good, X, Poor and Y as rows 0 to 3.
        addPair("No value", "");
        JTable pairs = Gui.edt(() -> Gui.find(d, JTable.class, p -> true));
        assertEquals(4, Gui.edt(pairs::getRowCount));
        // Rows 1 and 3 (X and Y) are both selected, so the single delete removes both, leaving
        // Good and Poor.
        Gui.run(() -> {
            pairs.setRowSelectionInterval(1, 1);
            pairs.addRowSelectionInterval(3, 3);
        });
        Gui.press("Delete Item(s)");
        Gui.press("Save");

        DataTable t = Gui.table(w);
        List<Object> names = Gui.edt(() -> {
            List<Object> items = new ArrayList<>();
            // The items are read only when the column's editor is a DefaultCellEditor wrapping a
            // JComboBox; any other editor yields an empty list and fails the assertion below.
            if (t.getColumnModel().getColumn(1).getCellEditor() instanceof DefaultCellEditor e && e.getComponent() instanceof JComboBox<?> box) {
                for (int i = 0; i < box.getItemCount(); i++) {
                    items.add(box.getItemAt(i));
                }
            }
            return items;
        });
        assertEquals(List.of("Good", "Poor"), names, "Effort's dropdown");
        // In a report the name stands for its value, quotes and all.
        Gui.rows(w, new Object[]{"Amy", "Poor"});
        // Row 0 holds the name Poor, and the template "${Effort}" gives that pair's value, its
        // embedded double quotes kept.
        assertEquals("Says \"I try\".", Gui.edt(() -> ReportGenerator.produceIndividualReport("${Effort}", 0, t, t.getColumnData())));
    }

    /**
     * Maps each category key to series 0's value in the dataset's own key order; the LinkedHashMap
     * keeps that order so a toString comparison also checks it.
     */
    private static Map<String, Number> bars(Window frame) {
        return Gui.edt(() -> {
            CategoryDataset data = Gui.find(frame, ChartPanel.class, p -> true).getChart().getCategoryPlot().getDataset();
            Map<String, Number> m = new LinkedHashMap<>();
            for (Object key : data.getColumnKeys()) {
                m.put(key.toString(), data.getValue(0, data.getColumnIndex((Comparable<?>) key)));
            }
            return m;
        });
    }

    @Test
    void columnChartCountsEachValueOfTheSelectedColumn() {
        ReportBuilderMain w = Gui.open();
        Gui.column(w, "Grade", "TEXT", "");
        // Four cells A, B, " ", A: the expected bars are A=2 and B=1, so the single-space cell
        // counts as blank.
        Gui.rows(w, new Object[]{"A"}, new Object[]{"B"}, new Object[]{" "}, new Object[]{"A"});
        DataTable t = Gui.table(w);
        Gui.run(t::clearSelection);
        Gui.clickNow(Gui.item(w, "Generate Chart on Column Data"));
        // With nothing selected the chart item only shows this message, which must be dismissed
        // with OK before going on.
        assertEquals("Select a column before trying to generate a chart", Gui.message());
        Gui.press("OK");

        select(t, 1, 0);
        Gui.clickNow(Gui.item(w, "Generate Chart on Column Data"));
        // In the order the values first appear; the blank cell is left out.
        assertEquals("{A=2, B=1}", bars(Gui.window(ColumnChartView.class)).toString());
    }

    /**
     * Sends an Alt-modified key press straight to the component, with no character, as the chart's
     * shortcut would receive it.
     */
    private static void altKey(Component c, int key) {
        Gui.run(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.ALT_DOWN_MASK, key, KeyEvent.CHAR_UNDEFINED)));
    }

    @Test
    void rowChartShowsTheChosenColumnsOfEachRowInTurn() {
        ReportBuilderMain w = Gui.open();
        Gui.column(w, "Name", "TEXT", "");
        Gui.column(w, "Maths", "TEXT", "");
        Gui.column(w, "Effort", "MAP", MAP);
        Gui.column(w, "English", "TEXT", "");
        Gui.rows(w, new Object[]{"Amy", "5", "G", "7"}, new Object[]{"Ben", "3", "P", "4"}, new Object[]{"Cal", "8", "G", "2"});
        DataTable t = Gui.table(w);
        select(t, 0, 0);
        Gui.click(Gui.item(w, "Generate Chart on Row Data"));
        ColumnSelectionDialog d = Gui.window(ColumnSelectionDialog.class);
        // Dropdown columns are not offered.
        List<String> offered = new ArrayList<>();
        // The predicate records each check box's text and returns false, since add on a list
        // returns true, so no box matches and the search goes on over the rest.
        Gui.edt(() -> Gui.find(d, JCheckBox.class, c -> !offered.add(c.getText())));
        // Effort, the MAP column, is missing, while Name, Maths and English keep the table's
        // order.
        assertEquals(List.of("Name", "Maths", "English"), offered);
        // With Name unticked, the chart's categories are just Maths and English.
        Gui.run(() -> Gui.find(d, JCheckBox.class, c -> "Name".equals(c.getText())).setSelected(false));
        Gui.press("OK");

        RowChartView chart = Gui.window(RowChartView.class);
        Component panel = Gui.edt(() -> Gui.find(chart, ChartPanel.class, p -> true));
        assertEquals(Map.of("Maths", 5, "English", 7), bars(chart));
        Gui.press("Previous");
        // Previous on the first row leaves the chart on row 0 (Amy).
        assertEquals(Map.of("Maths", 5, "English", 7), bars(chart));
        Gui.press("Next");
        assertEquals(Map.of("Maths", 3, "English", 4), bars(chart));
        // Next moved the chart to row 1, and the table's selection moved with it.
        assertEquals(1, Gui.edt(t::getSelectedRow));
        altKey(panel, KeyEvent.VK_RIGHT);
        // Alt+Right steps forward like Next, to row 2 (Cal: 8 and 2).
        assertEquals(Map.of("Maths", 8, "English", 2), bars(chart));
        Gui.press("Next");
        // Next on the last row changes nothing.
        assertEquals(Map.of("Maths", 8, "English", 2), bars(chart));
        altKey(panel, KeyEvent.VK_LEFT);
        assertEquals(Map.of("Maths", 3, "English", 4), bars(chart));
        // After Alt+Left back to Ben, the table selection is row 1 again.
        assertEquals(1, Gui.edt(t::getSelectedRow));
    }

    /**
     * Polls the text every 100 ms until it contains the line or 1.5 s pass, then returns the text
     * either way, so callers still test contains themselves.
     */
    private static String output(JTextArea area, String line) {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end && !Gui.edt(area::getText).contains(line)) {
            Gui.pause(100);
        }
        return Gui.edt(area::getText);
    }

    @Test
    void changeToTheOpenFileByAnotherProgramIsShownInTheOutputViewer() throws Exception {
        File f = Gui.file("watch/watched.db");
        ReportBuilderMain w = Gui.open();
        Gui.column(w, "Name", "TEXT", "");
        Gui.rows(w, new Object[]{"Amy"});
        // Saving and then reopening the file makes it the program's open file, the one the watcher
        // reports on.
        SaveOpenTest.saveAs(w, f);
        SaveOpenTest.open(w, f);
        Gui.clickNow(Gui.item(w, "Show Output Viewer"));
        JTextArea area = Gui.edt(() -> Gui.find(Gui.window(OutputViewer.class), JTextArea.class, a -> true));
        String line = "The open file " + f.getAbsolutePath() + " has been changed on disk.";

        // Another file of the same folder is not reported.
        Gui.pause(500);
        // A change to another file in the same folder must not bring the message; output waits its
        // full 1.5 s here since the line should never appear.
        try (FileWriter other = new FileWriter(new File(f.getParentFile(), "other.txt"))) {
            other.write("x");
        }
        assertFalse(output(area, line).contains(line));

        // Retried: the watcher may not be watching yet.
        for (int n = 0; n < 10 && !output(area, line).contains(line); n++) {
            // Up to ten times, while the line has not appeared, the database is opened over JDBC
            // and a row n is inserted, changing the file on disk; each check allows another 1.5 s.
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getPath()); Statement s = c.createStatement()) {
                s.executeUpdate("CREATE TABLE IF NOT EXISTS other_program (n INTEGER)");
                s.executeUpdate("INSERT INTO other_program VALUES (" + n + ")");
            }
        }
        assertTrue(Gui.edt(area::getText).contains(line));
    }
}
