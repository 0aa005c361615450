/*
 * Runs on the UI thread after DownloadBitmapRunnable and passes the downloaded bitmap, which may
 * be null, together with the dialog's activity, to AppPathUtils.saveBitmapToGallery.
 */
package unnamed;

import android.graphics.Bitmap;

public class ShowBitmapRunnable implements Runnable {
    public final DownloadBitmapRunnable downloadRunnable;
    public final Bitmap bitmap;

    public ShowBitmapRunnable(DownloadBitmapRunnable downloadRunnable, Bitmap bitmap) {
        this.downloadRunnable = downloadRunnable;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        AppPathUtils.saveBitmapToGallery(downloadRunnable.saveListener.activity, bitmap);
    }
}
