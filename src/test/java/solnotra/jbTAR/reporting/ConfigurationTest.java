/*
 * Drives the report builder through its menus to import and export column configurations, with
 * file choices and dialogs handled by the Gui helper. Each test then reads back the table's column
 * data on the event thread. It compares each column's name, type and data, and the items of any
 * dropdown, with the JSON it came from. The same checks cover the demo config, the nested and
 * string forms of column data, and a malformed file. Other tests check the recent-files list after
 * a restart and a lower-case MAP type reopened from a saved file. closeAll runs after each test,
 * so every test opens its own window.
 */
package solnotra.jbTAR.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solnotra.jbTAR.jbTAR;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.table.TableCellEditor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * File > Import > Import Columns from Configuration File, File > Export > Export Columns to
 * Configuration File, Help > Save demo config and Recent files after a restart.
 */
class ConfigurationTest {

    /**
     * The items are not in alphabetical order, so the dropdown checks below can tell the JSON
     * order from a sorted one.
     */
    private static final String LIST = "[\"they\",\"she\",\"he\"]";
    /**
     * The second value holds escaped quotes and a non-ASCII letter, so a round trip must keep both
     * exactly.
     */
    private static final String MAP = "{\"Poor\":\"${Name} must try.\",\"Good\":\"${Name} said \\\"yes\\\" – très bien.\"}";

    @AfterEach
    void close() {
        Gui.closeAll();
    }

    private static void importConfig(ReportBuilderMain w, File f) {
        Gui.click(Gui.item(w, "Import Columns from Configuration File"));
        Gui.choose(f);
        Gui.settle();
    }

    /**
     * Gives one entry per column, in sheet order: the value stored under key in that column's data
     * map.
     */
    private static List<String> columns(ReportBuilderMain w, String key) {
        return Gui.edt(() -> Gui.table(w).getColumnData().stream().map(c -> c.get(key)).toList());
    }

    /**
     * The items that the column's dropdown offers, in its order (none for a text column).
     */
    private static List<String> items(ReportBuilderMain w, int column) {
        return Gui.edt(() -> {
            TableCellEditor editor = Gui.table(w).getColumnModel().getColumn(column).getCellEditor();
            List<String> items = new ArrayList<>();
            if (editor instanceof DefaultCellEditor d && d.getComponent() instanceof JComboBox<?> box) {
                for (int i = 0; i < box.getItemCount(); i++) {
                    items.add(String.valueOf(box.getItemAt(i)));
                }
            }
            return items;
        });
    }

    @Test
    void demoConfigImportsAsItsColumnsAndTemplate() {
        ReportBuilderMain w = Gui.open();
        File demo = Gui.file("config/demo.json");
        Gui.click(Gui.item(w, "Save demo config"));
        // The chooser's name has no extension: ".json" is added.
        Gui.choose(new File("target/config/demo"));
        Gui.settle();
        assertTrue(demo.isFile());

        importConfig(w, demo);
        // The demo defines five columns, and the import also loads its report template.
        assertEquals(List.of("Forename", "Surname", "Pronoun", "Effort", "Target"), columns(w, "name"));
        assertEquals(List.of("TEXT", "TEXT", "LIST", "MAP", "TEXT"), columns(w, "type"));
        assertEquals(List.of("he", "she", "they"), items(w, 2));
        assertEquals(List.of("Excellent", "Good", "Poor"), items(w, 3));
        assertEquals("${Effort} ${!Pronoun} is working towards a target of ${Target}.", w.template);
    }

    @Test
    void exportedColumnsImportBackTheSame() {
        ReportBuilderMain w = Gui.open();
        Gui.column(w, "Name", "TEXT", "");
        Gui.column(w, "Pronoun", "LIST", LIST);
        Gui.column(w, "Effort", "MAP", MAP);
        File f = Gui.file("config/export.json");
        Gui.click(Gui.item(w, "Export Columns to Configuration File"));
        Gui.choose(new File("target/config/export"));
        Gui.press("OK");
        Gui.settle();

        // New empties the sheet, so the import below is checked against no columns at all.
        Gui.clickNow(Gui.item(w, "New"));
        importConfig(w, f);
        assertEquals(List.of("Name", "Pronoun", "Effort"), columns(w, "name"));
        assertEquals(List.of("TEXT", "LIST", "MAP"), columns(w, "type"));
        // The TEXT column had empty data and comes back as "". The LIST and MAP data come back as
        // the same JSON text.
        assertEquals(List.of("", LIST, MAP), columns(w, "data"));
        // The dropdowns keep the JSON order of list items and map keys, not a sorted order.
        assertEquals(List.of("they", "she", "he"), items(w, 1));
        assertEquals(List.of("Poor", "Good"), items(w, 2));
    }

