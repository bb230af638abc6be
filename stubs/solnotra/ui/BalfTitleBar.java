/*
 * Stand-in (in stubs/) for the maker's class solnotra.ui.BalfTitleBar.
 * The title bar of an undecorated BalfWindow: a clickable label on the left (the sheet name),
 * and on the right the buttons added with addRightButton, then maximise and close. Dragging the
 * bar moves the window.
 */
package solnotra.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class BalfTitleBar extends JPanel {

    private static final int BAR_HEIGHT = 32;
    private static final int ICON_SIZE = 20;

    private final JLabel label;
    private final JPanel rightButtons;
    private final rightPanelButton maximiseButton;
    private final rightPanelButton closeButton;

    private Consumer<MouseEvent> labelListener;
    private ActionListener maximiseListener;
    private ActionListener closeListener;

    private MouseEvent pendingClick;
    private final Timer singleClickTimer;

    /**
     * @param background the bar's colour
     * @param text       the label's colour
     */
    public BalfTitleBar(Color background, Color text) {
        super(new BorderLayout());
        setBackground(background);
        setPreferredSize(new Dimension(200, BAR_HEIGHT));

        label = new JLabel("Untitled");
        label.setForeground(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 14f));
        label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(label, BorderLayout.WEST);

        JPanel east = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        east.setOpaque(false);
        rightButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        rightButtons.setOpaque(false);
        east.add(rightButtons);

        maximiseButton = new rightPanelButton(new WindowIcon(false, text), background.brighter());
        maximiseButton.setToolTipText("Maximise");
        maximiseButton.addActionListener(e -> {
            if (maximiseListener != null) {
                maximiseListener.actionPerformed(e);
            }
        });
        east.add(maximiseButton);

        closeButton = new rightPanelButton(new WindowIcon(true, text), new Color(200, 40, 40));
        closeButton.setToolTipText("Close");
        closeButton.addActionListener(e -> {
            if (closeListener != null) {
                closeListener.actionPerformed(e);
            }
        });
        east.add(closeButton);
        add(east, BorderLayout.EAST);

        // A single click is handed on only when no second click follows, so a double-click does
        // not also run the single-click action first.
        Object interval = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
        singleClickTimer = new Timer(interval instanceof Integer ? (Integer) interval : 400, e -> {
            MouseEvent click = pendingClick;
            pendingClick = null;
            if (click != null && labelListener != null) {
                labelListener.accept(click);
            }
        });
        singleClickTimer.setRepeats(false);
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (labelListener == null || !SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                if (e.getClickCount() == 1) {
                    pendingClick = e;
                    singleClickTimer.restart();
                } else if (e.getClickCount() == 2) {
                    singleClickTimer.stop();
                    pendingClick = null;
                    labelListener.accept(e);
                }
            }
        });

        // Dragging the bar moves the window.
        MouseAdapter drag = new MouseAdapter() {
            private Point offset;

            @Override
            public void mousePressed(MouseEvent e) {
                Window w = SwingUtilities.getWindowAncestor(BalfTitleBar.this);
                offset = w == null ? null : new Point(e.getXOnScreen() - w.getX(), e.getYOnScreen() - w.getY());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                Window w = SwingUtilities.getWindowAncestor(BalfTitleBar.this);
                if (w != null && offset != null) {
                    w.setLocation(e.getXOnScreen() - offset.x, e.getYOnScreen() - offset.y);
                }
            }
        };
        addMouseListener(drag);
        addMouseMotionListener(drag);
    }

    public String getLabelText() {
        return label.getText();
    }

    public void setLabelText(String text) {
        label.setText(text);
    }

    /**
     * Sets what a click on the label does. The listener gets the mouse event: a single click
     * (getClickCount() 1) arrives once the double-click time has passed without a second click.
     */
    public void setTitleBarLabelListener(Consumer<MouseEvent> listener) {
        this.labelListener = listener;
    }

    public void setMaximiseButtonListener(ActionListener listener) {
        this.maximiseListener = listener;
    }

    public void setCloseListener(ActionListener listener) {
        this.closeListener = listener;
    }

    /**
     * Adds a button on the right of the bar, left of maximise and close.
     */
    public void addRightButton(Component button) {
        rightButtons.add(button);
        rightButtons.revalidate();
        rightButtons.repaint();
    }

    /**
     * A flat icon button for the title bar, filled with its highlight colour while the pointer
     * is over it.
     */
    public static class rightPanelButton extends JButton {

        private final Color highlight;

        public rightPanelButton(ImageIcon icon, Color highlight) {
            this(fit(icon), highlight);
        }

        rightPanelButton(Icon icon, Color highlight) {
            super(icon);
            this.highlight = highlight;
            setPreferredSize(new Dimension(BAR_HEIGHT + 8, BAR_HEIGHT));
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setFocusable(false);
            setRolloverEnabled(true);
            setOpaque(false);
        }

        private static Icon fit(ImageIcon icon) {
            if (icon.getIconWidth() > ICON_SIZE || icon.getIconHeight() > ICON_SIZE) {
                return new ImageIcon(icon.getImage().getScaledInstance(ICON_SIZE, ICON_SIZE, Image.SCALE_SMOOTH));
            }
            return icon;
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (getModel().isRollover() || getModel().isPressed()) {
                g.setColor(highlight);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            super.paintComponent(g);
        }
    }

    /**
     * The drawn symbol of the maximise (a square) or close (a cross) button.
     */
    private static class WindowIcon implements Icon {

        private final boolean cross;
        private final Color colour;

        WindowIcon(boolean cross, Color colour) {
            this.cross = cross;
            this.colour = colour;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(colour);
            g2.setStroke(new BasicStroke(1.5f));
            if (cross) {
                g2.drawLine(x + 1, y + 1, x + 10, y + 10);
                g2.drawLine(x + 10, y + 1, x + 1, y + 10);
            } else {
                g2.drawRect(x + 1, y + 1, 9, 9);
            }
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return 12;
        }

        @Override
        public int getIconHeight() {
            return 12;
        }
    }
}
