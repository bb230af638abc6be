/*
 * Tests editing jobs on the sheet: inserting columns, editing column data, adding and removing
 * entries, dropdown keys, Delete and Backspace, the clipboard, and how each job maps view
 * positions to the model when columns are hidden or rows sorted. Most tests start from sheet, a
 * three-column, three-row fixture with a TEXT, a LIST and a MAP column. The static helpers sheet,
 * insert, select, context and headers are also used by ToolsJobsTest. Helpers that send synthetic
 * key or mouse events run them through Gui.run and then call Gui.settle.
 */
package solnotra.jbTAR.reporting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Sheet > Insert Column and Edit Column Data, Add/Remove Entry and Delete Row, dropdown keys,
 * Delete/Backspace, and Cut, Copy and Paste.
 */
class SheetJobsTest {

    @AfterEach
    void close() {
        Gui.closeAll();
    }

    /**
     * Builds the shared fixture; the MAP column's keys (Good, Great, Poor) are the values cells
     * hold and the dropdown shows.
     */
    static ReportBuilderMain sheet() {
        ReportBuilderMain w = Gui.open();
        Gui.column(w, "Name", "TEXT", "");
        Gui.column(w, "Pronoun", "LIST", "[\"he\",\"she\",\"they\"]");
        Gui.column(w, "Effort", "MAP", "{\"Good\" : \"g\",\"Great\" : \"G\",\"Poor\" : \"p\"}");
        Gui.rows(w, new Object[]{"Amy", "she", "Good"}, new Object[]{"Ben", "he", "Poor"}, new Object[]{"Cal", "they", "Good"});
        return w;
    }

    /**
     * Sheet > Insert Column: the name, the type and, for a LIST, its items through Add Item.
     */
    static void insert(ReportBuilderMain w, String name, String type, String... items) {
        Gui.click(Gui.item(w, "Insert Column"));
        NewColumnEditorDialog d = Gui.window(NewColumnEditorDialog.class);
        // The dialog's first text field is taken as the name field.
        Gui.type(Gui.find(d, JTextField.class, f -> true), name);
        // The type is set on the combo box directly instead of through its popup.
        Gui.run(() -> Gui.find(d, JComboBox.class, c -> true).setSelectedItem(type));
        for (String item : items) {
            // Each LIST item needs its own Add Item press followed by an answer to the prompt that
            // opens.
            Gui.click(Gui.find(d, JButton.class, b -> "Add Item".equals(b.getText())));
            Gui.answer(item);
        }
        Gui.press("Save");
        Gui.settle();
    }

    static void select(DataTable t, int row, int col) {
        // With both flags false this clears any earlier selection and selects just this cell; the
        // tests pass extend as true to grow a rectangle.
        Gui.run(() -> t.changeSelection(row, col, false, false));
    }

    static void key(DataTable t, int id, int code, char c) {
        // Modifiers are 0, so no Ctrl or Shift is held; the event goes straight to the table
        // instead of through the focus system.
        Gui.run(() -> t.dispatchEvent(new KeyEvent(t, id, System.currentTimeMillis(), 0, code, c)));
        Gui.settle();
    }

    static void type(DataTable t, char c) {
        // AWT requires a KEY_TYPED event to carry VK_UNDEFINED as its key code and rejects any
        // other.
        key(t, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, c);
    }

    /**
     * Right-clicks the cell and picks the context menu's item.
     */
    static void context(DataTable t, int row, int col, String item) {
        Gui.run(() -> {
            Rectangle r = t.getCellRect(row, col, true);
            // A right-button press flagged as a popup trigger, 5 pixels inside the cell's top-left
            // corner, so the click lands in the cell.
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
        });
        Gui.clickNow(Gui.waitFor(JMenuItem.class, i -> item.equals(i.getText())));
    }

