/*
 * Wraps a tile-overlay delegate so that remote calls on the delegate decide equality and hashing;
 * any RemoteException is rethrown as unchecked RemoteCallException.
 */
package maps.wrapper;

import a2.i0_2;

import android.os.RemoteException;

import com.google.android.gms.common.internal.Preconditions;

public final class TileOverlayHandle {

	private final i0_2 delegate;

	public TileOverlayHandle(i0_2 delegate) {
		this.delegate = Preconditions.checkNotNull(delegate);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TileOverlayHandle)) {
			return false;
		}
		try {
			// Hands over the other wrapper's delegate, so delegates, not wrappers, are compared.
			return delegate.Z(((TileOverlayHandle) other).delegate);
		} catch (RemoteException e) {
			throw new RemoteCallException(e);
		}
	}

	@Override
	public int hashCode() {
		try {
			return delegate.zzi();
		} catch (RemoteException e) {
			throw new RemoteCallException(e);
		}
	}

}
