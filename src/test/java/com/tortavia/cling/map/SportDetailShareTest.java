/*
 * Checks both share paths under Robolectric with AMap shadowed. The trail detail's share button
 * starts the outdoor card screen, which sends a PNG through the system chooser. The report's share
 * button starts the share screen, and a thumbnail is then set in DeviceState. Each started intent
 * is taken from the activity shadow and used to build the next screen, so each screen reads the
 * extras its caller really set.
 */
package com.tortavia.cling.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import app.util.DeviceState;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.stub.map.ShadowAMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Sharing a trail (job 35): the detail's share button snaps the map, the outdoor card opens and goes to the share sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAMap.class, instrumentedPackages = "com.amap.api.maps.AMap")
public class SportDetailShareTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void anOutdoorTrailIsSharedAsACardThroughTheShareSheet() {
        app.signIn("sharer@example.com", "secret1");
        long start = MyTrailRecordListCloudActivityTest.recordLocalTrail();
        Application application = RuntimeEnvironment.getApplication();
        // The camera permission is granted before the detail screen opens.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        // The extras use the full ClingConst key strings. Start plus 1200 s is the trail's end,
        // and type 3 matches the stored trail.
        Intent open = new Intent(application, TrailRecordPagerActivity.class)
                .putExtra("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_DAYTIME", start)
                .putExtra("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_MAP_DETAIL_ENDTIME", start + 1200)
                .putExtra("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_TRAIL_TYPE", 3);
        TrailRecordPagerActivity detail = Robolectric.buildActivity(TrailRecordPagerActivity.class, open).setup().get();
        // 00:20:00 is the 1200 s duration, which shows the detail has finished loading the trail.
        AppHarness.waitFor(() -> AppHarness.shownText(detail.getWindow().getDecorView()).contains("00:20:00"));

        detail.findViewById(R.id.navRightImage).performClick();
        // The card is started asynchronously, so the shadow is polled with peek before the intent
        // is taken.
        AppHarness.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent card = shadowOf(detail).getNextStartedActivity();
        assertEquals(SportDetailShareClingNewOutdoorActivity.class.getName(), card.getComponent().getClassName());
        // The card receives the trail's start time under starttime.
        assertEquals(start, card.getLongExtra("starttime", 0));

        SportDetailShareClingNewOutdoorActivity outdoor = Robolectric.buildActivity(SportDetailShareClingNewOutdoorActivity.class, card).setup().get();
        outdoor.findViewById(R.id.share_clingout_share_to_friends_btn).performClick();
        // The friends button starts a chooser rather than a direct send.
        Intent chooser = shadowOf(outdoor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent inside the chooser carries a PNG type and a stream Uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertNotNull((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aReportIsSharedAsItsScreenshot() {
        app.signIn("reader@example.com", "secret1");
        // No trails are seeded, so this shares an empty report.
        HeatTrailReportActivity report = Robolectric.buildActivity(HeatTrailReportActivity.class).setup().get();
        report.findViewById(R.id.iv_trail_report_share_button).performClick();
        Intent open = shadowOf(report).getNextStartedActivity();
        assertEquals(SportDetailShareActivity.class.getName(), open.getComponent().getClassName());
        // The thumbnail in the shared DeviceState is set asynchronously, and the share screen is
        // built only once it is set.
        AppHarness.waitFor(() -> DeviceState.getInstance().thumbnailBitmap != null);

        SportDetailShareActivity screen = Robolectric.buildActivity(SportDetailShareActivity.class, open).setup().get();
        screen.findViewById(R.id.share_btn_chat).performClick();
        // The intent started by the chat button wraps the send intent under EXTRA_INTENT, and that
        // inner intent carries the stream.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
