package callback;

/** Listener of GPS data from the band; the service takes one but reports nothing to it yet. */
public interface GpsDataListener {
}
