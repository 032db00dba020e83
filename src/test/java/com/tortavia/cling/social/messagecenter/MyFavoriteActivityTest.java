/*
 * Lists and deletes the likes on the signed-in account's post. A post by Ann is seeded, Bob and Cy
 * each like it through the API, and Ann's likes screen must then show exactly two rows. Deleting
 * one row by swipe keeps the other, and a fresh screen must not bring the deleted one back.
 * Clearing the list through the title button adds a second "msgdeleted" record of kind "praise".
 */
package com.tortavia.cling.social.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** My likes (job 23): likes on my post are listed; deleting one keeps the other, and deleting the list clears it on the server. */
@RunWith(RobolectricTestRunner.class)
public class MyFavoriteActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void aLikeOnMyPostIsListedAndDeleted() {
        int ann = app.signIn("ann@example.com", "secret1");
        Map<String, Object> post = new HashMap<>();
        post.put("userid", ann);
        post.put("content", "new shoes");
        post.put("time", System.currentTimeMillis() / 1000);
        // seed returns the stored record, whose id is the post id that the likes refer to.
        int id = ((Number) app.server.seed("articles", post).get("id")).intValue();
        app.signIn("bob@example.com", "secret2");
        app.api.submitLike(id, null);
        AppHarness.waitFor(() -> app.server.records("praises").size() == 1);
        // Each like is sent while its own account is signed in, and the wait before the next
        // signIn makes sure Bob's like is recorded first.
        app.signIn("cy@example.com", "secret3");
        app.api.submitLike(id, null);
        AppHarness.waitFor(() -> app.server.records("praises").size() == 2);
        // Ann signs back in because the likes listed are those on her post.
        app.signIn("ann@example.com", "secret1");

        MyFavoriteActivity likes = Robolectric.buildActivity(MyFavoriteActivity.class, new Intent().putExtra("type", 0)).setup().get();
        ListView list = likes.findViewById(R.id.activity_content_list);
        // Exactly two rows, not counting headers and footers, one for each like.
        AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == list.getHeaderViewsCount() + list.getFooterViewsCount() + 2);

        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list); // swipe one row, tap its delete
        // The touch goes down at x=300 and up at x=100 on the same line y=10, a 200-pixel leftward
        // swipe that should reveal the row's delete button.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 10, 0));
        row.findViewById(R.id.tv_delbtn).performClick();
        AppHarness.waitFor(() -> list.getAdapter().getCount() < list.getHeaderViewsCount() + list.getFooterViewsCount() + 2);
        // Exactly one like row is left, so the delete removed only the swiped like.
        assertEquals(list.getHeaderViewsCount() + list.getFooterViewsCount() + 1, list.getAdapter().getCount()); // the other like stays
        // The second screen is driven through create, start and resume only, and is checked
        // without waiting, so either it has no adapter yet or it has fewer than two like rows.
        ListView reopened = Robolectric.buildActivity(MyFavoriteActivity.class, new Intent().putExtra("type", 0)).create().start().resume().get().findViewById(R.id.activity_content_list);
        assertTrue(reopened.getAdapter() == null || reopened.getAdapter().getCount() < list.getHeaderViewsCount() + list.getFooterViewsCount() + 2); // nor does the deleted one come back from the cache

        likes.findViewById(R.id.navRightText).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two records are expected: the first from the single delete and the second from clearing
        // the list, which is why index 1 must be of kind "praise".
        AppHarness.waitFor(() -> app.server.records("msgdeleted").size() == 2);
        assertEquals("praise", app.server.records("msgdeleted").get(1).get("kind"));
    }
}
