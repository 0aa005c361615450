/*
 * Posted to the main looper by ScheduleCallback after a successful parse, it redraws each widget
 * id from the newly parsed scheduleStore, then schedules the next alarm.
 */
package com.example.myapplication;

public class UpdateWidgetsRunnable implements Runnable {
    public final ScheduleCallback callback;

    public UpdateWidgetsRunnable(ScheduleCallback callback) {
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
