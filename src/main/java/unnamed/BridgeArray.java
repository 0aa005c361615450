package unnamed;

import org.json.JSONArray;

/**
 * An array of bridge values: nested maps are ReadableHBMap, functions are JsCallback.
 */
public class BridgeArray extends JSONArray implements BridgeList {
    @Override
    public int size() {
        return length();
    }

    @Override
    public Object get(int index) {
        return opt(index);
    }
}
