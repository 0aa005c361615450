/*
 * Wraps device facts and system services: the manufacturer, the ANDROID_ID, the first clipboard
 * item as text, and a delayed restart of the app. Each call looks up its system service again from
 * the given context. The class keeps no state of its own.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtils {
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /** The device's ANDROID_ID, "" where it has none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // An empty or missing clip gives "". Only the first item is read, and coerceToText turns
        // non-text items such as URIs into text.
        return clip == null || clip.getItemCount() == 0 ? "" : String.valueOf(clip.getItemAt(0).coerceToText(context));
    }

    public static void setClipboardText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /** Starts the app again after delayMillis and ends this process. */
    public static void restartApp(Context context, int delayMillis) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // FLAG_CANCEL_CURRENT drops any earlier pending launch with request code 0, so the newest
        // intent is used. FLAG_IMMUTABLE states the mutability that newer Android versions
        // require.
        PendingIntent pending = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC counts wall-clock time and does not wake the device, e.g. delayMillis 500 schedules
        // the launch half a second from now.
        alarms.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, pending);
        // The process dies here, so nothing after this call runs. The alarm has to be set before
        // this line, or no restart happens.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
