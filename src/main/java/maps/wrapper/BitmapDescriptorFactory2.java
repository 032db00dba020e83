/*
 * Turns Android bitmaps into BitmapDescriptor2 wrappers through one process-wide delegate.
 * initialize must install that delegate before fromBitmap is called; otherwise requireFactory
 * throws a NullPointerException. Remote failures surface as unchecked RemoteCallException.
 */
package maps.wrapper;

import a2.f0_2;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.google.android.gms.common.internal.Preconditions;

public abstract class BitmapDescriptorFactory2 {

	/**
	 * Shared by all callers, and null until initialize runs.
	 */
	private static f0_2 factory;

	public static BitmapDescriptor2 fromBitmap(Bitmap image) {
		Preconditions.checkNotNull(image, "image must not be null");
		try {
			return new BitmapDescriptor2(requireFactory().A(image));
		} catch (RemoteException e) {
			throw new RemoteCallException(e);
		}
	}

	private static f0_2 requireFactory() {
		return Preconditions.checkNotNull(factory, "IBitmapDescriptorFactory is not initialized");
	}

	// Only the first delegate set is kept; later calls are ignored.
	public static void initialize(f0_2 delegate) {
		if (factory != null) {
			return;
		}
		factory = Preconditions.checkNotNull(delegate, "delegate must not be null");
	}

}
