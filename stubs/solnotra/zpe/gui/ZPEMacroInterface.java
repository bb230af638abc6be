/*
 * Plain stand-in for the maker's ZPE macro window; it is not the ZPE engine, which is a separate
 * program and is not rebuilt here.
 *
 * What it accepts: a macro of one call per line, name.method(argument, ...), for example
 *     table.set_cell(1, 0, "Amy")
 *     table.get_cell(1, 0)
 *     window.set_title("Year 9")
 * where name is one of the objects the window was given. An argument is a double-quoted string
 * (\" and \\ inside it stand for " and \, \n and \t for a new line and a tab) or a bare number or
 * word; arguments are separated by commas. A line may end with ; and with a // comment. Empty lines
 * and lines starting with // are skipped. There are no variables, expressions or nested calls.
 *
 * Every line is checked before any runs: a line that does not parse, or names an unknown object or
 * method, or gives the wrong number of arguments, is reported and nothing is run. The lines then
 * run in order and each shows its result; a line whose argument is bad (for example a row that is
 * not a number) shows an error and stops the macro there.
 */
package solnotra.zpe.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;

public class ZPEMacroInterface extends JFrame {

    private final ZPERuntimeEnvironment environment;
    private final Map<String, ZPEObject> objects = new LinkedHashMap<>();
    private final JTextArea macroArea = new JTextArea(10, 60);
    private final JTextArea outputArea = new JTextArea(8, 60);
    private final JButton runButton = new JButton("Run");

    /** One parsed macro line: object.method(arguments). */
    public static final class Call {
        private final String objectName;
        private final String methodName;
        private final List<String> arguments;

        Call(String objectName, String methodName, List<String> arguments) {
            this.objectName = objectName;
            this.methodName = methodName;
            this.arguments = arguments;
        }

        public String getObjectName() {
            return objectName;
        }

        public String getMethodName() {
            return methodName;
        }

        public List<String> getArguments() {
            return arguments;
        }
    }

    public ZPEMacroInterface(ZPERuntimeEnvironment environment, ZPEObject[] objects) {
        super("ZPE Macro Interface");
        this.environment = environment;
        if (objects != null) {
            for (ZPEObject o : objects) {
                if (o != null && !this.objects.containsKey(o.getName())) {
                    this.objects.put(o.getName(), o);
                }
            }
        }

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JLabel help = new JLabel(helpText());
        help.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        Font mono = new Font(Font.MONOSPACED, Font.PLAIN, 13);
        macroArea.setFont(mono);
        outputArea.setFont(mono);
        outputArea.setEditable(false);

        JScrollPane macroScroll = new JScrollPane(macroArea);
        macroScroll.setBorder(BorderFactory.createTitledBorder("Macro"));
        JScrollPane outputScroll = new JScrollPane(outputArea);
        outputScroll.setBorder(BorderFactory.createTitledBorder("Output"));

        runButton.setToolTipText("Run the macro (Ctrl+Enter)");
        runButton.addActionListener(e -> runMacro());
        JButton clearButton = new JButton("Clear Output");
        clearButton.addActionListener(e -> outputArea.setText(""));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(clearButton);
        buttons.add(runButton);

        JPanel top = new JPanel(new BorderLayout());
        top.add(macroScroll, BorderLayout.CENTER);
        top.add(buttons, BorderLayout.SOUTH);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, outputScroll);
        split.setResizeWeight(0.5);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(help, BorderLayout.NORTH);
        getContentPane().add(split, BorderLayout.CENTER);

