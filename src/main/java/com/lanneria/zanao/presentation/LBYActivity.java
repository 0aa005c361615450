/*
 * Hosts one web page in a Tencent X5 WebView inside a pull-to-refresh view, together with a
 * configurable toolbar, a slide-up bottom panel fragment driven by a MotionLayout, and native
 * services called from the page's JavaScript bridge. initWebView reads the launch options from
 * intent extras: the URL, toolbar config key, pull, slide, scroll bar and night-mode options.
 * After that, the WebViewClient swaps between the page and an error overlay as loads start, fail
 * and finish. Night mode comes from the app-wide flags unless the overrideNightMode extra pins it,
 * and it is reapplied on configuration changes and on resume. Picked or captured images are
 * downscaled, straightened and saved to a cache folder on background threads, and each result is
 * handed back through a PickerCallback.
 */
package com.lanneria.zanao.presentation;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanneria.zanao.R;
import com.lanneria.zanao.app.AppApplication;
import com.lanneria.zanao.entity.serializable.SerializableData;
import com.lanneria.zanao.presentation.base.BaseWebActivity;
import com.lanneria.zanao.presentation.home.fragment.BaseFragment;
import com.lanneria.zanao.presentation.home.fragment.eMotionFragment;
import com.lanneria.zanao.presentation.widget.PullToRefresh.LzyPullRefreshView;
import com.lanneria.zanao.presentation.widget.PullToRefresh.PTFWebView;
import com.google.zxing.client.android.GifSizeFilter;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.r0adkll.slidr.Slidr;
import com.zaaach.toprightmenu.MenuItem;
import com.zaaach.toprightmenu.TopRightMenu;
import com.brilaria.hybridge.type.WritableHBMap;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.internal.utils.PathUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.ThreadMode;

import unnamed.BadgeUpdateEvent;
import unnamed.BridgeArray;
import unnamed.HybridEvent;
import unnamed.ImagePathEvent;
import unnamed.ImageUtils;
import unnamed.JsCallback;
import unnamed.OffsetListener;
import unnamed.AppPathUtils;
import unnamed.ReadableHBMap;
import org.greenrobot.eventbus.Subscribe;
import unnamed.ToolbarSetter;
import unnamed.TopBarBadges;

/**
 * Implements OffsetListener, whose onOffset here does nothing, and BaseFragment.Host for the
 * bottom-panel fragment; most state is kept in public fields that the setters and callbacks below
 * read and write.
 */
public class LBYActivity extends BaseWebActivity implements OffsetListener, BaseFragment.Host {
    /**
     * 选择照片、捕获照片的回调
     */
    public interface PickerCallback{
        /**
         * onPicked is called once per image from one of the two compression HandlerThreads, and
         * onCaptured from a plain worker thread, so implementations run off the UI thread.
         */
        void onPicked(WritableHBMap result);
        void onCaptured(String uri);
        void onError(String errorMsg);
    }
    /**
     * 底部的 Fragment
     */
    public eMotionFragment motionFragment;
    public MotionLayout motionLayout;
    public FragmentManager fragmentManager;
    /**
     * 已选图片路径及对应的压缩路径
     */
    public final ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * Parallel to selectedPaths: entry i holds the compressed output path for selectedPaths entry
     * i, starting as an empty-string placeholder until a compression task fills it with set(i,
     * ...).
     */
    public final ArrayList<String> compressPaths = new ArrayList<>();
    /**
     * 图片选择器的成功后的回调和捕获的请求传入的回调
     */
    public PickerCallback pickCallback;
    /**
     * Kept apart from pickCallback, so a camera capture started by startCapture and a gallery pick
     * each report to their own receiver.
     */
    public PickerCallback captureCallback;
    /**
     * 之前的页面的传递的数据
     */
    public ReadableHBMap previousData;
    /**
     * 捕获界面的标记
     */
    public boolean captureWaiting = false;
    /**
     * Relative path taken from the url extra when is_native is true; the loaded url is then built
     * by prefixing the app's webRootUrl.
     */
    public String nativeUrl;
    public Toolbar toolbar;
    public LzyPullRefreshView refreshView;
    public PTFWebView pageWebView;
    /**
     * Set by the page through setRefreshCallback; when present, a pull-to-refresh calls it instead
     * of reloading the WebView.
     */
    public JsCallback refreshCallback = null;
    /**
     * Called with true or false from onConfigurationChanged when this page switches to night or
     * day.
     */
    public JsCallback nightModeCallback = null;
    /**
     * While set, the back key, the toolbar back icon, onBackPressed and finish() all call it
     * instead of closing the activity; clearBackCallback restores normal closing.
     */
    public JsCallback backCallback = null;

    /**
     * 顶部栏：标题、返回图标、侧边图标、侧边文字
     */
    public TextView titleTextView, backIcon, sideIcon, sideOverLay;
    /**
     * refreshIdle is false from the moment the pull view reports onReady until the refresh is
     * completed, either by the 500 ms timer in onLoading or by finishRefreshIfIdle; both check it,
     * so the refresh is not completed twice.
     */
    public boolean loading = false, originalSelected = false, pageFinished = false, refreshIdle=true, customRefreshBg=false;
    /**
     * 标志是否以全屏的方式启动
     */
    public boolean fullScreen = false, keepAlive=false;
    /**
     * 记录的全局夜间模式标志，用于判断是否发生变化
     */
    public boolean seenNightModeSwitch = AppApplication.getInstance().nightModeSwitch;
    /**
     * Last system night bit seen by onResume; -1 means none yet, so the first resume with
     * followSystemNight on always runs onConfigurationChanged once.
     */
    public int sysMode = -1;
    /**
     * Colour string from setupMenu's iconColor; when null or empty, the day-mode menu icon falls
     * back to #000000.
     */
    public String iconColor;
    /**
     * Filled by setupMenu in the same order as the menu items, so a clicked position indexes
     * straight into it; entries may be null.
     */
    public List<JsCallback> menuCallbacks;
    public ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Wraps pageWebView in an LzyPullRefreshView that fills webContainer. The view is built with
     * isRetrying and customRefreshBg and made pullable from isPaused; initWebView fills these from
     * the scroll_refresh, is_customRefreshBgImg and pull_able extras.
     */
    @Override
    public void initViews() {
        if (pageWebView == null) {
            // 获取pageWebView
            pageWebView = createWebView();
        }
        // 设置刷新
        refreshView = new LzyPullRefreshView(this, pageWebView, isRetrying, customRefreshBg);
        refreshView.setPullToRefresh(isRetrying);
        refreshView.setPullAble(isPaused);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webContainer.addView(refreshView, layoutParams);
        refreshView.setOnRefreshListener(new LzyPullRefreshView.RefreshListener() {
            @Override
            public void onRefreshFinished() {
            }
            @Override
            public void onReady() {
                // Marks a refresh as in progress; the onLoading timer and finishRefreshIfIdle only
                // complete it while this is false.
                refreshIdle=false;
            }
            @Override
            public void onReset() {
            }
            @Override
            public void onLoading() {
                // Rewrites the night marker at the end of the user agent before refreshing, so the
                // reloaded page sees the current mode. With overrideNightMode at -1, the number is
                // 1 when following system night plus 2 when the app is in night mode: both on
                // gives 3, neither gives 0. Otherwise the override value itself is appended.
                WebSettings settings = pageWebView.getSettings();
                if(overrideNightMode == -1){
                    int night = AppApplication.getInstance().followSystemNight ? 1 : 0;
                    if(AppApplication.getInstance().nightMode)
                        night += 2;
                    // Splitting on the marker and keeping part 0 drops any earlier marker, so
                    // repeated refreshes replace the suffix instead of stacking it.
                    settings.setUserAgentString(pageWebView.getSettings().getUserAgentString().split(" __HB__NightMode-")[0] + " __HB__NightMode-" + night);
                }else {
                    settings.setUserAgentString(pageWebView.getSettings().getUserAgentString().split(" __HB__NightMode-")[0] + " __HB__NightMode-" + overrideNightMode);
                }

                // With a page refresh handler the page does its own refresh; the spinner is
                // stopped after 500 ms only if nothing has completed it in the meantime.
                if(refreshCallback != null){
                    refreshCallback.call();
                    new Thread(() -> {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if(!refreshIdle) {
                            // completeRefresh touches the view, so it is marshalled back to the UI
                            // thread from this sleeping worker thread.
                            runOnUiThread(refreshView::completeRefresh);
                            refreshIdle=true;
                        }
                    }).start();
                }
                else {
                    // Without a handler the whole page reloads, resumeCallback is cleared, and the
                    // spinner is always stopped 500 ms later whatever the load progress.
                    pageWebView.reload();
                    resumeCallback = null;
                    new Thread(() -> {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(refreshView::completeRefresh);
                    }).start();
                }
            }
            @Override
            public void onRelease() {

            }
        });
    }

