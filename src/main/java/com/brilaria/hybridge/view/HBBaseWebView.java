/*
 * A WebView built on the imported smtt SDK that configures itself in each constructor by calling
 * init, which applies a fixed set of WebSettings in configureWebSettings, and then turns off the
 * horizontal scrollbar. It reports container level 0 to ContainerLevelHost callers. Each scroll
 * change is forwarded to an optional listener set through setOnScrollChangedCallback.
 */
package com.brilaria.hybridge.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import unnamed.ContainerLevelHost;

public class HBBaseWebView extends WebView implements ContainerLevelHost {
    public boolean initialized = false;

    public HBBaseWebView(Context context) {
        super(context);
        init();

        setHorizontalScrollBarEnabled(false);
    }

    public HBBaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();


        setHorizontalScrollBarEnabled(false);
    }

    public HBBaseWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();

        setHorizontalScrollBarEnabled(false);
    }

    public final void init() {
        configureWebSettings();
    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }



    @Override
    public int getContainerLevel() {
        return 0;
    }

    /**
     * 配置 WebSettings ， 关系着 webview 页面能否加载、加载速度、可执行的操作等。
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final void configureWebSettings() {
        getView().setHorizontalScrollBarEnabled(false); // 取消横向滚动条
        // A static call, so it applies to the WebView implementation as a whole rather than to
        // this instance.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = getSettings();

        requestFocusFromTouch();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);

        settings.setRenderPriority(WebSettings.RenderPriority.HIGH); // 设置渲染优先级
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false); // 概览模式
        settings.setSupportZoom(false); // 禁止变焦
        settings.setBuiltInZoomControls(false); // 禁用内置缩放控件
        settings.setDisplayZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.supportMultipleWindows();

        // Together with the disabled app cache, every load goes to the network instead of reusing
        // stored responses.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        settings.setAllowFileAccess(true); // 支持文件读写
        settings.setNeedInitialFocus(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8"); // 设置默认编码
        settings.setDomStorageEnabled(true);

        // File access stays on for loading file URLs, but pages loaded from them may not read
        // other file URLs or reach other origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

    }

    /**
     * Only one listener is held; a later call to the setter replaces it, and passing null stops
     * notifications.
     */
    public HBBaseScrollListener scrollCallback;
    public void setOnScrollChangedCallback(final HBBaseScrollListener callback){
        scrollCallback = callback;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass runs first; the listener then gets the new horizontal and vertical
        // offsets followed by the previous ones.
        super.onScrollChanged(l, t, oldl, oldt);

        if(scrollCallback != null) {
            scrollCallback.onScrolled(l, t, oldl, oldt);
        }
    }

    public interface HBBaseScrollListener {
        void onScrolled(int l, int t, int oldl, int oldt);
    }
}
