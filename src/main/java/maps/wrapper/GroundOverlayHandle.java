/*
 * Wraps a ground-overlay delegate so that remote calls on the delegate itself decide equality and
 * hashing; any RemoteException is rethrown as unchecked RemoteCallException.
 */
package maps.wrapper;

import android.os.RemoteException;

import com.google.android.gms.common.internal.Preconditions;

public final class GroundOverlayHandle {

	private final a2.g_2 delegate;

	public GroundOverlayHandle(a2.g_2 delegate) {
		this.delegate = Preconditions.checkNotNull(delegate);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof GroundOverlayHandle)) {
			return false;
		}
		try {
			// Passes the other wrapper's delegate, not the wrapper, so the comparison is between
			// delegates.
			return delegate.L(((GroundOverlayHandle) other).delegate);
		} catch (RemoteException e) {
			throw new RemoteCallException(e);
		}
	}

	@Override
	public int hashCode() {
		try {
			return delegate.o();
		} catch (RemoteException e) {
			throw new RemoteCallException(e);
		}
	}

}
