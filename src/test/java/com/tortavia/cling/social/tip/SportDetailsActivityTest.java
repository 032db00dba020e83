/*
 * Seeds two sports events with different supertypes, so that a topic screen can be checked to list
 * only its own events. A post is then made for one event, and that post is checked on the event's
 * detail page. The server-side seed returns each stored record with its id, which ties the post
 * and the page to the event.
 */
package com.tortavia.cling.social.tip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.social.PostActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sports events (jobs 16, 17): a post made for an event is listed on the event's page. */
@RunWith(RobolectricTestRunner.class)
public class SportDetailsActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void aPostForAnEventIsShownOnItsPage() {
        // This event has supertype 1, which matches the topic_act opened below.
        Map<String, Object> event = new HashMap<>();
        event.put("name", "Spring 10k");
        event.put("supertype", 1);
        event.put("type", "new");
        // seed returns the stored record, and its id is used as the superid on the post and the
        // page.
        int id = ((Number) app.server.seed("supers", event).get("id")).intValue();
        // Only this event carries a count of 37, so the string "37 members" can come only from
        // this supertype-0 event.
        app.server.seed("supers", Map.of("name", "Harbour swim", "supertype", 0, "type", "new", "count", 37)); // the other topic's
        app.signIn("ann@example.com", "secret1");
        SportsActivity topic = Robolectric.buildActivity(SportsActivity.class, new Intent().putExtra("topic_act", 1)).setup().get();
        ListView events = topic.findViewById(R.id.ActivityList);
        // The wait for "members" confirms that event rows have been drawn before the absence check
        // on the next line.
        AppHarness.waitFor(() -> events.getAdapter() != null && AppHarness.rowsText(events).contains("members"));
        assertFalse(AppHarness.rowsText(events).contains("37 members")); // a topic lists its own events only

        // PostOriginType 2, with superid and supertype, sends the post for the event, as the
        // superid check below shows.
        PostActivity post = Robolectric.buildActivity(PostActivity.class, new Intent()
                .putExtra("PostOriginType", 2).putExtra("superid", id).putExtra("supertype", 1)).setup().get();
        ((EditText) post.findViewById(R.id.post_activity_body_input)).setText("finished in 52 minutes");
        post.findViewById(R.id.navRightText).performClick();
        AppHarness.waitFor(() -> app.server.records("articles").size() == 1);
        // The post is the first article, and its superid must be the event's id.
        assertEquals(id, ((Number) app.server.records("articles").get(0).get("superid")).intValue());

        // The detail page is opened by the event id, and it must list the post's text.
        SportDetailsActivity page = Robolectric.buildActivity(SportDetailsActivity.class, new Intent().putExtra("id", id)).setup().get();
        ListView list = page.findViewById(R.id.obtain_sports_detail);
        AppHarness.waitFor(() -> list.getAdapter() != null && AppHarness.rowsText(list).contains("finished in 52 minutes"));
    }
}
