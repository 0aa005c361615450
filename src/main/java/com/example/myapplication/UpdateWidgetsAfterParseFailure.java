/*
 * Main-thread task posted when fetched data fails to parse; it redraws each widget id held by the
 * callback from courseData as it stands and reschedules, without fetching again.
 */
package com.example.myapplication;

public class UpdateWidgetsAfterParseFailure implements Runnable {
    public UpdateWidgetsAfterParseFailure(CourseDataCallback callback) {
        this.callback = callback;
    }

    /**
     * 解析失败后更新所有小部件的UI，不进行重试
     */
    @Override
    public void run() {
        for(int widgetId : this.callback.widgetIds) {
            this.callback.provider.updateWidget(this.callback.context, this.callback.manager, widgetId);
        }

        this.callback.provider.scheduleNextUpdate(this.callback.context);
    }

    public final CourseDataCallback callback;
}
