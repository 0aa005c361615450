/*
 * Converts values in both directions across the web bridge. toJson renders a Java value as a JS
 * literal for callback arguments. toMap parses a page's JSON params, and fromJson walks them
 * recursively: objects become WritableHBMap, arrays become BridgeArray, and an object holding only
 * the callback key becomes a WebViewCallback bound to the given binder.
 */
package unnamed;

import com.brilaria.hybridge.type.WritableHBMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/** Values between Java and the page: JS literals out, bridge maps in. */
public final class JsonConverter {
    /** A page sends each of its functions as {"__cb": id}; the function waits in its bridge global under id. */
    public static final String CALLBACK_KEY = "__cb";

    /**
     * The class has only static helpers, so no instance is made.
     */
    private JsonConverter() {
    }

    public static String toJson(Object value) {
        if (value == null) {
            // null becomes the JS literal null, not the quoted string "null".
            return "null";
        }
        if (value instanceof JSONObject || value instanceof JSONArray
                || value instanceof Number || value instanceof Boolean) {
            // JSON values, numbers and booleans already print as valid literals.
            return value.toString();
        }
        if (value instanceof Map) {
            // Maps and collections go through org.json, which also wraps their nested maps,
            // collections and arrays.
            return new JSONObject((Map<?, ?>) value).toString();
        }
        if (value instanceof Collection) {
            return new JSONArray((Collection<?>) value).toString();
        }
        if (value instanceof Object[]) {
            try {
                // JSONArray(Object) accepts any Java array; a JSONException from it becomes the
                // literal null and is not thrown.
                return new JSONArray(value).toString();
            } catch (JSONException e) {
                return "null";
            }
        }
        // Anything else becomes a quoted and escaped string of its toString, e.g. the text a"b
        // becomes "a\"b".
        return JSONObject.quote(value.toString());
    }

    /** Parses a page's params; with a binder their functions become JsCallback to that page. */
    public static WritableHBMap toMap(String json, WebViewBinder binder) throws JSONException {
        // A null or empty string parses as {}, so a call without params gets an empty map. Any
        // other invalid JSON throws JSONException. The cast needs the top level to be a plain
        // object; a top-level {"__cb": ...} yields a WebViewCallback and throws
        // ClassCastException.
        return (WritableHBMap) fromJson(new JSONObject(json == null || json.isEmpty() ? "{}" : json), binder);
    }

    static Object fromJson(Object value, WebViewBinder binder) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // An object is taken as a function only when __cb is its single key, e.g. {"__cb":"7"}
            // becomes a callback with id "7", while {"__cb":"7","x":1} stays a map. optString
            // turns a numeric id into its text.
            if (object.length() == 1 && object.has(CALLBACK_KEY)) {
                return new WebViewCallback(object.optString(CALLBACK_KEY), binder);
            }
            WritableHBMap map = new WritableHBMap.Create();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values are converted depth-first, so functions nested inside maps and arrays
                // also become callbacks bound to the same binder.
                map.put(key, fromJson(object.opt(key), binder));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            BridgeArray result = new BridgeArray();
            for (int i = 0; i < array.length(); i++) {
                result.put(fromJson(array.opt(i), binder));
            }
            return result;
        }
        // Strings, numbers, booleans and JSONObject.NULL pass through unchanged.
        return value;
    }
}
