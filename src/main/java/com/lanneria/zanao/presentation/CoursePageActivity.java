/*
 * Hosts a web page in an embedded WebView with a URL box, back, reload, zoom and close buttons, a
 * phone/desktop user-agent toggle, a help link and a download button. onCreate copies the intent
 * extras into fields, and initWebView then builds the views, loads pageUrl and wires the
 * listeners. Each finished page gets the urlList script, has its URL copied into the URL box, and
 * reaches onPreLoad through the bridge, which runs initJs only on the start page. The download
 * button posts ext's fields to downloadUrl through postEasyRequest, a signed OkHttp POST, and
 * evaluates the returned js_code in the page.
 */
package com.lanneria.zanao.presentation;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lanneria.zanao.R;
import com.lanneria.zanao.presentation.base.BaseWebActivity;
import com.lanneria.zanao.utils.JniUtils;
import com.google.gson.Gson;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrPosition;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.brilaria.hybridge.type.WritableHBMap;
import com.brilaria.hybridge.view.HBBaseWebView;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.WebViewBinder;
import unnamed.ModuleRegistry;
import unnamed.ResponseCallback;
import unnamed.DeviceUtils;
import unnamed.DensityUtil;
import unnamed.RandomUtils;
import unnamed.CryptoUtils;
import unnamed.ToolbarSetter;
import unnamed.NetworkUtils;

public class CoursePageActivity extends BaseWebActivity {

    /**
     * Start URL from the "page_url" extra; it is loaded first and onPreLoad compares each loaded
     * URL against it after normalizing both.
     */
    public String pageUrl;
    /**
     * From the "cid" extra; when not empty it becomes the X-Sc-Alias request header, otherwise the
     * stored "comAlias" value is sent instead.
     */
    public String courseId;
    /**
     * Default phone user agent, replaced in onCreate when the "phoneUA" extra is non-empty;
     * pcUserAgent is handled the same way with "pcUA".
     */
    public String phoneUserAgent = "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36";
    public String pcUserAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";
    /**
     * Chooses which of the two user agents the WebView sends; set from uaMode in onCreate and
     * flipped by the desktop/phone toggle.
     */
    public boolean pcMode = false;
    public EditText urlEditText;

    /**
     * Endpoint the download button posts to; the response's js_code is run in the current page.
     */
    public String downloadUrl;
    // 以下为接口调用结果
    public String jsCode;
    /**
     * JSON object text from the "ext" extra; its top-level keys become the download request's
     * parameters.
     */
    public String ext = "";
    public String phoneUaFromIntent;
    public String pcUaFromIntent;
    public String uaMode;
    /**
     * CSS zoom factor written to document.body; starts at 1.0 and moves in 0.1 steps, kept between
     * 0.25 and 5.0.
     */
    public float zoomScale = 1.0f;

    /**
     * Static, so one list is shared by every instance of this activity for the life of the
     * process; injectUrlList writes it into each finished page as a JavaScript array.
     */
    public static List<String> urlList= new ArrayList<String>();

    /**
     * Script from the "initJs" extra, evaluated by onPreLoad when the loaded page matches pageUrl.
     */
    public String initJs = "";


