package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Push events waiting to be sent; no push server can be reached here, so a flush drops them. */
public final class PendingEventQueue {
    private static final Object LOCK = new Object();
    private static final List<Object> PENDING = new ArrayList<>();

    private PendingEventQueue() {
    }

    public static Object getLock() {
        return LOCK;
    }

    public static List<Object> getPending() {
        return PENDING;
    }

    public static void flush(Context context, List<?> events) {
        HyLog.debug("push events not sent: " + events.size());
    }
}
