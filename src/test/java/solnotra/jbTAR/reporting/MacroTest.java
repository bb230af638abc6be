/*
 * Runs ZPE macros on a report sheet through the Tools menu's macro editor and checks both the
 * sheet and the editor's output text. run() opens the editor, types the macro into its editable
 * text area, presses Run, collects the read-only output and closes the window. The tests cover
 * cell writes and reads, the row count and the window title, plus a macro that calls an unknown
 * method or passes a bad row.
 */
package solnotra.jbTAR.reporting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import solnotra.zpe.gui.ZPEMacroInterface;

/**
 * Tools > Open ZPE Macro Interface Editor: a macro run on the sheet's TableObject and WindowObject.
 */
class MacroTest {

    @AfterEach
    void close() {
        Gui.closeAll();
    }

    /**
     * The input is the editable text area and the output the read-only one. The window is disposed
     * after each run, so the next call waits for a new editor.
     */
    private static String run(ReportBuilderMain w, String macro) {
        Gui.click(Gui.item(w, "Open ZPE Macro Interface Editor"));
        ZPEMacroInterface macros = Gui.window(ZPEMacroInterface.class);
        JTextArea input = Gui.find(macros, JTextArea.class, JTextArea::isEditable);
        JTextArea output = Gui.find(macros, JTextArea.class, a -> !a.isEditable());
        Gui.type(input, macro);
        Gui.press("Run");
        String text = Gui.edt(output::getText);
        Gui.run(macros::dispose);
        return text;
    }

    @Test
    void macroReadsAndWritesTheSheetAndRenamesIt() {
        ReportBuilderMain w = Gui.open();
        Gui.column(w, "Name", "TEXT", "");
        Gui.column(w, "Form", "TEXT", "");
        Gui.rows(w, new Object[]{"Ben", "9A"}, new Object[]{null, "9B"});

        // Row 1 starts with a null Name. The output is expected to show each expression's value
        // after "-> ".
        String out = run(w, "table.set_cell(1, 0, \"Amy\")\ntable.get_cell(1, 0)\ntable.get_row_count()\nwindow.set_title(\"Year 9\")");

        assertEquals("Amy", Gui.edt(() -> Gui.table(w).getValueAt(1, 0)));
        assertEquals("Year 9", Gui.edt(() -> w.getTitleBar().getLabelText()));
        assertTrue(out.contains("-> Amy"), out);
        assertTrue(out.contains("-> " + Gui.edt(() -> Gui.table(w).getRowCount())), out);
    }

    @Test
    void unknownMethodOrBadRowChangesNothing() {
        ReportBuilderMain w = Gui.open();
        Gui.column(w, "Name", "TEXT", "");
        Gui.rows(w, new Object[]{"Ben"});

        String unknown = run(w, "table.set_cell(0, 0, \"Zed\")\ntable.nothing()");
        // The row is x, not a number, so the run must report an error while Ben's cell stays as it
        // was.
        String badRow = run(w, "table.set_cell(x, 0, \"Zed\")");

        assertTrue(unknown.contains("nothing"), unknown);
        assertTrue(badRow.contains("Error") || badRow.contains("error"), badRow);
        assertArrayEquals(new Object[]{"Ben"}, Gui.values(Gui.table(w))[0]);
    }
}
