/*
 * Loads image albums from MediaStore and returns a cursor whose first row is a synthetic "All"
 * album, followed by one row per bucket with a cover URI, a count and a name. Only images with
 * _size>0 are queried, newest first. Before Android 10, the selection string carries a GROUP BY
 * into the query, so the provider returns one row per bucket with a COUNT(*) column. From Android
 * 10 on, every image row is fetched and loadInBackground groups them itself, counting per bucket
 * in one pass and taking each bucket's first row in a second. Empty bucket names are filled from
 * the file path or from the bucket id.
 */
package com.zhihu.matisse.internal.loader;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;

import com.zhihu.matisse.internal.entity.Album;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AlbumLoaderV2 extends CursorLoader {
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_COUNT = "count";
    
    /**
     * Output schema of every MatrixCursor built here; each addRow array lists values in this
     * order, with uri and count being computed columns.
     */
    private static final String[] COLUMNS = {
        MediaStore.Images.Media._ID,
        MediaStore.Images.ImageColumns.BUCKET_ID,
        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
        MediaStore.Images.Media.MIME_TYPE,
        COLUMN_URI,
        COLUMN_COUNT,
        MediaStore.Images.Media.DATA
    };

    /**
     * Pre-Android-10 projection; the aliased COUNT(*) only works together with the GROUP BY
     * carried in SELECTION, and loadInBackground reads it back by the name count.
     */
    private static final String[] PROJECTION = {
        MediaStore.Images.Media._ID,
        MediaStore.Images.ImageColumns.BUCKET_ID,
        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
        MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.DATA,
        "COUNT(*) AS " + COLUMN_COUNT
    };

    /**
     * Android 10+ projection with no aggregate, since counting is done in Java.
     */
    private static final String[] PROJECTION_29 = {
        MediaStore.Images.Media._ID,
        MediaStore.Images.ImageColumns.BUCKET_ID,
        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
        MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.DATA
    };
    
    /**
     * Newest images first, so on Android 10+ the first row seen for a bucket is its newest image,
     * which supplies the album's id and cover.
     */
    private static final String BUCKET_ORDER_BY = "date_added DESC";
    private static final String COLUMN_BUCKET_ID = "bucket_id";

    private static final String COLUMN_BUCKET_DISPLAY_NAME = "bucket_display_name";

    private static final Uri QUERY_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * The unbalanced parentheses assume the selection is wrapped in parentheses inside the WHERE
     * clause, producing WHERE (_size>0) GROUP BY (bucket_id).
     */
    private static final String SELECTION = "_size>0) GROUP BY (bucket_id";
    private static final String SELECTION_29 = "_size>0";

    private AlbumLoaderV2(Context context, String selection, String[] selectionArgs) {
        // The projection is chosen by SDK level here and the selection in newInstance, so the two
        // must stay paired.
        super(context, QUERY_URI, beforeAndroidTen() ? PROJECTION : PROJECTION_29, selection, selectionArgs, BUCKET_ORDER_BY);
    }


    private static Uri getUri(Cursor cursor) {
        // Example: an _ID of 42 yields the external images content URI with /42 appended.
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        return ContentUris.withAppendedId(QUERY_URI, id);
    }

    /**
     * 从文件路径中提取文件夹名称
     *
     * @param path 文件路径
     * @return 文件夹名称
     */
    private static String getFolderNameFromPath(String path) {
        // Example: "/storage/emulated/0/DCIM/Camera/a.jpg" gives the folder path ending in
        // "/DCIM/Camera", its last segment "Camera", and the mapped name "相机".
        if (path == null || path.isEmpty()) {
            return null;
        }
        
        int lastSlash = path.lastIndexOf('/');
        // A path with no slash, or whose only slash is at index 0 such as "/a.jpg", has no folder
        // and yields null.
        if (lastSlash <= 0) {
            return null;
        }
        
        String folderPath = path.substring(0, lastSlash);
        int secondLastSlash = folderPath.lastIndexOf('/');
        
        // For a relative path like "pics/a.jpg", the folder "pics" is returned as is, without the
        // name mapping below.
        if (secondLastSlash < 0) {
            return folderPath;
        }
        
        String folderName = folderPath.substring(secondLastSlash + 1);
        // 特殊处理常见的系统文件夹名称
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
        }
        
        return folderName;
    }

    public static CursorLoader newInstance(Context context) {
        String selection;
        // Only the pre-Android-10 selection carries the GROUP BY; no selection arguments are
        // needed because the values are literal.
        if (beforeAndroidTen()) {
            selection = SELECTION;
        } else {
            selection = SELECTION_29;
        }

        return new AlbumLoaderV2(context, selection, null);

    }

    /**
     * The default reacts to content changes by forcing a reload; with this empty body, added or
     * deleted images appear only after the loader is restarted.
     */
    @Override
    public void onContentChanged() {
        // 禁用自动重新加载
    }

    @Override
    public Cursor loadInBackground() {
        Cursor albums = super.loadInBackground();
        // Holds the single "All" row, which the MergeCursor returned at the end places before the
        // per-bucket rows.
        MatrixCursor allAlbum = new MatrixCursor(COLUMNS);
        if (beforeAndroidTen()) {

            MatrixCursor result = new MatrixCursor(COLUMNS);
            int totalCount = 0;
            Uri uri = null;
            
            if (albums != null) {
                // Each provider row here is already a whole bucket because of the GROUP BY, so no
                // duplicate check is needed.
                while (albums.moveToNext()) {
                    long id = albums.getLong(albums.getColumnIndex(MediaStore.Images.Media._ID));
                    long bucketId = albums.getLong(albums.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
                    String bucketName = albums.getString(albums.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                    
                    // 如果BUCKET_DISPLAY_NAME为空，尝试从文件路径中提取文件夹名称
                    if (bucketName == null || bucketName.isEmpty()) {
                        // Errors while reading the path are ignored, and the bucket-id fallback
                        // below applies instead of aborting the load.
                        try {
                            int columnDataIndex = albums.getColumnIndex(MediaStore.Images.Media.DATA);
                            if (columnDataIndex >= 0) {
                                String path = albums.getString(columnDataIndex);
                                if (path != null && !path.isEmpty()) {
                                    bucketName = getFolderNameFromPath(path);
                                }
                            }
                        } catch (Exception e) {
                            // 忽略异常
                        }
                        // Last fallback: bucket 7 with no usable name becomes "相册 7".
                        if (bucketName == null || bucketName.isEmpty()) {
                            bucketName = "相册 " + bucketId;
                        }
                    }
                    
                    String mimeType = albums.getString(albums.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                    uri = getUri(albums);
                    // Read from the aliased COUNT(*) column, which only PROJECTION provides.
                    int count = albums.getInt(albums.getColumnIndex(COLUMN_COUNT));
                    
                    // 获取DATA列的路径
                    String dataPath = null;
                    int columnDataIndex = albums.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (columnDataIndex >= 0) {
                        dataPath = albums.getString(columnDataIndex);
                    }
                    
                    result.addRow(new String[]{
                        Long.toString(id),
                        Long.toString(bucketId),
                        bucketName,
                        mimeType,
                        uri.toString(),
                        String.valueOf(count),
                        dataPath
                    });
                    // Example: buckets with counts 5 and 3 give totalCount 8 for the All row.
                    totalCount += count;
                }

                // The loop left uri at the last bucket's row; moving back makes the All cover come
                // from the first row instead.
                if (albums.moveToFirst()) {
                    uri = getUri(albums);
                }
            }
            
            // Uses Album.ALBUM_ID_ALL for both id columns and leaves mime type and path null; with
            // no rows the cover is null and the count 0.
            allAlbum.addRow(new String[]{
                Album.ALBUM_ID_ALL,
                Album.ALBUM_ID_ALL,
                "All",
                null,  //mime
                uri == null ? null : uri.toString(),
                String.valueOf(totalCount),
                null  //_data
            });
            // The rows were copied into the MatrixCursors, so the source cursor is closed before
            // the merged cursor is returned.
            if (albums != null) {
                albums.close();
            }
            return new MergeCursor(new Cursor[]{allAlbum, result});
        }

        // 统计每个bucket_id的记录数
        Map<Long, Long> bucketIdCount = new HashMap<>();
        // First pass: walks every image row and counts per bucket, e.g. buckets A, A, B give {A=2,
        // B=1}; it leaves the cursor past the end, so the second pass must call moveToFirst.
        if (albums != null) {
            while (albums.moveToNext()) {
                long bucketId = albums.getLong(albums.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
                Long count = bucketIdCount.get(bucketId);
                if (count == null) {
                    count = 1L;
                } else {
                    count++;
                }
                bucketIdCount.put(bucketId, count);
            }
        }
        
        // 按bucket_id分组显示
        MatrixCursor result = new MatrixCursor(COLUMNS);
        int totalCount = 0;
        Uri uri = null;
        
        if (albums != null && albums.moveToFirst()) {
            // The first row overall, the newest image given the sort order, becomes the All
            // album's cover.
            uri = getUri(albums);
            
            // 记录已处理的bucket_id，避免重复
            Set<Long> processedBucketIds = new HashSet<>();
        
        do {
            long bucketId = albums.getLong(albums.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
            
            // 如果这个bucket_id已经处理过，跳过
            if (processedBucketIds.contains(bucketId)) {
                // In a do-while, continue still evaluates moveToNext, so skipped rows advance the
                // cursor instead of looping forever.
                continue;
            }
            
            long id = albums.getLong(albums.getColumnIndex(MediaStore.Images.Media._ID));
            String bucketName = albums.getString(albums.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
            
            // 如果BUCKET_DISPLAY_NAME为空，尝试从文件路径中提取文件夹名称
            if (bucketName == null || bucketName.isEmpty()) {
                try {
                    int columnDataIndex = albums.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (columnDataIndex >= 0) {
                        String path = albums.getString(columnDataIndex);
                        if (path != null && !path.isEmpty()) {
                            bucketName = getFolderNameFromPath(path);
                        }
                    }
                } catch (Exception e) {
                    // 忽略异常
                }
                if (bucketName == null || bucketName.isEmpty()) {
                    bucketName = "相册 " + bucketId;
                }
            }
            
            // 获取该相册的实际文件数量
            String mimeType = albums.getString(albums.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
            Uri itemUri = getUri(albums);
            // The first pass counted every bucket that appears in the cursor, so this lookup
            // always finds an entry to unbox.
            long count = bucketIdCount.get(bucketId);
            
            // 获取DATA列的路径
            String dataPath = null;
            int columnDataIndex = albums.getColumnIndex(MediaStore.Images.Media.DATA);
            if (columnDataIndex >= 0) {
                dataPath = albums.getString(columnDataIndex);
            }
            
            result.addRow(new String[]{
                Long.toString(id),
                Long.toString(bucketId),
                bucketName,
                mimeType,
                itemUri.toString(),
                String.valueOf(count),
                dataPath
            });
            
            processedBucketIds.add(bucketId);
            // Continuing the A, A, B example, the result holds A with count 2 and B with count 1,
            // and totalCount is 3.
            totalCount = (int) (totalCount + count);
        } while (albums.moveToNext());
        }
        
        allAlbum.addRow(new String[]{
            Album.ALBUM_ID_ALL,
            Album.ALBUM_ID_ALL,
            "All",
            null,  //mime
            uri == null ? null : uri.toString(),
            String.valueOf(totalCount),
            null  //_data
        });
        if (albums != null) {
            albums.close();
        }
        return new MergeCursor(new Cursor[]{allAlbum, result});


    }
    private static boolean beforeAndroidTen() {
        // Q is API level 29, so Android 9 and below take the GROUP BY path.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }
}
