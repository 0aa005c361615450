/*
 * Keeps boolean flags by key in one process-wide ConcurrentHashMap, so puts from several threads
 * need no lock.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/** Flags kept by key for the push client. */
public final class KeyStateStore {
    private static final KeyStateStore INSTANCE = new KeyStateStore();
    private final ConcurrentHashMap<String, Boolean> states = new ConcurrentHashMap<>();

    public static KeyStateStore getInstance() {
        return INSTANCE;
    }

    public void put(String key, boolean state) {
        // A repeated key overwrites the earlier flag, and a null key throws NullPointerException.
        states.put(key, state);
    }
}
