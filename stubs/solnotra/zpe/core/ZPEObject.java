/*
 * Plain stand-in for the maker's ZPE class of this name; it is not the ZPE engine, which is a
 * separate program and is not rebuilt here.
 *
 * What it accepts: a named object (the name a macro uses, e.g. "table") whose subclasses register
 * native methods, each taking a fixed number of string arguments and returning a string (or null
 * for no result). A bad argument is reported by throwing IllegalArgumentException.
 */
package solnotra.zpe.core;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class ZPEObject {

    private record Method(int argumentCount, Function<String[], String> body) {
    }

    private final String name;
    private final Map<String, Method> methods = new HashMap<>();

    public ZPEObject(ZPERuntimeEnvironment environment, ZPEGlobalFunction parent, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    protected final void addNativeMethod(String methodName, int argumentCount, Function<String[], String> body) {
        methods.put(methodName, new Method(argumentCount, body));
    }

    /** The number of arguments the method takes, or -1 if there is no such method. */
    public int getArgumentCount(String methodName) {
        Method m = methods.get(methodName);
        return m == null ? -1 : m.argumentCount();
    }

    public String callMethod(String methodName, String[] arguments) {
        return methods.get(methodName).body().apply(arguments);
    }
}
