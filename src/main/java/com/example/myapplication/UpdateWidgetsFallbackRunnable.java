/*
 * Posted by ScheduleCallback when a fetched schedule fails to parse: it redraws each widget id
 * from whatever scheduleStore holds, then re-arms the next alarm.
 */
package com.example.myapplication;

public class UpdateWidgetsFallbackRunnable implements Runnable {
    public final ScheduleCallback callback;

    public UpdateWidgetsFallbackRunnable(ScheduleCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        for (int appWidgetId : callback.widgetIds) {
            callback.provider.updateWidget(callback.context, callback.manager, appWidgetId);
        }
        callback.provider.scheduleNextUpdate(callback.context);
    }
}
