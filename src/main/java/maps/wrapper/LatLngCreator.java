/*
 * Rebuilds a LatLng from a safe-parcel that holds latitude as double field 2 and longitude as
 * double field 3.
 */
package maps.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.LatLng;

public final class LatLngCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel parcel) {
		int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
		// Missing fields default to 0.0, so an object with only field 2 set to 51.5 yields
		// LatLng(51.5, 0.0).
		double latitude = 0.0;
		double longitude = 0.0;
		// If an id repeats, the later value overwrites the earlier one.
		while (parcel.dataPosition() < validateObjectHeader) {
			int readHeader = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(readHeader)) {
			case 2:
				latitude = SafeParcelReader.readDouble(parcel, readHeader);
				break;
			case 3:
				longitude = SafeParcelReader.readDouble(parcel, readHeader);
				break;
			default:
				SafeParcelReader.skipUnknownField(parcel, readHeader);
				break;
			}
		}
		SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
		return new LatLng(latitude, longitude);
	}

	@Override
	public final Object[] newArray(int i) {
		return new LatLng[i];
	}

}
