/*
 * Drives the post-sign-up profile pager from start to end. The account already has an avatar on
 * the fake server, and location permissions are granted. The test types a nickname, clicks each
 * page's next button in order, and waits for the activity's private currentPage to reach its
 * success page. It then checks that the nickname reached the server's users records and that
 * finishing starts the device pairing screen. The view helper looks for views inside the pager
 * pages listed in the private pageViews field, not in the activity's own view tree.
 */
package com.tortavia.cling.menu.userprofile;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.menu.device.DeviceConnectViewPagerV2Activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UserProfileViewPagerActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * Searches the pages in list order and returns the first view with this id. It fails the test
     * with an AssertionError carrying the numeric id when no page holds one.
     */
    private static View view(Activity a, int id) {
        for (View page : (List<View>) ReflectionHelpers.getField(a, "pageViews")) {
            if (page.findViewById(id) != null) {
                return page.findViewById(id);
            }
        }
        throw new AssertionError("no view " + id);
    }

    /** After sign-up: name and the pages (photo already on the server), saved on the server, then pairing. */
    @Test
    public void onboardingSavesTheProfileAndGoesOnToPairing() {
        app.signIn("ann@example.com", "secret12");
        Map<String, Object> avatar = new HashMap<>();
        // The avatar is stored, linked to the profile and the profile re-requested before the
        // activity is built. This way the activity starts with a profile that already carries a
        // photo.
        avatar.put("avatar", app.server.putFile("ann.png", new byte[16]));
        app.call(l -> app.api.setUserProfile(avatar, l));
        app.call(l -> app.api.requestUserProfile(l));
        // Granted before the activity is built, since the location page is one of those clicked
        // through below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        UserProfileViewPagerActivity a = Robolectric.buildActivity(UserProfileViewPagerActivity.class).setup().get();
        ((TextView) view(a, R.id.layout_setnickPage_EditText)).setText("Ann");
        // Each click moves on by one page, so the buttons are listed in the pager's page order,
        // from region through profession.
        for (int next : new int[] {R.id.traversalLogin_setRegionPage_nextButton, R.id.traversalLogin_setBirthday_nextButton,
                R.id.traversalLogin_setheightnweight_nextButton, R.id.traversalLogin_setsteplength_nextButton,
                R.id.traversalLogin_setLocation_nextButton, R.id.traversalLogin_setprofession_nextButton}) {
            view(a, next).performClick();
        }
        // The save reaches the server asynchronously, so the users records are read only once
        // currentPage equals ViewPageSuccess.
        waitFor(() -> (int) ReflectionHelpers.getField(a, "currentPage") == UserProfileViewPagerActivity.ViewPageSuccess);
        assertEquals("Ann", app.server.records("users").get(0).get("nickname"));
        // Finishing on the success page must start DeviceConnectViewPagerV2Activity, read back
        // through the harness's nextScreen.
        view(a, R.id.traversalLogin_completeLogin_finishButton).performClick();
        assertEquals(DeviceConnectViewPagerV2Activity.class.getName(), AppHarness.nextScreen(a));
    }
}
