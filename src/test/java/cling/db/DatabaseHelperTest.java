/*
 * Writes rows into DatabaseHelper's per-user tables with one method and reads them back with
 * another: band minutes and the later sleep pass, server day totals, GPS points of two trails,
 * reminders keyed by clock time, and the stored account with its token age. Each test switches to
 * a new user id and resets the helper first.
 */
package cling.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.model2.AccountInfo;
import app.model2.HealthRecord;
import app.model2.TrackRecord;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.UserInfoDao;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;

/**
 * The per-user tables of DatabaseHelper on Robolectric's SQLite: what the band, the server and the
 * screens write under one method name is read back under the name the reader calls.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * A new user id for each test keeps the per-user tables empty at the start of every test.
     */
    private static int nextUserId = 100;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        DisplayUtils.setContext(RuntimeEnvironment.getApplication());
        ClingSharedPreferenceUtil.getInstance().setCurrentUserId(nextUserId++);
        DatabaseHelper.getInstance().resetInstance();
        db = DatabaseHelper.getInstance();
    }

    private static MinuteData minute(long time, int walkSteps, int sleepState) {
        MinuteData data = new MinuteData();
        data.minuteTimestamp = time;
        data.walkSteps = walkSteps;
        data.sleepState = sleepState;
        data.skinTemperature = 33;
        return data;
    }

    @Test
    public void bandMinutesAreStoredPerMinuteAndReadBackForCharts() {
        // The start is rounded down to a whole minute one hour back, so the minute keys below are
        // exact multiples of 60.
        long start = DateUtils.getNowSeconds() / 60 * 60 - 3600;
        ArrayList list = new ArrayList();
        list.add(minute(start, 10, 0));
        list.add(minute(start + 60 + 45, 20, 0));    // rounds up to the next minute
        list.add(minute(start + 300, 30, 0));
        assertTrue(db.saveMinuteDataRaw(list));

        // Three minutes hold 10 + 20 + 30 = 60 steps.
        assertEquals(3, db.countMinuteRecords(start, start + 600));
        assertEquals(60, db.getTotalSteps(start, start + 600));
        ArrayList read = db.getMinuteDataBetween(start, start + 300);
        // The read list has one entry per minute from start, so index 2 is start + 120, the minute
        // that start + 105 was rounded into.
        assertEquals(20, ((MinuteData) read.get(2)).walkSteps);
        assertEquals(start + 120, ((MinuteData) read.get(2)).minuteTimestamp);

        // the sleep pass rewrites only the sleep columns of stored minutes
        list.clear();
        list.add(minute(start, 0, 3));
        assertTrue(db.saveMinuteDataList(list, true));
        // One minute of sleep state gives 60 seconds. Steps stay at 60, so the zero steps in this
        // minute did not overwrite the stored 10.
        assertEquals(60, db.sumSleepSeconds(start, start + 600));
        assertEquals(60, db.getTotalSteps(start, start + 600));
    }

    @Test
    public void dayTotalsFromTheServerAreReadBackByDay() {
        HealthRecord day = new HealthRecord();
        day.beginTime = DateUtils.getTodayBeginSeconds() - 86400;
        day.stepTotal = 8000;
        day.wearStepTotal = 6000;
        day.restStepTotal = 2000;
        day.sleepTotal = 420;
        day.weight = 70.5;
        ArrayList list = new ArrayList();
        list.add(day);
        db.saveDaySummaries(list);

        // Any time inside the day finds its summary; the day before, which has none, gives null.
        HealthRecord read = db.getDaySummary(day.beginTime + 3600);
        assertEquals(8000, read.stepTotal);
        assertEquals(2000, read.restStepTotal);
        assertEquals(420, read.sleepTotal);
        assertEquals(70.5, read.weight, 0.001);
        assertNull(db.getDaySummary(day.beginTime - 86400));
    }

    @Test
    public void pointsWithoutTimeOfTwoTrailsStayWithTheirOwnTrail() {
        long firstTrail = DateUtils.getNowSeconds() - 7200;
        long secondTrail = firstTrail + 3600;
        // Both trails' points have time 0, so only the trail start time keeps them apart.
        db.saveGpsPoints(1, firstTrail, gpsPoints(22.5, 22.6));
        db.saveGpsPoints(2, secondTrail, gpsPoints(31.2));

        ArrayList first = db.getGpsPoints(firstTrail);
        assertEquals(2, first.size());
        assertEquals(22.5, ((TrackRecord) first.get(0)).lat, 0.0001);
        // Within a trail, points come back in the order they were saved.
        assertEquals(22.6, ((TrackRecord) first.get(1)).lat, 0.0001);
        ArrayList second = db.getGpsPoints(secondTrail);
        assertEquals(1, second.size());
        assertEquals(31.2, ((TrackRecord) second.get(0)).lat, 0.0001);
    }

    /** Points as a band without a GPS time fix sends them: time 0. */
    private static ArrayList gpsPoints(double... lats) {
        ArrayList points = new ArrayList();
        for (double lat : lats) {
            TrackRecord point = new TrackRecord();
            point.lat = lat;
            point.lng = 114.1;
            points.add(point);
        }
        return points;
    }

    @Test
    public void aReminderAtTheSameTimeIsUpdatedNotDuplicated() {
        PERIPHERAL_USER_REMINDER_CONTEXT reminder = new PERIPHERAL_USER_REMINDER_CONTEXT();
        reminder.hour = 7;
        reminder.minute = 30;
        reminder.name = "walk";
        reminder.isEnable = true;
        db.addReminder(reminder);
        reminder.name = "run";
        // The second add has the same hour and minute, so it replaces the first rather than adding
        // a row.
        db.addReminder(reminder);

        ArrayList alarms = db.getRemindersByClock(false);
        assertEquals(1, alarms.size());
        assertEquals("run", ((PERIPHERAL_USER_REMINDER_CONTEXT) alarms.get(0)).name);
        db.deleteReminder(reminder);
        // With no reminders left the result is null, not an empty list.
        assertNull(db.getRemindersByClock(false));
    }

    @Test
    public void theSignedInAccountIsTheDefaultUserUntilItsTokenAges() {
        UserInfoDao.initTable();
        long now = DateUtils.getNowSeconds();
        // The last timestamp is now, so the token counts as fresh.
        UserInfoDao.saveUserFields("ann@example.org", "pw", now, "request", 42, "access", "CLING0042", "{}", true);

        AccountInfo user = UserInfoDao.getDefaultUser();
        assertEquals("ann@example.org", user.username);
        assertEquals(42, user.userid);
        assertEquals("CLING0042", user.deviceId);
        assertFalse(UserInfoDao.isTokenExpired(user));
        // Moving the last timestamp five days back is enough for the token to count as expired.
        user.lastTimestamp = now - 5 * 86400;
        assertTrue(UserInfoDao.isTokenExpired(user));
    }
}
