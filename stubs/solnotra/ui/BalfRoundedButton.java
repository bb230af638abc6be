/*
 * Stand-in (in stubs/) for the maker's class solnotra.ui.BalfRoundedButton.
 * A plain JButton; the corner radius is accepted and kept but the button is drawn by the
 * look and feel.
 */
package solnotra.ui;

import javax.swing.JButton;

public class BalfRoundedButton extends JButton {

    private final int radius;

    /**
     * @param text   the button text
     * @param radius the corner radius asked for (-1 for the default)
     */
    public BalfRoundedButton(String text, int radius) {
        super(text);
        this.radius = radius;
    }

    public int getRadius() {
        return radius;
    }
}
