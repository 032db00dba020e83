/*
 * Rebuilds a StyleSpan from a safe-parcel. Field 2 is a nested StrokeStyle read through its
 * CREATOR, and field 3 is a double count of segments.
 */
package maps.wrapper;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;

public final class StyleSpanCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel parcel) {
		int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
		// An absent style stays null and an absent count stays 0.0, and both go to the StyleSpan
		// constructor as they are.
		StrokeStyle strokeStyle = null;
		double segments = 0.0;
		while (parcel.dataPosition() < validateObjectHeader) {
			int readHeader = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(readHeader)) {
			case 2:
				strokeStyle = SafeParcelReader.createParcelable(parcel, readHeader, StrokeStyle.CREATOR);
				break;
			case 3:
				segments = SafeParcelReader.readDouble(parcel, readHeader);
				break;
			default:
				SafeParcelReader.skipUnknownField(parcel, readHeader);
			}
		}
		// Fails unless reading ended exactly at the object's end offset.
		SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
		return new StyleSpan(strokeStyle, segments);
	}

	@Override
	public final Object[] newArray(int i) {
		return new StyleSpan[i];
	}

}
