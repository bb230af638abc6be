package solnotra.jbTAR.reporting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFileChooser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * File > Import > Import Data from CSV and File > Export > Export Data to CSV.
 */
class CsvTest {

    @AfterEach
    void close() {
        Gui.closeAll();
    }

    private static ReportBuilderMain sheet() {
        ReportBuilderMain w = Gui.open();
        Gui.column(w, "Name", "TEXT", "");
        Gui.column(w, "Pronoun", "LIST", "[\"he\",\"she\",\"they\"]");
        Gui.column(w, "Comment", "TEXT", "");
        return w;
    }

    /**
     * The sheet's entries as the user sees them: an empty cell shows as "", trailing blank rows are
     * not entries.
     */
    private static Object[][] entries(ReportBuilderMain w) {
        Object[][] v = Gui.entries(w);
        Object[][] shown = new Object[v.length][];
        for (int r = 0; r < v.length; r++) {
            shown[r] = new Object[v[r].length];
            for (int c = 0; c < v[r].length; c++) {
                // A null cell and an empty string both show as "", so Ben's missing pronoun
                // compares equal once the import reads it back as an empty field.
                shown[r][c] = v[r][c] == null ? "" : v[r][c].toString();
            }
        }
        return shown;
    }

    @Test
    void exportedEntriesImportBackUnchanged() {
        // Each value needs CSV quoting to survive the round trip: a comma, doubled quotes, a null
        // cell and a line break inside one field.
        Object[][] pupils = {
                {"Amy", "she", "Good, but \"late\""},
                {"Ben", null, "Fine"},
                {"Cal", "they", "Line one\nline two"}};
        ReportBuilderMain w = sheet();
        Gui.rows(w, pupils);
        File f = Gui.file("csv/round.csv");

        Gui.click(Gui.item(w, "Export Data to CSV"));
        // Export ends on an option pane, and its OK must be pressed before the sheet is changed
        // again.
        Gui.choose(f);
        Gui.press("OK");
        Gui.settle();

        // The sheet is changed before the import, so only the file can bring the entries back.
        Gui.rows(w, new Object[]{"Xav", "he", "x"}, new Object[]{"Yan", "he", "y"});
        Gui.click(Gui.item(w, "Import Data from CSV"));
        Gui.choose(f);
        Gui.settle();

        assertArrayEquals(new Object[][]{
                {"Amy", "she", "Good, but \"late\""},
                {"Ben", "", "Fine"},
                {"Cal", "they", "Line one\nline two"}}, entries(w));
    }

    @Test
    void csvTextIsReadByItsQuoteLineEndAndBlankLineRules() {
        // CRLF and lone CR end a line; a blank line is no row; a quoted field keeps its commas,
        // line breaks and doubled quotes; an empty field (also a trailing one) is kept.
        assertEquals(List.of(
                        List.of("Amy", "she", "Good"),
                        List.of("Ben", "", "Fine"),
                        List.of("Cal", "they", "Line one\r\nline two"),
                        List.of("Dee", "a, \"b\"", ""),
                        List.of("Eve", "x")),
                HelperFunctions.parseCSV("Amy,she,Good\r\nBen,,Fine\r\n\r\n"
                        + "Cal,they,\"Line one\r\nline two\"\r\nDee,\"a, \"\"b\"\"\",\rEve,x"));
        // Leading blank lines ("\n", then "\r\n") and trailing ones give no rows, so only "one" is
        // left.
        assertEquals(List.of(List.of("one")), HelperFunctions.parseCSV("\n\r\none\n\n"));
    }

    @Test
    void cancelImportsNothing() throws Exception {
        ReportBuilderMain w = sheet();
        Gui.rows(w, new Object[]{"Amy", "she", "Good"});
        File f = Gui.file("csv/cancelled.csv");
        Files.writeString(f.toPath(), "Zed,he,Poor\n");

        // The user picks the file in the chooser, then changes their mind.
        Gui.click(Gui.item(w, "Import Data from CSV"));
        // The chooser is answered by hand, not with Gui.choose, which would approve the selection.
        JFileChooser chooser = Gui.waitFor(JFileChooser.class, c -> true);
        Gui.run(() -> {
            chooser.setSelectedFile(f);
            chooser.cancelSelection();
        });
        Gui.settle();

        assertArrayEquals(new Object[][]{{"Amy", "she", "Good"}}, entries(w));
    }

    @Test
    void cellsPastTheLastColumnAreDroppedAndTheImportGoesOn() throws Exception {
        ReportBuilderMain w = sheet();
        File f = Gui.file("csv/wide.csv");
        // The first line has four cells for three columns. Ben's line must still be imported after
        // the extra cell is dropped.
        Files.writeString(f.toPath(), "Amy,she,Good,extra\nBen,he,Fine\n");
        Gui.click(Gui.item(w, "Import Data from CSV"));
        Gui.choose(f);
        Gui.settle();

        assertArrayEquals(new Object[][]{{"Amy", "she", "Good"}, {"Ben", "he", "Fine"}}, entries(w));
    }
}
