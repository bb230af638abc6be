/*
 * Stand-in (in stubs/) for the maker's class solnotra.ui.BalfLabel.
 * A JLabel with the given text colour.
 */
package solnotra.ui;

import java.awt.Color;

import javax.swing.JLabel;

public class BalfLabel extends JLabel {

    public BalfLabel(String text, Color foreground) {
        super(text);
        setForeground(foreground);
    }
}
