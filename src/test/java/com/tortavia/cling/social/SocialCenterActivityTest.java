/*
 * Tests the social hub and the nearby screens. Opening discovery while location privacy is off
 * first shows a dialog. Confirming it sets prLoc to 1 locally and prloc to 1 on the server, and a
 * second click opens NewPlusYouActivity. The map tests run under ShadowAMap: one account reports
 * its position and the other, close by, must see exactly one avatar. The older screen, sorted by
 * its first menu entry, must list the renamed account in its grid.
 */
package com.tortavia.cling.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.model2.UserProfile;
import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.map.MyTrailStartV2ActivityTest;
import com.tortavia.cling.social.plusyou.ClingNearByActivity;
import com.tortavia.cling.social.plusyou.NewPlusYouActivity;
import com.tortavia.cling.social.plusyou.PlusyouActivity;
import com.tortavia.stub.map.ShadowAMap;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The social hub (jobs 1, 28): discovering people asks to show my location first, then opens; people nearby. */
@RunWith(RobolectricTestRunner.class)
public class SocialCenterActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void discoveringPeopleMakesMyLocationVisibleFirst() {
        int ann = app.signIn("ann@example.com", "secret1");
        SocialCenterActivity hub = Robolectric.buildActivity(SocialCenterActivity.class, new Intent()).setup().get();
        ListView list = hub.findViewById(R.id.xlist_social_center);
        // Clicks the list row at position 5. While location is hidden this shows the dialog
        // instead of starting a screen.
        list.performItemClick(null, 5, 5);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.findViewById(R.id.btn_ok).performClick();
        // Waits for the local privacy flag first, then checks that the same change reached the
        // server's user record.
        AppHarness.waitFor(() -> DeviceState.getInstance().getSharedHelper().privacy.prLoc == 1);
        Map<String, Object> user = app.server.records("users").stream()
                .filter(u -> ((Number) u.get("userid")).intValue() == ann).findFirst().get();
        assertEquals(1L, ((Number) ((Map) user.get("privacy")).get("prloc")).longValue());

        // With location now visible, the same row must start NewPlusYouActivity directly.
        list.performItemClick(null, 5, 5);
        assertEquals(NewPlusYouActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = ShadowAMap.class, instrumentedPackages = "com.amap.api.maps.AMap")
    public void peopleNearbyAreShownOnTheMap() {
        int bob = app.signIn("bob@example.com", "secret2");
        // Called as the account in bob, so the server stores that account's position at these
        // coordinates.
        app.call(l -> app.api.requestPlusyouNearby(31.2f, 121.4f, l)); // Bob's phone reports where he is
        app.signIn("ann@example.com", "secret1");
        // The current account's last location differs by 0.001 degrees of latitude, placing it
        // next to the other account.
        ClingSharedPreferenceUtil.getInstance().setLastUserLocation(31.201f, 121.4f);
        MyTrailStartV2ActivityTest.locationService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse permission and an enabled GPS provider are set before the screen is built, so it
        // can use the location.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        NewPlusYouActivity plus = Robolectric.buildActivity(NewPlusYouActivity.class, new Intent()).setup().get();
        plus.findViewById(R.id.imageview_new_plusyou_near_by).performClick();

        ClingNearByActivity nearby = Robolectric.buildActivity(ClingNearByActivity.class, shadowOf(plus).getNextStartedActivity()).setup().get();
        RelativeLayout avatars = nearby.findViewById(R.id.avatar_container);
        AppHarness.waitFor(() -> avatars.getChildCount() == 1);
        // Each avatar view's tag holds a UserProfile, and its status field is compared with the
        // other account's user id.
        assertEquals(bob, ((UserProfile) avatars.getChildAt(0).getTag()).status);
    }

    @Test
    @Config(shadows = ShadowAMap.class, instrumentedPackages = "com.amap.api.maps.AMap")
    public void theOlderPlusYouListsThePopularPeople() {
        app.signIn("bob@example.com", "secret2");
        Map<String, Object> name = new HashMap<>();
        name.put("nickname", "Bobby");
        // The new nickname is what the grid check below looks for.
        app.call(l -> app.api.setUserProfile(name, l));
        app.signIn("ann@example.com", "secret1");
        MyTrailStartV2ActivityTest.locationService();
        PlusyouActivity plus = Robolectric.buildActivity(PlusyouActivity.class, new Intent()).setup().get();
        plus.findViewById(R.id.plusyou_sort_button).performClick();
        // Item 0 is picked after the sort button is clicked.
        plus.onContextItemSelected(new RoboMenuItem(0)); // the sort menu's first entry: popular
        ViewGroup pager = plus.findViewById(R.id.plusyou_viewpager);
        // The pager is measured and laid out on every poll, since its page lists only get children
        // once laid out.
        AppHarness.waitFor(() -> {
            pager.measure(0, 0);
            pager.layout(0, 0, 1080, 1920);
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i) instanceof ListView) {
                    ListView list = (ListView) pager.getChildAt(i);
                    if (list.getAdapter() != null && list.getAdapter().getCount() > 2) { // a grid row between header and footer
                        // Position 1 is the first row after the header, and it is built as a
                        // GridView whose first item must be the renamed account.
                        GridView grid = (GridView) list.getAdapter().getView(1, null, list);
                        return "Bobby".equals(((UserProfile) grid.getAdapter().getItem(0)).nickname);
                    }
                }
            }
            return false;
        });
    }
}
