package unnamed;

import android.content.Context;

import java.util.ArrayList;

public class FlushPendingTask extends JobScheduler.Job {
    public final Context mContext;

    public FlushPendingTask(Context context) {
        this.mContext = context;
    }

    @Override
    public void execute() {
        ArrayList arrayList;
        // Take a copy of the pending entries under the lock, then flush them outside it
        synchronized (PendingEventQueue.getLock()) {
            arrayList = new ArrayList(PendingEventQueue.getPending());
            PendingEventQueue.getPending().clear();
        }
        // The flush runs outside the lock so producers can keep queueing; entries added meanwhile
        // wait for the next flush.
        PendingEventQueue.flush(this.mContext, arrayList);
    }
}
