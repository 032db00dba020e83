package util.collect;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler extends Handler {
	private final Looper mainLooper;

	/**
	 * Creates a handler bound to the given looper.
	 */
	public MainThreadHandler(Looper mLooper) {
		super(mLooper);
		mainLooper = Looper.getMainLooper();
	}

	/**
	 * Creates a handler bound to the given looper that passes messages to
	 * the given callback.
	 *
	 * @param callback
	 *            The callback interface in which to handle messages, or null.
	 */
	public MainThreadHandler(Looper mLooper, Handler.Callback callback) {
		super(mLooper, callback);
		mainLooper = Looper.getMainLooper();
	}

}
