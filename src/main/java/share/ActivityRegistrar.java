/*
 * shareImage writes the bitmap to one fixed cache file and makes a content Uri for it through the
 * package's FileProvider. It then opens the share chooser from the activity ClingApp records as
 * current; shareBitmap does exactly the same. saveImage goes through the MediaStore instead: it
 * inserts a gallery entry, then writes the PNG through the Uri it got back. Failures are reported
 * as false or null, not as exceptions.
 */
package share;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.util.LogUtil;

import com.tortavia.cling.util.ClingApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Shares a picture (a trail's or a report's screenshot) through the system share sheet, from the
 * screen in front, and saves one into the gallery. The scene says where the user meant it to go:
 * 0 a chat, 1 the friends' feed.
 */
public class ActivityRegistrar {
    private static final String TAG = "ActivityRegistrar";

    public static boolean shareImage(Bitmap bitmap, int scene) {
        Activity activity = ClingApp.getInstance().mCurrentActivity;
        // No current activity, or a missing or recycled bitmap, gives false before anything is
        // written.
        if (activity == null || bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        // The picture goes to the app's cache and is handed over through the app's FileProvider.
        Uri uri;
        try {
            // Each call overwrites the same share.png.
            File file = new File(activity.getCacheDir(), "share.png");
            OutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // The authority must match the FileProvider declared for this package; an unknown one
            // throws and ends in the catch.
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        } catch (Exception e) {
            LogUtil.logError(TAG, "share image not stored: " + e);
            return false;
        }
        LogUtil.logInfo(TAG, "share image %s, scene %d", uri, scene);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the app picked in the chooser read the content Uri.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, null));
        return true;
    }

    /** Stores the picture as a PNG in the shared pictures (the gallery); null when it can't be. */
    public static Uri saveImage(Context context, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // The current time in milliseconds gives each saved file a distinct name, such as
        // share_<millis>.png.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "share_" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        try {
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null Uri means the entry could not be created; null is then returned and nothing
            // is written.
            if (uri != null) {
                OutputStream out = resolver.openOutputStream(uri);
                if (out != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                }
            }
            return uri;
        } catch (Exception e) {
            LogUtil.logError(TAG, "image not stored: " + e);
            return null;
        }
    }

    public static boolean shareBitmap(Bitmap bitmap, int scene) {
        return shareImage(bitmap, scene);
    }
}
