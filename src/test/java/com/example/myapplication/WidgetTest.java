/*
 * Robolectric tests for the two home-screen widget providers and for CourseSchedule. Each widget
 * test serves a timetable JSON from a MockWebServer, whose URL is stored with a user token in the
 * "storage" preferences. The test places a widget through the shadow AppWidgetManager and polls
 * the main looper until the drawn view reaches the expected state. setUp shifts the default time
 * zone so that local time is about noon, which keeps the fixed-hour courses built by at() and
 * timetable() on the expected side of now. tearDown restores the zone and stops the server.
 * Alarms, clicks and started intents are then read back from Robolectric shadows.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanneria.zanao.R;
import com.lanneria.zanao.presentation.CourseIndexActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import unnamed.CourseSchedule;
import unnamed.LocalStorage;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * JUnit creates a fresh instance per test, so each test starts and shuts down its own server.
     */
    final MockWebServer server = new MockWebServer();
    TimeZone saved;
    Context app;
    AppWidgetManager manager;
    /**
     * Seconds since the epoch, the same unit as the course start times in the timetable JSON.
     */
    long now;

    /** Runs at local noon whatever the hour: the courses below sit on one calendar day. */
    @Before
    public void setUp() throws Exception {
        saved = TimeZone.getDefault();
        // Example: at 03:xx UTC the offset is 9, giving "GMT+09:00"; at 20:xx it is -8, giving
        // "GMT-08:00". The local hour becomes 12, and the minutes are unchanged.
        int offset = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        // Makes the exact-alarm permission check pass, so the providers' alarm scheduling can be
        // inspected.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        server.start();
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        // commit writes synchronously, so the providers see the token and URL on their first
        // update.
        app.getSharedPreferences("storage", Context.MODE_PRIVATE).edit().putString("userToken", "t")
                .putString("courseApiUrl", server.url("/course-api/course/mix/timeline").toString()).commit();
        now = System.currentTimeMillis() / 1000;
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(saved);
        server.shutdown();
    }

    /**
     * Returns epoch seconds for the given hour on today plus day in the default zone; at(1, 8) is
     * tomorrow 08:00:00. It reads the zone set in setUp, so it must run after setUp.
     */
    static long at(int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Each times entry has five elements [1, 2, start, seconds, 0]; scheduleParsingAndCourseChoice
     * shows that shorter entries are skipped.
     */
    static JSONObject course(String name, String loc, long start, int seconds) throws Exception {
        return new JSONObject().put("course_name", name).put("color", "#4AA5F0").put("groups", new JSONArray()
                .put(new JSONObject().put("loc", loc).put("teacher", "王老师")
                        .put("times", new JSONArray().put(new JSONArray().put(1).put(2).put(start).put(seconds).put(0)))));
    }

    /** A course under way (started 10 minutes ago), one at 15:00, one tomorrow at 8:00, one done at 8:00. */
    String timetable(String week) throws Exception {
        // With now near 12:xx, the first course runs from now-600 for 95 minutes and the second
        // runs 15:00 to 16:30. The third is tomorrow, and the 08:00 one ended at 08:45.
        JSONArray list = new JSONArray()
                .put(course("高等数学", "A101", now - 600, 5700))
                .put(course("大学英语", "B202", at(0, 15), 5400))
                .put(course("线性代数", "C303", at(1, 8), 5400))
                .put(course("体育", "操场", at(0, 8), 2700));
        // section_hide_time 300 drives both the alarm time and the rule on when a course stops
        // counting as current, as tested below.
        return new JSONObject().put("errno", 0).put("data", new JSONObject().put("cur_week_num", week)
                .put("section_hide_time", 300).put("next_show_time", "18:00").put("list", list)).toString();
    }

    /**
     * Polls up to 200 times, idling the main looper and sleeping 20 ms each time (about 4 s),
     * until ready accepts the drawn view. If it never does, an AssertionError is thrown.
     */
    View place(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout, Predicate<View> ready) throws Exception {
        int id = shadowOf(manager).createWidget(provider, layout);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View view = shadowOf(manager).getViewFor(id);
            if (view != null && ready.test(view)) {
                return view;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("widget not drawn");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Collects texts depth-first, and the index checks on the course list depend on that order.
     */
    static List<String> texts(View view) {
        List<String> all = new ArrayList<>();
        if (view instanceof TextView) {
            all.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all;
    }

    /**
     * Readiness predicate that passes once at least one course row has been added.
     */
    static boolean hasCourses(View view) {
        ViewGroup top = view.findViewById(R.id.course_items_container);
        return top != null && top.getChildCount() > 0;
    }

    @Test
    public void scheduleWidgetShowsTodaysCoursesAndTomorrowsAndSetsTheAlarm() throws Exception {
        server.enqueue(new MockResponse().setBody(timetable("5")));
        View widget = place(ScheduleWidgetProvider.class, R.layout.schedule_widget_layout, WidgetTest::hasCourses);
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), text(widget, R.id.date_text));
        assertEquals("5", text(widget, R.id.week_text));
        List<String> today = texts(widget.findViewById(R.id.course_items_container));
        // Six texts cover the current course and the 15:00 one. Indices 0 and 2 are the first
        // course's name and location, and 3 and 4 are the second's name and time range. The
        // finished 08:00 course is not listed.
        assertEquals(6, today.size());
        assertEquals("高等数学", today.get(0));
        assertEquals("A101", today.get(2));
        assertEquals("大学英语", today.get(3));
        assertEquals("15:00-16:30", today.get(4));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.date_indicator).getVisibility());
        assertEquals("明天", text(widget, R.id.date_indicator));
        assertEquals("线性代数", texts(widget.findViewById(R.id.course_list_container)).get(0));
        // The provider requested exactly the path stored as courseApiUrl.
        assertEquals("/course-api/course/mix/timeline", server.takeRequest().getPath());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The alarm fires at the current course's end minus section_hide_time: now - 600 + 5700 -
        // 300 = now + 4800 s, in milliseconds.
        assertEquals((now - 600 + 5700 - 300) * 1000, alarm.getTriggerAtMs());
    }

    @Test
    public void simpleWidgetShowsTheCurrentCourseAndTheCountLeft() throws Exception {
        server.enqueue(new MockResponse().setBody(timetable("5")));
        View widget = place(SimpleWidgetProvider.class, R.layout.widget_weektitle_base,
                v -> text(v, R.id.tv_course_name).length() > 0);
        assertEquals("高等数学", text(widget, R.id.tv_course_name));
        assertEquals("A101", text(widget, R.id.tv_course_location));
        assertEquals("下一节", text(widget, R.id.tv_next_course));
        // One course is left after the current one: the 15:00 course.
        assertEquals("今日还有1节课", text(widget, R.id.tv_course_for_today));
    }

    @Test
    public void holidayLoggedOutAndFailedRequestStates() throws Exception {
        // Week "-1" shows the no-schedule indicator and hides the main content.
        server.enqueue(new MockResponse().setBody(timetable("-1")));
        View holiday = place(ScheduleWidgetProvider.class, R.layout.schedule_widget_layout,
                v -> v.findViewById(R.id.no_schedule_indicator).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, holiday.findViewById(R.id.main_schedule_content).getVisibility());

        // A cached timetable for week 7 is saved, and the URL is pointed at the stopped server.
        // The failing request therefore leaves the widget showing the cached week "7".
        new LocalStorage(app).save(timetable("7"));
        server.shutdown();
        app.getSharedPreferences("storage", Context.MODE_PRIVATE).edit().putString("courseApiUrl", server.url("/x").toString()).commit();
        SimpleWidgetProvider simple = new SimpleWidgetProvider();
        int id = shadowOf(manager).createWidget(SimpleWidgetProvider.class, R.layout.widget_weektitle_base);
        // Delivers the update action straight to a provider instance instead of through a
        // broadcast.
        simple.onReceive(app, new Intent("com.example.myapplication.ACTION_UPDATE_DATA").setClass(app, SimpleWidgetProvider.class));
        for (int i = 0; i < 200 && !"7".equals(text(shadowOf(manager).getViewFor(id), R.id.tv_week_num)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("7", text(shadowOf(manager).getViewFor(id), R.id.tv_week_num));

        // Without a token, the no-permission indicator shows, and tapping it starts
        // SplashActivity.
        app.getSharedPreferences("storage", Context.MODE_PRIVATE).edit().remove("userToken").commit();
        View loggedOut = place(ScheduleWidgetProvider.class, R.layout.schedule_widget_layout,
                v -> v.findViewById(R.id.no_permission_indicator).getVisibility() == View.VISIBLE);
        loggedOut.findViewById(R.id.no_permission_indicator).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.lanneria.zanao.presentation.SplashActivity", opened.getComponent().getClassName());
    }

    @Test
    public void tapOpensTheCourseIndexPageForTheWeek() throws Exception {
        server.enqueue(new MockResponse().setBody(timetable("5")));
        View widget = place(ScheduleWidgetProvider.class, R.layout.schedule_widget_layout, WidgetTest::hasCourses);
        // The tap opens CourseIndexActivity, with the "week" extra taken from cur_week_num "5" as
        // an int.
        widget.findViewById(R.id.main_schedule_content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CourseIndexActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(5, opened.getIntExtra("week", 0));
    }

    @Test
    public void scheduleParsingAndCourseChoice() throws Exception {
        CourseSchedule schedule = new CourseSchedule();
        JSONObject root = new JSONObject(timetable("5"));
        // "data" may come as a JSON string; entries shorter than five are skipped.
        JSONObject data = root.getJSONObject("data");
        // This entry's only times entry has four elements, so parsing drops it and the count stays
        // 4.
        data.getJSONArray("list").put(new JSONObject().put("course_name", "短").put("groups", new JSONArray()
                .put(new JSONObject().put("times", new JSONArray().put(new JSONArray().put(1).put(2).put(now).put(60))))));
        // Here "data" is a JSON string, not an object.
        assertTrue(schedule.parseSchedule(new JSONObject().put("data", data.toString()).toString()));
        assertEquals(4, schedule.getCourses().size());
        // The 08:00 course, listed last, comes first.
        assertEquals("体育", schedule.getCourses().get(0).getName());
        assertEquals("5", schedule.getCurrentWeekNum());
        assertEquals("高等数学", schedule.findCurrentCourse().getName());
        assertEquals("大学英语", schedule.findNextCourse().getName());
        assertEquals(1, schedule.countRemainingToday());
        assertEquals(0, schedule.countTomorrowCourses());

        // A course is no longer current once its last section_hide_time seconds begin.
        data.put("list", new JSONArray().put(course("高等数学", "A101", now - 5700 + 200, 5700)).put(course("大学英语", "B202", at(0, 15), 5400)));
        // Parsing a bare data object also succeeds. The first course started 5500 s ago with 200 s
        // left, which is inside the 300 s hide window, so the 15:00 course becomes current.
        assertTrue(schedule.parseSchedule(data.toString()));
        assertEquals("大学英语", schedule.findCurrentCourse().getName());
        // A "data" value that is a number fails parsing.
        assertTrue(!schedule.parseSchedule("{\"data\":3}"));
        // A root without "data" that carries a list parses, and the week number then reads "n".
        assertTrue(schedule.parseSchedule("{\"list\":[]}"));
        assertEquals("n", schedule.getCurrentWeekNum());
    }
}
