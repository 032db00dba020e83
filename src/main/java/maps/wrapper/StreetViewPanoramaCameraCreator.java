/*
 * Rebuilds a StreetViewPanoramaCamera from a safe-parcel, reading zoom, tilt and bearing as float
 * fields 2, 3 and 4 until the end offset from the object header.
 */
package maps.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

public final class StreetViewPanoramaCameraCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel parcel) {
		int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
		// Absent fields stay 0.0f, so a parcel carrying only field 4 = 90 becomes a camera with
		// zoom 0, tilt 0 and bearing 90.
		float zoom = 0.0f;
		float tilt = 0.0f;
		float bearing = 0.0f;
		while (parcel.dataPosition() < validateObjectHeader) {
			int readHeader = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(readHeader)) {
			case 2:
				zoom = SafeParcelReader.readFloat(parcel, readHeader);
				break;
			case 3:
				tilt = SafeParcelReader.readFloat(parcel, readHeader);
				break;
			case 4:
				bearing = SafeParcelReader.readFloat(parcel, readHeader);
				break;
			default:
				SafeParcelReader.skipUnknownField(parcel, readHeader);
				break;
			}
		}
		// Throws if reading ended anywhere but the end offset.
		SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
		return new StreetViewPanoramaCamera(zoom, tilt, bearing);
	}

	@Override
	public final Object[] newArray(int i) {
		return new StreetViewPanoramaCamera[i];
	}

}
