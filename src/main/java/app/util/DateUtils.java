/*
 * Converts between epoch seconds and local calendar boundaries, weekday numbers, time-zone offsets
 * and formatted strings, using Calendar and SimpleDateFormat in the device's default time zone.
 * Most methods take whole seconds, multiply by 1000 to build a Date, adjust a fresh Calendar and
 * divide the resulting milliseconds by 1000; the few that take milliseconds say so in their names.
 * Calendars and formatters are created per call or passed in by the caller, so the only shared
 * state is the log tag. Parse failures are printed and turned into a default result rather than
 * thrown. The short methods near the end are alternate names that delegate to the boundary and
 * formatting methods above.
 */
package app.util;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateUtils {
    /**
     * Tag passed to LogUtil by every logging call in this class.
     */
    private static String logTag = "DateUtils";

    public static long getNowMillis() {
        return System.currentTimeMillis();
    }

    public static long getNowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    // Return the seconds of this week's Sunday start.
    public static long getWeekStartSeconds() {
        // Milliseconds are never cleared here; dividing by 1000 at the end drops them, so the
        // result is a whole second.
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.SUNDAY);
        Date date = new Date();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // With Sunday as the first day of the week, setting DAY_OF_WEEK to 1 moves back to the
        // Sunday of the current week. For example, on a Wednesday it moves three days back.
        cal.set(Calendar.DAY_OF_WEEK, 1);
        return cal.getTimeInMillis() / 1000;
    }

    /**
     * Midnight at the start of the local day that contains the given second. Because the input is
     * whole seconds, milliseconds are already zero.
     */
    public static long getDayBeginSeconds(long time) {
        Calendar cal = Calendar.getInstance();
        Date date = new Date(time * 1000);
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        long begin = cal.getTime().getTime() / 1000;
        LogUtil.logInfo(logTag, "getDayBeginTimeWithTime: time:%d, begin:%d", time, begin);
        return  begin;
    }

    public static long getSundayStartSeconds(long seconds) {
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.SUNDAY);
        Date date = new Date(seconds * 1000);
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.DAY_OF_WEEK, 1);
        return cal.getTimeInMillis() / 1000;
    }

    public static long getMondayStartSeconds(long seconds) {
        Calendar cal = Calendar.getInstance();
        // With Monday as the first day of the week, a Sunday belongs to the week that began six
        // days earlier. Setting DAY_OF_WEEK to 2 therefore moves a Sunday back to the previous
        // Monday, not forward.
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        Date date = new Date(seconds * 1000);
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.DAY_OF_WEEK, 2);
        return cal.getTimeInMillis() / 1000;
    }

    public static int getDayOfMonth(long seconds) {
        Calendar cal = Calendar.getInstance();
        Date date = new Date(seconds * 1000);
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public static int getDayOfWeek(long seconds) {
        Calendar cal = Calendar.getInstance();
        Date date = new Date(seconds * 1000);
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_WEEK);  // Sunday is 1
    }

    /**
     * Two times count as the same day when their local midnights match, so the comparison follows
     * the default time zone rather than UTC.
     */
    public static boolean isSameDay(long seconds1, long seconds2) {
        long begin1 = getDayBeginSeconds(seconds1);
        long begin2 = getDayBeginSeconds(seconds2);
        return begin1 == begin2;
    }

    // Return 1 ~ 7.
    public static int getChineseWeekday(long seconds) {
        Calendar cal = Calendar.getInstance();
        Date date = new Date(seconds * 1000);
        cal.setTime(date);
        // Converts Calendar numbering (Sunday=1 … Saturday=7) to Monday=1 … Sunday=7. For example,
        // Sunday 1 becomes 7 and Wednesday 4 becomes 3.
        if (cal.get(Calendar.DAY_OF_WEEK) == 1) {
            return 7;
        } else {
            return cal.get(Calendar.DAY_OF_WEEK) - 1;
        }
    }

    public static boolean isMorning(long seconds) {
        // Noon is taken as 12 hours of elapsed seconds after local midnight. On a day when
        // daylight saving starts or ends, this cutoff lands one hour away from the clock's 12:00.
        return seconds < (DateUtils.getDayBeginSeconds(seconds) + 12 * 3600);
    }

    public static boolean isNowMorning() {
        return isMorning(getNowSeconds());
    }

    public static long getYearStartSeconds(long seconds) {
        Calendar cal = Calendar.getInstance();
        Date date = new Date(seconds * 1000);
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // The time of day is set first and then the day of year is set to 1, giving 00:00:00 on
        // January 1 of the input's year.
        cal.set(Calendar.DAY_OF_YEAR, 1);
        Date currYearFirst = cal.getTime();
        return currYearFirst.getTime() / 1000;
    }

    public static long getYearEndSeconds(long seconds) {
        Calendar cal = Calendar.getInstance();
        Date date = new Date(seconds * 1000);
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        // December always has 31 days, so the month and day can be set directly. The result is
        // 23:59:59 on the last day of the input's year.
        cal.set(Calendar.MONTH, Calendar.DECEMBER);
        cal.set(Calendar.DAY_OF_MONTH, 31);
        return cal.getTime().getTime() / 1000;
    }

    public static int getMonth(long seconds) {
        Calendar cal = Calendar.getInstance();
        Date date = new Date(seconds * 1000);
        cal.setTime(date);
        // Calendar.MONTH counts from 0, so 1 is added to return 1 for January and 12 for December.
        return cal.get(Calendar.MONTH) + 1;
    }

    public static long getPreviousMonthStartSeconds(long seconds) {
        Calendar cal = Calendar.getInstance();
        Date date = new Date(seconds * 1000);
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // Moving to day 1 before subtracting a month avoids day overflow. From March 31,
        // subtracting first would land on a nonexistent February 31 and roll into March; going to
        // March 1 first gives February 1.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, -1);
        return cal.getTimeInMillis() / 1000;
    }

    public static long getPreviousYearStartSeconds(long seconds) {
        Calendar cal = Calendar.getInstance();
        Date date = new Date(seconds * 1000);
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.DAY_OF_YEAR, 1);
        // January 1 is fixed before stepping back a year, so the result is always midnight on
        // January 1 of the previous year.
        cal.add(Calendar.YEAR, -1);
        return cal.getTimeInMillis() / 1000;
    }

    public static long getMonthStartSeconds(long seconds) {
        Calendar cal = Calendar.getInstance();
        Date date = new Date(seconds * 1000);
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis() / 1000;
    }

    public static long getNextMonthStartSeconds(long seconds) {
        Calendar cal = Calendar.getInstance();
        Date date = new Date(seconds * 1000);
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // As in the previous-month case, going to day 1 first makes adding a month land on the
        // next month's first day. For example, January 31 becomes February 1, not early March.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 1);
        return cal.getTimeInMillis() / 1000;
    }

    public static long getNextYearStartSeconds(long seconds) {
        Calendar cal = Calendar.getInstance();
        Date date = new Date(seconds * 1000);
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.DAY_OF_YEAR, 1);
        cal.add(Calendar.YEAR, 1);
        return cal.getTimeInMillis() / 1000;
    }

    /**
     * Age in whole years: the year difference, minus one if this year's month and day have not yet
     * reached the birthday. For a birthday of 2000-06-15, on 2024-06-14 this gives 24 - 1 = 23,
     * and on 2024-06-15 it gives 24.
     */
    public static int getAge(String birthday) {
        if (birthday == null) return 0; // no birthday yet: callers fall back to a default
        Calendar currCal = Calendar.getInstance();
        int currYear = currCal.get(Calendar.YEAR);
        int currMonth = currCal.get(Calendar.MONTH);
        int currDay = currCal.get(Calendar.DATE);

        Calendar finalCal = Calendar.getInstance();
        Date finalDate = parseDate(birthday, new SimpleDateFormat("yyyy-MM-dd", Locale.US));
        finalCal.setTime(finalDate);
        int finalYear = finalCal.get(Calendar.YEAR);
        int finalMonth = finalCal.get(Calendar.MONTH);
        int finalDay = finalCal.get(Calendar.DATE);

        int age = currYear - finalYear;
        if (currMonth - finalMonth < 0 || (currMonth - finalMonth == 0 && currDay - finalDay < 0)) {
            age -= 1;
        }
        return age;
    }

    /**
     * Returns year, 1-based month and day of month. When the input is null or fails to parse, the
     * calendar keeps the current time, so today's date is returned.
     */
    public static int[] parseBirthday(String bday) {
        int[] user_birthday = new int[3];
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();
        try {
            LogUtil.logInfo(logTag, "Birthday is " + bday);
            if (bday != null) {
                cal.setTime(sdf.parse(bday));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        user_birthday[0] = cal.get(Calendar.YEAR);
        user_birthday[1] = cal.get(Calendar.MONTH) + 1;
        user_birthday[2] = cal.get(Calendar.DAY_OF_MONTH);
        LogUtil.logInfo(logTag, "UserBirthdayYear is " + user_birthday[0]);
        LogUtil.logInfo(logTag, "UserBirthdayMonth is " + user_birthday[1]);
        LogUtil.logInfo(logTag, "UserBirthdayDay is " + user_birthday[2]);
        return user_birthday;
    }

    /**
     * Same as parseBirthday, but the input string must also carry a time part; only the date
     * fields are returned.
     */
    public static int[] parseBirthdayWithTime(String bday) {
        int[] user_birthday = new int[3];
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss:SSS", Locale.US);
        Calendar cal = Calendar.getInstance();
        try {
            LogUtil.logInfo(logTag, "Birthday is " + bday);
            if (bday != null) {
                cal.setTime(sdf.parse(bday));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        user_birthday[0] = cal.get(Calendar.YEAR);
        user_birthday[1] = cal.get(Calendar.MONTH) + 1;
        user_birthday[2] = cal.get(Calendar.DAY_OF_MONTH);
        LogUtil.logInfo(logTag, "UserBirthdayYear is " + user_birthday[0]);
        LogUtil.logInfo(logTag, "UserBirthdayMonth is " + user_birthday[1]);
        LogUtil.logInfo(logTag, "UserBirthdayDay is " + user_birthday[2]);
        return user_birthday;
    }

    public static int getDaysSince(long seconds) {
        long currentTime = getNowSeconds();
        // Integer division truncates toward zero. For example, 1.9 days ago gives 1, and a time
        // less than a day in the future gives 0.
        long second = (currentTime - seconds) / 24 / 3600;
        return (int) second;
    }

    /**
     * Number of days in the input's month, found from the month's own last day.
     */
    public static int getMonthDays(long seconds) {
        Calendar cal = Calendar.getInstance();
        Date date = new Date(seconds * 1000);
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // roll changes only the day field without carrying into the month, so stepping back from
        // day 1 wraps to the last day of the same month. For example, February 2024 gives 29.
        cal.roll(Calendar.DAY_OF_MONTH, -1);

        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * If the given time falls in the current month or later, returns today's day of month, i.e.
     * how many days of this month have begun. Otherwise it returns the full length of the given
     * time's month.
     */
    public static int getCurrentDayOfMonth(long seconds) {
        long now = getNowMillis();
        int days = 0;
        long monthStart = getMonthStartSeconds(now / 1000);
        if (seconds >= monthStart) {
            Calendar cal = Calendar.getInstance();
            Date date = new Date(now);
            cal.setTime(date);
            days = cal.get(Calendar.DAY_OF_MONTH);
        } else {
            days = getMonthDays(seconds);
        }
        return days;
    }

    /**
     * If the given time is within the current Sunday-started week, returns today's weekday
     * (Sunday=1); for any earlier time, returns 7.
     */
    public static int getWeekdayOrToday(long seconds) {
        long now = getNowSeconds();
        int day = 7;
        long sunday = getSundayStartSeconds(now);
        if (seconds >= sunday) {
            // Returns the current weekday.
            day = getDayOfWeek(now);
        }
        return day;
    }

    /**
     * Offset added by daylight saving in the default time zone, in seconds: getDSTSavings
     * milliseconds divided by 1000 while DST is in effect, otherwise 0.
     */
    public static int getDstOffsetSeconds() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getNowMillis());

        int dstOffset =0;
        TimeZone timeZone = cal.getTimeZone();
        // day light saving
        if (timeZone.inDaylightTime(new Date())) {
            dstOffset = timeZone.getDSTSavings() / 1000;
            LogUtil.logInfo(logTag, "daylight saving %d", dstOffset);
        } else{
            dstOffset = 0;
            LogUtil.logInfo(logTag, "NOT daylight saving %d", dstOffset);
        }
        return dstOffset;
    }

    /**
     * The standard offset only, excluding daylight saving; for UTC+8 this is 28800.
     */
    public static int getTimeZoneOffsetSeconds() {
        return TimeZone.getDefault().getRawOffset() / 1000;
    }

    public static int getUtcOffsetSeconds() {
        // For a zone at UTC+1 with one hour of daylight saving in effect, this gives 3600 + 3600 =
        // 7200.
        return getTimeZoneOffsetSeconds() + getDstOffsetSeconds();
    }

    public static int getOffsetFromEast8() {
        // UTC+8 offset in seconds
        int east8 = 28800;
        // Positive when the device is east of UTC+8. For example, UTC+9 gives 3600, and UTC with
        // no daylight saving gives -28800.
        return getUtcOffsetSeconds() - east8;
    }

    public static String formatHourMinute(long seconds) {
        Calendar cal = Calendar.getInstance();
        Date date = new Date(seconds * 1000);
        cal.setTime(date);
        int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        String hour_min = String.format(Locale.US, "%02d:%02d", hourOfDay, minutes);
        return hour_min;
    }

    public static String formatTimeOfDay(long seconds) {
        Date date = new Date(seconds * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        return formatDateWith(date, sdf);
    }

    /**
     * Splits the absolute value into hours, minutes and seconds, and adds a leading minus for
     * negative input. For example, 3725 gives "01:02:05", and -65 gives "-01:05" because the hour
     * field is dropped when it is zero.
     */
    public static String formatDuration(long duration) {
        long value = Math.abs(duration);
        long hour = value / 3600;
        long min =(value - hour * 3600) / 60;
        long sec = value % 60;

        String hour_min_sec = duration < 0 ? "-" : "";
        if (hour > 0) {
            hour_min_sec = String.format(Locale.US, hour_min_sec +  "%02d:%02d:%02d", hour, min, sec);
        } else {
            hour_min_sec = String.format(Locale.US, hour_min_sec +  "%02d:%02d", min, sec);
        }
        return hour_min_sec;
    }

    public static String formatHourMinuteShort(long seconds) {
        Date date = new Date(seconds * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        return formatDateWith(date, sdf);
    }

    /**
     * Takes milliseconds, not seconds, and prints the fractional second.
     */
    public static String formatTimeMillis(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        return formatDateWith(date, sdf);
    }

    /**
     * Month and day are not zero-padded, and a null delimiter becomes a space. For example, March
     * 5 with "/" gives "3/5".
     */
    public static String formatMonthDay(long seconds, String delimiter) {
        Calendar cal = Calendar.getInstance();
        Date date = new Date(seconds * 1000);
        cal.setTime(date);

        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        delimiter = delimiter == null ? " " : delimiter;

        return String.format("%d%s%d", month, delimiter, day);
    }

    public static String formatDateTimeWithDash(long seconds) {
        Date date = new Date(seconds * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd - HH:mm", Locale.US);
        return formatDateWith(date, sdf);
    }

    public static String formatDateTimeSeconds(long seconds) {
        Date date = new Date(seconds * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        return formatDateWith(date, sdf);
    }

    public static String formatDateTimeMinutes(long seconds) {
        Date date = new Date(seconds * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        return formatDateWith(date, sdf);
    }

    public static String formatDateMinutes(long seconds) {
        Date date = new Date(seconds * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        return formatDateWith(date, sdf);
    }

    /**
     * Takes milliseconds and uses a two-digit year.
     */
    public static String formatDateTimeMillis(long millis) {
        Date date = new Date(millis);
        SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss.SSS", Locale.US);
        return formatDateWith(date, sdf);
    }

    public static String formatDate(long seconds) {
        Date date = new Date(seconds * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        return formatDateWith(date, sdf);
    }

    /**
     * Returns 0 for null or empty input and also when the text does not match "yyyy/MM/dd
     * HH:mm:ss", so a result of 0 cannot tell a failed parse from the epoch.
     */
    public static long parseDateToSeconds(String strDate) {
        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        Calendar cal = Calendar.getInstance();
        long seconds = 0;
        try {
            if (!TextUtils.isEmpty(strDate)) {
                Date date = sdf.parse(strDate);
                cal.setTime(date);
                seconds = cal.getTimeInMillis() / 1000;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return seconds;
    }

    /**
     * Returns null when the text cannot be parsed by the given formatter.
     */
    public static Date parseDate(String str, SimpleDateFormat sdf) {
        Date date = null;
        try {
            date = sdf.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Converts seconds to milliseconds and formats with the caller's formatter, so the output uses
     * that formatter's own pattern and time zone.
     */
    public static String formatSeconds(long seconds, SimpleDateFormat sdf) {
        Date date = new Date(seconds * 1000);
        Long timestamp = date.getTime();
        Date curdate = new Date(timestamp);
        return sdf.format(curdate);
    }

    public static String formatDateWith(Date date, SimpleDateFormat sdf) {
        Long timestamp = date.getTime();
        Date curdate = new Date(timestamp);
        return sdf.format(curdate);
    }

    public static String formatDateWithZone(Date date, SimpleDateFormat sdf, TimeZone tz) {
        Long timestamp = date.getTime();
        Date curdate = new Date(timestamp);
        return sdf.format(curdate);
    }

    /**
     * Local midnight of today in seconds. The next three methods are alternate names for it.
     */
    static public long getDayBeginSeconds() {
        return getDayBeginSeconds(getNowSeconds());
    }

    public static long getTodayBeginSeconds() {
        return getDayBeginSeconds();
    }

    public static long getTodayStart() {
        return getDayBeginSeconds();
    }

    public static long getTodayTime() {
        return getDayBeginSeconds();
    }

    public static long getDayStart(long seconds) {
        return getDayBeginSeconds(seconds);
    }

    public static long getDayTime(long seconds) {
        return getDayBeginSeconds(seconds);
    }

    public static long getCurrentTime() {
        return getNowSeconds();
    }

    public static long getCurrentMillis() {
        return getNowMillis();
    }

    /**
     * Week start here always means Sunday; use getMondayStartSeconds for Monday-based weeks.
     */
    public static long getWeekStart(long seconds) {
        return getSundayStartSeconds(seconds);
    }

    public static long getMonthStart(long seconds) {
        return getMonthStartSeconds(seconds);
    }

    public static long getYearStart(long seconds) {
        return getYearStartSeconds(seconds);
    }

    public static int getDaysInMonth(long seconds) {
        return getMonthDays(seconds);
    }

    public static int getDstOffset() {
        return getDstOffsetSeconds();
    }

    /** Seconds east of UTC now, daylight saving included. */
    public static int getGmtOffset() {
        return getUtcOffsetSeconds();
    }

    public static int getTimezoneOffsetSeconds() {
        return getTimeZoneOffsetSeconds();
    }

    /**
     * Whole hours in a duration of seconds, truncated. For example, 7199 gives 1.
     */
    public static int getHours(long seconds) {
        return (int) (seconds / 3600);
    }

    public static String formatDate(Date date, SimpleDateFormat sdf) {
        return formatDateWith(date, sdf);
    }

    /**
     * Forwards the time zone argument to formatDateWithZone.
     */
    public static String formatDate(Date date, SimpleDateFormat sdf, TimeZone tz) {
        return formatDateWithZone(date, sdf, tz);
    }

    public static String formatDateTime(long seconds) {
        return formatDateTimeSeconds(seconds);
    }

    public static String formatTimestamp(long seconds) {
        return formatDateTimeSeconds(seconds);
    }

    public static String formatTime(long seconds) {
        return formatTimeOfDay(seconds);
    }

    public static String formatTime(long seconds, SimpleDateFormat sdf) {
        return formatSeconds(seconds, sdf);
    }

    /**
     * Prints year and zero-padded month, such as "2024/03".
     */
    public static String formatMonth(long seconds) {
        return formatSeconds(seconds, new SimpleDateFormat("yyyy/MM", Locale.US));
    }

}
