/*
 * Drives a home-screen course widget. Lifecycle callbacks and custom broadcasts load the schedule
 * from courseStore into courseData, optionally fetch a fresh copy over the network, render each
 * widget with RemoteViews, and arm one exact AlarmManager alarm that sends ACTION_AUTO_UPDATE back
 * to this provider. courseData and courseStore are shared with CourseDataCallback and its
 * Runnables, and courseStore must be built from a Context before any load or save. updateWidget
 * picks one of four layouts in order: missing exact-alarm permission, logged out, week "-1", or
 * the normal course view. Each alarm firing redraws and reschedules, and no new alarm is armed
 * when the week is "-1", the schedule is empty or permission is missing.
 */
package com.example.myapplication;

import com.lanneria.zanao.R;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Map;
import java.util.TreeMap;

import unnamed.CourseEntry;
import unnamed.CourseSchedule;
import unnamed.LocalStorage;
import unnamed.NetRequest;

/**
 * 小部件提供者类，负责管理课程表小部件的更新和显示
 */
public class SimpleWidgetProvider extends AppWidgetProvider {

    /**
     * Parsed schedule read by every render and scheduling decision; onReceive and onUpdate reparse
     * the stored string into it before drawing, and CourseDataCallback parses fresh data into it.
     */
    public CourseSchedule courseData = new CourseSchedule();
    
    /**
     * 发送自动更新广播
     */
    public static void sendAutoUpdateBroadcast(Context context) {
        // Explicit broadcast to this provider; onReceive reparses the cache, redraws every
        // instance and reschedules, the same path the alarm takes.
        Intent intent = new Intent(context, SimpleWidgetProvider.class);
        intent.setAction("com.example.myapplication.ACTION_AUTO_UPDATE");
        context.sendBroadcast(intent);
    }
    
    /**
     * 发送更新数据广播（从服务器获取最新数据）
     */
    public static void sendUpdateDataBroadcast(Context context) {
        // onReceive answers this action with fetchCourseData, which only redraws when no user
        // token is stored.
        Intent intent = new Intent(context, SimpleWidgetProvider.class);
        intent.setAction("com.example.myapplication.ACTION_UPDATE_DATA");
        context.sendBroadcast(intent);
    }

    /**
     * 生成打开设置页面的PendingIntent
     */
    public final PendingIntent createSettingsPendingIntent(Context context) {
        Intent intent;
        // From API 31 on, exact alarms need a per-app grant, so the tap opens that grant screen
        // for this package; older versions open the app details page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ - 直接打开精确闹钟设置页面
            intent = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        } else {
            // Android 12以下 - 打开应用详情页
            intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        // NEW_TASK is required because the activity is started from the widget host rather than
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // FLAG_IMMUTABLE is required for PendingIntents created on Android 12 and later; request
        // code 0 means repeated calls reuse and refresh one PendingIntent.
        return PendingIntent.getActivity(context, 0, intent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 检查是否已授予精确闹钟权限（Android 12+需要）
     */
    public final boolean hasExactAlarmPermission(Context context) {
        // canScheduleExactAlarms exists only from API 31; a null AlarmManager counts as no
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) 
                    context.getSystemService(Context.ALARM_SERVICE);
            return alarmManager != null && alarmManager.canScheduleExactAlarms();
        }
        return true; // Android 12以下不需要特殊权限
    }



