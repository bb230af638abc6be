package solnotra.jbTAR;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

/**
 * Watches the folder of the open file and prints a line, which the Output Viewer shows, each time
 * that file changes on disk.
 */
public class FileWatcherThread extends Thread {

    /**
     * One save usually raises several events in a row; they are gathered for this long and
     * reported as one change.
     */
    private static final long SETTLE_MILLIS = 300;

    /**
     * The folder that the WatchService is registered on; events name entries inside it.
     */
    private final Path folder;
    private final String file;
    private final Path fileName;

    public FileWatcherThread(Path folder, String file) {
        super("File watcher: " + file);
        this.folder = folder;
        this.file = file;
        // Events name an entry relative to the watched folder, so only the last part of file is
        // compared.
        this.fileName = Paths.get(file).getFileName();
        // A daemon thread never keeps the program running after its windows have closed.
        setDaemon(true);
    }

    @Override
    public void run() {
        try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
            // Programs that save through a temporary file replace the file, which shows as a
            // create rather than a modify.
            folder.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);

            while (!isInterrupted()) {
                // Blocks until a key has events; an interrupt ends the wait with
                // InterruptedException and so ends the thread.
                WatchKey key = watcher.take();
                boolean changed = concernsFile(key);
                // The key's events are read before the reset, and the key queues no further events
                // until it is reset.
                if (!key.reset()) {
                    // The folder is gone, so nothing more can be watched.
                    break;
                }

                if (changed) {
                    Thread.sleep(SETTLE_MILLIS);
                    WatchKey more;
                    // Events queued during the pause are emptied and their keys reset without
                    // being reported, so a save that raises several events prints one line.
                    while ((more = watcher.poll()) != null) {
                        concernsFile(more);
                        more.reset();
                    }
                    System.out.println("The open file " + file + " has been changed on disk.");
                }
            }
        } catch (InterruptedException | ClosedWatchServiceException e) {
            // Stopped on purpose: end quietly.
        } catch (IOException e) {
            System.out.println("Could not watch " + folder + " for changes: " + e.getMessage());
        }
    }

    /**
     * Takes the events of a key and tells whether any of them is about the watched file.
     */
    private boolean concernsFile(WatchKey key) {
        boolean found = false;
        for (WatchEvent<?> event : key.pollEvents()) {
            // An OVERFLOW event means events were lost and names no entry, so it never counts as a
            // change.
            if (event.kind() != StandardWatchEventKinds.OVERFLOW && fileName.equals(event.context())) {
                found = true;
            }
        }
        return found;
    }
}
