package app.log;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The content provider contract for the log content provider.
 */
public abstract class LogContract
{
	/**
	 * The base URI of the provider.
	 */
	public static final Uri contentUri = Uri.parse("content://no.nordicsemi.android.log");

	/**
	 * Columns and URI of the session table.
	 */
	public static abstract class LogSession implements BaseColumns
	{

		/**
		 * Resolves to the base URI plus "/session", so changing contentUri changes this too.
		 */
		public static final Uri sessionUri = Uri.withAppendedPath(contentUri, "session");
	}
}
