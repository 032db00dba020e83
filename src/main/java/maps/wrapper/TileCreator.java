/*
 * Rebuilds a Tile from a safe-parcel, taking int width from field 2, int height from field 3 and
 * the image bytes from field 4.
 */
package maps.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.Tile;

public final class TileCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel parcel) {
		int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
		// Absent size fields stay 0 and absent image data stays null, so an empty object yields
		// Tile(0, 0, null).
		int width = 0;
		int height = 0;
		byte[] imageData = null;
		while (parcel.dataPosition() < validateObjectHeader) {
			int readHeader = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(readHeader)) {
			case 2:
				width = SafeParcelReader.readInt(parcel, readHeader);
				break;
			case 3:
				height = SafeParcelReader.readInt(parcel, readHeader);
				break;
			case 4:
				// Reads a length-prefixed byte array into a new array.
				imageData = SafeParcelReader.createByteArray(parcel, readHeader);
				break;
			default:
				SafeParcelReader.skipUnknownField(parcel, readHeader);
				break;
			}
		}
		SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
		return new Tile(width, height, imageData);
	}

	@Override
	public final Object[] newArray(int i) {
		return new Tile[i];
	}

}
