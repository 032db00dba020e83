package com.tortavia.cling.social.userhome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import app.util.DeviceState;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.social.UserFollowAndFollowerListActivity;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A user's homepage (jobs 6, 7): following them from it, and their list of followers. */
@RunWith(RobolectricTestRunner.class)
public class UserHomepageTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void followingAUserFromTheirHomepageListsMeAmongTheirFollowers() {
        int ann = app.signIn("ann@example.com", "secret1");
        int bob = app.signIn("bob@example.com", "secret2");
        DeviceState.getInstance().networkService = app.network;
        UserHomepageNewV2Activity home = Robolectric.buildActivity(UserHomepageNewV2Activity.class,
                new Intent().putExtra("userid", ann)).setup().get();
        AppHarness.waitFor(() -> app.server.records("follows").isEmpty()
                && home.findViewById(R.id.actionButton_userHomepageNew).isShown());
        home.findViewById(R.id.actionButton_userHomepageNew).performClick();
        AppHarness.waitFor(() -> app.server.records("follows").size() == 1);
        Map<String, Object> follow = app.server.records("follows").get(0);
        assertEquals(bob, ((Number) follow.get("userid")).intValue());
        assertEquals(ann, ((Number) follow.get("follow_userid")).intValue());

        home.findViewById(R.id.followersEntry_userHomepageNew).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        UserFollowAndFollowerListActivity followers = Robolectric.buildActivity(UserFollowAndFollowerListActivity.class, next).setup().get();
        ListView list = followers.findViewById(R.id.XList_ListView_personal_homepage_morestep);
        AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        Map row = (Map) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals(bob, ((Number) row.get("nUserid")).intValue());
    }
}
