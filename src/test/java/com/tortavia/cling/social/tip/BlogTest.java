/*
 * Seeds a blog with a nested author into the fake server and follows it through the app. The blog
 * must show in the list and clicking it must open the detail with the seeded id. The detail rows
 * must show the blog's content, and a comment entered through the comment dialog must be stored as
 * an "articles" record linked back to the blog.
 */
package com.tortavia.cling.social.tip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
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

/** The blog (job 22): the list, an article read from it, and a comment on it. */
@RunWith(RobolectricTestRunner.class)
public class BlogTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void anArticleIsListedReadAndCommented() {
        Map<String, Object> author = new HashMap<>();
        author.put("nickname", "Coach");
        Map<String, Object> blog = new HashMap<>();
        blog.put("title", "Stretch first");
        blog.put("content", "Five minutes before every run.");
        blog.put("author", author);
        // seed returns the stored record, and its id is what the list click must pass on as the
        // "id" extra.
        int id = ((Number) app.server.seed("blogs", blog).get("id")).intValue();
        app.signIn("ann@example.com", "secret1");

        BlogListActivity blogs = Robolectric.buildActivity(BlogListActivity.class, new Intent()).setup().get();
        ListView list = blogs.findViewById(R.id.activity_content_list);
        AppHarness.waitFor(() -> list.getAdapter() != null && AppHarness.rowsText(list).contains("Stretch first"));
        // Adapter position 1 is clicked with no row view; the assertion below requires that this
        // position opens the seeded blog.
        list.performItemClick(null, 1, 0);
        Intent open = shadowOf(blogs).getNextStartedActivity();
        assertEquals(id, open.getIntExtra("id", 0));

        BlogDetailsActivity detail = Robolectric.buildActivity(BlogDetailsActivity.class, open).setup().get();
        ListView rows = detail.findViewById(R.id.xlist);
        AppHarness.waitFor(() -> rows.getAdapter() != null && AppHarness.rowsText(rows).contains("Five minutes before every run."));
        View row = null;
        // The loop stops only when a row holding btn_comment is found, building each row fresh
        // from the adapter.
        for (int i = 0; row == null; i++) {
            View v = rows.getAdapter().getView(i, null, rows);
            row = v.findViewById(R.id.btn_comment) != null ? v : null;
        }
        row.findViewById(R.id.btn_comment).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("will do");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> app.server.records("articles").size() == 1);
        // The comment is stored as an article whose "blogid" is the seeded blog's id.
        assertEquals(id, ((Number) app.server.records("articles").get(0).get("blogid")).intValue());
    }
}
