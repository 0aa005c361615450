/*
 * Glide decoder that turns a GifDecoder into one Bitmap resource. It takes the frame returned by
 * getNextFrame and wraps it so the bitmap can go back to the shared pool when released.
 */
package unnamed;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public final class BitmapResourceDecoder implements ResourceDecoder<GifDecoder, Bitmap> {
    public BitmapResourceDecoder(BitmapPool bitmapPool) {
        this.bitmapPool=bitmapPool;
    }

    @Override
    public boolean handles(@NonNull GifDecoder source, @NonNull Options options) {
        return true;
    }

    @Override
    public Resource<Bitmap> decode(@NonNull GifDecoder source, int width, int height, @NonNull Options options) {
        GifDecoder byteBufferBitmap = source;
        // Requested width, height and options are ignored. The result depends only on the
        // decoder's current state.
        return BitmapResource.obtain(byteBufferBitmap.getNextFrame(),bitmapPool);
    }
    public final BitmapPool bitmapPool;
}
