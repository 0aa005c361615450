/*
 * Exposes device, permission, clipboard, network and web-bundle operations to page JavaScript, one
 * public method per call. Each method parses the event string with parseParams, then either
 * reports through a Callback built from those params and returns a bare buildResult flag, or, in
 * the Sync variants, puts the value straight into the returned result. AppApplication's
 * sdksInitialized, webRootUrl, resourceVersion and x5Ready fields and the ModuleRegistry version
 * are shared across calls; cleanHyBridge and setHyBridgeVersion change the last three together so
 * they stay in step. Several methods cast getContext() to Activity, BaseActivity or
 * BaseWebActivity, so the bridge must be attached to such an activity or those calls throw
 * ClassCastException.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanneria.zanao.app.AppApplication;
import com.lanneria.zanao.presentation.base.BaseActivity;
import com.lanneria.zanao.presentation.base.BaseWebActivity;
import com.lanneria.zanao.utils.RomUtils;
import com.heytap.msp.push.HeytapPushManager;
import com.brilaria.hybridge.type.WritableHBMap;

import java.io.File;
import java.util.Locale;

public class HyBridgeBridge extends BaseJsBridge {
    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String appInit(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        // The page learns the outcome through callback; the returned string only reports that the
        // call was accepted.
        Callback callback = new Callback(params);
        // Application-level initialization runs only once
        if(!AppApplication.getInstance().sdksInitialized){
            // The outcome is reported from onFinished, so the page waits until initSdks signals
            // completion.
            AppApplication.getInstance().initSdks(new AppApplication.InitCallback() {
                @Override
                public void onFinished() {
                    callback.success();
                }
            });
            // The flag is set as soon as initSdks returns, before onFinished runs, so a second
            // call made while initialization is still in progress gets success at once.
            AppApplication.getInstance().sdksInitialized = true;
        } else {
            callback.success();
        }
        return buildResult(null, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String appInitSync(String event) {
        if(!AppApplication.getInstance().sdksInitialized){
            // No completion callback is passed, so this returns once initSdks returns; it sets the
            // same flag as appInit, so whichever runs first stops the other from initializing
            // again.
            AppApplication.getInstance().initSdks(null);
            AppApplication.getInstance().sdksInitialized = true;
        }
        return buildResult(null, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String checkNotifySetting(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        Callback callback = new Callback(params);
        try {
            callback.success(NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        } catch (Exception e) {
            // On failure the page gets both a fail callback with the exception text and a false
            // result flag.
            callback.fail(e.toString());
            return buildResult(null, false);
        }
        return buildResult(null, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String checkNotifySettingSync(String event) {
        // Unlike checkNotifySetting there is no try block, so any exception from the lookup
        // reaches the caller.
        return buildResult(NotificationManagerCompat.from(getContext()).areNotificationsEnabled(), true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String checkPermission(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        Callback callback = new Callback(params);
        // The page passes only the short name; for example "CAMERA" becomes
        // "android.permission.CAMERA", so a full permission name would gain the prefix twice and
        // read as not granted.
        String permission = params.getString("permission");
        PackageManager pm = getContext().getPackageManager();
        int status = pm.checkPermission("android.permission." + permission, getContext().getPackageName());
        callback.success(status == PackageManager.PERMISSION_GRANTED);
        return buildResult(null, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String checkPermissionSync(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        String permission = params.getString("permission");
        PackageManager pm = getContext().getPackageManager();
        int status = pm.checkPermission("android.permission." + permission, getContext().getPackageName());
        return buildResult(status == PackageManager.PERMISSION_GRANTED, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String checkPermissions(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        Callback callback = new Callback(params);
        // Keys are the short permission names, and five permissions are reported, INTERNET among
        // them.
        WritableHBMap map = new WritableHBMap.Create();
        PackageManager pm = getContext().getPackageManager();
        int statusWrite = pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getContext().getPackageName());
        map.putBoolean("WRITE_EXTERNAL_STORAGE", statusWrite == PackageManager.PERMISSION_GRANTED);
        int statusRead = pm.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getContext().getPackageName());
        map.putBoolean("READ_EXTERNAL_STORAGE", statusRead == PackageManager.PERMISSION_GRANTED);
        int statusCallPhone = pm.checkPermission(Manifest.permission.CALL_PHONE, getContext().getPackageName());
        map.putBoolean("CALL_PHONE", statusCallPhone == PackageManager.PERMISSION_GRANTED);
        int statusCamera = pm.checkPermission(Manifest.permission.CAMERA, getContext().getPackageName());
        map.putBoolean("CAMERA", statusCamera == PackageManager.PERMISSION_GRANTED);
        int statusInternet = pm.checkPermission(Manifest.permission.INTERNET, getContext().getPackageName());
        map.putBoolean("INTERNET", statusInternet == PackageManager.PERMISSION_GRANTED);
        callback.success(map);
        return buildResult(null, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String checkPermissionsSync(String event) {
        // Keys here are the full Manifest permission strings such as "android.permission.CAMERA",
        // not the short names used by checkPermissions, and INTERNET is not included.
        WritableHBMap map = new WritableHBMap.Create();
        PackageManager pm = getContext().getPackageManager();
        int statusWrite = pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getContext().getPackageName());
        map.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, statusWrite == PackageManager.PERMISSION_GRANTED);
        int statusRead = pm.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getContext().getPackageName());
        map.putBoolean(Manifest.permission.READ_EXTERNAL_STORAGE, statusRead == PackageManager.PERMISSION_GRANTED);
        int statusCallPhone = pm.checkPermission(Manifest.permission.CALL_PHONE, getContext().getPackageName());
        map.putBoolean(Manifest.permission.CALL_PHONE, statusCallPhone == PackageManager.PERMISSION_GRANTED);
        int statusCamera = pm.checkPermission(Manifest.permission.CAMERA, getContext().getPackageName());
        map.putBoolean(Manifest.permission.CAMERA, statusCamera == PackageManager.PERMISSION_GRANTED);
        return buildResult(map, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String cleanHyBridge(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        Callback callback = new Callback(params);
        // Deleting the whole system directory removes every downloaded bundle version at once.
        File systemDir = new File(AppPathUtils.getDirPath(getContext(), "system"));
        boolean status = FileUtils.deleteDir(systemDir);
        if(status){
            // On success the stored version, webRootUrl, resourceVersion and the registry version
            // are reset together to the bundled assets and version 0, the same state
            // setHyBridgeVersion sets for "0".
            AppConfigUtils.resetHybridVersion(getContext());
            callback.success("清理完毕");
            Toast.makeText(getContext(), "清理完毕", Toast.LENGTH_SHORT).show();
            AppApplication.getInstance().webRootUrl = "file:///android_asset/prod";
            AppApplication.getInstance().resourceVersion = 0;
            ModuleRegistry.getInstance().setVersion(0);
        } else {
            callback.fail("清理失败");
            Toast.makeText(getContext(), "清理失败", Toast.LENGTH_SHORT).show();
        }
        // The returned flag is true whether or not deletion worked; only the callback and the
        // toast carry the outcome.
        return buildResult(null, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String floatingToast(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        final Activity activity = (Activity) getContext();
        new Callback(params);
        String message = params.getString("message");
        int duration = params.getInt("duration");
        String picUrl = params.getString("image_url");
        final JsCallback clickCallback = params.getCallback("clickCallback");
        // The JS clickCallback is handed on as is, so showDialog decides when the page is called
        // back.
        AppApplication.getInstance().showDialog(activity, message, duration, picUrl, clickCallback);
        return buildResult(null, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    @SuppressLint("HardwareIds")
    public String getAppInfo(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        Callback callback = new Callback(params);
        WritableHBMap map = new WritableHBMap.Create();
        // os and hbVersion are put before the try block, so they are present even when a later
        // lookup throws.
        map.putString("os", "Android");
        map.putInt("hbVersion", ModuleRegistry.getInstance().getVersion());
        try {
            PackageManager packageManager = getContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getContext().getPackageName(), 0);
            PackageInfo packageInfo = packageManager.getPackageInfo(getContext().getPackageName(), 0);
            map.putString("name", (String) packageManager.getApplicationLabel(applicationInfo));
            map.putString("appVersionName", packageInfo.versionName);
            map.putInt("appVersionCode", packageInfo.versionCode);
            map.putString("brand", Build.BRAND);
            // Lower-casing with Locale.ROOT keeps the comparison independent of the device
            // language, whose case rules could otherwise change letters such as 'i'.
            String manufacturer = DeviceUtils.getManufacturer();
            // OPPO-family devices use Heytap push, all others use MiPush
            if (TextUtils.equals(manufacturer.toLowerCase(Locale.ROOT), "oppo") ||
                TextUtils.equals(manufacturer.toLowerCase(Locale.ROOT), "realme") ||
                TextUtils.equals(manufacturer.toLowerCase(Locale.ROOT), "oneplus")){
                map.putString("regId", HeytapPushManager.getRegisterID());
                map.putString("regType", "oppopush");
            } else {
                map.putString("regId", com.xiaomi.mipush.sdk.MiPushClient.getRegId(getContext()));
                map.putString("regType", "mipush");
            }
            map.putString("deviceId", DeviceUtils.getDeviceId(getContext()));
            map.putString("systemVersion", String.valueOf(Build.VERSION.SDK_INT));
            map.putString("romName", RomUtils.getRom().getName());
            map.putString("romVersion", RomUtils.getRomVersion());
            String cacheSize = CacheUtils.getCacheSize(getContext());
            // TextUtils.isEmpty covers both null and "", and either is replaced by the placeholder
            // "errorData".
            map.putString("cacheSize", TextUtils.isEmpty(cacheSize) ? "errorData" : cacheSize);
            callback.success(map);
        } catch (Exception e) {
            // The page receives only the exception message here, and the result flag becomes
            // false.
            callback.fail(e.getMessage());
            e.printStackTrace();
            return buildResult(null, false);
        }
        return buildResult(null, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    @SuppressLint("HardwareIds")
    public String getAppInfoSync(String event) {
        WritableHBMap map = new WritableHBMap.Create();
        map.putString("os", "Android");
        map.putInt("hbVersion", ModuleRegistry.getInstance().getVersion());
        try {
            PackageManager packageManager = getContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getContext().getPackageName(), 0);
            PackageInfo packageInfo = packageManager.getPackageInfo(getContext().getPackageName(), 0);
            map.putString("name", (String) packageManager.getApplicationLabel(applicationInfo));
            map.putString("appVersionName", packageInfo.versionName);
            map.putInt("appVersionCode", packageInfo.versionCode);
            map.putString("brand", Build.BRAND);
            String manufacturer = DeviceUtils.getManufacturer();
            if (TextUtils.equals(manufacturer.toLowerCase(Locale.ROOT), "oppo") ||
                    TextUtils.equals(manufacturer.toLowerCase(Locale.ROOT), "realme") ||
                    TextUtils.equals(manufacturer.toLowerCase(Locale.ROOT), "oneplus")){
                map.putString("regId", HeytapPushManager.getRegisterID());
                map.putString("regType", "oppopush");
            } else {
                map.putString("regId", com.xiaomi.mipush.sdk.MiPushClient.getRegId(getContext()));
                map.putString("regType", "mipush");
            }
            map.putString("deviceId", DeviceUtils.getDeviceId(getContext()));
            map.putString("systemVersion", String.valueOf(Build.VERSION.SDK_INT));
            map.putString("romName", RomUtils.getRom().getName());
            map.putString("romVersion", RomUtils.getRomVersion());
            String cacheSize = CacheUtils.getCacheSize(getContext());
            // The placeholder here is "error_data", not the "errorData" used by getAppInfo.
            map.putString("cacheSize", TextUtils.isEmpty(cacheSize) ? "error_data" : cacheSize);
            // Success returns the map from inside the try; reaching the end means a lookup threw,
            // so the partial map is returned with an "err" entry and a false flag.
            return buildResult(map, true);
        } catch (Exception e) {
            e.printStackTrace();
            map.putString("err", e.toString());
        }
        return buildResult(map, false);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String getClipboard(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        Callback callback = new Callback(params);
        try {
            callback.success(DeviceUtils.getClipboardText(getContext()));
        } catch (Exception e) {
            callback.fail(e.toString());
            return buildResult(null, false);
        }
        return buildResult(null, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String getClipboardSync(String event) {
        // No try block here, so a failure reading the clipboard reaches the caller instead of a
        // false flag.
        return buildResult(DeviceUtils.getClipboardText(getContext()), true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String getDisplayMetrics(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        Callback callback = new Callback(params);
        // Requires an Activity context for the ScreenUtils lookups; the int values are stored as
        // doubles in the map.
        Activity activity = (Activity) getContext();
        int width = ScreenUtils.getScreenWidth(activity);
        int height = ScreenUtils.getScreenHeight(activity);
        int heightStatus = ScreenUtils.getStatusBarHeight(activity);
        WritableHBMap map = new WritableHBMap.Create();
        map.putDouble("width", width);
        map.putDouble("height", height);
        map.putDouble("heightStatus", heightStatus);
        callback.success(map);
        return buildResult(null, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String getLatestHyBridge(String event) {
        // Starting at 0 means an empty system directory yields 0.
        int maxVersion = 0;
        // Version directories are named by their version number
        for (File file : FileUtils.listFiles(AppPathUtils.getDirPath(getContext(), "system"))) {
            int newVersion = Integer.parseInt(file.getName());
            if (maxVersion < newVersion) {
                maxVersion = newVersion;
            }
        }
        // The number is shown as a toast and returned as the result value; no Callback is used.
        Toast.makeText(getContext(),String.format("%s", maxVersion), Toast.LENGTH_SHORT).show();
        return buildResult(maxVersion, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String injectJs(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        // The "code" string is passed unchanged to the hosting BaseWebActivity's bridge for
        // injection into the page.
        String script = params.getString("code");
        ((BaseWebActivity)getContext()).getJsBridge().injectScript(script);
        return buildResult(null, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String isNetworkAvailable(String event) {
        // The result is the string "true" or "false" rather than a boolean, and every path that
        // finds no usable network falls through to "false".
        ConnectivityManager connMgr = (ConnectivityManager) ((BaseActivity)getContext()).getSystemService(Context.CONNECTIVITY_SERVICE);
        if(null != connMgr) {
            // From API 23 the active Network and its capabilities are used; only WiFi, cellular or
            // Ethernet transport counts as available.
            if(Build.VERSION.SDK_INT >= 23){
                Network network = connMgr.getActiveNetwork();
                if(null != network){
                    NetworkCapabilities networkCapabilities = connMgr.getNetworkCapabilities(network);
                    return buildResult(String.valueOf(
                        networkCapabilities != null
                                && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    ), true);
                }
            } else {
                // Below API 23 the deprecated NetworkInfo.isConnected check is used instead.
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if(null != networkInfo){
                    return buildResult(String.valueOf(networkInfo.isConnected()), true);
                }
            }
        }
        return buildResult("false", true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String isX5(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        Callback callback = new Callback(params);
        // Reports x5Ready as it stands at the moment of the call; a later change is not pushed to
        // the page.
        callback.success(AppApplication.getInstance().x5Ready);
        return buildResult(null, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String isX5Sync(String event) {
        return buildResult(AppApplication.getInstance().x5Ready, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String navigateToNotificationSettings(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        Callback callback = new Callback(params);
        BaseActivity baseActivity = (BaseActivity) getContext();
        // The page hears back only when BaseActivity calls onGranted or onDenied on this
        // PermissionCallback.
        baseActivity.setPermissionCallback(new BaseActivity.PermissionCallback() {
            @Override
            public void onGranted() {
                callback.success();
            }

            @Override
            public void onDenied(String permission) {
                callback.fail(permission);
            }
        });
        NotificationSettings.open(getContext());
        return buildResult(null, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String phoneCall(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        String phone = params.getString("number");
        // ACTION_DIAL opens the dialer with the number filled in but places no call, so it does
        // not need the CALL_PHONE permission; for "123" the data becomes "tel:123".
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + phone);
        intent.setData(data);
        getContext().startActivity(intent);
        return buildResult(null, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String requestPermissions(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        Callback callback = new Callback(params);
        // The same short-name rule as checkPermission holds: "CAMERA" is requested as
        // "android.permission.CAMERA".
        String permission = params.getString("permission");
        PackageManager pm = getContext().getPackageManager();
        int status = pm.checkPermission("android.permission." + permission, getContext().getPackageName());
        if (status == PackageManager.PERMISSION_GRANTED) {
            // An already granted permission succeeds at once, with no system dialog and no
            // callback registration.
            callback.success();
        } else {
            BaseActivity baseActivity = (BaseActivity) getContext();
            // 101 is the request code the activity receives with the permission result.
            ActivityCompat.requestPermissions((Activity) baseActivity, new String[]{"android.permission." + permission}, 101);
            baseActivity.setPermissionCallback(new BaseActivity.PermissionCallback() {
                @Override
                public void onGranted() {
                    callback.success();
                }

                @Override
                public void onDenied(String permission) {
                    callback.fail(permission);
                }
            });
        }
        return buildResult(null, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String restartApp(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        Callback callback = new Callback(params);
        try {
            // Only failure is reported through the callback; on success the "level" value is
            // passed on and the method just returns true.
            DeviceUtils.restartApp(getContext(), params.getInt("level"));
        } catch (Exception e) {
            callback.fail(e.toString());
            return buildResult(null, false);
        }
        return buildResult(null, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String setClipboard(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        Callback callback = new Callback(params);
        String clipText = params.getString("clipText");
        try {
            DeviceUtils.setClipboardText(getContext(), clipText);
            callback.success();
        } catch (Exception e) {
            callback.fail(e.toString());
            return buildResult(null, false);
        }
        return buildResult(null, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String setClipboardSync(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        String clipText = params.getString("clipText");
        // No try block, so a failure here reaches the caller instead of a false flag.
        DeviceUtils.setClipboardText(getContext(), clipText);
        return buildResult(null, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String setHyBridgeVersion(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        Callback callback = new Callback(params);
        String newVersion = params.getString("version");
        if(newVersion.equals("0")){
            AppConfigUtils.resetHybridVersion(getContext());
            AppApplication.getInstance().webRootUrl = "file:///android_asset/prod";
            AppApplication.getInstance().resourceVersion = 0;
            callback.success("当前版本:初始版本");
            ModuleRegistry.getInstance().setVersion(0);
        } else {
            // The path is the system directory string with the version appended directly, for
            // example version "12" gives getDirPath(context, "system") followed by "12".
            File nDir = new File(AppPathUtils.getDirPath(getContext(), "system")+newVersion);
            // Version folders are numbered, so any other name is no version.
            if(nDir.exists() && newVersion.matches("\\d+")){
                SharedPreferences sp = getContext().getSharedPreferences("hybrid_version", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // apply() writes the preference in the background; the in-memory fields below are
                // updated at once.
                editor.putString("NATIVE__HB_LATEST_VERSION", newVersion);
                editor.apply();
                AppApplication.getInstance().webRootUrl = "file://" + AppPathUtils.getDirPath(getContext(), "system")+newVersion;
                AppApplication.getInstance().resourceVersion = Integer.parseInt(newVersion);
                callback.success("当前版本:" + newVersion);
                ModuleRegistry.getInstance().setVersion(Integer.parseInt(newVersion));
            } else {
                callback.fail("指定版本不存在");
            }
        }
        return buildResult(null, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String updateHyBridge(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        Callback callback = new Callback(params);
        String url = params.getString("url");
        String md5 = params.getString("md5");
        String version = params.getString("version");
        // "immediate" is passed to updateHybrid as its restart argument.
        boolean restart = params.getBoolean("immediate");
        // The md5 value is given only to the constructor; the UpdateCallback forwards
        // AppConfigUtils' success or failure text unchanged to the page.
        AppConfigUtils appConfigUtils = new AppConfigUtils(getContext(), url, md5, version, new AppConfigUtils.UpdateCallback() {
            @Override
            public void onSuccess(String s) {
                callback.success(s);
            }

            @Override
            public void onFailure(String s) {
                callback.fail(s);
            }
        });
        // Returning true only means the update was started; its result arrives later through the
        // callback.
        appConfigUtils.updateHybrid(getContext(), url, version, restart);
        return buildResult(null, true);
    }

    @JavascriptInterface
    @BridgeMethod
    @AccessLevel(level = 0)
    public String updateNativeApp(String event) {
        ReadableHBMap params = (ReadableHBMap) parseParams(event, 0);
        Callback callback = new Callback(params);
        String url = params.getString("url");
        String md5 = params.getString("md5");
        String version = params.getString("version");
        AppConfigUtils appConfigUtils = new AppConfigUtils(getContext(), url, md5, version, new AppConfigUtils.UpdateCallback() {
            @Override
            public void onSuccess(String s) {
                callback.success(s);
            }

            @Override
            public void onFailure(String s) {
                callback.fail(s);
            }
        });
        // As with updateHyBridge, the page learns the outcome only through the UpdateCallback
        // forwarding.
        appConfigUtils.updateApp(getContext());
        return buildResult(null, true);
    }

    @Override
    public String getModuleName() {
        return "Device";
    }
}
