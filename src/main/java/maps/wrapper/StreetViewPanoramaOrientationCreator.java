/*
 * Rebuilds a StreetViewPanoramaOrientation from a safe-parcel, taking tilt from float field 2 and
 * bearing from float field 3.
 */
package maps.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;

public final class StreetViewPanoramaOrientationCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel parcel) {
		int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
		// The 0.0f defaults hold for any missing field; an object with only field 3 = 45 gives
		// tilt 0 and bearing 45.
		float tilt = 0.0f;
		float bearing = 0.0f;
		while (parcel.dataPosition() < validateObjectHeader) {
			int readHeader = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(readHeader)) {
			case 2:
				tilt = SafeParcelReader.readFloat(parcel, readHeader);
				break;
			case 3:
				bearing = SafeParcelReader.readFloat(parcel, readHeader);
				break;
			default:
				// Other ids are skipped by size, which keeps the reader on the next header.
				SafeParcelReader.skipUnknownField(parcel, readHeader);
				break;
			}
		}
		SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
		return new StreetViewPanoramaOrientation(tilt, bearing);
	}

	@Override
	public final Object[] newArray(int i) {
		return new StreetViewPanoramaOrientation[i];
	}

}
