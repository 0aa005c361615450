/*
 * Exposes device, permission, clipboard, update and hybrid-bundle operations to JavaScript under
 * the module name Device. Most methods build a Responder from their properties map and answer
 * through its success or fail callbacks, while the Sync variants return their value directly to
 * the caller. cleanHyBridge and setHyBridgeVersion switch the active web bundle by updating four
 * pieces of shared state together: the stored version, AppApplication's webRootUrl and
 * resourceVersion, and the ModuleRegistry version. The update and init methods hand the Responder
 * to callbacks, which answer after the method has returned.
 */
package com.lanneria.zanao.modules;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.lanneria.zanao.app.AppApplication;
import com.lanneria.zanao.presentation.base.BaseActivity;
import com.brilaria.hybridge.type.WritableHBMap;

import java.io.File;

import unnamed.AppConfigUtils;
import unnamed.CacheUtils;
import unnamed.DeviceUtils;
import unnamed.ExposedMethod;
import unnamed.BridgeLevel;
import unnamed.FileUtils;
import unnamed.ModuleRegistry;
import unnamed.NotificationSettings;
import unnamed.AppPathUtils;
import unnamed.ReadableHBMap;
import unnamed.ScreenUtils;

public class DeviceModule extends BaseModule {
    @ExposedMethod
    @BridgeLevel(level = 0)
    public void checkNotifySetting(ReadableHBMap properties) {
        Responder responder = new Responder(properties);
        // Any exception from the notification lookup is sent to fail as its text instead of being
        // thrown back to the bridge.
        try {
            NotificationManagerCompat notification = NotificationManagerCompat.from(getContext());
            responder.onSuccess(notification.areNotificationsEnabled());
        } catch (Exception e) {
            responder.onFail(e.toString());
        }
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public boolean checkNotifySettingSync() {
        // Unlike checkNotifySetting, this method lets an exception propagate to the caller.
        NotificationManagerCompat notification = NotificationManagerCompat.from(getContext());
        return notification.areNotificationsEnabled();
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void checkPermission(ReadableHBMap properties) {
        Responder responder = new Responder(properties);
        String permission = properties.getString("permission");
        // The JS side passes a bare name such as CAMERA. The code prefixes it to form
        // android.permission.CAMERA and checks that permission against this app's own package.
        responder.onSuccess(getContext().getPackageManager().checkPermission("android.permission."+permission,getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED);
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public boolean checkPermissionSync(ReadableHBMap properties) {
        String permission = properties.getString("permission");
        // Uses the same prefixing as checkPermission. A missing permission key concatenates as the
        // text null, so the check becomes android.permission.null.
        return getContext().getPackageManager().checkPermission("android.permission."+permission,getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void checkPermissions(ReadableHBMap properties) {
        Responder responder = new Responder(properties);
        WritableHBMap result = new WritableHBMap.Create();
        PackageManager pm = getContext().getPackageManager();
        // The keys here are short names and include INTERNET. checkPermissionsSync instead keys by
        // the full permission name and omits INTERNET, so JS code reading the two results must use
        // different keys.
        result.putBoolean("WRITE_EXTERNAL_STORAGE", pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED);
        result.putBoolean("READ_EXTERNAL_STORAGE", pm.checkPermission("android.permission.READ_EXTERNAL_STORAGE",getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED);
        result.putBoolean("CALL_PHONE", pm.checkPermission("android.permission.CALL_PHONE",getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED);
        result.putBoolean("CAMERA", pm.checkPermission("android.permission.CAMERA",getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED);
        result.putBoolean("INTERNET", pm.checkPermission("android.permission.INTERNET",getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED);
        responder.onSuccess(result);
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public ReadableHBMap checkPermissionsSync() {
        WritableHBMap result = new WritableHBMap.Create();
        PackageManager pm = getContext().getPackageManager();
        result.putBoolean("android.permission.WRITE_EXTERNAL_STORAGE", pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED);
        result.putBoolean("android.permission.READ_EXTERNAL_STORAGE", pm.checkPermission("android.permission.READ_EXTERNAL_STORAGE",getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED);
        result.putBoolean("android.permission.CALL_PHONE", pm.checkPermission("android.permission.CALL_PHONE",getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED);
        result.putBoolean("android.permission.CAMERA", pm.checkPermission("android.permission.CAMERA",getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED);
        return result;
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void cleanHyBridge(ReadableHBMap properties) {
        Responder responder = new Responder(properties);
        // Deletes the whole system directory that holds downloaded bundles. The version state is
        // reset to the bundled assets only when deleteDir reports success; otherwise it is left
        // untouched.
        String directoryPath = AppPathUtils.getDirPath(getContext(), "system");
        File file = new File(directoryPath);
        if (FileUtils.deleteDir(file)) {
            AppConfigUtils.resetHybridVersion(getContext());
            responder.onSuccess("清理完毕");
            Toast.makeText(getContext(), "清理完毕", Toast.LENGTH_SHORT).show();
            // These three assignments match the version 0 branch of setHyBridgeVersion. All of
            // them must change together so that the web root, resource version and registry
            // version agree.
            AppApplication.getInstance().webRootUrl = "file:///android_asset/prod";
            AppApplication.getInstance().resourceVersion = 0;
            ModuleRegistry.getInstance().setVersion(0);
        } else {
            responder.onFail("清理失败");
            Toast.makeText(getContext(), "清理失败", Toast.LENGTH_SHORT).show();
        }
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    @SuppressLint("HardwareIds")
    public void getAppInfo(ReadableHBMap properties) {
        Responder responder = new Responder(properties);
        WritableHBMap result = new WritableHBMap.Create();
        result.putString("os", "Android");
        int hybridgeVersion = ModuleRegistry.getInstance().getVersion();
        result.putInt("hbVersion", hybridgeVersion);
        try {
            PackageManager packageManager = getContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getContext().getPackageName(), 0);
            PackageInfo packageInfo = packageManager.getPackageInfo(getContext().getPackageName(), 0);
            result.putString("name", (String) packageManager.getApplicationLabel(applicationInfo));
            result.putString("appVersionName", packageInfo.versionName);
            result.putInt("appVersionCode", packageInfo.versionCode);
            result.putString("brand", Build.BRAND);
            result.putString("deviceId", DeviceUtils.getDeviceId(getContext()));
            result.putString("systemVersion", String.valueOf(Build.VERSION.SDK_INT));
            String cacheSize = CacheUtils.getCacheSize(getContext());
            // TextUtils.isEmpty covers both null and empty, so the cacheSize key is always
            // present, holding either the size or a marker string.
            result.putString("cacheSize", TextUtils.isEmpty(cacheSize) ? "errorData" : cacheSize);
            // On any failure in the lookups, fail receives only the exception message and the
            // partly filled map is discarded.
            responder.onSuccess(result);
        } catch (Exception e) {
            responder.onFail(e.getMessage());
            e.printStackTrace();
        }
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    @SuppressLint("HardwareIds")
    public ReadableHBMap getAppInfoSync() {
        WritableHBMap result = new WritableHBMap.Create();
        result.putString("os", "Android");
        int hybridgeVersion = ModuleRegistry.getInstance().getVersion();
        // The os and hbVersion keys are set before the try, so the returned map always has them. A
        // failure partway through keeps the fields already put and adds err with the exception
        // text.
        result.putInt("hbVersion", hybridgeVersion);
        try {
            PackageManager packageManager = getContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getContext().getPackageName(), 0);
            PackageInfo packageInfo = packageManager.getPackageInfo(getContext().getPackageName(), 0);
            result.putString("name", (String) packageManager.getApplicationLabel(applicationInfo));
            result.putString("appVersionName", packageInfo.versionName);
            result.putInt("appVersionCode", packageInfo.versionCode);
            result.putString("brand", Build.BRAND);
            result.putString("deviceId", DeviceUtils.getDeviceId(getContext()));
            result.putString("systemVersion", String.valueOf(Build.VERSION.SDK_INT));
            String cacheSize = CacheUtils.getCacheSize(getContext());
            result.putString("cacheSize", TextUtils.isEmpty(cacheSize) ? "error_data" : cacheSize);
        } catch (Exception e) {
            e.printStackTrace();
            result.putString("err", e.toString());
        }
        return result;
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void getClipboard(ReadableHBMap properties) {
        Responder responder = new Responder(properties);
        try {
            String content = DeviceUtils.getClipboardText(getContext());
            responder.onSuccess(content);
        } catch (Exception e) {
            responder.onFail(e.toString());
        }
    }

    @Override
    public String getModuleName() {
        return "Device";
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void getDisplayMetrics(ReadableHBMap properties) {
        Responder responder = new Responder(properties);
        // The bridge context must be an Activity here. Any other Context makes this cast throw a
        // ClassCastException, which is not caught, so no callback is answered.
        Activity activity = (Activity) getContext();
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        int screenHeight = ScreenUtils.getScreenHeight(activity);
        int statusBarHeight = ScreenUtils.getStatusBarHeight(activity);
        WritableHBMap result = new WritableHBMap.Create();
        result.putDouble("width", screenWidth);
        result.putDouble("height", screenHeight);
        result.putDouble("heightStatus", statusBarHeight);
        responder.onSuccess(result);
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public int getLatestHyBridge() {
        String hybridgePath = AppPathUtils.getDirPath(getContext(), "system");
        int maxn = 0;
        // Each entry in the system directory is read as a folder named by an integer version, and
        // the largest is returned. For example, folders 3, 12 and 7 give 12. When there are no
        // entries the result is 0.
        for (File file : FileUtils.listFiles(hybridgePath)) {
            String hybridgeVersion = file.getName();
            int vn = Integer.parseInt(hybridgeVersion);
            if (maxn < vn) {
                maxn = vn;
            }
        }
        Toast.makeText(getContext(), maxn + "", Toast.LENGTH_SHORT).show();
        return maxn;
    }


    @ExposedMethod
    @BridgeLevel(level = 0)
    public void getWebViewThreadID(ReadableHBMap properties) {
        // Only prints the id of the thread running this bridge call. No callback is answered.
        long id = Thread.currentThread().getId();
        System.out.println("WebViewThreadID:" + id);
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void isX5(ReadableHBMap properties) {
        Responder responder = new Responder(properties);
        responder.onSuccess(AppApplication.getInstance().x5Ready);
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void navigateToNotificationSettings(ReadableHBMap properties) {
        Responder responder = new Responder(properties);
        ((BaseActivity) getContext()).setPermissionCallback(new BaseActivity.PermissionCallback() {
            @Override
            public void onGranted() {
                responder.onSuccess();
            }

            @Override
            public void onDenied(String permission) {
                responder.onFail(permission);
            }
        });
        NotificationSettings.open(getContext());
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void phoneCall(ReadableHBMap properties) {
        String number = properties.getString("number");
        // ACTION_DIAL opens the dialer with the tel:number URI filled in. No callback is answered.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + number);
        intent.setData(data);
        getContext().startActivity(intent);
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void restartApp(ReadableHBMap properties) {
        Responder responder = new Responder(properties);
        try {
            // The delay passed to restartApp is read from the level key. Only failures are
            // reported; a successful restart sends no callback.
            int milliseconds = properties.getInt("level");
            DeviceUtils.restartApp(getContext(), milliseconds);
        } catch (Exception e) {
            responder.onFail(e.toString());
        }
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setClipboard(ReadableHBMap properties) {
        Responder responder = new Responder(properties);
        String clipText = properties.getString("clipText");
        try {
            DeviceUtils.setClipboardText(getContext(), clipText);
            responder.onSuccess();
        } catch (Exception e) {
            responder.onFail(e.toString());
        }
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public Boolean setClipboardSync(ReadableHBMap properties) {
        String clipText = properties.getString("clipText");
        // Returns true whenever setClipboardText completes without throwing. Any exception goes to
        // the caller.
        DeviceUtils.setClipboardText(getContext(), clipText);
        return true;
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setHyBridgeVersion(ReadableHBMap properties) {
        Responder responder = new Responder(properties);
        String version = properties.getString("version");
        // Version 0 selects the bundled assets without checking any files. Any other value must
        // pass the folder and digits check below.
        if (version.equals("0")) {
            AppConfigUtils.resetHybridVersion(getContext());
            AppApplication.getInstance().webRootUrl = "file:///android_asset/prod";
            AppApplication.getInstance().resourceVersion = 0;
            responder.onSuccess("当前版本:初始版本");
            ModuleRegistry.getInstance().setVersion(0);
        } else {
            String path = AppPathUtils.getDirPath(getContext(), "system");
            // Version folders are numbered, so any other name is no version.
            if (new File(path + version).exists() && version.matches("\\d+")) {
                // The chosen version is saved under NATIVE__HB_LATEST_VERSION in the
                // hybrid_version preferences. apply writes asynchronously, while the in-memory
                // fields below take effect at once.
                SharedPreferences prefs = getContext().getSharedPreferences("hybrid_version", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();//获取编辑器
                editor.putString("NATIVE__HB_LATEST_VERSION", version);
                editor.apply();
                AppApplication.getInstance().webRootUrl = "file://" + AppPathUtils.getDirPath(getContext(), "system") + version;
                AppApplication.getInstance().resourceVersion = Integer.parseInt(version);
                responder.onSuccess("当前版本:" + version);
                ModuleRegistry.getInstance().setVersion(Integer.parseInt(version));
            } else {
                responder.onFail("指定版本不存在");
            }
        }
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void updateHyBridge(ReadableHBMap properties) {
        Responder responder = new Responder(properties);
        String url = properties.getString("url");
        String md5 = properties.getString("md5");
        String version = properties.getString("version");
        // The immediate flag is forwarded to updateHybrid as its restart argument. md5 is passed
        // only to the AppConfigUtils constructor.
        boolean restart = properties.getBoolean("immediate");
        // The UpdateCallback relays AppConfigUtils results to the Responder. The JS answer
        // therefore arrives whenever the update reports, not when this method returns.
        AppConfigUtils appConfigUtils = new AppConfigUtils(getContext(), url, md5, version, new AppConfigUtils.UpdateCallback() {
            @Override
            public void onSuccess(String msg) {
                responder.onSuccess(msg);
            }

            @Override
            public void onFailure(String msg) {
                responder.onFail(msg);
            }
        });
        appConfigUtils.updateHybrid(getContext(), url, version, restart);
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void updateNativeApp(ReadableHBMap properties) {
        Responder responder = new Responder(properties);
        String url = properties.getString("url");
        String md5 = properties.getString("md5");
        String version = properties.getString("version");
        AppConfigUtils appConfigUtils = new AppConfigUtils(getContext(), url, md5, version, new AppConfigUtils.UpdateCallback() {
            @Override
            public void onSuccess(String msg) {
                responder.onSuccess(msg);
            }

            @Override
            public void onFailure(String msg) {
                responder.onFail(msg);
            }
        });
        // Unlike updateHyBridge, updateApp receives only the context. url, md5 and version are
        // passed only through the constructor.
        appConfigUtils.updateApp(getContext());
    }

    @BridgeLevel(level = 0)
    @ExposedMethod
    public String getClipboardSync() {
        return DeviceUtils.getClipboardText(getContext());
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public boolean isX5Sync() {
        return AppApplication.getInstance().x5Ready;
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void appInit(ReadableHBMap properties) {
        Responder responder = new Responder(properties);
        // sdksInitialized is set as soon as initSdks returns. Later calls therefore answer success
        // at once without starting initialisation again, while the first call answers from
        // onFinished.
        if (!AppApplication.getInstance().sdksInitialized) {
            AppApplication.getInstance().initSdks(new AppApplication.InitCallback() {
                @Override
                public void onFinished() {
                    responder.onSuccess();
                }
            });
            AppApplication.getInstance().sdksInitialized = true;
        } else {
            responder.onSuccess();
        }
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void appInitSync() {
        if (!AppApplication.getInstance().sdksInitialized) {
            // Passes a null callback, so nothing is notified when initialisation finishes. The
            // shared flag also stops appInit from running initSdks a second time.
            AppApplication.getInstance().initSdks(null);
            AppApplication.getInstance().sdksInitialized = true;
        }
    }


}
