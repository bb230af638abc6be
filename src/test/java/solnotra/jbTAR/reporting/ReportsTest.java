/*
 * Checks the report features on a four-column pupil sheet built by sheet(), whose Effort column
 * maps each value to a sentence with placeholders. w.template is set directly on the window. The
 * tests run the template editor, Generate List of Reports, Mail Merge and Pupil View through menu
 * items and title-bar buttons. They answer the file choosers and modal messages through Gui, and
 * read the Word files written with Apache POI. fresh() removes earlier output first, so each check
 * sees only the file or folder written by that run.
 */
package solnotra.jbTAR.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import solnotra.ui.BalfTitleBar;

/**
 * Report Template Editor, Generate List of Reports, Mail Merge Reports and Pupil View.
 */
class ReportsTest {

    /**
     * The report expected for Amy. Good maps to "${Forename} works hard; ${?Pronoun} can be
     * proud.", and ${?Pronoun} gives "she" as stored. In the template, ${!Pronoun} gives "She"
     * with a capital, so the report reads "... proud. She should keep going."
     */
    private static final String AMY = "Amy works hard; she can be proud. She should keep going.";
    /**
     * Poor maps to "${Forename} must try harder.", and ${!Pronoun} turns he into He.
     */
    private static final String BEN = "Ben must try harder. He should keep going.";
    private static final String CAL = "Cal works hard; they can be proud. They should keep going.";

    @AfterEach
    void close() {
        Gui.closeAll();
    }

    private static ReportBuilderMain sheet() {
        ReportBuilderMain w = Gui.open();
        Gui.column(w, "Forename", "TEXT", "");
        Gui.column(w, "Surname", "TEXT", "");
        Gui.column(w, "Pronoun", "LIST", "[\"he\",\"she\",\"they\"]");
        // The MAP data is a JSON object from each Effort value to the text it stands for; the
        // cells below use only its keys Good and Poor.
        Gui.column(w, "Effort", "MAP", "{\"Good\" : \"${Forename} works hard; ${?Pronoun} can be proud.\","
                + " \"Poor\" : \"${Forename} must try harder.\"}");
        Gui.rows(w, new Object[]{"Amy", "Ross", "she", "Good"}, new Object[]{"Ben", "Shaw", "he", "Poor"},
                new Object[]{"Cal", "Tait", "they", "Good"});
        // Set on the field itself, so no editor window is involved.
        w.template = "${Effort} ${!Pronoun} should keep going.";
        return w;
    }

    /** Runs Generate List of Reports with the offered columns into the file and reads its rows. */
    private static List<List<String>> listOfReports(ReportBuilderMain w, String name) throws Exception {
        File f = fresh(name);
        Gui.click(Gui.item(w, "Generate List of Reports"));
        Gui.choose(f);
        // clickButton is used rather than Gui.press, because OK opens a modal message. Gui.press
        // waits for doClick on the event thread and would be held until that message closed.
        clickButton("OK");
        assertEquals("Exported to Word successfully!", Gui.message());
        Gui.press("OK");
        Gui.settle();
        return wordRows(f);
    }

    /** Runs Mail Merge Reports with the template into the folder and lists the files written. */
    private static List<String> merge(ReportBuilderMain w, File template, File dir) {
        // The template chooser comes first and the folder chooser second. The listing is sorted so
        // the result does not depend on how the file system orders it.
        dir.mkdirs();
        Gui.click(Gui.item(w, "Mail Merge Reports"));
        Gui.choose(template);
        Gui.choose(dir);
        Gui.settle();
        return Arrays.stream(dir.list()).sorted().toList();
    }

    private static File fresh(String path) {
        File f = new File("target/reports/" + path);
        f.getParentFile().mkdirs();
        if (f.isDirectory()) {
            // A folder's files are removed first, because File.delete does not remove a folder
            // that still holds files.
            Arrays.stream(f.listFiles()).forEach(File::delete);
        }
        f.delete();
        return f;
    }

