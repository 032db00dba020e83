/*
 * Lets the band service raise five transfer events while each screen overrides whichever callback
 * name it was written with. Each reporting default fans out to every alias tied to it, and the
 * aliases are empty defaults. A screen overrides only what it needs, and overriding a reporting
 * method itself stops that fan-out.
 */
package callback;

/**
 * Listener of one file transfer to the band (clock face, almanac, ephemeris). The service reports
 * through onComplete, onError, onProgress, onConnected and onDisconnected; a screen may implement
 * an event under the other name it was written with, which the default body hands it on to.
 */
public interface ActivityRecord {
    default void onComplete() {
        onSucceeded();
        onFileDownloadSucceeded();
    }

    /**
     * Both failure aliases receive the same code and message.
     */
    default void onError(int errorCode, String message) {
        onFailed(errorCode, message);
        onFileDownloadFailed(errorCode, message);
    }

    /**
     * The progress object is passed on unchanged to all three aliases; its type is whatever the
     * caller sent.
     */
    default void onProgress(Object progress) {
        onProgressUpdate(progress);
        onFileDownloading(progress);
        onFileDownloadProgress(progress);
    }

    /** The band connected again while the transfer was pending: a screen may send it again. */
    default void onConnected() {
        // A single reconnect runs all four aliases, in this order.
        onDone();
        onFileDownloadBleConnected();
        onFileDownloadTimeout();
        onFileDownloadRetry();
    }

    default void onDisconnected() {
        onStopped();
        onFileDownloadBleDisconnected();
    }

    default void onSucceeded() {
    }

    default void onFailed(int errorCode, String message) {
    }

    default void onProgressUpdate(Object progress) {
    }

    default void onDone() {
    }

    default void onStopped() {
    }

    default void onFileDownloadSucceeded() {
    }

    default void onFileDownloadFailed(int errorCode, String message) {
    }

    default void onFileDownloading(Object progress) {
    }

    default void onFileDownloadProgress(Object progress) {
    }

    default void onFileDownloadBleConnected() {
    }

    default void onFileDownloadTimeout() {
    }

    default void onFileDownloadRetry() {
    }

    default void onFileDownloadBleDisconnected() {
    }
}
