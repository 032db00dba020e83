/*
 * Robolectric tests drive the friends leaderboard against the harness server. Each test signs in
 * two accounts, has the current one follow the other, and waits for the follow record on the
 * server before building FriendActivity. The account signed in last is the one the screen shows as
 * "me", so sign-in order matters. Data rows are counted as the adapter count minus header and
 * footer views, because the ListView wraps its adapter with those extra views.
 */
package com.tortavia.cling.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.model.SleepRank;
import app.net.ServerRequest;
import app.util.DateUtils;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The friends leaderboard (job 12): me and whom I follow are ranked, my place is shown, and a period option shows its totals. */
@RunWith(RobolectricTestRunner.class)
public class FriendActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void iAndWhomIFollowAreRanked() {
        // Ann's id is kept so that Bob can follow her once he is the current account. With a null
        // listener, the wait on the follows record is the only sign that the follow is done.
        int ann = app.signIn("ann@example.com", "secret1");
        app.signIn("bob@example.com", "secret2");
        app.api.followUser(ann, null);
        AppHarness.waitFor(() -> app.server.records("follows").size() == 1);
        // Rounds the current time down to a whole minute by dividing seconds by 60 and multiplying
        // back, so 125 becomes 120. The 1200 walk steps then show as "1,200" in the year totals
        // below.
        Map<String, Object> minute = Map.of("u", DateUtils.getNowSeconds() / 60 * 60, "ws", 1200); // Bob walks this minute
        app.call(l -> app.network.addRequest(new ServerRequest("uploadMinuterData", Map.of("timedata", Map.of("activityminutedata", List.of(minute))), l)));

        FriendActivity ranks = Robolectric.buildActivity(FriendActivity.class, new Intent()).setup().get();
        ListView list = ranks.findViewById(R.id.friendListView);
        TextView myPlace = ranks.findViewById(R.id.add_friend_title);
        // The place label fills only after the ranks load, so its text must be non-empty before it
        // is matched. With just two accounts the place can only be 1 or 2.
        AppHarness.waitFor(() -> myPlace.getText().length() > 0);
        assertTrue(myPlace.getText().toString().matches("[12]"));
        // Two data rows are expected: the signed-in account and the one it follows.
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        ((EditText) ranks.findViewById(R.id.search_input)).onEditorAction(EditorInfo.IME_ACTION_SEARCH); // an empty search
        // An empty search has to leave both loaded rows in place, neither clearing nor filtering
        // them.
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        ranks.findViewById(R.id.option_nearby).performClick(); // the year: the loaded rows are re-sorted by their year totals
        // Only the year totals are checked, by waiting until a row shows Bob's 1,200 uploaded
        // steps.
        AppHarness.waitFor(() -> AppHarness.rowsText(list).contains("1,200"));
    }

    @Test
    public void theMeMarkIsOnMyOwnRowOnly() {
        int ann = app.signIn("ann@example.com", "secret1");
        int bob = app.signIn("bob@example.com", "secret2");
        app.api.followUser(ann, null);
        AppHarness.waitFor(() -> app.server.records("follows").size() == 1);

        FriendActivity ranks = Robolectric.buildActivity(FriendActivity.class, new Intent()).setup().get();
        ListView list = ranks.findViewById(R.id.friendListView);
        AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
        for (int p = list.getHeaderViewsCount(); p < list.getAdapter().getCount() - list.getFooterViewsCount(); p++) {
            SleepRank rank = (SleepRank) list.getAdapter().getItem(p);
            View mark = list.getAdapter().getView(p, null, list).findViewById(R.id.image_rank_item_me);
            assertEquals(rank.nickname, rank.userId == bob ? View.VISIBLE : View.GONE, mark.getVisibility());
        }
    }
}
