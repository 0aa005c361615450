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

    /** The last URL the web view loaded: a page, or a javascript: callback. */
    public static String lastLoaded(HBBaseWebView view) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((android.webkit.WebView) view.getView()).getLastLoadedUrl();
    }
}
