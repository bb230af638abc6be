package solnotra.jbTAR.reporting;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Non-modal window that shows the report of the selected row as read-only text.
 */
public class ReportView extends JDialog {

    private final JTextArea reportArea = new JTextArea();

    public ReportView(ReportBuilderMain parent, String report) {
        // Non-modal, so the sheet stays usable and the view can follow its selection.
        super(parent, "Report View", false);
        // Closing only hides the window: the main window keeps this instance and shows it again.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        // Showing the window again after a selection change must not take the focus from the sheet.
        setAutoRequestFocus(false);

        reportArea.setEditable(false);
        // Word wrapping means long reports never need a horizontal scroll bar.
        reportArea.setLineWrap(true);
        reportArea.setWrapStyleWord(true);
        reportArea.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        reportArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JScrollPane scrollPane = new JScrollPane(reportArea);
        scrollPane.setPreferredSize(new Dimension(420, 320));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scrollPane, BorderLayout.CENTER);

        setContent(report);
        // pack sizes the window from the scroll pane's 420 x 320 before the placement reads
        // getWidth and getHeight.
        pack();
        placeBesideMainWindow(parent);
    }

    /**
     * Replaces the text shown. A null report shows nothing.
     */
    public void setContent(String report) {
        reportArea.setText(report == null ? "" : report);
        // The view starts at the top of the new report instead of where the caret was left.
        reportArea.setCaretPosition(0);
    }

    /**
     * Puts the window against the right-hand side of the main window, outside it when the screen
     * has room and otherwise over its right edge, so the cells stay in view.
     */
    private void placeBesideMainWindow(ReportBuilderMain parent) {
        Rectangle owner = parent.getBounds();
        Rectangle screen = parent.getGraphicsConfiguration().getBounds();
        // For a screen 1920 wide and a window 420 wide, an owner ending at x 900 puts the window
        // at 900, outside it. An owner ending at 1800 gives 1500.
        int x = Math.max(screen.x, Math.min(owner.x + owner.width, screen.x + screen.width - getWidth()));
        // The top is 30 below the owner's top, but moved up if the window would run off the bottom
        // of the screen.
        int y = Math.max(screen.y, Math.min(owner.y + 30, screen.y + screen.height - getHeight()));
        setLocation(x, y);
    }
}
