/*
 * Packs a CallNotice's type, title and text into extras of an intent limited to this app's
 * package, and unpacks them on the receiving side. EXTRA_TYPE doubles as the marker that a notice
 * is present, so a broadcast sent with a null notice carries only its action and parses back to
 * null. Nothing is sent while the application context is unavailable.
 */
package broadcast;

import android.content.Context;
import android.content.Intent;

import app.model2.CallNotice;
import com.tortavia.cling.util.ClingApp;

/**
 * Hands a phone notice (call, missed call, SMS, ...) to the band service: the notice travels as
 * extras of an app-internal broadcast with the given action, and parseCallNotice reads it back.
 */
public class MessageBroadcaster {
    /**
     * These keys are shared by broadcast and parseCallNotice, so both sides must use the same
     * names.
     */
    private static final String EXTRA_TYPE = "com.tortavia.cling.notice.TYPE";
    private static final String EXTRA_TITLE = "com.tortavia.cling.notice.TITLE";
    private static final String EXTRA_TEXT = "com.tortavia.cling.notice.TEXT";

    public static void broadcast(String action, CallNotice notice) {
        Context context = ClingApp.getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        if (notice != null) {
            intent.putExtra(EXTRA_TYPE, notice.type);
            intent.putExtra(EXTRA_TITLE, notice.title);
            intent.putExtra(EXTRA_TEXT, notice.text);
        }
        context.sendBroadcast(intent);
    }

    public static void send(String action, CallNotice notice) {
        broadcast(action, notice);
    }

    /** Null when the intent carries no notice. */
    public static CallNotice parseCallNotice(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
            return null;
        }
        CallNotice notice = new CallNotice();
        // The 0 fallback never applies here because the key was checked above; title and text may
        // still come back null.
        notice.type = intent.getIntExtra(EXTRA_TYPE, 0);
        notice.title = intent.getStringExtra(EXTRA_TITLE);
        notice.text = intent.getStringExtra(EXTRA_TEXT);
        return notice;
    }
}
