/*
 * Stand-in (in stubs/) for the maker's library class solnotra.parsers.csv.ZenithCSVParser.
 * The built code only constructs it (reporting/HelperFunctions.toCSV), so here it does nothing.
 */
package solnotra.parsers.csv;

/**
 * A CSV parser; this stand-in has no behaviour.
 */
public class ZenithCSVParser {

    public ZenithCSVParser() {
    }
}
