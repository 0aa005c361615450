/*
 * Main-thread task posted after a failed course request: it reparses the stored copy into the
 * provider's courseData, then redraws each widget id the callback holds and reschedules the alarm.
 */
package com.example.myapplication;

import android.util.Log;

public class RetryCacheParseAndUpdate implements Runnable {
    public RetryCacheParseAndUpdate(CourseDataCallback callback) {
        this.callback = callback;
    }

    /**
     * 重试从缓存解析课程数据并更新小部件
     */
    @Override
    public void run() {
        String storedData = this.callback.provider.courseStore.load();
        // A null cache skips parsing, so widgets draw from whatever courseData already holds.
        if (storedData != null && !this.callback.provider.courseData.parseSchedule(storedData)) {
            Log.e("SimpleWidgetProvider", "解析缓存数据失败");
        }

        for(int widgetId : this.callback.widgetIds) {
            this.callback.provider.updateWidget(this.callback.context, this.callback.manager, widgetId);
        }

        this.callback.provider.scheduleNextUpdate(this.callback.context);
    }

    public final CourseDataCallback callback;
}
