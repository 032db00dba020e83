/*
 * Builds or edits a timed medicine reminder: a list of pills, a weekday mask and an hour and
 * minute, which are saved to a server and then to the local database and the paired device. Each
 * complete pill is uploaded on its own through the shared uploadListener, keyed by its request
 * time in seconds; the server ids returned are gathered in order and joined into the reminder's
 * pill list. The reminder is uploaded only after its pills succeed, and its success starts a fetch
 * of all reminders. That fetch rewrites the local reminder table, pushes it to the device and
 * closes the screen. Pill photos travel a separate path: camera or gallery result, crop, scale,
 * then an image upload whose returned URL is written back to the pill at the clicked row.
 */
package com.tortavia.cling.homepage.medicine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.MedicineNumberDialog;
import app.dialog.MedicinesHistoryDialog;
import app.dialog.TakeOrChoosePhotoDialog;
import app.gps.db.MedicineInfoDao;
import app.gps.db.MedicineRemindDao;
import app.model2.PillInfo;
import app.model2.PillReminder;
import app.net.ImageUploader;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.FileConstants;
import app.util.LogUtil;
import app.util.VersionUtil;
import app.util2.ClickGuard;
import app.util2.ClingCommonUtil;
import app.util2.ImageLoader;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.ReminderSelectWeekdayView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.cling.util.blur.RenderScriptBlur;
import com.tortavia.clingsdk.network.ClingNetWorkService;


import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the pill rows, the history dialog, the quantity dialog and the photo
 * dialog's buttons, so results from all of them land in this one class.
 */
