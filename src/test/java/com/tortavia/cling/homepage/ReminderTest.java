package com.tortavia.cling.homepage;

import static com.tortavia.cling.harness.AppHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import app.util.ClingSharedPreferenceUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingSwitchButton;
import com.tortavia.cling.baseview.ReminderSelectWeekdayView;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.stub.band.VirtualBand;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cling.db.DatabaseHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The band's alarms, hourly and sleep reminders: kept in the database or the profile, and sent to the band. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** The reminders the band holds, as the band stand-in recorded them. */
    private static List<Map<String, String>> bandReminders(VirtualBand band) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : band.settings.entrySet()) {
            if (e.getKey().matches("(new)?reminder\\d+")) {
                list.add(e.getValue());
            }
        }
        return list;
    }

    private static ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT> alarms(boolean all) {
        return DatabaseHelper.getInstance().getRemindersByClock(all);
    }

    @Test
    public void anAlarmIsSavedAndSentToTheBand() {
        app.signIn("alarm@example.com", "secret1");
        VirtualBand band = app.pairBand();
        AddReminderActivity add = Robolectric.buildActivity(AddReminderActivity.class).setup().get();
        TimePicker time = add.findViewById(R.id.reminder_timePicker);
        time.setCurrentHour(7);
        time.setCurrentMinute(30);
        ((EditText) add.findViewById(R.id.reminder_name)).setText("Run");

        add.findViewById(R.id.set_save_button).performClick();

        assertTrue(add.isFinishing());
        PERIPHERAL_USER_REMINDER_CONTEXT saved = alarms(false).get(0);
        assertEquals("Run", saved.name);
        assertEquals(7, saved.hour);
        assertEquals(30, saved.minute);
        waitFor(() -> !bandReminders(band).isEmpty());
        assertEquals("7", bandReminders(band).get(0).get("hour"));
        assertEquals("30", bandReminders(band).get(0).get("minute"));
    }

    @Test
    public void editingAnAlarmReplacesItAndAnAlarmWithoutDaysIsNotSaved() {
        app.signIn("edit@example.com", "secret1");
        Intent edit = new Intent().putExtra("name", "Nap").putExtra("hour", 13).putExtra("minute", 0)
                .putExtra("weekday", 0x7F).putExtra("isEnable", true).putExtra("isEdit", true);
        PERIPHERAL_USER_REMINDER_CONTEXT old = new PERIPHERAL_USER_REMINDER_CONTEXT();
        old.name = "Nap";
        old.hour = 13;
        old.weekday = 0x7F;
        old.isEnable = true;
        DatabaseHelper.getInstance().addReminder(old);
        AddReminderActivity add = Robolectric.buildActivity(AddReminderActivity.class, edit).setup().get();
        ((TimePicker) add.findViewById(R.id.reminder_timePicker)).setCurrentHour(14);
        add.findViewById(R.id.set_save_button).performClick();
        assertEquals(1, alarms(false).size());
        assertEquals(14, alarms(false).get(0).hour);

        AddReminderActivity none = Robolectric.buildActivity(AddReminderActivity.class).setup().get();
        ((ReminderSelectWeekdayView) none.findViewById(R.id.select_reminder_weekday)).setWeekdayBits(0);
        none.findViewById(R.id.set_save_button).performClick();
        assertFalse(none.isFinishing());
        assertEquals(1, alarms(false).size());
    }

    @Test
    public void theHourlyToggleAddsAReminderForEachHourOfTheRange() {
        app.signIn("hourly@example.com", "secret1");
        VirtualBand band = app.pairBand();
        ClingSharedPreferenceUtil.getInstance().setOclockTimeRange(22, 2);
        ReminderMainV2Activity list = Robolectric.buildActivity(ReminderMainV2Activity.class).setup().get();

        ((ClingSwitchButton) list.findViewById(R.id.swb_reminder)).performClick();

        assertTrue(ClingSharedPreferenceUtil.getInstance().isOclockEnabled());
        List<Integer> hours = new ArrayList<>();
        for (PERIPHERAL_USER_REMINDER_CONTEXT r : alarms(true)) {
            assertTrue(r.isOclockAlarm);
            hours.add(r.hour);
        }
        assertEquals(List.of(0, 1, 2, 22, 23), hours);
        waitFor(() -> bandReminders(band).size() == 5);
    }

    @Test
    public void theHourlyRangeReplacesTheHourlyRemindersUnlessItIsEmpty() {
        app.signIn("range@example.com", "secret1");
        VirtualBand band = app.pairBand();
        ReminderNewOclockActivity range = Robolectric.buildActivity(ReminderNewOclockActivity.class).setup().get();
        NumberPicker start = range.findViewById(R.id.start_hour_piker);
        NumberPicker end = range.findViewById(R.id.end_hour_piker);
        start.setValue(8);
        end.setValue(8);
        range.findViewById(R.id.reminder_save_btn).performClick();
        assertFalse(range.isFinishing());

        end.setValue(11);
        range.findViewById(R.id.reminder_save_btn).performClick();

        assertTrue(range.isFinishing());
        List<Integer> hours = new ArrayList<>();
        for (PERIPHERAL_USER_REMINDER_CONTEXT r : alarms(true)) {
            hours.add(r.hour);
        }
        assertEquals(List.of(8, 9, 10, 11), hours);
        assertArrayEquals(new int[] {8, 11}, ClingSharedPreferenceUtil.getInstance().getOclockTimeRange());
        waitFor(() -> bandReminders(band).size() == 4);
    }

    @Test
    public void theSleepReminderIsSavedAndSetOnTheBand() {
        app.signIn("sleep@example.com", "secret1");
        VirtualBand band = app.pairBand(21);
        waitFor(() -> band.bindingState == 3);
        SleepReminderActivity sleep = Robolectric.buildActivity(SleepReminderActivity.class).setup().get();

        sleep.findViewById(R.id.sleep_switch).performClick();
        sleep.findViewById(R.id.sleep_time_ring).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TimePicker bedtime = popup.getContentView().findViewById(R.id.sleep_alarm_picker);
        bedtime.setCurrentHour(22);
        bedtime.setCurrentMinute(30);
        popup.getContentView().findViewById(R.id.timepick_confirm).performClick();
        sleep.findViewById(R.id.navRightText).performClick();

        waitFor(sleep::isFinishing);
        Map pace = (Map) app.server.records("users").get(0).get("pace_cfg");
        assertEquals(22, ((Number) pace.get("sleep_hour_b")).intValue());
        assertEquals(30, ((Number) pace.get("sleep_min_b")).intValue());
        assertEquals(0x80, ((Number) pace.get("week_choice")).intValue() & 0x80);
        waitFor(() -> band.settings.containsKey("profile0") && "22".equals(band.settings.get("profile0").get("bed_hr")));
    }
}