    static List<String> headers(JTable t) {
        return Gui.edt(() -> {
            List<String> h = new ArrayList<>();
            for (int c = 0; c < t.getColumnCount(); c++) {
                // Header values come from the column model in view order, so hidden columns are
                // left out.
                h.add(String.valueOf(t.getColumnModel().getColumn(c).getHeaderValue()));
            }
            return h;
        });
    }

    private static List<String> items(DataTable t, int col) {
        return Gui.edt(() -> {
            // Expects a LIST or MAP column's editor to be a DefaultCellEditor around a JComboBox;
            // any other column fails the cast.
            JComboBox<?> box = (JComboBox<?>) ((DefaultCellEditor) t.getColumnModel().getColumn(col).getCellEditor()).getComponent();
            List<String> items = new ArrayList<>();
            for (int i = 0; i < box.getItemCount(); i++) {
                items.add(String.valueOf(box.getItemAt(i)));
            }
            return items;
        });
    }

    private static String clipboard() throws Exception {
        // Reads the system clipboard as plain text, which is where Copy and Cut are expected to
        // put their output.
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    @Test
    void insertColumnAddsTextListAndMapColumns() {
        ReportBuilderMain w = Gui.open();
        insert(w, "Name", "TEXT");
        insert(w, "Pronoun", "LIST", "he", "she");
        insert(w, "Effort", "MAP");
        DataTable t = Gui.table(w);
        assertEquals(List.of("Name", "Pronoun", "Effort"), headers(t));
        // A TEXT column stores empty data, a LIST its items as a JSON array with no spaces, and an
        // empty MAP stores {}.
        assertEquals(List.of("TEXT ", "LIST [\"he\",\"she\"]", "MAP {}"), Gui.edt(() -> t.getColumnData().stream().map(c -> c.get("type") + " " + c.get("data")).toList()));
        assertEquals(List.of("he", "she"), items(t, 1));
    }

    @Test
    void editColumnDataRenamesAMapColumnAndDropsAnItem() {
        ReportBuilderMain w = sheet();
        DataTable t = Gui.table(w);
        // A cell in column 2 is selected so Edit Column Data opens the Effort column.
        select(t, 0, 2);
        Gui.click(Gui.item(w, "Edit Column Data"));
        ColumnInfoEditorDialog d = Gui.window(ColumnInfoEditorDialog.class);
        Gui.type(Gui.find(d, JTextField.class, f -> "Effort".equals(f.getText())), "Work");
        JTable pairs = Gui.find(d, JTable.class, x -> true);
        // The pairs table lists Good, Great, Poor, so row 1 is Great, the pair removed in the
        // check below.
        Gui.run(() -> pairs.setRowSelectionInterval(1, 1));
        Gui.press("Delete Item(s)");
        Gui.press("Save");
        assertEquals("{\"Good\" : \"g\",\"Poor\" : \"p\"}", Gui.edt(() -> t.getColumnData().get(2).get("data")));
        assertEquals(List.of("Good", "Poor"), items(t, 2));
        // Opened again, the column shows its new name.
        select(t, 0, 2);
        Gui.click(Gui.item(w, "Edit Column Data"));
        Gui.waitFor(JTextField.class, f -> "Work".equals(f.getText()));
        Gui.press("Cancel");
    }

    @Test
    void entriesAreAddedAndRemoved() {
        ReportBuilderMain w = sheet();
        DataTable t = Gui.table(w);
        Gui.clickNow(Gui.waitFor(JButton.class, b -> "Add Entry".equals(b.getText())));
        // Add Entry appends one row: 3 + 1 = 4.
        assertEquals(4, Gui.edt(t::getRowCount));
        select(t, 0, 0);
        Gui.clickNow(Gui.waitFor(JButton.class, b -> "Remove Entry".equals(b.getText())));
        context(t, 1, 0, "Delete Row");
        // Remove Entry at row 0 drops Amy, leaving Ben, Cal and the new empty row; Delete Row at
        // row 1 then drops Cal.
        assertArrayEquals(new Object[][]{{"Ben", "he", "Poor"}, {null, null, null}}, Gui.values(t));
    }

    @Test
    void dropdownCellTakesADigitOrALetter() {
        DataTable t = Gui.table(sheet());
        select(t, 0, 1);
        // A digit picks the LIST item at that 1-based place: 3 of he, she, they gives they; a
        // letter picks a MAP key, so p gives Poor.
        type(t, '3');
        select(t, 0, 2);
        type(t, 'p');
        assertEquals("they", Gui.edt(() -> t.getValueAt(0, 1)));
        assertEquals("Poor", Gui.edt(() -> t.getValueAt(0, 2)));
    }

    @Test
    void deleteAndBackspaceClearTheSelectedCells() {
        DataTable t = Gui.table(sheet());
        Gui.run(() -> {
            // The second call extends the selection to the rectangle of rows 0 to 1 and columns 0
            // to 1, which Delete clears as one.
            t.changeSelection(0, 0, false, false);
            t.changeSelection(1, 1, false, true);
        });
        key(t, KeyEvent.KEY_PRESSED, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
        select(t, 2, 2);
        key(t, KeyEvent.KEY_PRESSED, KeyEvent.VK_BACK_SPACE, '\b');
        assertArrayEquals(new Object[][]{{null, null, "Good"}, {null, null, "Poor"}, {"Cal", "they", null}}, Gui.values(t));
    }

    @Test
    void copyPasteAndCutGoThroughTheClipboard() throws Exception {
        ReportBuilderMain w = sheet();
        DataTable t = Gui.table(w);
        Gui.run(() -> {
            t.changeSelection(0, 0, false, false);
            t.changeSelection(1, 1, false, true);
        });
        Gui.clickNow(Gui.item(w, "Copy"));
        // Copy puts a tab between cells and a newline after every row, the last one included.
        assertEquals("Amy\tshe\nBen\the\n", clipboard());
        // Pasted from the selected cell on; what falls below the last row is dropped.
        select(t, 2, 1);
        Gui.clickNow(Gui.item(w, "Paste"));
        select(t, 0, 0);
        Gui.clickNow(Gui.item(w, "Cut"));
        assertEquals("Amy\n", clipboard());
        // Paste at (2,1) puts Amy and she into row 2's last two cells; Ben and he would fall on a
        // row 3 that does not exist. Cut then empties (0,0).
        assertArrayEquals(new Object[][]{{null, "she", "Good"}, {"Ben", "he", "Poor"}, {"Cal", "Amy", "she"}}, Gui.values(t));
    }

    @Test
    void letterPicksTheLastItemItStartsAndOtherKeysLeaveTheCell() {
        DataTable t = Gui.table(sheet());
        select(t, 0, 2);
        type(t, 'g');
        // Both Good and Great start with g; the last match, Great, is picked.
        assertEquals("Great", Gui.edt(() -> t.getValueAt(0, 2)));
        for (char c : new char[]{'0', '9', 'x'}) {
            select(t, 1, 1);
            type(t, c);
            select(t, 0, 0);
        }
        // 0 and 9 name no place among three items and no item starts with x, so the cell keeps he.
        assertEquals("he", Gui.edt(() -> t.getValueAt(1, 1)));
    }

    @Test
    void cellJobsActOnTheColumnShownWhileAnotherIsHidden() {
        ReportBuilderMain w = sheet();
        DataTable t = Gui.table(w);
        select(t, 0, 1);
        Gui.clickNow(Gui.item(w, "Hide Column(s)"));
        // With Pronoun hidden, view column 1 is now Effort, so the delete, paste and edit below
        // must all reach Effort.
        select(t, 0, 1);
        key(t, KeyEvent.KEY_PRESSED, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
        Gui.run(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("Fair"), null));
        select(t, 1, 1);
        Gui.clickNow(Gui.item(w, "Paste"));
        Gui.click(Gui.item(w, "Edit Column Data"));
        Gui.type(Gui.waitFor(JTextField.class, f -> "Effort".equals(f.getText())), "Work");
        Gui.press("Save");
        Gui.clickNow(Gui.item(w, "Unhide all Column(s)"));
        assertEquals(List.of("Name", "Pronoun", "Work"), headers(t));
        // Row 0's Effort was cleared, row 1's became Fair, and Pronoun was left untouched.
        assertArrayEquals(new Object[][]{{"Amy", "she", null}, {"Ben", "he", "Fair"}, {"Cal", "they", "Good"}}, Gui.values(t));
    }

    @Test
    void entryJobsActOnTheRowShownWhenSorted() {
        ReportBuilderMain w = sheet();
        // The model ends up holding Dan, Amy, Cal, Ben in that order, as the model rows checked
        // below show.
        Gui.rows(w, new Object[]{"Dan", "he", "Good"}, new Object[]{"Amy", "she", "Good"}, new Object[]{"Cal", "they", "Poor"}, new Object[]{"Ben", "he", "Great"});
        DataTable t = Gui.table(w);
        // A click on the Name header sorts the rows: Amy, Ben, Cal, Dan.
        Gui.run(() -> t.getRowSorter().toggleSortOrder(0));
        select(t, 0, 0);
        Gui.clickNow(Gui.item(w, "Remove Entry"));
        // Sorted view Amy, Ben, Cal, Dan: Remove Entry at view 0 drops Amy, Delete Row at view 0
        // then drops Ben, and view (1,2) is Dan's Effort.
        context(t, 0, 0, "Delete Row");
        select(t, 1, 2);
        key(t, KeyEvent.KEY_PRESSED, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
        Object[][] model = Gui.edt(() -> new Object[][]{
                {t.getModel().getValueAt(0, 0), t.getModel().getValueAt(0, 2)},
                {t.getModel().getValueAt(1, 0), t.getModel().getValueAt(1, 2)}});
        assertArrayEquals(new Object[][]{{"Dan", null}, {"Cal", "Poor"}}, model);
    }

    @Test
    void itemsWithQuotesKeepTheirColumnsDropdowns() {
        ReportBuilderMain w = Gui.open();
        // Quotes inside MAP values and LIST items must survive a round trip through Edit Column
        // Data and Save.
        Gui.column(w, "Effort", "MAP", "{\"Good\" : \"Says \\\"yes\\\".\"}");
        insert(w, "Reply", "LIST", "\"no\"");
        DataTable t = Gui.table(w);
        select(t, 0, 0);
        Gui.click(Gui.item(w, "Edit Column Data"));
        Gui.press("Save");
        Gui.settle();
        assertEquals("{\"Good\" : \"Says \\\"yes\\\".\"}", Gui.edt(() -> t.getColumnData().get(0).get("data")));
        assertEquals(List.of("\"no\""), items(t, 1));
    }

    @Test
    void columnRenamedToAnSqlWordIsSaved() {
        java.io.File f = Gui.file("sheet/renamed.db");
        ReportBuilderMain w = sheet();
        SaveOpenTest.saveAs(w, f);
        SaveOpenTest.open(w, f);
        DataTable t = Gui.table(w);
        select(t, 0, 0);
        Gui.click(Gui.item(w, "Edit Column Data"));
        // Group is an SQL word, so the renamed column must still save and reopen with its data.
        Gui.type(Gui.waitFor(JTextField.class, field -> "Name".equals(field.getText())), "Group");
        Gui.press("Save");
        SaveOpenTest.saveAs(w, f);
        SaveOpenTest.open(w, f);

        assertEquals(List.of("Group", "Pronoun", "Effort"), headers(t));
        assertArrayEquals(new Object[][]{{"Amy", "she", "Good"}, {"Ben", "he", "Poor"}, {"Cal", "they", "Good"}}, Gui.entries(w));
    }
}
