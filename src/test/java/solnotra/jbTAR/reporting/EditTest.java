/*
 * Drives a ReportBuilderMain through the Gui helper the way a user does, then reads values back on
 * the event thread. Every test starts from the same three-row sheet made by sheet(). It then acts
 * through menu items, through key presses sent straight to the DataTable by key() and type(), or
 * through the filter window opened by filter(). Undo is checked across typed edits, removed rows,
 * cleared blocks and New; filter and column deletion are checked with an earlier column hidden;
 * and the dock keys are checked against the screen's usable bounds.
 */
package solnotra.jbTAR.reporting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Edit > Undo and Redo (menu and keys), View > Filter with Clear Filter, Sheet > Delete Column
 * after View > Hide Column(s), and Window > Dock's keys pressed on the sheet.
 */
class EditTest {

    /**
     * Disposes every window after each test, so the next test's Gui.open does not find a sheet or
     * dialog that is still showing.
     */
    @AfterEach
    void close() {
        Gui.closeAll();
    }

    /**
     * Form holds A for both Amy and Cal, so filtering Form on A leaves two rows and filtering on B
     * leaves one.
     */
    private static ReportBuilderMain sheet() {
        ReportBuilderMain w = Gui.open();
        Gui.column(w, "Name", "TEXT", "");
        Gui.column(w, "Form", "TEXT", "");
        Gui.column(w, "Target", "TEXT", "");
        Gui.rows(w, new Object[]{"Amy", "A", "5"}, new Object[]{"Ben", "B", "6"}, new Object[]{"Cal", "A", "7"});
        return w;
    }

    /**
     * Sends a single KEY_PRESSED event on the event thread, with no KEY_TYPED or KEY_RELEASED
     * after it; CHAR_UNDEFINED means only the key code and modifiers reach the table.
     */
    private static void key(DataTable t, int code, int modifiers) {
        Gui.run(() -> t.dispatchEvent(new KeyEvent(t, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED)));
    }

    /**
     * Selects the cell and types the value into it: the first key press comes before the value lands.
     */
    private static void type(DataTable t, int row, int column, String value) {
        Gui.run(() -> t.changeSelection(row, column, false, false));
        // Shift carries no character, so this press puts nothing into the cell by itself.
        key(t, KeyEvent.VK_SHIFT, InputEvent.SHIFT_DOWN_MASK);
        Gui.run(() -> t.setValueAt(value, row, column));
    }

    /**
     * Row 0, column 0 of the view, which is the Name of the first shown row in each test that
     * calls this.
     */
    private static Object cell(DataTable t) {
        return Gui.edt(() -> t.getValueAt(0, 0));
    }

