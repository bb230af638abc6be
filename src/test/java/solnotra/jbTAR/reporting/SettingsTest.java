/*
 * Tests that the window's bounds, maximised state, dark mode, row and column highlights and Use
 * Simple UI survive a restart by way of gui.properties in the install path. Each test changes
 * settings through the menus, calls restart to close the window as the title bar does and open a
 * fresh one, then checks the new window. After each test, close removes the file and returns to
 * light mode, so no saved setting reaches the next test.
 */
package solnotra.jbTAR.reporting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solnotra.jbTAR.jbTAR;
import solnotra.ui.BalfLafManager;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Settings kept in gui.properties: the window's place and size, View > Dark Mode, Show Row
 * Selection, Show Column Selection and Use Simple UI.
 */
class SettingsTest {

    /**
     * Table background expected in dark mode, checked both right after the toggle and again after
     * a restart.
     */
    private static final Color DARK = Color.decode("#282D37");

    @AfterEach
    void close() {
        Gui.closeAll();
        // Deleting the saved file makes the next test open with default settings rather than those
        // this test saved.
        new File(jbTAR.INSTALL_PATH + "gui.properties").delete();
        // The look-and-feel manager is a shared instance, so dark mode would otherwise stay on for
        // later tests in the same run.
        BalfLafManager.getInstance().toggleDarkMode(false);
    }

    /**
     * Closes the window as its title bar's close does (without ending the program) and starts
     * the report builder again, as a new run that begins in light mode.
     */
    private static ReportBuilderMain restart(ReportBuilderMain w) {
        // Closing through closeUp rather than only disposing is what lets the window's settings be
        // written before the new window reads them.
        Gui.run(w::closeUp);
        Gui.closeAll();
        // Light mode is set before opening, so a dark table after the restart can come only from
        // the saved setting.
        BalfLafManager.getInstance().toggleDarkMode(false);
        return Gui.open(true);
    }

    private static boolean ticked(ReportBuilderMain w, String item) {
        JMenuItem menuItem = Gui.item(w, item);
        // The tick state is read on the event thread because Gui.edt returns its value from there.
        return Gui.edt(menuItem::isSelected);
    }

    @Test
    void darkModeAndSelectionHighlightsAreKept() {
        ReportBuilderMain w = Gui.open();
        Gui.clickNow(Gui.item(w, "Dark Mode"));
        assertEquals(DARK, Gui.edt(() -> Gui.table(w).getBackground()));
        Gui.clickNow(Gui.item(w, "Show Row Selection"));
        Gui.clickNow(Gui.item(w, "Show Column Selection"));

        ReportBuilderMain again = restart(w);
        DataTable t = Gui.table(again);
        assertTrue(ticked(again, "Dark Mode"));
        assertEquals(DARK, Gui.edt(t::getBackground));
        assertTrue(ticked(again, "Show Row Selection"));
        assertTrue(ticked(again, "Show Column Selection"));
        // Besides the ticked menu items, the table's own rowHighlight and columnHighlight flags
        // must both be on.
        assertTrue(Gui.edt(() -> t.rowHighlight && t.columnHighlight));
    }

    @Test
    void windowOpensWhereAndAsLargeAsItWasClosed() throws IOException {
        ReportBuilderMain w = Gui.open();
        // A place and size chosen away from the screen's maximum bounds, so the check after the
        // restart cannot pass by being maximised.
        Rectangle place = new Rectangle(40, 60, 700, 520);
        Gui.run(() -> w.setBounds(place));
        ReportBuilderMain again = restart(w);
        assertEquals(place, Gui.edt(again::getBounds));

        // Maximised with the title bar's button, it opens filling the screen, and closed so
        // again, it is still kept as maximised.
        Gui.clickNow(Gui.waitFor(AbstractButton.class, b -> "Maximise".equals(b.getToolTipText())));
        ReportBuilderMain third = restart(again);
        // A maximised window is expected to cover the screen less any taskbars, which is what
        // getMaximumWindowBounds reports.
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        assertEquals(screen, Gui.edt(third::getBounds));
        Gui.run(third::closeUp);
        Properties kept = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(jbTAR.INSTALL_PATH, "gui.properties"))) {
            kept.load(in);
        }
        // The file is read directly to show the closed window was saved with MAXIMISED set to
        // true.
        assertEquals("true", kept.getProperty("MAXIMISED"));
    }

    @Test
    void simpleUiAfterRestartIsAPlainWindowThatSavesAndOpens() {
        ReportBuilderMain w = Gui.open();
        assertTrue(Gui.edt(w::isUndecorated));
        Gui.click(Gui.item(w, "Use Simple UI"));
        // The choice only takes effect on the next start, so the window stays undecorated until
        // restart.
        assertEquals("This will happen on the next start.", Gui.message());
        Gui.press("OK");

        ReportBuilderMain again = restart(w);
        assertFalse(Gui.edt(again::isUndecorated));
        // In simple UI the custom title bar is not shown at all.
        assertFalse(Gui.edt(() -> again.getTitleBar().isShowing()));
        assertTrue(ticked(again, "Use Simple UI"));

        File f = Gui.file("settings/simple.db");
        Gui.column(again, "Name", "TEXT", "");
        Gui.column(again, "Pronoun", "LIST", "[\"he\",\"she\"]");
        Gui.rows(again, new Object[]{"Amy", "she"}, new Object[]{"Ben", "he"});
        SaveOpenTest.saveAs(again, f);
        Gui.clickNow(Gui.item(again, "New"));
        // New leaves a sheet with no columns, so the values checked next can only have come from
        // opening the file.
        assertEquals(0, Gui.edt(() -> Gui.table(again).getColumnCount()));
        SaveOpenTest.open(again, f);
        assertArrayEquals(new Object[][]{{"Amy", "she"}, {"Ben", "he"}}, Gui.values(Gui.table(again)));
    }
}
