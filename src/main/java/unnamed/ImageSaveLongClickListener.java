/*
 * Long-press handler for the image preview started by PhotoBridge.showImages. It shows a
 * non-cancelable dialog whose negative button only closes it and whose positive button starts the
 * download-and-save chain for the pressed image.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import cc.shinichi.library.view.listener.OnBigImageLongClickListener;

import java.util.ArrayList;

public class ImageSaveLongClickListener implements OnBigImageLongClickListener {
    public final PhotoBridge photoBridge;
    /**
     * Holds the same URLs in the same order as the preview's image list, so a preview position
     * indexes it directly.
     */
    public final ArrayList urls;

    public ImageSaveLongClickListener(PhotoBridge photoBridge, ArrayList urls) {
        this.photoBridge = photoBridge;
        this.urls = urls;
    }

    @Override
    public boolean onLongClick(Activity activity, View view, int position) {
        (new AlertDialog.Builder(activity))
                .setCancelable(false)
                .setMessage("保存图片到相册")
                .setNegativeButton("取消", new CancelClickListener(this))
                .setPositiveButton("保存图片", new SaveImageClickListener(this, position, activity))
                .create()
                .show();
        return false;
    }
}
