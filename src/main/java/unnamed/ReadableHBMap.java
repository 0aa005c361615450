package unnamed;

import java.util.Set;

/**
 * Read side of a bridge map: the params a page hands to a module, parsed by JsonConverter.
 */
public interface ReadableHBMap {
    String getString(String key);

    int getInt(String key);

    int getInt(String key, int defaultValue);

    boolean getBoolean(String key);

    double getDouble(String key);

    Object get(String key);

    Object put(String key, Object value);

    Set<String> keySet();

    boolean isEmpty();

    boolean isNull(String key);

    ReadableHBMap getMap(String key);


    JsCallback getCallback(String key);

    BridgeArray getArray(String key);

    String toJsonString();

}
