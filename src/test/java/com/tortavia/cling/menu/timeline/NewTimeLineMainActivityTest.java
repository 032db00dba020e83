package com.tortavia.cling.menu.timeline;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import app.model2.HealthRecord;
import app.util.DateUtils;
import cling.db.DatabaseHelper;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activity timeline (job 52): a day tapped in the month calendar opens its report with the day's steps. */
@RunWith(RobolectricTestRunner.class)
public class NewTimeLineMainActivityTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void aDayTappedInTheCalendarShowsItsReport() {
        app.signIn("ann@example.com", "secret1");
        long today = DateUtils.getTodayBeginSeconds();
        HealthRecord day = new HealthRecord();
        day.beginTime = today;
        day.stepTotal = 7777;
        ArrayList<HealthRecord> days = new ArrayList<>();
        days.add(day);
        DatabaseHelper.getInstance().saveDaySummaries(days);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewTimeLineMainActivity.class).putExtra("showpageindex", 0);
        NewTimeLineMainActivity screen = Robolectric.buildActivity(NewTimeLineMainActivity.class, intent).setup().get();

        GridView calendar = screen.findViewById(R.id.gv_calendar);
        int position = (int) ((today - DateUtils.getMonthStartSeconds(today)) / 86400);
        calendar.performItemClick(null, position, 0);

        TextView steps = screen.findViewById(R.id.step_complete_set_text);
        assertEquals("7,777", steps.getText().toString());
    }
}
