/*
 * Passes each list given to handleList straight to StringListStore.update, using the task's
 * context.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class ListSyncTask extends BaseListTask {
	public ListSyncTask(Context context) {
		super(context);
	}

	@Override
	public void handleList(List<String> list) {
		StringListStore.update(context, list);
	}
}
