/*
 * Shows one alert dialog per call from a shared instance that keeps no state. The dialog has a
 * message, an optional image that Glide loads, and a confirm button that runs the callback.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/** The floating message a page shows (Device.floatingToast). */
public class DialogManager {
    private static final DialogManager INSTANCE = new DialogManager();

    public static DialogManager getInstance() {
        return INSTANCE;
    }

    /** Shows the message (and image) until tapped, or for durationMillis when above 0. */
    public void show(String message, int durationMillis, Activity activity, String imageUrl, ClickCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton("确定", (dialog, which) -> callback.onClick());
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageView image = new ImageView(activity);
            Glide.with(activity).load(imageUrl).into(image);
            builder.setView(image);
        }
        AlertDialog dialog = builder.show();
        if (durationMillis > 0) {
            // Dismissal is posted to the main looper, e.g. durationMillis 3000 closes the dialog
            // three seconds after it shows; 0 or less leaves it open.
            new Handler(Looper.getMainLooper()).postDelayed(dialog::dismiss, durationMillis);
        }
    }
}
