/*
 * Covers the message centre and the news screen, using data made through the API or seeded
 * straight into the fake server. Rows in the centre's list are found by the simple class name of
 * their adapter item, so the tests do not depend on row order. One test opens the chat from an
 * unread message, one finds a friend request, and one finds a system message on the news screen.
 */
package com.tortavia.cling.social.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.social.ChatActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The message centre (jobs 19, 21): an unread message is listed and opens the chat with its sender; a pending friend request is listed; the system's news. */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * Returns the first adapter position whose item's simple class name equals the given one, such
     * as "Contact" for a message or "UserProfile" for a request. Null items are skipped and -1
     * means no match, which the waits rely on.
     */
    private static int positionOf(ListView list, String className) {
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            Object item = list.getAdapter().getItem(p);
            if (item != null && item.getClass().getSimpleName().equals(className)) {
                return p;
            }
        }
        return -1;
    }

    @Test
    public void anUnreadMessageOpensTheChatWithItsSender() {
        int bob = app.signIn("bob@example.com", "secret2");
        int ann = app.signIn("ann@example.com", "secret1");
        // Ann, the signed-in account, sends the message to Bob; nothing waits on the nulls, so the
        // wait polls the server.
        app.api.sendMessage(bob, "are you running today?", null, null);
        AppHarness.waitFor(() -> app.server.records("messages").size() == 1);
        // Bob signs in last, so the centre shows his inbox with Ann as the sender.
        app.signIn("bob@example.com", "secret2");

        MessageCenterActivity centre = Robolectric.buildActivity(MessageCenterActivity.class, new Intent()).setup().get();
        ListView list = centre.findViewById(R.id.message_list);
        AppHarness.waitFor(() -> list.getAdapter() != null && positionOf(list, "Contact") >= 0);
        int p = positionOf(list, "Contact");
        // The row view is built fresh for performItemClick, and the position is also passed as the
        // row id.
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        Intent chat = shadowOf(centre).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat must open with the sender, Ann, not with the viewer; the default 0 would mean
        // the extra was never set.
        assertEquals(ann, chat.getIntExtra("chatuser", 0));
    }

    @Test
    public void aPendingFriendRequestIsListed() {
        int bob = app.signIn("bob@example.com", "secret2");
        app.signIn("ann@example.com", "secret1");
        // Ann asks Bob for friendship with empty strings for the two text arguments, and Bob then
        // signs in to see it.
        app.call(l -> app.api.addClingFriend(bob, "", "", l));
        app.signIn("bob@example.com", "secret2");

        MessageCenterActivity centre = Robolectric.buildActivity(MessageCenterActivity.class, new Intent()).setup().get();
        ListView list = centre.findViewById(R.id.message_list);
        // The test has no assertion; the wait times out if no UserProfile row ever appears.
        AppHarness.waitFor(() -> list.getAdapter() != null && positionOf(list, "UserProfile") >= 0);
    }

    @Test
    public void theSystemsNewsIsListed() {
        int ann = app.signIn("ann@example.com", "secret1");
        Map<String, Object> news = new HashMap<>();
        news.put("senderid", 0); // the system's messages come from no user
        news.put("recevierid", ann);
        news.put("content", "new season challenge starts");
        // Time is in whole seconds, in the same form as the other seeded records.
        news.put("time", System.currentTimeMillis() / 1000);
        app.server.seed("messages", news);

        TortaviaNewsActivity screen = Robolectric.buildActivity(TortaviaNewsActivity.class, new Intent()).setup().get();
        ListView list = screen.findViewById(R.id.activity_tortavia_news_list);
        AppHarness.waitFor(() -> list.getAdapter() != null && AppHarness.rowsText(list).contains("new season challenge starts"));
    }
}
