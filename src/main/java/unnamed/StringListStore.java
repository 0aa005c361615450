package unnamed;

import android.content.Context;

import java.util.HashSet;
import java.util.List;

/** A list of strings the push client keeps (prefs "string_list"). */
public final class StringListStore {
    private StringListStore() {
    }

    public static void update(Context context, List<String> list) {
        context.getSharedPreferences("string_list", Context.MODE_PRIVATE).edit()
                .putStringSet("list", new HashSet<>(list)).apply();
    }
}
