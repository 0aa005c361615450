// Stand-in for Tencent X5's WebChromeClient; WebView hands the system client's calls on to it.
package com.tencent.smtt.sdk;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;

public class WebChromeClient {
    /** Returning false leaves the prompt to the system's default handler. */
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return false;
    }
}
