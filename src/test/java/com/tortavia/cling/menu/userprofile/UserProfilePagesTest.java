package com.tortavia.cling.menu.userprofile;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserProfilePagesTest {
    @Rule
    public AppHarness app = new AppHarness();

    private static Activity next(Activity from, int button) {
        from.findViewById(button).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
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
        gender.findViewById(R.id.male_icon).performClick();
        Activity birthday = next(gender, R.id.button_next);
        Activity height = next(birthday, R.id.label_nextbtn);
        Activity weight = next(height, R.id.user_profile_height_page_next_button);
        Activity location = next(weight, R.id.Weight_Back_Button);
        Activity profession = next(location, R.id.user_profile_next_button);
        profession.findViewById(R.id.textView_profession).performClick();
        waitFor(() -> true);
        ((ViewGroup) profession.findViewById(R.id.tableLayout_options)).getChildAt(2 * 3).performClick();
        profession.findViewById(R.id.profession_save).performClick();
        waitFor(() -> "Information technology".equals(app.server.records("users").get(0).get("industry")));
        Map user = app.server.records("users").get(0);
        assertEquals(1L, ((Number) user.get("gender")).longValue());
    }
}
