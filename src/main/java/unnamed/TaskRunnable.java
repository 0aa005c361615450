/*
 * When run, records its key as true in the shared KeyStateStore instance, so it can be posted to
 * any executor or thread.
 */
package unnamed;

public class TaskRunnable implements Runnable {

    public final PushClientChannel mPushClientChannel;
    public final String mKey;

    public TaskRunnable(PushClientChannel pushClientChannel, String key) {
        mPushClientChannel = pushClientChannel;
        mKey = key;
    }

    @Override
    public void run() {
        KeyStateStore.getInstance().put(mKey, true);
    }
}
