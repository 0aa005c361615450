package unnamed;

import android.content.Context;

public class ContextCleaner {

    /**
     * Delegates to the CourseStore instance obtained for this context.
     */
    public static void clear(Context context) {
        CourseStore.getInstance(context).clear();
    }
}
