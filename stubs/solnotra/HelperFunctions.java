/*
 * Stand-in (in stubs/) for the maker's library class solnotra.HelperFunctions.
 * Here it gives the few helpers the program calls: OS check, the per-user data folder,
 * number parsing, reading and writing text files, classpath resources, properties files,
 * and opening a web page in the system browser.
 */
package solnotra;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Properties;

/**
 * General helpers shared by the maker's programs.
 */
public class HelperFunctions {

    /**
     * @return True when running on macOS.
     */
    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    /**
     * Gives the folder where an application keeps its data, under the user's home folder:
     * AppData/Roaming on Windows, Library/Application Support on macOS, .local/share elsewhere.
     *
     * @param subPath  The application's folder inside that location, for example "maker/app".
     * @param fallback The folder to use when user.home is not set.
     * @return The folder (it is not created here).
     */
    public static File getAppDataDirectory(String subPath, String fallback) {
        String home = System.getProperty("user.home");
        if (home == null || home.isBlank()) {
            return new File(fallback);
        }
        Path homePath = Paths.get(home).toAbsolutePath().normalize();
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        Path base;
        if (os.contains("win")) {
            base = homePath.resolve("AppData").resolve("Roaming");
        } else if (os.contains("mac")) {
            base = homePath.resolve("Library").resolve("Application Support");
        } else {
            base = homePath.resolve(".local").resolve("share");
        }
        return base.resolve(subPath).toFile();
    }

    /**
     * Reads a whole number, ignoring surrounding spaces.
     *
     * @return The number, or 0 when the text is null or not a whole number.
     */
    public static int stringToInteger(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Reads a text file as UTF-8.
     */
    public static String readFileAsString(String path) throws IOException {
        return readFileAsString(path, "UTF-8");
    }

    /**
     * Reads a text file in the given character set, for example "utf-8".
     */
    public static String readFileAsString(String path, String charset) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), Charset.forName(charset));
    }

    /**
     * Reads a classpath resource as UTF-8 text.
     *
     * @param name The resource name, for example "/files/demoConfig.config".
     * @throws IOException If the resource is missing or cannot be read.
     */
    public static String getResource(String name) throws IOException {
        try (InputStream in = HelperFunctions.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new FileNotFoundException("Resource not found: " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads a properties file; a missing file gives empty properties.
     */
    public static Properties readProperties(String path) throws IOException {
        Properties properties = new Properties();
        Path p = Paths.get(path);
        if (Files.exists(p)) {
            try (InputStream in = Files.newInputStream(p)) {
                properties.load(in);
            }
        }
        return properties;
    }

    /**
     * Writes text to a file as UTF-8, creating the file if needed.
     *
     * @param append True to add to the end of the file, false to replace its content.
     */
    public static void writeFile(String path, String text, boolean append) throws IOException {
        StandardOpenOption mode = append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING;
        Files.writeString(Paths.get(path), text, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, mode);
    }

    /**
     * Opens a web page in the system browser: Desktop BROWSE where supported, otherwise xdg-open.
     */
    public static void openWebsite(String url) throws URISyntaxException, IOException {
        URI uri = new URI(url);
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(uri);
        } else {
            new ProcessBuilder("xdg-open", uri.toString()).start();
        }
    }
}
