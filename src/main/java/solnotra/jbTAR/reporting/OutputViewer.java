package solnotra.jbTAR.reporting;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows a list of lines owned by the caller. This viewer clears and refills that same list rather
 * than keeping its own.
 */
public class OutputViewer extends JFrame {

    private final JTextArea textArea;
    private final List<String> outputLines;

    public OutputViewer(List<String> outputLines) {
        setTitle("Output Stream Viewer");
        setSize(600, 400);
        setLocationRelativeTo(null); // Center on screen

        textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

        JScrollPane scrollPane = new JScrollPane(textArea);
        add(scrollPane);

        this.outputLines = outputLines;
        updateLines(outputLines);
    }

    /**
     * Replace or set the content of the output with a list of lines.
     */
    public void updateLines(List<String> lines) {
        // Copy first, as lines may be the same list as outputLines
        List<String> newLines = new ArrayList<>(lines);
        outputLines.clear();
        outputLines.addAll(newLines);

        // The list changes on the calling thread, while the text area is only touched on the event
        // dispatch thread. It shows the copy, since lines printed meanwhile reach the list and
        // come to the text area through addLine.
        SwingUtilities.invokeLater(() -> {
            textArea.setText("");
            for (String line : newLines) {
                textArea.append(line + "\n");
            }
        });
    }

    /**
     * Shows a line that the caller has already added to its list.
     */
    public void addLine(String line) {
        SwingUtilities.invokeLater(() -> textArea.append(line + "\n"));
    }
}
