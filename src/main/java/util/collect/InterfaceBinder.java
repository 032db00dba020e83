/*
 * Base for a local Binder object that also serves as its own IInterface. Calls in the user code
 * range have their interface token checked before reaching onTransactInternal, while higher codes
 * go to Binder first.
 */
package util.collect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class InterfaceBinder extends Binder implements IInterface {
	protected InterfaceBinder(String interfaceDescriptor) {
		// Registers this object, so queryLocalInterface with the same descriptor returns it.
		attachInterface(this, interfaceDescriptor);
	}

	@Override
	public final IBinder asBinder() {
		return this;
	}

	@Override
	public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		// Codes above LAST_CALL_TRANSACTION are system codes that Binder handles itself; any it
		// does not handle still reach onTransactInternal.
		if (code > IBinder.LAST_CALL_TRANSACTION) {
			if (super.onTransact(code, data, reply, flags)) {
				return true;
			}
		} else {
			// Throws SecurityException if the caller's parcel header names a different descriptor.
			data.enforceInterface(getInterfaceDescriptor());
		}		
		return onTransactInternal(code, data, reply, flags);

	}

	/**
	 * The default rejects every code by returning false.
	 */
	protected boolean onTransactInternal(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		return false;
	}
}
