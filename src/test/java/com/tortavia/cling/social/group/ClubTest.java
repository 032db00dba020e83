/*
 * Robolectric tests of the health-club screens, all run against the AppHarness server. A club is
 * made either through the UI, where the goal screen feeds back into the create screen, or directly
 * with app.api.createGroup. The test then waits for app.server.records("groups") and opens the
 * screen under test with the club's server id as an intent extra. Whoever is signed in when an
 * activity is built is the account that screen acts for, so tests switch accounts with signIn
 * between steps. Screens load asynchronously, so checks go through AppHarness.waitFor on shown
 * text or row counts.
 */
package com.tortavia.cling.social.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import app.model.FriendListData;
import app.model2.UserProfile;
import app.social.SocialGroupTable;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import cling.db.DatabaseHelper;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.HealthClubGroupMembersView;
import com.tortavia.cling.baseview.SocialAtSomeOneView;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.clingsdk.model.MinuteData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Health clubs (jobs 24-26): the step goal of a new club, my clubs, a club's brief and rank, quitting one. */
@RunWith(RobolectricTestRunner.class)
public class ClubTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void theStepGoalSetForANewClubIsShownBackOnIt() {
        app.signIn("ann@example.com", "secret1");
        ActivityController<NewHealthClubGroupActivity> create = Robolectric.buildActivity(NewHealthClubGroupActivity.class, new Intent()).setup();
        create.get().findViewById(R.id.layout_goal).performClick();
        // Under Robolectric the click only records the intent. It is checked here and then used to
        // build the goal screen by hand, so the screen receives the same extras.
        Intent next = shadowOf(create.get()).getNextStartedActivity();
        assertEquals(HealthClubGroupGoalActivity.class.getName(), next.getComponent().getClassName());

        HealthClubGroupGoalActivity goal = Robolectric.buildActivity(HealthClubGroupGoalActivity.class, next).setup().get();
        ((EditText) goal.findViewById(R.id.group_goal_steps)).setText("9000");
        TimePicker time = goal.findViewById(R.id.group_goal_time);
        // Hour 20 and minute 30 should come back as "20:30" on the create screen.
        time.setHour(20);
        time.setMinute(30);
        // With steps filled in, saving finishes the goal screen. The next test shows that it stays
        // open when the steps are empty.
        goal.findViewById(R.id.navRightText).performClick();
        assertTrue(goal.isFinishing());

        // Pausing and resuming the create screen runs its resume path. The goal saved on the other
        // screen is expected to appear only after that.
        create.pause().resume();
        assertTrue(((TextView) create.get().findViewById(R.id.txt_count)).getText().toString().contains("9000"));
        assertTrue(((TextView) create.get().findViewById(R.id.txt_subtitle)).getText().toString().contains("20:30"));

