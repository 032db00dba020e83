/*
 * Reuses RemoteHandle's label, visibility, removal and equality calls unchanged, adding no
 * members.
 */
package maps.wrapper;

public class AdvertisementParser extends RemoteHandle {

	public AdvertisementParser(a2.d_2 remote) {
		super(remote);
	}

}