    /**
     * Holds the raw schedule string; every entry point creates it lazily because LocalStorage
     * needs the Context that arrives with the callback.
     */
    public LocalStorage courseStore;
    @Override
    public void onReceive(Context context, Intent intent) {
        
        // 初始化course_store
        if (courseStore == null) {
            courseStore = new LocalStorage(context);
        }
        
        String action = intent.getAction();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Every instance of this provider is looked up, so custom actions redraw all widgets, not
        // just one.
        ComponentName thisWidget = new ComponentName(context, SimpleWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        
        // 从本地存储加载课程数据
        String storedData = courseStore.load();
        // The cache is reparsed on every broadcast, standard ones included, so courseData is
        // current before any branch renders; a null or empty string leaves courseData as it was.
        if (storedData != null && !storedData.isEmpty()) {
            boolean parseSuccess = courseData.parseSchedule(storedData);
            if (!parseSuccess) {
                Log.e("SimpleWidgetProvider", "从本地存储解析课程数据失败");
            }
        }

        // UI-only refresh; it does the same work as the alarm branch below.
        if ("com.example.myapplication.ACTION_UPDATE_UI".equals(action)) {
            // 仅更新UI
            for (int appWidgetId : appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId);
            }
            // 确保在UI更新后也重新调度下一次更新
            scheduleNextUpdate(context);
        } 
        else if ("com.example.myapplication.ACTION_UPDATE_DATA".equals(action)) {
            // 请求新数据并更新
            fetchCourseData(context, appWidgetManager, appWidgetIds);
            // fetchCourseData 成功后会调用 updateWidget，而 updateWidget 会调用 scheduleNextUpdate
        } 
        else if ("com.example.myapplication.ACTION_AUTO_UPDATE".equals(action)) {
            // 定时闹钟触发的UI更新
            for (int appWidgetId : appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId);
            }
            // 在UI更新后，重新调度下一次的自动更新闹钟
            scheduleNextUpdate(context);
        }
        // 调用父类方法，处理标准 appwidget 更新
        super.onReceive(context, intent);
    }
    
    /**
     * 从服务器获取课程数据
     */
    public final void fetchCourseData(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // 初始化course_store
        if (courseStore == null) {
            courseStore = new LocalStorage(context);
        }

        // 检查是否已登录
        if (!isLoggedIn(context)) {
            // 未登录状态下直接更新小部件显示
            for (int appWidgetId : appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId);
            }
            return;
        }
        // The request is sent with an empty parameter map; the method returns at once and the
        // reply is handled by CourseDataCallback, which holds this provider and the ids captured
        // now.
        String url = NetRequest.courseApiUrl(context);
        TreeMap<String, Object> params = new TreeMap<String, Object>();

        NetRequest.send(
            context, 
            url, 
            params, 
            30, 
            "", 
            new CourseDataCallback(this, appWidgetIds, context, appWidgetManager)
        );
    }


    /**
     * Runs when the first instance is added; it fetches straight away instead of reading the
     * cache, so the first draw waits for the reply or for the failure path that falls back to the
     * cache.
     */
    @Override
    public void onEnabled(Context context) {
        // 初始化course_store
        if (courseStore == null) {
            courseStore = new LocalStorage(context);
        }
        
        // 第一个widget被添加到屏幕时调用
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, SimpleWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        
        // 从服务器获取最新数据
        fetchCourseData(context, appWidgetManager, appWidgetIds);
        
        // 调用父类方法，确保执行默认行为
        super.onEnabled(context);
    }
    
    /**
     * Cache first: a stored string that parses is drawn at once and an alarm is scheduled; an
     * empty cache or a failed parse falls back to a network fetch.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // 初始化course_store
        if (courseStore == null) {
            courseStore = new LocalStorage(context);
        }
        
        // 尝试从本地存储加载数据
        String storedData = courseStore.load();
        if (storedData != null && !storedData.isEmpty()) {
            boolean parseSuccess = courseData.parseSchedule(storedData);
            if (parseSuccess) {
                // 更新所有小部件
                for (int appWidgetId : appWidgetIds) {
                    updateWidget(context, appWidgetManager, appWidgetId);
                }
                scheduleNextUpdate(context);
            } else {
                Log.e("SimpleWidgetProvider", "从本地存储解析课程数据失败");
                // 尝试获取最新数据（fetchCourseData会在成功后调用updateWidget和scheduleNextUpdate）
                fetchCourseData(context, appWidgetManager, appWidgetIds);
            }
        } else {
            // 尝试获取最新数据（fetchCourseData会在成功后调用updateWidget和scheduleNextUpdate）
            fetchCourseData(context, appWidgetManager, appWidgetIds);
        }
    }

    /**
     * The last instance is gone, so the pending auto-update alarm is removed.
     */
    @Override
    public void onDisabled(Context context) {
        // 最后一个widget从屏幕上移除时调用
        cancelAlarm(context);
        super.onDisabled(context);
    }

    /**
     * The ids still registered are queried so that the alarm is cancelled only when no instance
     * remains; a null result is treated the same as none.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // 一个或多个 widget 实例被删除时调用
        // 检查是否还有任何 widget 实例存在
        int[] remainingIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, SimpleWidgetProvider.class));
        
        // 如果没有其他小部件实例，取消警报
        if (remainingIds == null || remainingIds.length == 0) {
            cancelAlarm(context);
        }
        
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * 取消警报
     */
    public final void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Rebuilds a PendingIntent equal to the one scheduleNextUpdate arms (same component,
        // action and request code 0, no extras), which is how AlarmManager.cancel matches it.
        Intent intent = new Intent(context, SimpleWidgetProvider.class);
        intent.setAction("com.example.myapplication.ACTION_AUTO_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }
    
    /**
     * Logged in means a non-empty userToken in the private "storage" preferences; only its
     * presence is checked, and a missing key reads as "" and therefore counts as logged out.
     */
    public final boolean isLoggedIn(Context context) {
        // 检查是否已登录
        String token = context.getSharedPreferences("storage", Context.MODE_PRIVATE).getString("userToken", "");
        boolean loggedIn = !token.isEmpty();
        return loggedIn;
    }
    
    /**
     * 调度下一次更新
     * 根据课程表状态设置最优的更新时间，减少不必要的更新
     */
    public final void scheduleNextUpdate(Context context) {
        // 检查周数标识
        String weekNum = courseData.getCurrentWeekNum();
        // Week "-1" gets no alarm; updateWidget's matching branch cancels any alarm already armed.
        if ("-1".equals(weekNum)) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        // 检查精确闹钟权限（Android 12+）
        if (!hasExactAlarmPermission(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // 如果没有权限，更新小部件显示新的按钮
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, SimpleWidgetProvider.class);
            int[] appWidgetIds = widgetManager.getAppWidgetIds(thisWidget);
            for (int appWidgetId : appWidgetIds) {
                updateWidget(context, widgetManager, appWidgetId);
            }
            return; // 等用户授予权限后再调度
        }
        
        // 如果没有课程数据，不进行调度
        if (courseData.getCourses().isEmpty()) {
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        
        // 获取今天0点和明天0点时间
        java.util.Calendar tomorrowMidnight = java.util.Calendar.getInstance();
        // The Calendar is zeroed to today 00:00 and then advanced one day, so defaultUpdateTime is
        // the coming midnight: at Tue 15:20 it is Wed 00:00.
        tomorrowMidnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
        tomorrowMidnight.set(java.util.Calendar.MINUTE, 0);
        tomorrowMidnight.set(java.util.Calendar.SECOND, 0);
        tomorrowMidnight.set(java.util.Calendar.MILLISECOND, 0);
        long todayMidnight = tomorrowMidnight.getTimeInMillis();
        tomorrowMidnight.add(java.util.Calendar.DAY_OF_YEAR, 1);
        long defaultUpdateTime = tomorrowMidnight.getTimeInMillis();
        
        // 获取hide_time和nextShowTime
        int hideTime = courseData.getSectionHideTime();
        String nextShowTime = courseData.getNextShowTime();
        
        // 默认更新时间
        long updateTime = defaultUpdateTime;
        
        // 计算nextShowTime时间点
        long nextShowTimeMillis = 0;
        // Any shape other than two colon-separated numbers, a number format error or a null value
        // leaves nextShowTimeMillis at 0, which the branches below read as "no show time".
        try {
            // nextShowTime格式为"HH:MM"
            String[] timeParts = nextShowTime.split(":");
            if (timeParts.length == 2) {
                int hour = Integer.parseInt(timeParts[0]);
                int minute = Integer.parseInt(timeParts[1]);
                
                java.util.Calendar showTimeCalendar = java.util.Calendar.getInstance();
                showTimeCalendar.set(java.util.Calendar.HOUR_OF_DAY, hour);
                showTimeCalendar.set(java.util.Calendar.MINUTE, minute);
                showTimeCalendar.set(java.util.Calendar.SECOND, 0);
                showTimeCalendar.set(java.util.Calendar.MILLISECOND, 0);
                nextShowTimeMillis = showTimeCalendar.getTimeInMillis();
                
                // 分析nextShowTime设置和当前时间，确定后续更新策略
                if (nextShowTimeMillis < currentTime) {
                    // 如果设置的nextShowTime已经过了，那么设为明天对应时间
                    showTimeCalendar.add(java.util.Calendar.DAY_OF_YEAR, 1);
                    // A show time already past today moves to tomorrow: at 22:00 with "21:30" the
                    // target becomes tomorrow 21:30.
                    nextShowTimeMillis = showTimeCalendar.getTimeInMillis();
                }
            }
        } catch (Exception e) {
            Log.e("SimpleWidgetProvider", "解析nextShowTime出错: " + e.getMessage());
        }
        
        // 获取当前课程和下一节课
        CourseEntry currentCourse = courseData.findCurrentCourse();
        CourseEntry nextCourse = courseData.findNextCourse();
        
        // Course times are epoch seconds, which is why each is multiplied by 1000L before being
        // compared with currentTime.
        if (currentCourse != null) {
            // 有正在进行的课程
            if (isCourseTomorrow(currentCourse)) {
                // 当前显示的是明天的课程
                updateTime = defaultUpdateTime; // 明天0点
            } else {
                // 正常课程，在当前课程结束前 hideTime 秒更新
                long endTime = (currentCourse.getStartTime() + currentCourse.getDuration()) * 1000L;

                // Example: start S, duration 5400 s and hideTime 600 give (S+5400)*1000 − 600000
                // ms, ten minutes before the course ends.
                long preHideTime = endTime - (hideTime * 1000);
                // 两者都不满足时为0，随后会改为1分钟后更新
                updateTime = 0;
                // Once that moment has passed, the next course's start is used; with no next
                // course the 0 above is kept and corrected to one minute from now below.
                if (preHideTime > currentTime) {
                    updateTime = preHideTime;
                } else if (nextCourse != null) {
                    // 在下一节课间隔开始时间点
                    updateTime = nextCourse.getStartTime() * 1000L;
                }
            }
        } else if (nextCourse != null) {
            // 没有进行中的课程，但有下一节课
            if (courseData.isAfterNextShowTime()) {
                // 如果已经到了showTime，显示下一节课
                updateTime = nextCourse.getStartTime()* 1000L;
            } else if (nextShowTimeMillis > 0) {
                // 如果还没到showTime，在showTime准时更新
                updateTime = nextShowTimeMillis;
            } else {
                // 无法解析showTime，默认在下一节课开始时间点更新
                updateTime = nextCourse.getStartTime()* 1000L ;
            }
        }  else {
            // 今天没有任何课程了
            // 设置明天0点更新
            if (courseData.isAfterNextShowTime() || nextShowTimeMillis <= 0) { 
                updateTime = defaultUpdateTime;
            } else {
                // 未达到nextShowTime，在设定时间更新
                updateTime = nextShowTimeMillis;
            }
        }
        
        // 检查计算出的时间是否已经过了
        if (updateTime <= currentTime) {
            // 如果已经过了，设置为下一分钟更新
            updateTime = currentTime + 60 * 1000;
        }
        
        // 创建PendingIntent
        Intent intent = new Intent(context, SimpleWidgetProvider.class);
        // Same identity as in cancelAlarm, so the cancel below removes the earlier alarm and at
        // most one auto-update alarm stays pending.
        intent.setAction("com.example.myapplication.ACTION_AUTO_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        try {
            // 取消之前的闹钟
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
                
                // 设置新的精确闹钟
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12+ 需要检查SCHEDULE_EXACT_ALARM权限
                    if (alarmManager.canScheduleExactAlarms()) {
                        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device to deliver
                        // the broadcast.
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, updateTime, pendingIntent);
                    } else {
                        Log.e("SimpleWidgetProvider", "无法设置精确闹钟，需要用户授权");
                    }
                } else {
                    // 旧版本兼容
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, updateTime, pendingIntent);
                }
            }
        } catch (Exception e) {
            // Any error from AlarmManager is only logged; because the old alarm was already
            // cancelled, none is pending until another redraw reschedules.
            Log.e("SimpleWidgetProvider", "设置定时任务失败: " + e.getMessage());
        }
    }
    
    /**
     * 检查当前展示的课程是否是明天的课程
     * @param course 要检查的课程
     * @return 如果是明天的课程则返回true
     */
    public final boolean isCourseTomorrow(CourseEntry course) {
        // A null course counts as not tomorrow.
        if (course == null) return false;
        
        // 课程开始时间转换为Calendar
        long courseStartTimeMs = course.getStartTime() * 1000L;
        java.util.Calendar courseCal = java.util.Calendar.getInstance();
        courseCal.setTimeInMillis(courseStartTimeMs);
        
        // 明天的开始时间
        java.util.Calendar todayStart = java.util.Calendar.getInstance();
        // Despite its name, todayStart holds tomorrow 00:00: one day is added, then the time
        // fields are zeroed. At Tue 15:00 it becomes Wed 00:00.
        todayStart.add(java.util.Calendar.DAY_OF_YEAR, 1);
        todayStart.set(java.util.Calendar.HOUR_OF_DAY, 0);
        todayStart.set(java.util.Calendar.MINUTE, 0);
        todayStart.set(java.util.Calendar.SECOND, 0);
        todayStart.set(java.util.Calendar.MILLISECOND, 0);
        
        // 后天的开始时间
        java.util.Calendar tomorrowStart = (java.util.Calendar) todayStart.clone();
        // The window is Wed 00:00 to Thu 00:00, and both comparisons are strict, so a course
        // starting exactly at Wed 00:00 is not counted.
        tomorrowStart.add(java.util.Calendar.DAY_OF_YEAR, 1);
        
        // 检查课程时间是否在明天的0点到后天0点之间
        return courseCal.after(todayStart) && courseCal.before(tomorrowStart);
    }

    /**
     * 更新小部件UI显示
     * @param context 上下文
     * @param appWidgetManager 小部件管理器
     * @param appWidgetId 小部件ID
     */
    public final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // 创建RemoteViews对象，用于更新小部件UI
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weektitle_base);

        // 检查精确闹钟权限（Android 12+才需要检查）
        if (!hasExactAlarmPermission(context)) {
            // 显示提示内容，隐藏其他内容
            views.setViewVisibility(R.id.panel_course_item, View.GONE);
            views.setViewVisibility(R.id.tv_next_course, View.GONE);
            views.setViewVisibility(R.id.tv_course_for_today, View.GONE);
            views.setViewVisibility(R.id.tv_rest_course_panel, View.GONE);
            views.setViewVisibility(R.id.course_end_indicator, View.GONE);
            views.setViewVisibility(R.id.widget_tips, View.GONE);
            // Only the permission panel stays visible, and the week-number area becomes the tap
            // target for the grant screen. Below API 31 hasExactAlarmPermission is always true, so
            // this state appears only on API 31 and later.
            views.setViewVisibility(R.id.panel_cant_alarm_permite, View.VISIBLE);

            // 添加点击事件，打开精确闹钟设置页面
            views.setOnClickPendingIntent(R.id.widget_week_num_container, createSettingsPendingIntent(context));

            appWidgetManager.updateAppWidget(appWidgetId, views);
            // Returns without calling scheduleNextUpdate, which lets scheduleNextUpdate call this
            // method safely.
            return;
        }

        // 隐藏权限提示内容
        views.setViewVisibility(R.id.panel_cant_alarm_permite, View.GONE);
        
        // The logged-out layout also hides the indicator strip; it returns before
        // scheduleNextUpdate, so no alarm is armed.
        if (!isLoggedIn(context)) {
            // 隐藏课程内容，显示登录提示
            views.setViewVisibility(R.id.panel_course_item, View.GONE);
            views.setViewVisibility(R.id.tv_next_course, View.GONE);
            views.setViewVisibility(R.id.tv_course_for_today, View.GONE);
            views.setViewVisibility(R.id.tv_rest_course_panel, View.GONE);
            views.setViewVisibility(R.id.course_end_indicator, View.GONE);
            views.setViewVisibility(R.id.widget_with_indicator, View.GONE);
            views.setViewVisibility(R.id.widget_tips, View.VISIBLE);

            // 设置点击事件打开应用以便登录
            Intent launchAppIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // getLaunchIntentForPackage returns null when the package has no launcher activity;
            // the week area then gets no tap action.
            if (launchAppIntent != null) {
                launchAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent launchAppPendingIntent = PendingIntent.getActivity(
                        context,
                        0,
                        launchAppIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.widget_week_num_container, launchAppPendingIntent);
            }

            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }
        
        views.setViewVisibility(R.id.widget_with_indicator, View.VISIBLE);

        // 获取课程数据和日期信息
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // The week number comes from courseData, while the day and weekday come from the device
        // clock.
        String currentWeekNum = this.courseData.getCurrentWeekNum();
        String currentDay = String.valueOf(calendar.get(java.util.Calendar.DAY_OF_MONTH));
        String currentWeekday = getWeekdayName(calendar.get(java.util.Calendar.DAY_OF_WEEK));
        

        // 大号字体显示日期数字和星期几
        views.setTextViewText(R.id.tv_day_big, currentDay);
        views.setTextViewText(R.id.tv_week_num, currentWeekNum);
        views.setTextViewText(R.id.tv_weekday_big, currentWeekday);

        // Week "-1" shows only the date and the no-course panel, passes week -1 to the click
        // receiver and cancels the auto-update alarm, so timed redraws stop until another
        // broadcast or onUpdate.
        if ("-1".equals(currentWeekNum)) {
            // 只显示日期、星期
            views.setTextViewText(R.id.tv_day_small, currentDay);
            views.setTextViewText(R.id.tv_weekday_small, currentWeekday);
            views.setViewVisibility(R.id.widget_with_indicator, View.GONE);
            // 隐藏其它info区内容
            views.setViewVisibility(R.id.panel_course_item, View.GONE);
            views.setViewVisibility(R.id.tv_next_course, View.GONE);
            views.setViewVisibility(R.id.tv_course_for_today, View.GONE);
            views.setViewVisibility(R.id.tv_rest_course_panel, View.GONE);
            views.setViewVisibility(R.id.widget_tips, View.GONE);
            views.setViewVisibility(R.id.widget_normal_panel, View.GONE); // 确保普通面板隐藏
            views.setViewVisibility(R.id.panel_cant_alarm_permite, View.GONE);
            views.setViewVisibility(R.id.widget_no_course_panel, View.VISIBLE); // 显示无课程面板

            // 设置点击事件，周次标记为假期
            Intent clickIntent = new Intent(context, CourseWidgetClickReceiver.class);
            clickIntent.setAction("com.example.myapplication.ACTION_WIDGET_CLICK");
            clickIntent.putExtra("week", -1); // 标记为假期
            PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_week_num_container, clickPendingIntent);

            cancelAlarm(context);// 取消定时更新
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }

        // Normal layout: the course panel is shown and the special panels are hidden; the branches
        // below adjust it for each case.
        views.setViewVisibility(R.id.widget_with_indicator, View.VISIBLE);
        views.setViewVisibility(R.id.widget_no_course_panel, View.GONE); // 隐藏无课程面板
        views.setViewVisibility(R.id.widget_normal_panel, View.GONE);
        views.setViewVisibility(R.id.panel_course_item, View.VISIBLE);
        views.setViewVisibility(R.id.tv_course_time, View.VISIBLE);
        views.setViewVisibility(R.id.tv_course_location, View.VISIBLE);
        views.setViewVisibility(R.id.tv_course_for_today, View.VISIBLE);
        views.setViewVisibility(R.id.tv_next_course, View.VISIBLE);
        views.setViewVisibility(R.id.tv_rest_course_panel, View.GONE);
        views.setViewVisibility(R.id.widget_tips, View.GONE);

        // 根据当前时间确定应显示哪门课程
        CourseEntry displayCourse = courseData.findCurrentCourse();
        
        // Whichever side of the show time it is, both branches draw the rest panel and hide the
        // vertical indicator.
        if (displayCourse == null) {
            if (this.courseData.isAfterNextShowTime()) {
                // 已经在nextShowTime之后，但当前没有课程
                views.setViewVisibility(R.id.panel_course_item, View.GONE);
                views.setViewVisibility(R.id.tv_next_course, View.GONE);
                views.setViewVisibility(R.id.tv_course_for_today, View.GONE);
                views.setTextViewText(R.id.tv_rest_course_panel, "今天没有课程");
                views.setViewVisibility(R.id.tv_rest_course_panel, View.VISIBLE);
                views.setViewVisibility(R.id.course_end_indicator, View.GONE); // 隐藏竖线
            } else {
                // 还未到nextShowTime，但当前没有课程（例如第一节课前）
                views.setViewVisibility(R.id.panel_course_item, View.GONE);
                views.setViewVisibility(R.id.tv_next_course, View.GONE);
                views.setViewVisibility(R.id.tv_course_for_today, View.GONE);
                views.setTextViewText(R.id.tv_rest_course_panel, "今天没有课程");
                views.setViewVisibility(R.id.tv_rest_course_panel, View.VISIBLE);
                views.setViewVisibility(R.id.course_end_indicator, View.GONE); // 隐藏竖线
            }
        } else {
            views.setViewVisibility(R.id.course_end_indicator, View.VISIBLE);
            views.setViewVisibility(R.id.panel_course_item, View.VISIBLE);
            views.setViewVisibility(R.id.tv_rest_course_panel, View.GONE); // 隐藏"今天没有课程"提示
            views.setViewVisibility(R.id.tv_next_course, View.VISIBLE);
            
            // 检查是否是明天的课程
            boolean isTomorrowCourse = isCourseTomorrow(displayCourse);
            
            // 显示课程信息
            views.setTextViewText(R.id.tv_course_name, displayCourse.getName());
            views.setTextViewText(R.id.tv_course_time, displayCourse.getStartClock() + " - " + displayCourse.getEndClock());
            views.setTextViewText(R.id.tv_course_location, displayCourse.getRoom());
            
            // 先设置颜色，确保无论什么情况都会应用颜色
            views.setInt(R.id.course_end_indicator, "setColorFilter",Color.parseColor(displayCourse.getColor()));
            
            // 如果是明天的课程，需要根据是否有其他明天的课程来设置不同的标签文字
            if (isTomorrowCourse) {
                // 使用CourseSchedule类中的方法计算明天的课程总数（不包含当前课程）
                int additionalTomorrowCourses = courseData.countTomorrowCourses();
                
                views.setTextViewText(R.id.tv_next_course, "明天");
                
                // 如果除了当前展示的课程外还有其他明天的课程，显示总课程数
                if (additionalTomorrowCourses > 0) {
                    // For example, a count of 2 produces the tomorrow label with 2 inserted as the
                    // number of classes.
                    views.setTextViewText(R.id.tv_course_for_today, String.format("明天还有%d节课程", additionalTomorrowCourses));
                } else {
                    views.setTextViewText(R.id.tv_course_for_today, "明天没有其它课程");
                }
            } else {
                // 不是明天的课程，是下一节课或当前课程
                views.setTextViewText(R.id.tv_next_course, "下一节");
                
                // 计算今天剩余的下一节课数量
                int remainingCourses = courseData.countRemainingToday();
                
                // 如果剩余课程数大于0，显示剩余课程数，否则显示今天没有其他课程了
                if (remainingCourses > 0) {
                    views.setTextViewText(R.id.tv_course_for_today, String.format("今日还有%d节课", remainingCourses));
                } else {
                    views.setTextViewText(R.id.tv_course_for_today, "今日没有其它课程了");
                }
            }
        }

        // 创建点击Intent，用于打开小部件
        Intent clickIntent = new Intent(context, CourseWidgetClickReceiver.class);
        clickIntent.setAction("com.example.myapplication.ACTION_WIDGET_CLICK"); // 设置点击事件Action
        try {
            // The numeric week is passed to the click receiver; a non-numeric value falls back to
            // 0. "-1" never gets here because of the earlier branch.
            int weekNum = Integer.parseInt(currentWeekNum);
            clickIntent.putExtra("week", weekNum); // 传递当前周数
        } catch (NumberFormatException e) {
            clickIntent.putExtra("week", 0); // 无效周次使用默认值
        }

        // 创建PendingIntent，确保点击事件正确触发
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        // 设置周次点击事件，跳转到app，并传递当前周
        views.setOnClickPendingIntent(R.id.widget_week_num_container, pendingIntent);

        // 显示刷新按钮
        views.setViewVisibility(R.id.btn_refresh, View.VISIBLE);
        
        // 最后更新小部件
        appWidgetManager.updateAppWidget(appWidgetId, views);
        
        // 每次更新后都重新调度下一次更新
        scheduleNextUpdate(context);
    }

    /**
     * Maps Calendar.DAY_OF_WEEK (SUNDAY=1 through SATURDAY=7) to a one-character weekday; any
     * other value yields an empty string.
     */
    public final String getWeekdayName(int dayOfWeek) {
        switch (dayOfWeek) {
            case java.util.Calendar.MONDAY: return "一";
            case java.util.Calendar.TUESDAY: return "二";
            case java.util.Calendar.WEDNESDAY: return "三";
            case java.util.Calendar.THURSDAY: return "四";
            case java.util.Calendar.FRIDAY: return "五";
            case java.util.Calendar.SATURDAY: return "六";
            case java.util.Calendar.SUNDAY: return "日";
            default: return "";
        }
    }
}
