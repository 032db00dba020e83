/*
 * Drives the reminder screens under Robolectric with a signed-in user and, where the band matters,
 * a VirtualBand paired through the harness. Each test then checks where the reminder lands: the
 * database through DatabaseHelper, the settings through ClingSharedPreferenceUtil, the harness
 * server's user record, or the band's recorded settings. Screens are driven by setting their
 * pickers and clicking the save or navigation views. The band and server sides are awaited with
 * waitFor because they are updated asynchronously. Hourly ranges count both ends and may wrap past
 * midnight, and every expected hour list is in ascending hour order.
 */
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
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TimePicker;

import app.util.ClingSharedPreferenceUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingSwitchButton;
import com.tortavia.cling.baseview.ReminderSelectWeekdayView;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.util.WheelView;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.stub.band.VirtualBand;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
            // Keeps only the settings whose key is reminder or newreminder followed by digits, so
            // other band settings such as profile0 stay out of the count.
            if (e.getKey().matches("(new)?reminder\\d+")) {
                list.add(e.getValue());
            }
        }
        return list;
    }

    private static ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT> alarms(boolean all) {
        // Tests pass true where hourly reminders must be listed as well, and false where only
        // ordinary alarms are expected.
        return DatabaseHelper.getInstance().getRemindersByClock(all);
    }

    private static List<Integer> hours(List<PERIPHERAL_USER_REMINDER_CONTEXT> reminders) {
        // Keeps the input order, so assertions on the hours also check the order in which the
        // reminders come back.
        List<Integer> hours = new ArrayList<>();
        for (PERIPHERAL_USER_REMINDER_CONTEXT r : reminders) {
            hours.add(r.hour);
        }
        return hours;
    }

    private static void storeAlarm(String name, int hour) {
        PERIPHERAL_USER_REMINDER_CONTEXT alarm = new PERIPHERAL_USER_REMINDER_CONTEXT();
        alarm.name = name;
        alarm.hour = hour;
        // 0x7F sets the seven low bits, one per weekday, so the alarm repeats every day.
        alarm.weekday = 0x7F;
        alarm.isEnable = true;
        DatabaseHelper.getInstance().addReminder(alarm);
    }

    @Test
    public void anAlarmIsSavedAndSentToTheBand() {
        app.signIn("alarm@example.com", "secret1");
        // The band is paired so the test can see the save reach the band's settings.
        VirtualBand band = app.pairBand();
        AddReminderActivity add = Robolectric.buildActivity(AddReminderActivity.class).setup().get();
        TimePicker time = add.findViewById(R.id.reminder_timePicker);
        time.setCurrentHour(7);
        time.setCurrentMinute(30);
        ((EditText) add.findViewById(R.id.reminder_name)).setText("Run");

        // Saving finishes the screen, stores the alarm and sends it to the band.
        add.findViewById(R.id.set_save_button).performClick();

        assertTrue(add.isFinishing());
        // alarms(false) holds just this one alarm, so index 0 is the alarm just saved.
        PERIPHERAL_USER_REMINDER_CONTEXT saved = alarms(false).get(0);
        assertEquals("Run", saved.name);
        assertEquals(7, saved.hour);
        assertEquals(30, saved.minute);
        waitFor(() -> !bandReminders(band).isEmpty());
        assertEquals("7", bandReminders(band).get(0).get("hour"));
        assertEquals("30", bandReminders(band).get(0).get("minute"));
        ReminderMainV2Activity list = Robolectric.buildActivity(ReminderMainV2Activity.class).setup().get();
        String rows = AppHarness.rowsText(list.findViewById(R.id.list_oclock));
        // No weekdays were picked on the screen, yet the row reads Every day. rows is passed as
        // the failure message.
        assertTrue(rows, rows.contains("07:30\nRun,\nEvery day"));
    }

    @Test
    public void editingAnAlarmReplacesItAndAnAlarmWithoutDaysIsNotSaved() {
        app.signIn("edit@example.com", "secret1");
        // The intent carries the stored alarm's own fields with isEdit set, so the screen opens in
        // edit mode on the alarm stored on the next line.
        Intent edit = new Intent().putExtra("name", "Nap").putExtra("hour", 13).putExtra("minute", 0)
                .putExtra("weekday", 0x7F).putExtra("isEnable", true).putExtra("isEdit", true);
        storeAlarm("Nap", 13);
        AddReminderActivity add = Robolectric.buildActivity(AddReminderActivity.class, edit).setup().get();
        ((TimePicker) add.findViewById(R.id.reminder_timePicker)).setCurrentHour(14);
        add.findViewById(R.id.set_save_button).performClick();
        // There is still one alarm after the save, now at hour 14, so the edit replaced the stored
        // alarm rather than adding a second.
        assertEquals(1, alarms(false).size());
        assertEquals(14, alarms(false).get(0).hour);

        // A new alarm whose weekday bits are all cleared (0) must be refused.
        AddReminderActivity none = Robolectric.buildActivity(AddReminderActivity.class).setup().get();
        ((ReminderSelectWeekdayView) none.findViewById(R.id.select_reminder_weekday)).setWeekdayBits(0);
        none.findViewById(R.id.set_save_button).performClick();
        // The screen stays open and the count stays at 1, so nothing was saved.
        assertFalse(none.isFinishing());
        assertEquals(1, alarms(false).size());
    }

    @Test
    public void theHourlyToggleAddsAReminderForEachHourOfTheRange() {
        app.signIn("hourly@example.com", "secret1");
        VirtualBand band = app.pairBand();
        // The range 22 to 2 wraps past midnight: 22, 23, 0, 1 and 2, which is five hours with both
        // ends counted.
        ClingSharedPreferenceUtil.getInstance().setOclockTimeRange(22, 2);
        ReminderMainV2Activity list = Robolectric.buildActivity(ReminderMainV2Activity.class).setup().get();

        ((ClingSwitchButton) list.findViewById(R.id.swb_reminder)).performClick();

        // The toggle turns the hourly setting on as well as storing the reminders.
        assertTrue(ClingSharedPreferenceUtil.getInstance().isOclockEnabled());
        List<Integer> hours = new ArrayList<>();
        for (PERIPHERAL_USER_REMINDER_CONTEXT r : alarms(true)) {
            assertTrue(r.isOclockAlarm);
            hours.add(r.hour);
        }
        // The hours are read back in hour order, not in the order the range runs.
        assertEquals(List.of(0, 1, 2, 22, 23), hours);
        // All five reminders must reach the band.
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
        // A start equal to the end is refused on this screen, so it stays open.
        assertFalse(range.isFinishing());

        // The range 8 to 11 counts both ends, giving 8, 9, 10 and 11.
        end.setValue(11);
        range.findViewById(R.id.reminder_save_btn).performClick();

        assertTrue(range.isFinishing());
        List<Integer> hours = new ArrayList<>();
        for (PERIPHERAL_USER_REMINDER_CONTEXT r : alarms(true)) {
            hours.add(r.hour);
        }
        assertEquals(List.of(8, 9, 10, 11), hours);
        // The range is kept in the settings as {start, end}.
        assertArrayEquals(new int[] {8, 11}, ClingSharedPreferenceUtil.getInstance().getOclockTimeRange());
        waitFor(() -> bandReminders(band).size() == 4);

        ReminderNewOclockActivity later = Robolectric.buildActivity(ReminderNewOclockActivity.class).setup().get();
        ((NumberPicker) later.findViewById(R.id.start_hour_piker)).setValue(20);
        ((NumberPicker) later.findViewById(R.id.end_hour_piker)).setValue(21);
        later.findViewById(R.id.reminder_save_btn).performClick();
        // The band ends with 2 reminders, not 4 + 2, so the old range's four were removed.
        waitFor(() -> bandReminders(band).size() == 2); // the new range's slots only
    }

    @Test
    public void theSleepReminderIsSavedAndSetOnTheBand() {
        app.signIn("sleep@example.com", "secret1");
        VirtualBand band = app.pairBand(21);
        SleepReminderActivity sleep = Robolectric.buildActivity(SleepReminderActivity.class).setup().get();

        sleep.findViewById(R.id.sleep_switch).performClick();
        sleep.findViewById(R.id.sleep_time_ring).performClick();
        // The bedtime picker opens as a popup, which is fetched as the latest popup recorded by
        // Robolectric's application shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TimePicker bedtime = popup.getContentView().findViewById(R.id.sleep_alarm_picker);
        bedtime.setCurrentHour(22);
        bedtime.setCurrentMinute(30);
        popup.getContentView().findViewById(R.id.timepick_confirm).performClick();
        // The right navigation text saves the reminder, which then reaches the server and the band
        // asynchronously.
        sleep.findViewById(R.id.navRightText).performClick();

        waitFor(sleep::isFinishing);
        // The first user record on the harness server holds the sleep settings under pace_cfg.
        Map pace = (Map) app.server.records("users").get(0).get("pace_cfg");
        assertEquals(22, ((Number) pace.get("sleep_hour_b")).intValue());
        assertEquals(30, ((Number) pace.get("sleep_min_b")).intValue());
        // Only bit 0x80 of week_choice is checked after the switch was turned on; the last test
        // reads the days from its low seven bits (0x7F).
        assertEquals(0x80, ((Number) pace.get("week_choice")).intValue() & 0x80);
        // On the band, profile0 must show bed_hr "22" once the profile has been sent.
        waitFor(() -> band.settings.containsKey("profile0") && "22".equals(band.settings.get("profile0").get("bed_hr")));
    }

    /** The older list (ReminderMain): its alarm rows stay and the hourly toggle adds the range's reminders. */
    @Test
    public void theOlderListsHourlyToggleKeepsTheAlarms() {
        app.signIn("older@example.com", "secret1");
        VirtualBand band = app.pairBand();
        // An ordinary alarm at 13 is stored alongside an hourly range of 8 to 9.
        storeAlarm("Nap", 13);
        ClingSharedPreferenceUtil.getInstance().setOclockTimeRange(8, 9);
        ReminderMainActivity list = Robolectric.buildActivity(ReminderMainActivity.class).setup().get();

        ((ClingSwitchButton) list.findViewById(R.id.oclock_switch)).performClick();

        // The toggle adds 8 and 9 and keeps 13, giving three reminders in hour order, and all
        // three must reach the band.
        assertEquals(List.of(8, 9, 13), hours(alarms(true)));
        waitFor(() -> bandReminders(band).size() == 3);
    }

    /** NewReminder: a stored alarm's row opens it in the editor; the weekend switch is saved on the server. */
    @Test
    public void theWeekendSwitchIsSavedAndARowOpensItsAlarm() {
        app.signIn("weekend@example.com", "secret1");
        storeAlarm("Nap", 13);
        NewReminderActivity list = Robolectric.buildActivity(NewReminderActivity.class).setup().get();
        TableLayout rows = list.findViewById(R.id.reminder_layout);
        // Clicks the table's third child; with one alarm stored, it opens that alarm in the
        // editor, as the hour extra of 13 shows.
        rows.getChildAt(2).performClick();
        // Robolectric records the started intent instead of launching it, so its extras can be
        // read.
        assertEquals(13, shadowOf(list).getNextStartedActivity().getIntExtra("hour", -1));

        ((Switch) list.findViewById(R.id.swc_weeket_btn)).performClick();

        // Waits until the user's device_cfg on the server is a map, since the switch's save runs
        // asynchronously.
        waitFor(() -> app.server.records("users").get(0).get("device_cfg") instanceof Map);
        // One click must leave devicecfg_weekend_alarm at 1.
        assertEquals(1, ((Number) ((Map) app.server.records("users").get(0).get("device_cfg")).get("devicecfg_weekend_alarm")).intValue());
    }

    /** The oldest list (Reminder) keeps its reminders in the settings: one added, then edited from its row. */
    @Test
    public void theOldestListAddsAndEditsAReminder() {
        app.signIn("oldest@example.com", "secret1");
        ReminderActivity list = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        // addButton shows the add form on the same screen, so the time picker and name field are
        // found on the list activity itself.
        list.findViewById(R.id.addButton).performClick();
        ((TimePicker) list.findViewById(R.id.adTimePicker)).setCurrentHour(6);
        ((EditText) list.findViewById(R.id.reminderNameEdit)).setText("Walk");
        list.findViewById(R.id.adButtonConfirm).performClick();

        TableLayout rows = list.findViewById(R.id.reminderListTable);
        // The last row is the reminder just added; clicking it reopens the form to edit that
        // reminder.
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        ((TimePicker) list.findViewById(R.id.adTimePicker)).setCurrentHour(7);
        ((EditText) list.findViewById(R.id.reminderNameEdit)).setText("Run");
        list.findViewById(R.id.adButtonConfirm).performClick();

        // This screen keeps its reminders in the settings, not the database, so they are read back
        // through ClingSharedPreferenceUtil.
        List<PERIPHERAL_USER_REMINDER_CONTEXT> saved = new ArrayList<>(ClingSharedPreferenceUtil.getInstance().getReminders2(true));
        // Only the edited reminder at 7 remains, so the edit replaced the one at 6.
        assertEquals(List.of(7), hours(saved));
        assertEquals("Run", saved.get(0).name);
    }

    /** The oldest list (Reminder): a reminder deleted while the hourly reminders are off leaves the stored hourly ones, shown when they are on again. */
    @Test
    public void theOldestListKeepsTheHourlyRemindersWhenAReminderIsDeletedWhileTheyAreOff() {
        app.signIn("hourlyoff@example.com", "secret1");
        ClingSharedPreferenceUtil settings = ClingSharedPreferenceUtil.getInstance();
        // Hourly reminders are turned off before the screen opens, so the list shows only the
        // ordinary ones.
        settings.setOclockEnabled(false);
        Set<PERIPHERAL_USER_REMINDER_CONTEXT> stored = new HashSet<>();
        for (int hour : new int[] {6, 7, 8, 9}) {
            PERIPHERAL_USER_REMINDER_CONTEXT reminder = new PERIPHERAL_USER_REMINDER_CONTEXT();
            reminder.hour = hour;
            // 6 and 7 are ordinary reminders, while 8 and 9 are hourly.
            reminder.isOclockAlarm = hour >= 8;
            reminder.name = reminder.isOclockAlarm ? "o'clock alarm" : "Walk" + hour;
            stored.add(reminder);
        }
        // Stored as a HashSet, so the stored order means nothing; the result is compared in hour
        // order.
        settings.saveReminderSet(stored);
        ReminderActivity list = Robolectric.buildActivity(ReminderActivity.class).setup().get();

        // With the hourly reminders hidden, the last row belongs to 7, and clicking its second
        // cell deletes it, as the expected 6, 8, 9 shows.
        TableLayout rows = list.findViewById(R.id.reminderListTable);
        ((TableRow) rows.getChildAt(rows.getChildCount() - 1)).getChildAt(1).performClick();
        settings.setOclockEnabled(true);

        // The hourly 8 and 9 remain in the settings even though they were hidden when the delete
        // happened.
        assertEquals(List.of(6, 8, 9), hours(new ArrayList<>(settings.getReminders2(true))));
    }

    /** The older hourly range screen (AddOclock): a range across midnight, saved and sent to the band. */
    @Test
    public void theOlderRangeScreenSetsTheHoursAcrossMidnight() {
        app.signIn("midnight@example.com", "secret1");
        VirtualBand band = app.pairBand();
        AddOclockActivity range = Robolectric.buildActivity(AddOclockActivity.class).setup().get();
        ((TimePicker) range.findViewById(R.id.oclock_begin)).setCurrentHour(23);
        ((TimePicker) range.findViewById(R.id.oclock_end)).setCurrentHour(1);
        // The right navigation text saves the range.
        range.findViewById(R.id.navRightText).performClick();

        // The range 23 to 1 crosses midnight: 23, 0 and 1, read back as 0, 1, 23.
        assertEquals(List.of(0, 1, 23), hours(alarms(true)));
        // The range is kept as entered, with start 23 and end 1.
        assertArrayEquals(new int[] {23, 1}, ClingSharedPreferenceUtil.getInstance().getOclockTimeRange());
        waitFor(() -> bandReminders(band).size() == 3);
    }

    /** The older hourly range screen (AddOclock): a range of one hour is shown again when the screen reopens. */
    @Test
    public void theOlderRangeScreenShowsAOneHourRangeAgain() {
        app.signIn("onehour@example.com", "secret1");
        AddOclockActivity range = Robolectric.buildActivity(AddOclockActivity.class).setup().get();
        ((TimePicker) range.findViewById(R.id.oclock_begin)).setCurrentHour(9);
        ((TimePicker) range.findViewById(R.id.oclock_end)).setCurrentHour(9);
        // A start and end of 9 is accepted on this screen, unlike the newer range screen, and
        // gives a single hourly reminder.
        range.findViewById(R.id.navRightText).performClick();
        assertEquals(List.of(9), hours(alarms(true)));

        AddOclockActivity again = Robolectric.buildActivity(AddOclockActivity.class).setup().get();
        // The reopened screen restores both pickers from the stored range.
        assertEquals(9, (int) ((TimePicker) again.findViewById(R.id.oclock_begin)).getCurrentHour());
        assertEquals(9, (int) ((TimePicker) again.findViewById(R.id.oclock_end)).getCurrentHour());
    }

    /** The sleep reminder's days and lead times: the days saved on the server, the lead time kept, the band updated. */
    @Test
    public void theSleepLeadTimeAndDaysAreSaved() {
        app.signIn("lead@example.com", "secret1");
        VirtualBand band = app.pairBand(21);
        SleepReminderWeekdayActivity days = Robolectric.buildActivity(SleepReminderWeekdayActivity.class).setup().get();
        // The selector's current bits with bit 0 flipped, which are the days expected after
        // dayLabel0 is clicked once.
        int weekdays = ((ReminderSelectWeekdayView) days.findViewById(R.id.sleep_reminder_weekday_selector_view_id)).getWeekdayBits() ^ 1;
        days.findViewById(R.id.dayLabel0).performClick();
        days.findViewById(R.id.sleep_reminder_updatebedtime_txt_id).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((WheelView) popup.getContentView().findViewById(R.id.popup_wheel_lead)).setCurrentItem(2);
        // Wheel item 2 is chosen; the test expects it to store a lead time of 10.
        popup.getContentView().findViewById(R.id.lead_time_done).performClick();
        days.findViewById(R.id.navRightText).performClick();

        waitFor(days::isFinishing);
        // The lead time is kept in the settings.
        assertEquals(10, ClingSharedPreferenceUtil.getInstance().getSleepLeadBedtime());
        Map pace = (Map) app.server.records("users").get(0).get("pace_cfg");
        // The low seven bits of week_choice carry the days and must match the flipped bits.
        assertEquals(weekdays, ((Number) pace.get("week_choice")).intValue() & 0x7F);
        // Checked without waiting, once the screen has finished.
        assertTrue(band.settings.containsKey("profile0"));
    }
}
