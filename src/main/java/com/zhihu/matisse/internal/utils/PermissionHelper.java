/*
 * Checks and requests the single image-read permission that fits the running Android version:
 * READ_MEDIA_IMAGES from API 33 (TIRAMISU) on, and READ_EXTERNAL_STORAGE below it.
 * hasImagePermission is meant to be called first. requestImagePermission starts the system prompt
 * with a version-specific request code, and the answer arrives later in the Activity's permission
 * callback. There, checkPermissionResult accepts either code, and the two getters expose the codes
 * so callers can match them themselves.
 */
package com.zhihu.matisse.internal.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 权限工具类
 * 
 * 独立的工具类，用于判断和管理相册权限。
 * 与具体的抓取相册的类解耦，便于代码复用。
 */
public class PermissionHelper {

    /**
     * 权限请求码 - READ_MEDIA_IMAGES (Android 13+)
     */
    private static final int REQUEST_CODE_READ_MEDIA_IMAGES = 1001;
    
    /**
     * 权限请求码 - READ_EXTERNAL_STORAGE (Android 12 及以下)
     */
    private static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 1002;

    /**
     * 判断是否有读取图片权限
     * 
     * @param context 上下文
     * @return true 表示有权限，false 表示没有权限
     */
    public static boolean hasImagePermission(@NonNull Context context) {
        // The same version split is used in requestImagePermission, so the permission checked here
        // is always the one that gets requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 使用 READ_MEDIA_IMAGES
            return ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_MEDIA_IMAGES
            ) == PackageManager.PERMISSION_GRANTED;
        } else {
            // Android 12 及以下使用 READ_EXTERNAL_STORAGE
            return ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * 请求读取图片权限
     * 
     * @param activity Activity 实例
     */
    public static void requestImagePermission(@NonNull Activity activity) {
        // ActivityCompat.requestPermissions returns at once. The answer is delivered to the
        // activity's onRequestPermissionsResult along with the request code chosen here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 使用 READ_MEDIA_IMAGES
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                    REQUEST_CODE_READ_MEDIA_IMAGES
            );
        } else {
            // Android 12 及以下使用 READ_EXTERNAL_STORAGE
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_CODE_READ_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * 检查权限请求结果
     * 
     * @param requestCode 请求码
     * @param permissions 权限数组
     * @param grantResults 权限授予结果
     * @return true 表示本类发起的图片权限请求已授予，否则为 false
     */
    public static boolean checkPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 只处理本类发起的请求
        if (requestCode != REQUEST_CODE_READ_MEDIA_IMAGES && requestCode != REQUEST_CODE_READ_EXTERNAL_STORAGE) {
            // Codes from any other request made by the same Activity are not ours, so they yield
            // false without the grant results being read.
            return false;
        }
        // Only grantResults[0] is read because each request made by this class asks for exactly
        // one permission. An empty array, which Android delivers when the prompt is interrupted,
        // yields false.
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 获取 READ_MEDIA_IMAGES 权限请求码（Android 13+）
     */
    public static int getReadMediaImagesRequestCode() {
        // Lets an Activity route its onRequestPermissionsResult to checkPermissionResult by
        // comparing against this code.
        return REQUEST_CODE_READ_MEDIA_IMAGES;
    }

    /**
     * 获取 READ_EXTERNAL_STORAGE 权限请求码（Android 12 及以下）
     */
    public static int getReadExternalStorageRequestCode() {
        // This code is used by requestImagePermission below API 33; the one above is used from API
        // 33 on.
        return REQUEST_CODE_READ_EXTERNAL_STORAGE;
    }
}
