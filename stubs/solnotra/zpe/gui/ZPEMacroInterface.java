/*
 * Plain stand-in for the maker's ZPE macro window; it is not the ZPE engine, which is a separate
 * program and is not rebuilt here.
 *
 * What it accepts: one call a line, name.method(argument, ...) with an optional ;, for example
 * table.get_cell(1, 0), where name is one of the objects the window was given. An argument is a
 * double-quoted string (\" inside it for ", \\ for \) or a bare number or word. Empty lines and
 * lines starting with // are skipped. If any line does not parse, names an unknown object or
 * method, or has the wrong number of arguments, the errors are shown and nothing runs. Otherwise
 * each line runs and shows its result; a bad argument shows an error and stops the macro there.
 */
package solnotra.zpe.gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;

public class ZPEMacroInterface extends JFrame {

    private static final Pattern CALL = Pattern.compile("(\\w+)\\s*\\.\\s*(\\w+)\\s*\\((.*)\\)\\s*;?");
    private static final Pattern ARGUMENT = Pattern.compile("\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([\\w.+-]+))\\s*(,|$)");

    private record Call(int line, String text, ZPEObject object, String method, String[] arguments) {
    }

    private final Map<String, ZPEObject> objects = new HashMap<>();
    private final JTextArea macroArea = new JTextArea(10, 60);
    private final JTextArea outputArea = new JTextArea(8, 60);

    public ZPEMacroInterface(ZPERuntimeEnvironment environment, ZPEObject[] objects) {
        super("ZPE Macro Interface");
        for (ZPEObject o : objects) {
            this.objects.putIfAbsent(o.getName(), o);
        }
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        Font mono = new Font(Font.MONOSPACED, Font.PLAIN, 13);
        macroArea.setFont(mono);
        outputArea.setFont(mono);
        outputArea.setEditable(false);
        JScrollPane macroScroll = new JScrollPane(macroArea);
        macroScroll.setBorder(BorderFactory.createTitledBorder("Macro"));
        JScrollPane outputScroll = new JScrollPane(outputArea);
        outputScroll.setBorder(BorderFactory.createTitledBorder("Output"));
        JButton runButton = new JButton("Run");
        runButton.addActionListener(e -> outputArea.setText(run(macroArea.getText())));
        JPanel top = new JPanel(new BorderLayout());
        top.add(macroScroll, BorderLayout.CENTER);
        top.add(runButton, BorderLayout.SOUTH);
        add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, outputScroll));
        pack();
    }

    /** Runs a macro as the Run button does (on the Swing event thread) and returns the output. */
    public String run(String macro) {
        List<Call> calls = new ArrayList<>();
        StringBuilder out = new StringBuilder();
        String[] lines = macro.split("\\R");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (!line.isEmpty() && !line.startsWith("//")) {
                try {
                    calls.add(parse(i + 1, line));
                } catch (IllegalArgumentException e) {
                    out.append("Error on line ").append(i + 1).append(": ").append(e.getMessage()).append('\n');
                }
            }
        }
        if (out.length() > 0) {
            return out.append("Nothing was run.\n").toString();
        }
        for (Call c : calls) {
            try {
                String result = c.object().callMethod(c.method(), c.arguments());
                out.append(c.text()).append(" -> ")
                        .append(result == null ? "ok" : result.isEmpty() ? "\"\"" : result).append('\n');
            } catch (RuntimeException e) {
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                return out.append("Error on line ").append(c.line()).append(": ").append(message).append('\n').toString();
            }
        }
        return out.toString();
    }

    private Call parse(int number, String line) {
        Matcher m = CALL.matcher(line);
        if (!m.matches()) {
            throw new IllegalArgumentException("expected name.method(argument, ...)");
        }
        ZPEObject object = objects.get(m.group(1));
        if (object == null) {
            throw new IllegalArgumentException("unknown object '" + m.group(1) + "'");
        }
        int count = object.getArgumentCount(m.group(2));
        if (count < 0) {
            throw new IllegalArgumentException("unknown method '" + m.group(2) + "' on object '" + m.group(1) + "'");
        }
        List<String> arguments = new ArrayList<>();
        String inside = m.group(3);
        if (!inside.isBlank()) {
            Matcher a = ARGUMENT.matcher(inside);
            int position = 0;
            do {
                a.region(position, inside.length());
                if (!a.lookingAt()) {
                    throw new IllegalArgumentException("bad argument in '" + inside.trim() + "'");
                }
                arguments.add(a.group(1) != null ? a.group(1).replaceAll("\\\\(.)", "$1") : a.group(2));
                position = a.end();
            } while (a.group(3).equals(","));
        }
        if (arguments.size() != count) {
            throw new IllegalArgumentException(m.group(1) + "." + m.group(2) + " takes " + count
                    + " argument(s), not " + arguments.size());
        }
        return new Call(number, line, object, m.group(2), arguments.toArray(new String[0]));
    }
}
