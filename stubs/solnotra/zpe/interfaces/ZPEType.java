/*
 * Stand-in (in stubs/) for the maker's library interface solnotra.zpe.interfaces.ZPEType.
 * Here it is only the common type of every value that ZenithJSONParser decodes
 * (ZPEMap, ZPEList, ZPEString); callers use toString() on it.
 */
package solnotra.zpe.interfaces;

/**
 * The type of every decoded JSON value.
 */
public interface ZPEType {
}
