/*
 * Stand-in (in stubs/) for the maker's class solnotra.ui.BalfContextMenu.
 * A JPopupMenu in the given colours, with the nested MenuItem and Separator that jbTAR adds to it.
 */
package solnotra.ui;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class BalfContextMenu extends JPopupMenu {

    private final Color background;
    private final Color foreground;

    /**
     * @param background the menu background
     * @param foreground the item text colour
     * @param hover      the colour of the item under the pointer (not used: the look and feel
     *                   paints the armed item)
     * @param border     the border colour
     */
    public BalfContextMenu(Color background, Color foreground, Color hover, Color border) {
        this.background = background;
        this.foreground = foreground;
        setBackground(background);
        setBorder(BorderFactory.createLineBorder(border));
    }

    /**
     * An item of a context menu, drawn in the menu's colours.
     */
    public static class MenuItem extends JMenuItem {

        public MenuItem(String text, BalfContextMenu menu) {
            super(text);
            setOpaque(true);
            setBackground(menu.background);
            setForeground(menu.foreground);
        }
    }

    /**
     * A separator line in a context menu.
     */
    public static class Separator extends JPopupMenu.Separator {

        public Separator(BalfContextMenu menu) {
            super();
        }
    }
}
