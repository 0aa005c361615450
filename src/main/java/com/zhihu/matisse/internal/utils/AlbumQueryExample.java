/*
 * Wraps each AlbumQueryHelper query in a permission gate: PermissionHelper.hasImagePermission is
 * checked first, and only when it passes does the call go on to the MediaStore query. Without the
 * permission, a prompt is started if the context is an Activity, and a new empty collection is
 * returned at once. The caller gets data only by calling again after the grant arrives through the
 * Activity's permission callback. handlePermissionResultExample forwards that callback to
 * PermissionHelper.checkPermissionResult.
 */
package com.zhihu.matisse.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.zhihu.matisse.internal.entity.AlbumInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册查询使用示例类
 * 
 * 展示如何使用 PermissionHelper 和 AlbumQueryHelper，
 * 并强调数据分离原则：model层只负责数据抓取，不负责权限检查
 */
public class AlbumQueryExample {
    
    /**
     * 示例：判断权限并查询相册列表
     * 这是推荐的使用方式：在调用类中先判断权限，再调用核心方法
     */
    @NonNull
    public static List<AlbumInfo> getAlbumListExample(@NonNull Context context) {
        // 1. 先判断权限
        if (!PermissionHelper.hasImagePermission(context)) {
            // 2. 如果没有权限，请求权限
            if (context instanceof Activity) {
                // requestImagePermission needs an Activity to show the prompt, hence the cast. The
                // request is asynchronous and is not awaited here, so the empty list below is
                // returned even if the user grants access a moment later.
                PermissionHelper.requestImagePermission((Activity) context);
            }
            // 3. 返回空数据
            return new ArrayList<>();
        }
        
        // 4. 有权限，加载数据（核心处理逻辑）
        return AlbumQueryHelper.getAlbumList(context);
    }
    
    /**
     * 示例：查询所有相册并获取数据
     */
    @NonNull
    public static Map<Long, AlbumInfo> queryAllAlbumsExample(@NonNull Context context) {
        // 判断权限
        if (!PermissionHelper.hasImagePermission(context)) {
            // A non-Activity context, such as an application or service context, cannot show the
            // prompt, so no request is made and it just gets the empty map.
            if (context instanceof Activity) {
                PermissionHelper.requestImagePermission((Activity) context);
            }
            // A LinkedHashMap matches the map type queryAllAlbums builds, so callers see the same
            // kind of ordered map in both cases.
            return new LinkedHashMap<>();
        }
        
        // 加载数据
        return AlbumQueryHelper.queryAllAlbums(context);
    }
    
    /**
     * 示例：查询指定相册的图片列表
     */
    @NonNull
    public static List<Uri> queryImagesByAlbumExample(
            @NonNull Context context, 
            long bucketId) {
        // 判断权限
        if (!PermissionHelper.hasImagePermission(context)) {
            if (context instanceof Activity) {
                // Same gate as above; the bucket ID is not looked at until permission is present.
                PermissionHelper.requestImagePermission((Activity) context);
            }
            // An empty list here looks the same as a bucket with no images; callers who must tell
            // the two apart have to check hasImagePermission themselves.
            return new ArrayList<>();
        }
        
        // 加载数据
        return AlbumQueryHelper.queryImagesByBucketId(context, bucketId);
    }
    
    /**
     * 示例：处理权限请求结果
     */
    public static void handlePermissionResultExample(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // 使用 PermissionHelper 检查权限结果
        PermissionHelper.checkPermissionResult(requestCode, permissions, grantResults);
    }
    
    /**
     * 数据结构说明示例
     * 
     * 1. AlbumInfo 结构：
     * - bucketId: 文件夹ID（唯一标识）
     * - displayName: 文件夹显示名称
     * - coverUri: 封面图片URI（第一张图片）
     * - imageUris: 该相册包含的所有图片URI列表
     * 
     * 2. 相册名称提取逻辑：
     * - 如果 bucket_display_name 为空，则从文件路径提取
     * - 路径示例：/storage/emulated/0/DCIM/Camera/xxx.jpg
     * - 提取：Camera（文件夹名）
     * - 特殊处理：识别微信、QQ、Screenshots、Downloads、Camera、Pictures、DCIM 等常见相册
     * 
     * 3. 图片数量排序：
     * - 默认按图片数量从大到小排序
     * - 可以在 AlbumQueryHelper.getAlbumList() 中修改排序逻辑
     * 
     * 4. 数据分离原则：
     * - Model 层（AlbumQueryHelper）：只负责数据抓取，不负责权限检查
     * - View 层（Activity/Fragment）：负责判断权限，再操作数据
     * - Helper 层（PermissionHelper）：独立的权限管理工具类
     */
    public static void dataStructureExample() {
        // 这个方法仅用于文档说明，不实际执行
    }
}
