/*
 * Shows a web page in a fragment, with a toolbar above it that script code configures. onCreate
 * reads the argument bundle into url, the pull-to-refresh flags and params. onCreateView inflates
 * the layout, starts a 2 s stall check that can show the error view, and hides the toolbar until a
 * config exists. initWebView builds the web view, tags its user agent with a night-mode number,
 * wraps it in a pull-to-refresh view and loads url. The toolbar follows topBarConfig:
 * refreshTopBar and bindTopBarItems map its keys onto five TextViews, and bindTopBarCallbacks and
 * showTopRightMenu attach click handlers. topBar is set only in onCreateView, and most toolbar
 * methods use it without a null check.
 */
package com.lanneria.zanao.presentation.home.fragment;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.lanneria.zanao.R;
import com.lanneria.zanao.app.AppApplication;
import com.lanneria.zanao.presentation.widget.PullToRefresh.LzyPullRefreshView;
import com.lanneria.zanao.presentation.widget.PullToRefresh.PTFWebView;
import com.tencent.smtt.sdk.WebSettings;
import com.zaaach.toprightmenu.MenuItem;
import com.zaaach.toprightmenu.TopRightMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.BadgeUpdateEvent;
import unnamed.BridgeArray;
import unnamed.JsCallback;
import unnamed.ReadableHBMap;
import unnamed.DensityUtil;
import unnamed.TopBarBadges;
import unnamed.ToolbarSetter;
import unnamed.WebViewBinder;

/**
 * Fields used here but not declared in this class are inherited from BaseWebViewFragment or its
 * ancestors, including webView, url, params, context, container, jsBridge, pullRefreshView and the
 * loading, placeholder and error views. This class fills them in during onCreate, onCreateView and
 * initWebView, and reads them afterwards.
 */
public class eFeedFragment extends BaseWebViewFragment {
    /**
     * Found in onCreateView and hidden there. refreshTopBar makes it VISIBLE only when
     * topBarConfig is non-null and non-empty.
     */
    public Toolbar topBar;
    /**
     * Toolbar settings read by key: title, titleColor, backgroundColor, iconColor, iconHoverColor,
     * leftIcon, rightIcon, rightIcon_1, rightIcon_2, rightText, rightTextColor and
     * rightTextHoverColor. A null or empty map keeps the toolbar hidden. Colour values go through
     * Color.parseColor, which throws IllegalArgumentException for strings it cannot parse.
     */
    public ReadableHBMap topBarConfig;
    /**
     * Parallel to the popup items built in showTopRightMenu: entry i is the callback for item i,
     * so onMenuItemClick can look it up by position. Entries may be null.
     */
    public List<JsCallback> menuActions;
    /**
     * Menu icon colour from showTopRightMenu. It takes precedence over the config's iconColor for
     * tvRight in applyTopBarColors, applyNightTopBar and onMenuTextTouch. setTopBarConfig resets
     * it to "" so the config colour applies again.
     */
    public String iconColor;
    // 上次单击时间, 用于判断是否双击
    public long previousClickTime = 0;
    // 最近一次点击时间
    public long lastClickTime = 0;

    /**
     * Used by newInstance, which then attaches the argument bundle that onCreate and initWebView
     * read.
     */
    public eFeedFragment(BaseFragment.Host host, int dimen) {
        super(host, dimen);
    }

    /**
     * A fragment built this way has no arguments unless they are set afterwards. onCreate then
     * skips its argument parsing, but initWebView still calls getArguments().getBoolean without a
     * null check, so arguments must be set before it runs.
     */
    public eFeedFragment() {}

    /**
     * Creates the web view lazily and keeps it in the inherited webView field; later calls return
     * the same instance.
     */
    public eFeedWebView obtainWebView(boolean z) {
        if (webView == null) {
            webView = new eFeedWebView(context)
            {
                // Reads the fragment's topOffset on every call instead of copying it, so later
                // changes to topOffset are seen by the view.
                @Override
                public int getTopOffset() {
                    return eFeedFragment.this.topOffset;
                }
            };
        }
        // When webView already exists, it is returned as it is with no new instance created.
        return (eFeedWebView) webView;
    }

    /**
     * Lazily creates a plain PTFWebView. Because this method and obtainWebView both fill webView
     * only when it is null, whichever runs first decides the instance that both return afterwards.
     */
    @Override
    public PTFWebView getWebView() {
        if (webView == null) {
            webView = new PTFWebView(context) {
                @Override
                public int getTopOffset() {
                    return eFeedFragment.this.topOffset;
                }
            };
        }
        return webView;
    }

    /**
     * Loads an address through script navigation instead of a fresh loadUrl of the page. A path
     * that starts with "/" is resolved against webRootUrl: "/feed?id=1" becomes webRootUrl
     * followed by "/feed?id=1". Any other string is used unchanged. eFeedUrl must be non-null.
     */
    public void navigateTo(String eFeedUrl) {
        if (eFeedUrl.startsWith("/")) {
            eFeedUrl = AppApplication.getInstance().webRootUrl + eFeedUrl;
        }
        // Stored before navigating, so a later retry in onRefreshClick loads this new address and
        // not the first one.
        this.url = eFeedUrl;

        // 转义后再拼入 JS 字符串字面量
        String escapedUrl = eFeedUrl.replace("\\", "\\\\").replace("'", "\\'");
        String js = "javascript: window.location.href = '" + escapedUrl + "';";
        // WebView calls must happen on the UI thread, so the script is posted there. getActivity()
        // is not null-checked, so the fragment must be attached when this is called.
        getActivity().runOnUiThread(()->evaluateJs(js));
    }

    /**
     * Passes the "javascript:" URL through loadUrl with an empty header map; the web view runs it
     * as script in the current page.
     */
    private void evaluateJs(String js) {
        webView.loadUrl(js, new HashMap<>());
    }

