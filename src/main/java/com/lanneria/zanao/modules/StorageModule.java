/*
 * Exposes storage to the bridge under the module name "Storage", backed by three stores.
 * Preferences are persistent string key-value pairs in the private SharedPreferences file
 * "storage". Memory is the process-wide extraParams map on AppApplication, which lasts only while
 * the process lives. The third store is files under the cache and app files directories. Most
 * operations come in two variants: one replies through a Responder built from params, and a Sync
 * variant returns its value directly or replies nothing. Preference writes use apply(), so a read
 * in the same process sees the new value at once even before it reaches disk.
 */
package com.lanneria.zanao.modules;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanneria.zanao.app.AppApplication;
import com.lanneria.zanao.presentation.LBYActivity;

import java.io.File;
import java.io.IOException;

import unnamed.BridgeLevel;
import unnamed.BridgeModule;
import unnamed.ExposedMethod;
import unnamed.FileUtils;
import unnamed.ReadableHBMap;
import unnamed.AppPathUtils;

public class StorageModule extends BridgeModule {
    @Override
    public String getModuleName() {
        return "Storage";
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void getPreLoadData(ReadableHBMap params) {
        final BaseModule.Responder callback = new BaseModule.Responder(params);
        ReadableHBMap data = null;
        // Preload data exists only on an LBYActivity; hosted by any other activity, the call
        // fails.
        if (getContext() instanceof LBYActivity) {
            data = ((LBYActivity)getContext()).getPreviousData();
            callback.onSuccess(data);
        } else {
            callback.onFail("当前activity无法获取PreLoadData");
        }
    }
    
    @ExposedMethod
    @BridgeLevel(level = 0)
    public ReadableHBMap getPreLoadDataSync() {
        // The sync variant returns null instead of failing when the host is not an LBYActivity.
        ReadableHBMap data = null;
        if (getContext() instanceof LBYActivity) {
            data = ((LBYActivity)getContext()).getPreviousData();
        }
        return data;
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setStorage(ReadableHBMap params) {
        String key = params.getString("key");
        String value = params.getString("value");
        BaseModule.Responder callback = new BaseModule.Responder(params);
        try {
            SharedPreferences prefs = getContext().getSharedPreferences("storage", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            // apply() writes to disk in the background, so success here means the in-memory
            // preferences changed, not that the disk write finished.
            editor.apply(); // 提交更改
        } catch (Exception e) {
            // The exception object itself is passed as the failure, not a message string.
            callback.onFail(e);
            return;
        }
        callback.onSuccess(Boolean.TRUE);
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public Boolean setStorageSync(ReadableHBMap params) {
        String key = params.getString("key");
        String value = params.getString("value");
        try {
            SharedPreferences prefs = getContext().getSharedPreferences("storage", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply(); // 提交更改
        } catch (Exception e) {
            // false comes only from an exception thrown before apply(). A later disk write failure
            // is not seen here.
            return false;
        }
        return true;
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void getStorage(ReadableHBMap params) {
        String key = params.getString("key");
        SharedPreferences prefs = getContext().getSharedPreferences("storage", Context.MODE_PRIVATE);
        // A missing key yields "", so the caller cannot tell an absent key from a stored empty
        // string.
        String result = prefs.getString(key, "");
        new BaseModule.Responder(params).onSuccess(result);
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public String getStorageSync(ReadableHBMap params) {
        String key = params.getString("key");
        SharedPreferences prefs = getContext().getSharedPreferences("storage", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void clearStorage(ReadableHBMap params) {
        String key = params.getString("key");
        SharedPreferences prefs = getContext().getSharedPreferences("storage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removing a key that is absent changes nothing, and success is still reported.
        editor.remove(key);
        editor.apply(); // 提交更改
        BaseModule.Responder callback = new BaseModule.Responder(params);
        callback.onSuccess();
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void clearStorageSync(ReadableHBMap params) {
        String key = params.getString("key");
        SharedPreferences prefs = getContext().getSharedPreferences("storage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply(); // 提交更改
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void getMemory(ReadableHBMap params) {
        BaseModule.Responder callback = new BaseModule.Responder(params);
        String key = params.getString("key");
        // containsKey is checked first, so an absent key fails with a message instead of
        // succeeding with null.
        if (AppApplication.getInstance().extraParams.containsKey(key)) {
            String value = AppApplication.getInstance().extraParams.get(key);
            callback.onSuccess(value);
        } else {
            callback.onFail("没找到对应key");
        }
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public String getMemorySync(ReadableHBMap params) {
        String key = params.getString("key");
        // Unlike getMemory, an absent key returns null here instead of failing.
        return AppApplication.getInstance().extraParams.get(key);
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setMemory(ReadableHBMap params) {
        BaseModule.Responder callback = new BaseModule.Responder(params);
        String key = params.getString("key");
        String value = params.getString("value");
        AppApplication.getInstance().extraParams.put(key, value);
        callback.onSuccess();
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void setMemorySync(ReadableHBMap params) {
        String key = params.getString("key");
        String value = params.getString("value");
        AppApplication.getInstance().extraParams.put(key, value);
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void clearMemory(ReadableHBMap params) {
        BaseModule.Responder callback = new BaseModule.Responder(params);
        String key = params.getString("key");
        // remove returns the value that was stored, or null if the key was absent, and that value
        // is sent back as the success payload.
        String value = AppApplication.getInstance().extraParams.remove(key);
        callback.onSuccess(value);
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public String clearMemorySync(ReadableHBMap params) {
        String key = params.getString("key");
        return AppApplication.getInstance().extraParams.remove(key);
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void clearCache(ReadableHBMap params) {
        final BaseModule.Responder callback = new BaseModule.Responder(params);

        // The "compress" cache folder is deleted when it exists, and its outcome does not affect
        // the reply.
        String filePath = AppPathUtils.getCachePath(getContext()) + "compress" + File.separator;
        File folder = new File(filePath);
        if (folder.exists()) {
            FileUtils.deleteDir(filePath);
        }
        String downloadPath = AppPathUtils.getCachePath(getContext()) + "image_manager_disk_cache" + File.separator;
        folder = new File(downloadPath);
        // Success has two shapes: no payload when the image cache folder does not exist, and the
        // message "succeed!!!" after deleting it.
        if (!folder.exists()) {
            callback.onSuccess();
            return;
        }
        FileUtils.deleteDir(downloadPath);
        callback.onSuccess("succeed!!!");
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void getSDStorage(ReadableHBMap params) {
        final BaseModule.Responder callBack = new BaseModule.Responder(params);
        String path = AppPathUtils.getSdStoragePath();
        callBack.onSuccess(path);
    }

    @ExposedMethod
    @BridgeLevel(level = 0)
    public void clearDownloadFile(ReadableHBMap params) {
        final BaseModule.Responder callBack = new BaseModule.Responder(params);
        String fileName = params.getString("fileName");
        // A null fileName is treated like an empty one, which means clearing the whole download
        // directory.
        if (fileName == null) {
            fileName = "";
        }
        File file = null;
        if (fileName.isEmpty()) {
            // The size is measured before deletion and returned. refreshBgPath is reset because
            // any file it pointed to is removed along with the directory.
            file = new File(getContext().getFilesDir().getPath() + File.separator + "download" + File.separator);
            AppApplication.getInstance().refreshBgPath = "";
            long filesize = FileUtils.getDirSize(file);
            FileUtils.deleteDir(file);
            callBack.onSuccess(filesize);
        } else {
            File downloadDir = new File(getContext().getFilesDir().getPath() + File.separator + "download");
            file = new File(getContext().getFilesDir().getPath() + File.separator + "download" + File.separator + fileName);
            // A name that resolves outside the download directory is not deleted. For example,
            // "../x" resolves to the files directory, so the reply is false.
            if (!isInsideDir(downloadDir, file)) {
                callBack.onSuccess(false);
                return;
            }
            String filePath = getContext().getFilesDir().getPath() + File.separator + "download" + File.separator + fileName;
            // refreshBgPath is compared with the uncanonicalised path string and cleared when it
            // names the file being deleted.
            if (filePath.equals(AppApplication.getInstance().refreshBgPath)) {
                AppApplication.getInstance().refreshBgPath = "";
            }
            // The reply is File.delete()'s result, which is false when the file does not exist.
            boolean success = file.delete();
            callBack.onSuccess(success);
        }
    }

    /**
     * Compares canonical paths so that ".." segments and symlinks are resolved first. The
     * separator appended to the base stops a sibling such as "download2/a" from matching the
     * prefix "download". An IOException while resolving the paths counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
