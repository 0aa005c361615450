package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/** Reads a QR code off what the screen shows. */
public class QrScanHelper {
    /** A picture of what the context's screen shows. */
    public static Bitmap scan(Context context) {
        View screen = ((Activity) context).getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static String parseResult(Bitmap bitmap) {
        return ImageUtils.decodeQrCode(bitmap);
    }
}
