package com.tortavia.cling.menu.healthconsultant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.util.DeviceState;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The health challenge (job 48), opened from its hub: a level picked in the level popup becomes the account's challenge level. */
@RunWith(RobolectricTestRunner.class)
public class NewHealthChallengeV2ActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void thePickedLevelBecomesTheChallengeLevel() {
        app.signIn("ann@example.com", "secret1");
        HealthConsultantMainActivity hub = Robolectric.buildActivity(HealthConsultantMainActivity.class).setup().get();
        AppHarness.waitFor(() -> DeviceState.getInstance().networkService != null);
        ListView list = hub.findViewById(R.id.activity_content_list);
        list.performItemClick(null, 1, 0);
        Intent opened = shadowOf(hub).getNextStartedActivity();
        NewHealthChallengeV2Activity screen = Robolectric.buildActivity(NewHealthChallengeV2Activity.class, opened).setup().get();
        ViewGroup levels = screen.findViewById(R.id.level_container);
        AppHarness.waitFor(() -> levels.getChildCount() > 0);

        levels.getChildAt(0).findViewById(R.id.clickableLayout).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.xv_level3).performClick();
        popup.findViewById(R.id.button_ok).performClick();

        AppHarness.waitFor(() -> DeviceState.getInstance().getSharedHelper().healthScores.cLevel == 2);
        Map<String, Object> user = app.server.records("users").get(0);
        assertEquals(2, ((Number) ((Map) user.get("health")).get("clevel")).intValue());
    }
}
