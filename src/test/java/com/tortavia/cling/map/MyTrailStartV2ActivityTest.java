/*
 * Drives the trail recorder end to end under Robolectric with AMap shadowed. It picks a sport type
 * through the selection screen, starts recording and feeds the bound location service fixes by
 * hand. It then holds to stop, picks an option in the popup, and checks the server records and the
 * post screen that follows. locationService is also the setup other map tests share: it resets the
 * user's database and registers one service instance for bindService. The main looper is idled or
 * advanced by hand between steps so that posted work runs.
 */
package com.tortavia.cling.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import app.gps.db.TrailRecordDao;
import app.util2.ClingCommonUtil;

import com.amap.api.location.AMapLocation;
import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.social.PostActivity;
import com.tortavia.stub.map.ShadowAMap;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Recording a GPS trail (job 30): sport type, start, fixes stored, stop, upload (gps set, then the trail), post screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAMap.class, instrumentedPackages = "com.amap.api.maps.AMap")
public class MyTrailStartV2ActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** The signed-in user's tables (as the sign-in screens make them) and the location service, for bindService. */
    public static ClingLocationService locationService() {
        Application application = RuntimeEnvironment.getApplication();
        // This resets the database for the signed-in user, so callers sign in first.
        ClingCommonUtil.resetDatabase(application);
        ClingLocationService service = Robolectric.buildService(ClingLocationService.class).create().get();
        // The service's binder is registered so that any bindService to ClingLocationService under
        // this application gets this instance.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, ClingLocationService.class), service.onBind(null));
        return service;
    }

    /**
     * Fix i of a walk north at 5 m/s, one every 4 s. AMap's location engine does not run on the host,
     * so the test hands the service its fixes as the engine does, through its AMapLocationListener.
     */
    static void fix(ClingLocationService service, int i) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Each fix moves 0.00018 degrees north, about 20 m. At four seconds apart that matches the
        // speed of 5 m/s.
        location.setLatitude(31.2 + i * 0.00018);
        location.setLongitude(121.4);
        location.setAccuracy(5);
        location.setSpeed(5);
        // The fixes carry the current wall-clock time.
        location.setTime(System.currentTimeMillis());
        AMapLocation amap = new AMapLocation(location);
        // Error code 0 marks the fix as successful.
        amap.setErrorCode(0);
        service.onLocationChanged(amap);
        // Advancing the main looper four seconds lets work posted by the service run before the
        // next fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void aTrailOfThePickedTypeIsStoredUploadedAndPosted() {
        app.signIn("runner@example.com", "secret1");
        // A pending trail with no points is stored first, so the last check can show that
        // recording a new trail leaves it in place.
        long earlier = MyTrailRecordListCloudActivityTest.recordLocalTrail(0); // a trail still waiting for its upload
        // locationService runs a second time here, and the earlier trail is still expected at the
        // end.
        ClingLocationService gps = locationService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyTrailStartV2Activity.class)
                .putExtra(MyTrailStartV2Activity.BUNDLE_STRING_MAP_SPORT_TYPE_ID, 0);
        MyTrailStartV2Activity screen = Robolectric.buildActivity(MyTrailStartV2Activity.class, intent).setup().get();

        screen.findViewById(R.id.sportIcon).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        MapSportsTypeSelectionActivity picker = Robolectric.buildActivity(MapSportsTypeSelectionActivity.class, pick).setup().get();
        RecyclerView types = picker.findViewById(R.id.recyclerview);
        // Idling lets the picker's RecyclerView lay out its rows before a row is fetched by
        // position.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 6 of the picker is the chosen type; the trail later reaches the server with
        // trailtype 5.
        types.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.relativelayout_item).performClick();
        // The screen gets a cancelled result with no data, so the type asserted later comes from
        // the row click, not from the result intent.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_CANCELED, null);

        screen.findViewById(R.id.trailTypeLabel).performClick();
        // Six seconds pass on the main looper before the first fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Six fixes are fed in, while five points are asserted on the server.
        for (int i = 0; i < 6; i++) {
            fix(gps, i);
        }
        // Only ACTION_DOWN is sent to the stop layout, and the popup then appears, so the press
        // alone opens it.
        screen.findViewById(R.id.holdStopLayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Application application = RuntimeEnvironment.getApplication();
        AppHarness.waitFor(() -> shadowOf(application).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(application).getLatestPopupWindow();
        // The option chosen is uploadNoneLayout, and the trail still goes to the server, as the
        // checks below show.
        popup.getContentView().findViewById(R.id.uploadNoneLayout).performClick();

        // The test polls until the post screen is started, then reads the server records.
        AppHarness.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Map<String, Object> set = app.server.records("gps").get(0);
        Map<String, Object> trail = app.server.records("trails").get(0);
        assertEquals(5, ((List<?>) set.get("gps")).size());
        assertEquals(String.valueOf(set.get("id")), String.valueOf(trail.get("gpsid")));
        assertEquals("5", String.valueOf(trail.get("trailtype")));
        Intent post = shadowOf(screen).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        // The post screen gets the server's gps set id, which ties the post to the uploaded
        // points.
        assertEquals(((Number) set.get("id")).longValue(), post.getLongExtra("maptrail_gpsid", 0));
        assertNotNull(TrailRecordDao.loadTrailRecord(earlier, 0)); // kept beside the new trail
    }
}
