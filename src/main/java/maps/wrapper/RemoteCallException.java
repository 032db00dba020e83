/*
 * Unchecked wrapper that carries a RemoteException as its cause.
 */
package maps.wrapper;

import android.os.RemoteException;

public final class RemoteCallException extends RuntimeException {

	public RemoteCallException(RemoteException e) {
		super(e);
	}

}
