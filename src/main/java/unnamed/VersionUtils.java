/*
 * Reads the platform's navigation bar height in pixels, or 0 when the system declares no such
 * dimension.
 */
package unnamed;

import android.content.Context;

public class VersionUtils {
    public static int getNavigationBarHeight(Context context) {
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
