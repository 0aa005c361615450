/*
 * Receives the course request result for one provider and one set of widget ids, and moves the
 * redraw work to the main looper. On success the response's data string is cached first and then
 * parsed into the provider's scheduleStore, and either parse outcome posts a runnable that redraws
 * the widgets and reschedules. On failure ReparseCacheRunnable parses the cached copy instead. The
 * provider, ids, context and manager are public fields so those runnables can reach them.
 */
package com.example.myapplication;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

import unnamed.ResponseCallback;

// ResponseCallback的实现类
public class ScheduleCallback implements ResponseCallback {
    public final ScheduleWidgetProvider provider;
    public final int[] widgetIds;
    public final Context context;
    public final AppWidgetManager manager;

    public ScheduleCallback(ScheduleWidgetProvider provider, int[] widgetIds, Context context, AppWidgetManager manager) {
        this.provider = provider;
        this.widgetIds = widgetIds;
        this.context = context;
        this.manager = manager;
    }

    @Override
    public void onSuccess(Map<String, Object> response) {
        Log.d("ScheduleWidgetProvider", "课程数据请求成功: " + response.toString());
        // The cast throws ClassCastException if data is not a String. When data is absent nothing
        // is posted, so the widgets keep their previous views and no alarm is set from here.
        String data = (String) response.get("data");
        if (data != null) {
            Log.d("ScheduleWidgetProvider", "课程数据内容: " + data);
            
            // 保存课程表数据到本地存储
            if (!provider.localStorage.save(data)) {
                Log.e("ScheduleWidgetProvider", "保存课程数据到本地存储失败");
            }
            
            if (provider.scheduleStore.parseSchedule(data)) {
                Log.d("ScheduleWidgetProvider", "解析课程数据成功，课程数量: " + provider.scheduleStore.getCourses().size());
                // 在主线程更新UI
                new Handler(Looper.getMainLooper()).post(new UpdateWidgetsRunnable(this));
            } else {
                Log.e("ScheduleWidgetProvider", "解析课程数据失败");
                new Handler(Looper.getMainLooper()).post(new UpdateWidgetsFallbackRunnable(this));
            }
        }
    }

    @Override
    public void onFailure(Map<String, Object> error) {
        Log.e("ScheduleWidgetProvider", "课程数据请求失败: " + error.toString());
        new Handler(Looper.getMainLooper()).post(new ReparseCacheRunnable(this));
    }
}
