/*
 * Reads a trail's stored GPS points through the shared DatabaseHelper singleton. One method takes
 * the caller's open database and a trail's local id, and the other takes a time range.
 */
package trail;

import android.database.sqlite.SQLiteDatabase;

import cling.db.DatabaseHelper;

import java.util.ArrayList;

/**
 * The GPS points of recorded trails, as the main screen uploads them.
 */
public class GpsDataManager {
    private static final GpsDataManager instance = new GpsDataManager();

    public static GpsDataManager getInstance() {
        return instance;
    }

    /**
     * The points of the trail recorded under startTime (its local id), oldest first.
     */
    public ArrayList getGpsData(SQLiteDatabase db, long startTime) {
        // The trail's start time is the key the points were saved under, so it must equal the
        // startTime used when the points were stored.
        return DatabaseHelper.getInstance().queryGpsPoints(db, startTime);
    }

    /**
     * All points recorded between the two times, in seconds, oldest first.
     */
    public ArrayList buildTrailPath(long startTime, long endTime) {
        // Unlike getGpsData, this takes no database argument; DatabaseHelper opens its own.
        return DatabaseHelper.getInstance().getGpsPointsInRange(startTime, endTime);
    }
}
