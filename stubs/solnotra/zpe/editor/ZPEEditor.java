/*
 * Plain stand-in for the maker's ZPE editor; it is not the ZPE engine or its editor, which are a
 * separate program and are not rebuilt here.
 *
 * What it accepts: StartEditor() opens a plain text editor window (jbTAR -z). It edits text only:
 * New, Open and Save/Save As of a text file (UTF-8). It does not run code. Closing the window
 * ends the program, since -z starts nothing else.
 */
package solnotra.zpe.editor;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class ZPEEditor extends JFrame {

    private final JTextArea textArea = new JTextArea(30, 90);
    private File currentFile = null;

    public ZPEEditor() {
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        updateTitle();

        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        textArea.setTabSize(4);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);

        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        JMenuItem newItem = new JMenuItem("New");
        newItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, mask));
        newItem.addActionListener(e -> {
            textArea.setText("");
            currentFile = null;
            updateTitle();
        });
        JMenuItem openItem = new JMenuItem("Open...");
        openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, mask));
        openItem.addActionListener(e -> open());
        JMenuItem saveItem = new JMenuItem("Save");
        saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, mask));
        saveItem.addActionListener(e -> save(false));
        JMenuItem saveAsItem = new JMenuItem("Save As...");
        saveAsItem.addActionListener(e -> save(true));
        JMenuItem exitItem = new JMenuItem("Exit");
        exitItem.addActionListener(e -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)));
        fileMenu.add(newItem);
        fileMenu.add(openItem);
        fileMenu.add(saveItem);
        fileMenu.add(saveAsItem);
        fileMenu.addSeparator();
        fileMenu.add(exitItem);
        menuBar.add(fileMenu);
        setJMenuBar(menuBar);

        pack();
        setLocationRelativeTo(null);
    }

    /** Opens the editor window (jbTAR -z). Call it on the Swing event thread. */
    public static void StartEditor() {
        ZPEEditor editor = new ZPEEditor();
        editor.setVisible(true);
    }

    public JTextArea getTextArea() {
        return textArea;
    }

    private void updateTitle() {
        setTitle("ZPE Editor - " + (currentFile == null ? "Untitled" : currentFile.getName()));
    }

    private void open() {
        JFileChooser chooser = new JFileChooser(currentFile);
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File f = chooser.getSelectedFile();
        try {
            textArea.setText(Files.readString(f.toPath(), StandardCharsets.UTF_8));
            textArea.setCaretPosition(0);
            currentFile = f;
            updateTitle();
        } catch (IOException | RuntimeException ex) {
            JOptionPane.showMessageDialog(this, "Could not open " + f + ":\n" + ex.getMessage(),
                    "Open", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void save(boolean askForFile) {
        File f = currentFile;
        if (askForFile || f == null) {
            JFileChooser chooser = new JFileChooser(currentFile);
            if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            f = chooser.getSelectedFile();
        }
        try {
            Files.writeString(f.toPath(), textArea.getText(), StandardCharsets.UTF_8);
            currentFile = f;
            updateTitle();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Could not save " + f + ":\n" + ex.getMessage(),
                    "Save", JOptionPane.ERROR_MESSAGE);
        }
    }
}
