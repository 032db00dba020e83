/*
 * Checks user search by nickname. Typing "BOB" must find the account whose nickname is "Bobby", so
 * the match works across case and on part of the name. Clicking the first result must start
 * UserHomepageNewV2Activity with that account's id in the "userid" extra.
 */
package com.tortavia.cling.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.social.userhome.UserHomepageNewV2Activity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Searching users (job 5): a user found by nickname opens their homepage. */
@RunWith(RobolectricTestRunner.class)
public class SocialSearchActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void aUserFoundByNicknameOpensTheirHomepage() {
        int bob = app.signIn("bob@example.com", "secret2");
        Map<String, Object> profile = new HashMap<>();
        profile.put("nickname", "Bobby");
        // No listener is given, so the rename is confirmed by polling the users records.
        app.api.setUserProfile(profile, null);
        AppHarness.waitFor(() -> app.server.records("users").stream().anyMatch(u -> "Bobby".equals(u.get("nickname"))));
        // Searching as another account keeps the searcher apart from the account to be found.
        app.signIn("ann@example.com", "secret1");

        SocialSearchActivity search = Robolectric.buildActivity(SocialSearchActivity.class, new Intent()).setup().get();
        ((EditText) search.findViewById(R.id.edit_search)).setText("BOB");
        search.findViewById(R.id.btn_search).performClick();
        ListView list = search.findViewById(R.id.xlist_search_result);
        // The adapter can still be null before the first result, so it is checked before the rows
        // are read.
        AppHarness.waitFor(() -> list.getAdapter() != null && AppHarness.rowsText(list).contains("Bobby"));
        // ListView positions include headers, so the header count is the first result row.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent home = shadowOf(search).getNextStartedActivity();
        assertEquals(UserHomepageNewV2Activity.class.getName(), home.getComponent().getClassName());
        // getIntExtra falls back to 0, which would fail this check if the extra were absent.
        assertEquals(bob, home.getIntExtra("userid", 0));
    }
}
