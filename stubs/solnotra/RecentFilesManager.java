/*
 * Stand-in (in stubs/) for the maker's library class solnotra.RecentFilesManager.
 * Here it keeps a short list of recently used file paths, newest first, and stores it as a
 * properties file so the list survives a restart.
 */
package solnotra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The recently used files of an application.
 */
public class RecentFilesManager {

    private static final int MAX_FILES = 10;
    private static final String KEY = "RECENT_FILE_";

    private final Path file;
    private final String appName;
    private final List<String> recentFiles = new ArrayList<>();

    /**
     * Loads the list from the file; a missing or unreadable file gives an empty list.
     *
     * @param file    The file the list is stored in.
     * @param appName The application name, written as the file's comment.
     */
    public RecentFilesManager(String file, String appName) {
        this.file = Paths.get(file);
        this.appName = appName;
        if (Files.exists(this.file)) {
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(this.file)) {
                properties.load(in);
            } catch (IOException e) {
                System.err.println("Could not read the recent files list: " + e.getMessage());
            }
            for (int i = 0; i < MAX_FILES && properties.containsKey(KEY + i); i++) {
                recentFiles.add(properties.getProperty(KEY + i));
            }
        }
    }

    /**
     * @return A copy of the list, newest first.
     */
    public List<String> getRecentFiles() {
        return new ArrayList<>(recentFiles);
    }

    /**
     * Puts a path at the top of the list (moving it if it is already there), drops the oldest
     * beyond the limit, and stores the list.
     */
    public void addRecentFile(String path) {
        recentFiles.remove(path);
        recentFiles.add(0, path);
        while (recentFiles.size() > MAX_FILES) {
            recentFiles.remove(recentFiles.size() - 1);
        }
        save();
    }

    private void save() {
        Properties properties = new Properties();
        for (int i = 0; i < recentFiles.size(); i++) {
            properties.setProperty(KEY + i, recentFiles.get(i));
        }
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            try (OutputStream out = Files.newOutputStream(file)) {
                properties.store(out, "Recent files of " + appName);
            }
        } catch (IOException e) {
            System.err.println("Could not save the recent files list: " + e.getMessage());
        }
    }
}
