/*
 * Hosts a web page in a hybrid WebView under a native header of back, title, share, refresh and
 * menu controls. Taps on these controls are forwarded to JavaScript callbacks that the page
 * registers. initWebView builds the client, creates or reuses the WebView and its bridge, and
 * loads the page while it is hidden; the page is shown once a load finishes. onNewIntent loads a
 * new URL and week title into the same WebView. HybridEvents posted on EventBus reach the page
 * through the callback registered under the event's name.
 */
package com.lanneria.zanao.presentation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanneria.zanao.R;
import com.lanneria.zanao.app.AppApplication;
import com.lanneria.zanao.presentation.base.BaseWebActivity;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrPosition;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.brilaria.hybridge.type.WritableHBMap;
import com.brilaria.hybridge.view.HBBaseWebView;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import unnamed.ActivityDelegate;
import unnamed.DensityUtil;
import unnamed.HybridEvent;
import unnamed.JsCallback;
import org.greenrobot.eventbus.Subscribe;
import unnamed.WebViewBinder;

public class CourseIndexActivity extends BaseWebActivity implements ActivityDelegate {


    public ImageView backButton;
    public TextView titleView;
    public ImageView shareButton;
    public ImageView refreshButton;
    public ImageView menuButton;


    /**
     * Each stays null until the page registers a handler for it, and the click listeners skip the
     * call while it is null.
     */
    public JsCallback refreshListener;
    public JsCallback backListener;
    public JsCallback titleListener;
    public JsCallback menuListener;
    public JsCallback shareListener;

    public void setRefreshListener(JsCallback listener) {
        this.refreshListener = listener;
    }

    public void setBackListener(JsCallback listener) {
        this.backListener = listener;
    }

    public void setTitleListener(JsCallback listener) {
        this.titleListener = listener;
    }

    public void setMenuListener(JsCallback listener) {
        this.menuListener = listener;
    }

    public void setShareListener(JsCallback listener) {
        this.shareListener = listener;
    }

    /** A page listens to the header's buttons with Event.on: back, title, share, refresh, menu. */
    @Override
    public void registerCallback(String id, JsCallback callback) {
        super.registerCallback(id, callback);
        // Ids other than the five header ids fall through to default and get only the base class
        // handling.
        switch (id) {
            case "back":
                setBackListener(callback);
                break;
            case "title":
                setTitleListener(callback);
                break;
            case "share":
                setShareListener(callback);
                break;
            case "refresh":
                setRefreshListener(callback);
                break;
            case "menu":
                setMenuListener(callback);
                break;
            default:
                break;
        }
    }

    /**
     * Holds a relative path when is_native is true and a full URL otherwise; onCreate fills it
     * from the page_url extra.
     */
    public String pageUrl = "";

    public String currentUrl;
    public boolean isNative;

    public static List<String> loadedUrls = new ArrayList<>();

