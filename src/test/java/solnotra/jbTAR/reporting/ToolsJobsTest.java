/*
 * Tests Edit > Find, hiding and unhiding columns, the two pronoun tools, the output viewer,
 * renaming through the title and the messages shown when a job has no selection. Most tests build
 * the sheet with SheetJobsTest.sheet and use its select, context and headers helpers. find opens
 * the Find dialog and fills it, and fill can refill the same dialog between presses. SHEET holds
 * the fixture's values, so tests can show that a job left the sheet unchanged.
 */
package solnotra.jbTAR.reporting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Edit > Find (Find Next, Replace, Replace All), Hide Column(s), the context menu's Hide column,
 * Unhide all Column(s), Tools > Useful tools, Help > Show Output Viewer and the title bar's rename.
 */
class ToolsJobsTest {

    /**
     * Same rows as the SheetJobsTest fixture.
     */
    private static final Object[][] SHEET = {{"Amy", "she", "Good"}, {"Ben", "he", "Poor"}, {"Cal", "they", "Good"}};

    @AfterEach
    void close() {
        Gui.closeAll();
    }

    /**
     * Opens Edit > Find and fills its Find and Replace with fields.
     */
    private static FindReplaceDialog find(ReportBuilderMain w, String search, String replace) {
        Gui.click(Gui.item(w, "Find"));
        FindReplaceDialog d = Gui.window(FindReplaceDialog.class);
        fill(d, search, replace);
        return d;
    }

    private static void fill(FindReplaceDialog d, String search, String replace) {
        // The first text field is taken as Find; the replacement field is the other one, told
        // apart by not being it.
        JTextField searchField = Gui.edt(() -> Gui.find(d, JTextField.class, f -> true));
        Gui.type(searchField, search);
        Gui.type(Gui.edt(() -> Gui.find(d, JTextField.class, f -> f != searchField)), replace);
    }

    private static void matchCase(FindReplaceDialog d, boolean on) {
        // The dialog's first check box is taken as Match Case.
        Gui.run(() -> Gui.find(d, JCheckBox.class, c -> true).setSelected(on));
    }

    /**
     * Presses a button whose action ends with a message, and returns the message.
     */
    private static String pressForMessage(String text) {
        Gui.click(Gui.waitFor(AbstractButton.class, b -> text.equals(b.getText())));
        String message = Gui.message();
        // OK closes the message, so the next step does not run while it is open.
        Gui.press("OK");
        return message;
    }

    private static String cell(DataTable t) {
        // Gives the selected cell as "row,col" for comparison with the expected positions.
        return Gui.edt(() -> t.getSelectedRow() + "," + t.getSelectedColumn());
    }

    private static void hide(ReportBuilderMain w, int col) {
        SheetJobsTest.select(Gui.table(w), 0, col);
        Gui.clickNow(Gui.item(w, "Hide Column(s)"));
    }

    private static void clickTitle(ReportBuilderMain w) {
        Gui.run(() -> {
            // The title label is found by matching the title bar's text, then sent a left click at
            // (5,5).
            JLabel label = Gui.find(w.getTitleBar(), JLabel.class, l -> l.getText().equals(w.getTitleBar().getLabelText()));
            label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
        });
        Gui.window(RenameReport.class);
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so a match at the very end still counts: "a x
        // b x" split on "x" gives 3 pieces, so 2 matches. The part is read as a regex.
        return text.split(part, -1).length - 1;
    }