    /**
     * Fills every field from the intent before super.onCreate, so any setup started by the base
     * class already sees the URL, mode and scripts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        getWindow().setStatusBarColor(Color.parseColor("#f8f8f8"));

        getWindow().setNavigationBarColor(Color.parseColor("#ffffff"));

        // The soft keyboard covers the page without resizing or panning the window.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

            Intent intent = getIntent();

            pageUrl = intent.getStringExtra("page_url");
            courseId=intent.getStringExtra("cid");
            downloadUrl = intent.getStringExtra("download_url");
            ext = intent.getStringExtra("ext");
            uaMode = intent.getStringExtra("uaMode");
            phoneUaFromIntent = intent.getStringExtra("phoneUA");
            pcUaFromIntent = intent.getStringExtra("pcUA");
            // A non-empty extra replaces the built-in user agent; an empty one keeps the default.
            if (!phoneUaFromIntent.isEmpty()){
                //使用了来自与intent的ua
                this.phoneUserAgent = phoneUaFromIntent;
            }
            if (!pcUaFromIntent.isEmpty()){
                this.pcUserAgent = pcUaFromIntent;
            }

            // Only "pc" selects desktop mode; "phone" and any other value both give phone mode.
            if(uaMode.equals("phone")){
                pcMode = false;
            }else if(uaMode.equals("pc")){
                pcMode = true;
            }else {
                pcMode = false;
            }
            initJs = intent.getStringExtra("initJs");
            // The same enter/exit animation pair is reused by finish and startActivity, so opening
            // and closing look alike.
            overridePendingTransition(R.anim.intent_in, R.anim.intent_out);

            super.onCreate(savedInstanceState);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    @Override
    public void initViews() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.course_page_activity;
    }

    /**
     * The view with this id receives the WebView in initWebView.
     */
    @Override
    public int getContainerId() {
        return R.id.web_container;
    }


