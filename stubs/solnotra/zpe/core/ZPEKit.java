/*
 * Plain stand-in for the maker's ZPE class of this name; it is not the ZPE engine, which is a
 * separate program and is not rebuilt here.
 *
 * What it accepts: jsonDecode hands the text to the stand-in JSON parser (ZenithJSONParser);
 * getGlobalFunction returns the given environment's one global function.
 */
package solnotra.zpe.core;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.interfaces.ZPEType;

public final class ZPEKit {

    private ZPEKit() {
    }

    public static ZPEType jsonDecode(String json, boolean flag) throws MalformedJSONException {
        return new ZenithJSONParser().jsonDecode(json, flag);
    }

    public static ZPEGlobalFunction getGlobalFunction(ZPERuntimeEnvironment environment) {
        return environment.globalFunction;
    }
}
