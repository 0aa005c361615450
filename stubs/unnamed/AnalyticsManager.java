// Stand-in for the analytics SDK the app starts: no analytics service can be had here, so nothing
// is recorded or sent.
package unnamed;

import android.content.Context;

public class AnalyticsManager {
    public static void init(Context context, String appId, String channel) {
    }

    public static void setDebugMode(Context context, boolean debug) {
    }

    public static void start(Context context) {
    }
}
