/*
 * Covers check-in missions against the fake server. A shared helper has Ann create a mission
 * through the API. One test then switches to Bob, who joins from the detail screen's list header
 * and checks in through the action dialog. The other test quits the mission while the main screen
 * is paused and expects the list to empty after resume. The header helper is used both as a wait
 * condition and to find the view to click.
 */
package com.tortavia.cling.social.check;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import app.model.Mission;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Check-in missions (job 27): another account joins a mission from its detail and checks in. */
@RunWith(RobolectricTestRunner.class)
public class CheckMissionTest {
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * Builds every adapter row fresh and returns the first view with the given id that is visible,
     * or null if there is none, which lets it serve as a wait condition. The adapter must be
     * non-null, which is why callers test that first.
     */
    private static View header(ListView list, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row != null && row.findViewById(id) != null && row.findViewById(id).getVisibility() == View.VISIBLE) {
                return row.findViewById(id);
            }
        }
        return null;
    }

    /** Ann signs in and creates the mission "10k steps"; returns its id on the server. */
    private int annCreatesAMission() {
        app.signIn("ann@example.com", "secret1");
        Mission mission = new Mission();
        mission.title = "10k steps";
        mission.intro = "every day";
        // The null listener leaves nothing to wait on, so the wait below polls the server instead.
        app.api.createMission(mission, null);
        AppHarness.waitFor(() -> !app.server.records("missions").isEmpty());
        // get(0) takes the first mission on the server, so it assumes this is the only one.
        return ((Number) app.server.records("missions").get(0).get("id")).intValue();
    }

    @Test
    public void aMissionIsJoinedAndCheckedIn() {
        int id = annCreatesAMission();

        // The later signIn makes Bob the account the detail screen acts for, while Ann remains the
        // mission's creator.
        int bob = app.signIn("bob@example.com", "secret2");
        CheckDetailActivity detail = Robolectric.buildActivity(CheckDetailActivity.class, new Intent()
                .putExtra(CheckDetailActivity.BUNDLE_KEY_CHECK_DETAIL_CHECK_ID, id)).setup().get();
        ListView list = detail.findViewById(R.id.activity_content_list);
        // The adapter is null until the detail loads, and the && stops header() from running on
        // it.
        AppHarness.waitFor(() -> list.getAdapter() != null && header(list, R.id.join_check_btn) != null);
        header(list, R.id.join_check_btn).performClick();
        // The wait ends once Bob's id appears among the mission's member ids on the server.
        AppHarness.waitFor(() -> ((List<?>) app.server.records("missions").get(0).get("members")).stream()
                .anyMatch(m -> ((Number) m).intValue() == bob));

        AppHarness.waitFor(() -> header(list, R.id.check_action_layout) != null);
        ((View) header(list, R.id.check_action_layout).getParent()).findViewById(R.id.action_check_btn).performClick();
        // The latest dialog is the one just opened by the check button; tapping its today icon
        // should store one check.
        Dialog actions = ShadowDialog.getLatestDialog();
        actions.findViewById(R.id.today_check_icon).performClick();
        AppHarness.waitFor(() -> app.server.records("checks").size() == 1);
        // The single check record must belong to Bob, not to Ann, who created the mission.
        assertEquals(bob, ((Number) app.server.records("checks").get(0).get("userid")).intValue());
    }

    @Test
    public void quittingTheLastMissionEmptiesMyCheckList() {
        int id = annCreatesAMission();

        // The controller is kept so the screen can be paused and resumed around the quit.
        ActivityController<SocialCheckMainActivity> main = Robolectric.buildActivity(SocialCheckMainActivity.class).setup();
        ListView list = main.get().findViewById(R.id.check_main_list_view);
        AppHarness.waitFor(() -> AppHarness.rowsText(list).contains("10k steps"));
        main.pause();
        // The quit goes through the API while the screen is paused, so the screen is never told
        // about it directly; the list can change only by reloading on resume.
        app.call(l -> app.api.quitCheck(id, l));
        main.resume();

        AppHarness.waitFor(() -> !AppHarness.rowsText(list).contains("10k steps"));
        // With its only mission gone, the screen must show its empty layout.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.check_main_empty_layout).getVisibility());
    }
}
