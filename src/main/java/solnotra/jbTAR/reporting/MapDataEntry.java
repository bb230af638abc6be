package solnotra.jbTAR.reporting;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Form for one pair of a MAP column: a display name and its value. Callers show its content pane
 * inside a JOptionPane and read getKey and getValue once that has closed.
 */
public class MapDataEntry extends JDialog {

    private final JTextField keyField = new JTextField(24);
    private final JTextField valueField = new JTextField(24);

    public MapDataEntry(JDialog owner) {
        // Modal and owned by the dialog that asks for the pair.
        super(owner, "Enter map values", true);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        gbc.gridx = 0;
        gbc.gridy = 0;
        panel.add(new JLabel("Display Name:"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        panel.add(keyField, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 0;
        panel.add(new JLabel("Value:"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        panel.add(valueField, gbc);

        // Enter in the name moves on to the value. Enter in the value closes the option pane that
        // the caller wraps this form in, as if its first button had been pressed.
        keyField.addActionListener(e -> valueField.requestFocusInWindow());
        valueField.addActionListener(e -> {
            // Set only when the form sits inside an option pane; null when the dialog is shown on
            // its own.
            JOptionPane pane = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, valueField);
            if (pane != null) {
                Object[] options = pane.getOptions();
                // options is null when the pane uses its standard buttons, and OK_OPTION is then
                // the value such a pane gives for OK. Setting a value is what closes a dialog made
                // by the pane.
                pane.setValue(options != null && options.length > 0 ? options[0] : JOptionPane.OK_OPTION);
            } else if (isVisible()) {
                // Shown on its own, Enter just hides the dialog so that the caller's modal wait
                // returns.
                setVisible(false);
            }
        });

        // The option pane gives its button the focus when its window first gains focus. The name
        // field takes it back afterwards so typing can start at once.
        keyField.addHierarchyListener(e -> {
            // SHOWING_CHANGED fires on hiding as well as showing; isShowing keeps only the showing
            // case.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && keyField.isShowing()) {
                Window window = SwingUtilities.getWindowAncestor(keyField);
                if (window != null) {
                    window.addWindowFocusListener(new WindowAdapter() {
                        @Override
                        public void windowGainedFocus(WindowEvent we) {
                            // Removed at the first focus gain so later returns to the window do
                            // not pull focus back to the name. A new listener is added each time
                            // the form is shown.
                            window.removeWindowFocusListener(this);
                            // Deferred so the request comes after the option pane has given focus
                            // to its button.
                            SwingUtilities.invokeLater(keyField::requestFocusInWindow);
                        }
                    });
                }
            }
        });

        // The dialog itself is never packed or shown, so it holds no native window; only its
        // content pane is displayed.
        setContentPane(panel);
    }

    /**
     * The text of the "Display Name" field; an empty field gives "".
     */
    public String getKey() {
        String text = keyField.getText();
        return text == null ? "" : text;
    }

    /**
     * The text of the "Value" field; an empty field gives "".
     */
    public String getValue() {
        String text = valueField.getText();
        return text == null ? "" : text;
    }
}
