/*
 * Tag-filtered logging to logcat, with an optional second path through DisplayUtils.writeLog. A
 * tagged call prints only if enableTag first put its tag in loggableTags. Printing is then gated
 * by the global enabled switch, and for info and verbose also by ClingSdk.debugMode. persistLog
 * writes a copy when fileLogEnabled, debugMode and enabled all hold. The untagged helpers skip the
 * tag set and persistence and obey only enabled.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import app.cling.sdk.ClingSdk;

public abstract class LogUtil {
    /**
     * Global switch checked by every output path; setEnabled changes it.
     */
    public static boolean enabled = true;
    protected static boolean fileLogEnabled;
    /**
     * Whitelist of tags. A tag that was never enabled logs nothing, and a null set disables all
     * tagged output.
     */
    protected static Set loggableTags = new HashSet();

    /**
     * Prints the bytes as hex through logInfo, so it also needs debugMode. For 20 bytes the first
     * 16 go out as one line and the remaining 4 as a second line.
     */
    public static void logBytes(String tag, byte[] bytes) {
        if (isTagEnabled(tag)) {
            if (enabled) {
                StringBuilder builder = new StringBuilder();

                for (int i = 0; i < bytes.length; ++i) {
                    builder.append(String.format("%02x ", new Object[]{Byte.valueOf(bytes[i])}));
                    // one line per 16 bytes
                    if ((i + 1) % 16 == 0) {
                        logInfo(tag, builder.toString());
                        builder = new StringBuilder();
                    }
                }

                if (builder.length() > 0 && enabled) {
                    logInfo(tag, builder.toString());
                }
            }

        }
    }

    private static boolean isTagEnabled(String tag) {
        boolean result;
        // The null check matters because enableTag is the only method that rebuilds the set.
        if (loggableTags != null && loggableTags.contains(tag)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public static void disableTag(String tag) {
        if (isTagEnabled(tag)) {
            loggableTags.remove(tag);
        }

    }

    public static void enableTag(String tag) {
        if (loggableTags == null) {
            loggableTags = new HashSet();
        }

        if (!isTagEnabled(tag)) {
            loggableTags.add(tag);
        }

    }

    /**
     * Receives the raw format and args and formats them itself, so a message printed and persisted
     * is formatted twice.
     */
    protected static void persistLog(int level, String tag, String message, Object... args) {
        if (fileLogEnabled && ClingSdk.debugMode && enabled) {
            message = formatMessage(message, args);
            DisplayUtils.writeLog(level, DateUtils.getNowMillis(), tag, message);
        }

    }

    /**
     * String.format runs only when args are given. "50%" with no args therefore passes through
     * unchanged, but the same text with args would throw IllegalFormatException.
     */
    protected static String formatMessage(String format, Object... args) {
        String result;
        if (args != null && args.length > 0) {
            result = String.format(format, args);
        } else {
            result = format;
        }

        return result;
    }

    /**
     * Debug, error and warning output to logcat depends only on enabled, not on
     * ClingSdk.debugMode.
     */
    public static void logDebug(String tag, String message, Object... args) {
        if (isTagEnabled(tag)) {
            String text = formatMessage(message, args);
            if (enabled) {
                Log.i(tag, text);
            }

            persistLog(4, tag, message, args);
        }

    }

    public static void logError(String tag, String message, Object... args) {
        if (isTagEnabled(tag)) {
            String text = formatMessage(message, args);
            if (enabled) {
                Log.e(tag, text);
            }

            persistLog(6, tag, message, args);
        }

    }

    /**
     * Formats only inside the condition, so with debugMode off no formatting cost is paid unless
     * persistence runs.
     */
    public static void logInfo(String tag, String message, Object... args) {
        if (isTagEnabled(tag)) {
            if (ClingSdk.debugMode && enabled) {
                Log.i(tag, formatMessage(message, args));
            }

            persistLog(3, tag, message, args);
        }

    }

    public static void logVerbose(String tag, String message, Object... args) {
        if (isTagEnabled(tag)) {
            String text = formatMessage(message, args);
            if (ClingSdk.debugMode && enabled) {
                Log.v(tag, text);
            }

            persistLog(2, tag, message, args);
        }

    }

    public static void logWarning(String tag, String message, Object... args) {
        if (isTagEnabled(tag)) {
            String text = formatMessage(message, args);
            if (enabled) {
                Log.w(tag, text);
            }

            persistLog(5, tag, message, args);
        }

    }

    public static void setContext(Context context, String name) {
    }

    public static void d(String tag, String message, Object... args) {
        logDebug(tag, message, args);
    }

    public static void debug(String tag, String message, Object... args) {
        logDebug(tag, message, args);
    }

    public static void info(String tag, String message, Object... args) {
        logInfo(tag, message, args);
    }

    public static void log(String tag, String message, Object... args) {
        logInfo(tag, message, args);
    }

    public static void error(String tag, String message, Object... args) {
        logError(tag, message, args);
    }

    private static final String DEFAULT_TAG = "Cling";

    // Messages without a tag (the scale service's log) are gated by the global switch only.
    public static void debug(String message) {
        if (enabled) {
            Log.d(DEFAULT_TAG, message);
        }
    }

    public static void info(String message) {
        if (enabled) {
            Log.i(DEFAULT_TAG, message);
        }
    }

    public static void warn(String message) {
        if (enabled) {
            Log.w(DEFAULT_TAG, message);
        }
    }

    public static void verbose(String message) {
        if (enabled) {
            Log.v(DEFAULT_TAG, message);
        }
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /** Logs the name of the calling method under tag. */
    public static void trace(String tag) {
        // Element 0 is trace itself, so element 1 is its caller. The "?" covers a runtime that
        // returns a shorter stack.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        logDebug(tag, "%s()", stack.length > 1 ? stack[1].getMethodName() : "?");
    }
}
