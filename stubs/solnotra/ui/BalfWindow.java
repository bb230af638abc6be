/*
 * Stand-in (in stubs/) for the maker's class solnotra.ui.BalfWindow.
 * A JFrame that, after initialise(), is undecorated and draws its own frame:
 *
 *   outer panel (BorderLayout, a thin border in the border colour; dragging it resizes)
 *     NORTH  : header = title bar (BalfTitleBar) above the menu bar (setMenu)
 *     CENTER : the content pane (BorderLayout), which getContentPane() returns and add() fills
 *     SOUTH  : footer (getFooter(): text on the left, status on the right)
 *
 * Without initialise() the window keeps the system frame, the content pane is the whole window
 * and setMenu uses setJMenuBar. The title bar and footer then exist but are not shown.
 */
package solnotra.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class BalfWindow extends JFrame {

    private static final int EDGE = 4;
    private static final Dimension DEFAULT_SIZE = new Dimension(800, 600);
    private static final Dimension MINIMUM_SIZE = new Dimension(300, 200);

    private final Color borderColour;
    private final JPanel content;
    private final BalfTitleBar titleBar;
    private final Footer footer;

    private boolean initialised = false;
    private JPanel header;
    private BalfMenuBar menu;

    private Rectangle storedBounds;
    private boolean storedMaximised;

    /**
     * @param title           the window title (task bar)
     * @param cornerRadius    the corner rounding asked for (not drawn: the window is square)
     * @param titleBarColour  the colour of the title bar, menu bar and footer
     * @param borderColour    the colour of the window border
     * @param textColour      the colour of the title bar and footer text
     */
    public BalfWindow(String title, int cornerRadius, Color titleBarColour, Color borderColour, Color textColour) {
        super(title);
        this.borderColour = borderColour;

        content = new JPanel(new BorderLayout());
        content.setPreferredSize(DEFAULT_SIZE);
        setContentPane(content);

        titleBar = new BalfTitleBar(titleBarColour, textColour);
        titleBar.setMaximiseButtonListener(e -> toggleMaximised());
        titleBar.setCloseListener(e -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)));
        footer = new Footer(titleBarColour, textColour);
    }

    /**
     * Makes the window undecorated and puts the title bar, the border and the footer round the
     * content pane. Call it before the window is shown.
     */
    public void initialise() {
        if (initialised) {
            return;
        }
        initialised = true;
        setUndecorated(true);

        JPanel outer = new JPanel(new BorderLayout());
        outer.setBackground(borderColour);
        outer.setBorder(BorderFactory.createMatteBorder(EDGE, EDGE, EDGE, EDGE, borderColour));

        header = new JPanel(new BorderLayout());
        header.add(titleBar, BorderLayout.NORTH);
        if (menu != null) {
            header.add(menu, BorderLayout.CENTER);
        }
        outer.add(header, BorderLayout.NORTH);
        outer.add(content, BorderLayout.CENTER);
        outer.add(footer, BorderLayout.SOUTH);
        installResizing(outer);

        super.setContentPane(outer);
    }

    /**
     * The content pane: the area between the header and the footer (the whole window in the
     * plain mode). It has a BorderLayout.
     */
    @Override
    public Container getContentPane() {
        return content != null ? content : super.getContentPane();
    }

    /**
     * Sets the menu bar, replacing the one set before: under the title bar once initialised,
     * otherwise in the system frame's place.
     */
    public void setMenu(BalfMenuBar menuBar) {
        if (initialised) {
            if (menu != null) {
                header.remove(menu);
            }
            header.add(menuBar, BorderLayout.CENTER);
            header.revalidate();
            header.repaint();
        } else {
            setJMenuBar(menuBar);
        }
        menu = menuBar;
    }

    public BalfMenuBar getMenu() {
        return menu;
    }

    /**
     * Sets the text of the title bar's label.
     */
    public void setTitleBarText(String text) {
        titleBar.setLabelText(text);
    }

    /**
     * The title bar. It exists, and holds the label text, even when it is not shown.
     */
    public BalfTitleBar getTitleBar() {
        return titleBar;
    }

    /**
     * The footer. It exists even when it is not shown.
     */
    public Footer getFooter() {
        return footer;
    }

    /**
     * Applies the window place and size stored as HEIGHT, WIDTH, XPOS, YPOS and MAXIMISED. The
     * stored place is also kept through the next pack(). A place off every screen is moved to
     * the middle of the screen.
     */
    public void readStandardProperties(Properties properties) {
        int width = intProperty(properties, "WIDTH");
        int height = intProperty(properties, "HEIGHT");
        if (width <= 0 || height <= 0) {
            return;
        }
        Rectangle bounds = new Rectangle(intProperty(properties, "XPOS"), intProperty(properties, "YPOS"), width, height);
        Rectangle screen = screenContaining(bounds);
        if (screen == null) {
            screen = usableScreenArea();
            bounds.width = Math.min(bounds.width, screen.width);
            bounds.height = Math.min(bounds.height, screen.height);
            bounds.x = screen.x + (screen.width - bounds.width) / 2;
            bounds.y = screen.y + (screen.height - bounds.height) / 2;
        }
        storedBounds = bounds;
        storedMaximised = "true".equals(properties.getProperty("MAXIMISED"));
        applyStoredBounds();
    }

    /**
     * Sizes the window to its contents, except that a place read by readStandardProperties
     * before is kept.
     */
    @Override
    public void pack() {
        super.pack();
        if (storedBounds != null) {
            applyStoredBounds();
            storedBounds = null;
        }
    }

    private void applyStoredBounds() {
        setBounds(storedBounds);
        if (storedMaximised) {
            setBounds(usableScreenArea());
            setExtendedState(JFrame.MAXIMIZED_BOTH);
        }
    }

    /**
     * Puts the window on the top half of the screen.
     */
    public void dockTop() {
        Rectangle s = usableScreenArea();
        dockTo(new Rectangle(s.x, s.y, s.width, s.height / 2));
    }

    /**
     * Puts the window on the bottom half of the screen.
     */
    public void dockBottom() {
        Rectangle s = usableScreenArea();
        dockTo(new Rectangle(s.x, s.y + s.height / 2, s.width, s.height - s.height / 2));
    }

    /**
     * Puts the window on the left half of the screen.
     */
    public void dockLeft() {
        Rectangle s = usableScreenArea();
        dockTo(new Rectangle(s.x, s.y, s.width / 2, s.height));
    }

    /**
     * Puts the window on the right half of the screen.
     */
    public void dockRight() {
        Rectangle s = usableScreenArea();
        dockTo(new Rectangle(s.x + s.width / 2, s.y, s.width - s.width / 2, s.height));
    }

    private void dockTo(Rectangle bounds) {
        setExtendedState(JFrame.NORMAL);
        setBounds(bounds);
        validate();
    }

    /**
     * The maximise button's action until the caller sets its own: fill the screen, or go back.
     */
    private void toggleMaximised() {
        if ((getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH) {
            setExtendedState(JFrame.NORMAL);
            setSize(DEFAULT_SIZE);
            setLocationRelativeTo(null);
        } else {
            setBounds(usableScreenArea());
            setExtendedState(JFrame.MAXIMIZED_BOTH);
        }
        validate();
    }

    /**
     * The screen the window is on, less task bars and docks.
     */
    private Rectangle usableScreenArea() {
        GraphicsConfiguration gc = getGraphicsConfiguration();
        if (gc == null) {
            gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        }
        Rectangle r = new Rectangle(gc.getBounds());
        Insets in = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        r.x += in.left;
        r.y += in.top;
        r.width -= in.left + in.right;
        r.height -= in.top + in.bottom;
        return r;
    }

    /**
     * The bounds of a screen that the rectangle overlaps, or null.
     */
    private static Rectangle screenContaining(Rectangle bounds) {
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            Rectangle screen = device.getDefaultConfiguration().getBounds();
            if (screen.intersects(bounds)) {
                return screen;
            }
        }
        return null;
    }

    private static int intProperty(Properties properties, String key) {
        try {
            return Integer.parseInt(properties.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Lets the user resize the undecorated window by dragging its border.
     */
    private void installResizing(JPanel outer) {
        MouseAdapter resizer = new MouseAdapter() {
            private int edges;
            private Point start;
            private Rectangle startBounds;

            private int edgesAt(Point p) {
                int e = 0;
                if (p.x < EDGE * 2) {
                    e |= 1;
                } else if (p.x >= outer.getWidth() - EDGE * 2) {
                    e |= 2;
                }
                if (p.y < EDGE * 2) {
                    e |= 4;
                } else if (p.y >= outer.getHeight() - EDGE * 2) {
                    e |= 8;
                }
                return e;
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                int[] cursors = {Cursor.DEFAULT_CURSOR, Cursor.W_RESIZE_CURSOR, Cursor.E_RESIZE_CURSOR, 0,
                        Cursor.N_RESIZE_CURSOR, Cursor.NW_RESIZE_CURSOR, Cursor.NE_RESIZE_CURSOR, 0,
                        Cursor.S_RESIZE_CURSOR, Cursor.SW_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR};
                outer.setCursor(Cursor.getPredefinedCursor(cursors[edgesAt(e.getPoint())]));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                outer.setCursor(Cursor.getDefaultCursor());
            }

            @Override
            public void mousePressed(MouseEvent e) {
                edges = edgesAt(e.getPoint());
                start = e.getLocationOnScreen();
                startBounds = getBounds();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (edges == 0 || start == null) {
                    return;
                }
                int dx = e.getXOnScreen() - start.x;
                int dy = e.getYOnScreen() - start.y;
                Rectangle r = new Rectangle(startBounds);
                if ((edges & 1) != 0) {
                    dx = Math.min(dx, r.width - MINIMUM_SIZE.width);
                    r.x += dx;
                    r.width -= dx;
                }
                if ((edges & 2) != 0) {
                    r.width = Math.max(MINIMUM_SIZE.width, r.width + dx);
                }
                if ((edges & 4) != 0) {
                    dy = Math.min(dy, r.height - MINIMUM_SIZE.height);
                    r.y += dy;
                    r.height -= dy;
                }
                if ((edges & 8) != 0) {
                    r.height = Math.max(MINIMUM_SIZE.height, r.height + dy);
                }
                setExtendedState(JFrame.NORMAL);
                setBounds(r);
                validate();
            }
        };
        outer.addMouseListener(resizer);
        outer.addMouseMotionListener(resizer);
    }

    /**
     * The footer at the bottom of the window: a text on the left (the version line) and a
     * status text on the right.
     */
    public static class Footer extends JPanel {

        private final JLabel text = new JLabel(" ");
        private final JLabel status = new JLabel(" ");

        public Footer(Color background, Color foreground) {
            super(new BorderLayout(10, 0));
            setBackground(background);
            setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
            for (JLabel l : new JLabel[]{text, status}) {
                l.setForeground(foreground);
                l.setFont(l.getFont().deriveFont(Font.PLAIN, 11f));
            }
            add(text, BorderLayout.CENTER);
            add(status, BorderLayout.EAST);
        }

        public void setText(String value) {
            text.setText(value);
        }

        public void setStatusText(String value) {
            status.setText(value);
        }
    }
}
