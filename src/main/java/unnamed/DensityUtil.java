/*
 * Converts dp to whole pixels using the system display density, rounded.
 */
package unnamed;

import android.content.res.Resources;

public class DensityUtil {
    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
