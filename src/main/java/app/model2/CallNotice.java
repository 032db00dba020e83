/*
 * Holds one call notification, a numeric type with optional title and text, and renders it as a
 * short description string.
 */
package app.model2;

import android.text.TextUtils;

public class CallNotice {
    public static String MISSED_CALL = "missed call";
    public static String INCOMING_CALL = "incoming call";
    public static String VOICE_CALL = "voice call";

    private String TAG = CallNotice.class.getSimpleName();

    public int type;
    public String title = null;
    public String text;

    public CallNotice() { }

    /**
     * A null or empty title or text is omitted, so a notice with type 2 and only the text hello
     * prints type=2, text=hello.
     */
    public String toString() {
        StringBuilder builder =
                new StringBuilder();
        builder.append("type=" + type);
        if (!TextUtils.isEmpty(title)) {
            builder.append(", title=" + title);
        }
        if (!TextUtils.isEmpty(text)) {
            builder.append(", text=" + text);
        }
        return builder.toString();
    }
}
