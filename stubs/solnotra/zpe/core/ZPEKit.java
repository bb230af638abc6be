/*
 * Plain stand-in for the maker's ZPE class of this name; it is not the ZPE engine, which is a
 * separate program and is not rebuilt here.
 *
 * What it accepts: jsonDecode hands the text to the stand-in JSON parser
 * (solnotra.parsers.json.ZenithJSONParser); getGlobalFunction takes a runtime environment and
 * returns that environment's one global function.
 */
package solnotra.zpe.core;

import java.util.Objects;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.interfaces.ZPEType;

public final class ZPEKit {

    private ZPEKit() {
    }

    /** Decodes JSON text into ZPE types, exactly as ZenithJSONParser.jsonDecode does. */
    public static ZPEType jsonDecode(String json, boolean flag) throws MalformedJSONException {
        return new ZenithJSONParser().jsonDecode(json, flag);
    }

    /** The global function of the given environment (the same object on every call). */
    public static ZPEGlobalFunction getGlobalFunction(ZPERuntimeEnvironment environment) {
        Objects.requireNonNull(environment, "environment");
        return environment.getGlobalFunction();
    }
}