    @Test
    void findNextWalksTheMatchesAndMatchCaseNarrowsThem() {
        ReportBuilderMain w = SheetJobsTest.sheet();
        DataTable t = Gui.table(w);
        FindReplaceDialog d = find(w, "HE", "");
        List<String> hits = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Gui.press("Find Next");
            hits.add(cell(t));
        }
        // HE matches she, he and they without regard to case, in row order down column 1.
        assertEquals(List.of("0,1", "1,1", "2,1"), hits);
        assertEquals("No more matches found.", pressForMessage("Find Next"));
        Gui.press("Find Next");
        // After the no-more-matches message, the next Find Next starts again at the first match.
        assertEquals("0,1", cell(t));
        matchCase(d, true);
        // With Match Case on, no cell holds an upper-case HE.
        assertEquals("No more matches found.", pressForMessage("Find Next"));
    }

    @Test
    void replaceAndReplaceAllWithAndWithoutMatchCase() {
        ReportBuilderMain w = SheetJobsTest.sheet();
        DataTable t = Gui.table(w);
        FindReplaceDialog d = find(w, "good", "Fine");
        SheetJobsTest.select(t, 0, 2);
        // Replace acts on the selected cell: good matches Good there without Match Case, giving
        // Fine.
        Gui.press("Replace");
        fill(d, "a", "4");
        matchCase(d, true);
        // With Match Case on only Cal has a lower-case a; without it only Amy's A is left, so each
        // pass reports 1.
        assertEquals("1 replacements made.", pressForMessage("Replace All"));
        matchCase(d, false);
        assertEquals("1 replacements made.", pressForMessage("Replace All"));
        assertArrayEquals(new Object[][]{{"4my", "she", "Fine"}, {"Ben", "he", "Poor"}, {"C4l", "they", "Good"}}, Gui.values(t));
    }

    @Test
    void emptyFindChangesAndSelectsNothing() {
        ReportBuilderMain w = SheetJobsTest.sheet();
        DataTable t = Gui.table(w);
        find(w, "", "X");
        SheetJobsTest.select(t, 1, 0);
        Gui.press("Find Next");
        // An empty search leaves the earlier selection at (1,0) in place.
        assertEquals("1,0", cell(t));
        Gui.press("Replace");
        Gui.click(Gui.waitFor(AbstractButton.class, b -> "Replace All".equals(b.getText())));
        Gui.settle();
        // Replace All is clicked without waiting for a message; the values must be untouched.
        assertArrayEquals(SHEET, Gui.values(t));
    }

    @Test
    void columnsAreHiddenFromTheMenuAndTheContextMenuAndUnhidden() {
        ReportBuilderMain w = SheetJobsTest.sheet();
        DataTable t = Gui.table(w);
        Gui.run(() -> {
            t.changeSelection(0, 1, false, false);
            // Extending the selection over columns 1 and 2 lets one Hide Column(s) hide both.
            t.changeSelection(0, 2, false, true);
        });
        Gui.clickNow(Gui.item(w, "Hide Column(s)"));
        assertEquals(List.of("Name"), SheetJobsTest.headers(t));
        Gui.clickNow(Gui.item(w, "Unhide all Column(s)"));
        assertEquals(List.of("Name", "Pronoun", "Effort"), SheetJobsTest.headers(t));
        SheetJobsTest.select(t, 0, 1);
        SheetJobsTest.context(t, 0, 1, "Hide column");
        assertEquals(List.of("Name", "Effort"), SheetJobsTest.headers(t));
        Gui.clickNow(Gui.item(w, "Unhide all Column(s)"));
        assertEquals(List.of("Name", "Pronoun", "Effort"), SheetJobsTest.headers(t));
        assertArrayEquals(SHEET, Gui.values(t));
    }

    @Test
    void everyHiddenColumnComesBackOnceInItsPlace() {
        ReportBuilderMain w = SheetJobsTest.sheet();
        DataTable t = Gui.table(w);
        List<String> all = List.of("Name", "Pronoun", "Effort");
        // Two columns hidden one after the other from the same place.
        hide(w, 1);
        // After Pronoun is hidden, Effort moves into view column 1, so the second hide removes
        // Effort.
        hide(w, 1);
        Gui.clickNow(Gui.item(w, "Unhide all Column(s)"));
        assertEquals(all, SheetJobsTest.headers(t));
        // The first and the last.
        hide(w, 0);
        // With Name hidden, view column 1 is Effort, the last column.
        hide(w, 1);
        Gui.clickNow(Gui.item(w, "Unhide all Column(s)"));
        assertEquals(all, SheetJobsTest.headers(t));
        // The context menu hides the column right-clicked, not the one selected before.
        SheetJobsTest.select(t, 0, 0);
        SheetJobsTest.context(t, 0, 2, "Hide column");
        assertEquals(List.of("Name", "Pronoun"), SheetJobsTest.headers(t));
        // A column inserted while one is hidden.
        SheetJobsTest.insert(w, "Target", "TEXT");
        Gui.clickNow(Gui.item(w, "Unhide all Column(s)"));
        // Effort comes back before the inserted Target column, and the column data counts 4
        // columns, not a duplicate.
        assertEquals(List.of("Name", "Pronoun", "Effort", "Target"), SheetJobsTest.headers(t));
        assertEquals(4, Gui.edt(() -> t.getColumnData().size()));
        // After Sheet > Delete Column, which keeps the column in the model.
        SheetJobsTest.select(t, 0, 0);
        Gui.click(Gui.item(w, "Delete Column"));
        Gui.press("OK");
        hide(w, 1);
        Gui.clickNow(Gui.item(w, "Unhide all Column(s)"));
        // The deleted Name column does not come back with Unhide all Column(s).
        assertEquals(List.of("Pronoun", "Effort", "Target"), SheetJobsTest.headers(t));
    }

    @Test
    void usefulToolsConvertSexAndSubjectPronouns() {
        ReportBuilderMain w = Gui.open();
        Gui.column(w, "Pronoun", "TEXT", "");
        // M and female are converted; They, x and the null cell are meant to show which values the
        // tools leave alone.
        Gui.rows(w, new Object[]{"M"}, new Object[]{"female"}, new Object[]{"They"}, new Object[]{"x"}, new Object[]{null});
        DataTable t = Gui.table(w);
        SheetJobsTest.select(t, 0, 0);
        Gui.clickNow(Gui.item(w, "Convert sex to pronoun"));
        assertEquals(Arrays.asList("he", "she", "They", "x", null), Arrays.stream(Gui.values(t)).map(r -> r[0]).toList());
        Gui.clickNow(Gui.item(w, "Convert subject pronoun to object pronoun"));
        // he becomes him, she her, and They becomes the lower-case them.
        assertEquals(Arrays.asList("him", "her", "them", "x", null), Arrays.stream(Gui.values(t)).map(r -> r[0]).toList());
    }

    @Test
    void outputViewerShowsWhatTheProgramPrints() {
        ReportBuilderMain w = Gui.open();
        // Printed before the viewer exists, so the viewer must show output printed before it
        // opens.
        System.out.println("Printed before the viewer");
        Gui.click(Gui.item(w, "Show Output Viewer"));
        JTextArea area = Gui.waitFor(JTextArea.class, a -> a.getText().contains("Printed before the viewer"));
        System.out.println("Printed while it is open");
        Gui.settle();
        assertTrue(Gui.edt(area::getText).contains("Printed while it is open"));
        // Opened again, it shows each line as often as the first line.
        Gui.run(() -> Gui.window(OutputViewer.class).dispose());
        Gui.click(Gui.item(w, "Show Output Viewer"));
        String text = Gui.edt(Gui.waitFor(JTextArea.class, a -> a.getText().contains("Printed while"))::getText);
        // Reopening must not repeat lines: each line appears as often as the first one.
        assertEquals(count(text, "Printed before the viewer"), count(text, "Printed while it is open"));
    }

    @Test
    void clickingTheTitleRenamesTheSheet() {
        ReportBuilderMain w = Gui.open();
        clickTitle(w);
        // Spaces typed around the name are trimmed in the title, giving Year 9.
        Gui.type(Gui.waitFor(JTextField.class, f -> "Untitled".equals(f.getText())), " Year 9 ");
        Gui.press("OK");
        assertEquals("Year 9", Gui.edt(() -> w.getTitleBar().getLabelText()));
        clickTitle(w);
        Gui.press("Cancel");
        Gui.settle();
        // Cancel leaves the title as it was.
        assertEquals("Year 9", Gui.edt(() -> w.getTitleBar().getLabelText()));
    }

    @Test
    void jobsOnTheSelectedColumnAskForOneWhenNoneIsSelected() {
        ReportBuilderMain w = SheetJobsTest.sheet();
        Gui.run(() -> Gui.table(w).clearSelection());
        for (String item : List.of("Convert sex to pronoun", "Convert subject pronoun to object pronoun", "Delete Column")) {
            // Each job is expected to show the same message and change nothing.
            Gui.click(Gui.item(w, item));
            assertEquals("No column selected.", Gui.message());
            Gui.press("OK");
        }
        assertArrayEquals(SHEET, Gui.values(Gui.table(w)));
    }

    @Test
    void lineAWorkerPrintsAsTheOutputViewerOpensIsShownOnce() {
        ReportBuilderMain w = Gui.open();
        System.out.println("Printed before the worker");
        JMenuItem show = Gui.item(w, "Show Output Viewer");
        // Opening the viewer and the worker's print run in one event-thread task, so the line is
        // printed while the viewer is still being set up; join waits for it.
        Gui.edt(() -> {
            show.doClick();
            Thread worker = new Thread(() -> System.out.println("Printed by a worker"));
            worker.start();
            worker.join();
            return null;
        });
        Gui.settle();
        String text = Gui.edt(Gui.waitFor(JTextArea.class, a -> a.getText().contains("Printed by a worker"))::getText);
        // The worker's line must appear exactly as often as the line printed before, not twice.
        assertEquals(count(text, "Printed before the worker"), count(text, "Printed by a worker"));
    }

    @Test
    void rowChartWithNoRowSelectedAsksForOne() {
        ReportBuilderMain w = SheetJobsTest.sheet();
        Gui.run(() -> Gui.table(w).clearSelection());
        Gui.click(Gui.item(w, "Generate Chart on Row Data"));
        // The column dialog still opens first; the missing row is reported only after OK.
        Gui.window(ColumnSelectionDialog.class);
        Gui.press("OK");
        assertEquals("Select a row before trying to generate a chart", Gui.message());
        Gui.press("OK");
    }
}
