/*
 * Hosts a web page inside a pull-to-refresh panel, with a native toolbar that the page configures
 * through a script bridge. The page hands over a toolbar map and script callbacks: updateToolbar
 * and updateToolbarItems turn the map into visibility, icon glyphs or tinted drawables and colors,
 * and bindToolbarCallbacks routes toolbar clicks back to the page. Navigation goes through setUrl
 * and loadPage, which hide the web view with alpha 0 until onPageFinished or showWebViewDelayed
 * reveal it about 100 ms later. Night state from AppApplication is written into a user-agent
 * suffix and applied to the toolbar and backgrounds, and is applied again on system configuration
 * changes when the app follows the system theme. Views are looked up in onCreateView, so the
 * toolbar and URL methods that use topBar, webView or pullRefreshView need the view to exist
 * first.
 */
package com.lanneria.zanao.presentation.home.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.lanneria.zanao.R;
import com.lanneria.zanao.app.AppApplication;
import com.lanneria.zanao.presentation.LBYActivity;
import com.lanneria.zanao.presentation.home.eHomeActivity;
import com.lanneria.zanao.presentation.widget.PullToRefresh.LzyPullRefreshView;
import com.lanneria.zanao.presentation.widget.PullToRefresh.PTFWebView;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.brilaria.hybridge.type.WritableHBMap;

import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

import unnamed.AppHideEvent;
import unnamed.AppShowEvent;
import unnamed.JsCallback;
import unnamed.ReadableHBMap;
import unnamed.WebViewBinder;
import unnamed.DensityUtil;
import unnamed.TopBarBadges;
import org.greenrobot.eventbus.Subscribe;
import unnamed.ToolbarSetter;
import unnamed.BadgeUpdateEvent;

/**
 * Work reaches this fragment from the UI thread, from EventBus subscribers on the main thread, and
 * from short-lived sleeper threads started by the pull-to-refresh listener, so state shared with
 * those threads is kept small.
 */
public class eMotionFragment extends BaseFragment {

    /**
     * Created in onCreate. updateToolbar writes its "topBar" entry: the toolbar map when it is
     * non-empty, null when no map is set, and no change when the map is empty.
     */
    public WritableHBMap hbMap;
    /**
     * Set true in onPageStarted and checked and cleared in onPageFinished, so the bridge is
     * injected only when a finish follows a start.
     */
    public boolean pageLoading = false;
    /**
     * Volatile because onReady writes it on the UI thread while the refresh sleeper thread reads
     * and resets it. True means idle; false marks a pull that is waiting for completeRefresh.
     */
    public volatile boolean ready = true;
    /**
     * These two flags are stored by setPullOptions and only reach pullRefreshView on the next
     * setUrl call.
     */
    public boolean pullToRefresh = false;
    public boolean pullAble = false;
    public boolean nightEnabled = false;

    /**
     * Together with lastClickTime this detects a double tap on the toolbar: each click shifts
     * lastClickTime into this field before recording the new time.
     */
    public long previousClickTime = 0L;
    public long lastClickTime = 0L;
    /**
     * When non-empty, this color replaces the map's iconColor for the right icon in
     * applyLightToolbar. setToolBarMap resets it to "", which turns the override off.
     */
    public String rightIconColor;

    /**
     * The argument bundle is attached empty. Host and tab id go only through the constructor, not
     * through the arguments.
     */
    public static eMotionFragment newInstance(BaseFragment.Host host, int tabID) {
        eMotionFragment fragment = new eMotionFragment(host, tabID);
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passes the host and tab id to BaseFragment. This is the constructor used by newInstance.
     */
    public eMotionFragment(Host host, int tabID) {
        super(host, tabID);
    }

    /**
     * The Android framework needs a public no-argument constructor to re-create the fragment after
     * a process or configuration restart.
     */
    public eMotionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the map exists by the time updateToolbar writes to
        // it at the end of view creation.
        hbMap = new WritableHBMap.Create();
    }

    /**
     * Script callbacks that the page registers through the setters below. nightCallback fires on
     * system theme changes, refreshCallback on pull-to-refresh, reloadCallback from
     * runReloadCallback, showCallback from resetPage, and msgCallback and appHideCallback on
     * AppShowEvent and AppHideEvent. Each one is null until it is set.
     */
    public JsCallback nightCallback = null;
    public JsCallback refreshCallback = null;
    public JsCallback reloadCallback = null;
    public JsCallback showCallback = null;
    public JsCallback msgCallback = null;
    public JsCallback appHideCallback = null;

    public View rootView;
    public Toolbar topBar;
    public PTFWebView webView;
    public WebViewBinder jsBridge;
    public String url;
    public LzyPullRefreshView pullRefreshView;
    /**
     * Toolbar description supplied by the page. Null or empty hides the toolbar.
     * updateToolbarItems and the touch handlers read it without a null check, so they need it to
     * be set.
     */
    public ReadableHBMap toolBarMap;


