/*
 * Static gate that decides whether a message may take the cpra path. It requires an installed
 * checker, a non-null message and the app permission, and only then delegates the decision to the
 * checker.
 */
package unnamed;

import com.xiaomi.push.jb;

public class CpraGate {
    public static Handler handler;
    public static Checker checker;

    public interface Checker {
        boolean accept(jb message);
    }

    public interface Handler {
    }

    public static void setHandler(Handler handler2) {
        handler = handler2;
    }

    public static boolean isCpraAllowed(jb message) {
        String msg;
        // Every refusal is logged as a warning and yields false.
        if (checker == null || message == null) {
            msg = "rc params is null, not cpra";
        } else if (AppUtils.hasPermission(AppContextHolder.getContext())) {
            return checker.accept(message);
        } else {
            msg = "rc app not permission to cpra";
        }
        Logger.warn(msg);
        return false;
    }
}
