/*
 * Tests walk the profile pages by tapping their buttons, and next builds whatever activity each
 * tap started. They then check the user record the harness server stores, or the avatar path that
 * DeviceState keeps. Slide animations are awaited before rows inside a sliding panel are tapped.
 * One test runs the summary page through a stop and a restart to check that typed text survives.
 */
package com.tortavia.cling.menu.userprofile;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.util.DeviceState;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UserProfilePagesTest {
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * Taps the button, then builds and sets up the activity named by the started intent, with that
     * intent. If the tap starts nothing, the intent is null and getComponent throws.
     */
    private static Activity next(Activity from, int button) {
        from.findViewById(button).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // asSubclass makes the class match Activity, as buildActivity needs, and fails if it
            // is not one.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The profile pages one after the other, from gender to profession, whose save sends the profile. */
    @Test
    public void pagesFromGenderToProfessionSaveTheProfile() {
        app.signIn("ann@example.com", "secret12");
        Activity gender = Robolectric.buildActivity(UserProfileGenderPageActivity.class).setup().get();
        // Choosing the male icon is expected to store gender 1, as asserted at the end.
        gender.findViewById(R.id.male_icon).performClick();
        Activity birthday = next(gender, R.id.button_next);
        Activity height = next(birthday, R.id.label_nextbtn);
        Activity weight = next(height, R.id.user_profile_height_page_next_button);
        // This button moves forward to the location page.
        Activity location = next(weight, R.id.Weight_Back_Button);
        TextView city = location.findViewById(R.id.user_profile_location_city_text);
        city.performClick();
        waitFor(() -> city.getAnimation() == null); // the label is moved once it has slid
        ((ViewGroup) location.findViewById(R.id.user_profile_location_table_layout)).getChildAt(0).performClick();
        // The first row of the city table is expected to be Beijing, and tapping it writes it into
        // the label.
        assertEquals("Beijing", city.getText().toString());
        Activity profession = next(location, R.id.user_profile_next_button);
        profession.findViewById(R.id.textView_profession).performClick();
        waitFor(() -> profession.findViewById(R.id.textView_profession).getAnimation() == null); // the rows take taps once it has slid
        ((ViewGroup) profession.findViewById(R.id.tableLayout_options)).getChildAt(2 * 3).performClick();
        // Before saving, child 2 × 3 = 6 of the options table was tapped, which is expected to be
        // the industry checked below.
        profession.findViewById(R.id.profession_save).performClick();
        waitFor(() -> "Information technology".equals(app.server.records("users").get(0).get("industry")));
        Map user = app.server.records("users").get(0);
        // A whole profile is stored in one save; gender and location chosen on earlier pages
        // arrive with the industry.
        assertEquals(1L, ((Number) user.get("gender")).longValue());
        assertEquals("Beijing", user.get("location"));
    }

    /** The profile summary (started by the host): the signature typed is saved on the server; Next opens the name page. */
    @Test
    public void theSignatureIsSavedAndNextOpensTheNamePage() {
        app.signIn("sign@example.com", "secret12");
        // The profile is fetched first, so the page starts from the server's data.
        app.call(l -> app.api.requestUserProfile(l));
        Activity main = Robolectric.buildActivity(UserProfileMainActivity.class).setup().get();
        EditText signature = main.findViewById(R.id.pageuserprofilemain_signature);
        signature.setText("Keep moving");
        // The Done action on the keyboard is what saves the signature; no button is tapped.
        signature.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> "Keep moving".equals(app.server.records("users").get(0).get("signature")));
        assertEquals(UserProfileNamePageActivity.class, next(main, R.id.pageuserprofile_next).getClass());
    }

    /** The profile summary: a signature typed is still shown when the user comes back to the page. */
    @Test
    public void theSignatureTypedIsKeptWhenThePageComesBack() {
        app.signIn("signback@example.com", "secret12");
        // The server holds "Hello" first, so a restart that reloads a stale profile would show it
        // instead of the typed text.
        app.call(l -> app.api.setUserProfile(Collections.singletonMap("signature", "Hello"), l));
        app.call(l -> app.api.requestUserProfile(l));
        ActivityController<UserProfileMainActivity> main = Robolectric.buildActivity(UserProfileMainActivity.class).setup();
        EditText signature = main.get().findViewById(R.id.pageuserprofilemain_signature);
        signature.setText("Keep moving");
        signature.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A stop and a restart run the start hooks again, which could refill the field; the typed
        // text must survive them.
        main.pause().stop().restart().start().resume();
        assertEquals("Keep moving", signature.getText().toString());
    }

    /** The name page: a photo taken and cropped is uploaded and becomes the profile's avatar. */
    @Test
    public void aCroppedPhotoIsUploadedAsTheAvatar() throws IOException {
        app.signIn("photo@example.com", "secret12");
        Activity page = Robolectric.buildActivity(UserProfileNamePageActivity.class).setup().get();
        page.findViewById(R.id.avatar_camera).performClick();
        ShadowActivity shadow = shadowOf(page);
        Intent camera = shadow.getNextStartedActivity();
        // A photo is staged before the camera result is delivered. The second result answers the
        // crop screen that the first one starts.
        AppHarness.photoTaken();
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, null);
        // The avatar path is set only after the upload ends, so it is polled.
        waitFor(() -> DeviceState.getInstance().getHelper().avatarPath != null);
        // The stored path must point under the server's image location, derived from its upload
        // URL.
        assertTrue(DeviceState.getInstance().getHelper().avatarPath.startsWith(app.server.uploadUrl().replace("api/direct", "img/")));
    }
}
