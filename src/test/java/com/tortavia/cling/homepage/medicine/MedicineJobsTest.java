/*
 * Robolectric tests that drive the medicine screens as a signed-in user and check three places:
 * the stub server's record tables, the local medicine, history, pharmacy and doctor tables, and
 * the settings written to a paired virtual band. The private helpers build on one another: start
 * opens a screen, type fills a field, addPill runs the photo-and-save flow and returns the pill's
 * id, and addReminder attaches that id to a time and a set of weekdays. A reminder needs a pill
 * id, so addPill runs before addReminder. Tests that change the default locale put it back in a
 * finally block.
 */
package com.tortavia.cling.homepage.medicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import app.gps.db.MedicineDoctorTable;
import app.gps.db.MedicineHistoryDao;
import app.gps.db.MedicineInfoDao;
import app.gps.db.MedicinePharmacyTable;
import app.model2.HealthCareModel;
import app.model2.PillHistory;
import app.util.DateUtils;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ReminderSelectWeekdayView;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.stub.band.VirtualBand;
import com.tortavia.stub.server.ClingServer;

import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Medicine jobs 35-41: medicines, pill reminders (to the band), doses, history, carers, own info. */
@RunWith(RobolectricTestRunner.class)
public class MedicineJobsTest {
    /**
     * The harness rule supplies the sign-in, the paired band and the stub server; tests read the
     * server's records as maps, using table names such as "pills" and "reminders".
     */
    @Rule
    public AppHarness app = new AppHarness();
    /**
     * Id of the signed-in account, used for the local table lookups and as the dose owner; the
     * test about someone else's dose passes uid + 1.
     */
    private int uid;

    /**
     * Runs before each test, so every helper and screen below acts for this one account.
     */
    @Before
    public void signIn() throws Exception {
        uid = app.signIn("pat@example.com", "secret1");
    }

    /**
     * Builds the screen from an explicit intent and runs Robolectric's setup, which takes it
     * through create, start and resume to a visible state; a null extras gives a plain intent with
     * no extras.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Only the extras bundle is copied from the passed Intent, so callers can use a bare new
        // Intent() as a holder for extras.
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The cast means the id must name an EditText; any other view type throws a
     * ClassCastException.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** EditMedicine: a photo taken (camera, crop, image uploader), the medicine entered, saved; its server id handed back. */
    private int addPill(String name, String times, String total) throws Exception {
        // The camera permission is granted before the screen opens so the photo path below runs
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        EditMedicineActivity edit = start(EditMedicineActivity.class, null);
        edit.findViewById(R.id.pill_image_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.take_photo_button).performClick();
        AppHarness.photoTaken();
        // getNextStartedActivity removes each started intent from the queue, so these two calls
        // answer the camera and then the crop in that order: null data first, then an empty
        // Intent.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, null);
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        // The latest dialog after the crop is taken as the upload progress; waiting for it to
        // close means the image is uploaded before the form is filled in.
        Dialog progress = ShadowDialog.getLatestDialog();
        AppHarness.waitFor(() -> !progress.isShowing());
        type(edit, R.id.name_edit, name);
        type(edit, R.id.count_edit, times);
        type(edit, R.id.total_count_edit, total);
        edit.findViewById(R.id.save_button).performClick();
        // Saving finishes the screen asynchronously, so the result code and pillId are only read
        // after isFinishing turns true; a missing extra would give 0.
        AppHarness.waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        return shadowOf(edit).getResultIntent().getIntExtra("pillId", 0);
    }

