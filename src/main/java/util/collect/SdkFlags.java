/*
 * Exposes FLAG_IMMUTABLE on API 23 and above and 0 below, fixed once at class load, so OR-ing it
 * into flags has no effect on older releases.
 */
package util.collect;

import android.app.PendingIntent;
import android.os.Build;

public abstract class SdkFlags {

	public final static int SDK23_FLAG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
}
