/*
 * Draws a home-screen course schedule widget from a locally cached schedule string and keeps it
 * current with exact alarms. Broadcasts arrive through onReceive, which reparses the cache into
 * scheduleStore. It then either redraws all widgets and re-arms the alarm or, for the data action,
 * starts a network fetch whose ScheduleCallback caches, parses and redraws on the main looper.
 * updateWidget checks exact-alarm permission, the login token and a week value of "-1", in that
 * order, before it lays out up to two of today's courses on top and up to two more below, taken
 * from later today or the next date with courses. scheduleNextUpdate picks the next moment the
 * view can change and sets one RTC_WAKEUP alarm that returns as the auto-update action.
 * scheduleStore is the state shared by every layout and scheduling method.
 */
package com.example.myapplication;

import com.lanneria.zanao.R;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import unnamed.CourseSchedule;
import unnamed.CourseEntry;
import unnamed.LocalStorage;
import unnamed.NetRequest;

/**
 * 课程表小组件提供者
 */
public class ScheduleWidgetProvider extends AppWidgetProvider {

    /**
     * Created lazily in onEnabled, onReceive, onUpdate and fetchAndUpdate. ScheduleCallback and
     * ReparseCacheRunnable read it through the provider, so it must be set before a request is
     * sent.
     */
    public LocalStorage localStorage;
    /**
     * Holds the parsed schedule that every layout and scheduling method reads; each entry point
     * parses the cache or a response into it before building views.
     */
    public CourseSchedule scheduleStore = new CourseSchedule();

    // 发送自动更新广播
    public static void sendAutoUpdateBroadcast(Context context) {
        // Sends an explicit broadcast to this provider; onReceive handles this action by redrawing
        // from the cache and re-arming the alarm, with no network request.
        Intent intent = new Intent(context, ScheduleWidgetProvider.class);
        intent.setAction("com.example.myapplication.ACTION_AUTO_UPDATE_SCHEDULE");
        context.sendBroadcast(intent);
    }

    // 发送数据更新广播
    public static void sendDataUpdateBroadcast(Context context) {
        // onReceive answers this action with fetchAndUpdate, so unlike the auto-update action it
        // sends a network request when the user is logged in.
        Intent intent = new Intent(context, ScheduleWidgetProvider.class);
        intent.setAction("com.example.myapplication.ACTION_UPDATE_DATA_SCHEDULE");
        context.sendBroadcast(intent);
    }

