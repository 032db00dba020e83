package com.tortavia.cling.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Private chat (job 20): a message typed by one account reaches the other and is shown. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** All text shown by the rows of a list, for "is it shown" checks. */
    public static String shownText(ListView list) {
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            collect(adapter.getView(i, null, list), out);
        }
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void aMessageSentReachesTheOtherAccountAndIsShown() {
        int ann = app.signIn("ann@example.com", "secret1");
        int bob = app.signIn("bob@example.com", "secret2");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("chatuser", ann).putExtra("chatusername", "Ann");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();

        EditText input = chat.findViewById(R.id.cling_chat_input_editview);
        input.setText("hello Ann");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);

        AppHarness.waitFor(() -> app.server.records("messages").size() == 1);
        Map<String, Object> sent = app.server.records("messages").get(0);
        assertEquals(bob, ((Number) sent.get("senderid")).intValue());
        assertEquals(ann, ((Number) sent.get("recevierid")).intValue());
        ListView list = chat.findViewById(R.id.cling_chat_listview);
        AppHarness.waitFor(() -> shownText(list).contains("hello Ann"));
    }
}
