/*
 * Rebuilds a PointOfInterest from a safe-parcel. Field 2 is a nested LatLng read through
 * LatLng.CREATOR, and fields 3 and 4 are the place id and name strings.
 */
package maps.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PointOfInterest;

public final class PointOfInterestCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel parcel) {
		int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
		// Each value stays null when its field is absent, and the nulls go straight to the
		// PointOfInterest constructor.
		LatLng latLng = null;
		String placeId = null;
		String name = null;
		while (parcel.dataPosition() < validateObjectHeader) {
			int readHeader = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(readHeader)) {
			case 2:
				latLng = SafeParcelReader.createParcelable(parcel, readHeader, LatLng.CREATOR);
				break;
			case 3:
				placeId = SafeParcelReader.createString(parcel, readHeader);
				break;
			case 4:
				name = SafeParcelReader.createString(parcel, readHeader);
				break;
			default:
				// Any other id is skipped by its declared size, so the loop stays aligned on the
				// next header.
				SafeParcelReader.skipUnknownField(parcel, readHeader);
				break;
			}
		}
		SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
		return new PointOfInterest(latLng, placeId, name);
	}

	@Override
	public final Object[] newArray(int i) {
		return new PointOfInterest[i];
	}

}
