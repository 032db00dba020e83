/*
 * The contract WorkoutApi reports to, called on the main thread once per request.
 */
package app.callback;

import java.util.ArrayList;

/** Result of a workout request to the server. */
public interface WorkoutCallback {
    void onSuccess(ArrayList records, int totalCount);

    void onFailure(int statusCode);
}
