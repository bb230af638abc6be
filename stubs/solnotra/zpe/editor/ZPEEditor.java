/*
 * Plain stand-in for the maker's ZPE editor; it is not the ZPE engine or its editor, which are a
 * separate program and are not rebuilt here.
 *
 * What it accepts: StartEditor() (jbTAR -z) opens a plain text editor window that can open and
 * save a text file. It runs no code. Closing the window ends the program.
 */
package solnotra.zpe.editor;

import java.awt.Font;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public class ZPEEditor extends JFrame {

    private final JTextArea textArea = new JTextArea(30, 90);

    public ZPEEditor() {
        super("ZPE Editor");
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        add(new JScrollPane(textArea));
        JMenu file = new JMenu("File");
        file.add("Open...").addActionListener(e -> useFile(false));
        file.add("Save...").addActionListener(e -> useFile(true));
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(file);
        setJMenuBar(menuBar);
        pack();
        setLocationRelativeTo(null);
    }

    public static void StartEditor() {
        new ZPEEditor().setVisible(true);
    }

    private void useFile(boolean save) {
        JFileChooser chooser = new JFileChooser();
        int answer = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
        if (answer != JFileChooser.APPROVE_OPTION) {
            return;
        }
        Path path = chooser.getSelectedFile().toPath();
        try {
            if (save) {
                Files.writeString(path, textArea.getText());
            } else {
                textArea.setText(Files.readString(path));
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.toString(), "ZPE Editor", JOptionPane.ERROR_MESSAGE);
        }
    }
}
