/*
 * Tests the trail, weight and medicine DAOs end to end on a fresh per-user database. Trail points
 * go in through DatabaseHelper, and the trail row goes in through TrailRecordDao. The test then
 * follows the upload list: the trail is listed with its points, gets a server id, and leaves the
 * list while staying readable by that id. Weight ranges and the medicine and reminder tables are
 * checked through their own DAO singletons.
 */
package app.gps.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.model2.PillInfo;
import app.model2.PillReminder;
import app.model2.SportRecord;
import app.model2.TrackRecord;
import app.model2.WeightData;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DisplayUtils;
import cling.db.DatabaseHelper;
import trail.GpsDataManager;

/**
 * The trail, weight and medicine tables: the recorder, the scale and the medicine screens write,
 * the upload, chart and list screens read.
 */
@RunWith(RobolectricTestRunner.class)
public class TrailAndHealthDaoTest {
    /**
     * Each test takes a new user id, so per-user tables never carry rows from an earlier test. The
     * start at 200 keeps these ids apart from the other database test classes, which start at 100
     * and 300.
     */
    private static int nextUserId = 200;
    private int userId;

    @Before
    public void setUp() {
        DisplayUtils.setContext(RuntimeEnvironment.getApplication());
        userId = nextUserId++;
        // The user id is set before the helper is reset and the trail table name refreshed, so
        // that both pick up the new user's tables.
        ClingSharedPreferenceUtil.getInstance().setCurrentUserId(userId);
        DatabaseHelper.getInstance().resetInstance();
        TrailRecordDao.updateTableName();
    }

    @Test
    public void aRecordedTrailIsListedForUploadUntilTheServerTakesIt() {
        DatabaseHelper db = DatabaseHelper.getInstance();
        long start = DateUtils.getNowSeconds() - 3600;
        // ClingLocationService stores each point under the run's start time, then the trail
        for (int i = 0; i < 3; i++) {
            TrackRecord point = new TrackRecord();
            point.timeStamp = start + i * 10;
            point.lat = 31.2 + i * 0.001;
            point.lng = 121.5;
            point.tracking = true;
            // The -1 comes before the server assigns an id (777, set further down through
            // updateGpsId); the start time is the key the points are read back by.
            db.saveGpsPoint(-1, start, point);
        }
        SportRecord trail = new SportRecord();
        trail.startTime = start;
        trail.endTime = start + 20;
        trail.totalDistance = 250;
        trail.trailType = 1000;
        // The trail is saved only after its points, under the same start time, so the upload list
        // below can find its points.
        TrailRecordDao.saveTrailRecord(trail, true);

        // the main screen finds it with its points and uploads them
        ArrayList pending = new ArrayList();
        assertEquals(1, TrailRecordDao.loadAllTrailRecords(pending).size());
        assertEquals(1, pending.size());
        // Each pending entry is a long array whose second element is the trail's start time, the
        // key used to fetch its points.
        assertEquals(start, ((long[]) pending.get(0))[1]);
        ArrayList points = GpsDataManager.getInstance().getGpsData(db.getReadableDatabase(), start);
        assertEquals(3, points.size());
        // Points come back oldest first: the third point was stamped start + 2 × 10 = start + 20.
        assertEquals(start + 20, ((TrackRecord) points.get(2)).timeStamp);
        assertEquals(3, GpsDataDao.getInstance().queryGpsInfoByLocalId(db.getReadableDatabase(), start).size());

        db.updateGpsId(777, start);
        TrailRecordDao.updateGpsId(777, start);
        // After removal the trail is gone from the upload list but, as the last asserts show, is
        // still readable by its start time and server id.
        TrailRecordDao.removeTrailRecord(start);
        pending.clear();
        TrailRecordDao.loadAllTrailRecords(pending);
        assertTrue(pending.isEmpty());
        SportRecord read = TrailRecordDao.loadTrailRecord(start, 777);
        assertEquals(777, read.gpsId);
        assertEquals(250, read.totalDistance, 0.01);
    }

    @Test
    public void weighingsAreListedOldestFirstWithinTheRange() {
        long now = DateUtils.getNowSeconds();
        for (int i = 0; i < 3; i++) {
            WeightData weight = new WeightData();
            // The three weighings fall 3, 2 and 1 days ago with 70, 71 and 72 kg.
            weight.setTimestamp(now - (3 - i) * 86400);
            weight.setWeightKg(70 + i);
            WeightRecordDao.getInstance().saveRecord(weight);
        }
        // The range starts exactly two days ago, so the weighing stamped on that second is
        // included and the oldest one is not; the first result is therefore 71 kg.
        ArrayList records = WeightRecordDao.getInstance().getRecordsBetween(now - 2 * 86400, now);
        assertEquals(2, records.size());
        assertEquals(71, ((WeightData) records.get(0)).getWeightKg(), 0.001);
    }

    @Test
    public void pillsAndTheirRemindersAreKeptPerUser() {
        PillInfo pill = new PillInfo();
        pill.setPillId(5);
        pill.setName("aspirin");
        pill.setTimes(1.5f);
        MedicineInfoDao.getInstance().save(pill, userId);
        assertEquals("aspirin", MedicineInfoDao.getInstance().listByUserId(userId).get(0).getName());
        // The fractional dose of 1.5 survives the round trip, so it is not stored as a whole
        // number.
        assertEquals(1.5f, MedicineInfoDao.getInstance().findByIdAndUserId(5, userId).getTimes(), 0.001f);

        PillReminder reminder = new PillReminder();
        reminder.setReminderId(9);
        reminder.setHour(8);
        reminder.setWeekday(0x7f);
        reminder.setPillIds("5");
        MedicineRemindDao.getInstance().insert(reminder);
        reminder.setHour(9);
        // Updating under the same reminder id replaces the hour rather than adding a second
        // reminder, and the weekday mask comes back unchanged.
        MedicineRemindDao.getInstance().update(reminder);
        assertEquals(9, MedicineRemindDao.getInstance().findByRemindId(9).getHour());
        assertEquals(0x7f, MedicineRemindDao.getInstance().getWeekdayById(9));
    }
}
