/*
 * Stand-in (in stubs/) for the maker's class solnotra.ui.BalfScrollbar.
 * A plain JScrollPane (the caller sets its view with setViewportView).
 */
package solnotra.ui;

import javax.swing.JScrollPane;

public class BalfScrollbar extends JScrollPane {

    public BalfScrollbar() {
        super();
    }
}
