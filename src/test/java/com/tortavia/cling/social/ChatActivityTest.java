/*
 * Tests private chat through ChatActivity with two accounts signed in on one harness. The later
 * sign-in is the current account, and so the sender. The first test sends typed text and checks
 * the server's messages record and the list row. The second runs the photo flow: a context item
 * starts a picker for a result, the picked content Uri leads to a crop request, and after the
 * harness records a taken photo, sending stores a link on the local test server.
 */
package com.tortavia.cling.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** Private chat (job 20): a message or a photo sent by one account reaches the other. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void aMessageSentReachesTheOtherAccountAndIsShown() {
        // signIn returns the account's user id. The second sign-in becomes the current account, so
        // bob is the sender and ann the chat partner named in the "chatuser" extra.
        int ann = app.signIn("ann@example.com", "secret1");
        int bob = app.signIn("bob@example.com", "secret2");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("chatuser", ann).putExtra("chatusername", "Ann");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();

        EditText input = chat.findViewById(R.id.cling_chat_input_editview);
        input.setText("hello Ann");
        // Fires the send action the keyboard would, so the activity's editor listener does the
        // sending.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);

        // The message reaches the server asynchronously, hence the wait for exactly one record.
        AppHarness.waitFor(() -> app.server.records("messages").size() == 1);
        Map<String, Object> sent = app.server.records("messages").get(0);
        assertEquals(bob, ((Number) sent.get("senderid")).intValue());
        // The key is read with the same spelling the server record uses.
        assertEquals(ann, ((Number) sent.get("recevierid")).intValue());
        ListView list = chat.findViewById(R.id.cling_chat_listview);
        // The row is shown only after the send completes, so it is polled for rather than read
        // once.
        AppHarness.waitFor(() -> AppHarness.rowsText(list).contains("hello Ann"));
    }

    @Test
    public void aPhotoPickedInChatIsUploadedAndSentWithItsLink() throws Exception {
        int ann = app.signIn("ann@example.com", "secret1");
        app.signIn("bob@example.com", "secret2");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chatuser", ann)).setup().get();
        // Selects the context item with id 1, which must start the image picker.
        chat.onContextItemSelected(new RoboMenuItem(1));
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(1002, pick.requestCode);
        // Returning a picked image Uri makes the activity start a crop request next. That request
        // is read from the same shadow queue.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(1001, crop.requestCode);
        // The crop result below carries no data, so the harness records the photo before the
        // result is delivered.
        AppHarness.photoTaken();
        shadowOf(chat).receiveResult(crop.intent, Activity.RESULT_OK, null);

        ((EditText) chat.findViewById(R.id.cling_chat_input_editview)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        AppHarness.waitFor(() -> app.server.records("messages").size() == 1);
        String link = (String) app.server.records("messages").get(0).get("imgurl");
        // The link must point at the local test server. The link itself is the failure message, so
        // a wrong value is shown.
        assertTrue(link, link.startsWith("http://127.0.0.1:"));
    }
}
