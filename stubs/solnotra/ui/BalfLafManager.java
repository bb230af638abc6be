/*
 * Stand-in (in stubs/) for the maker's class solnotra.ui.BalfLafManager.
 * Holds the dark mode switch of the application and tells the registered listeners when it
 * changes. It does not change the look and feel itself: each listener (the DataTable) recolours
 * its own component.
 */
package solnotra.ui;

import java.util.ArrayList;
import java.util.List;

public class BalfLafManager {

    /**
     * Told whether dark mode is now on.
     */
    public interface DarkModeListener {
        void darkModeChanged(boolean enabled);
    }

    private static final BalfLafManager INSTANCE = new BalfLafManager();

    private final List<DarkModeListener> listeners = new ArrayList<>();
    private boolean darkMode = false;

    private BalfLafManager() {
    }

    public static BalfLafManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers a listener. A listener added while dark mode is on hears that at once.
     */
    public void addListener(DarkModeListener listener) {
        listeners.add(listener);
        if (darkMode) {
            listener.darkModeChanged(true);
        }
    }

    /**
     * Switches dark mode on or off and tells every listener.
     */
    public void toggleDarkMode(boolean enabled) {
        darkMode = enabled;
        for (DarkModeListener listener : new ArrayList<>(listeners)) {
            listener.darkModeChanged(enabled);
        }
    }

    public boolean isDarkModeEnabled() {
        return darkMode;
    }
}
