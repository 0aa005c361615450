package unnamed;

import android.content.Context;

/** Owns the context the push client's preference writes go through. */
public class PrefsHelper {
    private final Context context;

    public PrefsHelper(Context context) {
        this.context = context;
    }

    public static Context getContext(PrefsHelper helper) {
        return helper.context;
    }
}
