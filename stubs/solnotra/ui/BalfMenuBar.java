/*
 * Stand-in (in stubs/) for the maker's class solnotra.ui.BalfMenuBar.
 * A JMenuBar in the window's colours, with the nested Menu, MenuItem, CheckBoxMenuItem and
 * Separator that jbTAR builds its menus from. Because it is a real JMenuBar inside the window,
 * Swing fires the items' accelerators while the window has the focus.
 */
package solnotra.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class BalfMenuBar extends JMenuBar {

    private final Color text;
    private Color paneColour;

    /**
     * @param background    the bar's background
     * @param border        the line under the bar
     * @param text          the text colour of the menus on the bar
     * @param selection     the highlight of an open menu (not used: the look and feel paints it)
     * @param selectionText the text of an open menu (not used: the look and feel paints it)
     */
    public BalfMenuBar(Color background, Color border, Color text, Color selection, Color selectionText) {
        this.text = text;
        setOpaque(true);
        setBackground(background);
        setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, border));
    }

    /**
     * Adds a menu to the bar, in the bar's text colour.
     */
    @Override
    public JMenu add(JMenu menu) {
        menu.setForeground(text);
        return super.add(menu);
    }

    /**
     * Sets the colour of the border round the drop-down panes of the menus.
     */
    public void setPaneColour(Color colour) {
        this.paneColour = colour;
    }

    /**
     * Moves the menus into a plain JMenuBar (for the macOS screen menu bar) and returns it.
     * The menus leave this bar.
     */
    public JMenuBar toJMenuBar() {
        JMenuBar bar = new JMenuBar();
        for (Component c : getComponents()) {
            if (c instanceof JMenu) {
                c.setForeground(null);
                bar.add((JMenu) c);
            }
        }
        return bar;
    }

    /**
     * A menu: on the bar, or as a submenu of another menu.
     */
    public static class Menu extends JMenu {

        private final BalfMenuBar bar;

        public Menu(String text, BalfMenuBar bar) {
            super(text);
            this.bar = bar;
        }

        @Override
        public void setPopupMenuVisible(boolean visible) {
            if (visible && bar.paneColour != null) {
                getPopupMenu().setBorder(BorderFactory.createLineBorder(bar.paneColour));
            }
            super.setPopupMenuVisible(visible);
        }
    }

    /**
     * A menu item.
     */
    public static class MenuItem extends JMenuItem {

        public MenuItem(String text, BalfMenuBar bar) {
            super(text);
        }
    }

    /**
     * A menu item with a tick.
     */
    public static class CheckBoxMenuItem extends JCheckBoxMenuItem {

        public CheckBoxMenuItem(String text, BalfMenuBar bar) {
            super(text);
        }
    }

    /**
     * A separator line in a menu.
     */
    public static class Separator extends JPopupMenu.Separator {

        public Separator(BalfMenuBar bar) {
            super();
        }
    }
}
