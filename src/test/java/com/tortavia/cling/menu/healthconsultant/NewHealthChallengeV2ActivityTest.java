/*
 * Robolectric tests for the challenge hub and three challenge screens. Each signs in, then seeds
 * server index rows or changes the level through the API, builds a screen, and polls with waitFor,
 * since levels and index rows arrive asynchronously. Level changes are checked in two places: the
 * cached cLevel in DeviceState's shared helper and the health.clevel field of the server's users
 * record. Popup controls are numbered from 1 while the stored level starts at 0: level 3 in the
 * popup is stored as 2, level 4 as 3.
 */
package com.tortavia.cling.menu.healthconsultant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DeviceState;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The health challenge (job 48), opened from its hub: a level picked in the level popup becomes the account's challenge level. */
@RunWith(RobolectricTestRunner.class)
public class NewHealthChallengeV2ActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void thePickedLevelBecomesTheChallengeLevel() {
        app.signIn("ann@example.com", "secret1");
        HealthConsultantMainActivity hub = Robolectric.buildActivity(HealthConsultantMainActivity.class).setup().get();
        // The hub's list is only clicked once DeviceState holds a network service.
        AppHarness.waitFor(() -> DeviceState.getInstance().networkService != null);
        ListView list = hub.findViewById(R.id.activity_content_list);
        // Position 1 is taken as the challenge entry; the intent the hub starts is reused below,
        // so the screen opens with exactly the extras the hub gives it.
        list.performItemClick(null, 1, 0);
        Intent opened = shadowOf(hub).getNextStartedActivity();
        NewHealthChallengeV2Activity screen = Robolectric.buildActivity(NewHealthChallengeV2Activity.class, opened).setup().get();
        ViewGroup levels = screen.findViewById(R.id.level_container);
        // Level rows are added after the data loads, so the test polls until at least one row
        // exists before clicking.
        AppHarness.waitFor(() -> levels.getChildCount() > 0);

        levels.getChildAt(0).findViewById(R.id.clickableLayout).performClick();
        // The level popup is not part of the activity's view tree, so it is fetched from the
        // application shadow's latest popup window.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.xv_level3).performClick();
        popup.findViewById(R.id.button_ok).performClick();

        // Polling on the local value first; once it changes, the server record is read and must
        // hold the same 0-based level.
        AppHarness.waitFor(() -> DeviceState.getInstance().getSharedHelper().healthScores.cLevel == 2);
        Map<String, Object> user = app.server.records("users").get(0);
        assertEquals(2, ((Number) ((Map) user.get("health")).get("clevel")).intValue());
    }

    /** The health challenge's round header on a new account's level (the first): that level's days and latest index, not another level's. */
    @Test
    public void theHeaderShowsTheAccountsLevelsDaysAndIndex() {
        int uid = app.signIn("ann@example.com", "secret1");
        // Yesterday's index is 55 at level 0, the level a new account is on.
        app.server.seed("indexes", new HashMap<>(Map.of("userid", uid, "time", DateUtils.getTodayBeginSeconds() - 86400L, "level", 0, "index", 55)));
        for (int day = 2; day <= 3; day++) {
            long time = DateUtils.getTodayBeginSeconds() - day * 86400L;
            // Decoy rows at level 2, two and three days back, with indexes 70 + 10 × 2 = 90 and 70
            // + 10 × 3 = 100, larger than 55.
            app.server.seed("indexes", new HashMap<>(Map.of("userid", uid, "time", time, "level", 2, "index", 70 + 10 * day)));
        }
        NewHealthChallengeV2Activity screen = Robolectric.buildActivity(NewHealthChallengeV2Activity.class).setup().get();
        ViewGroup levels = screen.findViewById(R.id.level_container);
        AppHarness.waitFor(() -> levels.getChildCount() > 0);

        // 55 and a day count of 1 show that only the level-0 row was used, not the larger level-2
        // values.
        assertEquals("55", ((TextView) levels.getChildAt(0).findViewById(R.id.value1)).getText().toString());
        assertEquals("1", ((TextView) levels.getChildAt(0).findViewById(R.id.dayText)).getText().toString());
    }

    /** The older challenge screen: each level's days and latest index from the server, and its history link. */
    @Test
    public void theOlderChallengeShowsEachLevelsDaysAndIndex() {
        int uid = app.signIn("ann@example.com", "secret1");
        for (int day = 1; day <= 2; day++) {
            long time = DateUtils.getTodayBeginSeconds() - day * 86400L;
            // Level 2 gets yesterday's index 80 and the day before's 90.
            app.server.seed("indexes", new HashMap<>(Map.of("userid", uid, "time", time, "level", 2, "index", 70 + 10 * day)));
        }
        NewHealthChallengeActivity screen = Robolectric.buildActivity(NewHealthChallengeActivity.class).setup().get();
        TextView active = screen.findViewById(R.id.level_3_value);
        // Stored level 2 shows in the level_3 views; "80" is yesterday's, the latest, not the
        // larger 90.
        AppHarness.waitFor(() -> "80".contentEquals(active.getText()));
        // The count starts with 2, one for each seeded day.
        assertTrue(((TextView) screen.findViewById(R.id.level_3_count)).getText().toString().startsWith("2"));

        screen.findViewById(R.id.navRightImage).performClick();
        assertEquals(HealthChallengeDetailActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The detail and intro screens are only built here, to check that their setup completes
        // without throwing.
        Robolectric.buildActivity(HealthChallengeDetailActivity.class).setup();
        Robolectric.buildActivity(HealthChallengeIntroActivity.class).setup();
    }

    /** The older challenge screen: its level popup confirmed as it opens, on the stored level, leaves that level as it is. */
    @Test
    public void theOlderChallengesPopupConfirmedUntouchedKeepsTheLevel() {
        app.signIn("ann@example.com", "secret1");
        // The level is set to 2 on the server, then the profile is fetched, so the cached cLevel
        // matches before the screen opens.
        app.call(l -> app.api.changeChallengeLevel(2, l));
        app.call(l -> app.api.requestUserProfile(l));
        assertEquals(2, DeviceState.getInstance().getSharedHelper().healthScores.cLevel);
        NewHealthChallengeActivity screen = Robolectric.buildActivity(NewHealthChallengeActivity.class).setup().get();

        screen.findViewById(R.id.level_button).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Confirmed without picking a level, so the popup starts on the stored level 2.
        popup.findViewById(R.id.confirm).performClick();

        app.call(l -> app.api.requestUserProfile(l)); // queued behind any change the confirm sent
        // The server level must still be 2 after the confirm.
        assertEquals(2, ((Number) ((Map) app.server.records("users").get(0).get("health")).get("clevel")).intValue());
    }

    /** The oldest challenge screen: a level picked in its popup and restarted becomes the challenge level. */
    @Test
    public void theOldestChallengeRestartsAtThePickedLevel() {
        app.signIn("ann@example.com", "secret1");
        HealthChallengeActivity screen = Robolectric.buildActivity(HealthChallengeActivity.class).setup().get();
        screen.findViewById(R.id.health_challenge_continue_button).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Popup level 4 is expected to be stored as 3.
        popup.findViewById(R.id.health_challenge_level_4).performClick();
        popup.findViewById(R.id.health_challenge_popup_restart).performClick();

        AppHarness.waitFor(() -> DeviceState.getInstance().getSharedHelper().healthScores.cLevel == 3);
        assertEquals(3, ((Number) ((Map) app.server.records("users").get(0).get("health")).get("clevel")).intValue());
    }
}
