/*
 * Positive-button handler for the save-image dialog. It starts DownloadBitmapRunnable on a new
 * thread, carrying the pressed position and the activity, then dismisses the dialog.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

public class SaveImageClickListener implements DialogInterface.OnClickListener {
    public final ImageSaveLongClickListener longClickListener;
    public final int position;
    public final Activity activity;

    public SaveImageClickListener(ImageSaveLongClickListener longClickListener, int position, Activity activity) {
        this.longClickListener = longClickListener;
        this.position = position;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        (new Thread(new DownloadBitmapRunnable(this))).start();
        dialog.dismiss();
    }
}
