/*
 * Shows another account's post in the community feed and acts on it. A post by Ann is seeded, Bob
 * signs in and opens the feed, then taps two controls on the post's row. The first tap must add a
 * "collections" record owned by Bob, and the second must add a "follows" record pointing at Ann.
 */
package com.tortavia.cling.social.tip;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The community feed (jobs 13, 14): another account's post is shown, collected, and its author followed. */
@RunWith(RobolectricTestRunner.class)
public class CommunityNewActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * Finds the first row whose tv_content matches the text exactly, building each row fresh from
     * the adapter. It throws AssertionError naming the text when no row matches, and it is called
     * again after the first click to get a current row.
     */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (v.findViewById(R.id.tv_content) != null && text.contentEquals(((android.widget.TextView) v.findViewById(R.id.tv_content)).getText())) {
                return v;
            }
        }
        throw new AssertionError("not shown: " + text);
    }

    @Test
    public void aPostInTheFeedIsCollectedAndItsAuthorFollowed() {
        int ann = app.signIn("ann@example.com", "secret1");
        Map<String, Object> post = new HashMap<>();
        post.put("userid", ann);
        post.put("content", "hill repeats today");
        post.put("time", System.currentTimeMillis() / 1000);
        app.server.seed("articles", post);
        // The post's author is Ann, but Bob is the one viewing the feed, so the collect and follow
        // are made by an account other than the author.
        int bob = app.signIn("bob@example.com", "secret2");

        CommunityNewActivity feed = Robolectric.buildActivity(CommunityNewActivity.class, new Intent()).setup().get();
        ListView list = feed.findViewById(R.id.xlv_community);
        AppHarness.waitFor(() -> list.getAdapter() != null && AppHarness.rowsText(list).contains("hill repeats today"));

        // Going by the records checked below, tapping container_follow must add a collection and
        // tapping tv_remove must add a follow.
        row(list, "hill repeats today").findViewById(R.id.container_follow).performClick();
        AppHarness.waitFor(() -> app.server.records("collections").size() == 1);
        row(list, "hill repeats today").findViewById(R.id.tv_remove).performClick();
        AppHarness.waitFor(() -> app.server.records("follows").size() == 1);
        // The follow must target the post's author, and the collection must belong to the viewer.
        assertEquals(ann, ((Number) app.server.records("follows").get(0).get("follow_userid")).intValue());
        assertEquals(bob, ((Number) app.server.records("collections").get(0).get("userid")).intValue());
    }
}
