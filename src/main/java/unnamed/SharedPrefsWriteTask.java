package unnamed;

import android.content.SharedPreferences;

public class SharedPrefsWriteTask implements Runnable {
    public final String key;
    public final PrefsHelper owner;
    public final String prefsName;
    public final String value;

    public SharedPrefsWriteTask(PrefsHelper ucSharedPrefs, String str, String str2, String str3) {
        owner = ucSharedPrefs;
        prefsName = str;
        key = str2;
        value = str3;
    }

    @Override
    public void run() {
        // Each run reopens the named preferences file through the owner's context.
        SharedPreferences.Editor edit = PrefsHelper.getContext(owner).getSharedPreferences(prefsName, 4).edit();
        edit.putString(key, value);
        // commit() blocks until the write finishes, so run this task off the main thread.
        edit.commit();
    }
}
