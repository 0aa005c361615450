/*
 * Runnable that writes one string value under a key in a named SharedPreferences file, using the
 * context obtained from its PrefsHelper owner.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsWriteTask implements Runnable {
    public final String key;
    public final PrefsHelper owner;
    public final String prefsName;
    public final String value;

    public SharedPrefsWriteTask(PrefsHelper owner, String prefsName, String key, String value) {
        this.owner = owner;
        this.prefsName = prefsName;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        SharedPreferences.Editor edit = PrefsHelper.getContext(owner).getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS).edit();
        edit.putString(key, value);
        // commit writes synchronously, so run returns only after the write finishes.
        edit.commit();
    }
}