        create.get().findViewById(R.id.layout_category).performClick(); // required to create a club
        // The category picker is a PopupWindow, read from the application's shadow as the latest
        // one shown. Confirming without scrolling selects the first entry of group_category.
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        picker.getContentView().findViewById(R.id.pickview_confirm).performClick();
        assertEquals(create.get().getResources().getStringArray(R.array.group_category)[0],
                ((TextView) create.get().findViewById(R.id.txt_category)).getText().toString());
    }

    @Test
    public void aGoalWithoutStepsIsNotKept() {
        app.signIn("ann@example.com", "secret1");
        // Group id 4 is passed so that the shared-preferences lookup below reads the goal for the
        // same group.
        HealthClubGroupGoalActivity goal = Robolectric.buildActivity(HealthClubGroupGoalActivity.class,
                new Intent().putExtra("social_group_id", 4)).setup().get();
        goal.findViewById(R.id.navRightText).performClick();
        // A failed save keeps the screen open and stores nothing: the goal for group 4 still reads
        // 0, and a toast asks for steps.
        assertTrue(!goal.isFinishing());
        assertEquals(0, ClingSharedPreferenceUtil.getInstance().getGroupStepGoal(4));
        assertEquals(goal.getString(R.string.prompt_goal_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myClubsAreListedAndKeptAndABriefIsShown() {
        app.signIn("ann@example.com", "secret1");
        FriendListData club = new FriendListData();
        club.groupName = "Runners";
        club.notice = "we run";
        club.tag = "run";
        // Going through the API skips the create screen, so the goal is set on the data here and
        // then checked on the server record.
        club.stepGoal = 12000; // the goal the create screen insists on
        app.api.createGroup(club, null);
        AppHarness.waitFor(() -> !app.server.records("groups").isEmpty());
        assertEquals(12000, ((Number) app.server.records("groups").get(0).get("step_goal")).intValue());
        // The server-assigned id is used for the local table lookup and the brief screen.
        int id = ((Number) app.server.records("groups").get(0).get("id")).intValue();

        HealthClubMainActivity main = Robolectric.buildActivity(HealthClubMainActivity.class, new Intent()).setup().get();
        ListView list = main.findViewById(R.id.activity_social_lv);
        AppHarness.waitFor(() -> list.getAdapter() != null && AppHarness.rowsText(list).contains("Runners"));
        // Once the club list has loaded, the club is also in the local SocialGroupTable, with its
        // name kept as article.title.
        assertEquals("Runners", SocialGroupTable.getInstance().getGroupById(id).article.title);

        HealthClubBriefActivity brief = Robolectric.buildActivity(HealthClubBriefActivity.class,
                new Intent().putExtra("social_group_id", id)).setup().get();
        AppHarness.waitFor(() -> AppHarness.shownText(brief.getWindow().getDecorView()).contains("Runners"));
    }

    @Test
    public void theClubRankListsTodaysStepsMostFirst() {
        // The expected order 9100, 6600, 4200 differs from the upload order, so the rank screen
        // has to sort by steps.
        int[] steps = {4200, 9100, 6600};
        FriendListData club = new FriendListData();
        club.groupName = "Pacers";
        club.members = new ArrayList<>();
        for (int i = 0; i < steps.length; i++) {
            UserProfile member = new UserProfile();
            // signIn returns the account id, which goes into status; the member check in
            // aMemberQuitsAClub shows that createGroup sends members by this field.
            member.status = app.signIn("m" + i + "@example.com", "secret" + i);
            club.members.add(member);
            MinuteData minute = new MinuteData(); // walked today, synced from the band and uploaded
            // Member i's minute lies i minutes after the start of today (member 2 at +120 s), so
            // every upload counts toward today.
            minute.minuteTimestamp = DateUtils.getTodayBeginSeconds() + i * 60;
            minute.walkSteps = steps[i];
            // The minute is saved to the local database as if synced from the band. It is uploaded
            // while that member is signed in, so the server credits it to that member.
            DatabaseHelper.getInstance().saveMinuteDataRaw(new ArrayList<>(List.of(minute)));
            app.network.doMinuteDatasUpload();
        }
        // m0, already one of the members, signs in again and creates the club.
        app.signIn("m0@example.com", "secret0");
        app.api.createGroup(club, null);
        AppHarness.waitFor(() -> !app.server.records("groups").isEmpty());
        // Loading the club list stores the club locally, as the previous test checks, before the
        // brief opens it by id.
        ListView clubs = Robolectric.buildActivity(HealthClubMainActivity.class, new Intent()).setup().get().findViewById(R.id.activity_social_lv);
        AppHarness.waitFor(() -> clubs.getAdapter() != null && AppHarness.rowsText(clubs).contains("Pacers"));

        HealthClubBriefActivity brief = Robolectric.buildActivity(HealthClubBriefActivity.class,
                new Intent().putExtra("social_group_id", ((Number) app.server.records("groups").get(0).get("id")).intValue())).setup().get();
        AppHarness.waitFor(() -> AppHarness.shownText(brief.getWindow().getDecorView()).contains("Pacers"));
        brief.findViewById(R.id.layout_day_best).performClick();
        // The day-best row starts the statistics screen through an intent, which is taken from the
        // shadow and built.
        GroupStatisticsActivity stats = Robolectric.buildActivity(GroupStatisticsActivity.class, shadowOf(brief).getNextStartedActivity()).setup().get();
        ListView rank = stats.findViewById(R.id.pull_refresh_list_rank);
        AppHarness.waitFor(() -> rank.getAdapter() != null && AppHarness.rowsText(rank).contains("4,200"));
        // Commas are stripped so "9,100" matches as 9100, and (?s) lets the dot cross the line
        // breaks between rows.
        String rows = AppHarness.rowsText(rank).replace(",", "");
        assertTrue(rows, rows.matches("(?s).*9100.*6600.*4200.*")); // today's steps, the most first
    }

    @Test
    public void oneTapOnInviteOpensMyFriendsToPickFrom() {
        int bob = app.signIn("bob@example.com", "secret2");
        int ann = app.signIn("ann@example.com", "secret1");
        // Each follow is made while the follower is signed in, so the two accounts end up
        // following each other.
        app.call(l -> app.api.followUser(bob, l));
        app.signIn("bob@example.com", "secret2");
        app.call(l -> app.api.followUser(ann, l)); // friends both ways
        app.signIn("ann@example.com", "secret1");
        FriendListData club = new FriendListData();
        club.groupName = "Runners";
        app.api.createGroup(club, null);
        AppHarness.waitFor(() -> !app.server.records("groups").isEmpty());
        HealthClubGroupDetailsActivity details = Robolectric.buildActivity(HealthClubGroupDetailsActivity.class, new Intent()
                .putExtra(HealthClubGroupDetailsActivity.BUNDLE_KEY_GROUP_DETAIL_GROUP_ID, ((Number) app.server.records("groups").get(0).get("id")).intValue())).setup().get();
        // The delete-group button text shows once the details have loaded for the owner; the
        // invite is tapped only after that.
        AppHarness.waitFor(() -> AppHarness.shownText(details.getWindow().getDecorView()).contains(details.getString(R.string.delete_group_button)));

        details.findViewById(R.id.inviteLayout).performClick();
        ViewGroup content = details.findViewById(android.R.id.content);
        // The invite adds a SocialAtSomeOneView as the last child of the content view. Both its
        // type and its visibility are checked.
        AppHarness.waitFor(() -> content.getChildAt(content.getChildCount() - 1) instanceof SocialAtSomeOneView
                && content.getChildAt(content.getChildCount() - 1).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aRefreshShowsAMemberWhoJoinedSince() {
        int bob = app.signIn("bob@example.com", "secret2");
        int cy = app.signIn("cy@example.com", "secret3");
        // Ann, signed in last, creates the club with Bob as a member, so the member list starts
        // with two rows: Ann and Bob.
        app.signIn("ann@example.com", "secret1");
        FriendListData club = new FriendListData();
        club.groupName = "Runners";
        club.members = new ArrayList<>();
        UserProfile member = new UserProfile();
        member.status = bob;
        club.members.add(member);
        app.api.createGroup(club, null);
        AppHarness.waitFor(() -> !app.server.records("groups").isEmpty());
        int id = ((Number) app.server.records("groups").get(0).get("id")).intValue();
        HealthClubGroupMemberActivity members = Robolectric.buildActivity(HealthClubGroupMemberActivity.class, new Intent()
                .putExtra(HealthClubGroupMemberActivity.BUNDLE_KEY_GROUP_MEMBER_GROUP_ID, id)).setup().get();
        ListView list = ((HealthClubGroupMembersView) members.findViewById(R.id.groupMembersView)).getRefreshView();
        AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);

        // Cy is added on the server behind the screen's back, then onRefresh is called directly,
        // as a pull-down would.
        app.call(l -> app.api.inviteGroupFriends(id, new ArrayList<>(List.of(cy)), l));
        members.onRefresh(); // pulled down: a row more than the list was set up with, laid out again
        // Three data rows are expected. A child count at least equal to the adapter count shows
        // that every row has been laid out again.
        AppHarness.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 3
                && list.getChildCount() >= list.getAdapter().getCount());
    }

    @Test
    public void aMemberQuitsAClub() {
        int bob = app.signIn("bob@example.com", "secret2");
        app.signIn("ann@example.com", "secret1");
        FriendListData club = new FriendListData();
        club.groupName = "Runners";
        club.members = new ArrayList<>();
        UserProfile member = new UserProfile();
        member.status = bob;
        club.members.add(member);
        app.api.createGroup(club, null);
        AppHarness.waitFor(() -> !app.server.records("groups").isEmpty());
        Map<String, Object> group = app.server.records("groups").get(0);
        // Before quitting, Bob is listed among the members of the server record.
        assertTrue(((List<?>) group.get("members")).stream().anyMatch(m -> ((Number) m).intValue() == bob));
        HealthClubGroupDetailsActivity mine = Robolectric.buildActivity(HealthClubGroupDetailsActivity.class, new Intent()
                .putExtra(HealthClubGroupDetailsActivity.BUNDLE_KEY_GROUP_DETAIL_GROUP_ID, ((Number) group.get("id")).intValue())).setup().get();
        // As owner, Ann is shown the delete button; Bob, signed in below, is expected to see the
        // quit button instead.
        AppHarness.waitFor(() -> AppHarness.shownText(mine.getWindow().getDecorView()).contains(mine.getString(R.string.delete_group_button))); // the owner's
        app.signIn("bob@example.com", "secret2");

        HealthClubGroupDetailsActivity details = Robolectric.buildActivity(HealthClubGroupDetailsActivity.class, new Intent()
                .putExtra(HealthClubGroupDetailsActivity.BUNDLE_KEY_GROUP_DETAIL_GROUP_ID, ((Number) group.get("id")).intValue())).setup().get();
        AppHarness.waitFor(() -> AppHarness.shownText(details.getWindow().getDecorView()).contains(details.getString(R.string.quit_group_button)));
        // Quitting asks for confirmation in an AlertDialog, and the positive button confirms it.
        details.findViewById(R.id.quitButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until Bob no longer appears among the members of the group record read earlier.
        AppHarness.waitFor(() -> ((List<?>) group.get("members")).stream().noneMatch(m -> ((Number) m).intValue() == bob));
    }
}
