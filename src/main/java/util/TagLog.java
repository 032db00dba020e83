/*
 * Static Android logging helper that writes to android.util.Log only for tags added through
 * enableTag, and only while the global enabled flag is true. Each logging method checks the tag
 * first, then builds the message with formatMessage, which runs String.format only when arguments
 * are passed. logBytes dumps byte arrays as hex, sixteen bytes per log line.
 */
package util;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public abstract class TagLog {
	public static boolean enabled = true;
	
	protected static Set enabledTags = new HashSet();
	
	public static void logBytes(String tag, byte[] bytes) {
		if (!isTagEnabled(tag)) return;
		
		if (enabled) {
			StringBuilder str = new StringBuilder();

			int endIndex = bytes.length;
			for (int i = 0; i < endIndex; ++i) {
				// A negative byte prints as its unsigned value, so -1 becomes "ff".
				str.append(String.format("%02x ", bytes[i]));
				if (((i+1) % 16) == 0) {
					Log.d(tag, str.toString());
					str = new StringBuilder();
				}
			}
			if (str.length() > 0 && enabled) Log.d(tag, str.toString());
		}
	}
	
	public static void info(String tag, String format, Object... args) {
		if (!isTagEnabled(tag)) return;
		String message = formatMessage(format, args);
		if (enabled) Log.i(tag, message);
	}
	
	public static void error(String tag, String format, Object... args) {
		if (!isTagEnabled(tag)) return;
		String message = formatMessage(format, args);
		if (enabled) Log.e(tag, message);
	}

	protected static String formatMessage(String format, Object... args) {
		String message;
		// Without arguments the format is not parsed, so % characters in a plain message are
		// logged as they stand.
		if (args!=null && args.length > 0)
			message = String.format(format, args);
		else
			message = format; 
		return message;
	}
	
	public static void infoFormatted(String tag, String format, Object... args) {

		if (!isTagEnabled(tag)) return;
		
		String message = formatMessage(format, args);
		if (enabled) Log.i(tag, message);
	}

	public static boolean isTagEnabled(String tag) {
		// Tags never enabled are dropped, so nothing logs until enableTag is called.
		return enabledTags != null && enabledTags.contains(tag);
	}
	
	/**
	 * You have to call this if you want to enable a tag for logging
	 * @param tag
	 */
	public static void enableTag(String tag) {
		if (enabledTags == null) {
			enabledTags = new HashSet();
		}
		if (!isTagEnabled(tag)) {
			enabledTags.add(tag);
		}
	}
	
	public static void warn(String tag, String format, Object... args) {
		if (!isTagEnabled(tag)) return;
		
		String message = formatMessage(format, args);
		if (enabled) Log.w(tag, message);
	}

	public static void debug(String tag, String format, Object... args) {
		if (!isTagEnabled(tag)) return;
		String message = formatMessage(format, args);
		if (enabled) Log.d(tag, message);
	}

	/** Logs the name of the calling method under tag. */
	public static void trace(String tag) {
		// stack[0] is trace itself and stack[1] its caller; "?" is used if the stack is shorter.
		StackTraceElement[] stack = new Throwable().getStackTrace();
		debug(tag, "%s()", stack.length > 1 ? stack[1].getMethodName() : "?");
	}
}
