/*
 * Calls a named JavaScript function on the bridge object of a web view. invoke builds a
 * javascript: URL that looks the function up on the bridge and passes each value as JSON. It then
 * posts the load to the main thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tencent.smtt.sdk.WebView;

public final class WebViewCallback implements JsCallback {
    public String callbackName;
    public WebViewBinder webBridge;
    /**
     * Main-looper handler, so loadUrl always runs on the UI thread.
     */
    public Handler mainHandler;

    public WebViewCallback(@NonNull String callBackName, @NonNull WebViewBinder webBridge) {
        this.callbackName = callBackName;
        this.webBridge = webBridge;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void invoke(Object... values) {
        // A missing bridge, container or web view, or an empty name, makes the call a no-op.
        if (webBridge != null && webBridge.getWebContainer() != null &&
                webBridge.getWebContainer().mWebView != null && !TextUtils.isEmpty(callbackName)) {
            String bridgeName = webBridge.getBridgeName();
            StringBuilder script = new StringBuilder("javascript:");

            // The script checks that the bridge and the property exist and that the property is a
            // function, and otherwise logs to the console. With bridge "B", name "done" and values
            // 1 and 2, it calls B['done'] with the toJson forms of 1 and 2 separated by a comma.
            script.append("if (" + bridgeName + " && " + bridgeName + "['" + callbackName + "'])");
            script.append(" {var callback = " + bridgeName + "['" + callbackName + "'];");
            script.append("if (typeof callback === 'function')");
            script.append(" {callback(");

            if (null != values && values.length > 0) {
                for (int i = 0; i < values.length; i++) {
                    script.append(JsonConverter.toJson(values[i]));
                    if (i != values.length - 1) {
                        script.append(",");
                    }
                }
            }

            script.append(")}");
            script.append(" else {console.error(callback + ' is not a function')}}");

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the SDK's WebView type receives the script; any other web view object
                    // is left alone.
                    if (getWebBridge(WebViewCallback.this).getWebContainer().mWebView instanceof WebView) {
                        HyLog.debug("callback js: \n" + script.toString());

                        getWebBridge(WebViewCallback.this).getType().equals("request");

                        ((WebView) getWebBridge(WebViewCallback.this).getWebContainer().mWebView).loadUrl(script.toString());
                    }
                }
            });
        }
    }

    public static WebViewBinder getWebBridge(WebViewCallback callback) {
        return callback.webBridge;
    }
}
