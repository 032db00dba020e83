/*
 * Drives the contact edit screen through one whole add and then checks the result. The user signs
 * in, picks an album image, returns the crop, fills the four text fields and presses the second
 * nav text. The test then checks the server's "sos" records and the contact list screen. The
 * screen's activity results are handed back by hand through its Robolectric shadow, so the album
 * result must arrive before the crop request can be read. The AppHarness rule holds the signed-in
 * account and the server that both screens read.
 */
package com.tortavia.cling.menu.healthconsultant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import java.io.IOException;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** SOS contacts (job 50): a new contact with a photo from the album is saved on the server and listed by name. */
@RunWith(RobolectricTestRunner.class)
public class HealthContactEditActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void aNewContactWithItsPhotoIsSaved() throws IOException {
        app.signIn("ann@example.com", "secret1");
        // Granted before the screen is built, so the album pick runs with the permission already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        HealthContactEditActivity screen = Robolectric.buildActivity(HealthContactEditActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);

        // the album, then the crop, each hand their result back
        screen.onContextItemSelected(new RoboMenuItem(1));
        // Menu item 1 started the album request; its intent is kept so the result can be matched
        // back to it.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // A RESULT_OK with an image content URI stands as the picked image, and it makes the
        // screen start the crop request taken next.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        AppHarness.photoTaken();
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        ImageView avatar = screen.findViewById(R.id.avatarEditIcon);
        // The avatar is filled asynchronously after the crop, so the wait keeps the save from
        // running before the photo is in place.
        AppHarness.waitFor(() -> avatar.getDrawable() != null);
        ((EditText) screen.findViewById(R.id.nameEditText)).setText("Bob");
        ((EditText) screen.findViewById(R.id.phoneEditText)).setText("5550100");
        ((EditText) screen.findViewById(R.id.relationEditText)).setText("brother");
        ((EditText) screen.findViewById(R.id.emailEditText)).setText("bob@example.com");

        // The second navigation text is the save action; afterwards the screen finishes, which the
        // next line waits for.
        screen.onNavText2Clicked();

        AppHarness.waitFor(screen::isFinishing);
        // The first record of the "sos" collection is the contact just saved.
        Map<String, Object> saved = app.server.records("sos").get(0);
        assertEquals("5550100", saved.get("number"));
        assertEquals(1, ((Number) saved.get("id")).intValue()); // the first slot's id, which later edits and deletes name
        // An http URL rather than the local content URI shows the photo was uploaded and its
        // address stored with the contact.
        assertTrue(((String) saved.get("avatar")).startsWith("http"));

        HealthContactActivity contacts = Robolectric.buildActivity(HealthContactActivity.class).setup().get(); // the list shows the name
        ListView list = contacts.findViewById(R.id.emergencyContactList);
        // The list fills from the server after setup, so the row text is polled rather than read
        // once.
        AppHarness.waitFor(() -> AppHarness.rowsText(list).contains("Bob"));
    }
}