    /**
     * Finds the toolbar views, builds the WebViewClient, creates and configures the WebView, then
     * registers the click, editor and focus listeners and optionally attaches swipe-to-close.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {

        urlEditText = findViewById(R.id.url);
        urlEditText.setText(pageUrl);

        LinearLayout pcLayout = findViewById(R.id.layout_pc);
        ImageView pcIcon = findViewById(R.id.icon_pc);
        TextView pcLabel = findViewById(R.id.txt_pc);
        // The toggle shows the mode it will switch to: in phone mode it offers the desktop icon
        // and label, in desktop mode the phone ones.
        if(!pcMode){
            pcIcon.setImageResource(R.drawable.icon_pc);
            pcLabel.setText("电脑版");
        } else {
            pcIcon.setImageResource(R.drawable.icon_phone);
            pcLabel.setText("手机版");
        }
        ImageButton closeButton = findViewById(R.id.action_close);

        LinearLayout helpLayout = findViewById(R.id.layout_help);
        Button downloadButton = findViewById(R.id.download);

        // 工具栏按钮初始化
        ImageButton backButton = findViewById(R.id.action_back);
        ImageButton reloadButton = findViewById(R.id.action_reload);
        ImageButton zoomInButton = findViewById(R.id.action_zoom_in);
        ImageButton zoomOutButton = findViewById(R.id.action_zoom_out);

        // Flips the mode, swaps icon and label to offer the other mode, then reloads the current
        // page under the new user agent.
        pcLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pcMode = !pcMode;
                if(!pcMode){
                    pcIcon.setImageResource(R.drawable.icon_pc);
                    pcLabel.setText("电脑版");
                } else {
                    pcIcon.setImageResource(R.drawable.icon_phone);
                    pcLabel.setText("手机版");
                }
                reloadWithUserAgent();
            }
        });

        webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Skips all work once the activity is finishing or the WebView is gone, because
                // the callback can arrive late.
                if (webView != null && !isFinishing()) {

                    // 将 urlList 注入到当前页面
                    injectUrlList();

                    if(urlEditText!=null){
                        urlEditText.setText(url);
                    }


                    // runPreLoad is handed to the bridge's inject call as its callback, which is
                    // how onPreLoad is reached for each finished page.
                    jsBridge.inject(view, this::runPreLoad);


                    // The WebView was made invisible before its first load, so this is what first
                    // shows the page; later loads just keep it visible.
                    if (webView != null) {
                        webView.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Every certificate error cancels the load; the branches differ only in what is logged
            // and in calling super afterwards.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书错误处理
                String url = error.getUrl();
                String hostname = "";
                
                // A URL that cannot be parsed leaves hostname empty, so it falls into the second
                // branch below.
                try {
                    URL parsedUrl = new URL(url);
                    hostname = parsedUrl.getHost();
                } catch (Exception e) {
                    Log.e("SSL_ERROR", "Failed to parse URL: " + url, e);
                }
                
                // 证书错误一律取消加载
                if (hostname.equals("hiu.edu.cn") || hostname.endsWith(".hiu.edu.cn")
                        || hostname.equals("hiu.net.cn") || hostname.endsWith(".hiu.net.cn")) {
                    // 针对 hiu.edu.cn 或 hiu.net.cn 显示警告并取消加载
                    Log.w("SSL_WARNING", "Refusing SSL certificate for trusted domain: " + hostname);
                    Log.w("SSL_WARNING", "SSL Error code: " + error.getPrimaryError());
                    // Hosts equal to or ending with the listed domains get warning logs with the
                    // primary error code, then the load is cancelled.
                    handler.cancel();
                } else {
                    // 其他域名的证书错误，显示详细信息并取消加载
                    Log.e("SSL_ERROR", "SSL certificate error for untrusted domain: " + hostname);
                    handler.cancel();
                    // Runs after cancel, so the load is already refused when the default handling
                    // runs.
                    super.onReceivedSslError(view, handler, error);
                }
            }

            // Gives the bridge's callback a target that forwards to the activity's onPreLoad.
            private void runPreLoad() {
                onPreLoad();
            }
        };

        // Creates the WebView and enables JavaScript only on the first call; later calls reuse the
        // existing view and settings.
        if (webView == null) {
            webView = createWebView();
            webView.getSettings().setJavaScriptEnabled(true);
        }

        // The user agent is set before the first loadUrl, so even the first request already uses
        // the chosen mode.
        if(pcMode){
            webView.getSettings().setUserAgentString(pcUserAgent);
        } else {
            webView.getSettings().setUserAgentString(phoneUserAgent);
        }

        webView.loadUrl(pageUrl, new HashMap<>());

        // Binds the bridge once; onPageFinished calls jsBridge.inject for every page.
        if (jsBridge == null) {
            jsBridge = WebViewBinder.bind(webView);
        }

        // Hidden until onPageFinished, so nothing is shown before the first page has loaded.
        webView.setVisibility(View.INVISIBLE);

        webContainer = findViewById(getContainerId());
        webContainer.setBackgroundColor(Color.parseColor("#f9f9f9"));
        webContainer.addView(webView);


        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);

// 设置 EditText 的回车键事件监听器
        urlEditText.setOnEditorActionListener((view, actionId, event) -> {
            // 判断是否是回车键（Enter）被按下
            if (actionId == EditorInfo.IME_ACTION_GO) {
                // 用户按下回车键，执行我们需要的操作
                loadEnteredUrl();

                // Returning true consumes the Go action; other editor actions return false and get
                // their default handling.
                return true; // 表示事件已处理
            }
            return false; // 如果不是回车事件，返回 false
        });

        // Losing focus also loads the box's text, so an edit takes effect without Go; it reloads
        // the text even when unchanged.
        urlEditText.setOnFocusChangeListener((view,hasFocus) ->{
            if (!hasFocus){
                loadEnteredUrl();
            }
        });

        //closeButton
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the overridden finish, so the closing animation plays.
                finish();
            }
        });

        // 返回按钮点击事件
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no history this does nothing; only the close button leaves the activity.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        // 刷新按钮点击事件
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads with whatever user agent is currently set, unlike the toggle, which sets
                // one first.
                webView.reload();
            }
        });

        // 放大按钮点击事件
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomIn();
            }
        });

        // 缩小按钮点击事件
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomOut();
            }
        });

        // Opens the help page described in openHelpDocument.
        helpLayout.setOnClickListener(this::openHelpDocument);

        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A TreeMap keeps the parameters sorted by key, matching the SortedMap that
                // postEasyRequest signs.
                SortedMap<String, Object> params = new TreeMap<>();
                try {
                    // If ext is not valid JSON the exception is printed, params stays empty and
                    // the request is still sent.
                    JSONObject jsonObject = new JSONObject(ext);
                    Iterator<String> keysIterator = jsonObject.keys();

                    while(keysIterator.hasNext()) {
                        String key = keysIterator.next();
                        params.put(key,jsonObject.get(key));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Uses 30-second timeouts; the onFailure callback is empty, so a failed request
                // changes nothing on screen.
                postEasyRequest(downloadUrl, params, 30, new ResponseCallback() {
                    @Override
                    public void onFailure(Map<String, Object> data) {
                    }

                    @Override
                    public void onSuccess(Map<String, Object> data) {
                        // data["data"] holds the response body text; errno 0 means success,
                        // anything else shows errmsg in a toast.
                        try {
                        JSONObject responseJson = new JSONObject((String) data.get("data"));

                        if(responseJson.getInt("errno")==0){
                            JSONObject innerData = responseJson.getJSONObject("data");
                            // Stored in a field so the Runnable below can read it; OkHttp calls
                            // this from a background thread, hence runOnUiThread for the WebView.
                            jsCode= innerData.getString("js_code");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread, since the activity may have
                                    // finished while the request was running.
                                    if (webView != null && !isFinishing()) {
                                        webView.evaluateJavascript(jsCode, new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A response without errmsg throws here, and that
                                        // exception is only printed.
                                        Toast.makeText(CoursePageActivity.this,responseJson.getString("errmsg"), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        } catch (JSONException e) {
                            // A body that is not JSON, or a success response without data.js_code,
                            // ends here and is only printed.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // Swipe-to-close is on unless "slide_able" is false: horizontal, 2400 velocity threshold,
        // 32 dp edge touch area, 0.25 sensitivity.
        slideAble = getIntent().getBooleanExtra("slide_able", true);
        if (slideAble){
            Slidr.attach(this, new SlidrConfig.Builder().position(SlidrPosition.HORIZONTAL)
                    .velocityThreshold(2400)
                    .touchSize(DensityUtil.dpToPx(32.0f))
                    .sensitivity(0.25f).build());
        }
    }

    /**
     * Builds and runs a script that defines urlList, fills an empty page list with li items, and
     * makes every li copy its text into the page's input and hide ulDiv. list, input and ulDiv are
     * page globals used by name. With ["a","b"] it starts: var urlList = ["a","b"];
     */
    public final void injectUrlList() {
        // 使用 StringBuilder 构建 JavaScript 代码
        StringBuilder appendUrlList = new StringBuilder();

        // 定义 urls 数组
        appendUrlList.append("var urlList = [");
        // Each entry is wrapped in double quotes, commas go between entries, and "];" closes the
        // array after the last one.
        for (int i = 0; i < urlList.size(); i++) {
            appendUrlList.append('\"');
            appendUrlList.append(urlList.get(i));
            appendUrlList.append('\"');
            if (i != urlList.size() - 1) {
                appendUrlList.append(",");
            } else {
                appendUrlList.append("];");
            }
        }

        // 如果 urlList 为空，确保生成一个空数组
        if (urlList.size() == 0) {
            // An empty list skips the loop, so the array is closed here, giving var urlList = [];
            appendUrlList.append("];");
        }

        // 定义默认列表项
        appendUrlList.append("var itemLi = document.getElementsByTagName(\"li\");");
        // Items are added only when the page has no li elements yet, so existing lists are left
        // alone.
        appendUrlList.append("if(itemLi.length == 0){");
        appendUrlList.append("for(var i=0; i<urlList.length; i++){var li = document.createElement('li');");
        appendUrlList.append("li.innerHTML = urlList[i];list.appendChild(li);");
        appendUrlList.append("};");
        appendUrlList.append("};");

        // 为每个列表项添加点击事件监听器
        appendUrlList.append("var liList =  document.getElementsByTagName(\"li\");");
        // The click handler goes on every li, including ones the page already had.
        appendUrlList.append("for(var i = 0;i<liList.length;i++){");
        appendUrlList.append("liList[i].onclick = function(){");
        appendUrlList.append("input.value = this.innerHTML;");
        appendUrlList.append("ulDiv.style.visibility = \"hidden\";");
        appendUrlList.append("} }");

        // 执行生成的 JavaScript 代码
        if (webView != null && !isFinishing()) {
            // Loading a javascript: URL runs the script in the current page without navigating
            // away.
            webView.loadUrl("javascript:" + appendUrlList);
        }
    }
    @Override
    public void finish() {
        super.finish();
        // Applies the closing animation after each finish, including the close button's.
        overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every launch from here gets the same animation, including the help page's.
        overridePendingTransition(R.anim.intent_in, R.anim.intent_out);
    }

