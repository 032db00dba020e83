/*
 * Base wrapper over one non-null remote delegate. Each method forwards to the delegate and
 * rethrows RemoteException as unchecked RemoteCallException, so callers need no checked handling.
 */
package maps.wrapper;

import android.os.RemoteException;

import com.google.android.gms.common.internal.Preconditions;

public class RemoteHandle {

	/**
	 * Protected so that subclasses reach the same delegate.
	 */
	protected final a2.d_2 remote;

	public RemoteHandle(a2.d_2 remote) {
		this.remote = Preconditions.checkNotNull(remote);
	}

	public void setLabel(String label) {
		try {
			remote.f(label);
		} catch (RemoteException e) {
			throw new RemoteCallException(e);
		}
	}

	public void setVisible(boolean visible) {
		try {
			remote.n(visible);
		} catch (RemoteException e) {
			throw new RemoteCallException(e);
		}
	}

	public void remove() {
		try {
			remote.N();
		} catch (RemoteException e) {
			throw new RemoteCallException(e);
		}
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof RemoteHandle)) {
			return false;
		}
		try {
			// The check is instanceof, so a subclass instance such as AdvertisementParser is
			// accepted and its delegate compared.
			return remote.b0(((RemoteHandle) other).remote);
		} catch (RemoteException e) {
			throw new RemoteCallException(e);
		}
	}

	@Override
	public int hashCode() {
		try {
			return remote.zzg();
		} catch (RemoteException e) {
			throw new RemoteCallException(e);
		}
	}

}
