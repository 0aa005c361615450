/*
 * A test screen around a bridged web view: the user types a URL or a script, loads the URL or runs
 * the script in the page, and switches between a fixed desktop user agent and the default one.
 * initViews wires the buttons, builds the page client, creates the web view and bridge only when
 * absent, and restores the saved URL and script. After every page load the client injects the URL
 * list script and then the bridge, whose completion callback calls onPreLoad. Desktop mode starts
 * on, matching the user agent set in initViews.
 */
package com.lanneria.zanao.presentation;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanneria.zanao.R;
import com.lanneria.zanao.presentation.base.BaseWebActivity;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.brilaria.hybridge.view.HBBaseWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.WebViewBinder;

public class CourseTestActivity extends BaseWebActivity {

    /**
     * Static, so it is shared by every instance of this activity; injectUrlListScript writes each
     * entry between double quotes into the page script.
     */
    public static List<String> urlList = new ArrayList<>();
    public EditText url, js;
    public String currentUrl;
    public String jsCode;
    /**
     * Flipped by toggleDesktopMode and read by applyUserAgent.
     */
    public boolean desktopMode = true;  // 默认桌面模式

    @Override
    public void onPreLoad() {

    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_test;
    }

    @Override
    public int getContainerId() {
        // initViews adds the web view to the view with this id.
        return R.id.et;
    }

    private void loadUrlFromInput(View view) {
        String urlStr = url.getText().toString().trim();
        if (!urlStr.isEmpty()) {
            if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
                urlStr = "http://" + urlStr;
            }
            currentUrl = urlStr;
            webView.loadUrl(urlStr);
        }
    }

    private void toggleDesktopMode(View view) {
        desktopMode = !desktopMode;
        // applyUserAgent also reloads the page, so the switch shows at once.
        applyUserAgent();
    }

    // Fills the page's list with the known URLs and makes each item copy itself into the input
    public final void injectUrlListScript() {
        // Builds a script array literal whose closing "];" is added after the last entry, or by
        // the size check below when the list is empty; the list ["a","b"] gives var urlList =
        // ["a","b"]; and an empty list gives var urlList = [];.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("var urlList = [");
        for (int i = 0; i < urlList.size(); i++) {
            stringBuilder.append('"');
            stringBuilder.append(urlList.get(i));
            stringBuilder.append('"');
            if (i != urlList.size() - 1) {
                stringBuilder.append(",");
            } else {
                stringBuilder.append("];");
            }
        }
        if (urlList.size() == 0) {
            stringBuilder.append("];");
        }
        // List items are created only when the page has no li elements yet, so running this after
        // each load does not duplicate them; the script uses the page's own list, input and ulDiv
        // variables.
        stringBuilder.append("var itemLi = document.getElementsByTagName(\"li\");")
                .append("if(itemLi.length == 0){")
                .append("for(var i=0; i<urlList.length; i++){var li = document.createElement('li');li.innerHTML = urlList[i];list.appendChild(li);};")
                .append("};")
                .append("var liList =  document.getElementsByTagName(\"li\");")
                .append("for(var i = 0;i<liList.length;i++){")
                .append("liList[i].onclick = function(){")
                .append("input.value = this.innerHTML;")
                .append("ulDiv.style.visibility = \"hidden\";")
                .append("} }");
        String script = stringBuilder.toString();
        webView.loadUrl("javascript:"+script);
    }

    public final void applyUserAgent() {
        if (desktopMode) {
            String desktopUA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";
            webView.getSettings().setUserAgentString(desktopUA);
        } else {
            webView.getSettings().setUserAgentString(null);
        }
        // The reload sends the page request again with the new user agent.
        webView.reload();
    }

    public void onInjectButtonClick(View view){
        jsCode = js.getText().toString();
        // The value returned by the script is ignored.
        webView.evaluateJavascript(jsCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    @Override
    public HBBaseWebView createWebView() {
        // An existing web view is reused; the new one reports loadCount as its container level.
        if (null == webView) {
            webView = new HBBaseWebView(CourseTestActivity.this) {
                @Override
                public int getContainerLevel() {
                    return loadCount;
                }
            };
        }
        return webView;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void initViews() {

        url = findViewById(R.id.input);
        js = findViewById(R.id.input_js);



        Button go = findViewById(R.id.loadUrl);
        Button toggle = findViewById(R.id.btn_toggle_ua);

        go.setOnClickListener(this::loadUrlFromInput);
        toggle.setOnClickListener(this::toggleDesktopMode);

        // The client is built before the web view exists and is attached to it further down.
        webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                injectUrlListScript();
                // onPreLoad is reached only through the bridge's callback once injection
                // completes.
                jsBridge.inject(view, this::notifyReady);
            }

            private void notifyReady() {
                onPreLoad();
            }
        };
        // JavaScript is enabled here only for a web view created in this branch.
        if (null == webView) {
            webView = createWebView();
            webView.getSettings().setJavaScriptEnabled(true);
        }
        if (null == jsBridge) {
            jsBridge = WebViewBinder.create(webView);
        }
        webContainer = findViewById(getContainerId());
        webContainer.addView(webView);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);

        WebSettings settings = webView.getSettings();
        String desktopUA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";
        // Set without a reload because nothing is loaded yet; it matches desktopMode starting as
        // true.
        settings.setUserAgentString(desktopUA);
        // Restores the last saved URL and script into the input fields; that page is the one
        // BaseWebActivity loads.
        SharedPreferences sharedPreferences = getSharedPreferences("TestWeb",MODE_PRIVATE);
        // Both values fall back to an empty string when nothing has been saved.
        currentUrl = sharedPreferences.getString("testUrl","");
        jsCode = sharedPreferences.getString("testJs","");
        url.setText(currentUrl);
        js.setText(jsCode);
        webView.setVisibility(View.VISIBLE);
        super.url = currentUrl;
    }

}
