/*
 * Base activity that hosts one web page with a JavaScript bridge. onCreate lets BaseActivity
 * inflate the layout, reads the fade and night-mode extras, then calls initWebView. initWebView
 * creates the view and bridge if absent, tags the user agent with a night-mode number, clears the
 * container, lets initViews add views, installs the clients and loads url. JavaScript prompts go
 * to the bridge first, and onDestroy tears the view down.
 */
package com.lanneria.zanao.presentation.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.lanneria.zanao.R;
import com.lanneria.zanao.app.AppApplication;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.brilaria.hybridge.type.WritableHBMap;
import com.brilaria.hybridge.view.HBBaseWebView;

import java.util.HashMap;

import unnamed.JsCallback;
import unnamed.WebViewBinder;

public abstract class BaseWebActivity extends BaseActivity {
    public String url = "";
    public ImageView coverImage;
    public View overlayView;
    public View maskView;
    public View progressView;
    public FrameLayout webContainer;// web主体容器
    public boolean isRetrying = false;
    public boolean isEnabled = true;
    public boolean isPaused = false;
    public boolean slideAble = false;
    public boolean hideScrollbar = false;
    public boolean isCrashed = false;
    public final HashMap<String, JsCallback> callbacks = new HashMap();
    public StringBuilder builder = new StringBuilder();
    /**
     * -1 means the night mode is derived from application settings. Any other value, read from the
     * overrideNightMode extra, is appended to the user agent unchanged.
     */
    public int overrideNightMode = -1;
    public int loadCount = 0;
    public WritableHBMap bridgeParams;
    public HBBaseWebView webView;
    public WebViewBinder jsBridge;
    public abstract int getContainerId();
    public abstract HBBaseWebView createWebView();

    /**
     * If jsBridge handles a prompt, returning true marks it consumed; otherwise the default
     * behaviour runs. The bridge is bound in initWebView before loadUrl, so it exists for any
     * prompt from the page.
     */
    public WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return jsBridge.handlePrompt(view, message, result) ? true : super.onJsPrompt(view, url, message, defaultValue, result);
        }
    };
    /**
     * This field has no initializer here; whatever it holds when initWebView runs is what
     * setWebViewClient installs.
     */
    public WebViewClient webViewClient;

    public abstract void initViews();
    public void onPreLoad() {
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    public void initWebView() {
        // The view and bridge are created only when absent, so a subclass can supply either one
        // beforehand.
        if (webView == null) {
            webView = this.createWebView();
        }

        if (jsBridge == null) {
            jsBridge = WebViewBinder.bind(webView);
        }

        WebSettings webSettings = webView.getSettings();
        int mode;
        if (overrideNightMode == -1) {
            // followSystemNight adds 1 and nightMode adds 2. Following the system without night
            // mode gives 1, both give 3, so the agent ends in " __HB__NightMode-3".
            mode = 0 + (AppApplication.getInstance().followSystemNight ? 1 : 0);
            mode += AppApplication.getInstance().nightMode ? 2 : 0;
            String agent = webView.getSettings().getUserAgentString();
            webSettings.setUserAgentString(agent + " __HB__NightMode-" + mode);
        } else {
            mode = overrideNightMode;
            String agent = webView.getSettings().getUserAgentString();
            webSettings.setUserAgentString(agent + " __HB__NightMode-" + mode);
        }
        webSettings.setJavaScriptEnabled(true);
        // INVISIBLE keeps the view's layout space. The container is emptied before initViews so
        // the subclass adds its views to an empty container.
        webView.setVisibility(View.INVISIBLE);
        webContainer = findViewById(this.getContainerId());
        webContainer.removeAllViews();
        this.initViews();
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        if (webView.getX5WebViewExtension() != null && hideScrollbar) {
            webView.getX5WebViewExtension().setVerticalTrackDrawable(null);
        }

        webView.loadUrl(this.url, new HashMap());
    }

    public WebViewBinder getJsBridge() {
        return this.jsBridge;
    }

    @Override
    public void finish() {
        super.finish();
        // A url containing "entry" fades even when isFade is false. Otherwise isFade alone chooses
        // between fade and plumb.
        if (!url.contains("entry") && !isFade) {
            overridePendingTransition(R.anim.plumb_in, R.anim.plumb_out);
        }else{
            overridePendingTransition(R.anim.fade_in_742, R.anim.fade_out_742);
        }
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras must be read before initWebView, which uses overrideNightMode for the user
        // agent.
        this.isFade = getIntent().getBooleanExtra("is_fade", false);
        this.overrideNightMode = getIntent().getIntExtra("overrideNightMode", -1);
        this.bridgeParams = new WritableHBMap.Create();
        this.initWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webContainer != null) {
            webContainer.removeAllViews();
        }

        // The view is destroyed after the container has released it, then nulled so a later check
        // skips it.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Putting an existing id replaces its callback, and removing an unknown id does nothing.
     */
    public void registerCallback(String id, JsCallback callback) {
        callbacks.put(id, callback);
    }

    public void unregisterCallback(String id) {
        callbacks.remove(id);
    }

}
