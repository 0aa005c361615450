/*
 * Holds a timetable parsed from JSON and answers which course to show now, which comes next, and
 * how many remain today or tomorrow. parseSchedule fills the fields and the course list, then
 * sorts the list by start time. The lookup methods walk that list in order and compare start
 * times, in seconds, with the current time and with local midnight from getTodayStart. A course
 * stays current until sectionHideTime seconds before it ends, and after nextShowTime tomorrow's
 * first course takes over.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseSchedule {
    /**
     * Kept in ascending start order by sortCourses after each successful parse; the lookups return
     * the first match, so they rely on that order.
     */
    public List<CourseEntry> courses = new ArrayList<>();
    public String firstDay;
    public long firstMondayTime;
    public String currentWeekNum;
    /**
     * Seconds before a course's end at which it stops counting as current; defaults to 300.
     */
    public int sectionHideTime;
    /**
     * Local time of day as "HH:mm", default "18:00".
     */
    public String nextShowTime;

    public CourseEntry findCurrentCourse() {
        // Seconds since the epoch, the unit that startTime and duration are compared in.
        long now = System.currentTimeMillis() / 1000;

        long todayStart = getTodayStart();
        long todayEnd = todayStart + 24 * 3600;

        for (CourseEntry entry : courses) {
            if (entry.getStartTime() >= todayStart && entry.getStartTime() < todayEnd) {
                // Example: start 08:00, duration 5400 and sectionHideTime 300 give an entry that
                // stays current until 09:25. A course that has not started yet also matches, so
                // the result may be the next course today.
                if (now < entry.getStartTime() + entry.getDuration() - sectionHideTime) {
                    return entry;
                }
            }
        }

        // Once the configured show time has passed, tomorrow's first course is shown instead.
        if (isAfterNextShowTime()) {
            CourseEntry tomorrowFirstCourse = findTomorrowFirstCourse();
            if (tomorrowFirstCourse != null) {
                return tomorrowFirstCourse;
            }
        }

        return null;
    }

    public CourseEntry findNextCourse() {
        long now = System.currentTimeMillis() / 1000;

        for (CourseEntry entry : courses) {
            // Only a strictly later start counts, so a course starting this very second is
            // skipped; unlike findCurrentCourse, this can return a course on any later day.
            if (entry.getStartTime() > now) {
                return entry;
            }
        }
        return null;
    }

    public int countRemainingToday() {
        long now = System.currentTimeMillis() / 1000;

        long todayStart = getTodayStart();
        long todayEnd = todayStart + 24 * 3600;

        int count = 0;
        for (CourseEntry entry : courses) {
            // Today's courses not yet over, as findCurrentCourse counts them, so the one shown
            // (current or next) is among them and is taken off below.
            if (entry.getStartTime() >= todayStart && entry.getStartTime() < todayEnd
                    && now < entry.getStartTime() + entry.getDuration() - sectionHideTime) {
                count++;
            }
        }

        // Subtracts the course already shown, so with no course left today the result is -1.
        return count - 1;
    }

    public final long getTodayStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Local midnight of today in seconds; the callers add 24 * 3600 to get the day's end.
        return calendar.getTimeInMillis() / 1000;
    }

    public int countTomorrowCourses() {
        long todayStart = getTodayStart();
        long tomorrowStart = todayStart + 24 * 3600;
        long tomorrowEnd = tomorrowStart + 24 * 3600;

        int count = 0;
        for (CourseEntry entry : courses) {
            if (entry.getStartTime() >= tomorrowStart && entry.getStartTime() < tomorrowEnd) {
                count++;
            }
        }

        // One less than tomorrow's entries, so two courses give 1 and none gives -1.
        return count - 1;
    }

    public CourseEntry findTomorrowFirstCourse() {
        long todayStart = getTodayStart();
        long tomorrowStart = todayStart + 24 * 3600;
        long tomorrowEnd = tomorrowStart + 24 * 3600;

        for (CourseEntry entry : courses) {
            if (entry.getStartTime() >= tomorrowStart && entry.getStartTime() < tomorrowEnd) {
                return entry;
            }
        }
        return null;
    }

    public boolean isAfterNextShowTime() {
        try {
            // A null nextShowTime throws here and, like a non-numeric part, ends in the catch and
            // returns false.
            String[] timeParts = nextShowTime.split(":");
            if (timeParts.length != 2) return false;

            int hour = Integer.parseInt(timeParts[0]);
            int minute = Integer.parseInt(timeParts[1]);

            Calendar current = Calendar.getInstance();
            Calendar showTime = Calendar.getInstance();
            showTime.set(Calendar.HOUR_OF_DAY, hour);
            showTime.set(Calendar.MINUTE, minute);
            showTime.set(Calendar.SECOND, 0);
            showTime.set(Calendar.MILLISECOND, 0);

            // Only a time strictly after today's show time counts: with "18:00", both 17:59 and
            // exactly 18:00:00.000 give false, and 18:00:01 gives true.
            return current.after(showTime);

        } catch (Exception e) {
            Log.e("CourseSchedule", "解析nextShowTime出错: " + e.getMessage());
            return false;
        }
    }

    public boolean parseSchedule(String jsonContent) {
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);

            // Without a "data" entry the root object itself holds the schedule.
            JSONObject data = jsonObj;
            // "data" may be a nested object or a string holding JSON; any other type, or a string
            // that fails to parse, makes the whole parse fail.
            if (jsonObj.has("data")) {
                Object dataObj = jsonObj.get("data");
                if (dataObj instanceof JSONObject) {
                    data = jsonObj.getJSONObject("data");
                } else if (dataObj instanceof String) {
                    try {
                        data = new JSONObject((String) dataObj);
                    } catch (JSONException e) {
                        Log.e("CourseSchedule", "数据字符串不是有效的JSON: " + e.getMessage());
                        data = null;
                    }
                } else {
                    data = null;
                }
            }

            if (data == null) {
                Log.e("CourseSchedule", "未找到有效的数据对象");
                return false;
            }

            // These fields are set before "list" is checked, so a call that then returns false has
            // still overwritten them.
            this.firstDay = data.optString("first_day", "");
            this.firstMondayTime = data.optLong("first_monday_time", 0);
            this.currentWeekNum = data.optString("cur_week_num", "n");
            this.sectionHideTime = data.optInt("section_hide_time", 300);
            this.nextShowTime = data.optString("next_show_time", "18:00");


            // Without "list" the method fails and the old courses are kept; with it they are
            // replaced.
            if (data.has("list")) {
                JSONArray coursesArray = data.getJSONArray("list");
                // Cleared before the loop, so a JSONException partway through leaves only the
                // entries added so far.
                courses.clear();

                for (int i = 0; i < coursesArray.length(); i++) {
                    JSONObject courseObj = coursesArray.getJSONObject(i);
                    String courseName = courseObj.optString("course_name", "");
                    String color = courseObj.optString("color", "#4AA5F0");


                    if (courseObj.has("groups")) {
                        JSONArray groups = courseObj.getJSONArray("groups");

                        for (int j = 0; j < groups.length(); j++) {
                            JSONObject group = groups.getJSONObject(j);
                            String location = group.optString("loc", "");
                            String teacher = group.optString("teacher", "");

                            if (group.has("times")) {
                                JSONArray timesArray = group.getJSONArray("times");

                                for (int k = 0; k < timesArray.length(); k++) {
                                    JSONArray timeArray = timesArray.getJSONArray(k);

                                    // Time arrays with fewer than five items are skipped. Only
                                    // items 0 to 3 are read: first section, last section, start
                                    // time and duration.
                                    if (timeArray.length() >= 5) {
                                        int section = timeArray.getInt(0);
                                        int sectionEnd = timeArray.getInt(1);
                                        long startTime = timeArray.getLong(2);
                                        int duration = timeArray.getInt(3);

                                        // One entry per time slot, each carrying its course's name
                                        // and colour and its group's location and teacher.
                                        CourseEntry entry = new CourseEntry(
                                                courseName, color, location, teacher,
                                                section, sectionEnd, startTime, duration
                                        );

                                        courses.add(entry);
                                    }
                                }
                            }
                        }
                    }
                }

                sortCourses();


                return true;
            } else {
                Log.e("CourseSchedule", "未找到课程列表数据");
                return false;
            }

        } catch (JSONException e) {
            Log.e("CourseSchedule", "解析课表数据时发生错误: " + e.getMessage());
            return false;
        }
    }

    public final void sortCourses() {
        Collections.sort(courses, new Comparator<CourseEntry>() {
            @Override
            public int compare(CourseEntry c1, CourseEntry c2) {
                // Ascending start time; Collections.sort is stable, so entries with equal starts
                // keep their parse order.
                return Long.compare(c1.getStartTime(), c2.getStartTime());
            }
        });
    }

    public List<CourseEntry> getCourses() {
        // The live list, not a copy, so changes made by the caller affect the lookups.
        return courses;
    }

    public String getCurrentWeekNum() {
        return currentWeekNum;
    }

    public String getNextShowTime() {
        return nextShowTime;
    }

    public int getSectionHideTime() {
        return sectionHideTime;
    }
}
