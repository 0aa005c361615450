/*
 * Hosts a hybrid web view inside the top-bar layout's container without loading any page itself.
 * initWebView creates the view once, enables JavaScript, binds a JS bridge to it and attaches it
 * to the container. It then sets the chrome and page clients that the base class holds in its
 * fields.
 */
package com.lanneria.zanao.presentation;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.lanneria.zanao.R;
import com.lanneria.zanao.presentation.base.BaseWebActivity;
import com.brilaria.hybridge.view.HBBaseWebView;

import java.util.ArrayList;
import java.util.List;

import unnamed.WebViewBinder;

public class TopBarWebviewActivity extends BaseWebActivity {

  public static List<String> urlList = new ArrayList<>();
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
    // Reuses the existing view, reporting the inherited loadCount as the container level.
    if (webView == null) {
      webView =
          new HBBaseWebView(this) {
            @Override
            public int getContainerLevel() {
              return TopBarWebviewActivity.this.loadCount;
            }
          };
    }
    return webView;
  }

  @Override
  public void initViews() {}

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void initWebView() {
    // The view and bridge are created only when missing, but the view is added to the container on
    // every call.
    if (webView == null) {
      webView = createWebView();
      webView.getSettings().setJavaScriptEnabled(true);
    }

    if (jsBridge == null) {
      jsBridge = WebViewBinder.create(webView);
    }
    webContainer = findViewById(getContainerId());
    webContainer.addView(webView);
    webView.setWebChromeClient(webChromeClient);
    webView.setWebViewClient(webViewClient);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    getIntent();

    super.onCreate(savedInstanceState);
  }

  @Override
  public void onPointerCaptureChanged(boolean hasCapture) {
    super.onPointerCaptureChanged(hasCapture);
  }
}
