/*
 * Stand-in (in stubs/) for the maker's library class solnotra.zpe.types.ZPEMap.
 * Here it is the decoded form of a JSON object: keys (ZPEString) kept in the order of the
 * JSON text, iterable over its keys, and toString() is JSON text.
 */
package solnotra.zpe.types;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.google.gson.stream.JsonWriter;

import solnotra.zpe.interfaces.ZPEType;

/**
 * A map of values (a JSON object); iterating it gives its keys in insertion order.
 */
public class ZPEMap implements ZPEType, Iterable<ZPEType> {

    private final Map<ZPEType, ZPEType> entries = new LinkedHashMap<>();

    public ZPEMap() {
    }

    /**
     * Adds or replaces an entry (null value stands for JSON null). Used by the JSON parser to fill the map.
     */
    public void put(ZPEType key, ZPEType value) {
        entries.put(key, value);
    }

    /**
     * @return The value for the key, or null if it is missing or JSON null.
     */
    public ZPEType get(ZPEType key) {
        return entries.get(key);
    }

    public boolean containsKey(ZPEType key) {
        return entries.containsKey(key);
    }

    /**
     * @return The keys, in insertion order.
     */
    public Set<ZPEType> keySet() {
        return entries.keySet();
    }

    public int size() {
        return entries.size();
    }

    @Override
    public Iterator<ZPEType> iterator() {
        return entries.keySet().iterator();
    }

    /**
     * @return The map as JSON text, which decodes back to the same keys and values.
     */
    @Override
    public String toString() {
        StringWriter out = new StringWriter();
        try (JsonWriter writer = new JsonWriter(out)) {
            writer.setHtmlSafe(false);
            writeValue(writer, this);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    /**
     * Writes a value as JSON; shared with ZPEList.toString().
     */
    static void writeValue(JsonWriter writer, ZPEType value) throws IOException {
        if (value == null) {
            writer.nullValue();
        } else if (value instanceof ZPEMap) {
            writer.beginObject();
            for (Map.Entry<ZPEType, ZPEType> e : ((ZPEMap) value).entries.entrySet()) {
                writer.name(String.valueOf(e.getKey()));
                writeValue(writer, e.getValue());
            }
            writer.endObject();
        } else if (value instanceof ZPEList) {
            writer.beginArray();
            for (ZPEType item : (ZPEList) value) {
                writeValue(writer, item);
            }
            writer.endArray();
        } else {
            writer.value(value.toString());
        }
    }
}
