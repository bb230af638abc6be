/*
 * Plain stand-in for the maker's ZPE class of this name; it is not the ZPE engine, which is a
 * separate program and is not rebuilt here.
 *
 * What it accepts: a named object (the name a macro uses, e.g. "table") whose subclasses register
 * native methods by name. A method takes its arguments as strings, in a fixed number, and returns
 * its result as a string, or null when it has no result. The macro window
 * (solnotra.zpe.gui.ZPEMacroInterface) calls these methods for lines such as table.get_cell(0, 1).
 */
package solnotra.zpe.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ZPEObject {

    /** The body of a native method: the arguments as strings in, the result (or null) out. */
    @FunctionalInterface
    public interface NativeMethod {
        /**
         * Runs the method. A bad argument (for example a row that is not a whole number) is
         * reported by throwing IllegalArgumentException with a message for the user.
         */
        String call(String[] arguments);
    }

    private static final class Method {
        final String[] parameterNames;
        final NativeMethod body;

        Method(String[] parameterNames, NativeMethod body) {
            this.parameterNames = parameterNames;
            this.body = body;
        }
    }

    private final ZPERuntimeEnvironment environment;
    private final ZPEGlobalFunction parent;
    private final String name;
    private final Map<String, Method> methods = new LinkedHashMap<>();

    public ZPEObject(ZPERuntimeEnvironment environment, ZPEGlobalFunction parent, String name) {
        if (name == null || !isName(name)) {
            throw new IllegalArgumentException("Not a valid object name: " + name);
        }
        this.environment = environment;
        this.parent = parent;
        this.name = name;
    }

    /** True when the text is a name a macro can use: a letter or _ then letters, digits or _. */
    public static boolean isName(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        if (!(Character.isLetter(text.charAt(0)) || text.charAt(0) == '_')) {
            return false;
        }
        for (int i = 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_')) {
                return false;
            }
        }
        return true;
    }

    /** The name a macro calls this object by. */
    public String getName() {
        return name;
    }

    public ZPERuntimeEnvironment getEnvironment() {
        return environment;
    }

    public ZPEGlobalFunction getParent() {
        return parent;
    }

    /**
     * Registers a native method. The parameter names give the number of arguments it takes and
     * are shown to the user in help and error lines. A later registration of the same name
     * replaces the earlier one.
     */
    protected final void addNativeMethod(String methodName, String[] parameterNames, NativeMethod body) {
        if (!isName(methodName)) {
            throw new IllegalArgumentException("Not a valid method name: " + methodName);
        }
        Objects.requireNonNull(body, "body");
        String[] params = parameterNames == null ? new String[0] : parameterNames.clone();
        methods.put(methodName, new Method(params, body));
    }

    public boolean hasMethod(String methodName) {
        return methods.containsKey(methodName);
    }

    /** The method names in the order they were registered. */
    public List<String> getMethodNames() {
        return Collections.unmodifiableList(new ArrayList<>(methods.keySet()));
    }

    /** The number of arguments the method takes, or -1 if there is no such method. */
    public int getArgumentCount(String methodName) {
        Method m = methods.get(methodName);
        return m == null ? -1 : m.parameterNames.length;
    }

    /** For example "get_cell(row, column)", or null if there is no such method. */
    public String getSignature(String methodName) {
        Method m = methods.get(methodName);
        if (m == null) {
            return null;
        }
        return methodName + "(" + String.join(", ", m.parameterNames) + ")";
    }

    /** Every method as a signature, in registration order, separated by ", ". */
    public String describeMethods() {
        List<String> signatures = new ArrayList<>();
        for (String methodName : methods.keySet()) {
            signatures.add(getSignature(methodName));
        }
        return String.join(", ", signatures);
    }

    /**
     * Calls a native method and returns its result, or null when it has none. An unknown method,
     * a wrong number of arguments or a bad argument throws IllegalArgumentException whose message
     * says which.
     */
    public String callMethod(String methodName, String... arguments) {
        Method m = methods.get(methodName);
        if (m == null) {
            throw new IllegalArgumentException("unknown method '" + methodName + "' on object '" + name
                    + "'; it has " + describeMethods());
        }
        String[] args = arguments == null ? new String[0] : arguments;
        if (args.length != m.parameterNames.length) {
            throw new IllegalArgumentException(name + "." + getSignature(methodName) + " takes "
                    + m.parameterNames.length + " argument" + (m.parameterNames.length == 1 ? "" : "s")
                    + ", not " + args.length);
        }
        return m.body.call(args.clone());
    }

    /**
     * For subclasses: reads an argument as a whole number, or throws IllegalArgumentException
     * naming the parameter, e.g. "row must be a whole number, not 'x'".
     */
    protected static int toInteger(String argument, String parameterName) {
        try {
            return Integer.parseInt(argument.trim());
        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalArgumentException(parameterName + " must be a whole number, not '" + argument + "'");
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