    // 更新一个课程View
    public final void addCourseView(Context context, RemoteViews views, int parentId, CourseEntry course) {
        // Each course becomes its own item_course RemoteViews appended to parentId, so callers set
        // the row order by the order of their calls.
        RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.item_course);
        item.setTextViewText(R.id.course_name, course.getTitle());
        item.setTextViewText(R.id.course_time, course.getStartText() + "-" + course.getEndText());
        item.setTextViewText(R.id.course_location, course.getPlace());
        // Color.parseColor throws IllegalArgumentException for a string it does not recognise, and
        // nothing here catches it, so the exception propagates out of updateWidget.
        int color = android.graphics.Color.parseColor(course.getColor());
        // Tints color_marker by invoking its setColorFilter(int) through RemoteViews reflection.
        item.setInt(R.id.color_marker, "setColorFilter", color);
        views.addView(parentId, item);
    }

    /**
     * 添加日期标题view
     */
    public final void addDateHeaderView(Context context, RemoteViews views, int parentId, String dateText) {
        // fillCourseList uses this to put a date label inside course_list_container when rows from
        // later today come before the next date's rows.
        RemoteViews dateHeaderView = new RemoteViews(context.getPackageName(), R.layout.item_date_header);
        dateHeaderView.setTextViewText(R.id.date_header_text, dateText);
        views.addView(parentId, dateHeaderView);
    }

    public final void cancelAutoUpdate(Context context) {
        // Uses the same component, action and request code 0 as scheduleNextUpdate, so the system
        // treats both PendingIntents as equal and cancel removes that alarm.
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent cancelIntent = new Intent(context, ScheduleWidgetProvider.class);
        cancelIntent.setAction("com.example.myapplication.ACTION_AUTO_UPDATE_SCHEDULE");
        PendingIntent pendingCancelIntent = PendingIntent.getBroadcast(
                context,
                0,
                cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // getSystemService can return null, in which case nothing is cancelled.
        if (alarmManager != null) {
            alarmManager.cancel(pendingCancelIntent);
        }
    }

    public final PendingIntent buildSettingsPendingIntent(Context context) {
        Intent intent;
        // From Android 12 the exact-alarm permission has its own settings screen; earlier versions
        // open the app details page, and the package URI selects this app on either screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            intent = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        } else {
            intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        // NEW_TASK is required because the activity is started from the widget host rather than
        // from an activity of this app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    // 辅助方法：填充剩余的课程列表（今天后续、明天、后天等）
    public final void fillCourseList(Context context, RemoteViews views, List<CourseEntry> currentDayCourses, Map<String, List<CourseEntry>> upcomingCoursesByDate) {
        // 收集要显示的课程
        List<CourseEntry> additionalCourses = new ArrayList<>();
        // Fills the lower list with at most two more courses: first today's third and fourth
        // entries, then, if slots remain, the first courses of one upcoming date. It also sets
        // date_indicator and end_message. currentDayCourses holds today's courses that are not yet
        // hidden, and updateWidget has already shown the first two of them on top.
        List<CourseEntry> upcomingCourses = new ArrayList<>();
        int slotsToFill = 2; // 总共需要填充2个槽位
        // 累计已添加的课程数
        int additionalAdded = 0;

        // 1. 从当天剩余课程中获取（跳过前2节）
        if (currentDayCourses.size() > 2) {
            // Example: 5 courses today add indices 2 and 3 and fill both slots; 3 courses add only
            // index 2 and leave one slot for the next date.
            for (int i = 2; i < Math.min(currentDayCourses.size(), 4); i++) {
                additionalCourses.add(currentDayCourses.get(i));
                additionalAdded++;
            }
        }
        // 2. 如果还需要补充，从即将到来的日期获取
        int remainingSlots = slotsToFill - additionalAdded;
        String firstUpcomingDate = null;
        
        // Only one upcoming date is used; later dates in the map are not shown even when a slot is
        // still free.
        if (remainingSlots > 0 && !upcomingCoursesByDate.isEmpty()) {
            // 获取第一个日期
            firstUpcomingDate = upcomingCoursesByDate.keySet().iterator().next();
            List<CourseEntry> firstDayCourses = upcomingCoursesByDate.get(firstUpcomingDate);
            
            if (firstDayCourses != null && !firstDayCourses.isEmpty()) {
                // Example: one free slot and 4 courses on that date adds only the first of them.
                int toAdd = Math.min(firstDayCourses.size(), remainingSlots);
                for (int i = 0; i < toAdd; i++) {
                    upcomingCourses.add(firstDayCourses.get(i));
                }
            }
        }
        
        // 添加当天剩余的课程
        for (CourseEntry course : additionalCourses) {
            // Today's extra rows go in before the date header and the next date's rows, so the
            // list reads in time order.
            addCourseView(context, views, R.id.course_list_container, course);
        }
        
        // 添加即将到来的课程
        if (!upcomingCourses.isEmpty()) {
            // 处理日期标头和课程
            if (firstUpcomingDate != null) {
                String dateToShow = formatDayLabel(firstUpcomingDate);
                
                // 根据是否有额外课程决定日期标题的位置
                if (!additionalCourses.isEmpty()) {
                    // 如果有额外课程，将日期标题显示在课程列表中，隐藏顶部的date_indicator
                    addDateHeaderView(context, views, R.id.course_list_container, dateToShow);
                    views.setViewVisibility(R.id.date_indicator, View.GONE);
                } else {
                    // 如果没有额外课程，将日期标题显示在原来的date_indicator位置
                    views.setViewVisibility(R.id.date_indicator, View.VISIBLE);
                    views.setTextViewText(R.id.date_indicator, dateToShow);
                }
            }
            
            for (CourseEntry course : upcomingCourses) {
                addCourseView(context, views, R.id.course_list_container, course);
            }
            
            // 根据总课程量决定提示文本
            views.setViewVisibility(R.id.end_message, View.VISIBLE);
            int additionalCount = currentDayCourses.size() - 2 - additionalAdded;
            if (additionalCount > 0) {
                views.setTextViewText(R.id.end_message, "今天还有" + additionalCount + "节课");
            } else {
                // 计算第一个后续日期中未显示的课程数
                int otherCount = 0;
                if (firstUpcomingDate != null && upcomingCoursesByDate.containsKey(firstUpcomingDate)) {
                    List<CourseEntry> firstDayCourses = upcomingCoursesByDate.get(firstUpcomingDate);
                    int actualDisplayed = upcomingCourses.size();
                    // Example: with 3 courses today one slot goes to today, so one course from a
                    // next date of 4 is shown and this counts 4 - 1 = 3 more.
                    otherCount = Math.max(0, firstDayCourses.size() - actualDisplayed);
                }
                if (otherCount > 0) {
                    views.setTextViewText(R.id.end_message, "其他" + otherCount + "节课程");
                } else {
                    views.setTextViewText(R.id.end_message, "暂无其它课程");
                }
            }
        } else if (additionalCourses.isEmpty() && upcomingCoursesByDate.isEmpty()) {
            // 完全没有后续课程，显示自定义的空状态View
            RemoteViews emptyView = new RemoteViews(context.getPackageName(), R.layout.item_empty_upcoming);
            // This branch runs only when today adds no rows and no later date has courses. The
            // dedicated empty layout takes the place of both the date indicator and the footer.
            emptyView.setTextViewText(R.id.empty_text, "暂无后续课程");
            views.addView(R.id.course_list_container, emptyView);
            // 隐藏日期指示器和原有的结束消息
            views.setViewVisibility(R.id.date_indicator, View.GONE);
            views.setViewVisibility(R.id.end_message, View.GONE);
        } else {
            // 没有显示后续日期的课程，只提示今天剩余的课程
            views.setViewVisibility(R.id.date_indicator, View.GONE);
            // This branch runs when no upcoming rows were added, because both slots went to
            // today's courses or the first upcoming list was null or empty. Example: 5 courses
            // today gives 5 - 2 - 2 = 1 unseen lesson, while 4 today gives 0 and the
            // no-more-lessons text.
            int additionalCount = currentDayCourses.size() - 2 - additionalAdded;
            views.setViewVisibility(R.id.end_message, View.VISIBLE);
            if (additionalCount > 0) {
                views.setTextViewText(R.id.end_message, "今天还有" + additionalCount + "节课");
            } else {
                views.setTextViewText(R.id.end_message, "今天已经没有其他课程了");
            }
        }
    }
    

    // 主数据获取逻辑
    public final void fetchAndUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // 初始化本地存储
        if (localStorage == null) {
            // Must be set before the callback is built, because ScheduleCallback saves the
            // response through provider.localStorage.
            localStorage = new LocalStorage(context);
        }
        
        // 检查登录状态，只有登录了才更新课程表
        if (!isLoggedIn(context)) {
            // 未登录状态下，显示未登录View
            for (int appWidgetId : appWidgetIds) {
                // In this state updateWidget shows the login prompt; no request is sent and no
                // alarm is set.
                updateWidget(context, appWidgetManager, appWidgetId);
            }
            return;
        }
        
        // An empty sorted parameter map is sent. For logged-in users this method draws nothing
        // itself: ScheduleCallback redraws and reschedules once the response comes back.
        TreeMap<String, Object> params = new TreeMap<>();
        NetRequest.send(context, NetRequest.courseApiUrl(context), params, 30, "", new ScheduleCallback(this, appWidgetIds, context, appWidgetManager));
    }

    // 将日期字符串(YYYY-MM-DD)格式化为"明天"、"后天"或"X月X日"
    public final String formatDayLabel(String dateStr) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Input that is unparseable or null throws, and the catch below returns it unchanged.
            Date date = inputFormat.parse(dateStr);
            
            Calendar calendar = Calendar.getInstance();
            // 清除时分秒，只比较日期
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            
            // The clones keep the zeroed time, so tomorrow and the day after are exact local
            // midnights.
            Calendar tomorrow = (Calendar) calendar.clone();
            tomorrow.add(Calendar.DAY_OF_YEAR, 1);
            
            Calendar dayAfterTomorrow = (Calendar) calendar.clone();
            dayAfterTomorrow.add(Calendar.DAY_OF_YEAR, 2);
            
            Calendar dateCal = Calendar.getInstance();
            dateCal.setTime(date);
            dateCal.set(Calendar.HOUR_OF_DAY, 0);
            dateCal.set(Calendar.MINUTE, 0);
            dateCal.set(Calendar.SECOND, 0);
            dateCal.set(Calendar.MILLISECOND, 0);
            
            // 判断是否是明天或后天
            if (dateCal.compareTo(tomorrow) == 0) {
                return "明天";
            } else if (dateCal.compareTo(dayAfterTomorrow) == 0) {
                return "后天";
            } else {
                // Any other date, including today or a past day, prints as month and day with no
                // leading zeros.
                SimpleDateFormat outputFormat = new SimpleDateFormat("M月d日", Locale.getDefault());
                return outputFormat.format(date);
            }
        } catch (Exception e) {
            Log.e("ScheduleWidgetProvider", "解析日期出错: " + e.getMessage());
            return dateStr; // 解析失败时返回原始字符串
        }
    }

    // 获取指定时间范围内的课程（使用CourseSchedule类）
    public final List<CourseEntry> filterCoursesByRange(long from, long to) {
        // from and to are in seconds, like getStartTimestamp. The range is half-open, so a course
        // starting exactly at to is left out. Only the start is tested, so a course that runs past
        // to still counts.
        List<CourseEntry> result = new ArrayList<>();
        for (CourseEntry c : scheduleStore.getCourses()) {
            long courseDate = c.getStartTimestamp();
            if (courseDate >= from && courseDate < to) {
                result.add(c);
            }
        }
        return result;
    }
    // 获取今天之后的所有课程，按日期分组
    public final Map<String, List<CourseEntry>> groupUpcomingByDate() {
        // A TreeMap keeps the date keys sorted, and fillCourseList relies on that when it takes
        // the first key.
        Map<String, List<CourseEntry>> groupedByDate = new TreeMap<>();
        // 获取今天结束时间戳
        long todayEnd = startOfDayMillis(Calendar.getInstance()) / 1000 + 86400; // 今天结束的时间戳
        
        // todayEnd is local midnight in seconds plus one day, so courses starting on any later day
        // are grouped under their getDate string.
        for (CourseEntry c : scheduleStore.getCourses()) {
            if (c.getStartTimestamp() >= todayEnd) {
                String date = c.getDate();
                // The list is created the first time a date is seen; within each date, rows keep
                // the order of getCourses.
                if (!groupedByDate.containsKey(date)) {
                    groupedByDate.put(date, new ArrayList<>());
                }
                groupedByDate.get(date).add(c);
            }
        }
        return groupedByDate;
    }

    public final List<CourseEntry> getCurrentCourses() {
        Calendar today = Calendar.getInstance();
        // Local midnight in seconds; together with end this range covers today only.
        long start = startOfDayMillis(today) / 1000;
        long end = start + 86400;
        long nowTimestamp = System.currentTimeMillis() / 1000;

        // 1. 首先获取当天课程
        List<CourseEntry> todayCourses = filterCoursesByRange(start, end);
        List<CourseEntry> availableCourses = new ArrayList<>();
        
        int sectionHideTime = scheduleStore.getSectionHideTime(); // 秒
        for (CourseEntry c : todayCourses) {
            long courseEndTime = c.getStartTimestamp() + c.getDurationSeconds();
            // A course drops out sectionHideTime seconds before it ends. Example: start 8:00,
            // duration 5400 s and sectionHideTime 300 give an end at 9:30, and the course leaves
            // the list from 9:25. Courses that have not started yet stay in, so the result is the
            // rest of today in getCourses order.
            if (nowTimestamp < courseEndTime - sectionHideTime) {
                availableCourses.add(c);
            }
        }

        return availableCourses;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // This callback only logs the reported sizes; the layout is not rebuilt for a new size.
        Log.d("ScheduleWidgetProvider", "onAppWidgetOptionsChanged called for widget ID: " + appWidgetId);

        // Log the widget sizes reported in newOptions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // OPTION_APPWIDGET_SIZES exists only from Android 12, hence the version guard.
            ArrayList<SizeF> sizes = newOptions.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
            if (sizes != null && !sizes.isEmpty()) {
                for (SizeF size : sizes) {
                    Log.d("ScheduleWidgetProvider", String.format(Locale.US, "  - Width: %.1fdp, Height: %.1fdp", size.getWidth(), size.getHeight()));
                }
            }
        }

        // Log the min/max width/height constraints
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        if (minWidth > 0 || maxWidth > 0 || minHeight > 0 || maxHeight > 0) { // only log if some values are set
            Log.d("ScheduleWidgetProvider", String.format(Locale.US, "Size constraints: minW=%ddp, maxW=%ddp, minH=%ddp, maxH=%ddp", minWidth, maxWidth, minHeight, maxHeight));

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // Before Android 12 the current size is estimated from the min values
                Log.d("ScheduleWidgetProvider", String.format(Locale.US, "Estimated current size (pre-Android 12): Width≈%ddp, Height≈%ddp (using min values)", minWidth, minHeight));
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // An empty or null result means no widget of this provider remains, so the pending
        // auto-update alarm is cancelled.
        int[] remainingIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ScheduleWidgetProvider.class));
        if (remainingIds == null || remainingIds.length == 0) {
            cancelAutoUpdate(context);
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Cancelling again after onDeleted has already done so matches no alarm and has no effect.
        cancelAutoUpdate(context);
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        // 初始化本地存储
        if (localStorage == null) {
            localStorage = new LocalStorage(context);
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, ScheduleWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // Covers every existing id of this provider, not only the newly added one.
        fetchAndUpdate(context, appWidgetManager, appWidgetIds);
        // 注意：不在此处设置自动更新，等数据获取完成后再设置
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 初始化本地存储
        if (localStorage == null) {
            localStorage = new LocalStorage(context);
        }
        String action = intent.getAction();
        // Every branch below works on all ids of this provider, not on ids carried by the intent.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, ScheduleWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        
        Log.d("ScheduleWidgetProvider", "onReceive: 接收到action: " + action);
        
        // 每次接收广播时都从本地存储重新加载课程数据
        String cachedData = localStorage.load();
        if (cachedData != null && !cachedData.isEmpty()) {
            if (scheduleStore.parseSchedule(cachedData)) {
                Log.d("ScheduleWidgetProvider", "从本地存储解析课程数据成功，课程数量: " + scheduleStore.getCourses().size());
            } else {
                Log.e("ScheduleWidgetProvider", "从本地存储解析课程数据失败");
            }
        }
        
        // 更新UI广播 - 仅更新视图，不重新获取数据
        if ("com.example.myapplication.ACTION_UPDATE_UI_SCHEDULE".equals(action)) {
            // 直接更新UI
            for (int appWidgetId : appWidgetIds) {
                // No helper in this class sends ACTION_UPDATE_UI_SCHEDULE; its branch does the
                // same work as the auto-update action.
                updateWidget(context, appWidgetManager, appWidgetId);
            }
            // 重新设置定时更新任务
            scheduleNextUpdate(context);
        }
        // 数据更新后需要请求数据
        else if ("com.example.myapplication.ACTION_UPDATE_DATA_SCHEDULE".equals(action)) {
            // 数据更新后，重新获取数据
            fetchAndUpdate(context, appWidgetManager, appWidgetIds);
        }
        // 自动定时更新UI（用于动态更新课程表，如课程开始时间到了时）
        // 不重新获取数据，只更新UI
        else if ("com.example.myapplication.ACTION_AUTO_UPDATE_SCHEDULE".equals(action)) {
            // 仅更新UI
            for (int appWidgetId : appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId);
            }
            // 重新设置定时更新任务
            scheduleNextUpdate(context);
        }
        // Runs for every action, so system widget broadcasts still reach onUpdate, onDeleted,
        // onEnabled and onDisabled after the cache reload above.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // 初始化本地存储
        if (localStorage == null) {
            localStorage = new LocalStorage(context);
        }
         // 优先从本地存储加载数据并解析
        String cachedData = localStorage.load();
        // A successful parse redraws and arms the alarm without using the network. A missing cache
        // or a failed parse falls back to fetchAndUpdate, which needs a login.
        if (cachedData != null) {
            // 解析缓存的课程表数据
            if (scheduleStore.parseSchedule(cachedData)) {
                Log.d("ScheduleWidgetProvider", "从本地存储解析课程数据成功，课程数量: " + scheduleStore.getCourses().size());
                  // 更新小组件UI
                for (int appWidgetId : appWidgetIds) {
                    updateWidget(context, appWidgetManager, appWidgetId);
                }
                // 设置定时更新任务
                scheduleNextUpdate(context);
            } else {
                Log.e("ScheduleWidgetProvider", "从本地存储解析课程数据失败");
                // 如果解析失败，仍然尝试从网络获取
                fetchAndUpdate(context, appWidgetManager, appWidgetIds);
            }
        } else {
            // 无缓存时正常从网络获取数据
            fetchAndUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    public final long startOfDayMillis(Calendar cal) {
        // Clones so the caller's Calendar keeps its time, and returns that day's local midnight in
        // milliseconds; callers divide by 1000 to compare with course timestamps.
        Calendar c = (Calendar) cal.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    // 检测精确闹钟权限
    public final boolean canScheduleExact(Context context) {
        // Below Android 12 exact alarms need no runtime grant, so this returns true; a null
        // AlarmManager counts as no permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            android.app.AlarmManager am = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            return am != null && am.canScheduleExactAlarms();
        }
        return true;
    }

    public final boolean isTomorrowCourse(CourseEntry course) {
        if (course == null) return false;
        long courseStart = course.getStartTimestamp();
        Calendar courseCal = Calendar.getInstance();
        // Course timestamps are in seconds, hence the * 1000.
        courseCal.setTimeInMillis(courseStart * 1000);
        
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        
        Calendar dayAfterTomorrow = (Calendar) tomorrow.clone();
        dayAfterTomorrow.add(Calendar.DAY_OF_YEAR, 1);
        
        // Both bounds are strict: a course starting exactly at tomorrow's midnight gives false,
        // and one starting at any later moment of tomorrow gives true.
        return courseCal.after(tomorrow) && courseCal.before(dayAfterTomorrow);
    }

    // 检查用户是否已登录
    public final boolean isLoggedIn(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
        String userToken = sharedPreferences.getString("userToken", "");
        // Any non-empty userToken in the storage preferences counts as logged in; a missing key
        // reads as empty.
        return !userToken.isEmpty();
    }

    public final void scheduleNextUpdate(Context context) {
        // 当前为无课状态(week=-1)时不设置定时器
        if ("-1".equals(scheduleStore.getCurrentWeekNum())) {
            // Matches updateWidget, which cancels the alarm and shows the no-schedule view for
            // week -1, so no alarm stays armed in that state.
            return;
        }

        // 设置下一次定时更新逻辑
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // 检查是否能设置精确闹钟
        boolean canExact = canScheduleExact(context);
        // Without the permission, redrawing makes updateWidget show its settings prompt. No alarm
        // is set until a later broadcast finds the permission granted.
        if (!canExact && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // 权限未授予，更新widget显示权限提示
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ScheduleWidgetProvider.class));
            for (int appWidgetId : appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId);
            }
            return;
        }
        // 没有课程数据时不设置定时更新
        if (scheduleStore.getCourses().isEmpty()) {
            // An empty schedule leaves no alarm at all, not even the midnight one; only a later
            // broadcast or fetch schedules again.
            return;
        }
       
        long nowTimestamp = System.currentTimeMillis();
        Calendar tomorrowCal = Calendar.getInstance();
        tomorrowCal.set(Calendar.HOUR_OF_DAY, 0);
        tomorrowCal.set(Calendar.MINUTE, 0);
        tomorrowCal.set(Calendar.SECOND, 0);
        tomorrowCal.set(Calendar.MILLISECOND, 0);
        tomorrowCal.add(Calendar.DAY_OF_YEAR, 1);
        // The default target is the next local midnight in milliseconds, and each branch below
        // keeps it or replaces it. From here on values are milliseconds, while course timestamps
        // are seconds.
        long nextUpdate = tomorrowCal.getTimeInMillis();
        int sectionHideTime = scheduleStore.getSectionHideTime();
        String nextShowTime = scheduleStore.getNextShowTime(); // 获取nextShowTime值
        // Stays 0 when nextShowTime is absent or malformed; a null value throws inside split and
        // is caught, leaving 0.
        long nextShowTimeTimestamp = 0; // 用于存储解析后的nextShowTime时间戳
        try {
            // 解析nextShowTime (格式为"HH:MM")
            String[] timeParts = nextShowTime.split(":");
            // Anything other than exactly two colon-separated parts leaves the timestamp at 0, and
            // non-numeric parts throw NumberFormatException, which the catch below handles.
            if (timeParts.length == 2) {
                int hour = Integer.parseInt(timeParts[0]);
                int minute = Integer.parseInt(timeParts[1]);
                
                Calendar showTimeCalendar = Calendar.getInstance();
                showTimeCalendar.set(Calendar.HOUR_OF_DAY, hour);
                showTimeCalendar.set(Calendar.MINUTE, minute);
                showTimeCalendar.set(Calendar.SECOND, 0);
                showTimeCalendar.set(Calendar.MILLISECOND, 0);
                
                // 如果时间已经过去，设置为明天
                if (showTimeCalendar.getTimeInMillis() < nowTimestamp) {
                    // Example: nextShowTime 20:30 checked at 21:00 is in the past, so the
                    // candidate becomes 20:30 tomorrow; checked at 19:00 it stays today.
                    showTimeCalendar.add(Calendar.DAY_OF_YEAR, 1);
                }
                
                nextShowTimeTimestamp = showTimeCalendar.getTimeInMillis();
            }
        } catch (Exception e) {
            Log.e("ScheduleWidgetProvider", "解析nextShowTime出错: " + e.getMessage());
        }
        
        // 检查当前课程和下一节课
        CourseEntry currentCourse = scheduleStore.findCurrentCourse();
        CourseEntry nextCourse = scheduleStore.findNextCourse();

        // Order of cases: a current course decides first. Otherwise the next course and
        // nextShowTime decide, and with neither, nextShowTime or midnight is used.
        if (currentCourse != null) {
            // 当前课程是明天的课程时，保持明天0点更新
            if (isTomorrowCourse(currentCourse)) {
                // nextUpdate已在前面设置为明天0点，这里保持不变
                Log.d("ScheduleWidgetProvider", "当前显示明天课程，设置在明天0点更新: " + new Date(nextUpdate).toString());
            } else {
                // 当前正在上课，设置在课程结束前sectionHideTime秒更新
                long courseEndTimestamp = currentCourse.getStartTimestamp() + currentCourse.getDurationSeconds();
                // Example: start 10:00, duration 2700 s and sectionHideTime 300 give an alarm at
                // 10:40, the same moment getCurrentCourses stops listing the course.
                long updateTimestamp = courseEndTimestamp * 1000 - sectionHideTime * 1000;
                if (updateTimestamp > nowTimestamp) {
                    nextUpdate = updateTimestamp;
                    Log.d("ScheduleWidgetProvider", "设置在当前课程结束前300秒更新: " + new Date(updateTimestamp).toString());
                } else if (nextCourse != null) {
                    // 如果课程已经即将结束或已结束，且有下一节课，设置在下一节课开始时间更新
                    long nextCourseStartTimestamp = nextCourse.getStartTimestamp() * 1000;
                    // Reached when that moment has already passed, for example at 10:42 in the
                    // case above.
                    nextUpdate = nextCourseStartTimestamp;
                    Log.d("ScheduleWidgetProvider", "设置在下一节课开始时间点更新: " + new Date(nextCourseStartTimestamp).toString());
                } else {
                    // 没有可用的时间点，由下方逻辑改为1分钟后更新
                    nextUpdate = 0;
                }
            }
        } else {
            // 当前没有课程，检查是否超过了nextShowTime
            if (nextCourse != null) {
                // 获取下一节课的开始时间
                long nextCourseStartTimestamp = nextCourse.getStartTimestamp() * 1000;
                
                // 检查当前时间是否超过nextShowTime
                if (scheduleStore.isAfterNextShowTime()) {
                    // 已超过nextShowTime，设置在下一节课开始时间更新(数据从cache中重新加载）
                    nextUpdate = nextCourseStartTimestamp;
                    Log.d("ScheduleWidgetProvider", "超过nextShowTime，设置在下一节课开始时间点更新: " + new Date(nextCourseStartTimestamp).toString());
                } else {
                    // 未超过nextShowTime，设置在nextShowTime更新
                    if (nextShowTimeTimestamp > 0) {
                        // Example: at 11:00, with nextShowTime 12:00 and the next course at 14:00,
                        // the alarm goes to 12:00 while isAfterNextShowTime returns false.
                        nextUpdate = nextShowTimeTimestamp;
                        Log.d("ScheduleWidgetProvider", "未超过nextShowTime，设置在nextShowTime更新: " + new Date(nextShowTimeTimestamp).toString());
                    } else {
                        // 如果nextShowTime无效，直接在下一节课时间更新
                        nextUpdate = nextCourseStartTimestamp;
                        Log.d("ScheduleWidgetProvider", "nextShowTime无效，设置在下一节课开始时间点更新: " + new Date(nextCourseStartTimestamp).toString());
                    }
                }
            } else {
                // 没有下一节课
                if (scheduleStore.isAfterNextShowTime() || nextShowTimeTimestamp <= 0) {
                    // 已超过nextShowTime或nextShowTime无效，设置在明天0点更新
                    Log.d("ScheduleWidgetProvider", "没有课程且已超过nextShowTime，设置明天0点更新: " + new Date(nextUpdate).toString());
                } else {
                    // 未超过nextShowTime，设置在nextShowTime更新
                    Log.d("ScheduleWidgetProvider", "没有课程且未超过nextShowTime，设置在nextShowTime更新: " + new Date(nextShowTimeTimestamp).toString());
                    // With no next course, midnight stays the target unless a valid nextShowTime
                    // lies ahead and isAfterNextShowTime is false.
                    nextUpdate = nextShowTimeTimestamp;
                }
            }
        }
        
        // 确保设置的时间是未来时间，否则设置为1分钟后
        if (nextUpdate <= nowTimestamp) {
            // Catches past targets and the 0 left when a current course has ended with no next
            // course; RTC_WAKEUP times are wall-clock milliseconds.
            nextUpdate = nowTimestamp + 60000; // 1分钟后
            Log.d("ScheduleWidgetProvider", "计算的更新时间已过，设置为1分钟后更新: " + new Date(nextUpdate).toString());
        }
        
        Intent updateIntent = new Intent(context, ScheduleWidgetProvider.class);
        updateIntent.setAction("com.example.myapplication.ACTION_AUTO_UPDATE_SCHEDULE");
        // Uses request code 0 and the same action and component as cancelAutoUpdate, so each call
        // replaces one shared alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                updateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        if (alarmManager != null) {
            try {
                // 清除之前可能存在的任何闹钟
                alarmManager.cancel(pendingIntent);
                
                // 根据API版本选择设置闹钟的方法
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // 对于Android 12+，需检查权限
                    if (alarmManager.canScheduleExactAlarms()) {
                        // setExact fires once. The auto-update broadcast it sends reaches
                        // onReceive, which calls this method again, and that is how the alarms
                        // chain.
                        alarmManager.setExact(
                            android.app.AlarmManager.RTC_WAKEUP, 
                            nextUpdate, 
                            pendingIntent
                        );
                    } else {
                        // 无权限，需要请求用户授权
                        Log.e("ScheduleWidgetProvider", "无法设置精确闹钟，需要用户授权");
                    }
                } else {
                    // Android 12以下直接使用精确闹钟
                    alarmManager.setExact(
                        android.app.AlarmManager.RTC_WAKEUP, 
                        nextUpdate, 
                        pendingIntent
                    );
                }
                Log.d("ScheduleWidgetProvider", "成功设置下一次更新时间: " + new Date(nextUpdate).toString());
            } catch (Exception e) {
                // If setExact throws, the earlier cancel means no alarm remains until the next
                // call.
                Log.e("ScheduleWidgetProvider", "设置定时任务失败: " + e.getMessage());
            }
        }
    }

    // 更新小组件视图
    public final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // 加载布局文件
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.schedule_widget_layout);
        // The checks run in a fixed order: exact-alarm permission, then login, then week "-1".
        // Each earlier state hides the later ones and returns after pushing its views.
        if (!canScheduleExact(context)) {
            // 显示权限提示
            views.setViewVisibility(R.id.main_schedule_content, View.GONE);
            // In this state only no_login_indicator stays visible, and tapping it opens the screen
            // from buildSettingsPendingIntent.
            views.setViewVisibility(R.id.no_permission_indicator, View.GONE);
            views.setViewVisibility(R.id.no_login_indicator, View.VISIBLE);
            // 点击跳转到权限设置页
            views.setOnClickPendingIntent(R.id.no_login_indicator, buildSettingsPendingIntent(context));
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        } else {
            // Hidden here so every later state starts without the permission prompt.
            views.setViewVisibility(R.id.no_login_indicator, View.GONE);
        }
        
        // 检查登录状态
        if (!isLoggedIn(context)) {
            // 未登录状态，显示未登录View
            views.setViewVisibility(R.id.main_schedule_content, View.GONE);
            // Without a token, no_permission_indicator is the view shown, and tapping it launches
            // the app if the package has a launch activity.
            views.setViewVisibility(R.id.no_permission_indicator, View.VISIBLE);
            // 设置点击事件，点击后打开应用
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // getLaunchIntentForPackage returns null when the package has no launch activity, and
            // the indicator then has no tap action.
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                views.setOnClickPendingIntent(R.id.no_permission_indicator,
                        PendingIntent.getActivity(
                                context,
                                0,
                                launchIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        ));
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        } else {
            views.setViewVisibility(R.id.main_schedule_content, View.VISIBLE);
            views.setViewVisibility(R.id.no_permission_indicator, View.GONE);
        }
        
        Calendar today = Calendar.getInstance();
        // The schedule's week string is shown as-is in week_text, and "-1" selects the no-schedule
        // view below.
        String week = scheduleStore.getCurrentWeekNum();
        // 今天的日期和星期
        String todayDateStr = String.valueOf(today.get(Calendar.DAY_OF_MONTH));
        String todayWeekdayStr = weekdayName(today.get(Calendar.DAY_OF_WEEK));
        views.setTextViewText(R.id.date_text, todayDateStr);
        views.setTextViewText(R.id.week_text, week);
        views.setTextViewText(R.id.week_day_text, todayWeekdayStr);

        // 管理整个课程内容和无课指示器的可见性
        if ("-1".equals(week)) {
            // 无课指示器显示今天的日期和星期
            String nextDateStr = todayDateStr;
            String nextWeekdayStr = todayWeekdayStr;
            
            // 设置无课指示器的日期和星期
            views.setTextViewText(R.id.indicator_date_text, nextDateStr);
            views.setTextViewText(R.id.indicator_week_text, nextWeekdayStr);
            
            // 隐藏主内容区域（日期已在主内容区域中设置）
            views.setViewVisibility(R.id.main_schedule_content, View.GONE);
            views.setViewVisibility(R.id.no_permission_indicator, View.GONE);
            views.setViewVisibility(R.id.no_login_indicator, View.GONE);
            views.setViewVisibility(R.id.no_schedule_indicator, View.VISIBLE);
            
            // 为无课指示器添加点击事件，使用广播
            Intent intent = new Intent(context, CourseWidgetClickReceiver.class);
            intent.setAction("com.example.myapplication.ACTION_WIDGET_CLICK");
            intent.putExtra("week", -1); // 传递week参数-1，表示当前不在学校
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 
                0, 
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            // Uses request code 0 and the same action as the main content click, so under
            // FLAG_UPDATE_CURRENT the week extra from the latest update replaces older ones for
            // both.
            views.setOnClickPendingIntent(R.id.no_schedule_indicator, pendingIntent);

             // 取消之前设置的定时更新任务，避免无课场景下唤醒
            cancelAutoUpdate(context);
            
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }else {
            views.setViewVisibility(R.id.no_schedule_indicator, View.GONE);
        }
        // The top area gets the first two of today's remaining courses; fillCourseList then uses
        // the rest and the next date for the lower list.
        List<CourseEntry> courses = getCurrentCourses(); // 当前或今日课程
        Map<String, List<CourseEntry>> upcomingCourses = groupUpcomingByDate(); // 即将到来的课程（按日期分组）
        // Both containers are cleared before any addView, so the rows added below are their only
        // children.
        views.removeAllViews(R.id.course_items_container);
        views.removeAllViews(R.id.course_list_container);
        if (courses.isEmpty()) {
            // 没有课程，创建空状态View
            RemoteViews emptyView = new RemoteViews(context.getPackageName(), R.layout.item_empty_course);
            emptyView.setTextViewText(R.id.empty_text, "今天没有课程");
            views.addView(R.id.course_items_container, emptyView);
            // With an empty list, fillCourseList gives both slots to the next date with courses,
            // or shows its own empty view when there is none.
            fillCourseList(context, views, courses, upcomingCourses);
        } else {
            // 显示前两节课程
            int displayCount = Math.min(courses.size(), 2);
            for (int i = 0; i < displayCount; i++) {
                addCourseView(context, views, R.id.course_items_container, courses.get(i));
            }
            fillCourseList(context, views, courses, upcomingCourses);
        }
        Intent intent = new Intent(context, CourseWidgetClickReceiver.class);
        intent.setAction("com.example.myapplication.ACTION_WIDGET_CLICK");
        
        // 使用week信息
        String weekNumStr = scheduleStore.getCurrentWeekNum();
        try {
            // Integer.parseInt throws NumberFormatException for null or non-numeric text, and that
            // selects the 0 fallback.
            intent.putExtra("week", Integer.parseInt(weekNumStr));
        } catch (NumberFormatException e) {
            // 如果解析失败，使用默认值
            intent.putExtra("week", 0);
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context, 
            0, 
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Tapping anywhere in the main content sends this broadcast, carrying the week number, to
        // CourseWidgetClickReceiver.
        views.setOnClickPendingIntent(R.id.main_schedule_content, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public final String weekdayName(int dayOfWeek) {
        // Maps Calendar's DAY_OF_WEEK constants to Chinese weekday numerals; any other value gives
        // an empty string.
        switch (dayOfWeek) {
            case Calendar.MONDAY:
                return "一";
            case Calendar.TUESDAY:
                return "二";
            case Calendar.WEDNESDAY:
                return "三";
            case Calendar.THURSDAY:
                return "四";
            case Calendar.FRIDAY:
                return "五";
            case Calendar.SATURDAY:
                return "六";
            case Calendar.SUNDAY:
                return "日";
        }
        return "";
    }
}
