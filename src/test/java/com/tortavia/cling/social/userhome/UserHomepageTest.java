/*
 * Drives a user's homepage and profile card, in their newer and older screens, against the
 * harness's server. The follow tests sign in two accounts, and the later sign-in acts on the
 * earlier account's pages. The server's follows records then show who follows whom. The stats and
 * points tests upload a day's total of 4321 steps through the network queue and seed a 30-point
 * award, then check that these appear on the points and stats screens.
 */
package com.tortavia.cling.social.userhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ListView;

import app.model2.HealthRecord;
import app.net.ServerRequest;
import app.util.DateUtils;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.social.UserFollowAndFollowerListActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A user's homepage and profile card (jobs 6-8, 29): following them, their followers; my stats and points. */
@RunWith(RobolectricTestRunner.class)
public class UserHomepageTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void followingAUserFromTheirHomepageListsMeAmongTheirFollowers() {
        int ann = app.signIn("ann@example.com", "secret1");
        // The second sign-in is the current account, so the follow below is made by it, as the
        // userid check confirms.
        int bob = app.signIn("bob@example.com", "secret2");
        UserHomepageNewV2Activity home = Robolectric.buildActivity(UserHomepageNewV2Activity.class,
                new Intent().putExtra("userid", ann)).setup().get();
        // Starting with no follows and a visible button means that the click below is a fresh
        // follow.
        AppHarness.waitFor(() -> app.server.records("follows").isEmpty()
                && home.findViewById(R.id.actionButton_userHomepageNew).isShown());
        home.findViewById(R.id.actionButton_userHomepageNew).performClick();
        AppHarness.waitFor(() -> app.server.records("follows").size() == 1);
        Map<String, Object> follow = app.server.records("follows").get(0);
        assertEquals(bob, ((Number) follow.get("userid")).intValue());
        // userid is the follower and follow_userid is the account being followed.
        assertEquals(ann, ((Number) follow.get("follow_userid")).intValue());

        home.findViewById(R.id.followersEntry_userHomepageNew).performClick();
        // The followers list is built from the intent that the homepage started, so it receives
        // the same extras.
        Intent next = shadowOf(home).getNextStartedActivity();
        UserFollowAndFollowerListActivity followers = Robolectric.buildActivity(UserFollowAndFollowerListActivity.class, next).setup().get();
        ListView list = followers.findViewById(R.id.XList_ListView_personal_homepage_morestep);
        // The count must exceed the header and footer rows, which means at least one real follower
        // row is present.
        AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // The first data row sits just after the headers, and its item is the follower's map.
        Map row = (Map) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals(bob, ((Number) row.get("nUserid")).intValue());
        String rows = AppHarness.rowsText(list);
        assertTrue(rows, !rows.contains(row.get("nGender").toString())); // the gender is an icon, not its number
    }

    @Test
    public void followingFromAProfileCardTurnsItsButtonToUnfollow() {
        int ann = app.signIn("ann@example.com", "secret1");
        int bob = app.signIn("bob@example.com", "secret2");
        UserSocialProfileActivity card = Robolectric.buildActivity(UserSocialProfileActivity.class,
                new Intent().putExtra("userid", ann).putExtra("forcerefresh", true)).setup().get();
        Button follow = card.findViewById(R.id.user_social_add_friend_button);
        String followLabel = card.getString(R.string.follow_label);
        // Waiting for the follow label first ensures that the click hits the button in its follow
        // state.
        AppHarness.waitFor(() -> followLabel.equals(follow.getText().toString()));
        follow.performClick();

        // After the click, the label switches to unfollow once the server has recorded the follow.
        AppHarness.waitFor(() -> card.getString(R.string.unfollow_label).equals(follow.getText().toString()));
        assertEquals(bob, ((Number) app.server.records("follows").get(0).get("userid")).intValue());
    }

    @Test
    public void myStatsAndPointsOpenFromMyHomepage() {
        int ann = app.signIn("ann@example.com", "secret1");
        HealthRecord today = new HealthRecord();
        today.beginTime = DateUtils.getTodayBeginSeconds();
        today.stepTotal = 4321;
        // The day total goes through the app's request queue, so it is uploaded the way the app
        // itself sends it.
        app.network.addRequest(new ServerRequest("uploadDayTotal", today.toUploadMap(), null));
        AppHarness.waitFor(() -> app.server.records("days").size() == 1);
        // The award is stamped with the current time, and it is the only points record.
        app.server.seed("points", Map.of("userid", ann, "point", 30, "time", DateUtils.getNowSeconds()));
        UserHomepageNewV2Activity home = Robolectric.buildActivity(UserHomepageNewV2Activity.class,
                new Intent().putExtra("userid", ann)).setup().get();
        TextView birthday = home.findViewById(R.id.birthdayText_userHomepageNew);
        // A non-empty birthday text signals that the homepage has loaded before its entries are
        // clicked.
        AppHarness.waitFor(() -> birthday.getText().length() > 0);

        home.findViewById(R.id.pointsEntry_userHomepageNew).performClick();
        Points201605Activity points = Robolectric.buildActivity(Points201605Activity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The account was created during this test, so its signup date is today, formatted as
        // yyyy/MM/dd.
        String signedUp = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
        assertTrue(((TextView) points.findViewById(R.id.tv_signup_date)).getText().toString().contains(signedUp));
        assertTrue(((TextView) points.findViewById(R.id.pointsCountTv)).getText().toString().startsWith("30 c")); // the awards' sum
        home.findViewById(R.id.healthInfoEntry_userHomepageNew).performClick();
        HealthInfo201605Activity stats = Robolectric.buildActivity(HealthInfo201605Activity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView days = stats.findViewById(R.id.userStatsListView);
        // The list shows the 4321 steps with grouping, as "4,321".
        AppHarness.waitFor(() -> days.getAdapter() != null && AppHarness.rowsText(days).contains("4,321"));
    }

    @Test
    public void theOlderScreensShowTodaysTotalAndThePointsAwarded() {
        int ann = app.signIn("ann@example.com", "secret1");
        HealthRecord today = new HealthRecord();
        today.beginTime = DateUtils.getTodayBeginSeconds();
        today.stepTotal = 4321;
        app.network.addRequest(new ServerRequest("uploadDayTotal", today.toUploadMap(), null));
        Map<String, Object> award = new HashMap<>();
        award.put("userid", ann);
        award.put("point", 30);
        award.put("desc", "seven-day streak");
        award.put("time", DateUtils.getNowSeconds());
        app.server.seed("points", award);
        AppHarness.waitFor(() -> app.server.records("days").size() == 1);

        HealthInfoActivity stats = Robolectric.buildActivity(HealthInfoActivity.class, new Intent().putExtra("userid", ann)).setup().get();
        TextView steps = stats.findViewById(R.id.stepValue);
        // Commas are stripped so the check holds whether or not the value is grouped.
        AppHarness.waitFor(() -> steps.getText().toString().replace(",", "").contains("4321"));
        PointsActivity points = Robolectric.buildActivity(PointsActivity.class, new Intent().putExtra("pointuser", ann)).setup().get();
        ListView list = points.findViewById(R.id.activity_content_list);
        // The award appears in the list by its desc text.
        AppHarness.waitFor(() -> list.getAdapter() != null && AppHarness.rowsText(list).contains("seven-day streak"));
    }
}
