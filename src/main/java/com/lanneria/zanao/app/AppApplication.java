/*
 * Sets up process-wide state when the Android application starts and keeps it in public fields
 * reached through the static instance. onCreate registers activity callbacks that attach fragment
 * callbacks to each FragmentActivity. It then picks the web content root (a downloaded patch
 * directory or the bundled assets), registers bridge modules with that resource version, prepares
 * the system and download directories and resolves night mode from stored preferences or the
 * system configuration. initSdks, which onCreate does not call, starts crash reporting, the X5 web
 * engine and analytics, plus one of two push clients chosen by device maker.
 */
package com.lanneria.zanao.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

import unnamed.FileUtils;
import unnamed.NetworkModule;
import unnamed.EventJsBridge;
import unnamed.AppHideEvent;
import com.lanneria.zanao.modules.InterfaceModule;
import com.lanneria.zanao.modules.StorageModule;
import com.lanneria.zanao.modules.UserModule;
import unnamed.PhotoBridge;
import unnamed.AppShowEvent;
import unnamed.DialogManager;
import unnamed.JsCallback;
import unnamed.ModuleRegistry;
import unnamed.AppConfigUtils;
import unnamed.ClickCallback;
import unnamed.HyBridgeBridge;
import unnamed.DeviceUtils;
import unnamed.HistoryBridge;
import unnamed.AnalyticsManager;
import org.greenrobot.eventbus.EventBus;
import unnamed.AppVisibilityHelper;
import unnamed.VersionUtils;
import unnamed.AppPathUtils;

public class AppApplication extends Application {

    /**
     * Bundled asset root; onCreate replaces it with a file URL to the patch directory when a patch
     * is installed and present.
     */
    public String webRootUrl = "file:///android_asset/prod";
    public int uiVersion = 0;
    /**
     * Default resource version, kept unless onCreate finds the directory for a positive patch
     * version; the final value is handed to ModuleRegistry.
     */
    public int resourceVersion = 180;
    /**
     * Stays empty unless the stored refreshBg file name points at an existing file in the download
     * directory.
     */
    public String refreshBgPath = "";
    /**
     * Set by the X5 view-init callback in initSdks; false until that callback reports that the X5
     * core is in use.
     */
    public boolean x5Ready = false;
    public boolean nightMode = false;
    public boolean nightModeSwitch = false;
    public boolean sdksInitialized = false;
    /**
     * Read from the "night" preferences with default true; while true, nightMode mirrors the
     * system uiMode.
     */
    public boolean followSystemNight;

    /**
     * Assigned in onCreate; getInstance returns null before that point.
     */
    public static AppApplication instance;
    public boolean hasNavigationBar;
    public boolean isInitialized;
    public HashMap<String, String> extraParams;
    /**
     * These fragment callbacks have empty bodies; activityLifecycleListener attaches them to each
     * FragmentActivity as it is created.
     */
    public final FragmentManager.FragmentLifecycleCallbacks fragmentLifecycleListener =
            new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentPaused(@NonNull FragmentManager fm, @NonNull Fragment f) {
                }

