/*
 * Gives web pages a set of native operations, each marked @ExposedMethod: opening, replacing and
 * closing pages; configuring home tabs, top bars, menus and tab badges; pull-to-refresh and the
 * refresh background; day/night mode; toasts, vibration, launcher badges and the app-store page.
 * Every method reads its arguments from a ReadableHBMap and casts getContext() to the host it
 * needs: LBYActivity for a standalone page, eHomeActivity plus a pageName for a home tab, and
 * BaseWebActivity or BaseActivity for shared behaviour. The asynchronous forms answer through a
 * Responder built from the same params, while the Sync variants return the result directly or drop
 * it. navigateTo and redirectTo both launch through the private jumpTo. State is shared through
 * AppApplication singleton fields, the "storage" and "night" preferences, the static TabBarConfig
 * and ToolbarSetter stores, and the default EventBus.
 */
package com.lanneria.zanao.modules;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatDelegate;

import com.lanneria.zanao.app.AppApplication;
import com.lanneria.zanao.entity.serializable.SerializableData;
import com.lanneria.zanao.presentation.LBYActivity;
import com.lanneria.zanao.presentation.base.BaseActivity;
import com.lanneria.zanao.presentation.base.BaseWebActivity;
import com.lanneria.zanao.presentation.eGuideActivity;
import com.lanneria.zanao.presentation.home.eHomeActivity;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebSettingsExtension;
import com.brilaria.hybridge.type.WritableHBMap;

import java.io.File;
import java.util.List;

import unnamed.ContainerLevelHost;
import unnamed.BridgeArray;
import unnamed.JsCallback;
import unnamed.ReadableHBMap;
import unnamed.TabBadgeChangedEvent;
import unnamed.TabBarConfig;
import unnamed.ExposedMethod;
import unnamed.BridgeLevel;
import unnamed.HomeDestroyEvent;
import unnamed.TopBarBadges;
import unnamed.ToolbarSetter;
import org.greenrobot.eventbus.EventBus;

/**
 * 初始化、页面、状态...等接口
 */
public class InterfaceModule extends BaseModule {

