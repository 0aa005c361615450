/*
 * Shared logic for web page fragments: subclasses build the web view and bridge, and this class
 * supplies the chrome client, which routes prompts to the bridge, and the page client, which
 * switches the loading, placeholder and error views as pages start and finish. Named script
 * callbacks are fed from EventBus events, from app hide and show events, and from page show and
 * hide calls. releaseWebView tears the view down once across onDestroyView and onDestroy, and
 * initWebView arms it again.
 */
package com.lanneria.zanao.presentation.home.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanneria.zanao.presentation.widget.PullToRefresh.LzyPullRefreshView;
import com.lanneria.zanao.presentation.widget.PullToRefresh.PTFWebView;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.brilaria.hybridge.type.WritableHBMap;
import com.brilaria.hybridge.view.HBBaseWebView;

import java.net.URL;

import org.greenrobot.eventbus.ThreadMode;

import unnamed.AppHideEvent;
import unnamed.AppShowEvent;
import unnamed.HybridEvent;
import unnamed.JsCallback;
import unnamed.WebViewBinder;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseWebViewFragment extends BaseFragment {
    public LzyPullRefreshView pullRefreshView;
    public WebViewBinder jsBridge;
    public PTFWebView webView;
    /**
     * Values handed to the page; onCreate creates the map empty, so a subclass must call
     * super.onCreate before writing to it.
     */
    public WritableHBMap params;
    public String url="https://www.baidu.com";
    public FrameLayout container;
    public boolean isNative;
    public String nativePath;
    public View loadingView;
    public View errorView;
    public ImageView retryButton;
    public View placeholderView;
    public int topOffset=0;
    public boolean isPullToRefresh=false,scrollBarEnable=false,isCustomRefreshBg=false;
    /**
     * refreshEnd goes false when the pull-refresh view reports ready, and back to true when
     * finishRefreshIfPending or the idle timer on the callback path completes the refresh.
     * hasErrorOccur becomes true once a page finishes.
     */
    public boolean refreshEnd=true,hasAlert=false,hasErrorOccur=false,hasJsLoadComplete=false,hasOperated=false;
    public JsCallback appHideCallback=null,appShowCallback=null,pageHideCallback=null,pageShowCallback=null,nightModeCallback=null,beforeRefreshCallback=null;
    /**
     * Set once releaseWebView has run, even when there was no web view to destroy; initWebView
     * clears it.
     */
    public boolean released=false;

    public BaseWebViewFragment(BaseFragment.Host host,int type) {
        super(host,type);
    }

    public BaseWebViewFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params=new WritableHBMap.Create();
    }
    public abstract HBBaseWebView getWebView();
    public WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // The bridge sees each prompt message first, and only prompts it does not handle fall
            // through to the default behavior; initWebView sets jsBridge before attaching this
            // client.
            if (jsBridge.handlePrompt(view, message, result)) return true;
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    };
    public JsCallback getNightModeCallback(){return nightModeCallback;}
    public WebViewClient webViewClient = new WebViewClient() {
        private void hideLoadingViews() {
            placeholderView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        }

        // Runs on its own worker thread, so the 500 ms sleep doesn't block the UI thread;
        // completeRefresh is then posted back, and it is skipped if the fragment has no activity.
        private void refreshAfterDelay() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(pullRefreshView::completeRefresh);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation loads in this same view; returning true tells the view the app has
            // handled it.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap b) {
            super.onPageStarted(webView, url, b);
            hasJsLoadComplete = true;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // When hasOperated is set, it is cleared and the refresh indicator is completed 500 ms
            // after the page finishes, provided a pull-refresh view exists.
            if (hasOperated) {
                hasOperated = false;
                if (pullRefreshView != null) new Thread(this::refreshAfterDelay).start();
            }
            placeholderView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            // A finished page counts as a response, so the 2 s stall checks in eEmptyFragment and
            // DelayedReloader leave the error view hidden.
            hasErrorOccur = true;
            if (!hasAlert) {
                loadingView.setVisibility(View.GONE);
                placeholderView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                if (hasJsLoadComplete) {
                    // The flag is cleared right after, so the ready hook is queued once per page
                    // start even if onPageFinished fires again.
                    jsBridge.runWhenReady(webView, this::hideLoadingViews);
                    hasJsLoadComplete = false;
                }
            } else {
                loadingView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            String url = sslError.getUrl();
            try {
                URL imgURL = new URL(url);
                // Only the host name is compared; a URL that cannot be parsed gives an empty host,
                // which matches no suffix and goes to the second branch.
                url = imgURL.getHost();
            } catch (Exception parseError) {
                Log.e("SSL_ERROR", "Failed to parse URL: " + url, parseError);
                url = "";
            }
            // Certificate errors are refused for the trusted domains and their subdomains too
            if (url.equals("hiu.edu.cn") || url.endsWith(".hiu.edu.cn") || url.equals("hiu.net.cn") || url.endsWith(".hiu.net.cn")) {
                Log.w("SSL_WARNING", "Refusing SSL certificate for trusted domain: " + url);
                Log.w("SSL_WARNING", "SSL Error code: " + sslError.getPrimaryError());
                sslErrorHandler.cancel();
            } else {
                Log.e("SSL_ERROR", "SSL certificate error for untrusted domain: " + url);
                // Both branches cancel the request; this branch also passes the error on to the
                // default client.
                sslErrorHandler.cancel();
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }
        }
    };
    public WritableHBMap getParams(){return params;}

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        releaseWebView();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        releaseWebView();
        super.onDestroyView();
    }

    public final void releaseWebView() {
        if (released) return;
        try {
            // The container is emptied first, which detaches the pull-refresh wrapper and the web
            // view before destroy; the finally block still sets released when the method returns
            // early for a null web view.
            if (container != null) container.removeAllViews();
            if (webView == null) return;
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        } catch (Exception e) {
            Log.w("BaseWebViewFragment", "cleanup error", e);
        } finally {
            released = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void setNightModeCallback(JsCallback call){this.nightModeCallback=call;}
    public void setAppHideCallback(JsCallback call){this.appHideCallback=call;}
    public void setAppShowCallback(JsCallback call){this.appShowCallback=call;}
    public void setPageHideCallback(JsCallback call){this.pageHideCallback=call;}
    public void setPageShowCallback(JsCallback call){this.pageShowCallback=call;}
    public void notifyPageHidden(){
        if (pageHideCallback!=null)
            pageHideCallback.invoke();
    }
    public void initWebView(){
        // A web view built here after an earlier release is released again at destroy.
        released = false;
        // Fires the page-show callback, if one is set, every time a subclass finishes its
        // initWebView.
        if (pageShowCallback!=null)
            pageShowCallback.invoke();
    }
    public void setBackgroundColorHex(String hexCode){
        // Color.parseColor throws IllegalArgumentException for a string it cannot read; each view
        // that exists gets the same color and missing ones are skipped.
        if (loadingView!=null)
            loadingView.setBackgroundColor(Color.parseColor(hexCode));
        if (webView!=null)
            webView.setBackgroundColor(Color.parseColor(hexCode));
        if (container!=null)
            container.setBackgroundColor(Color.parseColor(hexCode));
    }
    public void setBeforeRefreshCallback(JsCallback callback){
        this.beforeRefreshCallback=callback;
    }
    public void clearAppHideCallback(){this.appHideCallback=null;}
    public void clearAppShowCallback(){this.appShowCallback=null;}
    public void clearPageHideCallback(){this.pageHideCallback=null;}
    public void clearPageShowCallback(){this.pageShowCallback=null;}
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(HybridEvent e) {
        JsCallback jsCallback=callbacks.get(e.getName());
        if (jsCallback!=null) {
            WritableHBMap eventMap = new WritableHBMap.Create();
            // Null data and non-empty data both send a map with data and name, while data that
            // reports empty invokes the callback with no arguments.
            if (e.getData() == null) {
                eventMap.putObject("data", e.getData());
                eventMap.putString("name", e.getName());
                jsCallback.invoke(eventMap);
            } else if (!e.getData().isEmpty()) {
                eventMap.putObject("data", e.getData());
                eventMap.putString("name", e.getName());
                jsCallback.invoke(eventMap);
            } else {
                jsCallback.invoke();
            }
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(AppHideEvent e){
        if (appHideCallback!=null)appHideCallback.invoke();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(AppShowEvent e){
        if (appShowCallback!=null)appShowCallback.invoke();
    }
    public void setPullAble(Boolean b){
        if (pullRefreshView!=null)
            pullRefreshView.setPullAble(b);
    }
    public void setNightMode(Boolean b){
        if (pullRefreshView!=null)
            pullRefreshView.setNight(b);
    }
    public void finishRefreshIfPending(){
        // Completes only a refresh that onReady started and that no timer has ended, and marks it
        // ended so the idle timer in eEmptyFragment posts nothing more.
        if (isPullToRefresh && !refreshEnd){
            pullRefreshView.completeRefresh();
            refreshEnd=true;
        }
    }
}
