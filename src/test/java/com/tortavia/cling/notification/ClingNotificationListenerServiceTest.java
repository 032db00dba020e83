/*
 * Tests the listener service that forwards phone notifications. The first test switches on social
 * alerts in the settings screen and waits until the paired fake band holds an "ancs" entry and the
 * server's devicepush map records social as 1. It then posts a message and expects the band's
 * "notice" entry to carry the title as sender and the text as content. The other two tests read
 * the broadcast the service sends under ACTION_CLING_SN_MSG_SMS. Ongoing and textless
 * notifications must send nothing, and a styled title must arrive as plain text.
 */
package com.tortavia.cling.notification;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.menu.setting.SettingSmartNotificationActivity;
import com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService;
import com.tortavia.stub.band.VirtualBand;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Smart notifications: switched on in the settings, a phone notification is shown on the band. */
@RunWith(RobolectricTestRunner.class)
public class ClingNotificationListenerServiceTest {
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * Builds a notification on the "chat" channel with the given title and text and ORs the extra
     * flags into it. It wraps the result as posted by one package, under the current user and with
     * the current time.
     */
    private static StatusBarNotification posted(CharSequence title, String text, int flags) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setContentTitle(title).setContentText(text).build();
        // OR keeps the flags the builder set. Passing 0 leaves the notification as built.
        n.flags |= flags;
        return new StatusBarNotification("com.example.chat", "com.example.chat", 7, null, 10001, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    @Test
    public void aMessageIsShownOnTheBandOnceMessageAlertsAreOn() {
        app.signIn("notice@example.com", "secret1");
        VirtualBand band = app.pairBand(21);
        SettingSmartNotificationActivity settings = Robolectric.buildActivity(SettingSmartNotificationActivity.class).setup().get();
        // The switch's effect reaches the band and the server asynchronously, hence the wait on
        // the band's "ancs" key before either is checked.
        settings.findViewById(R.id.id_switch_smart_notification_social).performClick();
        waitFor(() -> band.settings.containsKey("ancs"));
        assertEquals(1, ((Number) ((Map) app.server.records("users").get(0).get("devicepush")).get("social")).intValue());
        assertEquals("128", band.settings.get("ancs").get("magic"));

        // The service is created directly and its callback called by hand; no system binding is
        // involved.
        ClingNotificationListenerService listener = Robolectric.buildService(ClingNotificationListenerService.class).create().get();
        listener.onNotificationPosted(posted("Ann", "see you at 6", 0));

        // Forwarding to the band is asynchronous, so the "notice" entry is polled for before its
        // fields are read.
        waitFor(() -> band.settings.containsKey("notice"));
        assertEquals("Ann", band.settings.get("notice").get("sender"));
        assertEquals("see you at 6", band.settings.get("notice").get("content"));
    }

    @Test
    public void ongoingAndTextlessNotificationsAreNotPassedOn() {
        // Collects the TEXT extra of every broadcast. The receiver is registered before anything
        // is posted, so no broadcast is missed.
        List<String> sent = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra("com.tortavia.cling.notice.TEXT"));
            }
        }, new IntentFilter(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS), Context.RECEIVER_NOT_EXPORTED);
        ClingNotificationListenerService listener = Robolectric.buildService(ClingNotificationListenerService.class).create().get();

        // The two notifications that should be dropped are posted before the valid one. If either
        // were forwarded, the list would hold more than just "lunch?" once broadcasts arrive.
        listener.onNotificationPosted(posted("Music", "now playing", Notification.FLAG_ONGOING_EVENT));
        listener.onNotificationPosted(posted("Ann", null, 0));
        listener.onNotificationPosted(posted("Bob", "lunch?", 0));
        // The wait ends at the first broadcast; the equality check below then requires exactly one
        // entry.
        waitFor(() -> !sent.isEmpty());

        assertEquals(List.of("lunch?"), sent);
    }

    @Test
    public void aStyledTitleIsPassedOnAsTheSender() {
        List<String> senders = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                senders.add(intent.getStringExtra("com.tortavia.cling.notice.TITLE"));
            }
        }, new IntentFilter(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS), Context.RECEIVER_NOT_EXPORTED);
        // The bold span covers all three characters, so the expected sender equals the string with
        // its style removed.
        SpannableString title = new SpannableString("Ann");
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        Robolectric.buildService(ClingNotificationListenerService.class).create().get()
                .onNotificationPosted(posted(title, "see you at 6", 0));
        waitFor(() -> !senders.isEmpty());

        assertEquals(List.of("Ann"), senders);
    }
}
