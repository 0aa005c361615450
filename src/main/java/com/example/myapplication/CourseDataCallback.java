/*
 * Handles the result of the course request that fetchCourseData sends. On success it saves the raw
 * string through the provider's courseStore, parses it into courseData and posts a redraw task to
 * the main looper. On failure it posts a task that reparses the stored copy instead. Every posted
 * task reads the four fields below, redraws each captured widget id and reschedules the alarm.
 */
package com.example.myapplication;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

import unnamed.ResponseCallback;

/**
 * 课程数据回调类，处理课程数据请求的成功和失败情况
 */
public class CourseDataCallback implements ResponseCallback {
    public final SimpleWidgetProvider provider;
    /**
     * Ids captured when the request was sent; instances added afterwards are not redrawn by this
     * callback.
     */
    public final int[] widgetIds;
    public final Context context;
    public final AppWidgetManager manager;

    /**
     * 构造函数，初始化回调对象的相关参数
     * @param provider SimpleWidgetProvider实例
     * @param widgetIds 小部件ID数组
     * @param context 应用上下文
     * @param manager AppWidgetManager实例
     */
    public CourseDataCallback(SimpleWidgetProvider provider, int[] widgetIds, Context context, AppWidgetManager manager) {
        this.provider = provider;
        this.widgetIds = widgetIds;
        this.context = context;
        this.manager = manager;
    }

    /**
     * 当课程数据请求失败时的回调方法
     * 记录错误日志并尝试使用缓存数据更新小部件
     * @param response 错误响应数据
     */
    @Override
    public void onFailure(Map<String, Object> response) {
        Log.e("SimpleWidgetProvider", "课程数据请求失败: " + response.toString());
        
        // 在请求失败后尝试使用缓存数据更新小部件，并使用Handler在主线程执行
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new RetryCacheParseAndUpdate(this));
    }

    /**
     * 当课程数据请求成功时的回调方法
     * 解析课程数据并更新小部件显示
     * @param response 成功响应数据，包含课程数据
     */
    @Override
    public void onSuccess(Map<String, Object> response) {
        // 解析数据
        String courseDataStr = (String)response.get("data");
        // A response with no "data" entry is dropped: nothing is saved, redrawn or rescheduled.
        if (courseDataStr != null) {
            // 保存课程数据到本地存储
            boolean saveSuccess = this.provider.courseStore.save(courseDataStr);
            // A failed save is only logged; the fresh string is still parsed and shown.
            if (!saveSuccess) {
                Log.e("SimpleWidgetProvider", "保存课程数据到本地存储失败");
            }
            
            boolean success = this.provider.courseData.parseSchedule(courseDataStr);
            if (success) {
                // 使用Handler在主线程更新UI
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new UpdateWidgetsAfterParse(this));
            } else {
                Log.e("SimpleWidgetProvider", "解析课程数据失败");
                
                // 即使解析失败，也尝试更新UI
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // The redraw still happens, from courseData as the failed parse left it.
                mainHandler.post(new UpdateWidgetsAfterParseFailure(this));
            }
        }
    }
}
