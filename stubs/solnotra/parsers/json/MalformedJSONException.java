/*
 * Stand-in (in stubs/) for the maker's library class solnotra.parsers.json.MalformedJSONException.
 * Here it is the checked exception ZenithJSONParser.jsonDecode throws for text that is not valid JSON.
 */
package solnotra.parsers.json;

/**
 * Thrown when a text cannot be decoded as JSON.
 */
public class MalformedJSONException extends Exception {

    private static final long serialVersionUID = 1L;

    public MalformedJSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
