/*
 * Glide bitmap transformation that scales an image to fit inside the requested width and height,
 * delegating the work to TransformationUtils.fitCenter.
 */
package unnamed;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

public class FitCenterTransformation extends BitmapTransformation {
    /**
     * Bytes fed into the disk cache key, so cached output is tied to this fixed string.
     */
    public static final byte[] ID_BYTES = "com.bumptech.glide.load.resource.bitmap.FitCenter".getBytes(Key.CHARSET);

    @Override
    public Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.fitCenter(pool, toTransform, outWidth, outHeight);
    }

    @Override
    public boolean equals(Object o) {
        // Every instance equals every other and shares one constant hash, which keeps equals,
        // hashCode and the fixed cache key consistent for this stateless transformation.
        return o instanceof FitCenterTransformation;
    }

    @Override
    public int hashCode() {
        return 1572326941;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }

}
