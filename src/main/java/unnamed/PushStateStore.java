/*
 * Process-wide store of named push counters plus string extras kept in a private SharedPreferences
 * file. Counters live only in the in-memory entries list and are guarded by locking on that list.
 * getExtra and putExtra lock the instance instead, so the two groups never block each other.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.xiaomi.mipush.sdk.au;

import java.util.ArrayList;
import java.util.List;

public class PushStateStore {
    public static volatile PushStateStore instance;
    public Context context;

    public List<PushEntry> entries = new ArrayList<>();

    /**
     * The application context is kept when available, so the singleton does not hold on to the
     * caller's context; the given context is only the fallback.
     */
    public PushStateStore(Context context) {
        this.context = context.getApplicationContext();
        if (this.context == null) {
            this.context = context;
        }
    }

    /**
     * Double-checked locking on the volatile field creates one instance; the context passed on
     * later calls is ignored.
     */
    public static PushStateStore getInstance(Context context) {
        if (instance == null) {
            synchronized (PushStateStore.class) {
                if (instance == null) {
                    instance = new PushStateStore(context);
                }
            }
        }

        return instance;
    }

    /**
     * Lookups use a probe carrying only the name, so matching depends on PushEntry.equals; an
     * unknown name gives 0.
     */
    public int getCount(String name) {
        synchronized (entries) {
            PushEntry entry = new PushEntry();
            entry.name = name;
            if (entries.contains(entry)) {
                for (PushEntry entry1 : entries) {
                    if (entry1.equals(entry)) {
                        return entry1.count;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * A key that was never stored reads as an empty string.
     */
    public synchronized String getExtra(au key) {
        SharedPreferences prefs = context.getSharedPreferences("mipush_extra", Context.MODE_PRIVATE);
        String knKey = key.name();
        return prefs.getString(knKey, "");
    }

    /**
     * apply updates the in-memory prefs at once and writes to disk in the background.
     */
    public synchronized void putExtra(au key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("mipush_extra", Context.MODE_PRIVATE);
        String kvKey = key.name();
        prefs.edit().putString(kvKey, value).apply();
    }

    /**
     * Resets the name's count to 0 and moves it to the end of the list.
     */
    public void add(String name) {
        synchronized (entries) {
            PushEntry entry = new PushEntry();
            entry.count = 0;
            entry.name = name;
            if (entries.contains(entry)) {
                entries.remove(entry);
            }
            entries.add(entry);
        }
    }

    public boolean contains(String name) {
        synchronized (entries) {
            PushEntry entry = new PushEntry();
            entry.name = name;
            return entries.contains(entry);
        }
    }

    /**
     * An unknown name starts at 1 and is appended; a known one is incremented and moved to the
     * end, so add("a") followed by two increments makes getCount("a") return 2.
     */
    public void increment(String name) {
        PushEntry entry = null;
        synchronized (entries) {
            entry = new PushEntry();
            entry.name = name;
            if (entries.contains(entry)) {
                for (PushEntry entry1 : entries) {
                    if (entry.equals(entry1)) {
                        entry = entry1;
                        break;
                    }
                }
            }
            entry.count = entry.count + 1;
            entries.remove(entry);
            entries.add(entry);
        }
    }

    public void remove(String name) {
        synchronized (entries) {
            PushEntry entry = new PushEntry();
            entry.name = name;
            if (entries.contains(entry)) {
                entries.remove(entry);
            }
        }
    }
}
