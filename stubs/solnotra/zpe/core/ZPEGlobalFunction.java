/*
 * Plain stand-in for the type the maker's ZPEKit.getGlobalFunction returns; it is not the ZPE
 * engine, which is a separate program and is not rebuilt here.
 *
 * What it accepts: only the runtime environment it belongs to. It runs no code: it is the outer
 * scope that ZPEObject instances are made in, and only tells which environment that is.
 */
package solnotra.zpe.core;

public class ZPEGlobalFunction {

    private final ZPERuntimeEnvironment environment;

    ZPEGlobalFunction(ZPERuntimeEnvironment environment) {
        this.environment = environment;
    }

    public ZPERuntimeEnvironment getEnvironment() {
        return environment;
    }
}
