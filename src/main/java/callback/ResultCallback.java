/*
 * Reports the licence check result through exactly one of two calls.
 */
package callback;

/** Result of the stamina SDK's licence check. */
public interface ResultCallback {
    void onSuccess();

    void onError(int errorCode);
}
