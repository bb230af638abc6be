/*
 * Plain stand-in for the type the maker's ZPEKit.getGlobalFunction returns; it is not the ZPE
 * engine, which is a separate program and is not rebuilt here.
 *
 * What it accepts: nothing. It runs no code; it only stands for an environment's global scope.
 */
package solnotra.zpe.core;

public class ZPEGlobalFunction {
}
