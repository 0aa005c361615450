package unnamed;

import android.content.Context;

public class ContextCleaner {

    /**
     * Clears the timetable cache of the widgets.
     */
    public static void clear(Context context) {
        new LocalStorage(context).clear();
    }
}
