package com.tortavia.cling.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import app.util.DeviceState;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.social.plusyou.NewPlusYouActivity;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The social hub (jobs 1, 28): discovering people asks to show my location first, then opens. */
@RunWith(RobolectricTestRunner.class)
public class SocialCenterActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void discoveringPeopleMakesMyLocationVisibleFirst() {
        int ann = app.signIn("ann@example.com", "secret1");
        DeviceState.getInstance().networkService = app.network;
        SocialCenterActivity hub = Robolectric.buildActivity(SocialCenterActivity.class, new Intent()).setup().get();
        ListView list = hub.findViewById(R.id.xlist_social_center);
        list.performItemClick(null, 5, 5);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.findViewById(R.id.btn_ok).performClick();
        AppHarness.waitFor(() -> DeviceState.getInstance().getSharedHelper().privacy.prLoc == 1);
        Map<String, Object> user = app.server.records("users").stream()
                .filter(u -> ((Number) u.get("userid")).intValue() == ann).findFirst().get();
        assertEquals(1L, ((Number) ((Map) user.get("privacy")).get("prloc")).longValue());

        list.performItemClick(null, 5, 5);
        assertEquals(NewPlusYouActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }
}
