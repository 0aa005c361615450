package unnamed;

import java.util.Map;

/** Receives the page events an EventDispatcher sends. */
public interface PageListener {
    void onEvent(String type, Map<String, Object> payload);
}
