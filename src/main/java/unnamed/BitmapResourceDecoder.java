package unnamed;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public final class BitmapResourceDecoder implements ResourceDecoder<FrameSource, Bitmap> {
    public BitmapResourceDecoder(BitmapPool bitmapPool) {
        this.bitmapPool=bitmapPool;
    }

    @Override
    public boolean handles(@NonNull FrameSource source, @NonNull LoadOptions options) {
        return true;
    }

    @Override
    public Resource<Bitmap> decode(@NonNull FrameSource source, int width, int height, @NonNull LoadOptions options) {
        FrameSource byteBufferBitmap = source;
        return BitmapResource.obtain(byteBufferBitmap.getNextFrame(),bitmapPool);
    }
    public final BitmapPool bitmapPool;
}
