/*
 * Reports the click on a push message as a start-activity result. Each static variant fetches the
 * shared instance and passes a fixed result code; handleClickAutoType instead picks the code from
 * stored push settings. When its checks pass, startClickActivity builds a new message carrying
 * that code and hands it to PushSender.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

public class AppStarter {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    public static volatile AppStarter instance;
    public final Context appContext;

    public AppStarter(Context context) {
        // The application context is kept instead of the caller's, so the singleton does not hold
        // on to an activity.
        appContext = context.getApplicationContext();
    }

    public static AppStarter getInstance(Context context) {
        if (instance == null) {
            synchronized (AppStarter.class) {
                // Rechecked under the lock so only one instance is ever made; the contexts passed
                // on later calls are ignored.
                if (instance == null) {
                    instance = new AppStarter(context);
                }
            }
        }
        return instance;
    }

    public static void handleClick(Context context, com.xiaomi.push.iy msg) {
        getInstance(context).startClickActivity(msg, 0, true);
    }

    public static void handleClickAsType1(Context context, com.xiaomi.push.iy msg, boolean autoLaunch) {
        getInstance(context).startClickActivity(msg, 1, autoLaunch);
    }

    public static void handleClickAsType2(Context context, com.xiaomi.push.iy msg, boolean autoLaunch) {
        getInstance(context).startClickActivity(msg, 2, autoLaunch);
    }

    public static void handleClickAsType3(Context context, com.xiaomi.push.iy msg, boolean autoLaunch) {
        getInstance(context).startClickActivity(msg, 3, autoLaunch);
    }

    public static void handleClickAsType4(Context context, com.xiaomi.push.iy msg, boolean autoLaunch) {
        getInstance(context).startClickActivity(msg, 4, autoLaunch);
    }

    public static void handleClickAutoType(Context context, com.xiaomi.push.iy msg, boolean autoLaunch) {
        // Code 6 when the app id or token is empty (TextUtils.isEmpty treats null as empty), 7
        // when both are set and isValid holds, 5 otherwise.
        PushSettings pushSettings = PushSettings.getInstance(context);
        if (TextUtils.isEmpty(pushSettings.getAppId()) || TextUtils.isEmpty(pushSettings.getAppToken())) {
            getInstance(context).startClickActivity(msg, 6, autoLaunch);
        } else if (pushSettings.isValid()) {
            getInstance(context).startClickActivity(msg, 7, autoLaunch);
        } else {
            getInstance(context).startClickActivity(msg, 5, autoLaunch);
        }
    }

    public final void startClickActivity(com.xiaomi.push.iy msg, int type, boolean autoLaunch) {
        if (!AppUtils.isRestricted(appContext)) {
            if (AppUtils.isSupported() && msg != null) {
                // Nothing is sent unless the message type is SendMessage, d() is non-null and
                // autoLaunch is true; handleClick always passes true.
                if (msg.a == com.xiaomi.push.ic.SendMessage && msg.d() != null && autoLaunch) {
                    Logger.info("click to start activity result:" + String.valueOf(type));

                    com.xiaomi.push.jb actionMessage = new com.xiaomi.push.jb(msg.d().h(), false);
                    actionMessage.x(com.xiaomi.push.im.SDK_START_ACTIVITY.a);
                    actionMessage.t(msg.l());
                    actionMessage.B(msg.g);
                    actionMessage.i = new HashMap<>();
                    // The type travels as text under "result", so code 7 becomes "7".
                    actionMessage.i.put("result", String.valueOf(type));

                    PushSender.getInstance(appContext).send(actionMessage, com.xiaomi.push.ic.Notification, false, false, null, true, msg.g, msg.f, true, false);
                }
            }
        }
    }
}
