/*
 * Holds one timetable entry in final fields and turns its start (epoch seconds) and duration
 * (seconds) into clock and date text. Each pair of getters with two names returns the same field
 * through delegation, so both name sets always agree. Every formatted getter goes through format,
 * which uses the device's default locale and time zone, so the same entry can show different clock
 * text on differently set devices.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One class meeting of the timetable. The two widgets read it under their own names: Schedule's
 * getTitle/getStartText/getEndText/getPlace/getStartTimestamp/getDurationSeconds are Simple's
 * getName/getStartClock/getEndClock/getRoom/getStartTime/getDuration.
 */
public class CourseEntry {
    private final String courseName;
    private final String color;
    private final String location;
    private final String teacher;
    private final int section;
    private final int sectionEnd;
    private final long startTime;
    private final int duration;

    /** startTime in epoch seconds, duration in seconds. */
    public CourseEntry(String courseName, String color, String location, String teacher,
                       int section, int sectionEnd, long startTime, int duration) {
        this.courseName = courseName;
        this.color = color;
        this.location = location;
        this.teacher = teacher;
        this.section = section;
        this.sectionEnd = sectionEnd;
        this.startTime = startTime;
        this.duration = duration;
    }

    /**
     * Builds a new SimpleDateFormat on each call, so no formatter is shared between threads.
     * Seconds become milliseconds for Date, e.g. 1700000000 becomes 1700000000000.
     */
    private static String format(String pattern, long epochSeconds) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(epochSeconds * 1000L));
    }

    public String getName() {
        return courseName;
    }

    public String getTitle() {
        return getName();
    }

    public String getColor() {
        return color;
    }

    public String getRoom() {
        return location;
    }

    public String getPlace() {
        return getRoom();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getStartTimestamp() {
        return getStartTime();
    }

    public int getDuration() {
        return duration;
    }

    public int getDurationSeconds() {
        return getDuration();
    }

    public String getStartClock() {
        return format("HH:mm", startTime);
    }

    public String getStartText() {
        return getStartClock();
    }

    public String getEndClock() {
        // The end is the start plus the duration in seconds, e.g. a start of 08:00 with duration
        // 5400 gives 09:30. A meeting that crosses midnight shows the next day's clock with no
        // date.
        return format("HH:mm", startTime + duration);
    }

    public String getEndText() {
        return getEndClock();
    }

    /** The day of the meeting, "yyyy-MM-dd". */
    public String getDate() {
        return format("yyyy-MM-dd", startTime);
    }

    @Override
    public String toString() {
        // The section range prints as 第section-sectionEnd节 between the clock range and the
        // location; a null name, location or teacher prints as "null".
        return courseName + " " + getDate() + " " + getStartClock() + "-" + getEndClock()
                + " 第" + section + "-" + sectionEnd + "节 " + location + " " + teacher;
    }
}
