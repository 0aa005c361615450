package com.lanneria.zanao;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsResult;

import com.brilaria.hybridge.view.HBBaseWebView;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;

import org.json.JSONArray;
import org.json.JSONObject;

/** Plays a page's part: hands the bridge the prompt a page would send, through the screen's own client. */
public final class Pages {
    private Pages() {
    }

    public static String message(String module, String method, String params) throws Exception {
        return "hb:" + new JSONArray().put(module).put(method).put(new JSONObject(params));
    }

    /** The prompt's result, or null when the prompt went on to the default handler. */
    public static String prompt(HBBaseWebView view, String module, String method, String params) {
        try {
            return promptText(view, message(module, method, params));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static String promptText(HBBaseWebView view, String text) {
        String[] result = new String[1];
        android.webkit.JsPromptResult platform = new android.webkit.JsPromptResult(r -> {
            result[0] = ((android.webkit.JsPromptResult) r).getStringResult();
        });
        boolean handled = view.getWebChromeClient().onJsPrompt(view, view.getUrl(), text, "", new JsPromptResult(platform));
        shadowOf(Looper.getMainLooper()).idle();
        return handled ? result[0] : null;
    }

    /** Waits (5 s at most) for the page's function id to be called back, and gives that URL. */
    public static String awaitCallback(HBBaseWebView view, String id) throws InterruptedException {
        String prefix = "javascript:if (HB && HB['" + id + "'])";
        for (int i = 0; i < 100; i++) {
            String url = lastLoaded(view);
            if (url != null && url.startsWith(prefix)) {
                return url;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no callback " + id + ", last loaded " + lastLoaded(view));
    }

    /** Runs the main looper one task at a time to catch each of n calls of the page's function id. */
    public static java.util.List<String> awaitCallbacks(HBBaseWebView view, String id, int n) throws InterruptedException {
        String prefix = "javascript:if (HB && HB['" + id + "'])";
        java.util.List<String> calls = new java.util.ArrayList<>();
        android.webkit.WebView platform = (android.webkit.WebView) view.getView();
        String last = shadowOf(platform).getLastLoadedUrl();
        for (int i = 0; i < 1000 && calls.size() < n; i++) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                Thread.sleep(5);
            }
            String url = shadowOf(platform).getLastLoadedUrl();
            if (url != null && url != last && url.startsWith(prefix)) {
                calls.add(url);
            }
            last = url;
        }
        return calls;
    }

    /** The values a javascript: callback URL hands to the page's function. */
    public static JSONArray args(String callbackUrl) throws Exception {
        int start = callbackUrl.indexOf("{callback(") + "{callback(".length();
        return new JSONArray("[" + callbackUrl.substring(start, callbackUrl.lastIndexOf(")} else")) + "]");
    }

    /** The last URL the web view loaded: a page, or a javascript: callback. */
    public static String lastLoaded(HBBaseWebView view) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((android.webkit.WebView) view.getView()).getLastLoadedUrl();
    }
}
