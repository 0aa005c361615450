package com.example.myapplication;

import android.util.Log;

public class ReparseCacheRunnable implements Runnable {
    public final ScheduleCallback callback;

    public ReparseCacheRunnable(ScheduleCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Posted after a failed request. It restores scheduleStore from the saved cache before
        // redrawing. A missing cache or failed parse still redraws and reschedules.
        String cached = ScheduleWidgetProvider.getLocalStorage(callback.provider).load();
        if (cached != null) {
            if (!ScheduleWidgetProvider.getScheduleStore(callback.provider).parseSchedule(cached)) {
                Log.e("ScheduleWidgetProvider", "解析缓存数据失败");
            }
        }
        for (int appWidgetId : callback.widgetIds) {
            ScheduleWidgetProvider.updateWidgetFor(callback.provider, callback.context, callback.manager, appWidgetId);
        }
        ScheduleWidgetProvider.scheduleNextUpdateFor(callback.provider, callback.context);
    }
}