    /**
     * Finds the class name of this app's launcher activity. It asks the package manager for
     * MAIN/LAUNCHER activities limited to this package and returns the first result whose
     * application package equals the app's own, ignoring case. Returns an empty string when
     * nothing matches; setBadgeNumber uses that empty value to skip one broadcast and sends it
     * unchanged in another branch.
     */
    private String getLauncherClassName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return "";
    }

    /**
     * Builds and launches the page intent shared by navigateTo and redirectTo. It resolves the
     * container level, marks whether the url is a native-package path, decides whether a new task
     * is needed, writes every display flag as an extra, copies the data map and starts the
     * activity. The callers put is_fade, overrideNightMode and the top-bar key on the intent
     * before calling, so those extras travel with the same launch.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void jumpTo(String url, int containerLevel, Intent intent, Boolean scrollRefresh, Boolean isFade,
                       Boolean isCustomRefreshBgImg, Boolean pullAble, Boolean viewSlide, Boolean scrollBarEnable,
                       ReadableHBMap map, boolean keepAlive) {
        // 如果当前是 0 级页面,那么 container_level 可为当前级数
        if (containerLevel == 0 && getWebView() != null) {
            // A level of 0 from the page means "use the current level": the hosting web view
            // reports its own level, so a page at level 2 that passes 0 opens the new page with
            // container_level 2. With no web view the 0 is kept. The cast requires the web view to
            // implement ContainerLevelHost.
            containerLevel = ((ContainerLevelHost) getWebView()).getContainerLevel();
        }
        // is_native is written only for these three host types; from any other host the extra is
        // absent. Example: "/pages/a" gives true and "pages/a" gives false. A null url throws at
        // startsWith when the host is one of these types.
        if (getContext() instanceof BaseWebActivity || getContext() instanceof eHomeActivity || getContext() instanceof eGuideActivity) {
            boolean isNative = url.startsWith("/");  // 如果以 / 开头,就读原生包,否则读 CDN url
            intent.putExtra("is_native", isNative);
        }
        // A new task is requested when the page asked for keepAlive, or when the current
        // LBYActivity reports it is not attached to a task; in every other case the page opens in
        // the current task.
        if (keepAlive || (getContext() instanceof LBYActivity && !((LBYActivity) getContext()).isAttachedToTask()))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        intent.putExtra("container_level", containerLevel);   // 当前webview的级别
        intent.putExtra("scroll_refresh", scrollRefresh);
        intent.putExtra("is_customRefreshBgImg", isCustomRefreshBgImg);
        intent.putExtra("pull_able", pullAble);
        intent.putExtra("slide_able", viewSlide);
        intent.putExtra("scroll_bar_enable", scrollBarEnable);
        // The data map is always put under previous_data as SerializableData. This happens even
        // when the caller sent no data.
        SerializableData serializable = new SerializableData();
        // Each key is copied with its raw value. A null map is swapped for an empty set so the
        // loop runs zero times instead of throwing.
        for (String key : map == null ? new java.util.HashSet<String>() : map.keySet()) {
            serializable.putValue(key, map.get(key));
        }
        intent.putExtra("previous_data", serializable);
        // eGuideActivity is tested first, so it uses its own fade starter even if it is also a
        // BaseActivity. BaseActivity hosts also get setFade so the host keeps the fade choice. Any
        // other context falls back to a plain startActivity that ignores isFade.
        if (getContext() instanceof eGuideActivity) {
            ((eGuideActivity) getContext()).startActivityWithFade(intent, isFade);
        } else if (getContext() instanceof BaseActivity) {
            ((BaseActivity) getContext()).startActivityWithFade(intent, isFade);
            ((BaseActivity) getContext()).setFade(isFade);
        } else {
            getContext().startActivity(intent);
        }
    }

    /**
     * 显示并返回当前 webview 的级别
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void checkLevel(ReadableHBMap params) {
        // Reads the level from the web view returned by createWebView on the hosting
        // BaseWebActivity, shows it in a short toast and replies with a map holding "level". On a
        // host that is not a BaseWebActivity the cast throws before any reply.
        int level = ((BaseWebActivity) getContext()).createWebView().getContainerLevel();
        Toast.makeText(getContext(), "level: " + level, Toast.LENGTH_SHORT).show();
        Responder responder = new Responder(params);
        WritableHBMap result = new WritableHBMap.Create();
        result.putInt("level", level);
        responder.onSuccess(result);
    }

    /**
     * 判断当前页面
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void isHomePage(ReadableHBMap params) {
        // Replies true only when the host is eHomeActivity; every other host, LBYActivity
        // included, gives false. The Sync form returns the same test directly.
        Responder responder = new Responder(params);
        boolean result = getContext() instanceof eHomeActivity;
        responder.onSuccess(result);
    }

    /**
     * 同步接口，判断当前页面
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public boolean isHomePageSync() {
        return getContext() instanceof eHomeActivity;
    }

    /**
     * 新窗口模式打开 h5 页面
     *
     * @param params url 相对路径或 CDN路径
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void navigateTo(ReadableHBMap params) {
        // Collects the page options and forwards them to jumpTo. isSlideAble is read as a boxed
        // value so an absent key can be told apart from false, and absent means true. The other
        // booleans use getBoolean and take whatever it yields for a missing key.
        Responder responder = new Responder(params);
        Intent intent = new Intent(getContext(), LBYActivity.class);
        String url = params.getString("url");
        boolean isCustomRefreshBgImg = params.getBoolean("isCustomRefreshBgImg");
        boolean pullAble = params.getBoolean("isPullAble");
        boolean scrollBarEnable = params.getBoolean("scrollBarVisible");
        Boolean viewSlide = (Boolean) params.get("isSlideAble");
        if (viewSlide == null) {
            viewSlide = true;
        }
        boolean scrollRefresh = params.getBoolean("scrollRefresh");
        int containerLevel = params.getInt("level");
        ReadableHBMap topBar = params.getMap("topBar");
        ReadableHBMap map = params.getMap("data");
        boolean isFade = params.getBoolean("isFade");
        boolean keepAlive = params.getBoolean("keepAlive");
        // -1 marks "not given": with nightMode absent no overrideNightMode extra is written, and
        // with nightMode 2 the extra carries 2.
        int overrideNightMode = params.getInt("nightMode", -1);
        intent.putExtra("is_fade", isFade);
        if (overrideNightMode != -1) {
            intent.putExtra("overrideNightMode", overrideNightMode);
        }
        if (topBar != null && !topBar.isEmpty()) {
            // The top-bar config is parked in ToolbarSetter under the current time in
            // milliseconds, and only that id travels in the intent as "key". An absent or empty
            // topBar leaves no key extra.
            String id = String.valueOf(System.currentTimeMillis());
            ToolbarSetter.putConfig(id, topBar);
            intent.putExtra("key", id);
        }
        jumpTo(url, containerLevel, intent, scrollRefresh, isFade, isCustomRefreshBgImg, pullAble, viewSlide, scrollBarEnable, map, keepAlive);
        // Success is sent once the intent has been handed to jumpTo, not when the new page has
        // loaded.
        responder.onSuccess();
    }

    /**
     * 重定向到一个新 h5 页面
     *
     * @param params url 相对路径或 CDN 路径
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void redirectTo(ReadableHBMap params) {
        // Uses the same option parsing and launch as navigateTo, but the current page is closed
        // afterwards, so the new page takes its place instead of stacking on top.
        Responder responder = new Responder(params);
        Intent intent = new Intent(getContext(), LBYActivity.class);
        String url = params.getString("url");
        boolean isCustomRefreshBgImg = params.getBoolean("isCustomRefreshBgImg");
        boolean scrollRefresh = params.getBoolean("scrollRefresh");
        boolean scrollBarEnable = params.getBoolean("scrollBarVisible");
        boolean pullAble = params.getBoolean("isPullAble");
        Boolean viewSlide = (Boolean) params.get("isSlideAble");
        if (viewSlide == null) {
            viewSlide = true;
        }
        int containerLevel = params.getInt("level");
        ReadableHBMap topbar = params.getMap("topBar");
        ReadableHBMap map = params.getMap("data");
        boolean isFade = params.getBoolean("isFade");
        boolean keepAlive = params.getBoolean("keepAlive");
        int overrideNightMode = params.getInt("nightMode", -1);
        intent.putExtra("is_fade", isFade);
        if (overrideNightMode != -1) {
            intent.putExtra("overrideNightMode", overrideNightMode);
        }
        if (topbar != null && !topbar.isEmpty()) {
            String id = String.valueOf(System.currentTimeMillis());
            ToolbarSetter.putConfig(id, topbar);
            intent.putExtra("key", id);
        }
        jumpTo(url, containerLevel, intent, scrollRefresh, isFade, isCustomRefreshBgImg, pullAble, viewSlide, scrollBarEnable, map, keepAlive);
        // The new activity is started and the reply sent before finishWithAnimation closes this
        // host. For a host that is not a BaseActivity the cast throws only after the new page has
        // already started.
        responder.onSuccess();
        ((BaseActivity) getContext()).finishWithAnimation(false);
    }

    /**
     * 显示底部面板：有 url 时在面板中加载该页面，否则只展示顶部栏
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void motionShow(ReadableHBMap params) {
        // Opens the bottom panel on the host. A non-null url loads that page in the panel, and a
        // null url shows only the top bar; topBar, topBarCallback and the three flags are passed
        // as read. Hosts other than LBYActivity and eHomeActivity get a failure and nothing is
        // shown.
        Responder responder = new Responder(params);
        String url = params.getString("url");
        ReadableHBMap topBar = params.getMap("topBar");
        ReadableHBMap callback = params.getMap("topBarCallback");
        boolean slideAble = params.getBoolean("slideAble");
        boolean pullAble = params.getBoolean("pullAble");
        boolean isLoadTop = params.getBoolean("isLoadTop");
        if (getContext() instanceof LBYActivity) {
            if (url != null) {
                ((LBYActivity) getContext()).showMotionWithUrl(url, topBar, slideAble, pullAble, isLoadTop, callback);
            } else {
                ((LBYActivity) getContext()).showMotionTopOnly(topBar, slideAble, pullAble, isLoadTop, callback);
            }
        } else if (getContext() instanceof eHomeActivity) {
            if (url != null) {
                ((eHomeActivity) getContext()).showMotionUrl(url, topBar, slideAble, pullAble, isLoadTop, callback);
            } else {
                ((eHomeActivity) getContext()).showMotionTopBar(topBar, slideAble, pullAble, isLoadTop, callback);
            }
        } else {
            responder.onFail();
            return;
        }
        responder.onSuccess();
    }

    /**
     * 返回到前一个 webview 页面
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void navigateBack() {
        ((Activity) getContext()).finish();
    }

    /**
     * 关闭应用
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void exitApp() {
        // Ends the process with status 0; the page gets no reply.
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 发送主页销毁事件
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void homeDestroy(ReadableHBMap params) {
        // Posts a fresh HomeDestroyEvent on the default EventBus for its subscribers. Any
        // exception that escapes the post goes back to the page as its string form. The Sync
        // variant below only prints the stack trace.
        Responder responder = new Responder(params);
        try {
            HomeDestroyEvent event = new HomeDestroyEvent();
            EventBus.getDefault().post(event);
            responder.onSuccess();
        } catch (Exception e) {
            responder.onFail(e.toString());
        }
    }

    /**
     * 发送主页销毁事件，无返回
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void homeDestroySync() {
        try {
            HomeDestroyEvent event = new HomeDestroyEvent();
            EventBus.getDefault().post(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 切换主页 Switch Tab
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void switchTab(ReadableHBMap params) {
        // Only works once TabBarConfig reports ready; before that the page gets a failure and
        // nothing opens. When ready it opens eHomeActivity, adds url only when one was given, and
        // finishes the current activity after its transition.
        Responder responder = new Responder(params);
        if (TabBarConfig.isReady()) {
            boolean isFade = params.getBoolean("isFade");
            String url = params.getString("url");
            Intent intent = new Intent(getContext(), eHomeActivity.class);
            // When no home activity is active, NEW_TASK and CLEAR_TASK make the home page the root
            // of a fresh task and drop the activities below it. When one is active the intent
            // carries no flags and the existing task is kept.
            if (!eHomeActivity.isActive) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            if (url != null) {
                intent.putExtra("url", url);
            }
            // From the guide page a plain startActivity is used and isFade is ignored. Every other
            // host is cast to BaseActivity for the fade start, so a host of another type throws
            // here.
            if (getContext() instanceof eGuideActivity) {
                getContext().startActivity(intent);
            } else {
                ((BaseActivity) getContext()).startActivityWithFade(intent, isFade);
            }
            ((Activity) getContext()).finishAfterTransition();
            responder.onSuccess();
        } else {
            responder.onFail("主页还未被创建");
        }
    }

    /**
     * Toast 提醒
     *
     * @param params duration: 0: Toast.LENGTH_SHORT; 1: Toast.LENGTH_LONG
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void toast(ReadableHBMap params) {
        String text = params.getString("text");
        // duration is a boolean on the wire. true maps to Toast.LENGTH_LONG, and false or
        // missing maps to Toast.LENGTH_SHORT.
        int duration = params.getBoolean("duration") ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Toast.makeText(getContext(), text, duration).show();
    }

    /**
     * 获取当前页面的路径
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void getCurrentUrl(ReadableHBMap params) {
        // Only BaseWebActivity hosts can answer, reading the url from the web view returned by
        // createWebView. Other hosts get a "wrong container type" failure; the Sync form returns
        // an empty string instead.
        Responder responder = new Responder(params);
        Context context = getContext();
        if (context instanceof BaseWebActivity) {
            responder.onSuccess(((BaseWebActivity) context).createWebView().getUrl());
        } else {
            responder.onFail("容器类型不正确");
        }
    }

    /**
     * 同步接口，获取当前页面的路径
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public String getCurrentUrlSync() {
        Context context = getContext();
        if (context instanceof BaseWebActivity) {
            return ((BaseWebActivity) context).createWebView().getUrl();
        } else {
            return "";
        }
    }

    /**
     * 获取当前 tab 信息
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void getCurrentTabInfo(ReadableHBMap params) {
        // Works only on the home page. The try block turns any exception from the tab getters into
        // a failure that carries its message.
        Responder responder = new Responder(params);
        try {
            if (!(getContext() instanceof eHomeActivity)) {
                responder.onFail("该接口仅作用于主页");
                return;
            }
            eHomeActivity context = (eHomeActivity) getContext();
            String pageType = context.getCurrentTabType();
            String pageName = context.getCurrentTabKey();
            int tabIndex = context.getCurrentTabIndex();
            // A tab counts as missing only when both type and name are null; if just one is null
            // it is sent as an empty string. A negative index is reported as -1, so -3 becomes -1,
            // while 0 and above pass unchanged.
            if (pageType == null && pageName == null) {
                responder.onFail("当前无有效 tab");
                return;
            }
            WritableHBMap result = new WritableHBMap.Create();
            result.putString("pageType", pageType == null ? "" : pageType);
            result.putString("pageName", pageName == null ? "" : pageName);
            result.putInt("tabIndex", tabIndex < 0 ? -1 : tabIndex);
            responder.onSuccess(result);
        } catch (Exception e) {
            responder.onFail("获取 tab 信息失败: " + e.getMessage());
        }
    }

    /**
     * 获取当前刷新背景的文件名
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void getCurRefreshBgImage(ReadableHBMap params) {
        // Replies with just the file name of the stored background path. Splitting on "/" and
        // taking the last piece turns ".../download/bg.png" into "bg.png"; an empty path replies
        // "" without splitting.
        Responder responder = new Responder(params);
        if (AppApplication.getInstance().refreshBgPath.isEmpty())
            responder.onSuccess("");
        else
            responder.onSuccess(AppApplication.getInstance().refreshBgPath.split("/")[AppApplication.getInstance().refreshBgPath.split("/").length - 1]);
    }

    /**
     * 同步接口，获取当前刷新背景的文件名
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public String getCurRefreshBgImageSync() {
        String path = AppApplication.getInstance().refreshBgPath;
        // lastIndexOf gives -1 when there is no slash, so +1 yields index 0 and the whole string
        // comes back. An empty path therefore also returns "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * 设置刷新背景文件
     *
     * @param params filename: 文件名, 设置为空字符串则表示取消设置
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setRefreshBgImage(ReadableHBMap params) {
        // Works only inside the app's files/download directory, and if that directory is missing
        // every request fails. A null fileName fails, an empty fileName clears the background, and
        // any other name must match a file in that directory. The full path goes into
        // AppApplication.refreshBgPath, while the "refreshBg" entry in the "storage" preferences
        // keeps only the file name.
        Responder responder = new Responder(params);
        String filepath = getContext().getFilesDir().getPath() + File.separator + "download" + File.separator;
        if (new File(filepath).exists()) {
            String filename = params.getString("fileName");
            if (filename == null) {
                responder.onFail();
                return;
            }
            if (filename.isEmpty()) {
                AppApplication.getInstance().refreshBgPath = "";
                // Success is sent before the preference write, and apply() writes asynchronously,
                // so the reply does not wait for disk.
                responder.onSuccess();
                SharedPreferences.Editor editor_storage = getContext().getSharedPreferences("storage", Context.MODE_PRIVATE).edit();
                editor_storage.putString("refreshBg", filename);
                editor_storage.apply();
                return;
            }
            if (new File(filepath + filename).exists()) {
                // Example: fileName "bg.png" with the file present sets refreshBgPath to the files
                // directory plus "/download/bg.png" and stores "bg.png".
                AppApplication.getInstance().refreshBgPath = filepath + filename;
                responder.onSuccess();
                SharedPreferences.Editor editor_storage = getContext().getSharedPreferences("storage", Context.MODE_PRIVATE).edit();
                editor_storage.putString("refreshBg", filename);
                editor_storage.apply();
            } else {
                responder.onFail();
            }
        } else {
            responder.onFail();
        }
    }

    /**
     * 同步接口，设置刷新背景文件
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public boolean setRefreshBgImageSync(ReadableHBMap params) {
        // Runs the same checks and writes as setRefreshBgImage, returning true where that method
        // replies success and false where it fails.
        String filepath = getContext().getFilesDir().getPath() + File.separator + "download" + File.separator;
        if (new File(filepath).exists()) {
            String filename = params.getString("fileName");
            if (filename == null) {
                return false;
            }
            if (filename.isEmpty()) {
                AppApplication.getInstance().refreshBgPath = "";
                SharedPreferences.Editor editor_storage = getContext().getSharedPreferences("storage", Context.MODE_PRIVATE).edit();
                editor_storage.putString("refreshBg", filename);
                editor_storage.apply();
                return true;
            }
            if (new File(filepath + filename).exists()) {
                AppApplication.getInstance().refreshBgPath = filepath + filename;
                SharedPreferences.Editor editor_storage = getContext().getSharedPreferences("storage", Context.MODE_PRIVATE).edit();
                editor_storage.putString("refreshBg", filename);
                editor_storage.apply();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 设置返回事件回调
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setBackCallback(ReadableHBMap params) {
        Responder responder = new Responder(params);
        // Hands the page's backCallback to the LBYActivity host. Any exception, including the
        // ClassCastException from another host type, goes back as the failure and no success
        // follows.
        JsCallback backCallback = params.getCallback("backCallback");
        try {
            ((LBYActivity) getContext()).setBackCallback(backCallback);
        } catch (Exception e) {
            responder.onFail(e);
            return;
        }
        responder.onSuccess();
    }

    /**
     * 同步接口，设置返回事件回调
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setBackCallbackSync(ReadableHBMap params) {
        // Does the same as setBackCallback, but errors are only printed and the page learns
        // nothing of them.
        JsCallback backCallback = params.getCallback("backCallback");
        try {
            ((LBYActivity) getContext()).setBackCallback(backCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置主页 tab 列表与底部 tab 栏样式
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setTab(ReadableHBMap params) {
        // Rebuilds the tab list from scratch: the shared TabBarConfig is cleared first, then each
        // list entry becomes a tab in order. Because the clear happens before parsing, an
        // exception part way leaves only the tabs added before it, and the page receives the
        // failure.
        Responder responder = new Responder(params);
        BridgeArray list = params.getArray("list");
        try {
            TabBarConfig config = TabBarConfig.getInstance();
            config.clear();
            for (int i = 0; i < list.size(); i++) {
                ReadableHBMap item = (ReadableHBMap) list.get(i);
                // pageType is lowercased before matching, so "Feed" and "FEED" both pick the feed
                // branch. A missing pageType makes toString throw, which fails the whole call. Any
                // other value, such as "web", gives an empty-type tab.
                String pageType = item.get("pageType").toString().toLowerCase();
                switch (pageType) {
                    case "feed": {
                        TabBarConfig.FeedTabConfig tab = new TabBarConfig.FeedTabConfig();
                        tab.setPageType("feed");
                        tab.setPageName(item.getString("pageName"));
                        // A missing topBarHeight is stored as 0, because getInt is called only
                        // when the key is present.
                        if (item.get("topBarHeight") == null) {
                            tab.setTopBarHeight(0);
                        } else {
                            tab.setTopBarHeight(item.getInt("topBarHeight"));
                        }
                        tab.setScrollRefresh(item.getBoolean("scrollRefresh"));
                        tab.setScrollBarVisible(item.getBoolean("scrollBarVisible"));
                        tab.setPullAble(item.getBoolean("isPullAble"));
                        tab.setCustomRefreshBgImg(item.getBoolean("isCustomRefreshBgImg"));
                        tab.setText(item.getString("text"));
                        tab.setColor(item.getString("color"));
                        String pagePath = item.getString("pagePath");
                        // A pagePath starting with "/" marks a native-package page, the same rule
                        // jumpTo uses for is_native. A null pagePath throws here, which stops the
                        // loop and leaves only the tabs added so far in the config.
                        tab.setNative(pagePath.startsWith("/"));
                        tab.setPagePath(pagePath);
                        tab.setIcon(item.getString("icon"));
                        tab.setTopBar(item.getMap("topBar"));
                        config.addTab(tab);
                        break;
                    }
                    // Home tabs read exactly the same fields as feed tabs; only the config class
                    // and the stored page type differ.
                    case "home": {
                        TabBarConfig.HomeTabConfig tab = new TabBarConfig.HomeTabConfig();
                        tab.setPageType("home");
                        tab.setPageName(item.getString("pageName"));
                        if (item.get("topBarHeight") == null) {
                            tab.setTopBarHeight(0);
                        } else {
                            tab.setTopBarHeight(item.getInt("topBarHeight"));
                        }
                        tab.setScrollRefresh(item.getBoolean("scrollRefresh"));
                        tab.setScrollBarVisible(item.getBoolean("scrollBarVisible"));
                        tab.setPullAble(item.getBoolean("isPullAble"));
                        tab.setCustomRefreshBgImg(item.getBoolean("isCustomRefreshBgImg"));
                        tab.setText(item.getString("text"));
                        tab.setColor(item.getString("color"));
                        String pagePath = item.getString("pagePath");
                        tab.setNative(pagePath.startsWith("/"));
                        tab.setPagePath(pagePath);
                        tab.setIcon(item.getString("icon"));
                        tab.setTopBar(item.getMap("topBar"));
                        config.addTab(tab);
                        break;
                    }
                    default: {
                        // The fallback tab reads fewer fields: no topBarHeight, color or topBar.
                        // Its stored type is always "empty", whatever value was sent.
                        TabBarConfig.EmptyTabConfig tab = new TabBarConfig.EmptyTabConfig();
                        tab.setPageType("empty");
                        tab.setPageName(item.getString("pageName"));
                        tab.setText(item.getString("text"));
                        tab.setScrollBarVisible(item.getBoolean("scrollBarVisible"));
                        String pagePath = item.getString("pagePath");
                        tab.setNative(pagePath.startsWith("/"));
                        tab.setPagePath(pagePath);
                        tab.setIcon(item.getString("icon"));
                        tab.setScrollRefresh(item.getBoolean("scrollRefresh"));
                        tab.setPullAble(item.getBoolean("isPullAble"));
                        tab.setCustomRefreshBgImg(item.getBoolean("isCustomRefreshBgImg"));
                        config.addTab(tab);
                        break;
                    }
                }
            }
            // bottomTab is optional: when present both its height and backgroundColor are applied,
            // and when absent this step sets neither.
            if (params.getMap("bottomTab") != null) {
                config.setBottomTabHeight(params.getMap("bottomTab").getInt("height"));
                config.setBottomTabBackgroundColor(params.getMap("bottomTab").getString("backgroundColor"));
            }
        } catch (Exception e) {
            responder.onFail(e);
            return;
        }
        responder.onSuccess();
    }

    /**
     * 设置当前页面顶部导航
     *
     * @param params topBar: 顶部导航的内容
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setTopBar(ReadableHBMap params) {
        Responder responder = new Responder(params);
        // The config is stored under a millisecond id before the LBYActivity host applies it,
        // because updateTopBar receives only that id. On another host type the cast fails, the
        // page gets the exception, and the stored entry remains in ToolbarSetter.
        String id = String.valueOf(System.currentTimeMillis());
        ToolbarSetter.putConfig(id, params.getMap("topBar"));
        try {
            ((LBYActivity) this.getContext()).updateTopBar(id);
        } catch (Exception e) {
            responder.onFail(e);
            return;
        }
        responder.onSuccess();
    }

    /**
     * 动态指定 h 导航事件到当前 lby 页面的回调
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setTopBarCallback(ReadableHBMap params) {
        Responder responder = new Responder(params);
        // Makes topBarCallback the current ToolbarSetter config and then has the LBYActivity host
        // run initToolbar. The cast sits outside any try, so another host type throws instead of
        // replying.
        ToolbarSetter.setCurrentConfig(params.getMap("topBarCallback"));
        ((LBYActivity) this.getContext()).initToolbar();
        responder.onSuccess();
    }

    /**
     * 设置 Tab 图标与按钮 badge
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setTabBarBadge(ReadableHBMap params) {
        Responder responder = new Responder(params);
        // A missing or empty pageName fails and leaves every badge unchanged.
        String pageName = params.getString("pageName");
        String text = params.getString("text");
        int count = params.getInt("num");
        if (pageName == null || pageName.isEmpty()) {
            responder.onFail();
        } else {
            // Text is used only when num is 0 and text is non-empty. num 0 with text "new" sets a
            // label, num 3 with text "new" sets the count 3, and num 0 with no text sets a count
            // of 0. Each successful update posts TabBadgeChangedEvent for its subscribers.
            if (count == 0 && text != null && !text.isEmpty())
                TopBarBadges.setTabLabel(pageName, text);
            else
                TopBarBadges.setTabCount(pageName, count);
            EventBus.getDefault().post(new TabBadgeChangedEvent());
            responder.onSuccess();
        }
    }

    /**
     * 动态指定 h 导航事件到 eHomeActivity 指定页面的回调
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setTopBarCallBackInHome(ReadableHBMap params) {
        Responder responder = new Responder(params);
        // The config becomes the current ToolbarSetter config and is also bound to the named home
        // tab. Only a return of 1 from bindTopBarActions counts as success; any other value fails.
        // On a non-home host the cast throws.
        ReadableHBMap config = params.getMap("topBarCallback");
        String pageName = params.getString("pageName");
        ToolbarSetter.setCurrentConfig(config);
        if (((eHomeActivity) this.getContext()).bindTopBarActions(pageName, config) == 1) {
            responder.onSuccess();
        } else {
            responder.onFail();
        }
    }

    /**
     * 设置 eHomeActivity 指定 tab 的顶部导航
     *
     * @param params pageName: tab 页面的名字 topBar: 顶部导航的内容
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setTopBarInHome(ReadableHBMap params) {
        Responder responder = new Responder(params);
        // Checks the host type first and replies with a failure instead of throwing. The update
        // runs on the UI thread, so the reply arrives after this method has returned.
        if (!(this.getContext() instanceof eHomeActivity)) {
            responder.onFail("该接口仅作用于主页");
        } else {
            String pageName = params.getString("pageName");
            ReadableHBMap config = params.getMap("topBar");
            ((Activity) getContext()).runOnUiThread(() -> {
                try {
                    int result = ((eHomeActivity) this.getContext()).setTopBarData(pageName, config);
                    // The return codes match the failure messages: 1 means applied, -1 an unknown
                    // pageName, and -2 a tab that is neither feed nor home.
                    switch (result) {
                        case 1:
                            responder.onSuccess();
                            break;
                        case -1:
                            responder.onFail("pageName 无效");
                            break;
                        case -2:
                            responder.onFail("该接口仅作用于 feed 或 home 类型的 page");
                            break;
                    }
                } catch (Exception e) {
                    responder.onFail(e);
                }
            });
        }
    }

    /**
     * 顶部菜单项
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setMenu(ReadableHBMap params) {
        Responder responder = new Responder(params);
        // NOTE `setFragmentMenu` 和 `setupMenu` 可能抛出异常，未传入相应的 responder 例行捕获。
        String pageName = params.getString("pageName");
        if (pageName == null || pageName.isEmpty()) {
            ((LBYActivity) this.getContext()).setupMenu(params);
            responder.onSuccess();
        } else {
            int result = ((eHomeActivity) this.getContext()).setFragmentMenu(pageName, params);
            switch (result) {
                case 1:
                    responder.onSuccess();
                    break;
                case -1:
                    responder.onFail("index 非法");
                    break;
                case -2:
                    responder.onFail("仅用于feed类型");
                    break;
            }
        }
    }

    /**
     * 中止 Tab 页的刷新状态
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void stopPullDownRefresh(ReadableHBMap params) {
        // A null pageName is turned into "" so one empty check covers both: empty targets the
        // LBYActivity host and anything else the named home tab. No reply is sent in either case.
        String pageName = params.getString("pageName");
        if (pageName == null) pageName = "";
        if (pageName.isEmpty())
            ((LBYActivity) getContext()).finishRefreshIfIdle();
        else
            ((eHomeActivity) getContext()).finishRefreshIfPending(pageName);
    }

    /**
     * 设置前页面是否可以通过下拉来刷新页面
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setPullAble(ReadableHBMap params) {
        Responder responder = new Responder(params);
        // The three pageName cases differ: null changes the LBYActivity host, a non-empty name
        // changes that home tab, and an empty string changes nothing. The page gets success in all
        // three.
        boolean pullable = params.getBoolean("pullAble");
        String pageName = params.getString("pageName");
        if (pageName == null) {
            ((LBYActivity) this.getContext()).setPullAble(pullable);
        } else if (!pageName.isEmpty()) {
            ((eHomeActivity) this.getContext()).setPullAble(pageName, pullable);
        }
        responder.onSuccess();
    }

    /**
     * 同步接口，设置前页面是否可以通过下拉来刷新页面
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setPullAbleSync(ReadableHBMap params) {
        // Follows the same three pageName cases as setPullAble, with no reply.
        boolean pullable = params.getBoolean("pullAble");
        String pageName = params.getString("pageName");
        if (pageName == null) {
            ((LBYActivity) this.getContext()).setPullAble(pullable);
        } else if (!pageName.isEmpty()) {
            ((eHomeActivity) this.getContext()).setPullAble(pageName, pullable);
        }
    }

    /**
     * 设置下拉刷新回调
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setPullDownRefreshCallback(ReadableHBMap params) {
        Responder responder = new Responder(params);
        // Unlike setPullAble, a null and an empty pageName are treated alike here and both go to
        // the LBYActivity host. A named page registers the callback on that home tab.
        String pageName = params.getString("pageName");
        JsCallback callback = params.getCallback("pullDownCallback");
        if (pageName == null) pageName = "";
        if (pageName.isEmpty())
            ((LBYActivity) getContext()).setRefreshCallback(callback);
        else
            ((eHomeActivity) getContext()).setBeforeRefreshCallback(callback, pageName);
        responder.onSuccess();
    }

    /**
     * 切换日间夜间模式
     *
     * @param params nightMode false: 白天模式 true: 黑夜模式
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setNightMode(ReadableHBMap params) {
        Responder responder = new Responder(params);
        // Choosing a mode explicitly turns off following the system, both in memory and in the
        // "night" preferences, and stores the chosen mode there too.
        boolean nightMode = params.getBoolean("nightMode");
        AppApplication.getInstance().followSystemNight = false;
        SharedPreferences.Editor editor = getContext().getSharedPreferences("night", Context.MODE_PRIVATE).edit();
        editor.putBoolean("followSystemNight", false);
        editor.putBoolean("nightMode", nightMode);
        editor.apply();
        // 日间切夜间
        if (nightMode && !AppApplication.getInstance().nightMode) {
            // The theme changes only when the request differs from AppApplication.nightMode.
            // Asking for night while in day mode flips nightModeSwitch and sets MODE_NIGHT_YES,
            // while asking for night when already at night only writes the preferences. nightMode
            // itself is not assigned in this method.
            AppApplication.getInstance().nightModeSwitch = !AppApplication.getInstance().nightModeSwitch;
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        // 夜间切日间
        if (!nightMode && AppApplication.getInstance().nightMode) {
            AppApplication.getInstance().nightModeSwitch = !AppApplication.getInstance().nightModeSwitch;
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        responder.onSuccess();
    }

    /**
     * 同步接口，切换日间夜间模式
     *
     * @param params nightMode false: 白天模式 true: 黑夜模式
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setNightModeSync(ReadableHBMap params) {
        // Applies the same flag, preference and theme changes as setNightMode, without a reply.
        boolean nightMode = params.getBoolean("nightMode");
        AppApplication.getInstance().followSystemNight = false;
        SharedPreferences.Editor editor = getContext().getSharedPreferences("night", Context.MODE_PRIVATE).edit();
        editor.putBoolean("followSystemNight", false);
        editor.putBoolean("nightMode", nightMode);
        editor.apply();
        // 日间切夜间
        if (nightMode && !AppApplication.getInstance().nightMode) {
            AppApplication.getInstance().nightModeSwitch = !AppApplication.getInstance().nightModeSwitch;
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        // 夜间切日间
        if (!nightMode && AppApplication.getInstance().nightMode) {
            AppApplication.getInstance().nightModeSwitch = !AppApplication.getInstance().nightModeSwitch;
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    /**
     * 设置当前 webview 夜间模式
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setPrefersColorScheme(ReadableHBMap params) {
        Responder responder = new Responder(params);
        // Picks which web view's settings extension is switched. A null or empty pageName uses the
        // LBYActivity host's web view, and a non-empty name uses that home tab's web view. A null
        // extension makes the page get a failure.
        boolean night = params.getBoolean("night");
        String pageName = params.getString("pageName");
        if (pageName == null) {
            IX5WebSettingsExtension settingsExtension = ((LBYActivity) getContext()).createWebView().getSettingsExtension();
            if (settingsExtension == null) {
                responder.onFail();
                return;
            }
            settingsExtension.setDayOrNight(night);
        } else {
            IX5WebSettingsExtension settingsExtension;
            if (pageName.isEmpty())
                settingsExtension = ((LBYActivity) getContext()).createWebView().getSettingsExtension();
            else
                settingsExtension = ((eHomeActivity) getContext()).getFragmentWebView(pageName).getSettingsExtension();
            if (settingsExtension == null) {
                responder.onFail();
                return;
            }
            settingsExtension.setDayOrNight(night);
            settingsExtension.setDayOrNight(night);
        }
        responder.onSuccess();
    }

    /**
     * 同步接口，设置当前 webview 夜间模式
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setPrefersColorSchemeSync(ReadableHBMap params) {
        // Picks the web view the same way as setPrefersColorScheme; a null extension is skipped
        // with nothing reported.
        boolean night = params.getBoolean("night");
        String pageName = params.getString("pageName");
        if (pageName == null) {
            IX5WebSettingsExtension settingsExtension = ((LBYActivity) getContext()).createWebView().getSettingsExtension();
            if (settingsExtension != null)
                settingsExtension.setDayOrNight(night);
        } else {
            IX5WebSettingsExtension settingsExtension;
            if (pageName.isEmpty())
                settingsExtension = ((LBYActivity) getContext()).createWebView().getSettingsExtension();
            else
                settingsExtension = ((eHomeActivity) getContext()).getFragmentWebView(pageName).getSettingsExtension();
            if (settingsExtension != null)
                settingsExtension.setDayOrNight(night);
        }
    }

    /**
     * 添加监听系统夜间模式回调
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setNightModeCallback(ReadableHBMap params) {
        Responder responder = new Responder(params);
        // A null or empty pageName registers the callback on the LBYActivity host, and any other
        // name on that home tab. Success follows registration; a wrong host type throws before any
        // reply.
        JsCallback nightModeCallback = params.getCallback("nightModeCallback");
        String pageName = params.getString("pageName");
        if (pageName == null || pageName.isEmpty()) {
            ((LBYActivity) getContext()).setNightModeCallback(nightModeCallback);
            responder.onSuccess();
        } else {
            ((eHomeActivity) getContext()).setNightModeCallback(pageName, nightModeCallback);
            responder.onSuccess();
        }
    }

    /**
     * 同步接口，添加监听系统夜间模式回调
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setNightModeCallbackSync(ReadableHBMap params) {
        JsCallback nightModeCallback = params.getCallback("nightModeCallback");
        String pageName = params.getString("pageName");
        if (pageName == null || pageName.isEmpty()) {
            ((LBYActivity) getContext()).setNightModeCallback(nightModeCallback);
        } else {
            ((eHomeActivity) getContext()).setNightModeCallback(pageName, nightModeCallback);
        }
    }

    /**
     * 根据系统是否处于夜间模式自动切换白天夜间模式
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void nightFollowSystem(ReadableHBMap params) {
        Responder responder = new Responder(params);
        // Turning following on sets the flag in memory and ends with AppCompat in
        // MODE_NIGHT_FOLLOW_SYSTEM as its final default.
        boolean followSystemNight = params.getBoolean("followSystem");
        if (followSystemNight) {
            AppApplication.getInstance().followSystemNight = true;
            UiModeManager uiModeManager = (UiModeManager) getContext().getSystemService(Context.UI_MODE_SERVICE);
            int nightMode = uiModeManager.getNightMode();
            if (nightMode == UiModeManager.MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else if (nightMode == UiModeManager.MODE_NIGHT_YES) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else {
            // Turning following off changes the theme only if following was on. The flag is
            // cleared, nightModeSwitch is flipped when the app is in night mode, and day is forced
            // with MODE_NIGHT_NO. If following was already off, only the flag writes happen.
            if (AppApplication.getInstance().followSystemNight) {
                AppApplication.getInstance().followSystemNight = false;
                if (AppApplication.getInstance().nightMode)
                    AppApplication.getInstance().nightModeSwitch = !AppApplication.getInstance().nightModeSwitch;
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            AppApplication.getInstance().followSystemNight = false;
        }
        // The reply goes out before the choice is stored under "followSystemNight" in the "night"
        // preferences.
        responder.onSuccess();
        SharedPreferences.Editor editor = getContext().getSharedPreferences("night", Context.MODE_PRIVATE).edit();
        editor.putBoolean("followSystemNight", followSystemNight);
        editor.apply();
    }

    /**
     * 同步接口，根据系统是否处于夜间模式自动切换白天夜间模式
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void nightFollowSystemSync(ReadableHBMap params) {
        // Applies the same flag, theme and preference changes as nightFollowSystem, without a
        // reply.
        boolean followSystemNight = params.getBoolean("followSystem");
        if (followSystemNight) {
            AppApplication.getInstance().followSystemNight = true;
            UiModeManager uiModeManager = (UiModeManager) getContext().getSystemService(Context.UI_MODE_SERVICE);
            int nightMode = uiModeManager.getNightMode();
            if (nightMode == UiModeManager.MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else if (nightMode == UiModeManager.MODE_NIGHT_YES) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else {
            if (AppApplication.getInstance().followSystemNight) {
                AppApplication.getInstance().followSystemNight = false;
                if (AppApplication.getInstance().nightMode)
                    AppApplication.getInstance().nightModeSwitch = !AppApplication.getInstance().nightModeSwitch;
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            AppApplication.getInstance().followSystemNight = false;
        }
        SharedPreferences.Editor editor = getContext().getSharedPreferences("night", Context.MODE_PRIVATE).edit();
        editor.putBoolean("followSystemNight", followSystemNight);
        editor.apply();
    }

    /**
     * 获取当前夜间模式
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void getNightMode(ReadableHBMap params) {
        Responder responder = new Responder(params);
        // Packs two flags into one number: 1 for following the system, 2 for night mode. Following
        // the system at night gives 3, a manual night setting 2, following the system by day 1,
        // and manual day 0.
        int result = 0;
        if (AppApplication.getInstance().followSystemNight) {
            result += 1;
        }
        if (AppApplication.getInstance().nightMode) {
            result += 2;
        }
        responder.onSuccess(result);
    }

    /**
     * 同步接口，获取当前夜间模式
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public int getNightModeSync() {
        // Returns the same two-flag encoding as getNightMode directly.
        int result = 0;
        if (AppApplication.getInstance().followSystemNight) {
            result += 1;
        }
        if (AppApplication.getInstance().nightMode) {
            result += 2;
        }
        return result;
    }

    /**
     * 提醒震动
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void vibrate(ReadableHBMap params) {
        // t1 and t2 are read for every type but used only by types 6 and 7.
        int type = params.getInt("type");
        int t1 = params.getInt("t1");
        int t2 = params.getInt("t2");
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Any vibration still running is cancelled first, so a new request replaces it instead of
        // overlapping.
        vibrator.cancel();
        // Each pattern alternates wait and vibrate durations in milliseconds, starting with a
        // wait, and repeat index -1 plays it once. Type 6 waits 100 ms then vibrates for t2; type
        // 7 waits t1 then vibrates for t2, so t1 50 and t2 300 give a 50 ms pause and a 300 ms
        // buzz. A type outside 0 to 7 only cancels.
        switch (type) {
            case 0:
                vibrator.vibrate(new long[]{100, 200, 100, 200}, -1);
                break;
            case 1:
                vibrator.vibrate(new long[]{100, 100, 100, 1000}, -1);
                break;
            case 2:
                vibrator.vibrate(new long[]{500, 100, 500, 100, 500, 100}, -1);
                break;
            case 3:
                vibrator.vibrate(new long[]{500, 500, 500, 500, 500, 500}, -1);
                break;
            case 4:
                vibrator.vibrate(new long[]{100, 100}, -1);
                break;
            case 5:
                vibrator.vibrate(new long[]{100, 200}, -1);
                break;
            case 6:
                vibrator.vibrate(new long[]{100, t2}, -1);
                break;
            case 7:
                vibrator.vibrate(new long[]{t1, t2}, -1);
                break;
        }
    }

    /**
     * 设置徽标
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void setBadgeNumber(ReadableHBMap params) {
        // Sets the launcher badge through a different mechanism chosen by the upper-cased device
        // brand: a content-provider call for some brands and a broadcast for others. Unlisted
        // brands do nothing, and no reply is sent in any case. Each branch catches and prints its
        // own exceptions, so a failing launcher call never escapes.
        int count = params.getInt("num");
        String brand = Build.BRAND.toUpperCase();
        switch (brand) {
            case "HUAWEI":
            case "HONOR":
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("package", getContext().getPackageName());
                    // Sends the package, the class from getLauncherClassName and the count to the
                    // launcher's content provider; an empty class name is sent as is.
                    bundle.putString("class", getLauncherClassName(getContext()));
                    bundle.putInt("badgenumber", count);
                    getContext().getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "VIVO":
                try {
                    // Looks the launcher class up through getLaunchIntentForPackage instead. With
                    // no launch intent the chained call throws, and the catch below absorbs it.
                    String launcherClassName = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName()).getComponent().getClassName();
                    Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
                    intent.putExtra("packageName", getContext().getPackageName());
                    intent.putExtra("className", launcherClassName);
                    intent.putExtra("notificationNum", count);
                    getContext().sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "OPPO":
                try {
                    Bundle bundle = new Bundle();
                    bundle.putInt("app_badge_count", count);
                    // Only the count is sent in this provider call; no package or class name goes
                    // with it.
                    getContext().getContentResolver().call(Uri.parse("content://com.android.badge/badge"), "setAppBadgeCount", null, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "SAMSUNG":
                try {
                    String launcherClassName = getLauncherClassName(getContext());
                    // The broadcast is skipped when no launcher class was found, so an empty class
                    // name is never sent.
                    if (!TextUtils.isEmpty(launcherClassName)) {
                        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                        intent.putExtra("badge_count", count);
                        intent.putExtra("badge_count_package_name", getContext().getPackageName());
                        intent.putExtra("badge_count_class_name", launcherClassName);
                        getContext().sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * 前往应用商店
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void navigateToMarket(ReadableHBMap params) {
        Responder responder = new Responder(params);
        // The market: scheme is handed to whichever store app handles it. With no package name
        // or no handler installed, the page gets the fail.
        if (params.getString("packageName") == null) {
            responder.onFail();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uri.encode escapes the package name so characters such as spaces or "&" cannot break the
        // query; "a b" becomes "a%20b".
        Uri uri = Uri.parse("market://details?id=" + Uri.encode(params.getString("packageName")));
        intent.setData(uri);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            responder.onFail(e);
            return;
        }
        responder.onSuccess();
    }

    /**
     * 同步接口，前往应用商店
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void navigateToMarketSync(ReadableHBMap params) {
        // Skips the same cases as navigateToMarket, with nothing reported: a missing package name
        // just returns.
        if (params.getString("packageName") == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("market://details?id=" + Uri.encode(params.getString("packageName")));
        intent.setData(uri);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // No store app: nothing opens.
        }
    }

    /**
     * 获取页面数据
     *
     * @param params 若 pageName 为空，则为从 LBYActivity 中获，非空则从 pageName 的 Fragment 中获取
     */
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void getPageObject(ReadableHBMap params) {
        // A null or empty pageName reads the LBYActivity host's data map, and otherwise the named
        // home tab's data. An empty map is treated like a missing one and fails.
        Responder responder = new Responder(params);
        String pageName = params.getString("pageName");
        ReadableHBMap dataMap;
        if (pageName == null || pageName.isEmpty()) {
            dataMap = ((LBYActivity) getContext()).getDataMap();
        } else {
            dataMap = ((eHomeActivity) getContext()).getFragmentData(pageName);
        }
        if (dataMap == null || dataMap.isEmpty()) {
            responder.onFail();
        } else {
            responder.onSuccess(dataMap);
        }
    }

    @Override
    public String getModuleName() {
        return "Interface";
    }
}