        KeyStroke runKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        macroArea.getInputMap(JComponent.WHEN_FOCUSED).put(runKey, "runMacro");
        macroArea.getActionMap().put("runMacro", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                runMacro();
            }
        });

        setMinimumSize(new Dimension(480, 360));
        pack();
    }

    private String helpText() {
        StringBuilder sb = new StringBuilder("<html>One call per line, for example "
                + "<code>table.get_cell(0, 1)</code> or <code>window.set_title(\"Year 9\")</code>.");
        for (ZPEObject o : objects.values()) {
            sb.append("<br><b>").append(escapeHtml(o.getName())).append("</b>: ")
                    .append(escapeHtml(o.describeMethods()));
        }
        return sb.append("</html>").toString();
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public ZPERuntimeEnvironment getEnvironment() {
        return environment;
    }

    public String getMacroText() {
        return macroArea.getText();
    }

    public void setMacroText(String macro) {
        macroArea.setText(macro);
    }

    public String getOutputText() {
        return outputArea.getText();
    }

    /** What the Run button does: runs the macro in the text area and shows the output. */
    public void runMacro() {
        outputArea.setText(run(macroArea.getText()));
        outputArea.setCaretPosition(0);
    }

    /**
     * Runs a macro against the objects this window was given and returns the output text, one
     * line per call ("table.get_cell(1, 0) -> Amy", "ok" for a call with no result) or error
     * lines ("Error on line 2: ..."). Call it on the Swing event thread, as the Run button does.
     */
    public String run(String macro) {
        String[] lines = macro == null ? new String[0] : macro.split("\\R", -1);
        List<Integer> lineNumbers = new ArrayList<>();
        List<Call> calls = new ArrayList<>();
        List<String> errors = new ArrayList<>();

        // First every line is read and checked, so a mistake anywhere runs nothing.
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("//")) {
                continue;
            }
            try {
                Call call = parseLine(line);
                ZPEObject o = objects.get(call.getObjectName());
                if (o == null) {
                    throw new IllegalArgumentException("unknown object '" + call.getObjectName()
                            + "'; the objects are " + String.join(", ", objects.keySet()));
                }
                if (!o.hasMethod(call.getMethodName())) {
                    throw new IllegalArgumentException("unknown method '" + call.getMethodName()
                            + "' on object '" + o.getName() + "'; it has " + o.describeMethods());
                }
                int count = o.getArgumentCount(call.getMethodName());
                if (count != call.getArguments().size()) {
                    throw new IllegalArgumentException(o.getName() + "." + o.getSignature(call.getMethodName())
                            + " takes " + count + " argument" + (count == 1 ? "" : "s") + ", not "
                            + call.getArguments().size());
                }
                calls.add(call);
                lineNumbers.add(i + 1);
            } catch (IllegalArgumentException e) {
                errors.add("Error on line " + (i + 1) + ": " + e.getMessage());
            }
        }

        StringBuilder out = new StringBuilder();
        if (!errors.isEmpty()) {
            for (String error : errors) {
                out.append(error).append('\n');
            }
            out.append("Nothing was run.\n");
            return out.toString();
        }
        if (calls.isEmpty()) {
            return "Nothing to run.\n";
        }

        for (int i = 0; i < calls.size(); i++) {
            Call call = calls.get(i);
            int lineNumber = lineNumbers.get(i);
            String shown = call.getObjectName() + "." + call.getMethodName() + "(" + showArguments(call) + ")";
            try {
                String result = objects.get(call.getObjectName())
                        .callMethod(call.getMethodName(), call.getArguments().toArray(new String[0]));
                out.append(shown).append(" -> ").append(showResult(result)).append('\n');
            } catch (RuntimeException e) {
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                out.append("Error on line ").append(lineNumber).append(": ").append(message).append('\n');
                if (i + 1 < calls.size()) {
                    out.append("Stopped at line ").append(lineNumber).append("; the lines after it did not run.\n");
                }
                break;
            }
        }
        return out.toString();
    }

    private static String showResult(String result) {
        if (result == null) {
            return "ok";
        }
        if (result.isEmpty()) {
            return "\"\"";
        }
        return result;
    }

    private static String showArguments(Call call) {
        List<String> shown = new ArrayList<>();
        for (String a : call.getArguments()) {
            if (isBare(a)) {
                shown.add(a);
            } else {
                shown.add("\"" + a.replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("\n", "\\n").replace("\t", "\\t") + "\"");
            }
        }
        return String.join(", ", shown);
    }

    private static boolean isBare(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!isBareChar(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isBareChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-' || c == '+';
    }

    /**
     * Parses one non-empty line of the form name.method(argument, ...), with an optional ; and
     * // comment after it. Throws IllegalArgumentException saying what is wrong.
     */
    public static Call parseLine(String line) {
        Parser p = new Parser(line);
        p.skipSpace();
        String objectName = p.readName("an object name");
        p.skipSpace();
        p.expect('.', "'.' after '" + objectName + "'");
        p.skipSpace();
        String methodName = p.readName("a method name after '" + objectName + ".'");
        p.skipSpace();
        p.expect('(', "'(' after '" + objectName + "." + methodName + "'");
        List<String> arguments = new ArrayList<>();
        p.skipSpace();
        if (p.peek() == ')') {
            p.pos++;
        } else {
            while (true) {
                p.skipSpace();
                arguments.add(p.readArgument());
                p.skipSpace();
                char c = p.peek();
                if (c == ',') {
                    p.pos++;
                } else if (c == ')') {
                    p.pos++;
                    break;
                } else {
                    throw p.error("expected ',' or ')'");
                }
            }
        }
        p.skipSpace();
        if (p.peek() == ';') {
            p.pos++;
            p.skipSpace();
        }
        if (!p.atEnd() && !p.text.startsWith("//", p.pos)) {
            throw p.error("unexpected text after the call");
        }
        return new Call(objectName, methodName, arguments);
    }

    private static final class Parser {
        final String text;
        int pos = 0;

        Parser(String text) {
            this.text = text;
        }

        boolean atEnd() {
            return pos >= text.length();
        }

        char peek() {
            return atEnd() ? '\0' : text.charAt(pos);
        }

        void skipSpace() {
            while (!atEnd() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        IllegalArgumentException error(String message) {
            if (atEnd()) {
                return new IllegalArgumentException(message + " at the end of the line");
            }
            return new IllegalArgumentException(message + " at column " + (pos + 1) + " ('" + text.substring(pos) + "')");
        }

        void expect(char c, String what) {
            if (peek() != c || atEnd()) {
                throw error("expected " + what);
            }
            pos++;
        }

        String readName(String what) {
            int start = pos;
            if (!atEnd() && (Character.isLetter(peek()) || peek() == '_')) {
                pos++;
                while (!atEnd() && (Character.isLetterOrDigit(peek()) || peek() == '_')) {
                    pos++;
                }
            }
            if (pos == start) {
                throw error("expected " + what);
            }
            return text.substring(start, pos);
        }

        String readArgument() {
            if (peek() == '"') {
                pos++;
                StringBuilder sb = new StringBuilder();
                while (true) {
                    if (atEnd()) {
                        throw new IllegalArgumentException("a string is not closed with \"");
                    }
                    char c = text.charAt(pos++);
                    if (c == '"') {
                        return sb.toString();
                    }
                    if (c == '\\') {
                        if (atEnd()) {
                            throw new IllegalArgumentException("a string is not closed with \"");
                        }
                        char e = text.charAt(pos++);
                        switch (e) {
                            case '"': sb.append('"'); break;
                            case '\\': sb.append('\\'); break;
                            case 'n': sb.append('\n'); break;
                            case 't': sb.append('\t'); break;
                            default:
                                pos -= 2;
                                throw error("unknown escape \\" + e + " in a string");
                        }
                    } else {
                        sb.append(c);
                    }
                }
            }
            int start = pos;
            while (!atEnd() && isBareChar(peek())) {
                pos++;
            }
            if (pos == start) {
                throw error("expected an argument (a \"string\", a number or a word)");
            }
            return text.substring(start, pos);
        }
    }
}
