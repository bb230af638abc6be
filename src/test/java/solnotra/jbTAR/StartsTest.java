/*
 * Checks the three ways the program starts, by calling jbTAR.main and then waiting for the window
 * each start should show. The helpers showing and waitFor look for showing windows of a given
 * class, and button searches a window's components for a button by its text. After each test,
 * close disposes every window, so the next test does not find windows left over from an earlier
 * start. The first-start test also deletes the settings folder, so that start runs with no
 * settings.
 */
package solnotra.jbTAR;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solnotra.jbTAR.reporting.ReportBuilderMain;
import solnotra.zpe.editor.ZPEEditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The starts: jbTAR (splash, then the start screen), jbTAR -r (also on a first start) and jbTAR -z.
 */
class StartsTest {

    /**
     * Runs on the event thread. Each test must begin with no windows, because showing and waitFor
     * look at every window in the process.
     */
    @AfterEach
    void close() throws Exception {
        // Disposed, never closed: the windows end the program when closed.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /**
     * The showing window of the type, or null.
     */
    private static <T extends Window> T showing(Class<T> type) throws Exception {
        // The scan runs on the event thread, so its result is passed out through an
        // AtomicReference. If several showing windows match, the one listed last is returned.
        AtomicReference<T> found = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    found.set(type.cast(w));
                }
            }
        });
        return found.get();
    }

    /**
     * Checks every 20 ms for up to 10 s, which is about 500 checks, and then fails the test with
     * the class name of the window it waited for.
     */
    private static <T extends Window> T waitFor(Class<T> type) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            T w = showing(type);
            if (w != null) {
                return w;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No window " + type.getSimpleName());
    }

    /**
     * A depth-first search that returns the first button whose text contains the given text,
     * searching inner containers before later siblings. It returns null when no button matches.
     */
    private static AbstractButton button(Container root, String text) {
        for (Component c : root.getComponents()) {
            if (c instanceof AbstractButton b && b.getText().contains(text)) {
                return b;
            }
            if (c instanceof Container inner && button(inner, text) != null) {
                return button(inner, text);
            }
        }
        return null;
    }

    @Test
    void plainStartShowsTheSplashThenTheStartScreenWhoseReportWriterOpensTheBuilder() throws Exception {
        // main runs on its own thread, so this thread can wait for the splash and time it while
        // the start goes on.
        Thread start = new Thread(() -> jbTAR.main(new String[0]));
        start.start();
        waitFor(SplashScreen.class);
        long shown = System.currentTimeMillis();
        // The start screen must not appear while the splash is still showing.
        assertNull(showing(StartScreen.class));
        while (showing(SplashScreen.class) != null) {
            Thread.sleep(20);
        }
        // The threshold of 1800 ms leaves 200 ms of slack below the 2 s named in the message.
        assertTrue(System.currentTimeMillis() - shown >= 1800, "splash shown for 2 s");
        start.join(5000);

        StartScreen screen = waitFor(StartScreen.class);
        AbstractButton reportWriter = button(screen.getContentPane(), "Use Report Writer");
        SwingUtilities.invokeAndWait(reportWriter::doClick);
        waitFor(ReportBuilderMain.class);
        // Opening the builder must dispose the start screen, not just hide it.
        assertFalse(screen.isDisplayable());
    }

    @Test
    void reportBuilderStartsOnAFirstStartWithoutSettings() throws Exception {
        Path folder = Path.of(jbTAR.INSTALL_PATH);
        if (Files.exists(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                // Reverse order puts every entry before the folder that holds it, so files are
                // deleted before their folders. Files.delete fails on a folder that is not empty.
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
        jbTAR.main(new String[]{"-r"});
        ReportBuilderMain w = waitFor(ReportBuilderMain.class);
        assertTrue(Files.isDirectory(folder));
        assertTrue(new File(jbTAR.INSTALL_PATH + "gui.properties").isFile());
        // Its first close keeps the window's place in the new settings folder.
        SwingUtilities.invokeAndWait(w::closeUp);
        assertTrue(solnotra.HelperFunctions.readProperties(jbTAR.INSTALL_PATH + "gui.properties").containsKey("WIDTH"));
    }

    @Test
    void zpeEditorStarts() throws Exception {
        // The -z start must show the script editor.
        jbTAR.main(new String[]{"-z"});
        assertTrue(waitFor(ZPEEditor.class).isShowing());
    }
}
