/*
 * Stand-in (in stubs/) for the maker's class solnotra.ui.BalfPanel.
 * A plain JPanel.
 */
package solnotra.ui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class BalfPanel extends JPanel {

    public BalfPanel() {
        super();
    }

    public BalfPanel(LayoutManager layout) {
        super(layout);
    }
}
