/*
 * Covers friend requests and what a friend shares, with the harness switching the current account
 * by signing in again. The first test searches for another account, sends a request with a
 * verification note, and has the other account accept it from its request list. The accept must
 * leave two friends records. The second test sets up the friendship and sharing through the API,
 * uploads a day total and a pill reminder, and has the friend open the health list and the
 * medicine history. The third checks that pausing and resuming the friend health screen does not
 * add rows.
 */
package com.tortavia.cling.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.gps.db.MedicineHistoryDao;
import app.model2.HealthRecord;
import app.net.ServerRequest;
import app.util.DateUtils;

import com.tortavia.cling.R;
import com.tortavia.cling.homepage.medicine.MedecineHistoryActivity;
import com.tortavia.cling.social.userhome.FriendHealthInfoActivity;
import com.tortavia.cling.harness.AppHarness;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Cling friends (jobs 2, 3, 4): one account finds another and asks, the other accepts; a friend's shared health and pills. */
@RunWith(RobolectricTestRunner.class)
public class ClingFriendTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** The profile a new account fills in after sign-up. */
    private void birthday() {
        // Sets a birth date for the current account without waiting on a listener. It then polls
        // until every user record has one, so calling it after each sign-in covers all accounts
        // created so far.
        Map<String, Object> p = new HashMap<>();
        p.put("birthdate", "1990-05-01");
        app.api.setUserProfile(p, null);
        AppHarness.waitFor(() -> app.server.records("users").stream().allMatch(u -> u.get("birthdate") != null));
    }

    /** Clicks the first row of a list once it shows one. */
    private static void clickFirst(RecyclerView list) {
        // The list gets no real layout pass here, so each poll measures it and lays it out at 1080
        // by 1920 before counting the children it created.
        AppHarness.waitFor(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() > 0;
        });
        // Clicks the last laid-out child, which is the only row when one result is shown. Idling
        // the main looper then runs the click's posted work before the started activity is read.
        list.getChildAt(list.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFriendRequestIsSentFoundAndAccepted() {
        int bob = app.signIn("bob@example.com", "secret2");
        birthday();
        int ann = app.signIn("ann@example.com", "secret1");
        birthday();
        AddFriendNewActivity add = Robolectric.buildActivity(AddFriendNewActivity.class, new Intent()).setup().get();
        EditText search = add.findViewById(R.id.et_search_people);
        search.setText("bob@example.com");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        clickFirst(add.findViewById(R.id.rv_result_list));
        UserReqPageActivity ask = Robolectric.buildActivity(UserReqPageActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
        // The same button is clicked before and after the note is typed. The request record is
        // awaited only after the second click and must carry the note as "verify".
        ask.findViewById(R.id.id_firend_top_tobe_add_butt_text).performClick();
        ((EditText) ask.findViewById(R.id.id_firend_top_be_add_input)).setText("it's Ann");
        ask.findViewById(R.id.id_firend_top_tobe_add_butt_text).performClick();
        AppHarness.waitFor(() -> app.server.records("friendreqs").size() == 1);
        assertEquals("it's Ann", app.server.records("friendreqs").get(0).get("verify"));

        // Signing in again makes the requested account current, so it can answer.
        app.signIn("bob@example.com", "secret2");
        NewFriendRequestActivity requests = Robolectric.buildActivity(NewFriendRequestActivity.class, new Intent()).setup().get();
        clickFirst(requests.findViewById(R.id.request_recycler_view));
        UserReqPageActivity answer = Robolectric.buildActivity(UserReqPageActivity.class, shadowOf(requests).getNextStartedActivity()).setup().get();
        answer.findViewById(R.id.id_firend_top_tobe_add_accept_text).performClick();
        // Accepting writes one friends record per direction. The check picks the record whose
        // userid is bob and expects ann as its friendid.
        AppHarness.waitFor(() -> app.server.records("friends").size() == 2);
        assertEquals(ann, ((Number) app.server.records("friends").stream()
                .filter(f -> ((Number) f.get("userid")).intValue() == bob).findFirst().get().get("friendid")).intValue());
    }

    @Test
    public void aFriendOpensTheHealthAndPillsSharedWithThem() {
        int bob = app.signIn("bob@example.com", "secret2");
        int ann = app.signIn("ann@example.com", "secret1");
        // Request, accept and open sharing each run as the account that owns the step, switching
        // accounts by signing in between them.
        app.call(l -> app.api.addClingFriend(bob, "", "", l));
        app.signIn("bob@example.com", "secret2");
        app.call(l -> app.api.passClingFriend(ann, 1, l));
        app.signIn("ann@example.com", "secret1");
        app.call(l -> app.api.openClingFriend(bob, 1, 1, l));
        HealthRecord day = new HealthRecord();
        // Starts one day before today: today's first second minus 86400 seconds.
        day.beginTime = DateUtils.getTodayBeginSeconds() - 86400;
        day.stepTotal = 8765;
        // Both uploads go straight through the network queue as the current account with no
        // listener, so completion is read from the server's days and reminders counts.
        app.network.addRequest(new ServerRequest("uploadDayTotal", day.toUploadMap(), null));
        Map<String, Object> reminder = new HashMap<>();
        reminder.put("weekday", 127);
        app.network.addRequest(new ServerRequest("editPillRemind", reminder, null));
        AppHarness.waitFor(() -> app.server.records("days").size() == 1 && app.server.records("reminders").size() == 1);

        app.signIn("bob@example.com", "secret2");
        app.pairBand(); // the history loads for an account with its band
        FriendMainActivity friends = Robolectric.buildActivity(FriendMainActivity.class, new Intent()).setup().get();
        clickFirst(friends.findViewById(R.id.friends_recycler_view));
        UserReqPageActivity page = Robolectric.buildActivity(UserReqPageActivity.class, shadowOf(friends).getNextStartedActivity()).setup().get();
        // On a friend's page, the add layout opens the health list and the cancel layout opens
        // medicine history. Each started intent is used to build the next screen.
        page.findViewById(R.id.id_firend_top_tobe_add_add_layout).performClick();
        FriendHealthInfoActivity health = Robolectric.buildActivity(FriendHealthInfoActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        RecyclerView days = health.findViewById(R.id.rv_health_info);
        AppHarness.waitFor(() -> days.getAdapter().getItemCount() > 0);
        page.findViewById(R.id.id_firend_top_tobe_add_cancel_layout).performClick();
        Robolectric.buildActivity(MedecineHistoryActivity.class, shadowOf(page).getNextStartedActivity()).setup();
        // The history screen stores what it loads in the local DAO under the friend's user id, so
        // a non-empty list for ann shows the shared reminder arrived.
        AppHarness.waitFor(() -> !MedicineHistoryDao.getInstance().listByUserId(ann).isEmpty());
    }

    @Test
    public void aFriendsHealthIsListedOnceAfterTheScreenResumes() {
        app.signIn("bob@example.com", "secret2");
        int ann = app.signIn("ann@example.com", "secret1");
        HealthRecord day = new HealthRecord();
        day.beginTime = DateUtils.getTodayBeginSeconds() - 86400;
        day.stepTotal = 8765;
        app.network.addRequest(new ServerRequest("uploadDayTotal", day.toUploadMap(), null));
        AppHarness.waitFor(() -> app.server.records("days").size() == 1);

        app.signIn("bob@example.com", "secret2");
        ActivityController<FriendHealthInfoActivity> health = Robolectric.buildActivity(FriendHealthInfoActivity.class,
                new Intent().putExtra("userid", ann)).setup();
        RecyclerView days = health.get().findViewById(R.id.rv_health_info);
        AppHarness.waitFor(() -> days.getAdapter().getItemCount() > 0);
        // Taken once the first load is shown; resuming must leave this count unchanged.
        int shown = days.getAdapter().getItemCount();
        health.pause().resume();
        app.call(l -> app.api.requestFriendHealth(ann, 0, 1, l)); // answered after any request the resume sent
        // Runs any adapter updates posted to the main thread before the count is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, days.getAdapter().getItemCount());
    }
}
