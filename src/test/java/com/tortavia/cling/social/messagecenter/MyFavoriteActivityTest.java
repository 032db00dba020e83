package com.tortavia.cling.social.messagecenter;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

/** My likes (job 23): a like on my post is listed, and deleting the list clears it on the server. */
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
        int id = ((Number) app.server.seed("articles", post).get("id")).intValue();
        app.signIn("bob@example.com", "secret2");
        app.api.submitLike(id, null);
        AppHarness.waitFor(() -> app.server.records("praises").size() == 1);
        app.signIn("ann@example.com", "secret1");

        MyFavoriteActivity likes = Robolectric.buildActivity(MyFavoriteActivity.class, new Intent().putExtra("type", 0)).setup().get();
        ListView list = likes.findViewById(R.id.activity_content_list);
        AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());

        likes.findViewById(R.id.navRightText).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> app.server.records("msgdeleted").size() == 1);
        assertEquals("praise", app.server.records("msgdeleted").get(0).get("kind"));
    }
}
