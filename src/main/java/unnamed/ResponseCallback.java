package unnamed;

import java.util.Map;

/** The answer of a course API request: status_code, header and data, or status_code and error_message. */
public interface ResponseCallback {
    void onSuccess(Map<String, Object> response);

    void onFailure(Map<String, Object> response);
}
