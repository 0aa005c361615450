/*
 * Reads image rows from MediaStore's external images collection and groups them into albums by
 * bucket ID. queryAllAlbums makes one pass over all images, newest first, and builds a
 * LinkedHashMap from bucket ID to an AlbumInfo holding the name, cover and image URIs.
 * getAlbumList reorders those albums by image count. queryImagesByBucketId runs a separate
 * filtered query for a single bucket. Album names missing from MediaStore are derived by
 * getBucketNameFromPath. No method checks permissions; any exception from a query is caught, and
 * whatever was collected so far is returned.
 */
package com.zhihu.matisse.internal.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zhihu.matisse.internal.entity.AlbumInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册查询工具类
 * 
 * 负责从系统相册中查询所有本地相册，并给每个相册打上名称标签。
 *
 * 注意：此工具类只负责数据抓取，不负责权限检查。
 * 使用前必须先通过 PermissionHelper 判断权限。
 */
public class AlbumQueryHelper {

    /**
     * 查询所有相册，并给每个相册打上名称标签
     * 
     * 注意：调用此方法前，必须先通过 PermissionHelper 检查权限
     * 
     * @param context 上下文
     * @return 相册列表，按图片数量从大到小排序
     */
    @NonNull
    public static List<AlbumInfo> getAlbumList(@NonNull Context context) {
        // The map's order is the order in which each bucket's newest image appeared, so before
        // sorting, the list runs from the most recently updated album to the least.
        Map<Long, AlbumInfo> albumMap = queryAllAlbums(context);
        List<AlbumInfo> result = new ArrayList<>(albumMap.values());
        
        // 按图片数量从大到小排序
        result.sort((a, b) -> {
            // A null URI list counts as zero images, so such an album sorts with the empty ones at
            // the end.
            int countA = a.getImageUris() != null ? a.getImageUris().size() : 0;
            int countB = b.getImageUris() != null ? b.getImageUris().size() : 0;
            // The arguments are swapped to sort in descending order: with counts 3 and 10,
            // compare(10, 3) is positive, so the 10-image album comes first. List.sort is stable,
            // so albums with equal counts keep their recency order from the map.
            return Integer.compare(countB, countA);
        });
        
        return result;
    }

    /**
     * 从文件路径提取相册名称
     * 例如：/storage/emulated/0/DCIM/Camera/xxx.jpg -> Camera
     * 
     * @param filePath 文件路径
     * @param bucketId 文件夹ID（用于生成默认名称）
     * @return 相册名称
     */
    @NonNull
    private static String getBucketNameFromPath(@Nullable String filePath, long bucketId) {
        // Without a path there is no folder to read, so the name is a generic label followed by
        // the bucket ID.
        if (filePath == null || filePath.isEmpty()) {
            return "相册 " + bucketId;
        }
        
        // 提取文件夹名：/storage/emulated/0/DCIM/Camera/xxx.jpg -> Camera
        int lastSlash = filePath.lastIndexOf('/');
        // A value above 0 means there is text before the slash that precedes the file name. A path
        // such as /x.jpg has its slash at index 0, has no folder, and falls through to the default
        // name.
        if (lastSlash > 0) {
            String folderPath = filePath.substring(0, lastSlash);
            // Trace for /storage/emulated/0/DCIM/Camera/xxx.jpg: folderPath is
            // /storage/emulated/0/DCIM/Camera, its last slash sits just before Camera, and so
            // folderName is Camera. For a relative path a/b.jpg, no second slash is found and
            // folderPath a is returned as is.
            int lastFolderSlash = folderPath.lastIndexOf('/');
            if (lastFolderSlash >= 0) {
                // The chain below maps well-known folders to fixed labels, and the first match
                // wins. The English names compare case-insensitively. The MicroMsg and tencent
                // checks are case-sensitive substring tests, so a folder named QQ_Images maps to
                // the QQ label and Camera maps to the camera label.
                String folderName = folderPath.substring(lastFolderSlash + 1);
                
                // 特殊处理常见相册名称
                if (folderName.equalsIgnoreCase("Screenshots") || folderName.equals("屏幕截图")) {
                    return "屏幕截图";
                } else if (folderName.equalsIgnoreCase("Downloads") || folderName.equals("下载")) {
                    return "下载";
                } else if (folderName.equalsIgnoreCase("Camera") || folderName.equals("相机")) {
                    return "相机";
                } else if (folderName.equalsIgnoreCase("Pictures") || folderName.equals("图片")) {
                    return "图片";
                } else if (folderName.equalsIgnoreCase("DCIM")) {
                    return "DCIM";
                } else if (folderName.contains("MicroMsg") || folderName.contains("微信")) {
                    return "微信";
                } else if (folderName.contains("tencent") || folderName.contains("QQ")) {
                    return "QQ";
                } else if (folderName.isEmpty()) {
                    // folderName is empty only when the folder path ends in a slash, as with a
                    // doubled slash in /a//x.jpg, so the default label is used.
                    return "相册 " + bucketId;
                }
                
                // Any other folder name is returned unchanged; for example, Wallpapers stays
                // Wallpapers.
                return folderName;
            }
            // 只有一级目录时直接使用该目录
            return folderPath;
        }
        
        // 如果无法解析路径，使用默认名称
        return "相册 " + bucketId;
    }