    /**
     * Animates the vertical scroll from its current position down to 0 over 300 ms. From scrollY
     * 1200, each frame gets a value between 1200 and 0 and scrolls there. The X5 extension is used
     * when present, otherwise the plain view.
     */
    @Override
    public void scrollToTop() {
        if (webView.getX5WebViewExtension() != null) {
            ValueAnimator animator = ValueAnimator.ofInt(webView.getX5WebViewExtension().getScrollY(), 0).setDuration(300);
            // The lambda passes the same animator twice; the helper reads the animated value from
            // it.
            animator.addUpdateListener(valueAnimator -> scrollX5WebView(animator, valueAnimator));
            animator.start();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(webView.getView().getScrollY(), 0).setDuration(300);
        animator.addUpdateListener(valueAnimator -> scrollWebView(animator, valueAnimator));
        animator.start();
    }

    /**
     * ofInt produces Integer values, so the cast of getAnimatedValue is exact. Only the first
     * parameter is read.
     */
    private void scrollX5WebView(ValueAnimator valueAnimator, ValueAnimator valueAnimator2) {
        webView.getX5WebViewExtension().scrollTo(0, (Integer) valueAnimator.getAnimatedValue());
    }

    /**
     * Same as scrollX5WebView, but scrolls the view returned by getView() for the non-X5 case.
     */
    private void scrollWebView(ValueAnimator valueAnimator, ValueAnimator valueAnimator2) {
        webView.getView().scrollTo(0, (Integer) valueAnimator.getAnimatedValue());
    }

    /**
     * The setup body runs only when no web view exists yet and context is available, so a second
     * call does not rebuild or re-add views. super.initWebView() runs in both cases.
     */
    @Override
    public void initWebView() {
        if (webView == null && context != null) {
            // Creates the eFeedWebView subclass, whose top offset follows topOffset, before
            // anything else touches webView.
            webView = obtainWebView(true);
            // 只有当 jsBridge 为空的时候才做绑定
            if (jsBridge == null) {
                jsBridge = WebViewBinder.bind((eFeedWebView) webView, this);
            }
            // 夜间模式下单独设置背景色
            if (AppApplication.getInstance().nightMode) {
                webView.setBackgroundColor(Color.parseColor("#191919"));
            }
            // 设置滚动条是否显示
            if (webView.getX5WebViewExtension() != null) {
                // With X5 the flag is applied in both directions. On the other path the view is
                // only touched to turn the scrollbar off, and any exception there is printed
                // without stopping setup.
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

            // When scrollbars are shown on X5, the track drawable is set to null, so only the
            // scroll thumb is drawn.
            if (webView.getX5WebViewExtension() != null) {
                if (scrollBarEnable) {
                    webView.getX5WebViewExtension().setVerticalTrackDrawable(null);
                }
            }

            WebSettings settings = webView.getSettings();
            // Two flags are packed into one number: followSystemNight adds 1 and nightMode adds 2,
            // giving 0 to 3. Example: following the system while night mode is on gives 1 + 2 = 3.
            int nightFlag = AppApplication.getInstance().followSystemNight ? 1 : 0;
            if (AppApplication.getInstance().nightMode) {
                nightFlag += 2;
            }

            // The marker " __HB__NightMode-N" is appended to the user agent that pages receive.
            // onLoading splits on this exact text to replace N, so both places must use the same
            // spelling.
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " __HB__NightMode-" + nightFlag);

            settings.setJavaScriptEnabled(true);

            // The chrome and page clients are inherited fields; they must be set before the first
            // loadUrl below so they see that load.
            webView.setWebChromeClient(chromeClient);
            webView.setWebViewClient(webViewClient);

            webView.setVisibility(View.INVISIBLE); // set invisible first
            // add pull to refresh
            pullRefreshView = new LzyPullRefreshView(context, webView, isPullToRefresh, isCustomRefreshBg);
            // Defaults to true when the key is missing. getArguments() must be non-null here.
            setPullAble(getArguments().getBoolean("isPullAble", true));
            pullRefreshView.setPullToRefresh(isPullToRefresh);
            // -1 is MATCH_PARENT, so the refresh view fills the container in both directions.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);

            // FOCUS_AFTER_DESCENDANTS lets the wrapped web view take focus first; the refresh view
            // takes it only when no child wants it.
            pullRefreshView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            // onCreateView empties container with removeAllViews, so the refresh view is its only
            // child.
            container.addView(pullRefreshView, layoutParams);
            // onReady clears refreshEnd so the delayed close in onLoading knows a pull is in
            // progress.
            pullRefreshView.setOnRefreshListener(new LzyPullRefreshView.RefreshListener() {
                @Override
                public void onReady() {
                    refreshEnd = false;
                }

                @Override
                public void onLoading() {
                    // 更新 UA 中的夜间模式标记
                    webView = obtainWebView(true);
                    WebSettings settings = webView.getSettings();
                    int nightFlag = AppApplication.getInstance().followSystemNight ? 1 : 0;
                    if (AppApplication.getInstance().nightMode) {
                        nightFlag += 2;
                    }
                    // split[0] is the user agent before the first marker, so each pull replaces
                    // the old number instead of appending another marker. Example: "UA
                    // __HB__NightMode-1" with follow-system now off and night on becomes "UA
                    // __HB__NightMode-2".
                    String[] split = webView.getSettings().getUserAgentString().split(" __HB__NightMode-");
                    webView.getSettings().setUserAgentString(split[0] + " __HB__NightMode-" + nightFlag);

                    // When a before-refresh callback exists, this method does not reload the page.
                    // The spinner is closed after 500 ms, but only if refreshEnd is still false
                    // by then, and it is then set true so this closing happens once per pull.
                    if (beforeRefreshCallback != null) {
                        // The callback runs first. The delayed close below runs on a background
                        // thread so the 500 ms wait does not block the UI thread.
                        beforeRefreshCallback.call();
                        new Thread(() -> {
                            try {
                                // An interrupt only prints the trace; the check after it still
                                // runs, just sooner.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (!refreshEnd) {
                                // When the fragment is detached, nothing is posted, but refreshEnd
                                // is still set to true below.
                                if (getActivity() != null) {
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        // completeRefresh changes views, so it is posted to the UI
                                        // thread instead of being called from this worker thread.
                                        activity.runOnUiThread(pullRefreshView::completeRefresh);
                                    }
                                }
                                refreshEnd = true;
                            }
                        }).start();

                        return;
                    }
                    // Without a callback the page is reloaded and pageShowCallback is cleared. The
                    // spinner is always closed 500 ms later, whether or not the reload has
                    // finished.
                    webView.reload();
                    pageShowCallback = null;
                    // The 500 ms wait is on a worker thread; only completeRefresh is sent back to
                    // the UI thread.
                    new Thread(() -> {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Re-read after the sleep because the fragment may have been detached in
                        // the meantime; a null activity skips the close.
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(pullRefreshView::completeRefresh);
                        }
                    }).start();
                }

                // The refresh-finished, reset and release states need no extra handling here.
                @Override
                public void onRefreshFinished() {
                }

                @Override
                public void onReset() {
                }

                @Override
                public void onRelease() {
                }
            });

            // Returning false leaves the long press unconsumed, so the web view's own long-press
            // handling still runs.
            webView.setOnLongClickListener(eFeedFragment::suppressLongClick);
            // First load of the address that onCreate resolved, sent with no extra headers.
            webView.loadUrl(url, new HashMap<>());
        }
        // Runs every time, including when the setup above was skipped.
        super.initWebView();
    }

    /**
     * Returns false so the long-press event is not consumed.
     */
    public static boolean suppressLongClick(View v) {
        return false;
    }

    /**
     * Stores every option in the argument bundle under the keys that onCreate and initWebView read
     * back, so the key strings here must match those reads exactly. The url is a path when
     * isNative is true and a full address otherwise.
     */
    public static eFeedFragment newInstance(BaseFragment.Host host, int dimen, boolean isNative, String url, boolean is_pull_to_refresh, boolean is_customRefreshBgImg, boolean isPullAble, boolean scrollBarEnable) {
        eFeedFragment aFeedFragment = new eFeedFragment(host, dimen);
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_native", isNative);
        bundle.putBoolean("is_pull_to_refresh", is_pull_to_refresh);
        bundle.putBoolean("is_customRefreshBgImg", is_customRefreshBgImg);
        bundle.putString("url", url);
        bundle.putBoolean("isPullAble", isPullAble);
        bundle.putBoolean("scrollBarEnable", scrollBarEnable);
        aFeedFragment.setArguments(bundle);
        return aFeedFragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without arguments, url, isNative and the refresh flags keep whatever the base class gave
        // them.
        if (getArguments() != null) {
            boolean z = getArguments().getBoolean("is_native", false);
            this.isNative = z;
            // In native mode the argument is a path: nativePath keeps it, params receives the
            // path, and url becomes webRootUrl + path, so "/home" turns into webRootUrl followed
            // by "/home". Otherwise the argument is used as the full url and params receives it
            // unchanged.
            if (z) {
                this.nativePath = getArguments().getString("url");
                this.params.putString("url", this.nativePath);
                this.url = AppApplication.getInstance().webRootUrl + this.nativePath;
            } else {
                this.url = getArguments().getString("url");
                this.params.putString("url", this.url);
            }
            // Missing keys default to false. params repeats the two refresh flags under different
            // names, scrollRefresh and isCustomRefreshBgImg.
            this.isPullToRefresh = getArguments().getBoolean("is_pull_to_refresh", false);
            this.isCustomRefreshBg = getArguments().getBoolean("is_customRefreshBgImg", false);
            this.scrollBarEnable = getArguments().getBoolean("scrollBarEnable", false);
            this.params.putBoolean("scrollRefresh", this.isPullToRefresh);
            this.params.putBoolean("isCustomRefreshBgImg", this.isCustomRefreshBg);
        }
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @RequiresApi(api = 29)
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The layout must contain every id looked up below, since each result is used without a
        // null check.
        View inflate = layoutInflater.inflate(R.layout.fragment_custom, viewGroup, false);
        loadingView = inflate.findViewById(R.id.progress_loading);
        placeholderView = inflate.findViewById(R.id.custom_view_placeholder);
        errorView = inflate.findViewById(R.id.loading_error);
        retryButton = inflate.findViewById(R.id.tv_btnRetry);
        retryButton.setOnClickListener(this::onRefreshClick);
        // Native content shows neither the loading view nor the error view and starts no stall
        // timer.
        if (isNative) {
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            // Stall check: after 2 s, the error view appears only if no error has been flagged,
            // the placeholder is still hidden and the loading view is still visible, meaning the
            // page has not finished loading. The views are checked on the UI thread, and context
            // must be an Activity for the cast.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String t1 = System.currentTimeMillis() + ";" + errorView.getVisibility();
                        Thread.sleep(2000);
                        String t2 = System.currentTimeMillis() + ";" + errorView.getVisibility();
                        if (!hasErrorOccur) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Example: if loadingView is still VISIBLE at 2 s and
                                    // placeholderView is GONE, errorView becomes VISIBLE. If
                                    // loading has already been hidden, nothing changes.
                                    if (placeholderView.getVisibility() == View.GONE && loadingView.getVisibility() == View.VISIBLE) {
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

        // Set right after the timer thread starts and well before its 2 s check, so the check
        // begins from a hidden placeholder.
        placeholderView.setVisibility(View.GONE);


        topBar = inflate.findViewById(R.id.top_bar);
        // Every tap on the bar goes to the double-tap timer in onTopBarClick.
        topBar.setOnClickListener(this::onTopBarClick);
        topBar.setVisibility(View.GONE);
        // Applies a config that arrived before the view existed, for example through
        // setTopBarConfigOnly. With no config, this stores null under "topBar" in params and keeps
        // the bar hidden.
        refreshTopBar();
        container = inflate.findViewById(R.id.web_view_container);
        // Clears the container so the pull-to-refresh view that initWebView adds later is its only
        // child.
        container.removeAllViews();
        // 以下处理夜间模式背景色
        if (AppApplication.getInstance().nightMode) {
            // Matches the web view background that initWebView sets in night mode; the day value
            // matches the toolbar's default background.
            container.setBackgroundColor(Color.parseColor("#191919"));
        } else {
            container.setBackgroundColor(Color.parseColor("#F8F8F8"));
        }
        return inflate;
    }

    /**
     * Retry flow: hide the error and placeholder views, wait 1 s, reload url on the UI thread,
     * then wait 2 s more and run the same stall check as onCreateView.
     */
    private void onRefreshClick(View view) {
        // hasErrorOccur is reset so the check after the reload reflects the new load and not the
        // previous one.
        hasErrorOccur = false;
        // Cleared together with the error flag before the retried load begins.
        pageShowCallback = null;
        placeholderView.setVisibility(View.GONE);  // always hide custom placeholder view
        errorView.setVisibility(View.GONE);
        // 延迟重新加载页面，并检查加载状态
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);

                    // The fragment may have been detached during the 1 s wait; in that case no
                    // reload is posted, but the stall check below is still reached.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> loadCurrentUrl());
                    }
                    // The reload gets the first load's 2 s before it counts as stalled.
                    Thread.sleep(2000);
                    // A new error during the reload sets hasErrorOccur and suppresses this
                    // fallback error view.
                    if (!hasErrorOccur && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Same stall condition as in onCreateView: placeholder hidden and
                                // loading view still visible.
                                if (placeholderView.getVisibility() == View.GONE && loadingView.getVisibility() == View.VISIBLE) {
                                    errorView.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            // Reads url when it actually runs, so a navigateTo during the 1 s wait changes what
            // gets reloaded.
            private void loadCurrentUrl() {
                webView.loadUrl(url, new HashMap<String, String>());
            }

        }).start();
        // Runs immediately on the calling thread, before the delayed reload has started.
        hasAlert = false;
    }

    /**
     * previousClickTime takes the old last value before the new time is recorded, so d is the gap
     * between the latest two taps.
     */
    private void onTopBarClick(View view) {
        previousClickTime = lastClickTime;
        lastClickTime = System.currentTimeMillis();
        long d = lastClickTime - previousClickTime;

        // Example: taps at 1000 ms and 1250 ms give d = 250, which scrolls to the top. A third tap
        // at 1400 gives d = 150 and scrolls again, because each tap is measured only against the
        // one before it.
        if (d < 300) {
            // 双击回到顶部
            scrollToTop();
        }
    }

    /**
     * TopBar 图标按压状态处理：按下时使用 hover 颜色，抬起后恢复为夜间模式或配置的颜色
     */
    private boolean onMenuTextTouch(View v, MotionEvent event) {
        // ACTION_DOWN switches to the hover colour; every other action, such as up, move or
        // cancel, restores the normal colour. Returning false leaves the event unconsumed, so the
        // click listener still fires. The normal day colour here is the menu field iconColor, not
        // the config value.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //点按时：图标置灰
            ((TextView) v).setTextColor(Color.parseColor(topBarConfig.getString("iconHoverColor") != null && !topBarConfig.getString("iconHoverColor").isEmpty() ? topBarConfig.getString("iconHoverColor") : "#6A6A6A"));
        } else {
            // Night mode always restores #D3D3D3, whatever colour the config gives.
            if (AppApplication.getInstance().nightMode) {
                ((TextView) v).setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                ((TextView) v).setTextColor(Color.parseColor(iconColor != null && !iconColor.isEmpty() ? iconColor : "#000000"));
            }
        }
        return false;
    }

    /**
     * Same press feedback as onMenuTextTouch, but the day colour comes from the config's
     * iconColor. topBarConfig must be non-null while this listener is attached.
     */
    private boolean onLeftIconTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //点按时：图标置灰
            ((TextView) v).setTextColor(Color.parseColor(topBarConfig.getString("iconHoverColor") != null && !topBarConfig.getString("iconHoverColor").isEmpty() ? topBarConfig.getString("iconHoverColor") : "#6A6A6A"));
        } else {
            if (AppApplication.getInstance().nightMode) {
                ((TextView) v).setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                ((TextView) v).setTextColor(Color.parseColor(topBarConfig.getString("iconColor") != null && !topBarConfig.getString("iconColor").isEmpty() ? topBarConfig.getString("iconColor") : "#000000"));
            }
        }
        return false;
    }

    /**
     * Press feedback for tvRight_1, using the config's iconHoverColor and iconColor, with #6A6A6A
     * and #000000 as defaults.
     */
    private boolean onRightIcon1Touch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //点按时：图标置灰
            ((TextView) v).setTextColor(Color.parseColor(topBarConfig.getString("iconHoverColor") != null && !topBarConfig.getString("iconHoverColor").isEmpty() ? topBarConfig.getString("iconHoverColor") : "#6A6A6A"));
        } else {
            if (AppApplication.getInstance().nightMode) {
                ((TextView) v).setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                ((TextView) v).setTextColor(Color.parseColor(topBarConfig.getString("iconColor") != null && !topBarConfig.getString("iconColor").isEmpty() ? topBarConfig.getString("iconColor") : "#000000"));
            }
        }
        return false;
    }

    /**
     * Press feedback for tvRight_2, same colour rules as onRightIcon1Touch.
     */
    private boolean onRightIcon2Touch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //点按时：图标置灰
            ((TextView) v).setTextColor(Color.parseColor(topBarConfig.getString("iconHoverColor") != null && !topBarConfig.getString("iconHoverColor").isEmpty() ? topBarConfig.getString("iconHoverColor") : "#6A6A6A"));
        } else {
            if (AppApplication.getInstance().nightMode) {
                ((TextView) v).setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                ((TextView) v).setTextColor(Color.parseColor(topBarConfig.getString("iconColor") != null && !topBarConfig.getString("iconColor").isEmpty() ? topBarConfig.getString("iconColor") : "#000000"));
            }
        }
        return false;
    }

    /**
     * Uses the rightText colour keys instead of the icon keys, so the text button can have its own
     * hover and normal colours.
     */
    private boolean onRightTextTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //点按时：文字置灰
            ((TextView) v).setTextColor(Color.parseColor(topBarConfig.getString("rightTextHoverColor") != null && !topBarConfig.getString("rightTextHoverColor").isEmpty() ? topBarConfig.getString("rightTextHoverColor") : "#6A6A6A"));
        } else {
            if (AppApplication.getInstance().nightMode) {
                ((TextView) v).setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                ((TextView) v).setTextColor(Color.parseColor(topBarConfig.getString("rightTextColor") != null && !topBarConfig.getString("rightTextColor").isEmpty() ? topBarConfig.getString("rightTextColor") : "#000000"));
            }
        }
        return false;
    }

    /**
     * Press feedback for tvRight when bindTopBarItems set it from rightIcon; showTopRightMenu
     * later replaces it with onMenuTextTouch.
     */
    private boolean onRightIconTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //点按时：图标置灰
            ((TextView) v).setTextColor(Color.parseColor(topBarConfig.getString("iconHoverColor") != null && !topBarConfig.getString("iconHoverColor").isEmpty() ? topBarConfig.getString("iconHoverColor") : "#6A6A6A"));
        } else {
            if (AppApplication.getInstance().nightMode) {
                ((TextView) v).setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                ((TextView) v).setTextColor(Color.parseColor(topBarConfig.getString("iconColor") != null && !topBarConfig.getString("iconColor").isEmpty() ? topBarConfig.getString("iconColor") : "#000000"));
            }
        }
        return false;
    }

    /**
     * Applies the config's day colours to the bar and all five TextViews; each missing or empty
     * key falls back to its default. topBarConfig and topBar must be non-null.
     */
    public void applyTopBarColors() {
        topBar.setBackgroundColor(Color.parseColor(topBarConfig.getString("backgroundColor") != null && !topBarConfig.getString("backgroundColor").isEmpty() ? topBarConfig.getString("backgroundColor") : "#F8F8F8"));
        ((TextView) topBar.findViewById(R.id.tvLeft)).setTextColor(Color.parseColor(topBarConfig.getString("iconColor") != null && !topBarConfig.getString("iconColor").isEmpty() ? topBarConfig.getString("iconColor") : "#000000"));
        ((TextView) topBar.findViewById(R.id.tvRightText)).setTextColor(Color.parseColor(topBarConfig.getString("rightTextColor") != null && !topBarConfig.getString("rightTextColor").isEmpty() ? topBarConfig.getString("rightTextColor") : "#000000"));

        TextView tvRight = topBar.findViewById(R.id.tvRight);
        // A colour from showTopRightMenu wins over the config for tvRight; the empty string set by
        // setTopBarConfig falls back to the config.
        if (iconColor != null && !iconColor.isEmpty()) {
            tvRight.setTextColor(Color.parseColor(iconColor));
        } else {
            tvRight.setTextColor(Color.parseColor(topBarConfig.getString("iconColor") != null && !topBarConfig.getString("iconColor").isEmpty() ? topBarConfig.getString("iconColor") : "#000000"));
        }

        ((TextView) topBar.findViewById(R.id.tvRight_1)).setTextColor(Color.parseColor(topBarConfig.getString("iconColor") != null && !topBarConfig.getString("iconColor").isEmpty() ? topBarConfig.getString("iconColor") : "#000000"));

        ((TextView) topBar.findViewById(R.id.tvRight_2)).setTextColor(Color.parseColor(topBarConfig.getString("iconColor") != null && !topBarConfig.getString("iconColor").isEmpty() ? topBarConfig.getString("iconColor") : "#000000"));

        ((TextView) topBar.findViewById(R.id.tvTitle)).setTextColor(Color.parseColor(topBarConfig.getString("titleColor") != null && !topBarConfig.getString("titleColor").isEmpty() ? topBarConfig.getString("titleColor") : "#000000"));
    }

    /**
     * Night colours: a #191919 background and #D3D3D3 text. refreshTopBar calls this after
     * bindTopBarItems, so these colours override the ones set during binding.
     */
    @SuppressLint("ResourceAsColor")
    public void applyNightTopBar() {
        // 暗黑模式下的顶部栏颜色
        topBar.setBackgroundColor(Color.parseColor("#191919"));
        ((TextView) topBar.findViewById(R.id.tvLeft)).setTextColor(Color.parseColor("#D3D3D3"));
        ((TextView) topBar.findViewById(R.id.tvRightText)).setTextColor(Color.parseColor("#D3D3D3"));
        TextView tvRight = topBar.findViewById(R.id.tvRight);
        if (iconColor != null && !iconColor.isEmpty()) {
            tvRight.setTextColor(Color.parseColor(iconColor));
        } else {
            tvRight.setTextColor(Color.parseColor(topBarConfig.getString("iconColor") != null && !topBarConfig.getString("iconColor").isEmpty() ? topBarConfig.getString("iconColor") : "#D3D3D3"));
        }
        ((TextView) topBar.findViewById(R.id.tvRight_1)).setTextColor(Color.parseColor("#D3D3D3"));
        ((TextView) topBar.findViewById(R.id.tvRight_2)).setTextColor(Color.parseColor("#D3D3D3"));
        ((TextView) topBar.findViewById(R.id.tvRight)).setTextColor(Color.parseColor("#D3D3D3"));
        ((TextView) topBar.findViewById(R.id.tvTitle)).setTextColor(Color.parseColor("#D3D3D3"));
    }

    // 设置Toolbar属性
    public void setTopBarConfig(ReadableHBMap config) {
        topBarConfig = config;
        iconColor = "";
        refreshTopBar();
    }

    @SuppressLint({"UseCompatLoadingForDrawables", "ClickableViewAccessibility"})
    public final void refreshTopBar() {

        // Three cases: null config hides the bar and clears "topBar" in params; a non-empty config
        // shows and fills the bar; an empty config only hides it and leaves params as it was.
        if (topBarConfig == null) {
            params.put("topBar", null);
            topBar.setVisibility(View.GONE);
            return;
        }
        if (!topBarConfig.isEmpty()) {
            params.put("topBar", topBarConfig);
            topBar.setVisibility(View.VISIBLE);
            topBar.setBackgroundColor(Color.parseColor(topBarConfig.getString("backgroundColor") != null && !topBarConfig.getString("backgroundColor").isEmpty() ? topBarConfig.getString("backgroundColor") : "#F8F8F8"));

            // Binding runs before the night colours, so in night mode applyNightTopBar overrides
            // the colours set during binding.
            bindTopBarItems();

            if (AppApplication.getInstance().nightMode) {
                applyNightTopBar();
            }

            // Badges are updated last, after the slots are bound and visible. requireContext
            // throws if the fragment is not attached.
            TopBarBadges.updateAllBadges(requireContext(), topBarConfig, topBar);
        } else {
            topBar.setVisibility(View.GONE);
        }
    }

    /**
     * Rebinds items and badges without changing visibility or background and without applying
     * night colours. It returns early when any of these is missing: config, view or context.
     */
    public void refreshTopBarIfAdded() {
        if (topBarConfig == null || topBarConfig.isEmpty() || topBar == null || getContext() == null) {
            return;
        }
        // The isAdded check keeps requireContext and requireActivity in bindTopBarItems from
        // throwing.
        if (!isAdded()) {
            return;
        }
        bindTopBarItems();
        TopBarBadges.updateAllBadges(requireContext(), topBarConfig, topBar);
    }

    /**
     * 将 JSON 中的各字段绑定到 TextView，设置图标、颜色、触摸效果等。
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void bindTopBarItems() {
        // Left icon
        TextView leftIcon = topBar.findViewById(R.id.tvLeft);
        // Every slot follows the same steps. A present key shows the view. back, more and forward
        // set a glyph from string resources. msg and search try a named drawable first, tint it,
        // size it to 20 dp and clear the text, or fall back to a glyph. When text remains, the
        // icon font is applied. A missing key hides the view.
        if (topBarConfig.getString("leftIcon") != null) {
            leftIcon.setVisibility(View.VISIBLE);
            TextView leftIconTv = topBar.findViewById(R.id.tvLeft);
            // A value that matches no case leaves the slot's text and drawables as the previous
            // binding left them.
            switch (topBarConfig.getString("leftIcon")) {
                case "back":
                    leftIconTv.setText(R.string.back_svg);
                    break;
                case "more":
                    leftIconTv.setText(R.string.more_svg);
                    break;
                case "msg":
                    // getIdentifier returns 0 when no drawable has that name, which leads to the
                    // glyph fallback below.
                    int iconResIdLeft = requireContext().getResources().getIdentifier(
                            "ic_msg_custom",
                            "drawable",
                            requireContext().getPackageName()
                    );
                    if (iconResIdLeft != 0) {
                        Drawable originalDrawableLeft = ContextCompat.getDrawable(requireContext(), iconResIdLeft);
                        if (originalDrawableLeft != null) {
                            String iconColorLeft = topBarConfig.getString("iconColor");
                            // This msg colour does not check night mode, but the search case below
                            // uses #D3D3D3 in night mode.
                            int colorLeft = Color.parseColor(iconColorLeft != null && !iconColorLeft.isEmpty() ? iconColorLeft : "#000000");

                            DrawableCompat.setTint(originalDrawableLeft, colorLeft);

                            // 缩放为 20x20
                            int sizeLeft = DensityUtil.dpToPx(20);
                            // setCompoundDrawables draws a drawable at its bounds, so bounds must
                            // be set first. dpToPx(20) gives a 20 dp square in pixels.
                            originalDrawableLeft.setBounds(0, 0, sizeLeft, sizeLeft);

                            leftIconTv.setCompoundDrawables(originalDrawableLeft, null, null, null);
                            // Clearing the text makes the check below skip the icon font, since
                            // the drawable carries the icon.
                            leftIconTv.setText("");
                        } else {
                            leftIconTv.setText(R.string.msg_svg);
                        }
                    } else {
                        leftIconTv.setText(R.string.msg_svg);
                    }
                    break;
                case "forward":
                    leftIconTv.setText(R.string.forward_svg);
                    break;
                case "search":
                    int iconResIdLeftSearch = requireContext().getResources().getIdentifier(
                            "ic_search_custom",
                            "drawable",
                            requireContext().getPackageName()
                    );
                    if (iconResIdLeftSearch != 0) {
                        Drawable originalDrawableLeftSearch = ContextCompat.getDrawable(requireContext(), iconResIdLeftSearch);
                        if (originalDrawableLeftSearch != null) {
                            // Unlike msg, the search tint follows night mode: #D3D3D3 at night,
                            // otherwise iconColor or #000000.
                            int colorLeftSearch = Color.parseColor(
                                    AppApplication.getInstance().nightMode ? "#D3D3D3" :
                                            (topBarConfig.getString("iconColor") != null && !topBarConfig.getString("iconColor").isEmpty()
                                                    ? topBarConfig.getString("iconColor")
                                                    : "#000000")
                            );

                            // mutate() gives this drawable its own state, so the tint does not
                            // carry over to other drawables loaded from the same resource.
                            Drawable drawableLeftSearch = originalDrawableLeftSearch.mutate();
                            DrawableCompat.setTint(drawableLeftSearch, colorLeftSearch);

                            // 缩放为 20x20
                            int sizeLeftSearch = DensityUtil.dpToPx(20);
                            drawableLeftSearch.setBounds(0, 0, sizeLeftSearch, sizeLeftSearch);

                            leftIconTv.setCompoundDrawables(drawableLeftSearch, null, null, null);
                            leftIconTv.setText("");
                        } else {
                            leftIconTv.setText(R.string.search_svg);
                        }
                    } else {
                        leftIconTv.setText(R.string.search_svg);
                    }
                    break;
            }
            // Only glyph text needs the icon font and text colour; for a drawable icon the text is
            // empty.
            if (leftIconTv.getText().length() > 0) {
                // The font is loaded from the assets on every bind; the path must exist in assets
                // or loading fails.
                leftIconTv.setTypeface(android.graphics.Typeface.createFromAsset(requireActivity().getAssets(), "iconfont/iconfont.ttf"));
                leftIconTv.setTextColor(Color.parseColor(topBarConfig.getString("iconColor") != null && !topBarConfig.getString("iconColor").isEmpty() ? topBarConfig.getString("iconColor") : "#000000"));
            }
            leftIconTv.setOnTouchListener((v, event) -> onLeftIconTouch(v, event));
            ToolbarSetter.clearLeftMargin(leftIconTv);
        } else {
            leftIcon.setVisibility(View.GONE);
        }

        // Right first icon
        TextView right1 = topBar.findViewById(R.id.tvRight_1);
        // Same steps as the left slot, but drawables are placed at the right position of the
        // TextView.
        if (topBarConfig.getString("rightIcon_1") != null) {
            right1.setVisibility(View.VISIBLE);
            switch (topBarConfig.getString("rightIcon_1")) {
                case "back":
                    right1.setText(R.string.back_svg);
                    break;
                case "more":
                    right1.setText(R.string.more_svg);
                    break;
                case "msg":
                    int iconResId = requireContext().getResources().getIdentifier(
                            "ic_msg_custom",
                            "drawable",
                            requireContext().getPackageName()
                    );
                    if (iconResId != 0) {
                        Drawable originalDrawable = ContextCompat.getDrawable(requireContext(), iconResId);
                        if (originalDrawable != null) {
                            // This local variable hides the iconColor field, so the colour set by
                            // the menu is not used here.
                            String iconColor = topBarConfig.getString("iconColor");
                            int color = Color.parseColor(iconColor != null && !iconColor.isEmpty() ? iconColor : "#000000");

                            DrawableCompat.setTint(originalDrawable, color);

                            // 缩放为 20x20
                            int size = DensityUtil.dpToPx(20);
                            originalDrawable.setBounds(0, 0, size, size);

                            right1.setCompoundDrawables(null, null, originalDrawable, null); // 显示为右侧图标
                            right1.setText("");
                        } else {
                            right1.setText(R.string.msg_svg); // fallback
                        }
                    } else {
                        right1.setText(R.string.msg_svg);
                    }
                    break;
                case "forward":
                    right1.setText(R.string.forward_svg);
                    break;
                case "search":
                    int iconResIdRight1 = requireContext().getResources().getIdentifier(
                            "ic_search_custom",
                            "drawable",
                            requireContext().getPackageName()
                    );
                    if (iconResIdRight1 != 0) {
                        Drawable originalDrawableRight1 = ContextCompat.getDrawable(requireContext(), iconResIdRight1);
                        if (originalDrawableRight1 != null) {
                            int colorRight1 = Color.parseColor(
                                    AppApplication.getInstance().nightMode ? "#D3D3D3" :
                                            (topBarConfig.getString("iconColor") != null && !topBarConfig.getString("iconColor").isEmpty()
                                                    ? topBarConfig.getString("iconColor")
                                                    : "#000000")
                            );

                            Drawable drawableRight1 = originalDrawableRight1.mutate();
                            DrawableCompat.setTint(drawableRight1, colorRight1);

                            // 缩放为 20x20
                            int sizeRight1 = DensityUtil.dpToPx(20);
                            drawableRight1.setBounds(0, 0, sizeRight1, sizeRight1);

                            right1.setCompoundDrawables(null, null, drawableRight1, null); // 显示在右侧
                            right1.setText("");
                        } else {
                            right1.setText(R.string.search_svg); // fallback
                        }
                    } else {
                        right1.setText(R.string.search_svg);
                    }
                    break;
            }
            if (right1.getText().length() > 0) {
                right1.setTypeface(android.graphics.Typeface.createFromAsset(requireActivity().getAssets(), "iconfont/iconfont.ttf"));
            }
            // Unlike the left slot, the colour is set even when a drawable is shown; it affects
            // only text, not the tinted drawable.
            right1.setTextColor(Color.parseColor(topBarConfig.getString("iconColor") != null && !topBarConfig.getString("iconColor").isEmpty() ? topBarConfig.getString("iconColor") : "#000000"));
            right1.setOnTouchListener((v, event) -> onRightIcon1Touch(v, event));
            ToolbarSetter.clearRightMargin(right1);
        } else {
            right1.setVisibility(View.GONE);
        }

        // Right second icon
        TextView right2 = topBar.findViewById(R.id.tvRight_2);
        // Second right slot, same steps as rightIcon_1; its colour is set only when glyph text
        // remains.
        if (topBarConfig.getString("rightIcon_2") != null) {
            right2.setVisibility(View.VISIBLE);
            switch (topBarConfig.getString("rightIcon_2")) {
                case "back":
                    right2.setText(R.string.back_svg);
                    break;
                case "more":
                    right2.setText(R.string.more_svg);
                    break;
                case "msg":
                    int iconResIdRight2 = requireContext().getResources().getIdentifier(
                            "ic_msg_custom",
                            "drawable",
                            requireContext().getPackageName()
                    );
                    if (iconResIdRight2 != 0) {
                        Drawable originalDrawableRight2 = ContextCompat.getDrawable(requireContext(), iconResIdRight2);
                        if (originalDrawableRight2 != null) {
                            String iconColorRight2 = topBarConfig.getString("iconColor");
                            int colorRight2 = Color.parseColor(iconColorRight2 != null && !iconColorRight2.isEmpty() ? iconColorRight2 : "#000000");

                            DrawableCompat.setTint(originalDrawableRight2, colorRight2);

                            int sizeRight2 = DensityUtil.dpToPx(20);
                            originalDrawableRight2.setBounds(0, 0, sizeRight2, sizeRight2);

                            right2.setCompoundDrawables(null, null, originalDrawableRight2, null);
                            right2.setText("");
                        } else {
                            right2.setText(R.string.msg_svg);
                        }
                    } else {
                        right2.setText(R.string.msg_svg);
                    }
                    break;
                case "forward":
                    right2.setText(R.string.forward_svg);
                    break;
                case "search":
                    int iconResIdRight2Search = requireContext().getResources().getIdentifier(
                            "ic_search_custom",
                            "drawable",
                            requireContext().getPackageName()
                    );
                    if (iconResIdRight2Search != 0) {
                        Drawable originalDrawableRight2Search = ContextCompat.getDrawable(requireContext(), iconResIdRight2Search);
                        if (originalDrawableRight2Search != null) {
                            int colorRight2Search = Color.parseColor(
                                    AppApplication.getInstance().nightMode ? "#D3D3D3" :
                                            (topBarConfig.getString("iconColor") != null && !topBarConfig.getString("iconColor").isEmpty()
                                                    ? topBarConfig.getString("iconColor")
                                                    : "#000000")
                            );

                            Drawable drawableRight2Search = originalDrawableRight2Search.mutate();
                            DrawableCompat.setTint(drawableRight2Search, colorRight2Search);

                            // 设置为 20x20
                            int sizeRight2Search = DensityUtil.dpToPx(20);
                            drawableRight2Search.setBounds(0, 0, sizeRight2Search, sizeRight2Search);

                            right2.setCompoundDrawables(null, null, drawableRight2Search, null);
                            right2.setText("");
                        } else {
                            right2.setText(R.string.search_svg);
                        }
                    } else {
                        right2.setText(R.string.search_svg);
                    }
                    break;
            }

            if (right2.getText().length() > 0) {
                right2.setTypeface(android.graphics.Typeface.createFromAsset(requireActivity().getAssets(), "iconfont/iconfont.ttf"));
                right2.setTextColor(Color.parseColor(topBarConfig.getString("iconColor") != null && !topBarConfig.getString("iconColor").isEmpty() ? topBarConfig.getString("iconColor") : "#000000"));
            }
            right2.setOnTouchListener((v, event) -> onRightIcon2Touch(v, event));
            ToolbarSetter.clearRightMargin(right2);
        } else {
            right2.setVisibility(View.GONE);
        }

        // Right text
        TextView rightText = topBar.findViewById(R.id.tvRightText);
        // The config string becomes the button text at 16 sp, since setTextSize takes scaled
        // pixels. The colour falls back to #000000.
        if (topBarConfig.getString("rightText") != null) {
            rightText.setVisibility(View.VISIBLE);
            rightText.setText(topBarConfig.getString("rightText"));
            rightText.setTextSize(16);
            rightText.setTextColor(Color.parseColor(topBarConfig.getString("rightTextColor") != null && !topBarConfig.getString("rightTextColor").isEmpty() ? topBarConfig.getString("rightTextColor") : "#000000"));
            rightText.setOnTouchListener((v, event) -> onRightTextTouch(v, event));
        } else {
            rightText.setVisibility(View.GONE);
        }


        TextView right = topBar.findViewById(R.id.tvRight);
        // Main right slot. showTopRightMenu later reuses this view for the popup menu and replaces
        // its text, font and touch listener.
        if (topBarConfig.getString("rightIcon") != null) {
            right.setVisibility(View.VISIBLE);
            switch (topBarConfig.getString("rightIcon")) {
                case "back":
                    right.setText(R.string.back_svg);
                    break;
                case "more":
                    right.setText(R.string.more_svg);
                    break;
                case "msg":
                    int iconResIdRight = requireContext().getResources().getIdentifier(
                            "ic_msg_custom",
                            "drawable",
                            requireContext().getPackageName()
                    );
                    if (iconResIdRight != 0) {
                        Drawable originalDrawableRight = ContextCompat.getDrawable(requireContext(), iconResIdRight);
                        if (originalDrawableRight != null) {
                            String iconColorRight = topBarConfig.getString("iconColor");
                            int colorRight = Color.parseColor(iconColorRight != null && !iconColorRight.isEmpty() ? iconColorRight : "#000000");

                            DrawableCompat.setTint(originalDrawableRight, colorRight);

                            // 设置尺寸为 20x20
                            int sizeRight = DensityUtil.dpToPx(20);
                            originalDrawableRight.setBounds(0, 0, sizeRight, sizeRight);

                            right.setCompoundDrawables(null, null, originalDrawableRight, null);
                            right.setText("");
                        } else {
                            right.setText(R.string.msg_svg);
                        }
                    } else {
                        right.setText(R.string.msg_svg);
                    }
                    break;

                case "forward":
                    right.setText(R.string.forward_svg);
                    break;
                case "search":
                    int iconResIdRight1Search = requireContext().getResources().getIdentifier(
                            "ic_search_custom",
                            "drawable",
                            requireContext().getPackageName()
                    );
                    if (iconResIdRight1Search != 0) {
                        Drawable originalDrawableRight1Search = ContextCompat.getDrawable(requireContext(), iconResIdRight1Search);
                        if (originalDrawableRight1Search != null) {
                            int colorRight1Search = Color.parseColor(
                                    AppApplication.getInstance().nightMode ? "#D3D3D3" :
                                            (topBarConfig.getString("iconColor") != null && !topBarConfig.getString("iconColor").isEmpty()
                                                    ? topBarConfig.getString("iconColor")
                                                    : "#000000")
                            );

                            Drawable drawableRight1Search = originalDrawableRight1Search.mutate();
                            DrawableCompat.setTint(drawableRight1Search, colorRight1Search);

                            // 设为 20x20
                            int sizeRight1Search = DensityUtil.dpToPx(20);
                            drawableRight1Search.setBounds(0, 0, sizeRight1Search, sizeRight1Search);

                            right.setCompoundDrawables(null, null, drawableRight1Search, null);
                            right.setText("");
                        } else {
                            right.setText(R.string.search_svg);
                        }
                    } else {
                        right.setText(R.string.search_svg);
                    }
                    break;
            }
            if (right.getText().length() > 0) {
                right.setTypeface(android.graphics.Typeface.createFromAsset(requireActivity().getAssets(), "iconfont/iconfont.ttf"));
            }
            rightText.setTextSize(16);
            right.setTextColor(Color.parseColor(topBarConfig.getString("iconColor") != null && !topBarConfig.getString("iconColor").isEmpty() ? topBarConfig.getString("iconColor") : "#000000"));
            right.setOnTouchListener((v, event) -> onRightIconTouch(v, event));
            ToolbarSetter.clearRightMargin(right);
        } else {
            right.setVisibility(View.GONE);
            // Without a right icon, the text button gets 10 dp of left padding.
            rightText.setPadding(DensityUtil.dpToPx(10), 0, 0, 0);
        }

        TextView title = topBar.findViewById(R.id.tvTitle);
        // A missing title key gives null, which TextView shows as empty text.
        title.setText(topBarConfig.getString("title"));
        title.setTextSize(16);
        title.setTextColor(Color.parseColor(topBarConfig.getString("titleColor") != null && !topBarConfig.getString("titleColor").isEmpty() ? topBarConfig.getString("titleColor") : "#000000"));
    }

    /**
     * 处理 badge 显示/隐藏事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTopBarIconBadgeUpdate(BadgeUpdateEvent event) {
        // 确保Fragment仍然附加到Context
        if (getContext() == null || topBar == null) {
            // This can arrive before onCreateView or after detach; either case is skipped.
            return;
        }

        // 使用 TopBarBadges 工具类更新所有 badge
        if (topBarConfig != null && !topBarConfig.isEmpty()) {
            // ThreadMode.MAIN means EventBus calls this on the main thread, so badge views can be
            // changed directly. The event's fields are not read; every badge is recomputed from
            // topBarConfig.
            TopBarBadges.updateAllBadges(getContext(), topBarConfig, topBar);
        }
    }


    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    public void showTopRightMenu(ReadableHBMap jsonParams) {

        // The actions array must be present, since its size is read without a null check. Each
        // entry is a map with icon, text and callback. iconColor goes into the field, so later
        // touch and colour methods use it for tvRight.
        String menuIcon = jsonParams.getString("menuIcon");
        iconColor = jsonParams.getString("iconColor");
        BridgeArray actions = jsonParams.getArray("actions");

        // A fresh list on every call keeps positions aligned with this menu's items; the click
        // handler reads the field, so the latest call wins.
        menuActions = new ArrayList<>();
        TextView toolBarMenu = topBar.findViewById(R.id.tvRight);
        TextView toolBarText = topBar.findViewById(R.id.tvRightText);
        // The menu takes the right area: the text button is hidden and tvRight is shown with the
        // menu glyph.
        toolBarText.setVisibility(View.GONE);
        toolBarMenu.setVisibility(View.VISIBLE);
        toolBarMenu.setOnTouchListener((v, event) -> onMenuTextTouch(v, event));
        toolBarMenu.setTypeface(android.graphics.Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf"));
        // A missing or empty menuIcon falls back to the fixed icon-font glyph.
        toolBarMenu.setText(menuIcon != null && !menuIcon.isEmpty() ? menuIcon : "\uE66C");
        toolBarMenu.setTextSize(16);
        if (AppApplication.getInstance().nightMode) {
            toolBarMenu.setTextColor(Color.parseColor("#D3D3D3"));
        } else {
            toolBarMenu.setTextColor(Color.parseColor(iconColor != null && !iconColor.isEmpty() ? iconColor : "#000000"));
        }

        // context must be an Activity for this cast.
        TopRightMenu topRightMenu = new TopRightMenu((Activity) context);
        List<MenuItem> menuItems = new ArrayList<>();
        // Item i and callback i are added in the same iteration, so a tap at position i runs the
        // callback for entry i.
        for (int i = 0; i < actions.size(); i++) {
            menuItems.add(new MenuItem(((ReadableHBMap) actions.get(i)).getString("icon"), ((ReadableHBMap) actions.get(i)).getString("text")));
            menuActions.add(((ReadableHBMap) actions.get(i)).getCallback("callback"));
        }
        topRightMenu.addMenuList(menuItems);
        // This replaces any click listener that bindTopBarCallbacks set on tvRight, and that
        // method replaces this one in turn, so whichever runs last decides what tvRight does.
        toolBarMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is configured on every tap and then anchored under tvRight with an x
                // offset of -400.
                topRightMenu
                        .setWidth(450)
                        .showIcon(true)
                        .dimBackground(false)
                        .needAnimationStyle(true)
                        .setAnimationStyle(R.style.TRM_ANIM_STYLE)
                        .setOnMenuItemClickListener(new TopRightMenu.OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(int position) {
                                // An action without a callback makes its item do nothing when
                                // tapped.
                                if (menuActions.get(position) != null) {
                                    menuActions.get(position).call();
                                }
                            }
                        })
                        .showAsDropDown(toolBarMenu, -400, 0);
            }
        });

    }

    /** Bindings for TopBar buttons */
    public void bindTopBarCallbacks(ReadableHBMap jsonParams){
        // A null map leaves every listener unchanged. Otherwise each slot's listener is replaced,
        // or cleared to null when no callback applies.
        if (jsonParams != null){
            jsonParams.getCallback("onLeftText");
            JsCallback leftIcon = jsonParams.getCallback("onLeftIcon");
            JsCallback rightText = jsonParams.getCallback("onRightText");
            JsCallback rightIcon = jsonParams.getCallback("onRightIcon");
            JsCallback rightIcon_1 = jsonParams.getCallback("onRightIcon_1");
            JsCallback rightIcon_2 = jsonParams.getCallback("onRightIcon_2");
            JsCallback onRight = jsonParams.getCallback("onRight");
            JsCallback onLeft = jsonParams.getCallback("onLeft");

            TextView tvRight = topBar.findViewById(R.id.tvRight);
            TextView tvRightText = topBar.findViewById(R.id.tvRightText);
            TextView tvRight_1 = topBar.findViewById(R.id.tvRight_1);
            TextView tvRight_2 = topBar.findViewById(R.id.tvRight_2);
            TextView tvLeft = topBar.findViewById(R.id.tvLeft);

            if (onLeft != null){
                // If both onLeft and onLeftIcon are set, both callbacks are invoked with onLeftIcon being called first.
                if(leftIcon != null){
                    tvLeft.setOnClickListener((v) -> { leftIcon.call(); onLeft.call(); });
                }else{
                    tvLeft.setOnClickListener((v) -> { onLeft.call(); });
                }
            }else{
                // Only onLeftIcon is set
                if(leftIcon != null)
                    tvLeft.setOnClickListener(leftIcon::call);
                else
                    tvLeft.setOnClickListener(null);
            }

            // onRight is shared by the text and icon on the right: each view first runs its own
            // callback, if any, and then onRight.
            if (onRight != null){
                if(rightText != null){
                    tvRightText.setOnClickListener((v) -> { rightText.call(); onRight.call(); });
                }else{
                    tvRightText.setOnClickListener((v) -> { onRight.call(); });
                }

                if(rightIcon != null){
                    tvRight.setOnClickListener((v) -> { rightIcon.call(); onRight.call(); });
                }else{
                    tvRight.setOnClickListener((v) -> { onRight.call(); });
                }
            }else{
                if(rightText != null)
                    tvRightText.setOnClickListener(rightText::call);
                else
                    tvRightText.setOnClickListener(null);
                if(rightIcon != null)
                    tvRight.setOnClickListener(rightIcon::call);
                else
                    tvRight.setOnClickListener(null);

            }

            // The two extra right icons have no shared handler; each gets its own callback or
            // none.
            if(rightIcon_1 != null)
                tvRight_1.setOnClickListener(rightIcon_1::call);
            else
                tvRight_1.setOnClickListener(null);
            if(rightIcon_2 != null)
                tvRight_2.setOnClickListener(rightIcon_2::call);
            else
                tvRight_2.setOnClickListener(null);
        }
    }

    /**
     * Nothing beyond the base pause handling happens here.
     */
    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * 仅缓存顶部栏配置，不刷新 UI。
     *
     * @param jsonParams 顶部栏 JSON 配置
     */
    public void setTopBarConfigOnly(ReadableHBMap jsonParams) {
        // Neither the view nor iconColor changes here; the stored config is applied the next time
        // refreshTopBar runs, as it does in onCreateView.
        this.topBarConfig = jsonParams;
    }
}
