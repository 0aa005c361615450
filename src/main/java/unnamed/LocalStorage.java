/*
 * Stores one string in a private SharedPreferences file under a single key; load gives "" when
 * nothing has been saved.
 */
package unnamed;

import android.content.Context;

/** The cached timetable answer both widgets read when the course API cannot be reached. */
public class LocalStorage {
    private static final String PREFS = "course_store";
    private static final String KEY = "course_data";
    private final Context context;

    public LocalStorage(Context context) {
        // Keeping the application context means holding this object does not keep an Activity
        // alive.
        this.context = context.getApplicationContext();
    }

    public String load() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
    }

    public boolean save(String data) {
        // commit writes synchronously and returns whether the write succeeded, unlike the
        // asynchronous apply in clear.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, data).commit();
    }

    public void clear() {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
