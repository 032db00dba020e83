/*
 * Turns Unix timestamps in seconds, and plain second counts, into display strings: durations,
 * relative past or future phrases, signed clock-style offsets, dates, and weekday or month names.
 * Timestamps are multiplied by 1000 before they reach Date, Calendar or SimpleDateFormat, which
 * use the default time zone. Unit suffixes and names come from string resources read through the
 * application context, so those methods need that context. The clock-style formatters use only
 * Locale.US patterns. The last group of methods only delegates to the formatters above or to
 * helpers inherited from the date base class.
 */
package app.util2;

import android.content.Context;
import android.content.res.Resources;

import app.util.DateUtils;
import app.util.DisplayUtils;

import com.tortavia.cling.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class TimeFormat extends DateUtils {
	
	/**
	 * Returns the gap between the two inherited start values, divided by 86400 and truncated to
	 * int; starts 5097600 s apart give 59.
	 */
	public static int getDayDiff(long ts) 
	{
		long monthStart = getMonthStartSeconds(ts);
		long yearStart = getYearStartSeconds(ts);
		int diff = (int)((monthStart - yearStart) / (24 * 3600));
		return diff;
	}

	/**
	 * Splits seconds into days, hours within the day and minutes within the hour, and drops
	 * leftover seconds; 90061 gives 1 day, 1 hour, 1 minute. Leading zero units are left out, but
	 * once days are shown, hours and minutes follow even when they are zero.
	 */
	public static String formatDuration2(long aSec) {
		long days = aSec / (60 * 60 * 24);
		long hour = (aSec % (60 * 60 * 24)) / (60 * 60);
		long min = (aSec % (60 * 60)) / 60;
		String answer = "";

		Context context = ClingCommonUtil.getAppContext();
		if (days > 0) {
			answer = String.format(
					Locale.US,
					"%d%s%d%s%d%s",
					days,
					context.getResources()
							.getString(R.string.common_text_day_short),
					hour,
					context.getResources().getString(
							R.string.common_text_hr_short),
					min,
					context.getResources().getString(
							R.string.common_text_minute_short));
		} else if (days == 0 && hour > 0) {
			answer = String.format(
					Locale.US,
					"%d%s%d%s",
					hour,
					context.getResources().getString(
							R.string.common_text_hr_short),
					min,
					context.getResources().getString(
							R.string.common_text_minute_short));
		} else
			answer = String.format(
					Locale.US,
					"%d%s",
					min,
					context.getResources().getString(
							R.string.common_text_minute_short));

		return answer;

	}

	/**
	 * Compares a timestamp with the current time and picks a resource string for the largest unit
	 * that fits; a month is taken as 2592000 s (30 days) and a year as 31536000 s (365 days).
	 */
	public static String formatTimeAgo(long aNowInSeconds) {
		long nowInSeconds = getNowMillis()/1000;

		long rangeInSeconds = nowInSeconds - aNowInSeconds;
		// stays 0 for the seconds strings
		long time = 0;
		int stringId = 0;

		// Past or present times use the first set of strings; e.g. a range of 7200 s fails the
		// minute and hour tests (7200/60 = 120, 7200/3600 = 2) but gives 7200/86400 = 0, so the
		// hours string is used with time 2.
		if (rangeInSeconds >= 0) {
			if (rangeInSeconds / 60 == 0) {
				stringId = R.string.common_text_seconds_ago;
			} else if (rangeInSeconds / 3600 == 0) {
				time = rangeInSeconds / 60;
				stringId = R.string.common_text_minutes_ago;
			} else if (rangeInSeconds / 86400 == 0) {
				time = rangeInSeconds / 3600;
				stringId = R.string.common_text_hours_ago;
			} else if (rangeInSeconds / 2592000 == 0) {
				time = rangeInSeconds / 86400;
				stringId = R.string.common_text_days_ago;
			} else if (rangeInSeconds / 31536000 == 0) {
				time = rangeInSeconds / 2592000;
				stringId = R.string.common_text_months_ago;
			} else {
				time = rangeInSeconds / 31536000;
				stringId = R.string.common_text_years_ago;
			}

		} else {
			// Future timestamps flip the sign and then use the same thresholds with the second set
			// of unit strings.
			rangeInSeconds = -rangeInSeconds;
			if (rangeInSeconds / 60 == 0) {
				stringId = R.string.common_text_seconds;
			} else if (rangeInSeconds / 3600 == 0) {
				time = rangeInSeconds / 60;
				stringId = R.string.common_text_minutes;
			} else if (rangeInSeconds / 86400 == 0) {
				time = rangeInSeconds / 3600;
				stringId = R.string.common_text_hours;
			} else if (rangeInSeconds / 2592000 == 0) {
				time = rangeInSeconds / 86400;
				stringId = R.string.common_text_days;
			} else if (rangeInSeconds / 31536000 == 0) {
				time = rangeInSeconds / 2592000;
				stringId = R.string.common_text_months;
			} else {
				time = rangeInSeconds / 31536000;
				stringId = R.string.common_text_years;
			}

		}

		Context context = DisplayUtils.getAppContext();
		// The chosen resource acts as the format string with time as its only argument; without an
		// application context the method returns null.
		if (context != null)
			return String.format(
					context.getString(stringId),
					time);
		else
			return null;

	}

	/**
	 * Hours are not wrapped at 24, so 93600 s gives 26 hours 0 minutes, and seconds are dropped.
	 * Below one hour only minutes are shown, with a different minute suffix resource from the one
	 * the hour branch uses.
	 */
	public static String formatHoursMinutes(long aSec) {
		long hour = aSec / (60 * 60);
		long min = (aSec % (60 * 60)) / 60;
		String answer = "";

		Context context = ClingCommonUtil.getAppContext();
		if (hour > 0) {
			answer = String.format(
					Locale.US,
					"%d%s%d%s",
					hour,
					context.getResources().getString(
							R.string.common_text_hour_short),
					min,
					context.getResources().getString(
							R.string.common_text_min_short));
		} else {
			answer = String.format(
					Locale.US,
					"%d%s",
					min,
					context.getResources().getString(
							R.string.common_text_minute_short));
		}

		return answer;
	}

	/**
	 * Zero-padded hours and minutes with hours unbounded, so 3660 gives 01:01 and 90000 gives
	 * 25:00; seconds are truncated.
	 */
	public static String formatClock(long aSec) {
		long hour = aSec / (60 * 60);
		long min = (aSec % (60 * 60)) / 60;

		return String.format(Locale.US, "%02d:%02d", hour, min);
	}

	/**
	 * s is what remains after removing whole hours and minutes; 3725 gives h 1, m 2, s 5, and all
	 * three units are printed.
	 */
	public static String formatDurationHms(long seconds) {
		long h = seconds / 3600;
		long m = (seconds % 3600) / 60;
		long s = seconds - 3600 * h - 60 * m;
		String answer = "";

		Context context = ClingCommonUtil.getAppContext();
		if (h > 0) {
			answer = String.format(
					Locale.US,
					"%d%s%d%s%d%s",
					h,
					context.getResources().getString(
							R.string.common_text_hours_short),
					m,
					context.getResources().getString(
							R.string.common_text_minutes_short),
					s,
					context.getResources().getString(
							R.string.common_text_sec_short));
		} else if (h == 0 && m > 0) {
			answer = String.format(
					Locale.US,
					"%d%s%d%s",
					m,
					context.getResources().getString(
							R.string.common_text_minutes_short),
					s,
					context.getResources().getString(
							R.string.common_text_sec_short));
		} else {
			answer = String.format(
					Locale.US,
					"%d%s",
					s,
					context.getResources().getString(
							R.string.common_text_sec_short));
		}

		return answer;
	}

	/**
	 * Minutes are not folded into hours, and the sign is put back in front, so -125 gives -02'05"
	 * and 3700 gives 61'40".
	 */
	public static String formatMinutesSeconds(long dt) {
		long absdt = Math.abs(dt);
		long m = absdt / 60;
		long s = absdt % 60;

		if (dt < 0)
			return String.format(Locale.US, "-%02d'%02d\"", m, s);
		else
			return String.format(Locale.US, "%02d'%02d\"", m, s);
	}

	/**
	 * Works on the absolute value and adds a minus for negative input; the hours field appears
	 * only from one hour up, so -75 gives -01:15 and 3661 gives 01:01:01.
	 */
	public static String formatSignedClock(long dt) {
		long absdt = Math.abs(dt);

		long h = absdt / 3600;
		long m = (absdt - h * 3600) / 60;
		long s = absdt % 60;

		if (h > 0)
			if (dt < 0)
				return String.format(Locale.US, "-%02d:%02d:%02d", h, m, s);
			else
				return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
		else if (dt < 0)
			return String.format(Locale.US, "-%02d:%02d", m, s);
		else
			return String.format(Locale.US, "%02d:%02d", m, s);
	}

	/**
	 * Same split as formatSignedClock, but minutes and seconds are separated by an apostrophe and
	 * closed with a double quote; 3725 gives 01:02'05".
	 */
	public static String formatSignedHmsQuote(long dt) {
		long absdt = Math.abs(dt);

		long h = absdt / 3600;
		long m = (absdt - h * 3600) / 60;
		long s = absdt % 60;

		if (h > 0)
			if (dt < 0)
				return String.format(Locale.US, "-%02d:%02d'%02d\"", h, m, s);
			else
				return String.format(Locale.US, "%02d:%02d'%02d\"", h, m, s);
		else if (dt < 0)
			return String.format(Locale.US, "-%02d'%02d\"", m, s);
		else
			return String.format(Locale.US, "%02d'%02d\"", m, s);
	}

	/**
	 * Unlike the other signed formatters, this one always shows an hours field and writes 00 under
	 * one hour, so 65 gives 00:01:05 and -65 gives -00:01:05.
	 */
	public static String formatSignedCountdown(long dt) {
		long absdt = Math.abs(dt);

		long h = absdt / 3600;
		long m = (absdt - h * 3600) / 60;
		long s = absdt % 60;

		if (h > 0)
			if (dt < 0)
				return String.format(Locale.US, "-%02d:%02d:%02d", h, m, s);
			else
				return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
		else if (dt < 0)
			return String.format(Locale.US, "-00:%02d:%02d", m, s);
		else
			return String.format(Locale.US, "00:%02d:%02d", m, s);
	}

	/**
	 * Joins the localized month-day text, a 24-hour HH:mm time and the weekday name, with two
	 * spaces between parts.
	 */
	public static String formatDateTimeLine(long unixtimeinseconds) {
		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm",
				Locale.US);
		Date date = new Date();
		date.setTime(unixtimeinseconds * 1000);
		return formatMonthDay(unixtimeinseconds) + "  "
				+ formatDateWith(date, timeFormatter) + "  "
				+ getWeekdayText(unixtimeinseconds);
	}

	/**
	 * Two-line output: month-day with a dash, then a 24-hour time on the next line.
	 */
	public static String formatMonthDayTime(long unixtimeinseconds) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("MM-dd\nHH:mm",
				Locale.US);
		Date date = new Date();
		date.setTime(unixtimeinseconds * 1000);
		return formatDateWith(date, dateFormatter);
	}

	/**
	 * Same layout as formatMonthDayTime, but with a slash between month and day.
	 */
	public static String formatMonthDaySlashTime(long unixtimeinseconds) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd\nHH:mm",
				Locale.US);
		Date date = new Date();
		date.setTime(unixtimeinseconds * 1000);
		return formatDateWith(date, dateFormatter);
	}
	
	/**
	 * The month index stays zero-based because getMonthNameByIndex expects Calendar constants; the
	 * resource string is the pattern, filled with the month name and the day number.
	 */
	public static String formatMonthDay(long unixtimeinseconds) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(unixtimeinseconds * 1000));
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		Context context = ClingCommonUtil.getAppContext();

		return String
				.format(context.getResources().getString(
						R.string.common_text_date_month_day),
						getMonthNameByIndex(month), day);
	}

	/**
	 * Numeric month and day, each padded to two digits and joined by a slash.
	 */
	public static String formatMonthDayNumeric(long unixtimeinseconds) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(unixtimeinseconds * 1000));
		int month = c.get(Calendar.MONTH) + 1; // Calendar months start at 0
		int day = c.get(Calendar.DAY_OF_MONTH);
		return String
				.format("%02d/%02d", month, day);
	}

	public static String getMonthName(long unixtimeinseconds) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(unixtimeinseconds * 1000));
        int month = c.get(Calendar.MONTH);

		return getMonthNameByIndex(month);
	}

    /**
     * Accepts Calendar's zero-based month constants (JANUARY is 0) and returns null outside 0 to
     * 11, so a one-based month 12 yields null.
     */
    public static String getMonthNameByIndex(int index) {
        Resources resources = ClingCommonUtil.getAppContext().getResources();
        int resourceId;

        switch (index) {
            case Calendar.JANUARY:
                resourceId = R.string.January;
                break;
            case Calendar.FEBRUARY:
                resourceId = R.string.February;
                break;
            case Calendar.MARCH:
                resourceId = R.string.March;
                break;
            case Calendar.APRIL:
                resourceId = R.string.April;
                break;
            case Calendar.MAY:
                resourceId = R.string.May;
                break;
            case Calendar.JUNE:
                resourceId = R.string.June;
                break;
            case Calendar.JULY:
                resourceId = R.string.July;
                break;
            case Calendar.AUGUST:
                resourceId = R.string.August;
                break;
            case Calendar.SEPTEMBER:
                resourceId = R.string.September;
                break;
            case Calendar.OCTOBER:
                resourceId = R.string.October;
                break;
            case Calendar.NOVEMBER:
                resourceId = R.string.November;
                break;
            case Calendar.DECEMBER:
                resourceId = R.string.December;
                break;
            default:
                return null;
        }

        return resources.getString(resourceId);
	}

	/**
	 * DAY_OF_WEEK yields Calendar's Sunday-first constants, which getWeekdayName takes directly.
	 */
	public static String getWeekdayText(long unixtimeinseconds) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(unixtimeinseconds * 1000);
		int weekdayIndex = c.get(Calendar.DAY_OF_WEEK);
		return getWeekdayName(weekdayIndex);
	}

	/**
	 * Same output as formatSignedClock: a minus for negative input and an hours field only from
	 * 3600 s up, e.g. -3725 gives -01:02:05.
	 */
	public static String formatDuration(long aSec) {
		long aSec2 = Math.abs(aSec);
		long h = (aSec2) / 3600;
		long m = (aSec2 - h * 3600) / 60;
		long s = aSec2 % 60;
		if (h > 0) {
			if (aSec < 0)
				return String.format(Locale.US, "-%02d:%02d:%02d", h, m, s);
			else
				return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
		} else {
			if (aSec < 0)
				return String.format(Locale.US, "-%02d:%02d", m, s);
			else
				return String.format(Locale.US, "%02d:%02d", m, s);
		}
	}

	/**
	 * Keyed by Calendar DAY_OF_WEEK values, where Sunday is 1 and Saturday 7; any other value
	 * gives null.
	 */
	public static String getWeekdayName(int weekdayIndex) {
		Context context = ClingCommonUtil.getAppContext();
		String day;
		switch (weekdayIndex) {
			case Calendar.MONDAY:
				day = context.getString(R.string.Monday);
				break;
			case Calendar.TUESDAY:
				day = context.getString(R.string.Tuesday);
				break;
			case Calendar.WEDNESDAY:
				day = context
						.getString(R.string.Wednesday);
				break;
			case Calendar.THURSDAY:
				day = context.getString(R.string.Thursday);
				break;
			case Calendar.FRIDAY:
				day = context.getString(R.string.Friday);
				break;
			case Calendar.SATURDAY:
				day = context.getString(R.string.Saturday);
				break;
			case Calendar.SUNDAY:
				day = context.getString(R.string.Sunday);
				break;
			default:
				day = null;
		}

		return day;
	}

	/**
	 * Minutes are padded to two digits only when hours are shown, so 3720 gives 1 and 02 and 120
	 * gives 2, each number followed by its suffix resource.
	 */
	public static String formatHourMinuteShort(long ts) {
		long h = ts / 3600;
		long m = (ts % 3600) / 60;
		String answer = "";

		Context context = ClingCommonUtil.getAppContext();
		if (h > 0) {
			answer = String.format(
					Locale.US,
					"%d%s%02d%s",
					h,
					context.getResources().getString(
							R.string.common_text_hour_short),
					m,
					context.getResources().getString(
							R.string.common_text_min_short));
		} else {
			answer = String.format(
					Locale.US,
					"%d%s",
					m,
					context.getResources().getString(
							R.string.common_text_min_short));
		}
		return answer;
	}

	/* Index counts from Monday: 1 is Monday, 7 is Sunday */
	public static String getShortWeekdayName(int weekdayIndex) {
		Context context = ClingCommonUtil.getAppContext();
		String day;

		// Unlike getWeekdayName, where 1 is Sunday, here 1 maps to Monday; it reads the same
		// weekday resources, and values outside 1 to 7 give null.
		switch (weekdayIndex) {
			case 1:
				day = context.getString(
						R.string.Monday);
				break;
			case 2:
				day = context.getString(
						R.string.Tuesday);
				break;
			case 3:
				day = context.getString(
						R.string.Wednesday);
				break;
			case 4:
				day = context.getString(
						R.string.Thursday);
				break;
			case 5:
				day = context.getString(
						R.string.Friday);
				break;
			case 6:
				day = context.getString(
						R.string.Saturday);
				break;
			case 7:
				day = context.getString(
						R.string.Sunday);
				break;
			default:
				day = null;
		}

		return day;
	}

	/**
	 * One letter per weekday, so Saturday and Sunday share S and Tuesday and Thursday share T; the
	 * dash is returned only for a value outside the seven constants.
	 */
	public static String getWeekdayLetter(long unixtimeinseconds) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(unixtimeinseconds * 1000);
		int wd = c.get(Calendar.DAY_OF_WEEK);
		switch (wd) {
			case Calendar.SUNDAY:
			case Calendar.SATURDAY:
				return "S";
			case Calendar.MONDAY:
				return "M";
			case Calendar.THURSDAY:
			case Calendar.TUESDAY:
				return "T";
			case Calendar.WEDNESDAY:
				return "W";
			case Calendar.FRIDAY:
				return "F";
			default:
				return "-";
		}
	}

	public static int getYear(long unixtimeinseconds) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(unixtimeinseconds * 1000));
		int year = c.get(Calendar.YEAR);
		return year;
	}

	/**
	 * Takes a full year and a one-based month and converts them to the Date constructor's offsets
	 * (year minus 1900, month minus 1), so month 3 becomes constructor month 2. The result is
	 * local midnight of day 1, in seconds.
	 */
	public static long getMonthStartTimestamp(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		Date d = new Date(year - 1900, month - 1, 1);
		calendar.setTime(d);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		return calendar.getTime().getTime() / 1000L;
	}

	/**
	 * Four-digit year, month and day joined by dots.
	 */
	public static String formatDateDots(long unixtimeinseconds) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy.MM.dd",
				Locale.US);
		Date date = new Date();
		date.setTime(unixtimeinseconds * 1000);
		return formatDateWith(date, dateFormatter);
	}

	/**
	 * Month and day with a dash, then the four-digit year on a second line.
	 */
	public static String formatMonthDayYear(long unixtimeinseconds) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("MM-dd\nyyyy",
				Locale.US);
		Date date = new Date();
		date.setTime(unixtimeinseconds * 1000);
		return formatDateWith(date, dateFormatter);
	}

	/**
	 * Year first, then the localized month name, separated by one space; the zero-based month goes
	 * straight to getMonthNameByIndex.
	 */
	public static String formatMonthYear(long unixTimeInSeconds) {
		Calendar calendar = Calendar.getInstance();
		Date date = new Date(unixTimeInSeconds * 1000);
		calendar.setTime(date);

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);

		return String.format("%s %s", String.valueOf(year),
				getMonthNameByIndex(month));
	}

	/**
	 * Only the four-digit year.
	 */
	public static String formatYearOnly(long unixTimeInSeconds) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy",
				Locale.US);
		Date date = new Date(unixTimeInSeconds * 1000);
		return formatDateWith(date, dateFormatter);
	}

	/**
	 * Delegates unchanged, taking the same one-based month.
	 */
	public static long getMonthStartTime(int year, int month) {
		return getMonthStartTimestamp(year, month);
	}

	/**
	 * Delegates to the inherited formatDate helper.
	 */
	public static String formatDay(long unixTimeInSeconds) {
		return formatDate(unixTimeInSeconds);
	}

	/** Records are grouped by month. */
	public static String formatGroupKey(long unixTimeInSeconds) {
		// Returns what the inherited formatMonth helper returns.
		return formatMonth(unixTimeInSeconds);
	}

	/**
	 * The header date and the header subtitle both return the same year-and-month text.
	 */
	public static String formatHeaderDate(long unixTimeInSeconds) {
		return formatMonthYear(unixTimeInSeconds);
	}

	public static String formatHeaderSubtitle(long unixTimeInSeconds) {
		return formatMonthYear(unixTimeInSeconds);
	}

	/**
	 * Reuses the two-line month-day and time layout.
	 */
	public static String formatRecordDate(long unixTimeInSeconds) {
		return formatMonthDayTime(unixTimeInSeconds);
	}

	/**
	 * Reuses the localized weekday name.
	 */
	public static String formatRecordSuffix(long unixTimeInSeconds) {
		return getWeekdayText(unixTimeInSeconds);
	}
}
