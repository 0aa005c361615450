/*
 * Holds the four toast arguments fixed at construction so ToastUtil.show can run later wherever
 * this Runnable is executed, such as on a Handler.
 */
package unnamed;

import android.content.Context;

public class ToastRunnable implements Runnable {

    public final Context context;
    public final String text;
    public final int duration;
    public final String message;

    public ToastRunnable(Context context, String text, int duration, String message) {
        this.context = context;
        this.text = text;
        this.duration = duration;
        this.message = message;
    }

    @Override
    public void run() {
        ToastUtil.show(context, text, duration, message);
    }

}
