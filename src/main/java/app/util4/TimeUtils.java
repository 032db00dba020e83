/*
 * Converts between wall-clock time and whole epoch seconds. Text in the form "yyyy-MM-dd HH:mm:ss"
 * is parsed in the device's default time zone.
 */
package app.util4;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class TimeUtils {

    public static long currentTimeSeconds() {
        // Integer division drops the leftover milliseconds, truncating toward zero.
        return System.currentTimeMillis() / 1000L;
    }

    public static long parseToSeconds(String time) {
        Date date = parseDate(time, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US));
        // Text that does not match gives 0, the value a missing time leaves.
        if (date == null) return 0;
        return date.getTime() / 1000L;
    }

    /**
     * Returns null, after printing the stack trace, when the text does not parse.
     */
    public static Date parseDate(String dateStr, SimpleDateFormat dateFormat) {
        try {
            Date pDate = dateFormat.parse(dateStr);
            return pDate;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
