/*
 * Dismisses the save-image dialog built by ImageSaveLongClickListener when its negative button is
 * pressed, without starting any download.
 */
package unnamed;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public final ImageSaveLongClickListener longClickListener;

    public CancelClickListener(ImageSaveLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
