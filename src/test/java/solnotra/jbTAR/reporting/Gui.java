package solnotra.jbTAR.reporting;

import solnotra.jbTAR.jbTAR;
import solnotra.ui.BalfLafManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the program's windows from a test the way a user does: menu items are clicked on the
 * event thread, and the file choosers and option panes they open are answered from the test thread.
 */
final class Gui {

    private Gui() {
    }

    /**
     * Runs the code on the event thread and returns its result.
     */
    static <T> T edt(Callable<T> code) {
        // A lambda cannot assign to locals, so the result and the failure leave the event thread
        // through these holders.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        try {
            // Must not be called on the event thread: invokeAndWait throws an Error there, and the
            // catch below does not take it.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(code.call());
                } catch (Exception e) {
                    // Any Exception from the code, checked or not, is kept and rethrown on the
                    // calling thread with the original as its cause.
                    failure.set(e);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (failure.get() != null) {
            throw new IllegalStateException(failure.get());
        }
        return result.get();
    }

    static void run(Runnable code) {
        edt(() -> {
            code.run();
            return null;
        });
    }

    /**
     * Opens the report builder as `jbTAR -r` does, after the settings of earlier tests are gone
     * (keepSettings keeps them, for a restart).
     */
    static ReportBuilderMain open(boolean keepSettings) {
        // The install folder is made before the window opens; mkdirs does nothing if it already
        // exists.
        new File(jbTAR.INSTALL_PATH).mkdirs();
        if (!keepSettings) {
            // Removing the saved settings and switching dark mode off keeps one test's look and
            // settings from reaching the next.
            new File(jbTAR.INSTALL_PATH + "gui.properties").delete();
            BalfLafManager.getInstance().toggleDarkMode(false);
        }
        return edt(() -> {
            ReportBuilderMain window = new ReportBuilderMain();
            window.setVisible(true);
            return window;
        });
    }

    static ReportBuilderMain open() {
        return open(false);
    }

