package unnamed;

import android.app.Activity;
import android.content.Context;

import com.brilaria.hybridge.type.WritableHBMap;

import org.json.JSONException;

/**
 * Base of the modules whose methods take the page's params as a JSON string and return a JSON
 * string {"success":..., "data":...}.
 */
public abstract class BaseJsBridge extends HybridModule {
    @Override
    public String getModuleName() {
        return getName();
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    /** The page's params as a map, its functions as JsCallback; an unreadable text gives an empty map. */
    public Object parseParams(String json, int flags) {
        try {
            return JsonConverter.toMap(json, binder);
        } catch (JSONException e) {
            HyLog.error("bad params: " + json, e);
            return new WritableHBMap.Create();
        }
    }

    public Object parseArgs(String json, int flags) {
        return parseParams(json, flags);
    }

    public String buildResult(Object data, boolean success) {
        WritableHBMap result = new WritableHBMap.Create();
        result.putBoolean("success", success);
        result.put("data", data);
        return result.toJsonString();
    }

    public String respond(Object data, boolean success) {
        return buildResult(data, success);
    }

    public String buildResponse(Object data, boolean success) {
        return buildResult(data, success);
    }

    public Object getHostFragment() {
        return binder.fragment;
    }

    public Activity getHostActivity() {
        return binder.getHostActivity();
    }

    /** Replies to the page through the success, fail and complete functions of its params. */
    public static class Callback {
        private final JsCallback success;
        private final JsCallback fail;
        private final JsCallback complete;

        public Callback(ReadableHBMap params) {
            success = params.getCallback("success");
            fail = params.getCallback("fail");
            complete = params.getCallback("complete");
        }

        private void reply(JsCallback callback, Object... values) {
            if (callback != null) {
                callback.invoke(values);
            }
            if (complete != null) {
                complete.invoke();
            }
        }

        public void success(Object... values) {
            reply(success, values);
        }

        public void succeed(Object value) {
            reply(success, value);
        }

        public void respond(String value) {
            reply(success, value);
        }

        public void fail(Object... values) {
            reply(fail, values);
        }

        public void error(String message) {
            reply(fail, message);
        }
    }
}