    @Override
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.emotion_layout, container, false);
        topBar = rootView.findViewById(R.id.top_bar);
        topBar.setOnClickListener(this::onTitleClick);
        pullRefreshView = rootView.findViewById(R.id.refresh_view);
        // A web view kept from an earlier onCreateView is reused rather than replaced, and
        // jsBridge below is bound only once to that same instance.
        if (webView == null) {
            webView = rootView.findViewById(R.id.web_view);
        }

        // The background is chosen before the first paint so the empty page matches the theme,
        // dark #191919 or light #FEFEFE.
        if (AppApplication.getInstance().nightMode) {
            webView.setBackgroundColor(Color.parseColor("#191919"));
        } else {
            webView.setBackgroundColor(Color.parseColor("#FEFEFE"));
        }
        // Has to run before the refresh listener is attached, because the listener drives this
        // same pull view.
        pullRefreshView.setup(context, webView, true, true);
        pullRefreshView.setOnRefreshListener(new LzyPullRefreshView.RefreshListener() {
            @Override
            public void onReset() {
            }

            @Override
            public void onReady() {
                // A pull has crossed the trigger point. Clearing the flag lets the sleeper thread
                // in onLoading know that it still owes a completeRefresh.
                ready = false;
            }

            @Override
            public void onLoading() {
                // Recomputes the night flag on every refresh so a theme change since the last load
                // reaches the page. For example, following the system with night on gives 1 + 2 =
                // 3.
                WebSettings s = webView.getSettings();
                int data = 0;
                if (AppApplication.getInstance().followSystemNight) {
                    data++;
                }
                if (AppApplication.getInstance().nightMode) {
                    data += 2;
                }
                String ua = webView.getSettings().getUserAgentString();
                // Everything before the first suffix is kept and a fresh suffix is added, so "UA
                // __HB__NightMode-1" becomes "UA __HB__NightMode-3" rather than stacking two
                // suffixes. A UA with no suffix is kept whole, because split then returns it
                // unchanged.
                String nightMode = ua.split(" __HB__NightMode-")[0] + " __HB__NightMode-" + data;
                s.setUserAgentString(nightMode);
                // When the page has a refresh handler, the page refreshes itself and the web view
                // is not reloaded. The spinner is closed natively 500 ms later.
                if (refreshCallback != null) {
                    refreshCallback.invoke();
                    // Sleeps off the UI thread, then moves completeRefresh back onto it with
                    // runOnUiThread. This is skipped if the fragment has lost its activity in the
                    // meantime.
                    new Thread(() -> {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Completes only if the pull is still marked pending, then marks it idle
                        // again.
                        if (!ready) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(pullRefreshView::completeRefresh);
                            }
                            ready = true;
                        }
                    }).start();
                } else {
                    // Without a page handler the whole page reloads. The stored reload callback
                    // belongs to the old page, so it is dropped, and the spinner is closed after a
                    // fixed 500 ms.
                    webView.reload();
                    reloadCallback = null;
                    new Thread(() -> {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(pullRefreshView::completeRefresh);
                        }
                    }).start();
                }
                // The pull view is recolored on each refresh so its header matches the night state
                // read at this moment.
                if (AppApplication.getInstance().nightMode) {
                    pullRefreshView.setNight(true);
                    pullRefreshView.setBackgroundColor(Color.parseColor("#191919"));
                } else {
                    pullRefreshView.setBackgroundColor(Color.parseColor("#FEFEFE"));
                    pullRefreshView.setNight(false);
                }
            }

            @Override
            public void onRelease() {

            }

            @Override
            public void onRefreshFinished() {
            }
        });

        // The bridge is bound once to the reused web view, so the prompt handler and injection
        // below always talk to one binder.
        if (jsBridge == null) {
            jsBridge = WebViewBinder.bind(webView, this);
        }
        // Default behavior of the left toolbar button is to close the panel in whichever host
        // activity holds it. bindToolbarCallbacks later replaces or clears this listener.
        TextView layoutClose = topBar.findViewById(R.id.iconText_left);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof eHomeActivity) {
                    ((eHomeActivity) getActivity()).hideMotionLayer();
                } else if (getActivity() instanceof LBYActivity) {
                    ((LBYActivity) getActivity()).hideMotionPanel();
                }
            }
        });

        // Sets the first user agent with the night flag for the first page load. The stripping
        // used in onLoading is not done here.
        WebSettings s = webView.getSettings();
        // Night-mode flags passed to the page: 1 = follow system, 2 = night mode on
        int data = 0;
        if (AppApplication.getInstance().followSystemNight) {
            data++;
        }
        if (AppApplication.getInstance().nightMode) {
            data += 2;
            pullRefreshView.setBackgroundColor(Color.parseColor("#191919"));
        } else {
            pullRefreshView.setBackgroundColor(Color.parseColor("#FEFEFE"));
        }
        String ua = webView.getSettings().getUserAgentString();
        // For example, night mode on without following the system gives data 2 and a UA ending in
        // " __HB__NightMode-2".
        String nightMode = ua + " __HB__NightMode-" + data;
        s.setUserAgentString(nightMode);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // The bridge gets the first chance at every prompt() call. Only prompts it does
                // not handle fall through to the default dialog handling.
                if (jsBridge.handlePrompt(view, message, result)) return true;
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                // Injection runs once per started load. A finish without a matching onPageStarted,
                // such as one after an in-page script navigation, skips it.
                if (pageLoading) {
                    jsBridge.injectBridge(webView, this::onPageReady);
                }
                pageLoading = false;
                if (eMotionFragment.this.webView != null) {
                    // The reveal waits 100 ms after the finish, and the fragment's own webView
                    // field is checked because the view may have been released by then.
                    eMotionFragment.this.webView.postDelayed(this::showPage, 100);
                }
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                pageLoading = true;
            }

            private void onPageReady() {
            }

            private void showPage() {
                // Guard for the delayed reveal, which runs after the 100 ms post and may find no
                // web view.
                if (eMotionFragment.this.webView == null) return;
                eMotionFragment.this.webView.setAlpha(1.0f);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is loaded inside this same web view, and returning true stops
                // the default handling from sending it elsewhere.
                view.loadUrl(url);
                return true;
            }
        });
        // Applies whatever toolbar map was set before the view existed. With no map this hides the
        // toolbar.
        updateToolbar();
        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(AppShowEvent event) {
        if (msgCallback != null) msgCallback.invoke();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTopBarIconBadgeUpdate(BadgeUpdateEvent event) {
        // Badges need a context, the toolbar view and a non-empty map, so events that arrive
        // before view creation or with no toolbar are ignored.
        if (getContext() == null || topBar == null || toolBarMap == null || toolBarMap.isEmpty()) return;
        TopBarBadges.updateAllBadges(getContext(), toolBarMap, topBar);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(AppHideEvent event) {
        // Main-thread counterpart of the show event: it forwards app-hide to the page callback
        // when one is set.
        if (appHideCallback != null) appHideCallback.invoke();
    }

    public void applyNightToPullView(Boolean isNight) {
        // Safe to call before the view exists, because the call is skipped while pullRefreshView
        // is null.
        if (pullRefreshView != null) pullRefreshView.setNight(isNight);

    }

    /**
     * Rebuilds the whole toolbar from toolBarMap: visibility, background, items, dark override and
     * badges. It dereferences topBar, so it needs onCreateView to have run.
     */
    @SuppressLint({"UseCompatLoadingForDrawables", "ClickableViewAccessibility"})
    public final void updateToolbar() {
        if (toolBarMap == null) {
            // With no map the "topBar" entry is cleared to null and the toolbar hidden. The early
            // return skips the rest.
            hbMap.putObject("topBar", null);
            topBar.setVisibility(View.GONE);
            return;
        } else if (toolBarMap.isEmpty()) {
            // An empty map hides the toolbar but leaves the previous "topBar" entry in hbMap as it
            // was.
            topBar.setVisibility(View.GONE);
        } else {
            hbMap.putObject("topBar", toolBarMap);
            topBar.setVisibility(View.VISIBLE);
            // An absent or empty backgroundColor falls back to light grey #F8F8F8.
            // Color.parseColor throws IllegalArgumentException on a malformed color string.
            topBar.setBackgroundColor(Color.parseColor(toolBarMap.getString("backgroundColor") != null && !toolBarMap.getString("backgroundColor").isEmpty() ? toolBarMap.getString("backgroundColor") : "#F8F8F8")); // 设置背景颜色

            updateToolbarItems();
            // The dark palette is applied after the items, so its fixed colors overwrite the
            // per-item colors just set from the map.
            if (AppApplication.getInstance().nightMode) {
                applyDarkToolbar();
            }

            TopBarBadges.updateAllBadges(requireContext(), toolBarMap, topBar);
        }
    }

    /**
     * Wires toolbar clicks to the page's callbacks. A null map changes nothing. Otherwise each
     * button is rebound or cleared, so listeners from an earlier map, including the close action
     * from onCreateView, do not survive.
     */
    public void bindToolbarCallbacks(ReadableHBMap map) {
        if (map != null) {
            JsCallback onLeftIcon = map.getCallback("onLeftIcon");
            JsCallback onRightText = map.getCallback("onRightText");
            JsCallback onRightIcon = map.getCallback("onRightIcon");
            JsCallback onRightIcon_1 = map.getCallback("onRightIcon_1");
            JsCallback onRightIcon_2 = map.getCallback("onRightIcon_2");
            JsCallback onRight = map.getCallback("onRight");
            JsCallback onLeft = map.getCallback("onLeft");
            TextView rightIcon = topBar.findViewById(R.id.iconText_right);
            TextView rightText = topBar.findViewById(R.id.text_right);
            TextView rightIcon_1 = topBar.findViewById(R.id.iconText_right_1);
            TextView rightIcon_2 = topBar.findViewById(R.id.iconText_right_2);
            TextView leftIcon = topBar.findViewById(R.id.iconText_left);
            // onLeft takes priority. With both callbacks, a click runs onLeftIcon first and then
            // onLeft. With neither callback, the left button gets no click listener at all.
            if (onLeft != null) {
                // Left icon callback & left callback both
                if (onLeftIcon != null)
                    leftIcon.setOnClickListener(v -> invokeLeftPair(onLeftIcon, onLeft, v));
                    // Left callback only
                else leftIcon.setOnClickListener(v -> invokeLeftView(onLeft, v));
            } else if (onLeftIcon != null) {
                // Left icon callback only, called with the clicked view
                leftIcon.setOnClickListener(onLeftIcon::invoke);
            } else leftIcon.setOnClickListener(null);
            // onRight is shared by the right text and the right icon. Each of them runs its own
            // specific callback first when present, then onRight.
            if (onRight != null) {
                // Right text callback & right callback both
                if (onRightText != null)
                    rightText.setOnClickListener(v -> invokeRightTextPair(onRightText, onRight, v));
                    // Right callback only
                else rightText.setOnClickListener(v -> invokeRightView(onRight, v));
                // Same pairing as the right text, but for the icon view: onRightIcon, when set,
                // runs before the shared onRight.
                if (onRightIcon != null)
                    rightIcon.setOnClickListener(v -> invokeRightIconPair(onRightIcon, onRight, v));
                else rightIcon.setOnClickListener(v -> invokeRightIconView(onRight, v));
            } else {
                // Right text callback only
                if (onRightText != null) rightText.setOnClickListener(onRightText::invoke);
                else rightText.setOnClickListener(null);
                // Right icon callback only
                if (onRightIcon != null) rightIcon.setOnClickListener(onRightIcon::invoke);
                else rightIcon.setOnClickListener(null);

            }
            // Right icon_1 callback only
            if (onRightIcon_1 != null) rightIcon_1.setOnClickListener(onRightIcon_1::invoke);
            else rightIcon_1.setOnClickListener(null);
            // Right icon_2 callback only
            if (onRightIcon_2 != null) rightIcon_2.setOnClickListener(onRightIcon_2::invoke);
            else rightIcon_2.setOnClickListener(null);
        }
    }

    /**
     * Stores the map only. The toolbar is redrawn on the next updateToolbar or setUrl. Clearing
     * rightIconColor makes applyLightToolbar use the map's iconColor for the right icon again.
     */
    public void setToolBarMap(ReadableHBMap map) {
        this.toolBarMap = map;
        this.rightIconColor = "";
    }

    /**
     * Animator update step for the X5 engine. The second parameter is the same animator and is
     * unused.
     */
    private void scrollX5WebView(final ValueAnimator valueAnimator, ValueAnimator ignored) {
        int y = (Integer) valueAnimator.getAnimatedValue();
        webView.getX5WebViewExtension().scrollTo(0, y);
    }

    /**
     * Same step as scrollX5WebView, but for the system web view path, which scrolls through
     * getView().
     */
    private void scrollWebView(final ValueAnimator valueAnimator, ValueAnimator ignored) {
        int y = (Integer) valueAnimator.getAnimatedValue();
        webView.getView().scrollTo(0, y);
    }

    /**
     * Animates the scroll from the current Y to 0 over 300 ms. The X5 extension is used when it is
     * present, otherwise the plain view returned by getView().
     */
    @Override
    public void scrollToTop() {
        if (webView.getX5WebViewExtension() != null) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(webView.getX5WebViewExtension().getScrollY(), 0);
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(bb -> scrollX5WebView(valueAnimator, bb));
            valueAnimator.start();

        } else {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(webView.getView().getScrollY(), 0);
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(bb -> scrollWebView(valueAnimator, bb));
            valueAnimator.start();
        }
    }

    /**
     * Asks the already loaded page to navigate through its own _HB_LoadUrl function instead of
     * reloading the web view. A path starting with "/" is prefixed with webRootUrl, so "/a"
     * becomes webRootUrl + "/a".
     */
    public void loadUrl(String newUrl) {
        if (newUrl.startsWith("/"))
            newUrl = AppApplication.getInstance().webRootUrl + newUrl;
        url = newUrl;
        // The URL is turned into an escaped literal so quotes or other symbols in it cannot break
        // out of the script call.
        String jsc = "javascript: _HB_LoadUrl(" + toJsStringLiteral(url) + ");";
        // getActivity() is used without a null check here, so this method needs the fragment to be
        // attached.
        getActivity().runOnUiThread(() -> evalScript(jsc));
    }

    private static String toJsStringLiteral(String value) {
        // Sized for the worst case: six characters per escaped unit plus the two quotes, so the
        // builder never has to grow.
        StringBuilder sb = new StringBuilder(value.length() * 6 + 2);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                // Characters outside the BMP come in as two surrogate units, and each is escaped
                // on its own. JavaScript joins such pairs back into one character.
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * Hides the view first, so the old page is not shown during navigation. The onPageFinished
     * reveal sets alpha back to 1.
     */
    private void loadPage(boolean isJsRedirect) {
        webView.setAlpha(0f);
        // The first URL has no page yet to run _HB_LoadUrl, so it is loaded directly. Later URLs
        // are handed to the running page as a script call.
        if (isJsRedirect) {
            webView.loadUrl(url, new HashMap<>());
        } else {
            String jsc = "javascript: _HB_LoadUrl(" + toJsStringLiteral(url) + ");";
            webView.loadUrl(jsc, new HashMap<>());
        }
    }

    /**
     * Two clicks less than 300 ms apart scroll to the top. For example, clicks at 1000 and 1250 ms
     * differ by 250 and scroll, while clicks 400 ms apart do not.
     */
    private void onTitleClick(View ignored) {
        previousClickTime = lastClickTime;
        lastClickTime = System.currentTimeMillis();
        // The first click compares against the initial 0, so the difference is the whole epoch
        // time and it never triggers on its own.
        if (lastClickTime - previousClickTime < 300) {
            scrollToTop();
        }
    }

    private void evalScript(String script) {
        webView.loadUrl(script, new HashMap<>());
    }

    /**
     * Loads a new URL or, when it is unchanged, only reveals the web view again. In both cases it
     * then reapplies the pull options and the toolbar on the UI thread.
     */
    public void setUrl(String newUrl) {
        if (newUrl.startsWith("/")) {
            newUrl = AppApplication.getInstance().webRootUrl + newUrl;
        }
        if (!newUrl.equals(url)) {
            // A redirect counts as a "JS redirect" only when nothing was loaded before, meaning
            // there is no page yet to take the script navigation.
            boolean isJsRedirect = url == null || url.isEmpty();
            // url is recorded even when there is no activity or web view, so a later call with the
            // same URL takes the reveal path and does not load.
            url = newUrl;
            if (getActivity() != null && webView != null) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    // In UI Thread, call before runOnUiThread.
                    webView.setAlpha(0f);
                }
                // The direct or script navigation is chosen from the url value captured before
                // this field was overwritten.
                getActivity().runOnUiThread(() -> loadPage(isJsRedirect));
            }
        } else if (getActivity() != null && webView != null) {
            // Same URL: there is nothing to load, so the view hidden by resetPage is revealed
            // again after 100 ms.
            getActivity().runOnUiThread(this::showWebViewDelayed);
        }
        // Pull options and the toolbar are reapplied on every call, including when the URL did not
        // change, while the fragment has an activity.
        if (getActivity() != null) getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        pullRefreshView.setPullToRefresh(pullToRefresh);
                        pullRefreshView.setPullAble(pullAble);
                        updateToolbar();
                    }
                }
        );
    }

    /**
     * The 100 ms post lets the page draw before the view is made opaque, which mirrors the delay
     * used after onPageFinished.
     */
    private void showWebViewDelayed() {
        webView.postDelayed(this::showWebView, 100);
    }

    private void showWebView() {
        if (webView == null) return;
        webView.setAlpha(1f);
    }

    /**
     * Notifies the page first, then hides the view so its old content is not seen. A later setUrl,
     * or a page finish, reveals it again.
     */
    public void resetPage() {
        if (showCallback != null) showCallback.invoke();
        if (getActivity() == null || webView == null) return;
        getActivity().runOnUiThread(this::hideWebView);
    }

    private void hideWebView() {
        webView.setAlpha(0f);
    }

    /**
     * Called from outside to run the page's reload handler. It does nothing when none is set or
     * after onLoading has cleared it.
     */
    public void runReloadCallback() {
        if (reloadCallback != null) reloadCallback.invoke();
    }

    /**
     * Only stores the values. pullToRefresh and pullAble are pushed to the pull view on the next
     * setUrl.
     */
    public void setPullOptions(boolean pullToRefresh, boolean pullAble, boolean nightEnabled) {
        this.pullToRefresh = pullToRefresh;
        this.pullAble = pullAble;
        this.nightEnabled = nightEnabled;
    }

    /**
     * Redraws the toolbar items and badges from the current map without changing visibility or
     * background. It returns quietly if the fragment is detached or there is no toolbar.
     */
    public void refreshTopBar() {
        if (toolBarMap == null || toolBarMap.isEmpty() || topBar == null || getContext() == null || !isAdded())
            return;
        updateToolbarItems();
        TopBarBadges.updateAllBadges(requireContext(), toolBarMap, topBar);

    }

    /**
     * Applies one color to the web view, the root view and the pull view, and rewrites the
     * user-agent night flag from AppApplication's stored flags, not from the color passed in.
     */
    public void applyBackgroundColor(String colorString) {
        // Color.parseColor throws IllegalArgumentException on a malformed string, so callers pass
        // fixed hex colors such as "#191919".
        int bgColor = Color.parseColor(colorString);
        if (webView != null) {
            webView.setBackgroundColor(bgColor);
            WebSettings s = webView.getSettings();
            int data = 0;
            if (AppApplication.getInstance().followSystemNight) {
                data++;
            }
            if (AppApplication.getInstance().nightMode) {
                data += 2;
            }
            String ua = webView.getSettings().getUserAgentString();
            // Strips an existing suffix before adding the new one, so repeated theme switches keep
            // exactly one suffix. A null UA becomes "" followed by the suffix.
            if (ua != null && ua.contains(" __HB__NightMode-")) {
                ua = ua.split(" __HB__NightMode-")[0];
            }
            String nightMode = (ua == null ? "" : ua) + " __HB__NightMode-" + data;
            s.setUserAgentString(nightMode);
        }
        if (rootView != null) {
            rootView.setBackgroundColor(bgColor);
        }
        if (pullRefreshView != null) {
            pullRefreshView.setBackgroundColor(bgColor);
        }
    }

    // Theme Management
    public void applyLightToolbar() {
        // Resets the toolbar to the map's colors, using the same fallbacks as updateToolbarItems.
        // Unlike those methods, it guards each read against a null toolBarMap.
        topBar.setBackgroundColor(Color.parseColor(toolBarMap != null && toolBarMap.getString("backgroundColor") != null && !toolBarMap.getString("backgroundColor").isEmpty() ? toolBarMap.getString("backgroundColor") : "#F8F8F8"));
        final TextView leftTextView = topBar.findViewById(R.id.iconText_left);
        leftTextView.setTextColor(Color.parseColor(toolBarMap != null && toolBarMap.getString("iconColor") != null && !toolBarMap.getString("iconColor").isEmpty() ? toolBarMap.getString("iconColor") : "#000000"));
        final TextView rightTextView = topBar.findViewById(R.id.text_right);
        rightTextView.setTextColor(Color.parseColor(toolBarMap != null && toolBarMap.getString("rightTextColor") != null && !toolBarMap.getString("rightTextColor").isEmpty() ? toolBarMap.getString("rightTextColor") : "#000000"));
        final TextView rightView = topBar.findViewById(R.id.iconText_right);
        // A non-empty rightIconColor wins over the map's iconColor, but only for the main right
        // icon. The numbered right icons always use iconColor.
        if (rightIconColor != null && !rightIconColor.isEmpty()) {
            rightView.setTextColor(Color.parseColor(rightIconColor));
        } else
            rightView.setTextColor(Color.parseColor(toolBarMap != null && toolBarMap.getString("iconColor") != null && !toolBarMap.getString("iconColor").isEmpty() ? toolBarMap.getString("iconColor") : "#000000"));

        final TextView rightView_1 = topBar.findViewById(R.id.iconText_right_1);
        rightView_1.setTextColor(Color.parseColor(toolBarMap != null && toolBarMap.getString("iconColor") != null && !toolBarMap.getString("iconColor").isEmpty() ? toolBarMap.getString("iconColor") : "#000000"));

        final TextView rightView_2 = topBar.findViewById(R.id.iconText_right_2);
        rightView_2.setTextColor(Color.parseColor(toolBarMap != null && toolBarMap.getString("iconColor") != null && !toolBarMap.getString("iconColor").isEmpty() ? toolBarMap.getString("iconColor") : "#000000"));


        final TextView titleView = topBar.findViewById(R.id.title);
        // Title color falls back to #F8F8F8 when titleColor is absent or empty.
        titleView.setTextColor(Color.parseColor(toolBarMap != null && toolBarMap.getString("titleColor") != null && !toolBarMap.getString("titleColor").isEmpty() ? toolBarMap.getString("titleColor") : "#F8F8F8"));

    }

    /**
     * Fixed dark palette: background #191919 and #D3D3D3 text on the title and on all five
     * buttons. Tints already applied to compound drawables are left as they are.
     */
    @SuppressLint("ResourceAsColor")
    public void applyDarkToolbar() {
        topBar.setBackgroundColor(Color.parseColor("#191919"));
        final TextView leftTextView = topBar.findViewById(R.id.iconText_left);
        leftTextView.setTextColor(Color.parseColor("#D3D3D3"));
        final TextView rightView = topBar.findViewById(R.id.text_right);
        rightView.setTextColor(Color.parseColor("#D3D3D3"));
        final TextView rightView_1 = topBar.findViewById(R.id.iconText_right_1);
        rightView_1.setTextColor(Color.parseColor("#D3D3D3"));
        final TextView rightView_2 = topBar.findViewById(R.id.iconText_right_2);
        rightView_2.setTextColor(Color.parseColor("#D3D3D3"));
        final TextView rightTextView = topBar.findViewById(R.id.iconText_right);
        rightTextView.setTextColor(Color.parseColor("#D3D3D3"));
        final TextView titleView = topBar.findViewById(R.id.title);
        titleView.setTextColor(Color.parseColor("#D3D3D3"));
    }

    /**
     * Reads toolBarMap, which must be non-null, and for each slot shows or hides its view by
     * whether the key is present. Known icon names become iconfont glyphs or tinted drawables, and
     * touch listeners give press feedback.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void updateToolbarItems() {
        final TextView iconText_left = topBar.findViewById(R.id.iconText_left);
        // Only null hides the slot. An empty or unknown icon name still shows the view, with
        // whatever text it had before.
        if (toolBarMap.getString("leftIcon") != null) {
            final TextView leftTextView = topBar.findViewById(R.id.iconText_left);
            leftTextView.setVisibility(View.VISIBLE);

            // 设置 leftIcon 图标
            String leftIcon = toolBarMap.getString("leftIcon");
            // Names outside the five cases match nothing, so the view keeps its previous glyph.
            switch (leftIcon) {
                case "msg":
                    leftTextView.setText(R.string.ic_msg);
                    break;
                case "back":
                    leftTextView.setText(R.string.ic_arrow_back);
                    break;
                case "forward":
                    leftTextView.setText(R.string.ic_arrow_forward);
                    break;
                case "search": {
                    // getIdentifier returns 0 when no drawable with this name is packaged, and the
                    // glyph is then used instead.
                    int iconResId = requireContext().getResources().getIdentifier("ic_search_custom", "drawable", requireContext().getPackageName());
                    if (iconResId != 0) {
                        Drawable icon = ContextCompat.getDrawable(requireContext(), iconResId);
                        if (icon != null) {
                            int tintColor;
                            if (AppApplication.getInstance().nightMode) {
                                tintColor = Color.parseColor("#D3D3D3");
                            } else {
                                tintColor = Color.parseColor(toolBarMap.getString("iconColor") != null && !toolBarMap.getString("iconColor").isEmpty() ? toolBarMap.getString("iconColor") : "#000000");
                            }
                            // mutate() gives this drawable its own state, so the tint does not
                            // spread to other users of the same resource.
                            icon = icon.mutate();
                            DrawableCompat.setTint(icon, tintColor);
                            // The drawable is set with explicit bounds of 20 dp square, because
                            // setCompoundDrawables does not size it. The text is cleared so only
                            // the image shows.
                            int sizePx = DensityUtil.dpToPx(20f);
                            icon.setBounds(0, 0, sizePx, sizePx);
                            leftTextView.setCompoundDrawables(icon, null, null, null);
                            leftTextView.setText("");
                        } else {
                            leftTextView.setText(R.string.ic_search);
                        }
                    } else {
                        leftTextView.setText(R.string.ic_search);
                    }
                    break;
                }
                case "more":
                    leftTextView.setText(R.string.ic_more_horiz);
                    break;
            }
            // The iconfont typeface is loaded from assets each time and set even when a drawable
            // replaced the glyph.
            Typeface iconfont = Typeface.createFromAsset(requireActivity().getAssets(), "iconfont/iconfont.ttf");
            leftTextView.setTypeface(iconfont); // 设置图标字体

            // 设置图标的颜色
            leftTextView.setTextColor(Color.parseColor(toolBarMap.getString("iconColor") != null && !toolBarMap.getString("iconColor").isEmpty() ? toolBarMap.getString("iconColor") : "#000000"));
            // Touch feedback is added on top of whatever click listener bindToolbarCallbacks set.
            // The handler returns false, so clicks still fire.
            leftTextView.setOnTouchListener(this::onLeftIconTouch);
            ToolbarSetter.clearLeftMargin(leftTextView);
        } else {
            iconText_left.setVisibility(View.GONE);
        }
        final TextView rightView_1 = topBar.findViewById(R.id.iconText_right_1);

        // The right icon slots repeat the left logic, but put drawables on the end side, and "msg"
        // here also tries a custom drawable, which is tinted without mutate().
        if (toolBarMap.getString("rightIcon_1") != null) {
            rightView_1.setVisibility(View.VISIBLE);
            String rightIcon = toolBarMap.getString("rightIcon_1");
            switch (rightIcon) {
                case "msg": {
                    int iconResId = requireContext().getResources().getIdentifier("ic_msg_custom", "drawable", requireContext().getPackageName());
                    if (iconResId != 0) {
                        Drawable icon = ContextCompat.getDrawable(requireContext(), iconResId);
                        if (icon != null) {
                            int tintColor;
                            if (AppApplication.getInstance().nightMode) {
                                tintColor = Color.parseColor("#D3D3D3");
                            } else {
                                String iconColorStr = toolBarMap.getString("iconColor");
                                tintColor = Color.parseColor((iconColorStr == null || iconColorStr.isEmpty()) ? "#000000" : iconColorStr);
                            }
                            DrawableCompat.setTint(icon, tintColor);
                            int sizePx = DensityUtil.dpToPx(20f);
                            icon.setBounds(0, 0, sizePx, sizePx);
                            rightView_1.setCompoundDrawables(null, null, icon, null);
                            rightView_1.setText("");
                        } else {
                            rightView_1.setText(R.string.ic_msg);
                        }
                    } else {
                        rightView_1.setText(R.string.ic_msg);
                    }
                    break;
                }
                case "back":
                    rightView_1.setText(R.string.ic_arrow_back);
                    break;
                case "forward":
                    rightView_1.setText(R.string.ic_arrow_forward);
                    break;
                case "search":
                    int iconResId = requireContext().getResources().getIdentifier("ic_search_custom", "drawable", requireContext().getPackageName());
                    if (iconResId != 0) {
                        Drawable icon = ContextCompat.getDrawable(requireContext(), iconResId);
                        if (icon != null) {
                            int tintColor;
                            if (AppApplication.getInstance().nightMode) {
                                tintColor = Color.parseColor("#D3D3D3");
                            } else {
                                tintColor = Color.parseColor(toolBarMap.getString("iconColor") != null && !toolBarMap.getString("iconColor").isEmpty() ? toolBarMap.getString("iconColor") : "#000000");
                            }
                            icon = icon.mutate();
                            DrawableCompat.setTint(icon, tintColor);
                            int sizePx = DensityUtil.dpToPx(20f);
                            icon.setBounds(0, 0, sizePx, sizePx);
                            rightView_1.setCompoundDrawables(null, null, icon, null);
                            rightView_1.setText("");
                        } else {
                            rightView_1.setText(R.string.ic_search);
                        }
                    } else {
                        rightView_1.setText(R.string.ic_search);
                    }
                    break;
                case "more":
                    rightView_1.setText(R.string.ic_more_horiz);
                    break;
            }
            // The typeface and map color are applied only when a glyph is shown. A drawable icon
            // keeps just its tint.
            if (rightView_1.getText().length() > 0) {
                Typeface iconfont = Typeface.createFromAsset(requireActivity().getAssets(), "iconfont/iconfont.ttf");
                rightView_1.setTypeface(iconfont); // 设置图标字体
                rightView_1.setTextColor(Color.parseColor(toolBarMap.getString("iconColor") != null && !toolBarMap.getString("iconColor").isEmpty() ? toolBarMap.getString("iconColor") : "#000000"));
            }
            rightView_1.setOnTouchListener(this::onRightIcon1Touch);
            ToolbarSetter.clearRightMargin(rightView_1);
        } else {
            rightView_1.setVisibility(View.GONE);
        }
        final TextView rightView_2 = topBar.findViewById(R.id.iconText_right_2);
        // Same as the first numbered slot, except that the text color below is always set, even
        // when a drawable is shown.
        if (toolBarMap.getString("rightIcon_2") != null) {
            rightView_2.setVisibility(View.VISIBLE);
            // 设置 rightIcon 图标
            String rightIcon = toolBarMap.getString("rightIcon_2");
            switch (rightIcon) {
                case "msg": {
                    int iconResId = requireContext().getResources().getIdentifier("ic_msg_custom", "drawable", requireContext().getPackageName());
                    if (iconResId != 0) {
                        Drawable icon = ContextCompat.getDrawable(requireContext(), iconResId);
                        if (icon != null) {
                            int tintColor;
                            if (AppApplication.getInstance().nightMode) {
                                tintColor = Color.parseColor("#D3D3D3");
                            } else {
                                String iconColorStr = toolBarMap.getString("iconColor");
                                tintColor = Color.parseColor((iconColorStr == null || iconColorStr.isEmpty()) ? "#000000" : iconColorStr);
                            }
                            DrawableCompat.setTint(icon, tintColor);
                            int sizePx = DensityUtil.dpToPx(20f);
                            icon.setBounds(0, 0, sizePx, sizePx);
                            rightView_2.setCompoundDrawables(null, null, icon, null);
                            rightView_2.setText("");
                        } else {
                            rightView_2.setText(R.string.ic_msg);
                        }
                    } else {
                        rightView_2.setText(R.string.ic_msg);
                    }
                    break;
                }
                case "back":
                    rightView_2.setText(R.string.ic_arrow_back);
                    break;
                case "forward":
                    rightView_2.setText(R.string.ic_arrow_forward);
                    break;
                case "search":
                    int iconResId = requireContext().getResources().getIdentifier("ic_search_custom", "drawable", requireContext().getPackageName());
                    if (iconResId != 0) {
                        Drawable icon = ContextCompat.getDrawable(requireContext(), iconResId);
                        if (icon != null) {
                            int tintColor;
                            if (AppApplication.getInstance().nightMode) {
                                tintColor = Color.parseColor("#D3D3D3");
                            } else {
                                tintColor = Color.parseColor(toolBarMap.getString("iconColor") != null && !toolBarMap.getString("iconColor").isEmpty() ? toolBarMap.getString("iconColor") : "#000000");
                            }
                            icon = icon.mutate();
                            DrawableCompat.setTint(icon, tintColor);
                            int sizePx = DensityUtil.dpToPx(20f);
                            icon.setBounds(0, 0, sizePx, sizePx);
                            rightView_2.setCompoundDrawables(null, null, icon, null);
                            rightView_2.setText("");
                        } else {
                            rightView_2.setText(R.string.ic_search);
                        }
                    } else {
                        rightView_2.setText(R.string.ic_search);
                    }
                    break;
                case "more":
                    rightView_2.setText(R.string.ic_more_horiz);
                    break;
            }
            if (rightView_2.getText().length() > 0) {
                Typeface iconfont = Typeface.createFromAsset(requireActivity().getAssets(), "iconfont/iconfont.ttf");
                rightView_2.setTypeface(iconfont); // 设置图标字体
            }

            // iconColor falls back to black #000000 when it is absent or empty.
            rightView_2.setTextColor(Color.parseColor(toolBarMap.getString("iconColor") != null && !toolBarMap.getString("iconColor").isEmpty() ? toolBarMap.getString("iconColor") : "#000000"));
            rightView_2.setOnTouchListener(this::onRightIcon2Touch);
            ToolbarSetter.clearRightMargin(rightView_2);
        } else {
            rightView_2.setVisibility(View.GONE);
        }
        final TextView rightTextView = topBar.findViewById(R.id.text_right);
        // The right text is plain text at 16 sp, colored by rightTextColor with a black fallback.
        if (toolBarMap.getString("rightText") != null) {
            rightTextView.setVisibility(View.VISIBLE);
            rightTextView.setText(toolBarMap.getString("rightText"));
            rightTextView.setTextSize(16);  // 设置文字大小为 16sp
            rightTextView.setTextColor(Color.parseColor(toolBarMap.getString("rightTextColor") != null && !toolBarMap.getString("rightTextColor").isEmpty() ? toolBarMap.getString("rightTextColor") : "#000000"));
            rightTextView.setOnTouchListener(this::onRightTextTouch);
        } else {
            rightTextView.setVisibility(View.GONE);
        }

        final TextView rightView = topBar.findViewById(R.id.iconText_right);
        // Main right icon. Same name handling as the numbered slots. A missing rightIcon also pads
        // the right text so it does not sit flush.
        if (toolBarMap.getString("rightIcon") != null) {
            String rightIcon = toolBarMap.getString("rightIcon");
            rightView.setVisibility(View.VISIBLE);
            switch (rightIcon) {
                case "msg": {
                    int iconResId = requireContext().getResources().getIdentifier("ic_msg_custom", "drawable", requireContext().getPackageName());
                    if (iconResId != 0) {
                        Drawable icon = ContextCompat.getDrawable(requireContext(), iconResId);
                        if (icon != null) {
                            int tintColor;
                            if (AppApplication.getInstance().nightMode) {
                                tintColor = Color.parseColor("#D3D3D3");
                            } else {
                                String iconColorStr = toolBarMap.getString("iconColor");
                                tintColor = Color.parseColor((iconColorStr == null || iconColorStr.isEmpty()) ? "#000000" : iconColorStr);
                            }
                            DrawableCompat.setTint(icon, tintColor);
                            int sizePx = DensityUtil.dpToPx(20f);
                            icon.setBounds(0, 0, sizePx, sizePx);
                            rightView.setCompoundDrawables(null, null, icon, null);
                            rightView.setText("");
                        } else {
                            rightView.setText(R.string.ic_msg);
                        }
                    } else {
                        rightView.setText(R.string.ic_msg);
                    }
                    break;
                }
                case "back":
                    rightView.setText(R.string.ic_arrow_back);
                    break;
                case "forward":
                    rightView.setText(R.string.ic_arrow_forward);
                    break;
                case "search":
                    int iconResId = requireContext().getResources().getIdentifier("ic_search_custom", "drawable", requireContext().getPackageName());
                    if (iconResId != 0) {
                        Drawable icon = ContextCompat.getDrawable(requireContext(), iconResId);
                        if (icon != null) {
                            int tintColor;
                            if (AppApplication.getInstance().nightMode) {
                                tintColor = Color.parseColor("#D3D3D3");
                            } else {
                                tintColor = Color.parseColor(toolBarMap.getString("iconColor") != null && !toolBarMap.getString("iconColor").isEmpty() ? toolBarMap.getString("iconColor") : "#000000");
                            }
                            icon = icon.mutate();
                            DrawableCompat.setTint(icon, tintColor);
                            int sizePx = DensityUtil.dpToPx(20f);
                            icon.setBounds(0, 0, sizePx, sizePx);
                            rightView.setCompoundDrawables(null, null, icon, null);
                            rightView.setText("");
                        } else {
                            rightView.setText(R.string.ic_search);
                        }
                    } else {
                        rightView.setText(R.string.ic_search);
                    }
                    break;
                case "more":
                    rightView.setText(R.string.ic_more_horiz);
                    break;
            }
            if (rightView.getText().length() > 0) {
                Typeface iconfont = Typeface.createFromAsset(requireActivity().getAssets(), "iconfont/iconfont.ttf");
                rightView.setTypeface(iconfont); // 设置图标字体
            }
            rightTextView.setTextSize(16);  // 设置文字大小为 16sp
            rightView.setTextColor(Color.parseColor(toolBarMap.getString("iconColor") != null && !toolBarMap.getString("iconColor").isEmpty() ? toolBarMap.getString("iconColor") : "#000000"));
            rightView.setOnTouchListener(this::onRightIconTouch);
            ToolbarSetter.clearRightMargin(rightView);
        } else {
            rightView.setVisibility(View.GONE);
            // Gives the right text a 10 dp left padding when it stands alone on the right.
            rightTextView.setPadding(DensityUtil.dpToPx(10f), 0, 0, 0);
        }
        final TextView titleView = topBar.findViewById(R.id.title);
        // A null title sets empty text. The title is always shown and only its text and color
        // change.
        titleView.setText(toolBarMap.getString("title"));
        titleView.setTextSize(16);  // 设置文字大小为 16sp
        titleView.setTextColor(Color.parseColor(toolBarMap.getString("titleColor") != null && !toolBarMap.getString("titleColor").isEmpty() ? toolBarMap.getString("titleColor") : "#F8F8F8"));
    }

    /**
     * ACTION_DOWN shows iconHoverColor, default #6a6a6a. Any other action, including moves,
     * restores the night or map color.
     */
    private boolean onLeftIconTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((TextView) v).setTextColor(Color.parseColor(toolBarMap.getString("iconHoverColor") != null && !toolBarMap.getString("iconHoverColor").isEmpty() ? toolBarMap.getString("iconHoverColor") : "#6a6a6a"));
        } else {
            if (AppApplication.getInstance().nightMode) {
                ((TextView) v).setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                ((TextView) v).setTextColor(Color.parseColor(toolBarMap.getString("iconColor") != null && !toolBarMap.getString("iconColor").isEmpty() ? toolBarMap.getString("iconColor") : "#000000"));
            }
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false;
    }

    /**
     * Same press feedback as the left icon, for the main right icon.
     */
    private boolean onRightIconTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((TextView) v).setTextColor(Color.parseColor(toolBarMap.getString("iconHoverColor") != null && !toolBarMap.getString("iconHoverColor").isEmpty() ? toolBarMap.getString("iconHoverColor") : "#6a6a6a"));
        } else {
            if (AppApplication.getInstance().nightMode) {
                ((TextView) v).setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                ((TextView) v).setTextColor(Color.parseColor(toolBarMap.getString("iconColor") != null && !toolBarMap.getString("iconColor").isEmpty() ? toolBarMap.getString("iconColor") : "#000000"));
            }
        }
        return false;
    }

    /**
     * Same press feedback, for the first numbered right icon.
     */
    private boolean onRightIcon1Touch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((TextView) v).setTextColor(Color.parseColor(toolBarMap.getString("iconHoverColor") != null && !toolBarMap.getString("iconHoverColor").isEmpty() ? toolBarMap.getString("iconHoverColor") : "#6a6a6a"));
        } else {
            if (AppApplication.getInstance().nightMode) {
                ((TextView) v).setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                ((TextView) v).setTextColor(Color.parseColor(toolBarMap.getString("iconColor") != null && !toolBarMap.getString("iconColor").isEmpty() ? toolBarMap.getString("iconColor") : "#000000"));
            }
        }
        return false;
    }

    /**
     * Same press feedback, for the second numbered right icon.
     */
    private boolean onRightIcon2Touch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((TextView) v).setTextColor(Color.parseColor(toolBarMap.getString("iconHoverColor") != null && !toolBarMap.getString("iconHoverColor").isEmpty() ? toolBarMap.getString("iconHoverColor") : "#6a6a6a"));
        } else {
            if (AppApplication.getInstance().nightMode) {
                ((TextView) v).setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                ((TextView) v).setTextColor(Color.parseColor(toolBarMap.getString("iconColor") != null && !toolBarMap.getString("iconColor").isEmpty() ? toolBarMap.getString("iconColor") : "#000000"));
            }
        }
        return false;
    }

    /**
     * Text variant: it uses rightTextHoverColor and rightTextColor in place of the icon colors.
     */
    private boolean onRightTextTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((TextView) v).setTextColor(Color.parseColor(toolBarMap.getString("rightTextHoverColor") != null && !toolBarMap.getString("rightTextHoverColor").isEmpty() ? toolBarMap.getString("rightTextHoverColor") : "#6a6a6a"));
        } else {
            if (AppApplication.getInstance().nightMode) {
                ((TextView) v).setTextColor(Color.parseColor("#D3D3D3"));
            } else {
                ((TextView) v).setTextColor(Color.parseColor(toolBarMap.getString("rightTextColor") != null && !toolBarMap.getString("rightTextColor").isEmpty() ? toolBarMap.getString("rightTextColor") : "#000000"));
            }
        }
        return false;
    }

    /**
     * Order is fixed: the button-specific callback runs before the shared side callback. The view
     * argument only fits the click-listener signature.
     */
    public static void invokeLeftPair(JsCallback onLeftIcon, JsCallback onLeft, View ignored) {
        onLeftIcon.invoke();
        onLeft.invoke();
    }

    /**
     * Used when only the shared left callback exists. The view is ignored.
     */
    public static void invokeLeftView(JsCallback onLeft, View ignored) {
        onLeft.invoke();
    }

    /**
     * Right text pairing: onRightText first, then the shared onRight.
     */
    public static void invokeRightTextPair(JsCallback onRightText, JsCallback onRight, View ignored) {
        onRightText.invoke();
        onRight.invoke();
    }

    /**
     * Right text with only the shared callback. The view is ignored.
     */
    public static void invokeRightView(JsCallback onRight, View ignored) {
        onRight.invoke();
    }

    /**
     * Right icon pairing: onRightIcon first, then the shared onRight.
     */
    public static void invokeRightIconPair(JsCallback onRightIcon, JsCallback onRight, View ignored) {
        onRightIcon.invoke();
        onRight.invoke();
    }

    /**
     * Right icon with only the shared callback. The view is ignored.
     */
    public static void invokeRightIconView(JsCallback onRight, View ignored) {
        onRight.invoke();
    }

    /**
     * Reacts to system theme changes only when the app follows the system. It restyles natively
     * and then tells the page the new state through nightCallback.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // With a manual theme, system switches are ignored, and the fragment is left alone while
        // detached.
        if (!AppApplication.getInstance().followSystemNight) return;
        if (getActivity() == null || !isAdded()) return;
        // Masking keeps only the night bits of uiMode and drops the other mode flags.
        int currentNightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode) {
            // UNDEFINED is handled as light.
            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                // refreshTopBar runs first so its map colors are then overwritten by the full
                // light or dark palette.
                refreshTopBar();
                applyLightToolbar();
                applyBackgroundColor("#FEFEFE");
                applyNightToPullView(false);
                if (nightCallback != null) nightCallback.invoke(false);
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                refreshTopBar();
                applyDarkToolbar();
                applyBackgroundColor("#191919");
                applyNightToPullView(true);
                // The page receives true for night and false for light or undefined.
                if (nightCallback != null) nightCallback.invoke(true);
                break;
        }
    }

    /**
     * Each clear drops one page callback, so later events or calls for it do nothing.
     */
    public void clearAppHideCallback() {
        appHideCallback = null;
    }

    public void clearMsgCallback() {
        msgCallback = null;
    }

    public void clearShowCallback() {
        showCallback = null;
    }

    public void clearReloadCallback() {
        reloadCallback = null;
    }

    /**
     * Returns the current night callback, or null when the page has not set one.
     */
    public JsCallback getNightCallback() {
        return nightCallback;
    }

    /**
     * Replaces any earlier handler. Passing null stops theme notifications to the page.
     */
    public void setNightCallback(JsCallback nightCallback) {
        this.nightCallback = nightCallback;
    }

    public void setAppHideCallback(JsCallback appHideCallback) {
        this.appHideCallback = appHideCallback;
    }

    public void setMsgCallback(JsCallback msgCallback) {
        this.msgCallback = msgCallback;
    }

    public void setShowCallback(JsCallback showCallback) {
        this.showCallback = showCallback;
    }

    public void setReloadCallback(JsCallback reloadCallback) {
        this.reloadCallback = reloadCallback;
    }

    /**
     * While set, pull-to-refresh stops reloading the web view and calls this instead.
     */
    public void setRefreshCallback(JsCallback refreshCallback) {
        this.refreshCallback = refreshCallback;
    }
}