    // 应用缩放
    public final void applyZoom() {
        // Rewrites the body's CSS zoom; at the starting scale this runs document.body.style.zoom =
        // '1.0'; Only zoomIn and zoomOut call this, so a newly loaded page is not zoomed again.
        if (webView != null && !isFinishing()) {
            String js = "document.body.style.zoom = '" + zoomScale + "';";
            webView.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // 缩放完成回调
                }
            });
        }
    }

    /**
     * POSTs params as JSON with client, device, version, time, nonce, token and alias headers plus
     * an X-Sc-Ah signature, using one timeout for connect, read and write. A response with a body
     * goes to onSuccess as status_code, header and data, even for HTTP error codes, so callers
     * must check status_code. Failures reach onFailure with status_code and error_message.
     */
    public void postEasyRequest(String url, SortedMap<String, Object> params, int timeout, final ResponseCallback callback) {
        final HashMap<String, Object> result = new HashMap<String, Object>();

        // When offline, fails at once with 710 and calls onFailure on the caller's thread, before
        // any request is built.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            result.put("status_code", 710);
            result.put("error_message", "网络异常，请检查网络连接状况");
            callback.onFailure(result);
            return;
        }
        Request.Builder builder = new Request.Builder();

        String td = "";
        String nd = "";
        // An exception while adding headers is printed and the request goes ahead with only the
        // headers added so far; td and nd may then still be empty.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            builder.addHeader("X-Sc-Client", "app");
            builder.addHeader("X-Sc-Device", DeviceUtils.getDeviceId(this));
            builder.addHeader("X-Sc-Platform", "android");
            builder.addHeader("X-Sc-Hb-V", String.valueOf(ModuleRegistry.getInstance().getVersion()));
            builder.addHeader("X-Sc-Nt-V", String.valueOf(packageInfo.versionCode));
            builder.addHeader("X-Sc-Version", packageInfo.versionName);
            // td is Unix time in seconds and nd is 10 random characters; both are also signed
            // below, so X-Sc-Ah covers these two header values.
            td = String.valueOf(System.currentTimeMillis() / 1000);
            nd = RandomUtils.randomString(10);
            builder.addHeader("X-Sc-Td", td);
            builder.addHeader("X-Sc-Nd", nd);
            SharedPreferences sharedPref = getSharedPreferences("storage", Context.MODE_PRIVATE);
            String token = sharedPref.getString("userToken", "");
            builder.addHeader("X-Sc-Token", token);
            // The course id wins; otherwise the stored "comAlias" is sent, or an empty string if
            // none is stored.
            if (!TextUtils.isEmpty(courseId)) {
                builder.addHeader("X-Sc-Alias", courseId);
            } else {
                String alias = sharedPref.getString("comAlias", "");
                builder.addHeader("X-Sc-Alias", alias);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The signed map adds timestamp__ and randnum__ to every param, and a param with either
        // key replaces it. Example: {b, a} is signed in key order a, b, randnum__, timestamp__.
        SortedMap<String, Object> signParamsMap = new TreeMap<String, Object>();
        signParamsMap.put("timestamp__", td);
        signParamsMap.put("randnum__", nd);
        if (params != null) {
            for (String key : params.keySet()) {
                signParamsMap.put(key, params.get(key));
            }
        }
        String ah = CryptoUtils.sign(signParamsMap);

        // A zero or negative timeout falls back to 30 seconds.
        if (timeout <= 0) {
            timeout = 30;
        }

        builder.addHeader("X-Sc-Ah", ah);

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        // Only params are serialized, so timestamp__ and randnum__ travel in headers, not in the
        // body; Gson writes null params as "null".
        String jsonParam = new Gson().toJson(params);
        RequestBody body = RequestBody.create(mediaType, jsonParam);
        builder.url(url).post(body);

        // A new client is built for each call so that it can carry this call's timeouts.
        OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
        OkHttpClient client = clientBuilder.connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS).build();
        try {
            Request request = builder.build();
            // enqueue returns at once; onResponse and onFailure run later on an OkHttp background
            // thread.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // OkHttp's toMultimap lowercases header names, which is why "x-sc-encrypt" is
                    // looked up in lower case.
                    Map<String, List<String>> headerMap = response.headers().toMultimap();
                    WritableHBMap.Create responseHeaders = new WritableHBMap.Create();
                    for (String headerKey : headerMap.keySet()) {
                        // List.toString gives "[v]", and cutting the first and last character
                        // keeps the value: [1] becomes 1, and two values become "a, b".
                        String value = headerMap.get(headerKey).toString();
                        responseHeaders.putString(headerKey, value.substring(1, value.length() - 1));
                    }

                    // A missing header counts as "", so the body is used as received.
                    String encrypt = responseHeaders.getString("x-sc-encrypt");
                    if (encrypt == null) {
                        encrypt = "";
                    }
                    // Any HTTP status code, 4xx and 5xx included, is reported through onSuccess.
                    result.put("status_code", response.code());
                    result.put("header", responseHeaders);
                    ResponseBody responseBody = response.body();
                    // With no body, neither onSuccess nor onFailure is called.
                    if (responseBody != null) {
                        String data = responseBody.string();
                        if (encrypt.equals("1")) {
                            // With x-sc-encrypt "1", '/' and '+' are turned into '_' and '-'
                            // before JniUtils.decrypt gets the text.
                            data = JniUtils.decrypt(data.replace("/", "_").replace("+", "-"));
                        }
                        result.put("data", data);
                        callback.onSuccess(result);
                    }
                }

                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // Network errors are mapped to codes: timeout 720, unknown host 730, anything
                    // else 700.
                    if (e instanceof SocketTimeoutException) {
                        result.put("status_code", 720);
                        result.put("error_message", e.getMessage());
                    } else if (e instanceof UnknownHostException) {
                        result.put("status_code", 730);
                        result.put("error_message", e.getMessage());
                    } else {
                        result.put("status_code", 700);
                        result.put("error_message", e.getMessage());
                    }
                    callback.onFailure(result);
                }
            });
        } catch (Exception ex) {
            // Only exceptions from building or enqueuing the request reach here, with their own
            // codes: -1002 timeout, -1001 unknown host, -1003 connect, 700 otherwise.
            if (ex instanceof SocketTimeoutException) {
                result.put("status_code", -1002);
                result.put("error_message", ex.getMessage());
            } else if (ex instanceof UnknownHostException) {
                result.put("status_code", -1001);
                result.put("error_message", ex.getMessage());
            } else if (ex instanceof ConnectException) {
                result.put("status_code", -1003);
                result.put("error_message", ex.getMessage());
            } else {
                result.put("status_code", 700);
                result.put("error_message", ex.getMessage());
            }
            callback.onFailure(result);
        }
    }


    public final void loadEnteredUrl(){
        String url = urlEditText.getText().toString();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        // 确保 WebView 加载新的 URL
        webView.loadUrl(url);

        // 在输入结束后收起键盘
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, so hiding the keyboard is skipped in that case.
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
        }
    }

    public final String normalizeUrl(String url) {
        if (url == null) return "";
        
        // 去除首尾空白字符
        url = url.trim();
        
        // 如果URL以斜杠结尾，去除末尾的斜杠
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        
        // 去除URL参数和锚点
        int queryIndex = url.indexOf('?');
        // Greater than zero, so a '?' or '#' in the first position leaves the string unchanged.
        if (queryIndex > 0) {
            url = url.substring(0, queryIndex);
        }
        
        int anchorIndex = url.indexOf('#');
        if (anchorIndex > 0) {
            url = url.substring(0, anchorIndex);
        }
        
        return url;
    }

    /**
     * Runs initJs on every load of the start page, reloads and back navigation included, but not
     * on other pages; it is posted to the UI thread, where WebView calls are made.
     */
    @Override
    public void onPreLoad() {
        String currentUrl = normalizeUrl(webView.getUrl());  // 标准化当前URL
        String normalizedPageUrl = normalizeUrl(pageUrl);    // 标准化pageUrl

        // 检查初始JS
        if (currentUrl.equals(normalizedPageUrl)) {
            if (initJs != null && !initJs.isEmpty()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null && !isFinishing()) {
                            webView.evaluateJavascript(initJs, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String result) {
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    @Override
    public HBBaseWebView createWebView() {
        // Returns one shared instance, created on first use, whose container level is the
        // inherited loadCount.
        if (webView == null) {
            webView = new HBBaseWebView(this) {
                @Override
                public int getContainerLevel() {
                    return loadCount;
                }
            };
        }
        return webView;
    }

    /**
     * Applies the user agent for the current mode and reloads whatever page is shown, not pageUrl.
     */
    public final void reloadWithUserAgent() {
        if(pcMode){
            webView.getSettings().setUserAgentString(pcUserAgent);
        }else{
            webView.getSettings().setUserAgentString(phoneUserAgent);
        }
        webView.reload();
    }

    // 放大功能
    public final void zoomIn() {
        // Adds 0.1 to the scale; a step above 5.0 is refused and the scale stays unchanged.
        if (webView != null) {
            float newScale = zoomScale + 0.1f;
            if (newScale <= 5.0f) {
                zoomScale = newScale;
                applyZoom();
            }
        }
    }

    // 缩小功能
    public final void zoomOut() {
        if (webView != null) {
            // From 1.0, seven steps reach about 0.3; the next would give about 0.2, below 0.25, so
            // it is refused.
            float newScale = zoomScale - 0.1f;
            if (newScale >= 0.25f) {
                zoomScale = newScale;
                applyZoom();
            }
        }
    }

    /**
     * 打开帮助文档
     */
    private void openHelpDocument(View view) {
        // 获取帮助文档URL
        String helpUrl = getIntent().getStringExtra("help_url");
        
        // 创建配置
        WritableHBMap map = new WritableHBMap.Create();
        // Toolbar settings for the help page, saved in ToolbarSetter under a key made from the
        // current time in milliseconds.
        map.putString("backgroundColor", "#ffffff");
        map.putString("leftText", "返回");
        map.putString("leftIcon", "back");
        map.putDouble("textSize", 50f);
        map.putDouble("titleSize", 60f);
        map.putString("title", "课表导入帮助文档");
        map.putString("titleColor", "#000000");
        map.putString("leftTextColor", "#777777");
        map.putString("leftTextHoverColor", "");
        map.putDouble("iconSize", 65f);
        map.putString("iconColor", "#000000");
        
        // 启动LBYActivity
        String key = String.valueOf(System.currentTimeMillis());
        ToolbarSetter.putConfig(key, map);
        
        // The "help_url" extra becomes the page URL, and the same key is passed as "key" together
        // with the page's display and refresh flags.
        Intent intent = new Intent(CoursePageActivity.this, LBYActivity.class);
        intent.putExtra("url", helpUrl);
        intent.putExtra("key", key);
        intent.putExtra("scroll_refresh", true);
        intent.putExtra("is_customRefreshBgImg", true);
        intent.putExtra("pull_able", true);
        intent.putExtra("slide_able", true);
        intent.putExtra("scroll_bar_enable", true);
        intent.putExtra("overrideNightMode", 0);
        intent.putExtra("container_level", 0);
        intent.putExtra("is_fade", false);
        intent.putExtra("keep_alive", false);
        startActivity(intent);
    }

}