    /**
     * Closes every window that a test left open.
     */
    static void closeAll() {
        run(() -> {
            // getWindows also lists dialogs and owned windows, so choosers and panes left open are
            // disposed too.
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    static DataTable table(ReportBuilderMain window) {
        return find(window, DataTable.class, t -> true);
    }

    /**
     * Adds a column as the column dialogs and the configuration import do.
     */
    static void column(ReportBuilderMain window, String name, String type, String data) {
        DataTable table = table(window);
        run(() -> {
            HashMap<String, String> c = new HashMap<>();
            // The id is the lower-cased name with spaces removed: "Pupil Name" gives "pupilname".
            c.put("id", name.toLowerCase().replace(" ", ""));
            c.put("name", name);
            c.put("type", type);
            c.put("data", data);
            // One past the current column count, so the third column added gets "3".
            c.put("display_order", "" + (table.getColumnData().size() + 1));
            table.addColumnData(c);
        });
    }

    /**
     * Fills the sheet's first rows with the values, adding entries as Sheet > Add New Entry does.
     */
    static void rows(ReportBuilderMain window, Object[]... rows) {
        DataTable table = table(window);
        JMenuItem add = item(window, "Add New Entry");
        run(() -> {
            for (int r = 0; r < rows.length; r++) {
                // Entries are added only until row r exists. Rows already there are reused, and
                // only the cells given are overwritten.
                while (table.getRowCount() <= r) {
                    add.doClick();
                }
                for (int c = 0; c < rows[r].length; c++) {
                    // A null value is set as null, leaving the cell empty.
                    table.setValueAt(rows[r][c], r, c);
                }
            }
        });
    }

    /**
     * A file under target/ for the test to write: its folder made, the file itself gone.
     */
    static File file(String path) {
        File f = new File("target/" + path);
        // The parent folder always exists here because the path starts with target/.
        f.getParentFile().mkdirs();
        // Deleting first means the test only sees what this run writes; deleting a missing file
        // returns false and changes nothing.
        f.delete();
        return f;
    }

    /**
     * The sheet's entries: its rows less the blank rows at the end.
     */
    static Object[][] entries(ReportBuilderMain window) {
        DataTable table = table(window);
        Object[][] v = values(table);
        return edt(() -> {
            int n = v.length;
            // Only blank rows at the end are dropped. A blank row between entries stays in the
            // result.
            while (n > 0 && table.rowIsBlank(n - 1)) {
                n--;
            }
            // If every row is blank, n is 0 and an empty array is returned.
            return Arrays.copyOf(v, n);
        });
    }

    static Object[][] values(DataTable table) {
        return edt(() -> {
            Object[][] v = new Object[table.getRowCount()][table.getColumnCount()];
            for (int r = 0; r < v.length; r++) {
                for (int c = 0; c < v[r].length; c++) {
                    v[r][c] = table.getValueAt(r, c);
                }
            }
            return v;
        });
    }

    /**
     * The menu item of that text in the window's menu bar.
     */
    static JMenuItem item(ReportBuilderMain window, String text) {
        JMenuItem item = edt(() -> findItem(window.getMenu(), text));
        if (item == null) {
            throw new AssertionError("No menu item " + text);
        }
        return item;
    }

    private static JMenuItem findItem(MenuElement element, String text) {
        // A JMenu is also a JMenuItem, so menus are left out and a menu's own title never matches.
        if (element instanceof JMenuItem item && !(element instanceof JMenu) && text.equals(item.getText())) {
            return item;
        }
        // Both the sub-elements and, for a menu, its components are searched, with duplicates
        // skipped so no item is walked twice.
        List<MenuElement> children = new ArrayList<>(List.of(element.getSubElements()));
        if (element instanceof JMenu menu) {
            for (Component c : menu.getMenuComponents()) {
                if (c instanceof MenuElement m && !children.contains(m)) {
                    children.add(m);
                }
            }
        }
        for (MenuElement child : children) {
            JMenuItem found = findItem(child, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Clicks the button or menu item later on the event thread, so a modal window it opens can
     * be answered from the test.
     */
    static void click(AbstractButton button) {
        // invokeLater returns at once. A modal window opened by the click would otherwise block
        // the test until it closed.
        SwingUtilities.invokeLater(button::doClick);
    }

    static void clickNow(AbstractButton button) {
        run(button::doClick);
    }

    /**
     * Waits up to ten seconds for a showing component of the type that passes the test.
     */
    static <T extends Component> T waitFor(Class<T> type, Predicate<T> test) {
        // Polls every 50 ms, and each look runs on the event thread.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            T found = edt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing()) {
                        T t = find(w, type, test);
                        if (t != null) {
                            return t;
                        }
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            pause(50);
        }
        throw new AssertionError("Nothing showing of " + type.getSimpleName());
    }

    static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
        // Only a showing component matches, so children of a hidden container never do.
        if (type.isInstance(root) && root.isShowing() && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container c) {
            for (Component child : c.getComponents()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends Window> T window(Class<T> type) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            pause(50);
        }
        throw new AssertionError("No window " + type.getSimpleName());
    }

    /**
     * Answers the file chooser that is showing with the file.
     */
    static void choose(File file) {
        // If several choosers are showing, the first one found is answered.
        JFileChooser chooser = waitFor(JFileChooser.class, c -> true);
        run(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    static void cancelChooser() {
        JFileChooser chooser = waitFor(JFileChooser.class, c -> true);
        run(chooser::cancelSelection);
    }

    /**
     * Presses the showing button of that text (an option pane's OK, a dialog's Save ...).
     */
    static void press(String text) {
        AbstractButton button = waitFor(AbstractButton.class, b -> text.equals(b.getText()));
        // Waits until the click's handler returns, so a button that opens a modal window blocks
        // here; use click for those.
        run(button::doClick);
    }

    /**
     * Types into the showing option pane's input field and presses OK.
     */
    static void answer(String text) {
        // Only a pane holding a text field matches, so a plain message pane showing at the same
        // time is passed over.
        JOptionPane pane = waitFor(JOptionPane.class, p -> find(p, JTextField.class, f -> true) != null);
        run(() -> find(pane, JTextField.class, f -> true).setText(text));
        press("OK");
    }

    /**
     * The message of the option pane that is showing.
     */
    static String message() {
        // valueOf turns a non-string message into its toString, and a null message into "null".
        return String.valueOf(waitFor(JOptionPane.class, p -> true).getMessage());
    }

    static void type(JTextComponent field, String text) {
        run(() -> field.setText(text));
    }

    /**
     * Lets the event thread finish what is queued.
     */
    static void settle() {
        // The first call drains what is queued now. The pause lets timers and other threads queue
        // more, and the second call drains that.
        edt(() -> null);
        pause(100);
        edt(() -> null);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
