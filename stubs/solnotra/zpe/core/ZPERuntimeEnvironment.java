/*
 * Plain stand-in for the maker's ZPE class of this name; it is not the ZPE engine, which is a
 * separate program and is not rebuilt here.
 *
 * What it accepts: any number given to the constructor, which it only keeps. It holds the one
 * global function that ZPEKit.getGlobalFunction hands out for this environment, so every object
 * made for one macro window belongs to the same environment and global function.
 */
package solnotra.zpe.core;

public class ZPERuntimeEnvironment {

    private final int number;
    private ZPEGlobalFunction globalFunction;

    public ZPERuntimeEnvironment(int number) {
        this.number = number;
    }

    /** The number given to the constructor; the stand-in does nothing else with it. */
    public int getNumber() {
        return number;
    }

    /** The global function of this environment, made on first use. */
    synchronized ZPEGlobalFunction getGlobalFunction() {
        if (globalFunction == null) {
            globalFunction = new ZPEGlobalFunction(this);
        }
        return globalFunction;
    }
}
