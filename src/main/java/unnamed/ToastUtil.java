package unnamed;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtil {
    private ToastUtil() {
    }

    /** Shows text for duration (Toast.LENGTH_*); message is the log line behind it. */
    public static void show(Context context, String text, int duration, String message) {
        HyLog.debug(message);
        Toast.makeText(context, text, duration).show();
    }
}