                @Override
                public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                }
            };
    /**
     * Only onActivityCreated does work here; because onCreate registers this listener first, every
     * activity created afterwards passes through it.
     */
    public final Application.ActivityLifecycleCallbacks activityLifecycleListener =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStopped(@NonNull Activity activity) {
                }

                @Override
                public void onActivityStarted(@NonNull Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                }

                @Override
                public void onActivityResumed(@NonNull Activity activity) {
                }

                @Override
                public void onActivityPaused(@NonNull Activity activity) {
                }

                @Override
                public void onActivityDestroyed(@NonNull Activity activity) {
                }

                @Override
                public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                    // The true argument also reports fragments nested inside other fragments, not
                    // only those held directly by the activity's manager.
                    if (activity instanceof FragmentActivity) {
                        ((FragmentActivity) activity)
                                .getSupportFragmentManager()
                                .registerFragmentLifecycleCallbacks(fragmentLifecycleListener, true);
                    }
                }
            };

    public static AppApplication getInstance() {
        return instance;
    }

    /**
     * Starts from the framework resource. A readable qemu.hw.mainkeys value of "1" forces false
     * and "0" forces true. Any other value, or a failed reflective lookup, keeps the resource
     * result.
     */
    public final boolean hasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the framework has no such resource, which leaves the false
        // default in place.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = resources.getBoolean(id);
        }
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            // SystemProperties.get is static, so invoke ignores the class object passed as its
            // receiver.
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception ignored) {
        }
        return hasNavigationBar;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this.activityLifecycleListener);
        this.extraParams = new HashMap<>();
        int patchVersion = Integer.parseInt(AppConfigUtils.getPatchVersion(this));
        if (patchVersion > 0) {
            // The patch number is appended directly to the path AppPathUtils returns for "system".
            String rootDir = AppPathUtils.getDirPath(this, "system") + patchVersion;
            File patchDir = new File(rootDir);
            if (patchDir.exists() && patchDir.isDirectory()) {
                this.resourceVersion = patchVersion;
                webRootUrl = "file://" + rootDir;
            } else {
                AppConfigUtils.clearPatchVersion(this);
                webRootUrl = "file:///android_asset/prod";
            }
        } else {
            webRootUrl = "file:///android_asset/prod";
        }
        // Runs after the patch check so the registry receives the final resourceVersion.
        ModuleRegistry.getInstance().register(NetworkModule.class, HyBridgeBridge.class, InterfaceModule.class, StorageModule.class, UserModule.class, PhotoBridge.class, EventJsBridge.class, HistoryBridge.class
        ).setVersion(this.resourceVersion).setName("HB").setDebug(true);
        // The method call fills the field of the same name.
        this.hasNavigationBar = this.hasNavigationBar(this);
        this.isInitialized = false;
        instance = this;
        // When a navigation bar is reported, uiVersion takes the value
        // VersionUtils.getNavigationBarHeight returns; otherwise it stays 0.
        if (hasNavigationBar(this)) {
            uiVersion = VersionUtils.getNavigationBarHeight(this);
        }
        // The system and download directories live under the internal files directory and are
        // created when absent.
        String systemPath = this.getFilesDir().getPath() + File.separator + "system" + File.separator;
        File systemDir = new File(systemPath);
        if (!systemDir.exists()) {
            systemDir.mkdirs();
        }
        String downloadPath = this.getFilesDir().getPath() + File.separator + "download" + File.separator;
        File downloadDir = new File(downloadPath);
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        } else {
            // Deletes every file whose name contains ".apk" anywhere, so "update.apk" and
            // "update.apk.tmp" both go. The background lookup that follows runs only in this
            // branch, since a directory created just now cannot hold the file.
            for(File f : FileUtils.listFiles(downloadPath)) {
                if (f.getName().contains(".apk")) {
                    f.delete();
                }
            }
            String fileName = getSharedPreferences("storage", MODE_PRIVATE).getString("refreshBg", "");
            if (!fileName.isEmpty() && new File(downloadPath + fileName).exists()) {
                refreshBgPath = downloadPath + fileName;
            }
        }
        SharedPreferences sp = this.getSharedPreferences("night", MODE_PRIVATE);
        this.followSystemNight = sp.getBoolean("followSystemNight", true);
        if (this.followSystemNight) {
            // The mask isolates the night bits; nightMode is true only when they equal
            // UI_MODE_NIGHT_YES, and this branch leaves the AppCompat default mode untouched.
            this.nightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES;
        }
        else {
            // The stored choice sets the AppCompat default night mode; nightMode turns true only
            // for a stored yes.
            if (sp.getBoolean("nightMode", false)) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                this.nightMode = true;
            }
            else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        // Hide and show transitions are posted as AppHideEvent and AppShowEvent on the default
        // EventBus for any subscriber.
        new AppVisibilityHelper().register(this, new AppVisibilityHelper.Listener() {
            @Override
            public void onAppHidden() {
                EventBus.getDefault().post(new AppHideEvent());
            }

            @Override
            public void onAppShown() {
                EventBus.getDefault().post(new AppShowEvent());
            }
        });
    }

    public interface InitCallback {
        void onFinished();
    }

    /**
     * The callback may be notified when the X5 core finishes initializing and again at the end of
     * this method.
     */
    public void initSdks(@Nullable InitCallback callback) {
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // Keeps the X5 core from downloading while Wi-Fi is not connected.
        QbSdk.setDownloadWithoutWifi(false);
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                if (callback != null) {
                    callback.onFinished();
                }
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                // Goes through the static instance, which onCreate has set.
                getInstance().x5Ready = isX5;
            }

        });

        AnalyticsManager.init(this, "YOUR_ANALYTICS_APP_ID", "debug");
        AnalyticsManager.setDebugMode(this, false);

        AnalyticsManager.start(this);
        // Lowercasing with Locale.ROOT keeps the brand comparison independent of the device's
        // default locale; a match on any of the three names selects HeytapPushManager.
        String brand = DeviceUtils.getManufacturer();
        if (TextUtils.equals(brand.toLowerCase(Locale.ROOT), "oppo")
                || TextUtils.equals(brand.toLowerCase(Locale.ROOT), "realme")
                || TextUtils.equals(brand.toLowerCase(Locale.ROOT), "oneplus")) {
            // Initializes the Heytap client, registers it with pushCallback for results and asks
            // for notification permission.
            HeytapPushManager.init(this, true);
            HeytapPushManager.register(getApplicationContext(), "YOUR_HEYTAP_APP_KEY",
                    "YOUR_HEYTAP_APP_SECRET", this.pushCallback);
            HeytapPushManager.requestNotificationPermission();
        } else {
            // Xiaomi push for all other brands
            MiPushClient.registerPush(this, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");
        }
        if (callback != null) {
            callback.onFinished();
        }
    }

    public String registerId;
    public int launchCount = 0;
    public int resumeCount = 0;
    public int pauseCount = 0;

    public int stopCount = 0;
    public int createCount = 0;
    public String pushAlias = "";
    public final ICallBackResultService pushCallback = new ICallBackResultService() {

        @Override
        public void onRegister(int code, String registerId) {
            // Stores the second argument whatever the code is; on a nonzero code it holds whatever
            // string the SDK passed.
            AppApplication.this.registerId = registerId;
            if (code == 0) {
                new StringBuilder().append("注册成功，registerId:").append(registerId);
            } else {
                new StringBuilder().append("注册失败，code=").append(code).append(",msg=").append(registerId);
            }
        }

        @Override
        public void onUnRegister(int code) {
            if (code == 0) {
                new StringBuilder().append("注销成功，code=").append(code);
            } else {
                new StringBuilder().append("注销失败，code=").append(code);
            }
        }

        @Override
        public void onGetPushStatus(int code, int status) {
            if (code == 0 && status == 0) {
                new StringBuilder().append("Push状态正常，code=").append(code).append(",status=").append(status);
            } else {
                new StringBuilder().append("Push状态错误，code=").append(code).append(",status=").append(status);
            }
        }

        @Override
        public void onGetNotificationStatus(int code, int status) {
            if (code == 0 && status == 0) {
                new StringBuilder().append("通知状态正常，code=").append(code).append(",status=").append(status);
            } else {
                new StringBuilder().append("通知状态错误，code=").append(code).append(",status=").append(status);
            }
        }

        @Override
        public void onSetPushTime(int code, String s) {
            new StringBuilder().append("SetPushTime，code=").append(code).append(",result:").append(s);
        }

        @Override
        public void onError(int code, String message) {
            new StringBuilder().append("onError，code=").append(code).append(",msg=").append(message);
        }
    };

    /**
     * Hands the message to DialogManager; the click callback runs the JS callback only when one
     * was given.
     */
    public void showDialog(Activity activity, String msg, int level, String host, JsCallback jsCallback) {
        DialogManager.getInstance().show(msg, level, activity, host, new ClickCallback() {
            @Override
            public void onClick() {
                if (jsCallback != null) jsCallback.invoke();
            }
        });
    }
}