    @Override
    public void onSlide(float slideOffset) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_course_index_zanao;
    }

    @Override
    public void initViews() {

    }

    /**
     * Never reset, so the bridge is injected only after the first finished load and not after
     * later navigations, reloads or onNewIntent loads.
     */
    public boolean pageLoaded = false;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {
        webViewClient = new WebViewClient() {


            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);

                if (!pageLoaded) {
                    // The refreshPage reference passed with the injection reruns onPreLoad when
                    // invoked.
                    jsBridge.inject(webView, this::refreshPage);
                }
                pageLoaded = true;

                // The WebView was made INVISIBLE before loading and is shown only here, which
                // hides the blank page during the first load.
                if (CourseIndexActivity.this.webView != null) {
                    CourseIndexActivity.this.webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A URL that can't be parsed leaves host empty, so it takes the else branch.
                String hostname = error.getUrl();
                String host;
                
                try {
                    URL url = new URL(hostname);
                    host = url.getHost();
                } catch (Exception e) {
                    Log.e("SSL_ERROR", "Failed to parse URL: " + hostname, e);
                    host = "";
                }
                
                // Both branches cancel the request, so a certificate error always stops the load;
                // the host only decides which log level and message are used.
                if (host.equals("campus.example") || host.endsWith(".campus.example")
                        || host.equals("campus-net.example") || host.endsWith(".campus-net.example")) {
                    // A certificate error is refused for trusted domains too
                    Log.w("SSL_WARNING", "Refusing SSL certificate for trusted domain: " + host);
                    Log.w("SSL_WARNING", "SSL Error code: " + error.getPrimaryError());
                    handler.cancel();
                } else {
                    Log.e("SSL_ERROR", "SSL certificate error for untrusted domain: " + host);
                    handler.cancel();
                    super.onReceivedSslError(view, handler, error);
                }
            }
            private void refreshPage() {
                CourseIndexActivity.this.onPreLoad();
            }
        };
        //通过 JavaScriptInterface 必须要 setJavaScriptEnabled = true
        //否则 js 端无法调用对应到 java 层的 JavaScriptInterface
        if (webView == null) {
            // createWebView hands back any existing instance, so a new view is built only when
            // none is set.
            webView = createWebView();
            webView.getSettings().setJavaScriptEnabled(true);
        }
        if (jsBridge == null) {
            jsBridge = WebViewBinder.bind(webView);
        }
        // Kept hidden until onPageFinished shows it.
        webView.setVisibility(View.INVISIBLE);
        webContainer = findViewById(getContainerId());
        webContainer.setBackgroundColor(Color.parseColor("#f9f9f9"));
        webContainer.addView(webView);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        loadPageUrl();
        backButton = findViewById(R.id.back_btn);
        // titleView must be found before showWeekTitle runs below.
        titleView = findViewById(R.id.title_txt);
        shareButton = findViewById(R.id.share);
        refreshButton = findViewById(R.id.refresh);
        menuButton = findViewById(R.id.menu);
        menuButton = findViewById(R.id.menu);

        // A missing extra gives 0, which showWeekTitle renders as a placeholder.
        int week = getIntent().getIntExtra("week", 0);
        showWeekTitle(week);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (backListener != null) {
                    // The page's back handler runs first, and the native back runs either way.
                    backListener.invoke();
                }
                onBackPressed();
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (titleListener != null) {
                    titleListener.invoke();
                }
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shareListener != null) {
                    shareListener.invoke();
                }
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (refreshListener != null) {
                    refreshListener.invoke();
                }
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuListener != null) {
                    menuListener.invoke();
                }
            }
        });

        // Swipe-to-close is on unless the caller passes slide_able as false.
        slideAble = getIntent().getBooleanExtra("slide_able", true);
        if (slideAble) {
            // Horizontal swipe from a 32dp edge strip; 2400 is the fling velocity threshold and
            // 0.25 the sensitivity.
            Slidr.attach(this, new SlidrConfig.Builder()
                    .position(SlidrPosition.HORIZONTAL)
                    .velocityThreshold(2400)
                    .touchSize(DensityUtil.dpToPx(32))
                    .sensitivity(0.25f)
                    .build()
            );
        }
    }

    /**
     * 0 gives "第 n 周" and -1 gives "学期外"; any other week, e.g. 5, gives "第 5 周 " with a trailing
     * space. The text is set through runOnUiThread, so callers on other threads can use this
     * method.
     */
    public void showWeekTitle(int week) {
        String title = "第 " + String.valueOf(week) + " 周 ";
        if (week == 0) {
            title = "第 n 周";
        } else if (week == -1) {
            title = "学期外";
        }
        String finalTitle = title;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleView.setText(finalTitle);
            }
        });
    }

    private void loadPageUrl() {


        isNative = getIntent().getBooleanExtra("is_native", false);

        // A native page passes a relative path. The bridge receives the bare path, and the WebView
        // loads it appended to webRootUrl. For other pages both receive the full URL.
        if (isNative) {
            currentUrl = pageUrl;
            bridgeParams.putString("url", currentUrl);
            url = AppApplication.getInstance().webRootUrl + currentUrl;
        } else {
            url = pageUrl;
            bridgeParams.putString("url", url);
        }

        // Loads with an empty header map.
        webView.loadUrl(url, new HashMap<>());
        // 开始显示页面
    }


    @Override
    public void finish() {
        super.finish();
        // Every finish plays the slide-out animation; onBackPressed overrides it again right after
        // its own finish.
        overridePendingTransition(R.anim.zanao_slide_in_from_left, R.anim.zanao_slide_out_from_left);
    }

    @Override
    public void onBackPressed() {
        // As the task root there is nothing behind this screen, so eGuideActivity is started with
        // NEW_TASK and CLEAR_TOP, and this activity finishes with its own exit animation.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, eGuideActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            overridePendingTransition(0, R.anim.zanao_slide_out_from_left);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        // pageUrl is read before super.onCreate so that it is already set if the base class loads
        // the page during creation.
        getWindow().setStatusBarColor(Color.parseColor("#f9f9f9"));
        Intent intent = getIntent();
        pageUrl = intent.getStringExtra("page_url");
        overridePendingTransition(R.anim.zanao_slide_in_from_left, R.anim.zanao_slide_out_from_left);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean applyAnimation = intent.getBooleanExtra("apply_animation", false);
        if (applyAnimation) {
            overridePendingTransition(R.anim.zanao_slide_in_from_left, R.anim.zanao_slide_out_from_left);
        }
        // setIntent makes later getIntent reads see the new extras.
        setIntent(intent);
        String intentPageUrl = intent.getStringExtra("page_url");
        boolean intentIsNative = intent.getBooleanExtra("is_native", false);
        int week = intent.getIntExtra("week", 0);
        showWeekTitle(week);
        // A null or empty page_url keeps the current page, although the week title has already
        // been updated.
        if (intentPageUrl != null && !intentPageUrl.isEmpty()) {
            if (webView != null) {
                webView.loadUrl(intentIsNative ? AppApplication.getInstance().webRootUrl + intentPageUrl : intentPageUrl);
            }
        }
    }

    /**
     * Runs on the main thread. Events with no callback under their name are dropped. Null or empty
     * data invokes the callback with no arguments, and any other data is passed as a map holding
     * data and name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(HybridEvent event) {
        JsCallback callback = callbacks.get(event.getName());
        if (callback != null) {
            WritableHBMap map = new WritableHBMap.Create();
            if (event.getData() == null || event.getData().isEmpty()) {
                callback.invoke();
            } else {
                map.putObject("data", event.getData());
                map.putString("name", event.getName());
                callback.invoke(map);
            }
        }
    }


    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every launch from this screen gets the slide animation.
        overridePendingTransition(R.anim.zanao_slide_in_from_left, R.anim.zanao_slide_out_from_left);
    }

    @Override
    public int getContainerId() {
        return R.id.web_view;
    }

    @Override
    public HBBaseWebView createWebView() {
        if (webView == null) {
            // The anonymous subclass reports loadCount as its container level; the instance is
            // cached in webView, so repeated calls return the same view.
            webView = new HBBaseWebView(this) {
                @Override
                public int getContainerLevel() {
                    return CourseIndexActivity.this.loadCount;
                }
            };
        }
        return webView;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }
}
