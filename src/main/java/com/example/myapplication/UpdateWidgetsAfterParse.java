/*
 * Main-thread task posted after freshly fetched data parses; it redraws each widget id held by the
 * callback, then reschedules the alarm from the new courseData.
 */
package com.example.myapplication;

public class UpdateWidgetsAfterParse implements Runnable {
    public UpdateWidgetsAfterParse(CourseDataCallback callback) {
        this.callback = callback;
    }

    /**
     * 解析成功后更新所有小部件的UI
     */
    @Override
    public void run() {
        for(int widgetId : this.callback.widgetIds) {
            this.callback.provider.updateWidget(this.callback.context, this.callback.manager, widgetId);
        }

        // 更新后调度下一次更新
        this.callback.provider.scheduleNextUpdate(this.callback.context);
    }

    public final CourseDataCallback callback;
}
