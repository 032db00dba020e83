/*
 * Rebuilds a StreetViewPanoramaLocation from a safe-parcel. Field 2 is an array of links, each
 * built by StreetViewPanoramaLink.CREATOR; field 3 is a nested LatLng position; field 4 is the
 * panorama id string.
 */
package maps.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public final class StreetViewPanoramaLocationCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel parcel) {
		int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
		// All three start as null and stay null when absent, so a missing link array reaches the
		// constructor as null, not as an empty array.
		StreetViewPanoramaLink[] links = null;
		LatLng position = null;
		String panoId = null;
		while (parcel.dataPosition() < validateObjectHeader) {
			int readHeader = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(readHeader)) {
			case 2:
				// Reads the element count, then builds each element with the given creator.
				links = SafeParcelReader.createTypedArray(parcel, readHeader, StreetViewPanoramaLink.CREATOR);
				break;
			case 3:
				position = SafeParcelReader.createParcelable(parcel, readHeader, LatLng.CREATOR);
				break;
			case 4:
				panoId = SafeParcelReader.createString(parcel, readHeader);
				break;
			default:
				SafeParcelReader.skipUnknownField(parcel, readHeader);
				break;
			}
		}
		SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
		return new StreetViewPanoramaLocation(links, position, panoId);
	}

	@Override
	public final Object[] newArray(int i) {
		return new StreetViewPanoramaLocation[i];
	}

}
