/*
 * Holds one descriptor from the factory and rejects null at construction, so getDescriptor never
 * returns null.
 */
package maps.wrapper;

import com.google.android.gms.common.internal.Preconditions;

public final class BitmapDescriptor2 {

	private final w1.b_2 descriptor;

	public BitmapDescriptor2(w1.b_2 descriptor) {
		this.descriptor = Preconditions.checkNotNull(descriptor);
	}

	public final w1.b_2 getDescriptor() {
		return descriptor;
	}

}
