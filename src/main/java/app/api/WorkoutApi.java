/*
 * Fetches one workout's records from the server on a background thread and hands the parsed result
 * to a WorkoutCallback on the main thread. doInBackground builds the URL from
 * ClingNetWorkService.mServerBaseUrl and the user name held in DeviceState. It sets the signed
 * headers through DisplayUtils, wraps the JSON body in the signed request envelope, and parses the
 * reply into plain maps with JsonUtil. onPostExecute reads status_code, data and data.workouts,
 * and turns each entry into a Workout.
 */
package app.api;

import android.os.AsyncTask;

import app.callback.WorkoutCallback;
import app.json.JsonUtil;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.workout.Workout;

import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app's client for the stamina workouts its server keeps: a POST to the server the app's
 * server setting names, signed with the Runmore request helpers of DisplayUtils. The callback runs
 * on the main thread: onSuccess with one Workout per record, or onFailure with the status code
 * (-1 when the server could not be reached).
 */
public class WorkoutApi {

    public static void fetchWorkout(final int workoutId, final WorkoutCallback callback) {
        // The raw Map result carries either the parsed reply or null. Null marks any failure (I/O,
        // bad JSON, a reply that is not an object), and it is the only signal onPostExecute gets.
        new AsyncTask<Void, Void, Map>() {
            @Override
            protected Map doInBackground(Void... params) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(ClingNetWorkService.mServerBaseUrl
                            + "gomore/workout/single?access_token=" + DeviceState.getInstance().userName).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // Headers must be set before getOutputStream, because opening the output
                    // stream connects and a connected URLConnection rejects further request
                    // properties.
                    DisplayUtils.setRequestHeaders(conn);
                    Map body = new HashMap();
                    body.put("workoutid", workoutId);
                    OutputStream out = conn.getOutputStream();
                    // The body is encoded twice. The workout map becomes a JSON string such as
                    // {"workoutid":7}, that string becomes request_body of the envelope that
                    // buildRequestParams signs, and the envelope is serialised again.
                    out.write(DisplayUtils.toJson(DisplayUtils.buildRequestParams(DisplayUtils.toJson(body))).getBytes("UTF-8"));
                    out.close();
                    // getInputStream throws on an HTTP error status, so a server error lands in
                    // the catch and is reported as -1, not as the server's code. readStream closes
                    // the stream.
                    return JsonUtil.toMap(new JSONObject(new String(DisplayUtils.readStream(conn.getInputStream()), "UTF-8")), null);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Map result) {
                // A null result gives status -1. A reply with no status_code reads as 0, which
                // then fails the 200 check.
                int status = result == null ? -1 : DisplayUtils.getInteger(result, "status_code");
                Map data = result == null ? null : DisplayUtils.getMap(result, "data");
                ArrayList list = data == null ? null : DisplayUtils.getArrayList(data, "workouts");
                // Success needs both status 200 and a workouts list. A 200 reply with no list
                // still goes to onFailure, with 200.
                if (status != 200 || list == null) {
                    callback.onFailure(status);
                    return;
                }
                ArrayList records = new ArrayList();
                for (Object item : list) {
                    // Every entry of workouts must be a JSON object, since each one is cast to Map
                    // here.
                    records.add(new Workout((Map) item));
                }
                // totalcount comes from the server and can differ from records.size(); a missing
                // key gives 0.
                callback.onSuccess(records, DisplayUtils.getInteger(data, "totalcount"));
            }
        }.execute();
    }
}
