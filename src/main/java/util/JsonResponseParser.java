/*
 * Parses the stored reply each time parse is called. Text that is not a JSON object prints the
 * stack trace and yields a new empty JSONObject, on which any getString throws JSONException.
 */
package util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a server reply into a JSONObject. A reply that is not a JSON object gives an empty one,
 * so callers take their JSONException path instead of a NullPointerException.
 */
public class JsonResponseParser {

    private final String response;

    public JsonResponseParser(String response) {
        this.response = response;
    }

    public JSONObject parse() {
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
