/*
 * Concrete web page fragment: newInstance packs the url and flags into arguments, and onCreate
 * reads them and fills params. onCreateView inflates the loading, placeholder, error and container
 * views and starts a 2 s stall check. initWebView then builds the web view once, wraps it in the
 * pull-refresh view inside the container and loads the url; it needs the context from onAttach and
 * the container from onCreateView, so it must run after both. The retry button hides the error
 * view and hands the reload to DelayedReloader.
 */
package com.lanneria.zanao.presentation.home.fragment;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.RequiresApi;

import com.lanneria.zanao.R;
import com.lanneria.zanao.app.AppApplication;
import com.lanneria.zanao.presentation.widget.PullToRefresh.LzyPullRefreshView;
import com.lanneria.zanao.presentation.widget.PullToRefresh.PTFWebView;
import com.tencent.smtt.sdk.WebSettings;

import java.util.HashMap;

import unnamed.WebViewBinder;

public class eEmptyFragment extends BaseWebViewFragment {
    public eEmptyFragment(BaseFragment.Host host,int type) {
        super(host,type);
    }

    public eEmptyFragment() {}

    /**
     * host and type go only to the constructor, not the arguments, so a fragment the system
     * recreates through the no-arg constructor has host null and type 0; the argument keys must
     * match those read in onCreate and initWebView.
     */
    public static eEmptyFragment newInstance(BaseFragment.Host host,int type,boolean isNative, String url, boolean isNeedPull, boolean isCustomRefreshBg,boolean isPullAble,boolean scrollBarEnable) {
        eEmptyFragment frag = new eEmptyFragment(host,type);
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean("is_pull_to_refresh", isNeedPull);
        args.putBoolean("is_customRefreshBgImg", isCustomRefreshBg);
        args.putBoolean("is_native", isNative);
        args.putBoolean("isPullAble", isPullAble);
        args.putBoolean("scrollBarEnable", scrollBarEnable);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public PTFWebView getWebView() {
        if (webView == null) {
            // getTopOffset reads the topOffset field on each call, so later changes show without
            // rebuilding the view.
            webView = new PTFWebView(context) {
                @Override
                public int getTopOffset() {
                    return topOffset;
                }
            };
        }
        return webView;
    }

    @Override
    public void scrollToTop() {
        if (webView.getX5WebViewExtension()!=null) {
            // Animates the scroll position from its current value down to 0 over 300 ms, say from
            // 1200 through falling values to 0, through the X5 extension when there is one and
            // through the plain view otherwise.
            ValueAnimator animator = ValueAnimator.ofInt(webView.getX5WebViewExtension().getScrollY(), 0);
            animator.setDuration(300L);
            animator.addUpdateListener(animation -> scrollX5WebView(animator, animation));
            animator.start();
        } else {
            ValueAnimator animator = ValueAnimator.ofInt(webView.getView().getScrollY(), 0);
            animator.setDuration(300L);
            animator.addUpdateListener(animation -> scrollSystemWebView(animator, animation));
            animator.start();
        }
    }

    private void scrollSystemWebView(ValueAnimator animator, ValueAnimator animation) {
        int currentValue = (int) animator.getAnimatedValue();
        webView.getView().scrollTo(0, currentValue);
    }

    private void scrollX5WebView(ValueAnimator animator, ValueAnimator animation) {
        int currentValue = (int) animator.getAnimatedValue();
        webView.getX5WebViewExtension().scrollTo(0, currentValue);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void initWebView() {
        if (webView==null) {
            if (webView==null)
                webView = getWebView();
            // Created before the clients are attached, because chromeClient and webViewClient both
            // call into jsBridge.
            if (jsBridge==null)
                jsBridge = WebViewBinder.create(webView,this);
            if (AppApplication.getInstance().nightMode) webView.setBackgroundColor(Color.parseColor("#191919"));
            if (webView.getX5WebViewExtension() != null) {
                // With an X5 extension the flag is applied either way; the system view is changed
                // only to turn the bar off.
                webView.getX5WebViewExtension().setVerticalScrollBarEnabled(scrollBarEnable);
            } else {
                if (!scrollBarEnable) {
                    try {
                        webView.getView().setVerticalScrollBarEnabled(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (webView.getX5WebViewExtension()!=null&&scrollBarEnable){
                webView.getX5WebViewExtension().setVerticalTrackDrawable(null);}
            // Kept invisible until onPageFinished shows it, so none of it shows before the first
            // page finishes.
            webView.setVisibility(View.INVISIBLE);
            pullRefreshView = new LzyPullRefreshView(context, webView, isPullToRefresh, isCustomRefreshBg);
            // Defaults to pullable when the argument is missing, while the other flags default to
            // false.
            setPullAble(getArguments().getBoolean("isPullAble", true));
            LinearLayout.LayoutParams pullParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            container.addView(pullRefreshView, pullParams);
            pullRefreshView.setOnRefreshListener(new LzyPullRefreshView.RefreshListener() {
                private void finishRefreshIfIdle() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // If the page ended the refresh through finishRefreshIfPending within the 500
                    // ms, refreshEnd is already true and nothing is posted.
                    if (!refreshEnd) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(pullRefreshView::completeRefresh);
                        }
                        refreshEnd = true;
                    }
                }

                private void finishRefreshAfterDelay() {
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
                public void onLoading() {
                    int u = 0;
                    WebSettings settings = webView.getSettings();
                    if (AppApplication.getInstance().followSystemNight) u += 1;
                    if (AppApplication.getInstance().nightMode) u += 2;
                    // Any earlier night-mode suffix is cut off before the current one is added, so
                    // repeated refreshes don't stack suffixes; with followSystemNight and
                    // nightMode both set, u is 3 and the agent ends in " __HB__NightMode-3".
                    settings.setUserAgentString(webView.getSettings().getUserAgentString().split(" __HB__NightMode-")[0] + " __HB__NightMode-" + u);
                    // A registered callback lets the page refresh itself instead of reloading;
                    // without one the view reloads, the page-show callback is dropped, and the
                    // indicator completes after 500 ms whatever refreshEnd says.
                    if (beforeRefreshCallback != null) {
                        beforeRefreshCallback.invoke();
                        new Thread(this::finishRefreshIfIdle).start();
                    } else {
                        webView.reload();
                        pageShowCallback = null;
                        new Thread(this::finishRefreshAfterDelay).start();
                    }
                }

                @Override
                public void onReset() {
                }

                @Override
                public void onReady() {
                    // Marks a refresh as in progress so finishRefreshIfPending and
                    // finishRefreshIfIdle know to complete it.
                    refreshEnd = false;
                }

                @Override
                public void onRefreshFinished() {
                }

                @Override
                public void onRelease() {
                }
            });

            WebSettings localSettings = webView.getSettings();
            // Night mode flags for the page, passed in the user agent: 1 = follow system, 2 = night mode
            int u = 0;
            if (AppApplication.getInstance().followSystemNight) u += 1;
            if (AppApplication.getInstance().nightMode) u += 2;
            localSettings.setUserAgentString(webView.getSettings().getUserAgentString() + " __HB__NightMode-" + u);
            localSettings.setJavaScriptEnabled(true);
            webView.setWebChromeClient(this.chromeClient);
            webView.setWebViewClient(this.webViewClient);
            webView.loadUrl(url, new HashMap<>());
        }
        // Runs even when the view already existed, so released is cleared and the page-show
        // callback fires on every call.
        super.initWebView();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, url keeps the default from BaseWebViewFragment and every flag stays
        // false.
        if (getArguments() != null) {
            isNative = getArguments().getBoolean("is_native", false);
            if (isNative) {
                nativePath = getArguments().getString("url");
                params.putString("url", nativePath);
                // Plain concatenation that adds no separator, so nativePath must join the end of
                // webRootUrl exactly as given.
                url = AppApplication.getInstance().webRootUrl +nativePath;
            } else {
                url = getArguments().getString("url");
                params.putString("url", url);
            }
            isPullToRefresh = getArguments().getBoolean("is_pull_to_refresh", false);
            isCustomRefreshBg = getArguments().getBoolean("is_customRefreshBgImg", false);
            scrollBarEnable = getArguments().getBoolean("scrollBarEnable", false);
            params.putBoolean("scrollRefresh",isPullToRefresh);
            params.putBoolean("isCustomRefreshBgImg",isCustomRefreshBg);
        }
    }
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.native_pager_layout, parent, false);
        loadingView = rootView.findViewById(R.id.native_webview_loading);
        placeholderView = rootView.findViewById(R.id.native_webview_placeholder);
        errorView = rootView.findViewById(R.id.native_webview_error_view);
        retryButton = rootView.findViewById(R.id.retryButton);
        retryButton.setOnClickListener(this::retryLoad);
        if (isNative) {
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            // Stall check: after 2 s, unless a page has finished, the error view is shown if
            // loading is still visible and the placeholder hidden; native pages start with loading
            // hidden and skip the check.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(2000);
                        if (!hasErrorOccur) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    if (placeholderView.getVisibility() == View.GONE &&
                                            loadingView.getVisibility() == View.VISIBLE) {
                                        errorView.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        placeholderView.setVisibility(View.GONE);
        container = rootView.findViewById(R.id.native_webview_container);
        container.removeAllViews();
        if (AppApplication.getInstance().nightMode)
            container.setBackgroundColor(Color.parseColor("#191919"));
        else
            container.setBackgroundColor(Color.parseColor("#F8F8F8"));
        return rootView;
    }
    private void retryLoad(View v) {
        hasErrorOccur = false;
        // Dropping the page-show callback means a later initWebView won't fire it until a new one
        // is set.
        pageShowCallback = null;
        placeholderView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        // The reload and its own stall check run on DelayedReloader's thread; hasErrorOccur was
        // reset above so that check can still show the error view.
        new Thread(new DelayedReloader(this)).start();
        // Cleared so the next onPageFinished hides the loading view and shows the web view.
        hasAlert = false;
    }
}
