/*
 * Stand-in (in stubs/) for the maker's library class solnotra.zpe.types.ZPEList.
 * Here it is the decoded form of a JSON array: an ordered list of ZPEType values whose
 * toString() is JSON text.
 */
package solnotra.zpe.types;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.google.gson.stream.JsonWriter;

import solnotra.zpe.interfaces.ZPEType;

/**
 * A list of values (a JSON array).
 */
public class ZPEList implements ZPEType, Iterable<ZPEType> {

    private final List<ZPEType> items = new ArrayList<>();

    /**
     * Appends a value (null stands for JSON null). Used by the JSON parser to fill the list.
     */
    public void add(ZPEType value) {
        items.add(value);
    }

    public int size() {
        return items.size();
    }

    @Override
    public Iterator<ZPEType> iterator() {
        return items.iterator();
    }

    /**
     * @return The list as JSON text, which decodes back to the same values.
     */
    @Override
    public String toString() {
        StringWriter out = new StringWriter();
        try (JsonWriter writer = new JsonWriter(out)) {
            writer.setHtmlSafe(false);
            ZPEMap.writeValue(writer, this);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }
}
