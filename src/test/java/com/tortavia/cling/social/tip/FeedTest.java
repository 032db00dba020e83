/*
 * Robolectric tests of the feed. One account writes a post through PostActivity, and the test
 * reads the resulting article record from the harness server. A second account then signs in and
 * opens either the post's page, by tipid, or the author's post list, by userid. A like and a
 * comment are made through the row's buttons and dialogs. They are checked as new server records:
 * a praises record for the like, and a second articles record whose replytoid points at the post.
 */
package com.tortavia.cling.social.tip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.util.FileConstants;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.social.PostActivity;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The feed (jobs 14-16, 18): a post by one account is read, liked and commented on by another, and listed among the author's posts. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** The row of the only post on a post's page. */
    private static View postRow(ListView list) {
        // Passing a null convertView makes getView build a fresh row for each position. The first
        // row that holds a like button is taken as the post; comment and header rows lack one.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.btn_like) != null) {
                return row;
            }
        }
        // Fails the calling test when no row has a like button.
        throw new AssertionError("no post shown");
    }

    @Test
    public void aPostIsReadLikedAndCommentedByAnotherAccount() {
        int ann = app.signIn("ann@example.com", "secret1");
        PostActivity post = Robolectric.buildActivity(PostActivity.class, new Intent()).setup().get();
        ((EditText) post.findViewById(R.id.post_activity_body_input)).setText("morning run done");
        post.findViewById(R.id.navRightText).performClick();
        // The post screen finishes only once its upload is done, so waiting on it orders the
        // server read below.
        AppHarness.waitFor(() -> post.isFinishing());
        Map<String, Object> article = app.server.records("articles").get(0);
        assertEquals("morning run done", article.get("content"));
        // The author is stored on the article as userid.
        assertEquals(ann, ((Number) article.get("userid")).intValue());

        app.signIn("bob@example.com", "secret2");
        int id = ((Number) article.get("id")).intValue();
        TipActivity tip = Robolectric.buildActivity(TipActivity.class,
                new Intent().putExtra("tipid", id)).setup().get();
        ListView list = tip.findViewById(R.id.ListView);
        AppHarness.waitFor(() -> list.getAdapter() != null && AppHarness.rowsText(list).contains("morning run done"));

        // postRow is called again before each tap because getView builds new row views every time.
        postRow(list).findViewById(R.id.btn_like).performClick();
        Dialog progress = ShadowDialog.getLatestDialog(); // shown until the post comes back with the like
        // Waiting for both the praise record and the closed progress dialog makes sure the post is
        // back before the comment button is tapped.
        AppHarness.waitFor(() -> app.server.records("praises").size() == 1 && !progress.isShowing());

        postRow(list).findViewById(R.id.btn_comment).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("nice one");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> app.server.records("articles").size() == 2);
        Map<String, Object> comment = app.server.records("articles").get(1);
        assertEquals("nice one", comment.get("content"));
        // The comment is stored as another article that points back to the post through replytoid.
        assertEquals(id, ((Number) comment.get("replytoid")).intValue());
    }

    @Test
    public void anotherAccountsPostsAreListedOnTheirPostList() {
        int ann = app.signIn("ann@example.com", "secret1");
        PostActivity post = Robolectric.buildActivity(PostActivity.class, new Intent()).setup().get();
        ((EditText) post.findViewById(R.id.post_activity_body_input)).setText("hill repeats");
        post.findViewById(R.id.navRightText).performClick();
        AppHarness.waitFor(() -> post.isFinishing());

        app.signIn("bob@example.com", "secret2");
        SocialTipListActivity posts = Robolectric.buildActivity(SocialTipListActivity.class,
                new Intent().putExtra("userid", ann)).setup().get();
        ListView list = posts.findViewById(R.id.lv_social_tip_list);
        AppHarness.waitFor(() -> list.getAdapter() != null && AppHarness.rowsText(list).contains("hill repeats"));
    }

    @Test
    public void postingFromAGroupsPostListOpensOnlyThePostScreen() {
        app.signIn("ann@example.com", "secret1");
        SocialTipListActivity posts = Robolectric.buildActivity(SocialTipListActivity.class, new Intent()
                .putExtra(FileConstants.socialTipViewTypeKey, 2).putExtra("social_group_id", 7)).setup().get();
        posts.findViewById(R.id.navRightImage).performClick();
        assertEquals(PostActivity.class.getName(), shadowOf(posts).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so a second null call shows that
        // exactly one screen was started.
        assertNull(shadowOf(posts).getNextStartedActivity());
    }
}
