/*
 * Runs on a worker thread started by SaveImageClickListener. It fetches the URL at the listener's
 * position and decodes it to a Bitmap, then posts ShowBitmapRunnable to the UI thread to save the
 * result.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DownloadBitmapRunnable implements Runnable {
    public final SaveImageClickListener saveListener;

    public DownloadBitmapRunnable(SaveImageClickListener saveListener) {
        this.saveListener = saveListener;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;

        // On an IOException the bitmap stays null and is still posted; decodeStream also returns
        // null for data it cannot decode.
        try {
            URL url = new URL((String) this.saveListener.longClickListener.urls.get(this.saveListener.position));
            InputStream in = url.openStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ((Activity) PhotoBridge.getActivityForDownload(this.saveListener.longClickListener.photoBridge))
                .runOnUiThread(new ShowBitmapRunnable(this, bitmap));
    }
}
