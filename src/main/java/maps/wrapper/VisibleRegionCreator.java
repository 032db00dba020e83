/*
 * Rebuilds a VisibleRegion from a safe-parcel. Fields 2 to 5 hold the four corner LatLngs (near
 * left, near right, far left, far right) and field 6 holds a LatLngBounds. Each nested value is
 * read through its type's CREATOR within this object's range, and reading stops at the end offset
 * from the object header.
 */
package maps.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class VisibleRegionCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel parcel) {
		int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
		// Any corner or bounds absent from the parcel stays null and is passed as null to the
		// VisibleRegion constructor.
		LatLng nearLeft = null;
		LatLng nearRight = null;
		LatLng farLeft = null;
		LatLng farRight = null;
		LatLngBounds latLngBounds = null;
		while (parcel.dataPosition() < validateObjectHeader) {
			int readHeader = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(readHeader)) {
			case 2:
				nearLeft = SafeParcelReader.createParcelable(parcel, readHeader, LatLng.CREATOR);
				break;
			case 3:
				nearRight = SafeParcelReader.createParcelable(parcel, readHeader, LatLng.CREATOR);
				break;
			case 4:
				farLeft = SafeParcelReader.createParcelable(parcel, readHeader, LatLng.CREATOR);
				break;
			case 5:
				farRight = SafeParcelReader.createParcelable(parcel, readHeader, LatLng.CREATOR);
				break;
			case 6:
				latLngBounds = SafeParcelReader.createParcelable(parcel, readHeader, LatLngBounds.CREATOR);
				break;
			default:
				SafeParcelReader.skipUnknownField(parcel, readHeader);
				break;
			}
		}
		// Fails unless the last field ended exactly at the end offset.
		SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
		return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, latLngBounds);
	}

	@Override
	public final Object[] newArray(int i) {
		return new VisibleRegion[i];
	}

}
