/*
 * Maps the service's three calls onto the names a screen may implement. onProgress must be
 * implemented, while success and failure reach empty default aliases unless a screen overrides
 * them.
 */
package callback;

/**
 * Listener of an almanac or ephemeris download that the service pushes on to the band. The
 * service calls onSucceeded, onProgress and onFailed; onSuccess, onFailure and onError are the
 * names some screens implement.
 */
public interface DownloadCallback {
    void onProgress(Object progress);

    default void onSucceeded() {
        onSuccess();
    }

    /**
     * Both aliases always run, first onFailure and then onError.
     */
    default void onFailed(int errorCode, String message) {
        onFailure(errorCode, message);
        onError(errorCode, message);
    }

    default void onSuccess() {
    }

    default void onFailure(int errorCode, String message) {
    }

    default void onError(int errorCode, String message) {
    }
}
