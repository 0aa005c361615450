package unnamed;

import android.content.Context;

import java.util.List;

/** A task of the push client that handles a list of strings. */
public abstract class BaseListTask {
    public final Context context;

    public BaseListTask(Context context) {
        this.context = context;
    }

    public abstract void handleList(List<String> list);
}
