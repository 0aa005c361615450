/*
 * Contract for setting a PageListener and sending named events with key-value payloads.
 */
package unnamed;

import java.util.Map;

public interface EventDispatcher {
    void setListener(PageListener listener);
    void sendEvent(String type, Map<String, Object> payload);
}