    /**
     * 查询所有相册，返回 Map<bucketId, AlbumInfo>
     * 
     * bucket_display_name 就是相册文件夹名。
     * 
     * 某些情况下 bucket_display_name 可能为空，此时会从文件路径提取名称，
     * 无法提取时使用 bucketId 生成名称。
     * 
     * 注意：调用此方法前，必须先通过 PermissionHelper 检查权限
     * 
     * @param context 上下文
     * @return bucketId -> AlbumInfo 的映射
     */
    @NonNull
    public static Map<Long, AlbumInfo> queryAllAlbums(@NonNull Context context) {
        // The LinkedHashMap keeps buckets in order of first appearance. getAlbumList relies on
        // that order to break ties between albums of equal size.
        Map<Long, AlbumInfo> result = new LinkedHashMap<>();

        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATA
        };

        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Newest-first order makes the first row seen for each bucket its most recent image, and
        // that image becomes the album's cover below.
        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

        // try-with-resources closes the cursor whether the loop finishes or throws.
        try (Cursor cursor = context.getContentResolver().query(
                collection,
                projection,
                null,
                null,
                sortOrder)) {

            if (cursor == null) return result;

            // getColumnIndexOrThrow throws if a column is absent. The catch below then returns the
            // map, which is still empty at that point.
            int idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int bucketIdCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
            int bucketNameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int dataCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            while (cursor.moveToNext()) {
                long imageId = cursor.getLong(idCol);
                long bucketId = cursor.getLong(bucketIdCol);
                String bucketName = cursor.getString(bucketNameCol);
                String filePath = cursor.getString(dataCol);
                
                // 如果 bucketName 为空，从文件路径提取文件夹名称
                if (bucketName == null || bucketName.isEmpty()) {
                    // A name is resolved for every row, but only the row that creates the album
                    // stores it. Later rows in the same bucket never change the album's name.
                    bucketName = getBucketNameFromPath(filePath, bucketId);
                }

                // The item URI is the collection URI with the row ID appended, which is the form
                // ContentResolver can open.
                Uri imageUri = ContentUris.withAppendedId(collection, imageId);

                // The first row of a bucket creates its album with an empty, mutable URI list;
                // every row then falls through to the append below.
                if (!result.containsKey(bucketId)) {
                    AlbumInfo albumInfo = new AlbumInfo();

                    albumInfo.setBucketId(bucketId);
                    albumInfo.setDisplayName(bucketName);
                    albumInfo.setImageUris(new ArrayList<>());

                    result.put(bucketId, albumInfo);
                }

                AlbumInfo info = result.get(bucketId);
                if (info != null && info.getImageUris() != null) {
                    // Rows are appended in cursor order, so each album's list runs from newest to
                    // oldest.
                    info.getImageUris().add(imageUri);

                    // 第一张图作为封面
                    if (info.getCoverUri() == null) {
                        // The cover is set only once, on the bucket's first and therefore newest
                        // image; later rows leave it unchanged.
                        info.setCoverUri(imageUri);
                    }
                }
            }
        } catch (Exception e) {
            // 查询异常，返回已收集的结果
            e.printStackTrace();
        }

        // If an exception stopped the loop part-way, the albums collected so far are returned, and
        // the last one may have an incomplete image list.
        return result;
    }

    /**
     * 查询指定相册的所有图片
     * 
     * 注意：调用此方法前，必须先通过 PermissionHelper 检查权限
     * 
     * @param context 上下文
     * @param bucketId 相册ID
     * @return 图片URI列表，按日期从新到旧排序
     */
    @NonNull
    public static List<Uri> queryImagesByBucketId(@NonNull Context context, long bucketId) {
        List<Uri> uris = new ArrayList<>();

        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_ADDED
        };

        // The ? placeholder is bound to the bucket ID given as text in selectionArgs, so the ID is
        // never spliced into the SQL string.
        String selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
        String[] selectionArgs = { String.valueOf(bucketId) };

        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

        try (Cursor cursor = context.getContentResolver().query(
                collection,
                projection,
                selection,
                selectionArgs,
                sortOrder)) {

            // A null cursor yields the empty list, just as an unknown bucket ID or a failed query
            // does.
            if (cursor == null) return uris;

            int idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idCol);
                // Only _ID is read. The URI is built the same way as in queryAllAlbums, so both
                // methods give equal URIs for the same image.
                Uri contentUri = ContentUris.withAppendedId(collection, id);
                uris.add(contentUri);
            }
        } catch (Exception e) {
            // 查询异常，返回已收集的结果
            e.printStackTrace();
        }

        return uris;
    }
}
