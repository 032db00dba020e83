/*
 * Rebuilds a LatLngBounds from a safe-parcel. It reads the southwest corner from field 2 and the
 * northeast corner from field 3, stopping at the end offset given by the object header.
 */
package maps.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class LatLngBoundsCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel parcel) {
		int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
		// A corner absent from the parcel stays null and goes to the LatLngBounds constructor as
		// null.
		LatLng southwest = null;
		LatLng northeast = null;
		while (parcel.dataPosition() < validateObjectHeader) {
			int readHeader = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(readHeader)) {
			case 2:
				southwest = SafeParcelReader.createParcelable(parcel, readHeader, LatLng.CREATOR);
				break;
			case 3:
				northeast = SafeParcelReader.createParcelable(parcel, readHeader, LatLng.CREATOR);
				break;
			default:
				SafeParcelReader.skipUnknownField(parcel, readHeader);
				break;
			}
		}
		// Fails unless the position is exactly at the end offset, as it would not be if a field's
		// declared size overran the object.
		SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
		return new LatLngBounds(southwest, northeast);
	}

	@Override
	public final Object[] newArray(int i) {
		return new LatLngBounds[i];
	}

}
