package com.lanneria.zanao.presentation;

import android.view.View;

import com.brilaria.hybridge.view.HBBaseWebView;
import com.lanneria.zanao.R;
import com.lanneria.zanao.app.AppApplication;
import com.lanneria.zanao.presentation.base.BaseWebActivity;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * The entry page: the web root's entry page, or the path a link hands over (JumpActivity). The
 * page sets the home tabs (Interface.setTab) and opens home (Interface.switchTab).
 */
public class eGuideActivity extends BaseWebActivity {
    public static final String ENTRY_PAGE = "/entry.html";

    @Override
    public int getContainerId() {
        return R.id.flTopBarWebviewContainer;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_top_bar_webview;
    }

    @Override
    public HBBaseWebView createWebView() {
        if (webView == null) {
            webView = new HBBaseWebView(this);
        }
        return webView;
    }

    @Override
    public void initViews() {
        String entryPath = getIntent().getStringExtra("entrypath");
        url = AppApplication.getInstance().webRootUrl
                + (getIntent().getBooleanExtra("isJump", false) ? entryPath : ENTRY_PAGE);
        webContainer.addView(webView);
        webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                jsBridge.inject(view, () -> view.setVisibility(View.VISIBLE));
            }
        };
    }
}
