/*
 * Stand-in (in stubs/) for the maker's library class solnotra.zpe.types.ZPEString.
 * Here it holds the text of a decoded JSON string (or of a number or boolean); it is equal to
 * another ZPEString with the same text, so it can be used as a ZPEMap key.
 */
package solnotra.zpe.types;

import java.util.Objects;

import solnotra.zpe.interfaces.ZPEType;

/**
 * A text value.
 */
public class ZPEString implements ZPEType {

    private final String text;

    public ZPEString(String text) {
        this.text = text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZPEString && Objects.equals(text, ((ZPEString) o).text);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text);
    }

    /**
     * @return The text itself, without quotes.
     */
    @Override
    public String toString() {
        return text;
    }
}