    /**
     * Finds a title-bar button by its tooltip text, or null if none is showing.
     */
    private static BalfTitleBar.rightPanelButton titleButton(ReportBuilderMain w, String tip) {
        return Gui.edt(() -> Gui.find(w, BalfTitleBar.rightPanelButton.class, b -> tip.equals(b.getToolTipText())));
    }

    /**
     * Clicks the showing button without waiting, for buttons that open a modal message.
     */
    private static void clickButton(String text) {
        Gui.click(Gui.waitFor(AbstractButton.class, b -> text.equals(b.getText())));
    }

    private static String editorText() {
        // Reads the first text area of the showing template editor, waiting up to ten seconds for
        // the editor to appear.
        return Gui.edt(() -> Gui.find(Gui.window(ReportTemplateEditor.class), JTextArea.class, a -> true).getText());
    }

    @Test
    void templateEditorInsertsPlaceholdersAndSaveKeepsTheTemplate() {
        ReportBuilderMain w = sheet();
        w.template = "Report: ";
        Gui.click(titleButton(w, "Open template editor"));
        ReportTemplateEditor editor = Gui.window(ReportTemplateEditor.class);
        JTextArea area = Gui.edt(() -> Gui.find(editor, JTextArea.class, a -> true));
        JList<?> columns = Gui.edt(() -> Gui.find(editor, JList.class, l -> true));
        Gui.run(() -> {
            // The caret goes to the end, so the inserted placeholder follows "Report: ".
            area.setCaretPosition(area.getText().length());
            columns.setSelectedValue("Effort", false);
            // A click count of 2 makes this a double-click on the selected Effort entry, which
            // inserts ${Effort} at the caret.
            columns.dispatchEvent(new MouseEvent(columns, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    5, 5, 2, false, MouseEvent.BUTTON1));
        });
        assertEquals("Report: ${Effort}", editorText());
        clickButton("Save");
        assertEquals("Saved.", Gui.message());
        Gui.press("OK");
        Gui.settle();
        // The window's template changes only once Save has been pressed.
        assertEquals("Report: ${Effort}", w.template);

        // The menu item opens the editor on the saved template; closing it without Save keeps it.
        Gui.click(Gui.item(w, "Open Report Template Editor"));
        assertEquals("Report: ${Effort}", editorText());
        // Closing the editor without Save leaves the saved template as it was.
        Gui.run(() -> Gui.window(ReportTemplateEditor.class).dispose());
        assertEquals("Report: ${Effort}", w.template);
    }

