package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class AppPathUtils {
    /** files/&lt;name&gt;/, ending with the separator. */
    public static String getDirPath(Context context, String name) {
        return context.getFilesDir().getPath() + File.separator + name + File.separator;
    }

    /** The cache directory, ending with the separator. */
    public static String getCachePath(Context context) {
        return context.getCacheDir().getPath() + File.separator;
    }

    public static String getSdStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /** Saves a bitmap as a JPEG into the album and says so. */
    public static void saveBitmapToGallery(Activity activity, Bitmap bitmap) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        boolean saved = false;
        if (uri != null) {
            try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                saved = out != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                HyLog.error("save to album failed", e);
            }
        }
        Toast.makeText(activity, saved ? "已保存到相册" : "保存失败", Toast.LENGTH_SHORT).show();
    }
}
