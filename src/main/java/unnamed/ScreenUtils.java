/*
 * Reads the screen size and status bar height in pixels and converts pixels to dp.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Looks up the platform's status_bar_height dimen by name; 0 when the resource is absent.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int pxToDp(Context context, int px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Rounds to the nearest dp, e.g. 300 px at density 2.75 gives 109.
        return Math.round(px / metrics.density);
    }
}
