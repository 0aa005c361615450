/*
 * Posted by ScheduleCallback.onFailure to the main looper, it reparses the cached schedule into
 * the provider's store, redraws every widget id held by the callback, and re-arms the next alarm.
 * A failed parse is only logged, so widgets still redraw from whatever scheduleStore already
 * holds.
 */
package com.example.myapplication;

import android.util.Log;

public class ReparseCacheRunnable implements Runnable {
    public final ScheduleCallback callback;

    public ReparseCacheRunnable(ScheduleCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        String cached = callback.provider.localStorage.load();
        if (cached != null) {
            if (!callback.provider.scheduleStore.parseSchedule(cached)) {
                Log.e("ScheduleWidgetProvider", "解析缓存数据失败");
            }
        }
        for (int appWidgetId : callback.widgetIds) {
            callback.provider.updateWidget(callback.context, callback.manager, appWidgetId);
        }
        callback.provider.scheduleNextUpdate(callback.context);
    }
}