public class AddMedicineRemindActivity extends ClingBleBaseActivity
        implements PillSelectAdapter.OnAddMedicineListener, AddRemindAdapter.OnImageClickListener,
        AddRemindAdapter.OnNameChangeListener,MedicineNumberDialog.NumberUpdateListener, View.OnClickListener{
    private ScrollView scrollView;
    private ReminderSelectWeekdayView mSelectWeekdayRow;

    /**
     * Server id of the reminder being edited; it stays 0 for a new reminder and is sent as-is in
     * uploadReminder.
     */
    private int mPillReminderId = 0;
    /**
     * One bit per weekday, seven low bits set by default; it is refreshed from the weekday row
     * whenever the selection changes and again just before upload.
     */
    private int mSelectWeekdaysBitmask = 127;//default 01111111 every day
    private TimePicker mPillReminderTimePicker = null;

    private TextView tvHisotryPill;
    private RelativeLayout addPillButton;

    private MedicinesHistoryDialog medicinesHistoryDialog;
    private TakeOrChoosePhotoDialog takeOrChoosePhotoDialog;
    /**
     * Counts calls to scrollToPill; it is static and is reset to 0 in getData, so each opening of
     * the screen starts the scroll estimate anew.
     */
    public static int scrollNumber=0;
    /**
     * Scroll target found on the first scrollToPill call, used as the base for later estimates.
     */
    private  int scrollFirstY=0;
    /**
     * Growth in scroll target between the first and second scrollToPill calls, taken as the height
     * one added row needs.
     */
    private int scrollStepOffset=0;



    private RecyclerView pillListView;
    private AddRemindAdapter adapter;

    /**
     * Path of the crop output file; set before a crop starts and read back when the crop result
     * arrives.
     */
    String currentImagePath = null;
    /**
     * Row whose image was clicked, kept static so it still holds the row when the photo and crop
     * results return to this activity.
     */
    private static int imagePosition;

    /**
     * Pill rows shown in the list; the same list object is handed to the adapter when it is built.
     */
    private ArrayList pills;
    private boolean lastPillIncompleted = true;



    /**
     * Maps the request time in seconds to the pill sent in that request. Entries stay after
     * success, so the size counts requests sent, including failed ones.
     */
    private Map mPendingRequestedPills;

    /**
     * Same keys as the pending map, holding pills whose upload got an error; entries leave when a
     * later upload of that pill succeeds.
     */
    private Map mFailedRequestedPills;
    /**
     * Server ids of uploaded pills in success order, each at most once; this order becomes the
     * reminder's comma-separated pill list.
     */
    private ArrayList mSuccessedPillIds;
    /**
     * Copy of each pill as it stood when its upload succeeded, keyed by server id, used to spot
     * later edits.
     */
    private Map mSuccessedPills;
    /**
     * Set when failed pills are resent; while set, a success that empties the failed map starts
     * the reminder upload.
     */
    private boolean uploadAllAgain = false;
    /**
     * True when the screen opened with intent extras, which makes it load and update an existing
     * reminder instead of inserting one.
     */
    private  boolean isFromEdit = false;

    /**
     * Local id of the edited reminder, reused as-is so the update targets the same local row.
     */
    private int editLocalId;

    /**
     * Set when the finish button had to upload the last pill first, so that pill's success
     * response goes on to upload the reminder.
     */
    private boolean rightBtnClicked = false;

    /**
     * Set when a pill has no image and no default image URL is stored yet; the next image response
     * then becomes the default and the pill is sent.
     */
    private  boolean waitingDefaultImage = false;


    /**
     * Reminder built by uploadReminder and completed with its server id when the response arrives;
     * static, so only the latest one is kept.
     */
    private static PillReminder currentReminder;

    private boolean isImageChanged;


    @Override
    protected void handleBackKey() {
        // With unsaved changes, a blurred capture of the current window (radius 25) is shown in
        // the temp image view before the base class handles the back key.
        if (isContentChanged()) {
            ImageView tempImageView = (ImageView) findViewById(R.id.temp_image);
            Bitmap drawing = ClingCommonUtil.captureWindowBitmap(this);
            Bitmap blur_l = RenderScriptBlur.blurBitmap(this, drawing, 25);
            tempImageView.setVisibility(View.VISIBLE);
            tempImageView.setImageBitmap(blur_l);

        }
        super.handleBackKey();

    }

    @Override
    public void addMedicine(int position) {
    }

    @Override
    protected void initNavBar() {
        super.initNavBar();
        // The navigation bar field is rebound to this layout's own bar view so the title and right
        // button set in initViews apply to it.
        navBar = (NavigationBarView) findViewById(R.id.nav_bar);
    }


    private void choosePhoto() {
        LogUtil.logInfo("AddMedicineRemindActivity", "choosePhoto() clickImagePosition() position : " + imagePosition);
        pickImageFromGallery();
    }

    private void takePhoto() {
        LogUtil.logInfo("AddMedicineRemindActivity", "takePhoto() clickImagePosition() position : " + imagePosition);
        captureImageToFile();
    }

    @Override
    public void clickImagePosition(final int position) {
        // Stored before the dialog opens because the chosen photo only returns later, through the
        // activity result callbacks.
        imagePosition  = position;
        takeOrChoosePhotoDialog.show();

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LogUtil.trace("AddMedicineRemindActivity");
        initViews();
    }

    private void getData() {
        LogUtil.logInfo("AddMedicineRemindActivity", "getData()");
        Intent intent = getIntent();

        // All tracking collections are rebuilt here, so a fresh screen starts with no pending,
        // failed or successful uploads.
        pills = new ArrayList(1);
        mPendingRequestedPills = new HashMap(5);
        mFailedRequestedPills = new HashMap(5);
        mSuccessedPillIds = new ArrayList(5);
        mSuccessedPills = new HashMap(5);
        uploadAllAgain = false;


        // Any extras at all select edit mode; otherwise one empty pill row with zero counts is
        // shown for the user to fill in.
        if(intent!=null&&intent.getExtras()!=null){
            Bundle bundle = intent.getExtras();
            loadEditData(bundle);
        }else{
            isFromEdit = false;
            PillInfo pill = new PillInfo();
            pill.setTimes(0);
            pill.setTotalNumber(0);
            pills.add(pill);

        }

        scrollNumber=0;
        scrollFirstY=0;
        scrollStepOffset=0;

    }

    @Override
    public void setNameAtPosition(int position, Editable name) {
        // Writes the typed name straight into the adapter's pill object, so a pill already
        // uploaded now differs from its success copy, which hasEditedUploadedPill then detects.
        PillInfo pill = adapter.getPill(position);
        pill.setName(name.toString());
    }

    /**
     * A pill is incomplete when its name is empty or its dose count or total is 0; for example
     * name "A", dose 1, total 0 is still incomplete. The result is also kept in
     * lastPillIncompleted.
     */
    private boolean isLastPillIncomplated() {
        lastPillIncompleted = true;
        PillInfo lastInfo = getLastPill();
        String pillName = lastInfo
                .getName();
        float pillCount = lastInfo
                .getTimes();
        float totalCount = lastInfo.getTotalNumber();

        if (!(TextUtils.isEmpty(pillName) || (pillCount == 0) || ( totalCount == 0))) {
            lastPillIncompleted = false;
        }

        return lastPillIncompleted;
    }





    private PillInfo getLastPill() {
        int size = pills.size();
        // Indexes the adapter with the size of the activity's list, so both must hold the same
        // rows.
        return adapter.getPill(size-1);

    }


    @Override
    public void updateMedicineNum(int position, float num, float total) {
        // Called when the quantity dialog reports new values; the dose and total are stored on the
        // row's pill and only that row is redrawn.
        PillInfo pill = adapter.getPill(position);
        pill.setTimes(num);
        pill.setTotalNumber(total);
        adapter.notifyItemChanged(position);

    }

    private void initViews() {
        LogUtil.logInfo("AddMedicineRemindActivity", "getView()");

        scrollView = (ScrollView)findViewById(R.id.add_pill_scroll);


        navBar.setNavTitle(R.string.add_medicine_remind);


        navBar.setNavRightText(R.string.finish);
        navBar.setNavRightClickable(true);
        navBar.setNavRightTextColor(Color.WHITE);

        mSelectWeekdayRow = (ReminderSelectWeekdayView) findViewById(R.id.pill_reminder_select_weekday_row);
        mPillReminderTimePicker = (TimePicker) findViewById(R.id.pill_reminder_time_picker);
        tvHisotryPill = (TextView) findViewById(R.id.history_pill_tv);
        addPillButton = (RelativeLayout) findViewById(R.id.btn_add_pill);

        pillListView = (RecyclerView)findViewById(R.id.pill_list);

        // getData runs after the weekday row and time picker are found because edit mode writes
        // the saved values into them, and before the adapter is built so it sees the loaded pills.
        getData();

        adapter = new AddRemindAdapter(this,pills);
        adapter.setImageClickListener(this);
        adapter.setNameListener(this);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        pillListView.setLayoutManager(manager);//设置布局管理器为线性布局
        pillListView.setItemAnimator(new DefaultItemAnimator());
        pillListView.setAdapter(adapter);
        mSelectWeekdayRow.setWeekdayCtrlOnClickListener(new ReminderSelectWeekdayView.WeekdayListener() {
            @Override
            public void onWeekdaysChanged() {
                setContentChanged(true);
                // Keeps the mask in step with the row on every change so it is current even before
                // upload reads it again.
                mSelectWeekdaysBitmask = mSelectWeekdayRow.getWeekdayBits();
            }
        });
        // Blocking descendant focus keeps the picker's fields from taking focus and raising the
        // keyboard.
        mPillReminderTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        mPillReminderTimePicker.setIs24HourView(true);
        mPillReminderTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                setContentChanged(true);
            }
        });

        medicinesHistoryDialog = new MedicinesHistoryDialog(this,R.style.sharePopupDialog);
        medicinesHistoryDialog.setCanceledOnTouchOutside(true);
        medicinesHistoryDialog.setItemListener(this);
        int userId = DeviceState.getInstance().getUserId();
        // The history list is read once here, so pills saved while this screen is open do not
        // appear in the dialog until it is reopened.
        final ArrayList historyPills = MedicineInfoDao.getInstance().listByUserId(userId);
        medicinesHistoryDialog.setData2(historyPills);

        takeOrChoosePhotoDialog = new TakeOrChoosePhotoDialog(this);
        takeOrChoosePhotoDialog.setButtonsClickListener(this);

        tvHisotryPill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(historyPills!=null&&historyPills.size()>0){
                    medicinesHistoryDialog.show();
                    // Posted so the scroll runs after layout, when the add button's on-screen
                    // position is known.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            int [] lcation=new int[2];
                            addPillButton.getLocationOnScreen(lcation);
                            LogUtil.logInfo("AddMedicineRemindActivity","position : "+lcation[1]);
                            scrollView.smoothScrollTo(0,lcation[1]);
                        }
                    });
                }else{
                    showToast(R.string.no_history_data);
                }

            }
        });

        addPillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) baseContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // The keyboard is hidden first so the name being typed is finished before the
                    // last pill is checked.
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);//强制隐藏键盘
                }
                if(!isLastPillIncomplated()){
                    PillInfo lastPill = getLastPill();

                    // A pill with no server id yet (id 0 or below) is uploaded now, before a new
                    // empty row is added after it.
                    if(lastPill.getPillId()<=0){
                        prepareAndUploadPill(getLastPill(),adapter.getItemCount()-1);

                    }
                    PillInfo pillInfo = new PillInfo();
                    adapter.addPill(pillInfo);
                    setContentChanged(true);
                    adapter.notifyDataSetChanged();
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted so the scroll uses the button position after the new row has
                            // been laid out.
                            scrollToPill(0);
                        }
                    });

                }else{
                    showToast(R.string.storing_time_is_empty,Gravity.NO_GRAVITY);
                }
            }
        });


    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.take_photo_button:
                takePhoto();

                takeOrChoosePhotoDialog.dismiss();

                break;
            case R.id.choose_photo_button:
                choosePhoto();

                takeOrChoosePhotoDialog.dismiss();

                break;
            case R.id.cancel_button:
                takeOrChoosePhotoDialog.dismiss();

                break;
        }
    }

    public void addMedicine(PillInfo pillInfo) {
        LogUtil.logInfo("AddMedicineRemindActivity","pill from history : "+pillInfo);
        PillInfo lastPill = getLastPill();
        // A complete last pill without a server id is uploaded before the history pill is placed.
        if (!isLastPillIncomplated()){
            if(lastPill.getPillId()<=0){
                prepareAndUploadPill(lastPill,adapter.getItemCount()-1);

            }
        }
        // An incomplete last row is replaced by the history pill rather than left as an empty row
        // above it; a complete last row gets the history pill appended after it.
        if(TextUtils.isEmpty(lastPill.getName())||lastPill.getTimes() == 0 || lastPill.getTotalNumber() == 0){
            adapter.setPill(pillInfo,pills.size()-1);
        }else{
            adapter.addPill(pillInfo);
        }
        setContentChanged(true);
        adapter.notifyDataSetChanged();
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollToPill(0);
            }
        });

        // The history pill is always sent again, at the last index, so it gets its id into the
        // success list for this reminder.
        prepareAndUploadPill(pillInfo, adapter.getItemCount()-1);

        medicinesHistoryDialog.dismiss();

    }








    /**
     * Walks every row whose id already has a success copy and compares it by PillInfo.equals. The
     * first mismatch removes that id from the success tracking and ends the walk, so at most one
     * pill is removed per call.
     */
    private boolean hasEditedUploadedPill(){
        boolean changed = false;
        ArrayList pills = adapter.getPills();

        for (Object object : pills) {

            PillInfo info = (PillInfo)object;
            int pillId = info.getPillId();
           if(mSuccessedPills.get(pillId)!=null){
               LogUtil.logInfo("AddMedicineRemindActivity","pillInfos pill : " + info);
               LogUtil.logInfo("AddMedicineRemindActivity","successedPillinfos pill : " + mSuccessedPills.get(pillId));
               if(!info.equals(mSuccessedPills.get(pillId))){
                   removeDeletedPills(pillId);
                   changed = true;
                   break;
               }
           }
        }

        return changed;
    }

 /**
  * Does nothing unless the id is in the success list. Every matching id is removed from that list,
  * and every pending entry whose pill carries the id is dropped, so a resend is tracked fresh. The
  * success copy map is left as is.
  */
 public void removeDeletedPills(int pillid) {

        if(mSuccessedPillIds.contains(pillid)){
            Iterator successedIterator = mSuccessedPillIds.iterator();
            while(successedIterator.hasNext()){
                int successedPillId = (Integer) successedIterator.next();
                if(successedPillId == pillid){
                    successedIterator.remove();
                    LogUtil.logInfo("AddMedicineRemindActivity","removed successed pillid : "+pillid+", all pillid : " +mSuccessedPillIds );
                }
            }

            Iterator failedIterator = mPendingRequestedPills.values().iterator();
            while(failedIterator.hasNext()){
                int failedPillId = ((PillInfo)failedIterator.next()).getPillId();
                if(failedPillId == pillid){
                    failedIterator.remove();
                }
            }

        }


    }

    private void loadEditData(Bundle bundle) {
        isFromEdit = true;
        // The reminder to edit is looked up by the server id in the extras; the local id is kept
        // for the later update.
        int remindId = bundle.getInt("remindid");
        editLocalId = bundle.getInt("localid");

        PillReminder reminderInforModel= MedicineRemindDao.getInstance().findByRemindId(remindId);
        LogUtil.logInfo("AddMedicineRemindActivity","from edit reminderInforModel : " +remindId);

        if (reminderInforModel != null) {
            // The stored pill ids are a comma-separated list, such as "12,15"; each is parsed as
            // an int and its pill loaded for the current user, in the stored order.
            ArrayList pillInfosId = new ArrayList(Arrays.asList(reminderInforModel
                    .getPillIds().split(",")));
            LogUtil.logInfo("AddMedicineRemindActivity","pillInfosId : " +pillInfosId);
            int length = pillInfosId.size();
            for (int i = 0; i < length; i++) {
                int id = Integer.parseInt(String.valueOf(pillInfosId.get(i)));
                int userId = DeviceState.getInstance().getUserId();
                PillInfo pillInfo = MedicineInfoDao.getInstance().findByIdAndUserId(id,userId);
                LogUtil.logInfo("AddMedicineRemindActivity","from edit init, pill : " +pillInfo);
                pills.add(pillInfo);
            }
            mSelectWeekdaysBitmask = reminderInforModel.getWeekday();
            mSelectWeekdayRow.setWeekdayBits(mSelectWeekdaysBitmask);
            mPillReminderTimePicker.setCurrentHour(reminderInforModel.getHour());
            mPillReminderTimePicker.setCurrentMinute(reminderInforModel.getMinute());

            // Keeping the server id makes the later upload edit this reminder instead of creating
            // a new one.
            mPillReminderId = reminderInforModel.getReminderId();
        }

    }

    private void fetchAllReminders() {
        // The response to this request is handled by uploadListener, which rewrites the local
        // reminders and closes the screen.
        if (networkRequester != null) {
            int userId = DeviceState.getInstance().getUserId();
            networkRequester.requestAllRemind(userId,uploadListener);
        }
    }

    /**
     * Scrolls so the add button sits near the bottom of the scroll view. The first call measures a
     * base, the second measures one row's step, and later calls estimate instead of measuring.
     * Example: base 300 and second distance 480 give step 180, so the third call (count 2) scrolls
     * to 300 + (180 + 50) * 2 = 760, plus offset.
     */
    private void scrollToPill(int offset) {
        int[] location = new int[2];
        addPillButton.getLocationOnScreen(location);
        // Distance is the button's screen Y less the scroll view's height, clamped at 0; a button
        // at 1500 in a 1200-high view gives 300.
        int scrollDistance = location[1]-scrollView.getMeasuredHeight();
        scrollDistance = scrollDistance<0?0:scrollDistance;
        if(scrollNumber==0) {
            scrollFirstY = scrollDistance;
        }else if(scrollNumber==1){
            scrollStepOffset = scrollDistance-scrollFirstY;
        }else{
            scrollDistance = scrollFirstY+(scrollStepOffset+50)*scrollNumber;
        }
        scrollNumber++;
        scrollView.smoothScrollTo(0,scrollDistance+offset);
    }

    /**
     * Shows an error with a single dismiss button; the user stays on the screen to correct the
     * pill.
     */
    private void showErrorDialog(final int msgStringId) {
        AlertDialog dialog = createAlertDialog(this,
                0,
                getString(R.string.error),
                getString(msgStringId));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.got_it),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog1, int which) {

                    }
                });

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    private void showRetryDialog(final String message) {
        AlertDialog dialog = createAlertDialog(this,
                2,
                getString(R.string.error),
                message);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.exit_upgrade),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        // The checks make each listener act only on its own button.
                        if (which != DialogInterface.BUTTON_NEGATIVE) {
                            return;
                        }
                        AddMedicineRemindActivity.this.finish();
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.retry),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        }
                        // Retry rebuilds the reminder from the current controls and success ids
                        // and sends it again.
                        uploadReminder();

                    }
                });

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }





    /**
     * One listener receives every response from this screen, told apart by URL prefix: pill edits,
     * reminder edits, the full reminder list and image uploads.
     */
    private ResponseListener uploadListener = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest request, Object obj) {
            LogUtil.logInfo("AddMedicineRemindActivity", "onFileDownloadResponse()");

        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object obj) {
            dismissProgressAsync();
            LogUtil.logInfo("AddMedicineRemindActivity", "obj : " +obj );
            // Only map failures are handled; any other failure result only hides the progress
            // indicator.
            if ((obj != null) && (obj instanceof Map)) {
                try {
                    final Map data = DisplayUtils.toMap(obj);
                    if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/editpill")) {
                        // The failure carries back the request time sent with the pill, which is
                        // the key of that pill in the pending map.
                        long asyncretKey = DisplayUtils.getLong(data, "async_time");
                        int retcode = DisplayUtils.getInt(data, "status_code");
                        PillInfo failedPill = (PillInfo) mPendingRequestedPills.get(asyncretKey);
                        // Status 4019 shows the name-not-unique message and clears
                        // rightBtnClicked, so a later success does not start the reminder upload.
                        if (retcode == 4019) {
                            rightBtnClicked = false;
                            mFailedRequestedPills.put(asyncretKey, failedPill);
                            LogUtil.logInfo("AddMedicineRemindActivity", "failedRequestedPills values : " + mFailedRequestedPills.values());
                            AddMedicineRemindActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorDialog(R.string.name_is_not_unique);
                                }
                            });

                        } else {
                            // Any other pill failure is also recorded under its request key, so
                            // the finish button later resends it instead of uploading the
                            // reminder.
                            mFailedRequestedPills.put(asyncretKey, failedPill);
                            LogUtil.logInfo("AddMedicineRemindActivity", "failedRequestedPills values : " + mFailedRequestedPills.values());
                            AddMedicineRemindActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorDialog(R.string.medicine_info_uploaded_failed);
                                }
                            });

                        }
                    } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/editreminder")) {
                        AddMedicineRemindActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The server's error text is shown when present; otherwise a
                                // generic failure message is used.
                                String errorMessage = DisplayUtils.getString(data,"error_msg");
                                if (TextUtils.isEmpty(errorMessage)){
                                    showRetryDialog(getString(R.string.medicine_remind_uploaded_failed));
                                }else{
                                    showRetryDialog(errorMessage);
                                }
                            }
                        });
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onResponse(ServerRequest request, String body) {
            dismissProgressAsync();
            LogUtil.logInfo("AddMedicineRemindActivity", "success response 1 : " + body);

            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/editpill")) {
                LogUtil.logInfo("AddMedicineRemindActivity", "response of pill/editpill : " + body);
                try {
                    JSONObject retResult = new JSONObject(body);
                    // The response echoes the request time, which finds the pill that was sent;
                    // that pill object gets its new server id.
                    long requestUnixTime = retResult.getJSONObject("data").getLong("time");
                    int pillId = retResult.getJSONObject("data").getInt("id");
                    PillInfo pillInfo = new PillInfo();
                    if(mPendingRequestedPills !=null){
                        pillInfo = (PillInfo) mPendingRequestedPills.get(requestUnixTime);
                        pillInfo.setPillId(pillId);
                    }

                    String retcode = retResult.getString("status_code");
                    if (retcode.equals("200")) {

                        // An id is added only once, so a pill resent after an edit keeps a single
                        // place in the reminder's pill list.
                        if(!mSuccessedPillIds.contains(pillId)){
                            mSuccessedPillIds.add(pillId);
                        }

                        // A field-by-field copy is stored, so later edits to the row's pill do not
                        // change the copy that hasEditedUploadedPill compares against.
                        PillInfo newPill = new PillInfo();
                        newPill.setTotalNumber(pillInfo.getTotalNumber());
                        newPill.setTimes(pillInfo.getTimes());
                        newPill.setUrl(pillInfo.getUrl());
                        newPill.setPillId(pillInfo.getPillId());
                        newPill.setName(pillInfo.getName());
                        newPill.setRemainNumber(pillInfo.getRemainNumber());

                        mSuccessedPills.put(pillId,newPill);
                        LogUtil.logInfo("AddMedicineRemindActivity", "successedPillIds : " + mSuccessedPillIds + " , success key : " + requestUnixTime+", pillId : " +pillId+", pill : "+pillInfo);
                        int userId = DeviceState.getInstance().getUserId();
                        MedicineInfoDao.getInstance().save(pillInfo,userId);

                        // The failed entry for this request key is removed, then any other failed
                        // entry holding this same pill object, since a retry is sent under a new
                        // key.
                        if (mFailedRequestedPills != null && mFailedRequestedPills.containsKey(requestUnixTime)) {
                            LogUtil.logInfo("AddMedicineRemindActivity", "remove failed pill map key");
                            mFailedRequestedPills.remove(requestUnixTime);
                        }
                        if (mFailedRequestedPills != null) {
                            Iterator failedIterator = mFailedRequestedPills.values().iterator();
                            while (failedIterator.hasNext()) {
                                if (failedIterator.next() == pillInfo) {
                                    failedIterator.remove();
                                }
                            }
                        }
                        // The three checks below are independent, so one response can start the
                        // reminder upload from more than one of them: after a resend once nothing
                        // has failed, after a finish click that waited on this pill, or in edit
                        // mode once every row has succeeded.
                        if(uploadAllAgain && mFailedRequestedPills.isEmpty()){
                            LogUtil.logInfo("AddMedicineRemindActivity", "after upload all pills, upload reminder");
                            uploadReminder();
                        }
                        if(rightBtnClicked ){
                            LogUtil.logInfo("AddMedicineRemindActivity", "hasRightBtnClicked, the last pill has been uploaded, now upload the reminder");
                            uploadReminder();
                        }
                            LogUtil.logInfo("AddMedicineRemindActivity", "isFromEdit : " +isFromEdit+
                                    ", successedPillIds.size() : " + mSuccessedPillIds.size() +", medicinesAdapter.getItemCount() : "+adapter.getItemCount()+", failedRequestedPills.isEmpty() : "+mFailedRequestedPills.isEmpty());
                        if(isFromEdit&& mSuccessedPillIds.size() ==adapter.getItemCount() && mFailedRequestedPills.isEmpty()){
                            LogUtil.logInfo("AddMedicineRemindActivity", "from edit, and all pills has been uploaded");
                            uploadReminder();
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/editreminder")) {
                LogUtil.logInfo("AddMedicineRemindActivity", "response of pill/editreminder : " + body);
                try {
                    JSONObject retResult = new JSONObject(body);
                    String retcode = retResult.getString("status_code");
                    if (retcode.equals("200")) {
                        int reminderId = retResult.getJSONObject("data").getInt("id");
                        // The server id is stored before saving so the local reminder row matches
                        // the server one.
                        currentReminder.setReminderId(reminderId);
                        // An edited reminder updates its existing local row; a new one is
                        // inserted.
                        if (isFromEdit){
                            MedicineRemindDao.getInstance().update(currentReminder);
                        }else{
                            MedicineRemindDao.getInstance().insert(currentReminder);
                        }

                        showToast(R.string.add_medicine_remind_success);
                        if (ClingCommonUtil.isServiceReady()) {
                            showToast("上传reminder成功，开始向服务器请求所有reminder");
                        }
                        // The full list is fetched next; its response finishes the screen.
                        fetchAllReminders();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse resp) {
            LogUtil.logInfo("AddMedicineRemindActivity","onSimpleResponse");
            return false;
        }

        @Override
        public boolean onResponse(final ServerRequest request, HashMap rspnsMap) {
            dismissProgressAsync();
            LogUtil.logInfo("AddMedicineRemindActivity", "success response 2 : " +rspnsMap );
            // Image responses are recognised by the image server URL; the upload name is the row
            // position given to uploadNamedImage.
            if(request.url.startsWith(ImageUploader.getServerUrl())){
                LogUtil.logInfo("AddMedicineRemindActivity", "image return map : " + rspnsMap);
                String imageUrl = getDataText(rspnsMap);
                LogUtil.logInfo("AddMedicineRemindActivity", "imageUrl = " + imageUrl);
                if (imageUrl != null && !TextUtils.isEmpty(request.requestName)) {
                    final int position = Integer.parseInt(request.requestName);
                    PillInfo pill = adapter.getPill(position);
                    if (pill !=null) {
                        pill.setUrl(imageUrl);
                        // When the image was the default one, its URL is stored for future pills
                        // and the pill is uploaded now with the URL just set.
                        if(waitingDefaultImage){
                            ClingSharedPreferenceUtil.getInstance().setMedicineDefaultImage(imageUrl);
                            prepareAndUploadPill(pill, -1);
                        }
                        // The row is redrawn on the UI thread so the new image shows.
                        AddMedicineRemindActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyItemChanged(position);

                            }
                        });

                    }

                }

            }else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/allreminder")) {
                LogUtil.logInfo("AddMedicineRemindActivity", "onResponse pill/allreminder map is " + rspnsMap.toString());
                PillReminder reminder;
                Map data = DisplayUtils.getMap(rspnsMap,"data");
                int reminderId;
                int localId;
                int hour;
                int minute;
                int weekday;
                String pillIds;
                ArrayList reminders = DisplayUtils.getList(data,"reminders");
                // Every local reminder is deleted before the server list is inserted, so the local
                // table ends up as a copy of the server's.
                MedicineRemindDao.getInstance().deleteAll();
                if (reminders!=null&&reminders.size()>0){
                    for (Object reminder1 : reminders) {
                        Map o = (Map) reminder1;
                        reminder = new PillReminder();
                        reminderId = DisplayUtils.getInt(o,"id");
                        localId = DisplayUtils.getInt(o,"localid");
                        hour = DisplayUtils.getInt(o,"hour");
                        minute = DisplayUtils.getInt(o,"minute");
                        weekday = DisplayUtils.getInt(o,"weekday");
                        pillIds = DisplayUtils.getString(o,"pillids");
                        reminder.setReminderId(reminderId);
                        reminder.setLocalId(localId);
                        reminder.setHour(hour);
                        reminder.setMinute(minute);
                        reminder.setWeekday(weekday);
                        reminder.setPillIds(pillIds);
                        MedicineRemindDao.getInstance().insert(reminder);
                    }
                }
                // Without the device service the list is only saved locally; the screen finishes
                // in both cases.
                if (communicatorService!=null){
                    LogUtil.logInfo("AddMedicineRemindActivity", "add to device");
                    LogUtil.logInfo("AddMedicineRemindActivity", "db remind size is "+MedicineRemindDao.getInstance().listSortedByTime().size());
                    communicatorService.setPillReminderInfo();
                    communicatorService.sendPillReminderInfo();
                }
                finish();
            }
            return false;
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isImageChanged) {
            isImageChanged = false;
        }

    }

    @Override
    protected void setActivityContentLayout() {
        super.setActivityContentLayout();
        setContentView(R.layout.activity_add_medicine_remind);
    }



    private void uploadPill(PillInfo pill) {
        LogUtil.logInfo("AddMedicineRemindActivity", "upLoadPill()  pill : " +pill+", pill hashcode : " +pill.hashCode());
        // The request time in seconds doubles as the key that matches the response back to this
        // pill. A key already in use is moved on to the next free second, so each entry stays apart.
        long requestUnixTime = DateUtils.getNowSeconds();
        // Example: two pills sent in the same second at 1000 get keys 1000 and 1001.
        while (mPendingRequestedPills != null && mPendingRequestedPills.containsKey(requestUnixTime)) {
            requestUnixTime++;
        }
        if (mPendingRequestedPills != null) {
            mPendingRequestedPills.put(requestUnixTime, pill);
        }
        showDefaultProgress();
        int userId = DeviceState.getInstance().getUserId();
        // The key is passed to the request so the response or failure can find this pill in the
        // pending map.
        networkRequester.editPills(requestUnixTime,userId,pill,uploadListener);



    }

    /**
     * Picks the image URL before sending a pill: its own URL, else the stored default URL, else
     * the built-in default image is uploaded first. In that last case a negative position uploads
     * no image, so the pill is not sent by this call.
     */
    private void prepareAndUploadPill(PillInfo pillInfo,int position){
        if (TextUtils.isEmpty(pillInfo.getUrl())) {
            String defaultUrl = ClingSharedPreferenceUtil.getInstance().getMedicineDefaultImage();
            if(TextUtils.isEmpty(defaultUrl)){
                waitingDefaultImage = true;
                // A non-negative position names the row whose pill gets the default image URL when
                // the image response returns.
                if (position >=0) {
                    LogUtil.logInfo("AddMedicineRemindActivity", "upLoadPill() upload default image first, at position : " + position + " ,pill : " + pillInfo);
                    uploadDefaultImage(position);

                }
            }else{
                LogUtil.logInfo("AddMedicineRemindActivity", "upload pill with default image url : " + defaultUrl);
                waitingDefaultImage = false;
                pillInfo.setUrl(defaultUrl);
                uploadPill(pillInfo);

            }
        }else{
            waitingDefaultImage = false;
            uploadPill(pillInfo);

        }
    }

    private void uploadReminder() {
        LogUtil.logInfo("AddMedicineRemindActivity", "upLoadReminder()");
        currentReminder = new PillReminder();
        if (mSelectWeekdayRow !=null) {
            mSelectWeekdaysBitmask = mSelectWeekdayRow.getWeekdayBits();
        }
        // A new reminder takes the next local id after the highest stored one; for example, with a
        // highest id of 4 it gets 5.
        currentReminder.setLocalId(isFromEdit?editLocalId: MedicineRemindDao.getInstance().getMaxLocalId()+1);
        currentReminder.setHour(mPillReminderTimePicker.getCurrentHour());
        currentReminder.setMinute(mPillReminderTimePicker.getCurrentMinute());
        currentReminder.setWeekday(mSelectWeekdaysBitmask);
        currentReminder.setReminderId(mPillReminderId);
        // Pill ids are joined in success order, for example [12, 15] becomes "12,15".
        String pillIds = TextUtils.join(",", mSuccessedPillIds);
        LogUtil.logInfo("AddMedicineRemindActivity", "upLoadReminder() successedPillIds : " + mSuccessedPillIds+" ,pillIds : "+pillIds);
        currentReminder.setPillIds(pillIds);
        LogUtil.logInfo("AddMedicineRemindActivity", "new reminder : " + currentReminder);


        showDefaultProgress();
        // The reminder request time is not stored, since its response is matched by URL and the
        // reminder is kept in currentReminder.
        long requestUnixTime = DateUtils.getNowSeconds();
        int userId = DeviceState.getInstance().getUserId();
        networkRequester.editPillRemind(requestUnixTime,userId,currentReminder,uploadListener);

    }

    private void uploadAllPills() {
        int len = pills.size();
        // Every row is sent again with position -1, so rows with no image URL and no stored
        // default get no image upload here.
        for (int i = 0; i < len; i++) {

            PillInfo pill = (PillInfo) pills.get(i);
            prepareAndUploadPill(pill,-1);
        }
    }

    private void uploadDefaultImage(final int picturePosition){
        // The built-in app background image is used as the default pill image.
        Bitmap bitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.app_bg)).getBitmap();
        uploadImage("",picturePosition, bitmap);

    }

    private void retryFailedPills(Map mFailedRequestedPills) {
        uploadAllAgain = true;
        // A copy is walked, because a success response removes the retried pill from the map.
        Iterator iterator = new HashMap(mFailedRequestedPills).entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pairs = (Map.Entry) iterator.next();
            LogUtil.logInfo("AddMedicineRemindActivity", "upload pill again, pill info : " + pairs.getValue());
            // Position -1 is passed, so a pill with no image URL and no stored default is not
            // uploaded by this retry.
            prepareAndUploadPill((PillInfo)pairs.getValue(),-1);
        }
    }

    private void uploadImage(final String filePath, final int position, Bitmap bitmap){
        // A file path, when given, replaces the passed bitmap by decoding the file; an empty path
        // uses the bitmap as given.
        isImageChanged = true;
        if (!TextUtils.isEmpty(filePath)) {
            bitmap = BitmapFactory.decodeFile(filePath);
        }
        if (bitmap != null&& networkRequester!=null) {
            final Bitmap image = bitmap;
            // The upload runs on a new thread; the position string is the upload's name, which the
            // response uses to find the row.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.logInfo("AddMedicineRemindActivity", "uploadImage()");
                    networkRequester.uploadNamedImage(String.valueOf(position), image, 0, uploadListener);
                }
            }).start();

        }
    }
    @Override
    protected void onNavText2Clicked() {
        super.onNavText2Clicked();
        // A repeated quick click is ignored so the same uploads are not started twice.
        if (ClickGuard.isDoubleClick()){
            return;
        }
        // Branches in order: an edited uploaded pill resends all rows, edit mode resends all rows,
        // one request per row sends the reminder or retries failures, otherwise the last pill is
        // checked and sent first.
        if (pills!=null&&hasEditedUploadedPill()) {
            LogUtil.logInfo("AddMedicineRemindActivity","has edited uploaded pills");
            uploadAllPills();
        }else if(isFromEdit&&pills!=null){
            LogUtil.logInfo("AddMedicineRemindActivity","onNavRightBtnClicked() from edit");
            uploadAllPills();
        }
        else if (mPendingRequestedPills.size() ==  adapter.getItemCount()) {
            LogUtil.logInfo("AddMedicineRemindActivity","onNavRightBtnClicked() all pill has been uploaded");
            if (mFailedRequestedPills.isEmpty()) {
                uploadReminder();
            } else {
                retryFailedPills(mFailedRequestedPills);
            }

        } else {
            if (isLastPillIncomplated()){
                showToast(R.string.storing_time_is_empty,Gravity.NO_GRAVITY);
            }else{
                LogUtil.logInfo("AddMedicineRemindActivity","onNavRightBtnClicked() the last pill has not been uploaded, failedRequestedPills : " +mFailedRequestedPills );
                // The flag lets the last pill's success response go on to upload the reminder.
                rightBtnClicked = true;
                prepareAndUploadPill(getLastPill(), adapter.getItemCount()-1);
            }

        }
    }

   @Override
    protected void onResultOk1002(Intent data) {
        // The picked image's path is resolved and, where the platform needs it, turned into a
        // content URI through this app's file provider before cropping.
        Uri imageUri = getImageUri(data);
        String imagePath = ImageLoader.getImagePathFromUri(this,imageUri);
        if (VersionUtil.needsFileProvider()) {
            imageUri = FileProvider.getUriForFile(this, getApplicationInfo().packageName + ".fileprovider", new File(imagePath).getAbsoluteFile());
        }
       // Cropped output goes to the shared temp file, whose path is kept so the crop result can be
       // read back.
       currentImagePath = FileConstants.tempFacePath;
       Uri outputImageUri = FileConstants.tempFaceUri;
       if (VersionUtil.needsFileProvider()) {
            outputImageUri = FileProvider.getUriForFile(this, getApplicationInfo().packageName + ".fileprovider", new File(currentImagePath).getAbsoluteFile());
        }
        cropImage(imageUri, outputImageUri, 1000, 1000);

    }


    @Override
    protected void onResultOk1000Data(Intent data){
        super.onResultOk1000Data(data);
        currentImagePath = FileConstants.tempFacePath;
        Uri outputImageUri = FileConstants.tempFaceUri;
        if (VersionUtil.needsFileProvider()) {
            outputImageUri = FileProvider.getUriForFile(this, getApplicationInfo().packageName + ".fileprovider", new File(currentImagePath).getAbsoluteFile());
        }

        // The camera image already sits in the temp file, so it is cropped in place, with the same
        // URI as input and output.
        cropImage(outputImageUri, outputImageUri, 1000, 1000);
    }

    @Override
    protected void onResultOk1001(Intent data) {
        super.onResultOk1001(data);
        // The crop result is read from the kept temp path; nothing happens if no path was set or
        // the file cannot be decoded.
        if (currentImagePath != null && currentImagePath.length() > 0) {
            File crop = new File(currentImagePath);
            Bitmap bitmap = BitmapFactory.decodeFile(crop.getAbsolutePath());
            if (bitmap != null) {
                showDefaultProgress();
                // The bitmap is scaled before upload, shown on the row at once as a pending image,
                // and the temp file is deleted after use.
                bitmap = DisplayUtils.scaleBitmap(bitmap);
                uploadImage("",imagePosition, bitmap);
                adapter.setPendingImage(imagePosition,bitmap);
                adapter.notifyDataSetChanged();
                crop.delete();
            }
        }

    }



}