    private static List<List<String>> wordRows(File f) throws Exception {
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(f))) {
            List<List<String>> rows = new ArrayList<>();
            for (XWPFTableRow row : doc.getTables().get(0).getRows()) {
                // The Word table has one row more than the sheet's entries; empty rows are skipped.
                List<String> cells = row.getTableCells().stream().map(XWPFTableCell::getText).toList();
                if (cells.stream().anyMatch(c -> !c.isEmpty())) {
                    rows.add(cells);
                }
            }
            return rows;
        }
    }

    @Test
    void listOfReportsHoldsTheChosenColumnsAndEachReport() throws Exception {
        ReportBuilderMain w = sheet();
        File f = fresh("list.docx");
        Gui.click(Gui.item(w, "Generate List of Reports"));
        // The path is given without .docx, and the result is read from list.docx, so the extension
        // is expected to be added.
        Gui.choose(new File("target/reports/list"));
        JCheckBox surname = Gui.waitFor(JCheckBox.class, c -> "Surname".equals(c.getText()));
        // With Surname unticked, each row holds only the forename and the report.
        Gui.run(() -> surname.setSelected(false));
        clickButton("OK");
        assertEquals("Exported to Word successfully!", Gui.message());
        Gui.press("OK");
        Gui.settle();

        assertEquals(List.of(List.of("Amy", AMY), List.of("Ben", BEN), List.of("Cal", CAL)), wordRows(f));

        // The title bar's button asks the same; Cancel in the column choice writes nothing.
        File none = fresh("none.docx");
        Gui.click(titleButton(w, "Generate Reports"));
        Gui.choose(none);
        // Cancelling the column choice ends with a message, and no file is written.
        clickButton("Cancel");
        assertEquals("No columns were picked.", Gui.message());
        Gui.press("OK");
        assertFalse(none.exists());
    }

    @Test
    void mailMergeWritesOneFilledDocumentPerPupil() throws Exception {
        ReportBuilderMain w = sheet();
        File template = fresh("merge.docx");
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(template)) {
            // Placeholders go in two paragraphs and in a table cell, so the merge must fill in
            // both body text and tables.
            doc.createParagraph().createRun().setText("Report for ${Forename} ${Surname} (${Pronoun})");
            doc.createParagraph().createRun().setText("${Effort}");
            doc.createTable(1, 1).getRow(0).getCell(0).setText("Effort: ${Effort}");
            doc.write(out);
        }
        File dir = fresh("merged");

        // Each file is named from the first two columns' values, Forename then Surname.
        assertEquals(List.of("Amy Ross.docx", "Ben Shaw.docx", "Cal Tait.docx"), merge(w, template, dir));
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(new File(dir, "Amy Ross.docx")))) {
            assertEquals(List.of("Report for Amy Ross (she)", "Amy works hard; she can be proud."),
                    doc.getParagraphs().stream().map(XWPFParagraph::getText).filter(t -> !t.isEmpty()).toList());
            assertEquals("Effort: Amy works hard; she can be proud.", doc.getTables().get(0).getRow(0).getCell(0).getText());
        }
    }

    @Test
    void pupilViewMovesBetweenPupilsAndItsEditsReachTheTable() {
        ReportBuilderMain w = sheet();
        DataTable t = Gui.table(w);
        Gui.run(() -> t.changeSelection(0, 0, false, false));
        Gui.click(Gui.item(w, "Open Pupil View"));
        PupilViewDialog view = Gui.window(PupilViewDialog.class);
        // The dialog's fields are found by the values they show for Amy, since the test has no
        // other handle on them.
        JTextField surname = Gui.edt(() -> Gui.find(view, JTextField.class, f -> "Ross".equals(f.getText())));
        JComboBox<?> effort = Gui.edt(() -> Gui.find(view, JComboBox.class, c -> "Good".equals(c.getSelectedItem())));
        assertEquals(AMY, Gui.edt(() -> view.reportView.getText()));

        Gui.press("Next");
        assertEquals("Shaw", Gui.edt(surname::getText));
        assertEquals(BEN, Gui.edt(() -> view.reportView.getText()));
        // Edits in the view are expected to reach the table's row 1 straight away, with no save
        // step.
        Gui.run(() -> {
            surname.setText("Shore");
            effort.setSelectedItem("Good");
        });
        assertEquals(List.of("Ben", "Shore", "he", "Good"), Gui.edt(() -> List.of(t.getValueAt(1, 0), t.getValueAt(1, 1), t.getValueAt(1, 2), t.getValueAt(1, 3))));

        Gui.press("Previous");
        assertEquals("Ross", Gui.edt(surname::getText));
        assertEquals(AMY, Gui.edt(() -> view.reportView.getText()));
        Gui.press("Next");
        assertEquals("Shore", Gui.edt(surname::getText));
        // Ben's report is built again from the Good effort written above, with he and He from his
        // pronoun.
        assertEquals("Ben works hard; he can be proud. He should keep going.", Gui.edt(() -> view.reportView.getText()));
    }

    @Test
    void closingTheColumnChoiceWritesNoListAndBlankRowsLeaveNoGaps() throws Exception {
        ReportBuilderMain w = sheet();
        File none = fresh("closed.docx");
        Gui.click(Gui.item(w, "Generate List of Reports"));
        Gui.choose(none);
        ColumnSelectionDialog d = Gui.window(ColumnSelectionDialog.class);
        // Closing the dialog from its window, with no button pressed, counts as picking no
        // columns.
        Gui.run(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
        assertEquals("No columns were picked.", Gui.message());
        Gui.press("OK");
        assertFalse(none.exists());

        // Two blank entries before Ben and Cal.
        Gui.rows(w, new Object[]{"Amy", "Ross", "she", "Good"}, new Object[4], new Object[4],
                new Object[]{"Ben", "Shaw", "he", "Poor"}, new Object[]{"Cal", "Tait", "they", "Good"});
        // The blank entries leave no empty rows between Ben and Cal, and Surname is ticked this
        // time, so each row has three cells.
        assertEquals(List.of(List.of("Amy", "Ross", AMY), List.of("Ben", "Shaw", BEN), List.of("Cal", "Tait", CAL)), listOfReports(w, "gaps.docx"));

        // Sorted by a click on the Forename header, the blank entries come first.
        Gui.run(() -> Gui.table(w).getRowSorter().toggleSortOrder(0));
        assertEquals(List.of(List.of("Amy", "Ross", AMY), List.of("Ben", "Shaw", BEN), List.of("Cal", "Tait", CAL)), listOfReports(w, "sorted.docx"));
    }

    @Test
    void mailMergeKeepsEachFileInTheFolderAndApart() throws Exception {
        ReportBuilderMain w = sheet();
        DataTable t = Gui.table(w);
        Gui.run(() -> {
            // The slash in Ben/Bo must not end up in a file name, and row 2 now repeats Amy Ross.
            t.setValueAt("Ben/Bo", 1, 0);
            t.setValueAt("Amy", 2, 0);
            t.setValueAt("Ross", 2, 1);
        });
        // A hidden column is left out of the merge.
        SheetJobsTest.select(t, 0, 3);
        Gui.clickNow(Gui.item(w, "Hide Column(s)"));
        File template = fresh("names.docx");
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(template)) {
            doc.createParagraph().createRun().setText("${Pronoun}");
            doc.write(out);
        }
        File dir = fresh("names");
        // "Amy Ross (2).docx" sorts first because a space comes before "." in character order. The
        // repeated name gets the " (2)" suffix instead of overwriting the first file.
        assertEquals(List.of("Amy Ross (2).docx", "Amy Ross.docx", "Ben_Bo Shaw.docx"), merge(w, template, dir));
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(new File(dir, "Amy Ross (2).docx")))) {
            // The suffixed file belongs to row 2, whose pronoun is they.
            assertEquals("they", doc.getParagraphs().get(0).getText());
        }

        // With only the Forename shown, "Report" stands in for the second value.
        for (int i = 0; i < 2; i++) {
            // Hiding view column 1 twice removes Surname and then Pronoun, leaving only Forename
            // shown.
            SheetJobsTest.select(t, 0, 1);
            Gui.clickNow(Gui.item(w, "Hide Column(s)"));
        }
        assertEquals(List.of("Amy Report (2).docx", "Amy Report.docx", "Ben_Bo Report.docx"), merge(w, template, fresh("one")));
    }

    @Test
    void pupilViewKeepsAValueThatIsNotAmongTheItems() {
        ReportBuilderMain w = sheet();
        DataTable t = Gui.table(w);
        Gui.run(() -> {
            // xe is not one of the Pronoun list's items.
            t.setValueAt("xe", 1, 2);
            t.changeSelection(0, 0, false, false);
        });
        Gui.click(Gui.item(w, "Open Pupil View"));
        PupilViewDialog view = Gui.window(PupilViewDialog.class);
        JComboBox<?> pronoun = Gui.edt(() -> Gui.find(view, JComboBox.class, c -> "she".equals(c.getSelectedItem())));
        Gui.press("Next");
        // A value outside the items shows as no selection in the combo box.
        assertEquals(null, Gui.edt(pronoun::getSelectedItem));
        Gui.run(() -> Gui.find(view, JTextField.class, f -> "Shaw".equals(f.getText())).setText("Shore"));
        // Editing another field must not write the combo box's empty selection back; xe stays in
        // the table.
        assertEquals(List.of("Shore", "xe"), Gui.edt(() -> Arrays.asList(t.getValueAt(1, 1), t.getValueAt(1, 2))));
    }
}
