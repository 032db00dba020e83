/*
 * Rebuilds a CameraPosition from a safe-parcel. The object header gives the offset where the
 * object ends, fields are then read by id until that offset, and a final check requires the parcel
 * to sit exactly there.
 */
package maps.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraPositionCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel parcel) {
		int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
		// Fields missing from the parcel keep these defaults, so an empty object gives a null
		// target and zero zoom, tilt and bearing.
		LatLng target = null;
		float zoom = 0.0f;
		float tilt = 0.0f;
		float bearing = 0.0f;
		while (parcel.dataPosition() < validateObjectHeader) {
			int readHeader = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(readHeader)) {
			case 2:
				target = SafeParcelReader.createParcelable(parcel, readHeader, LatLng.CREATOR);
				break;
			case 3:
				zoom = SafeParcelReader.readFloat(parcel, readHeader);
				break;
			case 4:
				tilt = SafeParcelReader.readFloat(parcel, readHeader);
				break;
			case 5:
				bearing = SafeParcelReader.readFloat(parcel, readHeader);
				break;
			default:
				// Unknown ids are skipped rather than rejected, so a parcel may carry fields this
				// reader does not know.
				SafeParcelReader.skipUnknownField(parcel, readHeader);
				break;
			}
		}
		SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
		return new CameraPosition(target, zoom, tilt, bearing);
	}

	@Override
	public final Object[] newArray(int i) {
		return new CameraPosition[i];
	}

}
