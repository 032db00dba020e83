/*
 * Broadcasts the standard widget-update action, limited by setPackage to this app's receivers; a
 * null context sends nothing.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

/** Asks the app's home-screen widgets to redraw with the latest band data. */
public class WidgetUpdater {
    public static void update(Context context) {
        if (context == null) {
            return;
        }
        // No widget ids are attached to the intent.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
