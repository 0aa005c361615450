package unnamed;

import android.content.Context;
import android.text.format.Formatter;

public class CacheUtils {
    /** The size of the app's caches, as text such as "1.2 MB". */
    public static String getCacheSize(Context context) {
        long size = FileUtils.getDirSize(context.getCacheDir());
        if (context.getExternalCacheDir() != null) {
            size += FileUtils.getDirSize(context.getExternalCacheDir());
        }
        return Formatter.formatFileSize(context, size);
    }
}
