/*
 * Plain stand-in for the maker's ZPE class of this name; it is not the ZPE engine, which is a
 * separate program and is not rebuilt here.
 *
 * What it accepts: any number given to the constructor, which it ignores. It holds the one global
 * function that ZPEKit.getGlobalFunction hands out for this environment.
 */
package solnotra.zpe.core;

public class ZPERuntimeEnvironment {

    final ZPEGlobalFunction globalFunction = new ZPEGlobalFunction();

    public ZPERuntimeEnvironment(int number) {
    }
}