    /** AddMedicineRemindNew: a pill picked through EditMedicine, a time and weekdays, saved. */
    private void addReminder(int pillId, int hour, int weekdays) {
        AddMedicineRemindNewActivity add = start(AddMedicineRemindNewActivity.class, null);
        // The add-pills button starts the picker, and the result fed back carries the chosen
        // pillId just as the picker would.
        add.findViewById(R.id.add_remind_add_pills_btn).performClick();
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("pillId", pillId));
        TimePicker time = add.findViewById(R.id.add_remind_time_picker);
        time.setCurrentHour(hour);
        // With the minute set to 0, list rows read "HH:00", for example 7 gives "07:00".
        time.setCurrentMinute(0);
        ((ReminderSelectWeekdayView) add.findViewById(R.id.add_remind_weekday_select_ctrl)).setWeekdayBits(weekdays);
        add.findViewById(R.id.add_remind_upload_btn).performClick();
        AppHarness.waitFor(add::isFinishing);
    }

    /**
     * Reads the time caption of the row-th reminder view in the home container.
     */
    private static String rowTime(LinearLayout list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.medicine_list_time_textview)).getText().toString();
    }

    @Test
    public void aMedicineIsSavedOnTheServerAndLocally() throws Exception {
        int id = addPill("Aspirin", "1", "20");

        assertEquals("Aspirin", app.server.records("pills").get(0).get("name"));
        assertTrue(String.valueOf(app.server.records("pills").get(0).get("url")).startsWith("http://"));
        assertEquals(20f, MedicineInfoDao.getInstance().findByIdAndUserId(id, uid).getTotalNumber(), 0f);
    }

    /** EditMedicine: the shown medicine tapped again clears the form, and what is entered then is a new medicine. */
    @Test
    public void aMedicineEnteredAfterClearingTheShownOneIsSavedBesideIt() throws Exception {
        int aspirin = addPill("Aspirin", "1", "20");
        EditMedicineActivity edit = start(EditMedicineActivity.class, null);
        RecyclerView strip = edit.findViewById(R.id.pill_recycler_view);
        // The first tap loads Aspirin into the form, which happens asynchronously, hence the wait;
        // a second tap on the same item empties the name field.
        strip.getChildAt(0).performClick();
        EditText name = edit.findViewById(R.id.name_edit);
        AppHarness.waitFor(() -> "Aspirin".equals(name.getText().toString()));
        strip.getChildAt(0).performClick();
        assertEquals("", name.getText().toString());

        type(edit, R.id.name_edit, "Zinc");
        type(edit, R.id.count_edit, "1");
        type(edit, R.id.total_count_edit, "10");
        edit.findViewById(R.id.save_button).performClick();
        AppHarness.waitFor(edit::isFinishing);

        // Two server records, with Aspirin's local name unchanged, show that Zinc was saved as a
        // new medicine and did not overwrite the one shown before.
        assertEquals(2, app.server.records("pills").size());
        assertEquals("Aspirin", MedicineInfoDao.getInstance().findByIdAndUserId(aspirin, uid).getName());
    }

    @Test
    public void aMedicineSavedOnAnArabicPhoneIsFoundAgain() throws Exception {
        // The default locale is global to the JVM, so it is restored in finally to keep it from
        // leaking into later tests.
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            int id = addPill("Aspirin", "1", "20");

            // The saved medicine is found both by listing the user's medicines and by its id while
            // the default locale is Arabic (Egypt).
            assertEquals(id, MedicineInfoDao.getInstance().listByUserId(uid).get(0).getPillId());
            assertEquals("Aspirin", MedicineInfoDao.getInstance().findByIdAndUserId(id, uid).getName());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aPillReminderIsSavedSentToTheBandAndListed() throws Exception {
        // 127 sets all seven weekday bits (0b1111111), so the reminder repeats every day at 07:00.
        VirtualBand band = app.pairBand();
        addReminder(addPill("Aspirin", "1", "20"), 7, 127);
        assertEquals(1, app.server.records("reminders").size());

        MedecineRemindMainActivity home = start(MedecineRemindMainActivity.class, null);
        LinearLayout list = home.findViewById(R.id.remind_container);
        AppHarness.waitFor(() -> list.getChildCount() == 1);
        assertEquals("07:00", rowTime(list, 0));
        // The band's settings arrive asynchronously under the key "pill0", and the hour is stored
        // as the string "7".
        AppHarness.waitFor(() -> band.settings.containsKey("pill0"));
        assertEquals("7", band.settings.get("pill0").get("hour"));
    }

    @Test
    public void theOlderReminderScreenSavesItsPillWithTheDefaultImageThenTheReminder() throws Exception {
        // The older screen edits its pills directly in a list: row 0 takes the name, and tapping
        // its content opens a dialog that takes the two numbers, 1 and 20.
        AddMedicineRemindActivity add = start(AddMedicineRemindActivity.class, null);
        RecyclerView pills = add.findViewById(R.id.pill_list);
        ((EditText) pills.getChildAt(0).findViewById(R.id.name_edit)).setText("Aspirin");
        pills.getChildAt(0).findViewById(R.id.content_layout).performClick();
        Dialog numbers = ShadowDialog.getLatestDialog();
        ((EditText) numbers.findViewById(R.id.min_edit)).setText("1");
        ((EditText) numbers.findViewById(R.id.max_edit)).setText("20");
        numbers.findViewById(R.id.confirm_view).performClick();

        // The second navigation text acts as save; the pill is created first with the default
        // image url, then the reminder refers to it.
        add.onNavText2Clicked();
        AppHarness.waitFor(add::isFinishing);
        Map<String, Object> pill = app.server.records("pills").get(0);
        assertTrue(String.valueOf(pill.get("url")).startsWith("http://"));
        // Both sides go through String.valueOf, so the id compares the same whatever number or
        // string type the server record holds it as.
        assertEquals(String.valueOf(pill.get("id")), String.valueOf(app.server.records("reminders").get(0).get("pillids")));
    }

    /** AddMedicineRemindNew: a pill picked again in EditMedicine is listed once, and deleting the pill after it leaves that pill in the reminder. */
    @Test
    public void aPillAddedTwiceIsListedOnceAndThePillAfterItDeletes() throws Exception {
        int aspirin = addPill("Aspirin", "1", "20");
        int zinc = addPill("Zinc", "1", "10");
        AddMedicineRemindNewActivity add = start(AddMedicineRemindNewActivity.class, null);
        // Aspirin is picked twice and Zinc once; the duplicate is dropped, which leaves 2 adapter
        // items: Aspirin at 0 and Zinc at 1.
        for (int id : new int[] {aspirin, aspirin, zinc}) {
            add.findViewById(R.id.add_remind_add_pills_btn).performClick();
            shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("pillId", id));
        }
        RecyclerView pills = add.findViewById(R.id.add_remind_pills_list);
        assertEquals(2, pills.getAdapter().getItemCount());

        // Scrolling and idling the main looper lays out position 1 so it has a view holder;
        // tapping the first child of its swipe_right view deletes Zinc.
        pills.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) pills.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.swipe_right)).getChildAt(0).performClick();
        add.findViewById(R.id.add_remind_upload_btn).performClick();
        AppHarness.waitFor(add::isFinishing);
        // After the deletion the reminder's pillids holds only Aspirin's id.
        assertEquals(String.valueOf(aspirin), String.valueOf(app.server.records("reminders").get(0).get("pillids")));
    }

    @Test
    public void aReminderDeletedInEditModeIsGoneFromTheServerAndTheList() throws Exception {
        addReminder(addPill("Aspirin", "1", "20"), 7, 127);
        MedecineRemindMainActivity home = start(MedecineRemindMainActivity.class, null);
        LinearLayout list = home.findViewById(R.id.remind_container);
        AppHarness.waitFor(() -> list.getChildCount() == 1);

        // The second navigation text turns on edit mode, in which each row's delete button becomes
        // visible; the test waits for that before tapping.
        home.onNavText2Clicked();
        AppHarness.waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.del_button).getVisibility() == View.VISIBLE);
        list.getChildAt(0).findViewById(R.id.del_button).performClick();
        // Deleting asks for confirmation, and the positive button of the latest alert confirms it;
        // the record then goes from the server and the empty-list text shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AppHarness.waitFor(() -> app.server.records("reminders").isEmpty());
        AppHarness.waitFor(() -> home.findViewById(R.id.remind_list_empty_text).getVisibility() == View.VISIBLE);
    }

    @Test
    public void todaysDosesAreListedBeforeTheOthers() throws Exception {
        int pill = addPill("Aspirin", "1", "20");
        // The weekday counts from 1, so it is shifted to bit weekday−1; for example, weekday 3
        // gives today = 1 << 2 = 4, and 127 & ~4 = 123.
        int today = 1 << (DateUtils.getChineseWeekday(DateUtils.getNowSeconds()) - 1);
        // The 06:00 reminder covers every day but today, and the 09:00 one covers only today.
        addReminder(pill, 6, 127 & ~today);
        addReminder(pill, 9, today);

        MedecineRemindMainActivity home = start(MedecineRemindMainActivity.class, null);
        LinearLayout list = home.findViewById(R.id.remind_container);
        AppHarness.waitFor(() -> list.getChildCount() == 2);
        // 09:00 comes first despite its later hour, because today's doses are listed before the
        // others.
        assertEquals("09:00", rowTime(list, 0));
        assertEquals("06:00", rowTime(list, 1));
    }

    /**
     * Opens the dose detail screen with the extras it reads: owner id, reminder id, due time in
     * seconds, an unconfirmed state, and pillinfo as the pill id followed by a dose of 1 with six
     * decimals.
     */
    private MedecineRecordDetailActivity dose(int userId, int remindId, long due, int pill) {
        Intent extras = new Intent().putExtra("userid", userId).putExtra("remindid", remindId).putExtra("timestamp", due)
                .putExtra("remindstate", false).putExtra("pillinfo", pill + ",1.000000");
        return start(MedecineRecordDetailActivity.class, extras);
    }

    /** Pairs the band, adds Aspirin with a daily reminder and confirms today's dose; gives the pill and reminder ids. */
    private int[] confirmTodaysAspirin() throws Exception {
        // The reminder is set for hour 0 on all seven days, so today's begin time is already due
        // and the confirm is allowed.
        app.pairBand();
        int pill = addPill("Aspirin", "1", "20");
        addReminder(pill, 0, 127);
        // The server gives the reminder id as some Number type, so intValue() converts it whatever
        // its boxed type.
        int remindId = ((Number) app.server.records("reminders").get(0).get("id")).intValue();
        MedecineRecordDetailActivity detail = dose(uid, remindId, DateUtils.getTodayBeginSeconds(), pill);
        View confirm = detail.findViewById(R.id.medecine_record_confirmbtn);
        confirm.performClick();
        // A hidden confirm button marks the confirmation as done; the method returns {pill id,
        // reminder id}.
        AppHarness.waitFor(() -> confirm.getVisibility() == View.GONE);
        return new int[]{pill, remindId};
    }

    @Test
    public void aDoseConfirmedIsFinishedInTheHistory() throws Exception {
        int remindId = confirmTodaysAspirin()[1];
        // Confirming sends exactly one record to the server's confirms table.
        assertEquals(1, app.server.records("confirms").size());

        EditMedicineActivity plain = start(EditMedicineActivity.class, null); // a medicine saved without a photo
        type(plain, R.id.name_edit, "Zinc");
        type(plain, R.id.count_edit, "1");
        type(plain, R.id.total_count_edit, "10");
        plain.findViewById(R.id.save_button).performClick();
        AppHarness.waitFor(plain::isFinishing);
        // The dose detail for the photo-less medicine only has to open; its screen is not checked.
        dose(uid, remindId, DateUtils.getTodayBeginSeconds(), shadowOf(plain).getResultIntent().getIntExtra("pillId", 0)); // its dose detail opens

        MedecineHistoryActivity history = start(MedecineHistoryActivity.class, null);
        // The history counts as finished once a local history entry is marked finished and the
        // screen shows a "Today" line.
        AppHarness.waitFor(() -> MedicineHistoryDao.getInstance().listByUserId(uid).stream().anyMatch(PillHistory::isFinished));
        AppHarness.waitFor(() -> AppHarness.shownText(history.getWindow().getDecorView()).contains("Today\n"));
    }

    @Test
    public void aDoseOpenedFromTheHistoryOnAGermanPhoneKeepsItsPill() throws Exception {
        Locale before = Locale.getDefault();
        // Under Locale.GERMANY a locale-dependent number format writes a decimal comma; the
        // assertion expects the pillinfo extra to keep "1.000000".
        Locale.setDefault(Locale.GERMANY);
        try {
            int pill = confirmTodaysAspirin()[0];

            MedecineHistoryActivity history = start(MedecineHistoryActivity.class, null);
            RecyclerView rows = history.findViewById(R.id.pill_history_recyclerview);
            AppHarness.waitFor(() -> MedicineHistoryDao.getInstance().listByUserId(uid).stream().anyMatch(PillHistory::isFinished));
            AppHarness.waitFor(() -> AppHarness.shownText(rows).contains("Aspirin\n"));
            View taken = null;
            // The last visible content row is the one tapped; its click starts the dose detail,
            // whose intent is read from the application's queue of started activities.
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i).findViewById(R.id.medecine_history_content_rl);
                if (row.getVisibility() == View.VISIBLE) {
                    taken = row;
                }
            }
            taken.performClick();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(pill + ",1.000000", opened.getStringExtra("pillinfo"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aDoseIsNotConfirmedBeforeItIsDueNorForSomeoneElse() throws Exception {
        int pill = addPill("Aspirin", "1", "20");
        // Due one hour (3600 s) after now, so the confirm is refused and a toast tells the user it
        // is too early.
        MedecineRecordDetailActivity early = dose(uid, 1, DateUtils.getNowSeconds() + 3600, pill);
        early.findViewById(R.id.medecine_record_confirmbtn).performClick();
        assertEquals(early.getString(R.string.Confirms_before_now), ShadowToast.getTextOfLatestToast());

        // Another user's dose shows no confirm button, and neither case sends anything to the
        // server.
        MedecineRecordDetailActivity friends = dose(uid + 1, 1, DateUtils.getTodayBeginSeconds(), pill);
        assertEquals(View.GONE, friends.findViewById(R.id.medecine_record_confirmbtn).getVisibility());
        assertTrue(app.server.records("confirms").isEmpty());
    }

    @Test
    public void aDoseLargerThanTheStockIsRefused() throws Exception {
        EditMedicineActivity edit = start(EditMedicineActivity.class, null);
        type(edit, R.id.name_edit, "Aspirin");
        // A dose of 5 against a stock of 2 is refused with a toast, and the screen stays open.
        type(edit, R.id.count_edit, "5");
        type(edit, R.id.total_count_edit, "2");
        edit.findViewById(R.id.save_button).performClick();

        assertEquals(edit.getString(R.string.times_not_lagger_count), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void aPharmacyAddedIsSavedAndListed() throws Exception {
        app.pairBand();
        // Type 0 opens the pharmacy form, and true opens the add form rather than a detail view.
        Intent extras = new Intent().putExtra("med_healthcare_type", 0).putExtra("med_healthcare_add_or_detail", true);
        MedecineHealthCareAddActivity add = start(MedecineHealthCareAddActivity.class, extras);
        type(add, R.id.title_edit, "Corner Pharmacy");
        add.findViewById(R.id.medecine_health_care_add_save_button).performClick();
        AppHarness.waitFor(() -> app.server.records("pharmacys").size() == 1);

        start(MedecineHealthCareActivity.class, new Intent().putExtra("med_healthcare_type", 0));
        // The pharmacy list screen fills the local table asynchronously; the wait ends once
        // queryAll returns a non-null list.
        AppHarness.waitFor(() -> MedicinePharmacyTable.getInstance().queryAll() != null);
        assertEquals("Corner Pharmacy", ((HealthCareModel) MedicinePharmacyTable.getInstance().queryAll().get(0)).getName());
    }

    @Test
    public void aPharmacyNotSavedForANetworkErrorClosesTheProgressWithAMessage() throws Exception {
        Intent extras = new Intent().putExtra("med_healthcare_type", 0).putExtra("med_healthcare_add_or_detail", true);
        MedecineHealthCareAddActivity add = start(MedecineHealthCareAddActivity.class, extras);
        type(add, R.id.title_edit, "Corner Pharmacy");
        saveWithTheServerDown(add, R.id.medecine_health_care_add_save_button);
    }

    @Test
    public void myOwnInfoIsSavedAsTheOwnerContact() throws Exception {
        MedMyRealInfoActivity info = start(MedMyRealInfoActivity.class, null);
        type(info, R.id.med_real_info_name, "Pat Doe");
        info.findViewById(R.id.med_real_info_save).performClick();
        AppHarness.waitFor(info::isFinishing);

        Map<String, Object> contact = app.server.records("contacts").get(0);
        // isowner is 1 for the user's own contact; the local owner is then shown by name on the
        // medicine home screen.
        assertEquals(1, ((Number) contact.get("isowner")).intValue());
        assertEquals("Pat Doe", MedicineDoctorTable.getInstance().getOwner().getName());
        String home = AppHarness.shownText(start(MedecineRemindMainActivity.class, null).getWindow().getDecorView());
        assertTrue(home, home.contains("Pat Doe so your doctor"));
    }

    @Test
    public void myOwnInfoNotSavedForANetworkErrorClosesTheProgressWithAMessage() throws Exception {
        MedMyRealInfoActivity info = start(MedMyRealInfoActivity.class, null);
        type(info, R.id.med_real_info_name, "Pat Doe");
        saveWithTheServerDown(info, R.id.med_real_info_save);
    }

    /** Taps save with the server down: the progress closes and the network error is shown. */
    private static void saveWithTheServerDown(Activity screen, int saveButton) {
        ClingServer.stop();
        screen.findViewById(saveButton).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        AppHarness.waitFor(() -> !progress.isShowing());
        assertEquals(screen.getString(R.string.http_exception), ShadowToast.getTextOfLatestToast());
    }
}