    @Test
    void undoAndRedoFromTheMenuAndTheKeys() {
        ReportBuilderMain w = sheet();
        DataTable t = Gui.table(w);
        type(t, 0, 0, "Zoe");

        // clickNow runs the item and waits for it, so the cell can be read straight after.
        Gui.clickNow(Gui.item(w, "Undo"));
        assertEquals("Amy", cell(t));
        Gui.clickNow(Gui.item(w, "Redo"));
        assertEquals("Zoe", cell(t));

        // Ctrl+Z and Ctrl+Y as pressed on the table: Ctrl goes down first, then the letter.
        key(t, KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK);
        key(t, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
        assertEquals("Amy", cell(t));
        key(t, KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK);
        key(t, KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK);
        assertEquals("Zoe", cell(t));

        // The undo of a removed row's edit fails, and later steps still restore their own values:
        // Amelia is committed as a double-clicked cell's editor does, with no key pressed on the table.
        type(t, 2, 0, "Carl");
        Gui.run(() -> t.changeSelection(2, 0, false, false));
        // Removes Cal's row, whose Carl edit is still on the undo list.
        Gui.clickNow(Gui.item(w, "Remove Entry"));
        // Queued with click and followed by settle, so the test thread is not blocked inside this
        // undo while it runs.
        Gui.click(Gui.item(w, "Undo"));
        Gui.settle();
        Gui.run(() -> t.setValueAt("Amelia", 0, 0));
        // This undo must take back only the Amelia edit and return row 0 to the Zoe it held
        // before.
        Gui.clickNow(Gui.item(w, "Undo"));
        assertEquals("Zoe", cell(t));
    }

    @Test
    void dockKeysPressedOnASelectedTextCellDockTheWindow() {
        ReportBuilderMain w = sheet();
        DataTable t = Gui.table(w);
        Gui.run(() -> {
            t.changeSelection(0, 0, false, false);
            t.requestFocusInWindow();
        });
        Gui.settle();
        // The usable screen area, which is what the expected docked bounds are worked out from.
        Rectangle s = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

        key(t, KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK);
        key(t, KeyEvent.VK_LEFT, InputEvent.CTRL_DOWN_MASK);
        // Ctrl+Left gives the left half: with a usable width of 1921, the window is 960 wide at
        // s.x.
        assertEquals(new Rectangle(s.x, s.y, s.width / 2, s.height), Gui.edt(w::getBounds));
        key(t, KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK);
        key(t, KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK);
        // The right half takes the rest of the width. With a width of 1921, it starts 960 to the
        // right and is 961 wide, so the two halves meet without a gap.
        assertEquals(new Rectangle(s.x + s.width / 2, s.y, s.width - s.width / 2, s.height), Gui.edt(w::getBounds));
    }

    /**
     * View > Filter: picks the value in the column's list and presses Apply Filter, or presses
     * Clear Filter when the value is null.
     */
    private static void filter(ReportBuilderMain w, String column, String value) {
        Gui.click(Gui.item(w, "Filter"));
        Gui.window(ReportFilterWindow.class);
        if (value == null) {
            Gui.press("Clear Filter");
        } else {
            // The value list is picked out by the titled border of its enclosing panel, whose
            // title is the column name.
            JList<?> list = Gui.waitFor(JList.class, l -> SwingUtilities.getAncestorOfClass(JPanel.class, l) instanceof JPanel p
                    && p.getBorder() instanceof TitledBorder b && column.equals(b.getTitle()));
            Gui.run(() -> list.setSelectedValue(value, false));
            Gui.press("Apply Filter");
        }
        // Waits until the filter window's action has been handled before the caller reads the
        // rows.
        Gui.settle();
    }

    private static List<Object> shownNames(DataTable t) {
        return Gui.edt(() -> {
            List<Object> names = new ArrayList<>();
            for (int r = 0; r < t.getRowCount(); r++) {
                // Each view row is mapped to its model row, and the name is read from model column
                // 0. This gives the names in the order the filter shows them, even while the Name
                // column is hidden from the view.
                names.add(t.getModel().getValueAt(t.convertRowIndexToModel(r), 0));
            }
            return names;
        });
    }

    @Test
    void filterAfterHidingAnEarlierColumnHidesRowsAgainAfterClearFilter() {
        ReportBuilderMain w = sheet();
        DataTable t = Gui.table(w);
        Gui.run(() -> t.changeSelection(0, 0, false, false));
        // Hides Name, so every view column now sits one place left of its model column; the filter
        // on Form must still pick the Form values.
        Gui.clickNow(Gui.item(w, "Hide Column(s)"));
        filter(w, "Form", "A");
        assertEquals(List.of("Amy", "Cal"), shownNames(t));

        // Clear Filter must show all three rows, and the next filter must take effect again.
        filter(w, "Form", null);
        assertEquals(List.of("Amy", "Ben", "Cal"), shownNames(t));

        filter(w, "Form", "B");
        assertEquals(List.of("Ben"), shownNames(t));
    }

    @Test
    void deleteColumnAfterHidingAnEarlierOneRemovesTheChosenColumn() {
        ReportBuilderMain w = sheet();
        DataTable t = Gui.table(w);
        Gui.run(() -> t.changeSelection(0, 0, false, false));
        Gui.clickNow(Gui.item(w, "Hide Column(s)"));
        // Form is now the first column shown.
        Gui.run(() -> t.changeSelection(0, 0, false, false));
        Gui.click(Gui.item(w, "Delete Column"));
        assertEquals("Are you sure that you want to delete the column Form?", Gui.message());
        Gui.press("OK");
        Gui.settle();

        // The sheet is saved, cleared with New and opened again, so the check covers the stored
        // columns and not only the table on screen.
        File f = Gui.file("edit/deleted.db");
        SaveOpenTest.saveAs(w, f);
        Gui.clickNow(Gui.item(w, "New"));
        SaveOpenTest.open(w, f);

        List<String> names = Gui.edt(() -> t.getFullColumnData().stream().map(c -> c.get("name")).toList());
        assertEquals(List.of("Name", "Target"), names);
        // Target has moved to model column 1 once Form is gone.
        assertEquals(List.of("Amy", "5"), Gui.edt(() -> List.of(t.getModel().getValueAt(0, 0), t.getModel().getValueAt(0, 1))));
    }

    @Test
    void undoAfterClearingABlockGivesEachCellItsOwnValueBack() {
        ReportBuilderMain w = sheet();
        DataTable t = Gui.table(w);
        Object[][] before = Gui.values(t);
        Gui.run(() -> {
            t.changeSelection(0, 0, false, false);
            // Extending to (1, 1) selects the 2 by 2 block of Name and Form in Amy's and Ben's
            // rows.
            t.changeSelection(1, 1, false, true);
        });
        key(t, KeyEvent.VK_DELETE, 0);
        // Four undos, one for each of the 2 × 2 cleared cells.
        for (int i = 0; i < 4; i++) {
            Gui.clickNow(Gui.item(w, "Undo"));
        }
        assertArrayEquals(before, Gui.values(t));
    }

    @Test
    void undoAfterNewLeavesTheNewSheetAlone() {
        ReportBuilderMain w = sheet();
        DataTable t = Gui.table(w);
        type(t, 0, 0, "Zoe");
        Gui.clickNow(Gui.item(w, "New"));
        Gui.column(w, "Name", "TEXT", "");
        Gui.clickNow(Gui.item(w, "Add New Entry"));
        Gui.clickNow(Gui.item(w, "Undo"));
        // Undo must not write the old sheet's Amy back into the new sheet, whose first cell stays
        // empty.
        assertNull(cell(t));
    }
}
