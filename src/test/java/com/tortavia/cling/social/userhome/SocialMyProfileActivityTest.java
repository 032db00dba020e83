/*
 * Robolectric tests of the profile screen and of one upload parameter. The first sets birthday and
 * height on both DeviceState helpers, pairs a VirtualBand, saves a new nickname, and checks it in
 * three places: the shared helper, the server's users record and the band's profile0 settings. The
 * second opens the location row for a fresh account with no country. The third parses the ISO
 * timestamp in an OSS token reply's Expiration field into epoch seconds.
 */
package com.tortavia.cling.social.userhome;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import app.health.model.OssUploadParam;
import app.util.DeviceState;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.stub.band.VirtualBand;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Editing my profile (job 9): the edit reaches the server, is read back into the app and pushed to the band. */
@RunWith(RobolectricTestRunner.class)
public class SocialMyProfileActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void aNewNicknameIsSavedReadBackAndSentToTheBand() {
        int uid = app.signIn("ann@example.com", "secret1");
        // Both helpers get the same birthday and height, so the screen and the band push start
        // from matching values.
        DeviceState.getInstance().getSharedHelper().birthday = "1990-05-01";
        DeviceState.getInstance().getHelper().birthday = "1990-05-01";
        DeviceState.getInstance().getSharedHelper().height = 172;
        DeviceState.getInstance().getHelper().height = 172;
        VirtualBand band = app.pairBand(21); // a band that keeps a user profile
        SocialMyProfileActivity profile = Robolectric.buildActivity(SocialMyProfileActivity.class, new Intent()).setup().get();
        profile.findViewById(R.id.profile_info_tablerow_height).performClick(); // opens the height wheel
        ((EditText) profile.findViewById(R.id.profile_info_et_name)).setText("Annie");
        profile.findViewById(R.id.navRightText).performClick();

        // Waiting on the shared helper's nickname shows that the edit has been read back into the
        // app.
        AppHarness.waitFor(() -> "Annie".equals(DeviceState.getInstance().getSharedHelper().nickname));
        Map<String, Object> user = app.server.records("users").stream()
                .filter(u -> ((Number) u.get("userid")).intValue() == uid).findFirst().get();
        assertEquals("Annie", user.get("nickname"));
        AppHarness.waitFor(() -> band.settings.containsKey("profile0"));
        // The band receives the height as a string in centimetres, "172" for 172.
        assertEquals("172", band.settings.get("profile0").get("height_in_cm"));
    }

    @Test
    public void aNewAccountWithNoCountryCanOpenTheLocationRow() {
        app.signIn("ann@example.com", "secret1");
        SocialMyProfileActivity profile = Robolectric.buildActivity(SocialMyProfileActivity.class, new Intent()).setup().get();
        profile.findViewById(R.id.profile_info_tablerow_location).performClick(); // threw a NullPointerException
        // For an account without a country, the location row leaves the country text empty.
        assertEquals("", ((TextView) ReflectionHelpers.getField(profile, "mCountryText")).getText().toString());
    }

    @Test
    public void theOssTokenExpiryIsReadFromTheServerReply() {
        long expires = 1797500000L;
        Map<String, Object> reply = new HashMap<>();
        // Instant.toString writes the seconds as an ISO-8601 UTC string. Parsing it must give back
        // the same seconds, which makes this a round trip.
        reply.put("Expiration", Instant.ofEpochSecond(expires).toString()); // as file/oss/token answers: 2026-12-17T09:33:20Z
        assertEquals(expires, new OssUploadParam(reply).expirationTime);
    }
}
