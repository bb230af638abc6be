/*
 * Stand-in (in stubs/) for the maker's library class solnotra.parsers.json.ZenithJSONParser.
 * Here it hands JSON reading and writing on to Gson and converts decoded values to the ZPE types:
 * object -> ZPEMap (keys in text order), array -> ZPEList, string -> ZPEString, null -> null,
 * numbers and booleans -> ZPEString of their JSON text.
 */
package solnotra.parsers.json;

import java.io.IOException;
import java.io.StringReader;

import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

/**
 * Decodes JSON text to ZPE values and encodes Java objects as JSON text.
 */
public class ZenithJSONParser {

    /**
     * Decodes a JSON text.
     *
     * @param json The JSON text.
     * @param x    Not used by this stand-in.
     * @return The decoded value; JSON null gives null.
     * @throws MalformedJSONException If the text is null, empty or not valid JSON.
     */
    public ZPEType jsonDecode(String json, boolean x) throws MalformedJSONException {
        if (json == null || json.isBlank()) {
            throw new MalformedJSONException("No JSON text to decode.", null);
        }
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            reader.setStrictness(Strictness.STRICT);
            ZPEType value = readValue(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new MalformedJSONException("Unexpected text after the JSON value.", null);
            }
            return value;
        } catch (IOException | RuntimeException e) {
            // Keep Gson's position ("at line 1 column 3 path $") but not its advice to developers.
            String detail = String.valueOf(e.getMessage()).split("\\R")[0]
                    .replace("Use JsonReader.setStrictness(Strictness.LENIENT) to accept malformed JSON", "Unexpected text");
            throw new MalformedJSONException("Malformed JSON: " + detail, e);
        }
    }

    /**
     * Encodes an object (maps, lists, strings...) as indented JSON text using Gson.
     */
    public String jsonEncode(Object o) {
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(o);
    }

    private static ZPEType readValue(JsonReader reader) throws IOException {
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                ZPEMap map = new ZPEMap();
                reader.beginObject();
                while (reader.hasNext()) {
                    ZPEString key = new ZPEString(reader.nextName());
                    map.put(key, readValue(reader));
                }
                reader.endObject();
                return map;
            case BEGIN_ARRAY:
                ZPEList list = new ZPEList();
                reader.beginArray();
                while (reader.hasNext()) {
                    list.add(readValue(reader));
                }
                reader.endArray();
                return list;
            case BOOLEAN:
                return new ZPEString(String.valueOf(reader.nextBoolean()));
            case NULL:
                reader.nextNull();
                return null;
            default:
                // STRING and NUMBER: nextString() gives a number's JSON text unchanged.
                return new ZPEString(reader.nextString());
        }
    }
}
