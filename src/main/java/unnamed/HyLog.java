/*
 * Writes long messages to the Android log in pieces of maxLogLength characters under the HyBridge
 * tag, only while BridgeConfig's log flag is on. error passes a non-zero priority and logs; debug
 * passes 0 and so writes nothing.
 */
package unnamed;

import android.util.Log;

public class HyLog {
    public static int maxLogLength = 4096;
    public static BridgeConfig config = BridgeConfig.getInstance();

    // Splits the message into chunks; only a non-zero priority writes them to the error log
    public static void printChunked(int priority, String tag, String message, Throwable e) {
        int logLength = message.length();
        int i = 0;
        int i2 = 0;
        // i2 advances by maxLogLength before each test: a 10000-character message with 4096 gives
        // [0,4096) and [4096,8192) here and [8192,10000) after the loop, while exactly 4096
        // characters skips the loop; maxLogLength must be positive, or i2 never moves and a
        // non-empty message loops forever.
        while (logLength > (i2 = i2 + maxLogLength)) {
            if (priority != 0) {
                Log.e(tag, message.substring(i, i2), e);
            } else {
                message.substring(i, i2);
            }
            i = i2;
        }
        if (priority != 0) {
            Log.e(tag, message.substring(i, logLength), e);
        } else {
            message.substring(i, logLength);
        }
    }

    public static void debug(String message) {
        if (config.isLogEnabled()) {
            printChunked(0, "HyBridge", message, null);
        }
    }

    public static void error(String message, Throwable e) {
        if (config.isLogEnabled()) {
            printChunked(-1, "HyBridge", message, e);
        }
    }
}
