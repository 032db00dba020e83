/*
 * Accepts progress under either method name and hands it to onGpsProcess.
 */
package callback;

/** Progress (0 to 1) of the GPS track the band uploads. */
public interface GpsProgressListener {
    void onGpsProcess(float progress);

    default void onProgress(float progress) {
        onGpsProcess(progress);
    }
}
