/*
 * Runs a test screen that hosts a hybrid web view, loads a bundled asset page and lets the user
 * enter a URL and a piece of JavaScript. A static list of past URLs is read from the "testHistory"
 * preferences in onCreate and after permission result 101, and written back in onStop. Each time a
 * page finishes loading, that list is injected into the page as clickable list items, and then the
 * JS bridge is injected. The entered URL and script are kept in the "TestWeb" preferences, which
 * onCreate reads back into the text fields.
 */
package com.lanneria.zanao.presentation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.lanneria.zanao.R;
import com.lanneria.zanao.app.AppApplication;
import com.lanneria.zanao.presentation.base.BaseWebActivity;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.brilaria.hybridge.view.HBBaseWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import unnamed.HybridEvent;
import unnamed.WebViewBinder;
import org.greenrobot.eventbus.Subscribe;

public class TestActivity extends BaseWebActivity {

  /**
   * Static, so the list outlives a single activity instance and is shared by every instance in the
   * process.
   */
  public static List<String> urlHistory = new ArrayList<>();
  public EditText urlEditText;
  public EditText jsEditText;
  public String testUrl;
  public String jsCode;
  public String logTag = "TestActivity";

  @Override
  public int getContainerId() {
    return R.id.fl_container;
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_course_webview;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onReceiveMsg(HybridEvent hybridEvent) {
    new StringBuilder().append("onReceiveMsg: ").append(hybridEvent.toString());
  }

  @Override
  public HBBaseWebView createWebView() {
    // Built only once, so initWebView and later callers all get the same view.
    if (webView == null) {
      webView =
          new HBBaseWebView(this) {
            @Override
            public int getContainerLevel() {
              // Reports the inherited loadCount as the container level.
              return TestActivity.this.loadCount;
            }
          };
    }
    return webView;
  }

  /**
   * 在注入时将url存入注入的js中
   */
  public final void injectUrlList() {
    // Builds the array literal first; for history ["a","b"] this gives var urlList = ["a","b"];
    // and entries are placed between double quotes without escaping.
    StringBuilder sb = new StringBuilder();
    int len = urlHistory.size();
    sb.append("var urlList = [");
    for (int i = 0; i < len; i++) {
      sb.append("\"").append(urlHistory.get(i)).append("\"");
      if (i != len - 1) {
        sb.append(",");
      } else {
        sb.append("];");
      }
    }
    // With an empty history the loop never runs, so the array has to be closed here, giving var
    // urlList = [];
    if (urlHistory.size() == 0) {
      sb.append("];");
    }

    // Creates one li per URL only when the page has none yet, so a later injection adds no
    // duplicates. The script uses list, input and ulDiv without declaring them, so the loaded page
    // must define them. Clicking an item copies its text into input and hides ulDiv.
    sb.append("var itemLi = document.getElementsByTagName(\"li\");")
        .append("if(itemLi.length == 0){")
        .append(
            "for(var i=0; i<urlList.length; i++){var li = document.createElement('li');li.innerHTML = urlList[i];list.appendChild(li);};")
        .append("};")
        .append("var liList =  document.getElementsByTagName(\"li\");")
        .append("for(var i = 0;i<liList.length;i++){")
        .append("liList[i].onclick = function(){")
        .append("input.value = this.innerHTML;")
        .append("ulDiv.style.visibility = \"hidden\";")
        .append("} }");
    // The javascript: prefix makes loadUrl run the script inside the current page instead of
    // navigating away.
    sb.insert(0, "javascript:");
    this.webView.loadUrl(sb.toString());
  }

  public final void loadHistory() {
    SharedPreferences sp = getSharedPreferences("testHistory", MODE_PRIVATE);
    // The stored count bounds the keys read (url0 to url(num-1)), so keys from an earlier, longer
    // save are ignored; a missing key reads as an empty string.
    int num = sp.getInt("num", 0);
    for (int i = 0; i < num; i++) {
      String unDistinctStr = sp.getString("url" + i, "");
      // Skips entries already in the list, so stored ["a","b","a"] loaded into an empty list gives
      // ["a","b"], and loading again adds nothing.
      boolean flag = true;
      for (int j = 0; j < urlHistory.size(); j++) {
        if (unDistinctStr.equals(urlHistory.get(j))) {
          flag = false;
          break;
        }
      }
      if (flag) {
        urlHistory.add(unDistinctStr);
      }
    }
  }

  public final void logIntent(Intent intent) {
    HashMap<String, String> jsonEntity = new HashMap<>();
    jsonEntity.put("key", "action");
    jsonEntity.put("value", intent.getAction());
    if (intent.getExtras() != null) {
      for (String key : intent.getExtras().keySet()) {
        // getStringExtra returns null for extras that are not Strings.
        String value = intent.getStringExtra(key);
        new StringBuilder().append("parseIntent: key = ").append(key).append(" , value = ").append(value);
      }
    }
  }

  public final void saveHistory() {
    SharedPreferences sp = getSharedPreferences("testHistory", MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    int num = urlHistory.size();
    // Writes the count along with the entries so loadHistory knows how many keys to read.
    editor.putInt("num", num);
    for (int i = 0; i < num; i++) {
      editor.putString("url" + i, urlHistory.get(i));
    }
    editor.apply();
  }

  public void goWeb(View view) {
    testUrl = urlEditText.getText().toString();
    jsCode = jsEditText.getText().toString();
    // Uses the same preference keys as onSaveButtonClick, so the next onCreate restores these
    // values into the fields.
    SharedPreferences sp = getSharedPreferences("TestWeb", MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putString("testUrl", testUrl);
    editor.putString("testJs", jsCode);
    editor.apply();
    Intent intent = new Intent(TestActivity.this, CourseTestActivity.class);
    startActivity(intent);
  }

  @RequiresApi(api = Build.VERSION_CODES.M)
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Fills the static history before the superclass onCreate runs.
    loadHistory();
    super.onCreate(savedInstanceState);

    AppApplication.getInstance()
        .initSdks(
            new AppApplication.InitCallback() {
              @Override
              public void onFinished() {}
            });
    Intent intent = getIntent();
    logIntent(intent);

    urlEditText = findViewById(R.id.editText_url);
    jsEditText = findViewById(R.id.editText_js);
    SharedPreferences sp = getSharedPreferences("TestWeb", MODE_PRIVATE);
    testUrl = sp.getString("testUrl", "");
    jsCode = sp.getString("testJs", "");
    // Fields are filled only when something was saved, so empty defaults leave the layout's
    // contents in place.
    if (!jsCode.isEmpty()) {
      jsEditText.setText(jsCode);
    }
    if (!testUrl.isEmpty()) {
      urlEditText.setText(testUrl);
    }
  }

  @Override
  public void onDestroy() {

    super.onDestroy();
    Log.e(logTag, "onDestroy: WHF");
  }

  @Override
  public void onPause() {
    super.onPause();
    if (webView == null) {
      Log.e(logTag, "onPause: WHF");
    } else {
      Log.e(logTag, "onPause: WHFsss");
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 101) {
      loadHistory();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    new StringBuilder().append(System.currentTimeMillis()).append(";");
  }

  @Override
  public void onStart() {
    super.onStart();
    new StringBuilder().append(System.currentTimeMillis()).append(";");
  }

  @Override
  public void onStop() {
    // Saves the history before the superclass stop handling runs.
    saveHistory();
    super.onStop();
  }

  @Override
  public void initViews() {}

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void initWebView() {
    if (webView == null) {
      webView = createWebView();
      webView.getSettings().setJavaScriptEnabled(true);
    }

    if (jsBridge == null) {
      jsBridge = WebViewBinder.create(webView);
    }
    // Each page finish injects the URL list first and then the bridge; onPreLoad runs only from
    // the bridge's completion callback.
    webViewClient =
        new WebViewClient() {
          @Override
          public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            injectUrlList();
            jsBridge.injectBridge(webView, () -> onFinishInject());
          }

          private void onFinishInject() {
            onPreLoad();
          }
        };
    webContainer = findViewById(getContainerId());
    webContainer.addView(webView);
    webView.setWebChromeClient(webChromeClient);
    webView.setWebViewClient(webViewClient);
    // The url field is set to the same asset page that is loaded next.
    this.url = "file:///android_asset/prod/index_2.html";
    webView.loadUrl("file:///android_asset/prod/index_2.html", new HashMap<>());
    new StringBuilder().append(System.currentTimeMillis()).append(";");
  }

  public void onInjectButtonClick(View view) {
    // Injects the script last stored in jsCode (restored in onCreate or set by the save button),
    // not the field's current text.
    jsBridge.injectJs(jsCode);
  }

  public void onSaveButtonClick(View view) {
    // Reads both fields, loads the entered URL in the existing view, then persists both values
    // under the keys onCreate reads.
    testUrl = urlEditText.getText().toString();
    jsCode = jsEditText.getText().toString();
    Toast.makeText(this, "文本已保存", Toast.LENGTH_SHORT).show();
    this.webView.loadUrl(testUrl, new HashMap<>());
    SharedPreferences sp = getSharedPreferences("TestWeb", MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putString("testUrl", testUrl);
    editor.putString("testJs", jsCode);
    editor.apply();
  }
}