    @Test
    void nestedAndStringDataImportTheSame() throws IOException {
        File nested = Gui.file("config/nested.json");
        // The nested form gives column data as a real JSON array or object.
        Files.writeString(nested.toPath(), "{\"columns\": ["
                + "{\"name\": \"Name\", \"type\": \"TEXT\"},"
                + "{\"name\": \"Pronoun\", \"type\": \"LIST\", \"data\": [\"they\", \"she\", \"he\"]},"
                + "{\"name\": \"Effort\", \"type\": \"MAP\", \"data\": " + MAP + "}],"
                + "\"report\": \"${Effort}\"}");
        File string = Gui.file("config/string.json");
        // The string form gives the same data as a quoted JSON string, and gives the Name column
        // an explicit null.
        Files.writeString(string.toPath(), "{\"columns\": ["
                + "{\"name\": \"Name\", \"type\": \"TEXT\", \"data\": null},"
                + "{\"name\": \"Pronoun\", \"type\": \"LIST\", \"data\": " + quote(LIST) + "},"
                + "{\"name\": \"Effort\", \"type\": \"MAP\", \"data\": " + quote(MAP) + "}],"
                + "\"report\": \"${Effort}\"}");

        ReportBuilderMain w = Gui.open();
        for (File f : new File[]{nested, string}) {
            Gui.clickNow(Gui.item(w, "New"));
            importConfig(w, f);
            assertEquals(List.of("Name", "Pronoun", "Effort"), columns(w, "name"), f.getName());
            assertEquals(List.of("TEXT", "LIST", "MAP"), columns(w, "type"), f.getName());
            // The sublist skips the Name column, because its data is absent in one file and null
            // in the other.
            assertEquals(List.of(LIST, MAP), columns(w, "data").subList(1, 3), f.getName());
            assertEquals(List.of("they", "she", "he"), items(w, 1), f.getName());
            assertEquals(List.of("Poor", "Good"), items(w, 2), f.getName());
            assertEquals("${Effort}", w.template, f.getName());
        }
    }

    @Test
    void malformedConfigurationIsReportedAndAddsNothing() throws IOException {
        File bad = Gui.file("config/bad.json");
        // The text stops before the closing bracket of the array and the closing brace of the
        // object.
        Files.writeString(bad.toPath(), "{\"columns\": [{\"name\": \"Name\", \"type\": \"TEXT\"}");
        ReportBuilderMain w = Gui.open();
        Gui.click(Gui.item(w, "Import Columns from Configuration File"));
        Gui.choose(bad);
        assertTrue(Gui.message().startsWith("Malformed JSON"), Gui.message());
        Gui.press("OK");
        Gui.settle();
        // A failed import must add no columns.
        assertEquals(List.of(), columns(w, "name"));
    }

    @Test
    void recentFilesListTheLastSavedOrOpenedNewestFirstAfterRestart() {
        // Deleting the props file makes the recent-files list start empty.
        new File(jbTAR.INSTALL_PATH + "jbtar.props").delete();
        File a = Gui.file("config/a.db");
        File b = Gui.file("config/b.db");
        ReportBuilderMain w = Gui.open();
        Gui.column(w, "Name", "TEXT", "");
        Gui.rows(w, new Object[]{"Amy"});
        SaveOpenTest.saveAs(w, a);
        SaveOpenTest.saveAs(w, b);
        // Opening a again after saving b should move a ahead of b, with a listed only once.
        SaveOpenTest.open(w, a);

        Gui.closeAll();
        // The second window must read the recent files back from what the first one stored.
        ReportBuilderMain again = Gui.open(true);
        List<String> recent = Gui.edt(() -> java.util.Arrays.stream(again.recentFiles.getMenuComponents())
                .map(c -> ((javax.swing.JMenuItem) c).getText()).toList());
        assertEquals(List.of(a.getAbsolutePath(), b.getAbsolutePath()), recent);
    }

    @Test
    void lowerCaseMapColumnOpensFromItsSavedFile() throws IOException {
        File config = Gui.file("config/lower.json");
        // The type is given in lower case as "map", not "MAP".
        Files.writeString(config.toPath(), "{\"columns\": [{\"name\": \"Name\", \"type\": \"TEXT\"},"
                + "{\"name\": \"Effort\", \"type\": \"map\", \"data\": " + MAP + "}]}");
        File f = Gui.file("config/lower.db");
        ReportBuilderMain w = Gui.open();
        importConfig(w, config);
        Gui.rows(w, new Object[]{"Amy", "Good"});
        SaveOpenTest.saveAs(w, f);
        Gui.clickNow(Gui.item(w, "New"));
        // Reopens the file through the recent-files menu item, whose text is the file's absolute
        // path.
        Gui.clickNow(Gui.item(w, f.getAbsolutePath()));

        assertEquals(List.of("Name", "Effort"), columns(w, "name"));
        assertEquals(List.of("Amy", "Good"), List.of(Gui.entries(w)[0]));
    }

    /**
     * Backslashes are doubled before quotes are escaped. In the other order, the backslashes added
     * before the quotes would be doubled too. For example, ["a"] becomes "[\"a\"]".
     */
    private static String quote(String json) {
        return "\"" + json.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
