/*
 * Shares a link through the system share sheet and recognises the share screen's result when it
 * returns. share builds a plain-text ACTION_SEND intent and starts the chooser for a result under
 * REQUEST_SHARE. The activity that started it must pass its onActivityResult arguments to
 * handleResult, which claims only results carrying that code.
 */
package share;

import android.app.Activity;
import android.content.Intent;

import app.util.LogUtil;

/**
 * Shares a post's or an event's link through the system share sheet, and takes the share screen's
 * result back from the activity that opened it.
 */
public class ActivityResultHandler {
    /**
     * handleResult matches results by this code alone, so no other request of the same activity
     * may use 1010.
     */
    public static final int REQUEST_SHARE = 1010;
    private static final String TAG = "ActivityResultHandler";
    private static ActivityResultHandler instance;

    public static synchronized ActivityResultHandler getInstance() {
        if (instance == null) {
            instance = new ActivityResultHandler();
        }
        return instance;
    }

    /** Nothing is kept: the result comes back through the activity's own onActivityResult. */
    public static void register(Activity activity) {
    }

    public static void closeShare(Activity activity) {
    }

    /** Opens the share sheet with the link as text; the title, when given, becomes the subject. */
    public static void share(Activity activity, String url, String title) {
        // With no activity or no link there is nothing to send, so no intent is built and nothing
        // is started.
        if (activity == null || url == null) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, url);
        if (title != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        // Starting the chooser for a result makes the activity's onActivityResult receive
        // REQUEST_SHARE once the sheet closes; the null chooser title leaves the platform's
        // default heading.
        activity.startActivityForResult(Intent.createChooser(send, null), REQUEST_SHARE);
    }

    /** Returns true when the result is the share sheet's. */
    public static boolean handleResult(int requestCode, int resultCode, Intent data) {
        // Any other request code is left for the caller's own handling, which is why false is
        // returned here.
        if (requestCode != REQUEST_SHARE) {
            return false;
        }
        LogUtil.logInfo(TAG, "share finished, result %d", resultCode);
        return true;
    }
}