    /**
     * 初始化 WebView
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    @SuppressLint({"WrongConstant", "ClickableViewAccessibility"})
    public void initWebView() {
        // 获取Intent
        Intent intent = getIntent();
        // Reads every launch option from the intent and builds the bottom panel, toolbar and
        // WebView clients; super.initWebView is called only after webViewClient, webChromeClient,
        // url and bridgeParams are filled in.
        motionLayout = findViewById(R.id.motion_main);
        /*底部弹窗*/
        fragmentManager = getSupportFragmentManager();
        // The fragment has to exist before initMotionFragment commits it into motion_f_container.
        createMotionFragment();
        initMotionFragment();
        /*Toolbar*/
        toolbar = findViewById(R.id.temp_toolbar);
        // Two toolbar taps less than 300 ms apart animate the page back to the top over 300 ms.
        // For example, taps at 1000 and 1200 ms differ by 200, so the page scrolls; a further tap
        // at 1350 compares with 1200 and scrolls again.
        toolbar.setOnClickListener((View v) -> {
            prevTapTime = lastTapTime;
            lastTapTime = System.currentTimeMillis();
            if (lastTapTime - prevTapTime < 300) {
                // The X5 kernel keeps its own scroll position, so when the extension exists it is
                // read and scrolled; otherwise the plain view is used.
                if (pageWebView.getX5WebViewExtension() != null) {
                    ValueAnimator scrollAnimator = ValueAnimator.ofInt(pageWebView.getX5WebViewExtension().getScrollY(), 0);
                    scrollAnimator.setDuration(300);
                    scrollAnimator.addUpdateListener((ValueAnimator animation) -> {
                        int offset=(int)scrollAnimator.getAnimatedValue();
                        pageWebView.getX5WebViewExtension().scrollTo(0, offset);
                    });
                    scrollAnimator.start();
                } else {
                    ValueAnimator scrollAnimator = ValueAnimator.ofInt(pageWebView.getView().getScrollY(), 0);
                    scrollAnimator.setDuration(300);
                    scrollAnimator.addUpdateListener((ValueAnimator animation) -> {
                        int offset=(int)scrollAnimator.getAnimatedValue();
                        pageWebView.getView().scrollTo(0, offset);
                    });
                    scrollAnimator.start();
                }
            }
        });
        backIcon = findViewById(R.id.test_back);
        sideIcon = findViewById(R.id.test_side);
        sideOverLay = findViewById(R.id.test_side_overLay);
        titleTextView = findViewById(R.id.temp_title);
        // Stays hidden unless a topBar config is applied below.
        toolbar.setVisibility(View.GONE);
        // 根据 key 获取顶部栏配置
        ReadableHBMap topBarMap = ToolbarSetter.getConfig(intent.getStringExtra("key"));
        // The config, possibly null, is also stored in bridgeParams under topBar, where the
        // night-mode, updateTopBar and badge code read it back.
        bridgeParams.putObject("topBar", topBarMap);
        /*设置状态栏和toolbar色彩*/
        if((!AppApplication.getInstance().nightMode || overrideNightMode != -1) && overrideNightMode != 2 && overrideNightMode != 3) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); // 白天模式
            getWindow().setStatusBarColor(Color.parseColor("#FEFEFE"));
            getWindow().setNavigationBarColor(Color.parseColor("#FEFEFE"));
            findViewById(getContainerId()).setBackgroundColor(Color.parseColor("#F8F8F8"));
        }else {
            // Masks one bit out of the current visibility flags instead of replacing them all, so
            // other flags set on the decor view survive.
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility() & (~0x00002000));  // 夜晚模式
            findViewById(getContainerId()).setBackgroundColor(Color.parseColor("#191919"));
            getWindow().setStatusBarColor(Color.parseColor("#191919"));
            getWindow().setNavigationBarColor(Color.parseColor("#191919"));
            maskView = findViewById(R.id.overlay_background);
            maskView.setBackgroundColor(Color.parseColor("#191919"));
        }
        // 如果顶部栏配置存在，则设置toolbar
        if (topBarMap != null) {
            ToolbarSetter.setupToolbar(this, topBarMap, toolbar);
            // A forced day mode (0 or 1) applies the light toolbar theme explicitly; following the
            // app in day mode leaves whatever setupToolbar produced.
            if((!AppApplication.getInstance().nightMode || overrideNightMode != -1) && overrideNightMode != 2 && overrideNightMode != 3) {
                if(overrideNightMode == 0 || overrideNightMode == 1)
                    ToolbarSetter.applyLightTheme(toolbar);
            } else
                ToolbarSetter.applyDarkTheme(toolbar);
        }
        backIcon.setOnClickListener(this::onBackButtonClick);
        overlayView = findViewById(R.id.overlay_main);
        maskView = findViewById(R.id.overlay_background);
        progressView = findViewById(R.id.overlay_loading);
        coverImage = findViewById(R.id.back_refresh);
        coverImage.setOnClickListener(this::onBackIconClick);
        // is_native marks url as relative to webRootUrl; pull_able feeds isPaused, which initViews
        // passes to setPullAble.
        isEnabled = intent.getBooleanExtra("is_native", false);
        isPaused = intent.getBooleanExtra("pull_able", true);
        keepAlive = intent.getBooleanExtra("keep_alive", false);
        slideAble = intent.getBooleanExtra("slide_able", true);
        if (slideAble) {
            // Slidr is attached only when slide_able is not false, its default being true.
            Slidr.attach(this);
        }
        // scroll_bar_enable is stored in hideScrollbar and applied to the WebView in onStart.
        hideScrollbar = intent.getBooleanExtra("scroll_bar_enable", false);
        fullScreen=intent.getBooleanExtra("full_screen", false);
        // Values passed from the previous page are copied key by key into a bridge map, which
        // getPreviousData returns; without the extra previousData stays null.
        SerializableData dt = intent.getParcelableExtra("previous_data");
        if(dt != null) {
            previousData = new WritableHBMap.Create();
            for(String k:dt.getValues().keySet()){
                previousData.put(k, dt.getValue(k));
            }
        }
        // For a native page the bridge receives the relative path, while the WebView loads
        // webRootUrl plus it, so a path page/list becomes webRootUrl followed by page/list.
        // Otherwise the extra is used as the full URL for both.
        if (isEnabled) {
            nativeUrl = intent.getStringExtra("url");
            bridgeParams.putString("url", nativeUrl);
            url = AppApplication.getInstance().webRootUrl + nativeUrl;
        } else {
            url = intent.getStringExtra("url");
            bridgeParams.putString("url", url);
        }
        // All three overlays start hidden; the client callbacks below show them on failure.
        maskView.setVisibility(View.GONE);
        overlayView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        // The nesting level from container_level is reported to the bridge as webViewLevel and
        // also returned by the WebView's getContainerLevel override in createWebView.
        loadCount=intent.getIntExtra("container_level",0);
        bridgeParams.putInt("webViewLevel", loadCount);
        // scroll_refresh becomes isRetrying, which turns on pull-to-refresh in initViews and gates
        // finishRefreshIfIdle.
        isRetrying = intent.getBooleanExtra("scroll_refresh", false);
        customRefreshBg = intent.getBooleanExtra("is_customRefreshBgImg", false);
        bridgeParams.putBoolean("isPullRefresh", isRetrying);
        bridgeParams.putBoolean("isCustomRefreshBgImg", customRefreshBg);
        // 设置WebViewClient：页面开始时、页面完成时和跳转时的UI处理
        webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                // Each new load clears isCrashed and shows the page, so an error overlay from an
                // earlier failed load does not linger; loading lets onPageFinished notify the
                // bridge once for this load.
                super.onPageStarted(webView, url, bitmap);
                loading = true;
                isCrashed = false;
                maskView.setVisibility(View.GONE);
                overlayView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Every navigation is kept inside this same WebView; returning true stops the
                // default handling.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Both branches cancel the load. For hosts in the two listed domains only warnings
                // are logged; any other host also gets the error overlay shown and the WebView
                // hidden.
                String url = sslError.getUrl();
                // If the URL cannot be parsed, host stays empty, isHostInDomain returns false for
                // it, and the else branch runs.
                String host = "";
                try {
                    URL urlObj = new URL(url);
                    host = urlObj.getHost();
                } catch (Exception e) {
                    Log.e("SSL_ERROR", "Failed to parse URL: " + url, e);
                }
                // 证书错误一律取消加载
                if (isHostInDomain(host, "campus.example") || isHostInDomain(host, "campus-net.example")) {
                    Log.w("SSL_WARNING", "Refusing SSL certificate for trusted domain: " + host);
                    Log.w("SSL_WARNING", "SSL Error code: " + sslError.getPrimaryError());
                    sslErrorHandler.cancel();
                } else {
                    Log.e("SSL_ERROR", "SSL certificate error for untrusted domain: " + host);
                    sslErrorHandler.cancel();
                    isCrashed = true;
                    maskView.setVisibility(View.VISIBLE);
                    overlayView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    super.onReceivedSslError(webView, sslErrorHandler, sslError);
                }
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                // isCrashed makes the later onPageFinished keep the error overlay up instead of
                // revealing the page.
                isCrashed = true;
                maskView.setVisibility(View.VISIBLE);
                overlayView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                progressView.setVisibility(View.GONE);
                pageFinished = true;
                // onPageFinished also fires after a failed load, so the crash flag decides which
                // view ends up visible.
                if (isCrashed) {
                    maskView.setVisibility(View.VISIBLE);
                    overlayView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                } else {
                    maskView.setVisibility(View.GONE);
                    overlayView.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    // loading is set only in onPageStarted, so the bridge is told about a page
                    // once per started load even if onPageFinished fires more than once.
                    if (loading) {
                        jsBridge.onPageLoaded(webView, () -> {
                            maskView.setVisibility(View.GONE);
                            overlayView.setVisibility(View.GONE);
                        });
                        loading = false;
                    }
                }
            }
        };

        // 设置WebChromeClient处理JS prompt
        webChromeClient = new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
                // JS prompts carry bridge messages: those jsBridge handles are consumed, and any
                // other prompt falls through to the default handling.
                if (jsBridge.handleJsPrompt(webView, message, jsPromptResult)) {
                    return true;
                }
                return super.onJsPrompt(webView, url, message, defaultValue, jsPromptResult);
            }
        };
        super.initWebView();
    }
    /**
     * Times in milliseconds of the previous and latest toolbar tap, compared by the double-tap
     * check in initWebView.
     */
    public long prevTapTime=0, lastTapTime=0;
    /**
     * Case-insensitive match of a host against a domain or any of its subdomains: for domain d,
     * the host d or sub.d matches, but xd does not, because the suffix must start with a dot. Null
     * or empty hosts never match, and domain is expected in lower case.
     */
    private static boolean isHostInDomain(String host, String domain) {
        if (host == null || host.isEmpty()) return false;
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals(domain) || h.endsWith("." + domain);
    }
    /**
     * Bound to the toolbar back icon; it shares onBackAction's rule of preferring backCallback
     * over finishing.
     */
    private void onBackButtonClick(View v) {
        onBackAction();
    }
    @Override
    @SuppressLint("ResourceAsColor")
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onConfigurationChanged(@NonNull Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // With overrideNightMode 0 or 2, the method stops after the base call; any other value
        // continues.
        if(overrideNightMode == 0 || overrideNightMode == 2) return;
        // newM is the system night bit. It is acted on only when the app's nightModeSwitch differs
        // from the value last recorded in seenNightModeSwitch, or when following the system.
        // Otherwise oldNm stays -1, which matches neither branch below, and nothing changes.
        int newM=newConfig.uiMode&Configuration.UI_MODE_NIGHT_MASK,oldNm=-1;
        if((seenNightModeSwitch^AppApplication.getInstance().nightModeSwitch)||AppApplication.getInstance().followSystemNight)
            oldNm=newM;
        else
            oldNm=-1;
        // An undefined night bit is treated as day. Both branches record the current
        // nightModeSwitch, so the same toggle is not acted on twice, and both skip all restyling
        // when the page was launched full screen.
        if(oldNm==Configuration.UI_MODE_NIGHT_NO||oldNm==Configuration.UI_MODE_NIGHT_UNDEFINED)
        {
            AppApplication.getInstance().nightMode=false;
            seenNightModeSwitch=AppApplication.getInstance().nightModeSwitch;
            if(!this.fullScreen)
            {
                // The restyling is posted to the main looper, so it runs after the current message
                // finishes rather than inside this callback.
                Handler handler=new Handler(Looper.getMainLooper());
                handler.post(new Runnable(){
                    @Override
                    public void run () {
                        getWindow().setStatusBarColor(Color.parseColor("#FEFEFE"));
                        getWindow().setNavigationBarColor(Color.parseColor("#FEFEFE"));
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                        if(nightModeCallback!=null)
                            nightModeCallback.call(false);
                        findViewById(getContainerId()).setBackgroundColor(Color.parseColor("#F8F8F8"));
                        refreshView.setNight(false);
                        maskView.setBackgroundColor(Color.parseColor("#F8F8F8"));
                        pageWebView.setBackgroundColor(Color.parseColor("#F8F8F8"));
                        // Rebuilds the toolbar from the topBar config stored in bridgeParams.
                        ToolbarSetter.setupToolbar(LBYActivity.this, getDataMap().getMap("topBar"), toolbar);
                        // 同步更新底部弹窗的状态栏和toolbar
                        if(motionFragment != null) {
                            // The bottom panel has its own toolbar, background, pull view and page
                            // callback, and these are switched along with the main page.
                            motionFragment.refreshTopBar();
                            motionFragment.applyLightToolbar();
                            motionFragment.applyBackgroundColor("#FEFEFE");
                            motionFragment.applyNightToPullView(false);
                            if(motionFragment.getNightCallback() != null)
                                motionFragment.getNightCallback().call(false);
                        }
                    }
                });
            }
        }
        else if(oldNm==Configuration.UI_MODE_NIGHT_YES){
            AppApplication.getInstance().nightMode=true;
            seenNightModeSwitch=AppApplication.getInstance().nightModeSwitch;
            if(!this.fullScreen)
            {
                Handler handler=new Handler(Looper.getMainLooper());
                handler.post(new Runnable(){
                    @SuppressLint("ResourceAsColor")
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public void run () {
                        getWindow().setStatusBarColor(Color.parseColor("#191919"));
                        getWindow().setNavigationBarColor(Color.parseColor("#191919"));
                        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & (~0x00002000));
                        if(nightModeCallback != null)
                            nightModeCallback.call(true);
                        applyStatusBarTheme(true, findViewById(getContainerId()));
                        refreshView.setNight(true);
                        maskView.setBackgroundColor(Color.parseColor("#191919"));
                        pageWebView.setBackgroundColor(Color.parseColor("#191919"));
                        // Night mode reads the same stored topBar config and hands it to the
                        // four-argument setupToolbar with the night flag set.
                        ReadableHBMap topbarMapNight=getDataMap().getMap("topBar");
                        setupToolbar(LBYActivity.this, toolbar, topbarMapNight, true);//导入topBar值
                        // 同步更新底部弹窗的状态栏和toolbar
                        if(motionFragment != null) {
                            motionFragment.refreshTopBar();
                            motionFragment.applyDarkToolbar();
                            motionFragment.applyBackgroundColor("#191919");
                            motionFragment.applyNightToPullView(true);
                            if(motionFragment.getNightCallback() != null)
                                motionFragment.getNightCallback().call(true);
                        }
                    }
                });
            }
        }
    }
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void onBackIconClick(View v) {
        // Tapping the cover image clears the error state and pageFinished, shows the progress
        // view, drops resumeCallback, and then starts a DelayedLoader on a new thread.
        isCrashed = false;
        pageFinished = false;
        overlayView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        resumeCallback = null;
        new Thread(new DelayedLoader(this)).start();
    }
    @Override
    public int getContainerId() {
        return R.id.htmediainfo_fragment_container;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_k;
    }
    // 获取WebView，并关闭长按反馈
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public PTFWebView createWebView() {
        Log.i("getWebView前", System.currentTimeMillis() + "");
        // Reuses an existing pageWebView, so the calls from initViews and onStart create at most
        // one instance; the anonymous subclass reports loadCount as its container level.
        if (pageWebView == null) {
            pageWebView = new PTFWebView(this) {
                @Override
                public int getContainerLevel() {
                    return loadCount;
                }
            };
        }
        pageWebView.setHapticFeedbackEnabled(false);
        // The listener returns true, so every long press is consumed and goes no further.
        pageWebView.setOnLongClickListener((new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                pageWebView.setHapticFeedbackEnabled(false);
                return true;
            }
        }));
        return pageWebView;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // overrideNightMode is stored before super.onCreate, so it is already set during any setup
        // the base class runs in that call; forced day modes 0 and 1 also set the bars to #ffffff
        // early.
        Intent intent = getIntent();
        int temp = intent.getIntExtra("overrideNightMode", -1);
        overrideNightMode = temp;
        if(temp != -1)
        {
            if(temp == 0 || temp == 1)
            {
                getWindow().setStatusBarColor(Color.parseColor("#ffffff"));
                getWindow().setNavigationBarColor(Color.parseColor("#ffffff"));
            }
        }
        // The same open animation pair is reused on every close path in this class.
        overridePendingTransition(R.anim.activity_open_in_anim, R.anim.activity_open_out_anim);
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void onStart() {
        // Colours the WebView and the pull view for the effective mode using the same day rule as
        // initWebView, then applies scroll bar visibility before super.onStart.
        if (pageWebView == null) {
            pageWebView = createWebView();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("onStart: ").append(AppApplication.getInstance().nightMode);
        if((!AppApplication.getInstance().nightMode || overrideNightMode != -1) && overrideNightMode != 2 && overrideNightMode != 3) {
            pageWebView.setBackgroundColor(Color.parseColor("#F8F8F8"));
            refreshView.setNight(false);
        } else {
            pageWebView.setBackgroundColor(Color.parseColor("#191919"));
            refreshView.setNight(true);
        }
        // On the X5 path the scroll bar is enabled exactly when scroll_bar_enable was true; on the
        // fallback view it is only ever switched off, when that extra was false.
        if(pageWebView.getX5WebViewExtension() != null) {
            pageWebView.getX5WebViewExtension().setVerticalScrollBarEnabled(hideScrollbar);
        }else{
            try{
                if (!hideScrollbar) {
                    pageWebView.getView().setVerticalScrollBarEnabled(false);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        super.onStart();
    }
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onResume() {
        // After the base resume, a bottom panel that is more than half open reruns its reload
        // callback.
        super.onResume();
        // 刷新底部弹窗
        if(motionLayout != null && motionFragment != null && motionLayout.getProgress() > 0.5f)
            motionFragment.runReloadCallback();
        // 切换系统夜间模式
        if(AppApplication.getInstance().followSystemNight) {
            // When following the system, a change of the system night bit since the last resume is
            // handled as a configuration change; since sysMode starts at -1, the first resume
            // always triggers it.
            int temp = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (sysMode != temp) {
                sysMode = temp;
                onConfigurationChanged(getResources().getConfiguration());
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onReceiveMsg(HybridEvent event) {
        // callbacks maps event names to page callbacks, and events with no registered callback are
        // dropped. Null or empty data calls the callback with no arguments; otherwise it gets a
        // map holding the data and the event name.
        JsCallback callback = callbacks.get(event.getName());
        if (callback != null) {
            WritableHBMap data = new WritableHBMap.Create();
            if (event.getData() == null || event.getData().isEmpty()) {
                callback.call();
            } else {
                data.putObject("data", event.getData());
                data.putString("name", event.getName());
                callback.call(data);
            }
        }
    }

    public void setNightModeCallback(JsCallback callback) {
        this.nightModeCallback = callback;
    }

    @Override
    public void finish() {
        // While backCallback is set, any caller of finish, base-class code included, invokes the
        // callback instead of closing, so clearBackCallback is needed before the activity can
        // close this way.
        if (backCallback != null) {
            backCallback.call();
        } else {
            super.finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (backCallback != null) {
            backCallback.call();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.activity_open_in_anim, R.anim.activity_open_out_anim);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. It first collapses an open bottom panel (progress above
        // 0.5); failing that it defers to backCallback; failing that it finishes with the close
        // animation. Other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 底部弹窗展开时先收起
            if (motionLayout != null && motionLayout.getProgress() > 0.5f) {
                hideMotionPanel();
                return true;
            }
            if (backCallback != null) {
                backCallback.call();
            } else {
                finish();
                overridePendingTransition(R.anim.activity_open_in_anim, R.anim.activity_open_out_anim);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onBackAction() {
        // Same rule as the back key, but without the bottom-panel check.
        if (backCallback != null) {
            backCallback.call();
        } else {
            finish();
            overridePendingTransition(R.anim.activity_open_in_anim, R.anim.activity_open_out_anim);
        }
    }
    public void setBackCallback(JsCallback callback) {
        this.backCallback = callback;
    }

    public void clearBackCallback() {
        this.backCallback = null;
    }

    public void setRefreshCallback(JsCallback callback) {
        this.refreshCallback = callback;
    }

    /**
     * Returns the live bridgeParams map itself, so changes made through it are seen by the
     * toolbar, night-mode and badge code.
     */
    public WritableHBMap getDataMap() {
        return bridgeParams;
    }

    public void setTitleText(String title) {
        ToolbarSetter.setTitle(this, title, toolbar);
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
    }

    public ReadableHBMap getPreviousData() {
        return previousData;
    }

    /**
     * Taken from the keep_alive extra, false by default.
     */
    public boolean isKeepAlive() {
        return keepAlive;
    }

    public boolean isAttachedToTask() {
        return getTaskId() != -1;
    }

    /**
     * Needs initViews to have created refreshView first.
     */
    public void setPullAble(boolean enabled) {
        refreshView.setPullAble(enabled);
    }

    /**
     * 根据 key 重新设置顶部栏
     */
    public void updateTopBar(String key) {
        // The toolbar is hidden first and set up again only for a non-null, non-empty config, with
        // the same light or dark theme choice as initWebView; the new config, even if null,
        // replaces topBar in bridgeParams.
        toolbar.setVisibility(View.GONE);
        ReadableHBMap topBarMap = ToolbarSetter.getConfig(key);
        bridgeParams.putObject("topBar", topBarMap);
        if (topBarMap != null && !topBarMap.isEmpty()) {
            ToolbarSetter.setupToolbar(this, topBarMap, toolbar);
            if((!AppApplication.getInstance().nightMode || overrideNightMode != -1) && overrideNightMode != 2 && overrideNightMode != 3) {
                if(overrideNightMode == 0 || overrideNightMode == 1)
                    ToolbarSetter.applyLightTheme(toolbar);
            } else
                ToolbarSetter.applyDarkTheme(toolbar);
        }
    }

    /** 初始化当前页面的底部Fragment **/
    public final void initMotionFragment() {
        commitMotionFragment();
    }
    /** 创建Fragment - motionFragment **/
    public final void createMotionFragment() {
        motionFragment = eMotionFragment.newInstance(this, 0);
    }
    /**
     * 提交Fragment：将某个 Fragment 实例（如 eMotionFragment.newInstance() 创建的对象）添加到 Activity 的布局容器中。
     */
    public final void commitMotionFragment() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // FragmentTransaction.commit is asynchronous, so the fragment is attached on a later
        // main-thread pass rather than when this returns.
        transaction.add(R.id.motion_f_container, motionFragment);
        transaction.commit();
    }
    /**
     * 隐藏底部Fragment
     */
    public void hideMotionPanel() {
        // A 100 ms transition back to the start state collapses the panel, and the fragment's
        // resetPage is called right after starting it.
        motionLayout.setTransitionDuration(100);
        motionLayout.transitionToStart();
        motionFragment.resetPage();
    }

    /**
     * 显示底部Fragment，仅展示顶部栏，设置topBar回调后显示。
     */
    public void showMotionTopOnly(ReadableHBMap topBarMap, boolean slideAble, boolean pullAble, boolean isLoadTop, ReadableHBMap callback) {
        // A null topBarMap keeps the fragment's current toolbar, and callbacks are rebound only
        // when a non-empty map is given. The panel then opens in 100 ms and its reload callback
        // runs; any exception is logged, and the steps already done stay done.
        try {
            if(topBarMap != null) {
                motionFragment.setToolBarMap(topBarMap);
                motionFragment.updateToolbar();
            }
            if(callback != null && !callback.isEmpty()) {
                motionFragment.bindToolbarCallbacks(callback);
            }
            motionLayout.setTransitionDuration(100);
            motionLayout.transitionToEnd();
            motionFragment.runReloadCallback();
        } catch (Exception e) {
            Log.e("LBYMotionShow", "Exception in motionShow", e);
        }
    }

    /**
     * 在底部Fragment中加载指定url并显示。
     */
    public void showMotionWithUrl(String url, ReadableHBMap topBarMap, boolean slideAble, boolean pullAble, boolean isLoadTop, ReadableHBMap callback) {
        try {
            // Unlike showMotionTopOnly, this passes on the topBar map even when it is null, and it
            // sets the pull options and URL before the panel opens.
            motionFragment.setToolBarMap(topBarMap);
            if(callback != null && !callback.isEmpty()) {
                motionFragment.bindToolbarCallbacks(callback);
            }
            motionFragment.setPullOptions(slideAble, pullAble, isLoadTop);
            motionFragment.setUrl(url);
            motionLayout.setTransitionDuration(100);
            motionLayout.transitionToEnd();
            motionFragment.runReloadCallback();
        } catch (Exception e) {
            Log.e("LBYMotionShow", "Exception in motionShow", e);
        }
    }
    /**
     * 检查底部Fragment状态
     */
    public boolean isMotionShowing() {
        // Progress above 0.5 counts as shown, the same threshold used by onKeyDown, onResume and
        // setMotionTopBarCallback.
        return motionLayout != null && motionLayout.getProgress() > 0.5f;
    }
    /**
     * 设置底部Fragment的topBar回调
     */
    public boolean setMotionTopBarCallback(ReadableHBMap callback) {
        // Binds callbacks only while the panel is shown and a fragment exists, and returns false
        // otherwise, so the caller can tell nothing was bound.
        if (motionLayout != null && motionLayout.getProgress() > 0.5f && motionFragment != null) {
            motionFragment.bindToolbarCallbacks(callback);
            return true;
        }
        return false;
    }
    public long processStartTime;
    /**
     * Handlers of the two compression HandlerThreads, replaced on each new pick; each task quits
     * its own looper when it is done.
     */
    public Handler oddHandler,evenHandler;
    /**
     * Cache folder for compressed images, recomputed before each pick or capture; the compression
     * tasks and the capture handler build output paths from it.
     */
    public String compressDir;
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 405 is the Matisse request from openImagePicker and 406 the system picker from
        // openSystemPicker; any other request code only reaches the base class.
        if (requestCode == 405) {
            // Matisse 返回结果
            if (resultCode == RESULT_OK) {
                List<String> tmpSelectedPaths = Matisse.obtainPathResult(data);
                originalSelected = Matisse.obtainOriginalState(data);
                // awaitCompression receives the handlers from the previous pick before both lists
                // are cleared and refilled for this one.
                awaitCompression(evenHandler, oddHandler);
                selectedPaths.clear();
                compressPaths.clear();
                // compressPaths gets one empty placeholder per selected path, so the tasks can
                // fill slot i with set(i, ...), which needs the slot to exist already.
                for (int i = 0; i < tmpSelectedPaths.size(); i++) {
                    selectedPaths.add(tmpSelectedPaths.get(i).toString());
                    compressPaths.add("");
                }
                // Nothing starts for an empty selection. Otherwise two HandlerThreads split the
                // list: the even task handles indices 0, 2, 4 and the odd task 1, 3, so five
                // images give three to one thread and two to the other.
                if (selectedPaths.size() > 0) {
                    compressDir = AppPathUtils.getCachePath(this) + "compress" + File.separator;
                    File dir = new File(compressDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    processStartTime = System.currentTimeMillis();
                    HandlerThread evenThread = new HandlerThread("bgThreadEven");
                    evenThread.start();
                    evenHandler = new Handler(evenThread.getLooper());
                    evenHandler.post(evenTask);
                    HandlerThread oddThread = new HandlerThread("bgThreadOdd");
                    oddThread.start();
                    oddHandler = new Handler(oddThread.getLooper());
                    oddHandler.post(oddTask);
                }
            }
        } else if (requestCode == 406) {
            // 系统相册返回结果
            if (resultCode == RESULT_OK && data != null) {
                awaitCompression(evenHandler, oddHandler);
                selectedPaths.clear();
                compressPaths.clear();
                // 处理多选图片（支持 ClipData）
                if (data.getClipData() != null) {
                    // ClipData carries multi-select results, while single picks arrive in getData.
                    // URIs whose path cannot be resolved are skipped, so list indices count only
                    // resolved images.
                    int count = data.getClipData().getItemCount();
                    for (int i = 0; i < count; i++) {
                        Uri uri = data.getClipData().getItemAt(i).getUri();
                        String path = resolveUriPath(uri);
                        if (path != null && !path.isEmpty()) {
                            selectedPaths.add(path);
                            compressPaths.add("");
                        }
                    }
                } else if (data.getData() != null) {
                    // 处理单选图片
                    Uri uri = data.getData();
                    String path = resolveUriPath(uri);
                    if (path != null && !path.isEmpty()) {
                        selectedPaths.add(path);
                        compressPaths.add("");
                    }
                }
                if (selectedPaths.size() > 0) {
                    compressDir = AppPathUtils.getCachePath(this) + "compress" + File.separator;
                    File dir = new File(compressDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    processStartTime = System.currentTimeMillis();
                    HandlerThread evenThread = new HandlerThread("bgThreadEven");
                    evenThread.start();
                    evenHandler = new Handler(evenThread.getLooper());
                    evenHandler.post(evenTask);
                    HandlerThread oddThread = new HandlerThread("bgThreadOdd");
                    oddThread.start();
                    oddHandler = new Handler(oddThread.getLooper());
                    oddHandler.post(oddTask);
                }
            }
        }
    }
    /**
     * 从URI解析实际文件路径
     * 优先使用Matisse的PathUtils，失败时再尝试MediaStore查询，最后通过DocumentsContract兜底。
     */
    public final String resolveUriPath(Uri uri) {
        // Returns null for a null URI. Stage one asks PathUtils, and any exception there just
        // moves on to the next stage.
        if (uri == null) return null;
        String path = null;
        try {
            path = PathUtils.getPath(this, uri);
        } catch (Exception e) {
            // 忽略异常，继续使用其他方式
        }
        if (path == null || path.isEmpty()) {
            // For content URIs the DATA column is queried on the URI itself; each cursor is closed
            // in a finally block whatever the outcome.
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                String[] projection = { MediaStore.Images.Media.DATA };
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(uri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    }
                } catch (Exception e) {
                    Log.e("LBYActivity", "Failed to get path from MediaStore", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Last resort, for media documents only: a document id of the form image:42 splits
                // into type image and row id 42, which is looked up in the external images table.
                // Other types or authorities leave path null.
                if ((path == null || path.isEmpty()) && DocumentsContract.isDocumentUri(this, uri)) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    Uri baseUri = null;
                    if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                        String[] split = docId.split(":");
                        String type = split[0];
                        if ("image".equals(type)) {
                            baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        }
                        if (baseUri != null) {
                            String selection = "_id=?";
                            String[] selectionArgs = { split[1] };
                            Cursor docCursor = null;
                            try {
                                docCursor = getContentResolver().query(baseUri,
                                        projection,
                                        selection, selectionArgs, null);
                                if (docCursor != null && docCursor.moveToFirst()) {
                                    path = docCursor.getString(docCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                                }
                            } catch (Exception e) {
                                Log.e("LBYActivity", "Failed to get path from DocumentsContract", e);
                            } finally {
                                if (docCursor != null) {
                                    docCursor.close();
                                }
                            }
                        }
                    }
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                // file URIs give their path directly; other schemes return null when PathUtils
                // found nothing.
                path = uri.getPath();
            }
        }
        return path;
    }

    /**
     * 使用Matisse选择图片，打开失败时改用系统相册
     */
    public void openImagePicker(final PickerCallback callBack, int count) {
        // pickCallback is stored first, because results and errors from both pickers are delivered
        // through it. A count below 1 reports an error and still opens the picker, now allowing
        // one image.
        pickCallback = callBack;
        if (count < 1) {
            callBack.onError("非法count值");
            count = 1;
        }
        try {
            // Results come back through onActivityResult with request code 405; if building or
            // launching the picker throws, the system picker is opened with the same count.
            Matisse.from(this)
                    .choose(MimeType.ofImage())   // 仅选择图片
                    .showSingleMediaType(true)  // 是否显示单一媒体类型，例如要么只能选图片，要么只能选视频
                    .theme(R.style.Matisse_Dracula)   // 选择器的主题
                    .countable(true)      // 显示已选中图片的顺序，若设置为false，则显示一个对号
                    // 根据尺寸过滤图片
                    .addFilter(new GifSizeFilter(320, 320, 5 * Filter.K * Filter.K))
                    // 最大可选择的数量
                    .maxSelectable(count)
                    // 指定图片捕获的策略
                    .captureStrategy(new CaptureStrategy(true, "com.lanneria.zanao"))
                    // 是否启用原始数据
                    .originalEnable(false)
                    // 限制原始数据的最大容量
                    .maxOriginalSize(5)
                    .imageEngine(new GlideEngine())
                    .countable(true)
                    .forResult(405);
        } catch (Exception e) {
            Log.e("LBYActivity", "Failed to open Matisse, fallback to system picker", e);
            openSystemPicker(count);
        }
    }

    /**
     * 使用系统相册选择图片
     */
    public final void openSystemPicker(int count) {
        try {
            Intent intent;
            // On API 33 and above the photo picker is used, with a maximum set only when count is
            // above 1. Older versions use GET_CONTENT for images, which allows multiple picks but
            // sets no upper limit. Failures go to pickCallback if one is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                if (count > 1) {
                    intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, count);
                }
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                if (count > 1) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
            }
            startActivityForResult(intent, 406);
        } catch (Exception e) {
            Log.e("LBYActivity", "Failed to open system photo picker", e);
            if (pickCallback != null) {
                pickCallback.onError("打开相册失败: " + e.getMessage());
            }
        }
    }
    // 压缩奇数下标的图片
    public final Runnable oddTask = new Runnable() {
        @Override
        public void run() {
            // Walks odd indices only, while evenTask walks the even ones, so although both share
            // selectedPaths and compressPaths they never write the same slot.
            int i = 1;
            while (i < selectedPaths.size()) {
                int quality = 100;
                // The output name comes from the file name's second-to-last dot part: IMG_01.jpg
                // gives IMG_01, a.b.png gives b, and photo with no dot gives photo. It is prefixed
                // with the current milliseconds and given a .jpeg extension.
                String[] pathParts = selectedPaths.get(i).split("/");
                String[] nameParts = pathParts[pathParts.length - 1].split("\\.");
                compressPaths.set(i, compressDir + System.currentTimeMillis() + "_" + nameParts[Math.max(nameParts.length - 2, 0)].split("\\.")[0] + ".jpeg");
                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                // A bounds-only decode reads the size without allocating pixels. At 4,000,000
                // pixels or more the image is decoded at half width and height and saved at
                // quality 50: 3000 by 2000 is 6,000,000 pixels and is halved, while 1920 by 1080
                // is 2,073,600 and kept whole at quality 100.
                bmpFactoryOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(selectedPaths.get(i), bmpFactoryOptions);
                if (bmpFactoryOptions.outWidth * bmpFactoryOptions.outHeight >= 4000000) {
                    bmpFactoryOptions.inSampleSize = 2;
                    quality = 50;
                }
                bmpFactoryOptions.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(selectedPaths.get(i), bmpFactoryOptions);
                // Any QR code in the decoded bitmap is read before saving and returned as
                // qrResult.
                String qrResult = ImageUtils.decodeQrCode(bitmap);
                // 摆正图片后保存
                ImageUtils.saveBitmap(ImageUtils.rotateBitmap(ImageUtils.readPictureDegree(selectedPaths.get(i)), bitmap), new File(compressPaths.get(i)), quality);

                // Each image gets its own result map and callback as soon as it is saved, so
                // results from both threads arrive interleaved. num is the index into
                // selectedPaths, and name is the output file name without .jpeg.
                WritableHBMap data = new WritableHBMap.Create();
                data.putString("uri", selectedPaths.get(i));
                data.putString("compressUri", compressPaths.get(i));
                data.putString("name", new File(compressPaths.get(i)).getName().replace(".jpeg", ""));
                data.putBoolean("isOriginal", originalSelected);
                data.putString("qrResult", qrResult);
                data.putInt("num", i);
                pickCallback.onPicked(data);
                i += 2;
            }
            // Once its indices are done, the task quits its own HandlerThread's looper, which ends
            // that thread.
            oddHandler.removeCallbacks(this);
            Looper.myLooper().quitSafely();
        }
    };
    // 压缩偶数下标的图片
    public final Runnable evenTask = new Runnable() {
        @Override
        public void run() {
            // Same steps as oddTask, for indices 0, 2, 4 and so on, so with a single image only
            // this task does any work.
            int i = 0;
            while (i < selectedPaths.size()) {
                int quality = 100;
                String[] pathParts = selectedPaths.get(i).split("/");
                String[] nameParts = pathParts[pathParts.length - 1].split("\\.");
                compressPaths.set(i, compressDir + System.currentTimeMillis() + "_" + nameParts[Math.max(nameParts.length - 2, 0)].split("\\.")[0] + ".jpeg");
                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                bmpFactoryOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(selectedPaths.get(i), bmpFactoryOptions); // 读取图片尺寸
                if (bmpFactoryOptions.outWidth * bmpFactoryOptions.outHeight >= 4000000) {
                    bmpFactoryOptions.inSampleSize = 2;
                    quality = 50;
                }
                bmpFactoryOptions.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(selectedPaths.get(i), bmpFactoryOptions);
                String qrResult = ImageUtils.decodeQrCode(bitmap);
                ImageUtils.saveBitmap(ImageUtils.rotateBitmap(ImageUtils.readPictureDegree(selectedPaths.get(i)), bitmap), new File(compressPaths.get(i)), quality);

                WritableHBMap data = new WritableHBMap.Create();
                data.putString("uri", selectedPaths.get(i));
                data.putString("compressUri", compressPaths.get(i));
                data.putString("name", new File(compressPaths.get(i)).getName().replace(".jpeg", ""));
                data.putBoolean("isOriginal", originalSelected);
                data.putString("qrResult", qrResult);
                data.putInt("num", i);
                pickCallback.onPicked(data);
                i += 2;
            }

            // quitSafely lets messages already queued run, then ends the bgThreadEven thread.
            evenHandler.removeCallbacks(this);
            Looper.myLooper().quitSafely();
        }
    };
    /**
     * 设置顶部栏右侧的菜单
     */
    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    public void setupMenu(ReadableHBMap action) {
        // Builds the right-hand menu from the bridge map: menuIcon and iconColor style the side
        // icon, and each entry of actions supplies an icon, a text and a callback.
        String icon = action.getString("menuIcon");
        iconColor = action.getString("iconColor");
        action.getInt("iconSize");
        BridgeArray bridgeArray = action.getArray("actions");
        menuCallbacks = new ArrayList<>();  // 初始化 callBacks 数组
        // 找到menuIcon视图，并设置为特定的字体，如这里使用 iconfont
        TextView sideIcon = toolbar.findViewById(R.id.test_side);
        TextView sideText = toolbar.findViewById(R.id.test_side_overLay);
        // The side text is hidden so that only the icon shows.
        sideText.setVisibility(View.GONE);
        sideIcon.setVisibility(View.VISIBLE);
        // Touch feedback: pressing greys the icon, and any other touch action restores the colour
        // for the current mode. Returning false leaves the event unconsumed, so the click listener
        // below still fires.
        sideIcon.setOnTouchListener((View v, MotionEvent event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) { //点击时
                ((TextView) v).setTextColor(Color.parseColor("#6a6a6a"));
            } else { //点击后
                if((!AppApplication.getInstance().nightMode || overrideNightMode != -1) && overrideNightMode != 2 && overrideNightMode != 3)
                    ((TextView) v).setTextColor(Color.parseColor((iconColor != null && !iconColor.isEmpty()) ? iconColor : "#000000"));
                else
                    ((TextView) v).setTextColor(Color.parseColor("#D3D3D3"));
            }
            return false;
        });
        // The icon is drawn as a glyph from the bundled icon font; an empty menuIcon falls back to
        // a default glyph.
        Typeface iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
        sideIcon.setTypeface(iconfont);
        String iconText = (icon == null || icon.isEmpty()) ? "\ue66c" : icon;
        sideIcon.setText(iconText);
        sideIcon.setTextSize(16);
        if((!AppApplication.getInstance().nightMode || overrideNightMode != -1) && overrideNightMode != 2 && overrideNightMode != 3)
            sideIcon.setTextColor(Color.parseColor((iconColor != null && !iconColor.isEmpty()) ? iconColor : "#000000"));
        else
            sideIcon.setTextColor(Color.parseColor("#D3D3D3"));
        TopRightMenu menu = new TopRightMenu(this);
        List<MenuItem> items = new ArrayList<>();
        // Items and menuCallbacks are appended in the same order, keeping menu position i paired
        // with callback i.
        for (int i = 0; i < bridgeArray.size(); i++) {
            items.add(new MenuItem(((ReadableHBMap) bridgeArray.get(i)).getString("icon"), ((ReadableHBMap) bridgeArray.get(i)).getString("text")));
            menuCallbacks.add(((ReadableHBMap) bridgeArray.get(i)).getCallback("callback"));
        }
        menu.addMenuList(items);
        sideIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is configured and shown on every click, with width 450 and shifted 400
                // to the left of the icon; choosing an item whose callback is null does nothing.
                menu.setWidth(450)
                    .showIcon(true)
                    .dimBackground(false)
                    .needAnimationStyle(true)
                    .setAnimationStyle(R.style.TRM_ANIM_STYLE)
                    .setOnMenuItemClickListener(new TopRightMenu.OnMenuItemClickListener() {
                        @Override
                        public void onMenuItemClick(int position) {
                            if (menuCallbacks.get(position) != null) {
                                menuCallbacks.get(position).call(); // 调用指定的menuCallbacks命令
                            }
                        }
                    }).showAsDropDown(sideIcon, -400, 0);
            }
        });
    }

    /*页面地址*/
    public String getLoadUrl(){
        return url;
    }
    /*重新加载时用到的覆盖层、背景和加载视图*/
    public View getOverlayView(){
        return overlayView;
    }
    public View getBackgroundView(){
        return maskView;
    }
    public View getProgressView(){
        return progressView;
    }
    /**
     * Completes a pull refresh that is still marked in progress, but only when pull-to-refresh was
     * enabled by scroll_refresh; refreshIdle keeps this and the onLoading timer from both
     * finishing it.
     */
    public void finishRefreshIfIdle() {
        if (isRetrying && !refreshIdle) {
            refreshView.completeRefresh();
            refreshIdle = true;
        }
    }
    /*开启相机拍摄回调*/
    public void startCapture(PickerCallback callback) {
        // captureWaiting makes the ImagePathEvent handler act on the next image path; the capture
        // screen is opened with a plain startActivity, so the result comes back through that
        // event, not through onActivityResult.
        captureCallback = callback;
        captureWaiting = true;
        Intent intent = new Intent(this, CaptureAdapterActivity.class);
        startActivity(intent);
    }
    @Override
    public void onOffset(float offset) {

    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(ImagePathEvent imagePathEvent) {
        // Events that arrive while no capture is pending are ignored.
        if(captureWaiting) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Compression runs on a new thread, so onCaptured and onError are called off
                    // the main thread.
                    compressDir = AppPathUtils.getCachePath(LBYActivity.this) + "compress" + File.separator;
                    File dir = new File(compressDir);
                    File file = imagePathEvent.getPath() != null ? new File(imagePathEvent.getPath()) : null;
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    String compressPath = compressDir + System.currentTimeMillis() + ".jpeg";
                    BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                    bmpFactoryOptions.inJustDecodeBounds = true;
                    // A missing path or file reports onError with the text null. Captures are
                    // always saved at quality 50, halved in size at 4,000,000 pixels or more, and
                    // the saved path is passed to onCaptured.
                    if(imagePathEvent.getPath() != null && file.exists()) {
                        BitmapFactory.decodeFile(imagePathEvent.getPath(), bmpFactoryOptions); // 读取图片尺寸
                        if (bmpFactoryOptions.outWidth * bmpFactoryOptions.outHeight >= 4000000) {
                            bmpFactoryOptions.inSampleSize = 2;
                        }
                        bmpFactoryOptions.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeFile(imagePathEvent.getPath(), bmpFactoryOptions);
                        ImageUtils.saveBitmap(ImageUtils.rotateBitmap(ImageUtils.readPictureDegree(imagePathEvent.getPath()), bitmap), new File(compressPath), 50);
                        captureCallback.onCaptured(compressPath);
                    }else{
                        captureCallback.onError("null");
                    }
                    // Cleared after success or error, so each later capture needs a new
                    // startCapture.
                    captureWaiting = false;
                }
            }).start();
        }
    }
    /*顶部栏角标更新*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTopBarIconBadgeUpdate(BadgeUpdateEvent event){
        // Badges are redrawn from the topBar config stored in bridgeParams, only when a toolbar
        // and a non-empty config both exist.
        ReadableHBMap topBarMap = bridgeParams != null ? bridgeParams.getMap("topBar") : null;
        if (toolbar != null && topBarMap != null && !topBarMap.isEmpty()) {
            TopBarBadges.updateAllBadges(this, topBarMap, toolbar);
        }
    }
}
