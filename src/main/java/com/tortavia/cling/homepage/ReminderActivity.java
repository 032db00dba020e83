/*
 * Shows stored reminders as table rows, lets the user add, edit and delete them, and sets a range
 * of hourly o'clock alarms and a weekend-alarm flag. Reminders live in ClingSharedPreferenceUtil:
 * refreshReminderList reads them in onCreate, building rows and rebuilding the o'clock range, and
 * each popup writes its change back before returning. Popups replace the whole content view and
 * come back to mainView, which is inflated once so its rows and switches keep their state.
 * selectLayoutIds fills shared id fields that the popup code here and the listener classes in this
 * package read, together with the shared picker and name fields. Save pushes reminders to the
 * peripheral and posts the weekend flag, and a 200 reply to the profile edit starts a profile
 * fetch whose 200 reply sets the device config context.
 */
package com.tortavia.cling.homepage;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import app.model2.MemberProfile;
import app.model2.UserProfile;

import app.net.ServerRequest;
import app.net.ResponseListener;

/**
 * Reminder list screen. It lists user reminders, sets a range of hourly o'clock alarms and a
 * weekend-alarm flag, and stores them through ClingSharedPreferenceUtil. The dialogs swap the whole
 * content view and come back to the kept mainView.
 */
@Deprecated
public class ReminderActivity extends ClingBleBaseActivity {

    /**
     * Tag handed to each ServerRequest; it is set just before the request is built, so it names
     * the most recent request kind.
     */
    private String requestTag;

    /**
     * Asks the server for the user profile; the reply goes to profileResponseListener, whose
     * user/profile/get branch handles a profile reply.
     */
    protected void requestUserProfile() {
        requestTag = "getUserProfile";

        MemberProfile _profile = DeviceState.getInstance().getSharedHelper();
        Map<String, String> _dataMap = new HashMap<String, String>();
        // The shared helper's status value is what is sent under the userid key, as a decimal
        // string.
        _dataMap.put("userid", String.valueOf(_profile.status));

        ServerRequest _request = new ServerRequest(requestTag, _dataMap, profileResponseListener);
        try {
            // If queueing throws, the stack trace is printed and the request is neither sent nor
            // retried.
            networkService.addRequest(_request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches replies by URL prefix built from mServerBaseUrl: a 200 from user/profile/edit
     * starts requestUserProfile, and a 200 from user/profile/get turns on the device config
     * context. Replies to any other URL fall through with no action.
     */
    private ResponseListener profileResponseListener = new ResponseListener() {

        @Override
        public void onResponse(ServerRequest request, String responseString) {
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
                LogUtil.logInfo("setuserResponse", responseString);
                try {

                    JSONObject _rootObj = new JSONObject(responseString);
                    LogUtil.logInfo(TAG, _rootObj.getString("status_code"));
                    // status_code is compared as the string 200; any other code ends the chain
                    // here.
                    if(_rootObj.getString("status_code").equals("200")){
                        LogUtil.logInfo(TAG, "getuserprofile");
                        requestTag = "getUserProfile";
                        requestUserProfile();
                    }

                } catch (JSONException e) {
                    // malformed responses are ignored
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                LogUtil.logInfo("getUserProfile", responseString);
                try {

                    JSONObject _rootObj = new JSONObject(responseString);
                    LogUtil.logInfo(TAG, "set dev cfg " + _rootObj.getString("status_code"));
                    // The null check keeps a reply that arrives while no communicator service is
                    // present from throwing.
                    if(_rootObj.getString("status_code").equals("200") && communicatorService != null){
                        communicatorService.setDeviceCfgCtx(true);
                    }
                } catch (JSONException e) {
                    // malformed responses are ignored
                }
            }
        }

        // The remaining callbacks take no action; the ones that return a boolean return false.
        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object response) {

        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object error) {

        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap object) {
            return false;
        }
    };


    /**
     * These base-class hooks are left empty; the layout is set in onCreate instead.
     */
    @Override
    protected void onServiceReady() {

    }

    @Override
    protected void onNetworkReady() {

    }

    @Override
    protected void initNavBar() {

    }

    @Override
    protected void setActivityContentLayout() {

    }

    private boolean pendingRequest = false;
    private boolean pendingSave = false;

    /**
     * Inflated once in onCreate and visible in the package so the listener classes can switch back
     * to it; returning to it keeps its rows, switches and summary text.
     */
    View mainView = null;
    private View addReminderView = null;
    private View setOclockView = null;
    private TableLayout reminderListTable = null;
    private TableRow oclockRow = null;
    private TextView oclockRangeText = null;
    private ImageView addButton = null;
    private ImageView saveButton = null;
    private Switch oclockSwitch = null;
    private Switch weekendSwitch = null;
    private TextView oclockSummaryText = null;

    /**
     * Resource ids chosen by selectLayoutIds for the popup about to open; a zero means the chosen
     * layout names no such view, and callers skip that step.
     */
    int layoutId, nameEditId;
    int cancelButtonId;
    int confirmButtonId;
    int timePickerId;
    private int endTimePickerId;

    /**
     * Shared with ReminderItemClickListener and SaveReminderClickListener. hourPicker is
     * overwritten by every popup that has a picker, reminderNameEdit only by the add and edit
     * popups.
     */
    EditText reminderNameEdit = null;
    TimePicker hourPicker = null;
    private TimePicker endHourPicker=null;
    private int reminderCount = 0;

    /**
     * Current o'clock range in whole 24-hour hours, inclusive at both ends; the range wraps
     * midnight when start is greater than end, as with 22 to 1.
     */
    private int oclockStartHour = 0;
    private int oclockEndHour = 0;
    /**
     * Raw list of boxed hours, filled by refreshReminderList from stored o'clock entries and
     * sorted there; the (int) casts below unbox them.
     */
    private ArrayList oclockHours = new ArrayList();

    private String TAG = "ReminderActivity";

    /**
     * Every id but nameEditId is reset to zero first, so a type that names no such view leaves it
     * zero. Type 1 is the o'clock popup with start and end pickers, type 2 the add and edit popup
     * with a name field.
     */
    final void selectLayoutIds(int type) {
        layoutId = 0;
        cancelButtonId = 0;
        confirmButtonId = 0;
        timePickerId = 0;
        endTimePickerId = 0;

        switch (type) {
            case 1:
                layoutId = R.layout.set_oclock_popup;
                cancelButtonId = R.id.ocButtonCancel;
                confirmButtonId = R.id.ocButtonConfirm;
                timePickerId = R.id.ocTimePicker;
                endTimePickerId = R.id.ocEndTimePicker;
                break;
            case 2:
                layoutId = R.layout.add_reminder_popup;
                cancelButtonId = R.id.adButtonCancel;
                confirmButtonId = R.id.adButtonConfirm;
                timePickerId = R.id.adTimePicker;
                nameEditId = R.id.reminderNameEdit;
                break;
            // Any other type leaves layoutId zero, and every caller then opens nothing.
            default:
                break;
        }
    }

    /**
     * Appends one row with time, name and a delete icon to reminderListTable, and wires one
     * listener for editing and one for deleting. Sizes are given in dp and multiplied by the
     * screen density, so at density 2.0 the 80 dp row is 160 px tall.
     */
    private void addReminderRow(final String name, final int hour, final int minute) {
        //create new row for the table
        final TableRow newRow = new TableRow(this);

        //create content for the row using views
        RelativeLayout rowContentLayout = new RelativeLayout(this);
        final TextView hourView = new TextView(this);
        final TextView nameView = new TextView(this);
        ImageView imageView = new ImageView(this);
        //get screen scale density
        final DisplayMetrics metrics = new DisplayMetrics();
        // The default display's metrics supply the density used for every dp-to-pixel conversion
        // below.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        newRow.setClickable(true);
        //setup row layout parameters
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, (int)(80.0f * metrics.density));
        rowContentLayout.setLayoutParams(rowParams);

        //setup hour text view
        RelativeLayout.LayoutParams hourParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(50.0f * metrics.density));
        hourParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        hourView.setLayoutParams(hourParams);
        hourView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        hourView.setPadding((int)(10.0f * metrics.density), 0, 0, 0);
        hourView.setTextSize(30);
        hourView.setTextColor(2131099771);
        // Hour and minute are joined without zero padding, so 9 and 5 show as 9:5;
        // SaveReminderClickListener writes the same format after an edit.
        hourView.setText(hour + ":" + minute);

        //setup name text view
        RelativeLayout.LayoutParams nameParams
                = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(30.0f * metrics.density));
        nameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        nameView.setLayoutParams(nameParams);
        nameView.setGravity(Gravity.TOP | Gravity.LEFT);
        nameView.setPadding((int)(10.0f * metrics.density), 0, 0, 0);
        nameView.setTextColor(2131099771);
        nameView.setText(name);

        rowContentLayout.addView(hourView);
        rowContentLayout.addView(nameView);

        newRow.addView(rowContentLayout);

        //setup image view
        TableRow.LayoutParams imageParams
                = new TableRow.LayoutParams((int)(40.0f * metrics.density), (int)(40.0f * metrics.density));
        imageParams.gravity = Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(imageParams);
        imageView.setImageResource(R.drawable.ic_reminder_del);
        newRow.addView(imageView);

        //add to the table
        reminderListTable.addView(newRow);

        //set view click listeners
        newRow.setOnClickListener(new ReminderItemClickListener(this, hour, minute, name, hourView, nameView));
        // Deleting rebuilds a context from the name, hour and minute captured when this row was
        // made, marked as not an o'clock alarm, asks the store to remove it, then takes the row
        // off the table.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PERIPHERAL_USER_REMINDER_CONTEXT tempReminderContext = new PERIPHERAL_USER_REMINDER_CONTEXT();
                tempReminderContext.hour = hour;
                tempReminderContext.minute = minute;
                tempReminderContext.name = name;
                tempReminderContext.isOclockAlarm = false;

                ClingSharedPreferenceUtil _pref = ClingSharedPreferenceUtil.getInstance();
                _pref.removeReminder(tempReminderContext);
                setContentView(mainView);
                reminderListTable.removeView(newRow);
            }
        });
    }

    /**
     * Reads the stored reminders with getReminders2(true), adds a row for each ordinary one,
     * collects the hours of o'clock ones to rebuild the range, then sets the weekend switch from
     * the profile. onCreate calls it before any switch listener is attached, so its setChecked
     * calls do not fire those listeners.
     */
    private void refreshReminderList() {

        Set<PERIPHERAL_USER_REMINDER_CONTEXT> list = ClingSharedPreferenceUtil.getInstance().getReminders2(true);
        int count_1 = 0;

        // With no stored list the switch is cleared and the summary shows the current range,
        // 0:00-0:00 on the first call; the early return also skips the weekend switch.
        if (list == null) {
            LogUtil.logInfo(TAG, "null");
            oclockSwitch.setChecked(false);
            oclockSummaryText.setText(oclockStartHour + ":00-" + oclockEndHour + ":00");
            return;

        } else {
            for (PERIPHERAL_USER_REMINDER_CONTEXT reminderContext:list) {
                // Null entries in the set are skipped.
                if (reminderContext != null) {
                    if (reminderContext.isOclockAlarm)
                    {
                        oclockHours.add(reminderContext.hour);
                        count_1++;
                        LogUtil.logInfo(TAG, "the oclock is " + reminderContext.hour);
                    } else {
                        reminderCount++;
                        addReminderRow(reminderContext.name, reminderContext.hour, reminderContext.minute);
                    }
                }
            }

            //CHECK FOR CONTINUOUS HOURS
            LogUtil.logInfo(TAG, "OclockSort.length is " + oclockHours.size());
            // Rebuilds a possibly wrapping range from the sorted hours. For a plain run 8,9,10,
            // every step sets start 8 and end 10. For a wrapped run stored as 22,23,0,1, sorting
            // gives 0,1,22,23. The gap between 1 and 22 then gives start 22 and end 1. A single
            // stored hour gives that hour as both start and end.
            if (oclockHours.size() > 0) {
                oclockSwitch.setChecked(true);
                Collections.sort(oclockHours);
                oclockStartHour = (int)oclockHours.get(0);
                oclockEndHour = (int)oclockHours.get(0);
                for(int i=0;i<oclockHours.size()-1;i++){
                    if((int)oclockHours.get(i)!=(int)oclockHours.get(i+1)-1){
                        oclockStartHour = (int)oclockHours.get(i+1);
                        oclockEndHour = (int)oclockHours.get(i);
                        break;
                    }
                    oclockStartHour = (int)oclockHours.get(0);
                    oclockEndHour = (int)oclockHours.get(i+1);
                }


                oclockSummaryText.setText(oclockStartHour + ":00-" + oclockEndHour + ":00");
            } else {
                //o'clock alarm is disabled
                oclockRow.setEnabled(false);
                // Without o'clock entries the row is disabled and the range reset to 0, which is
                // where the o'clock popup's pickers then start.
                oclockSwitch.setChecked(false);
                oclockStartHour = 0;
                oclockEndHour = 0;
                oclockSummaryText.setText("No Item");
            }

            LogUtil.logInfo(TAG, "the oclock num is " + count_1);
            LogUtil.logInfo(TAG, "the oclock start is " + oclockStartHour);
            LogUtil.logInfo(TAG, "the oclock end is " + oclockEndHour);
        }

        // userConfig is reread from DeviceState; weekendAlarm 0 means off and any other value on.
        userConfig = DeviceState.getInstance().getHelper();
        if(userConfig.deviceCfg.weekendAlarm == 0){
            weekendSwitch.setChecked(false);
        }
        else{
            weekendSwitch.setChecked(true);
        }
    }

    /**
     * Profile whose deviceCfg.weekendAlarm the weekend switch edits and the save button posts.
     */
    private UserProfile userConfig = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LayoutInflater inflater = getLayoutInflater();
        mainView = inflater.inflate(R.layout.reminder, null);
        // mainView is set first so the lookups below and the refresh act on the screen being
        // shown.
        setContentView(mainView);

        LogUtil.enableTag(TAG);

        userConfig = DeviceState.getInstance().getHelper();

        // All views are looked up on mainView, so these references stay valid while a popup
        // replaces the content view.
        reminderListTable = (TableLayout) mainView.findViewById(R.id.reminderListTable);
        oclockRow = (TableRow) mainView.findViewById(R.id.oclockRow);
        addButton = (ImageView) mainView.findViewById(R.id.addButton);
        saveButton = (ImageView) mainView.findViewById(R.id.buttonSave);
        weekendSwitch =  (Switch)mainView.findViewById(R.id.reminderWeekendSwitch);
        oclockSwitch = (Switch) mainView.findViewById(R.id.oclockSwitch);
        oclockSummaryText = (TextView) mainView.findViewById(R.id.oclockSummaryText);

        // Must run after the lookups above, since it writes to the switches and table, and before
        // the listeners below, so restoring state does not trigger them.
        refreshReminderList();
        // Save sends reminders to the peripheral when the service is present, posts the weekend
        // flag, then leaves through handleBackKey without waiting for the reply.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(communicatorService!= null){
                    communicatorService.setPeripheralUserReminderInfo();
                }

                requestTag = "setUserProfile";
                Map<String, Object> dataMap = new HashMap<String, Object>();
                // The data nests the flag under device_cfg, so with the weekend switch on it holds
                // device_cfg mapped to a map of devicecfg_weekend_alarm to 1.
                Map<String, Map<String, Object>> dataMap2 = new HashMap<String, Map<String, Object>>();

                // Without a profile or device config nothing is posted, but the screen is still
                // left.
                if(userConfig != null && userConfig.deviceCfg!= null){
                    dataMap.put("devicecfg_weekend_alarm", userConfig.deviceCfg.weekendAlarm);
                    dataMap2.put("device_cfg", dataMap);

                    ServerRequest _setdevCfg = new ServerRequest(requestTag, dataMap2, profileResponseListener);
                    try {
                        networkService.addRequest(_setdevCfg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                handleBackKey();

            }
        });

        // Opens the add popup, type 2. Cancel returns to mainView with nothing stored; confirm
        // stores the picked time and typed name through addReminder2 and appends a matching row.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLayoutIds(2);
                if (layoutId != 0) {
                    // A fresh popup view is inflated on each click, so nothing typed in an earlier
                    // popup is kept.
                    addReminderView = inflater.inflate(layoutId, null);
                    setContentView(addReminderView);
                    if (cancelButtonId != 0) {
                        View cancelView = addReminderView.findViewById(cancelButtonId);
                        if (cancelView != null) {
                            cancelView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    setContentView(mainView);
                                }
                            });
                        }
                    }

                    if (confirmButtonId != 0 && timePickerId != 0) {
                        View confirmView = addReminderView.findViewById(confirmButtonId);
                        // The picker and name field go into the shared fields, replacing any that
                        // an earlier popup set.
                        hourPicker = (TimePicker)addReminderView.findViewById(timePickerId);
                        reminderNameEdit = (EditText)addReminderView.findViewById(nameEditId);
                        if (confirmView != null) {
                            confirmView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // If the layout has no picker with that id, the confirm click
                                    // does nothing.
                                    if (hourPicker != null) {
                                        LogUtil.logInfo(TAG, "add clock is in");
                                        PERIPHERAL_USER_REMINDER_CONTEXT _reminderContext =
                                                new PERIPHERAL_USER_REMINDER_CONTEXT();

                                        _reminderContext.hour = hourPicker.getCurrentHour();
                                        _reminderContext.minute = hourPicker.getCurrentMinute();
                                        // An empty name field stores an empty name; nothing checks
                                        // it.
                                        _reminderContext.name = reminderNameEdit.getText().toString();

                                        ClingSharedPreferenceUtil.getInstance().addReminder2(_reminderContext);
                                        setContentView(mainView);
                                        addReminderRow(_reminderContext.name, _reminderContext.hour, _reminderContext.minute);

                                        LogUtil.logInfo(TAG, "mStartOclock is " + oclockStartHour);
                                        LogUtil.logInfo(TAG, "mEndOclock is " + oclockEndHour);
                                        reminderCount++;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

        // Only the in-memory profile changes here; the value reaches the server when save is
        // pressed.
        weekendSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    userConfig.deviceCfg.weekendAlarm = 1;
                else
                    userConfig.deviceCfg.weekendAlarm = 0;
            }
        });

        // Turning on only enables the row; turning off also calls removeNonOclockReminders on the
        // store and clears the range and summary.
        oclockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    oclockRow.setEnabled(true);
                } else {
                    oclockRow.setEnabled(false);
                    ClingSharedPreferenceUtil.getInstance().removeNonOclockReminders();
                    oclockStartHour = 0;
                    oclockEndHour = 0;
                    oclockSummaryText.setText("No Item");
                }
            }
        });

        // Opens the o'clock popup, type 1, with both pickers preset to the current range in
        // 24-hour view. Confirm calls removeNonOclockReminders, stores one entry per hour of the
        // new range and tells the peripheral.
        oclockRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.logInfo(TAG, "mStartOclock is " + oclockStartHour);
                LogUtil.logInfo(TAG, "mEndOclock is " + oclockEndHour);

                //jump to another page for set HR hour
                selectLayoutIds(1);
                if (layoutId != 0) {
                    setOclockView = inflater.inflate(layoutId, null);
                    setContentView(setOclockView);
                    if (cancelButtonId != 0) {
                        View cancelView = setOclockView.findViewById(cancelButtonId);
                        if (cancelView != null) {
                            cancelView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    setContentView(mainView);
                                }
                            });
                        }
                    }
                    if (timePickerId != 0) {
                        //Time Picker
                        hourPicker = (TimePicker) setOclockView.findViewById(timePickerId);
                        // Minutes are fixed at zero because only whole hours are stored.
                        hourPicker.setCurrentHour(oclockStartHour);
                        hourPicker.setCurrentMinute(0);
                        hourPicker.setIs24HourView(true);
                        // On every change the minute snaps back to 0, and a change to minute 59
                        // moves the hour up one, so 9:59 becomes 10:00.
                        hourPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                            @Override
                            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                                hourPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);               //ban弹出键盘
                                hourPicker.setCurrentMinute(0);
                                if (minute == 59)
                                    hourPicker.setCurrentHour(hourOfDay + 1);
                            }
                        });
                    }
                    if(endTimePickerId!=0){
                        endHourPicker = (TimePicker) setOclockView.findViewById(endTimePickerId);
                        endHourPicker.setIs24HourView(true);
                        endHourPicker.setCurrentHour(oclockEndHour);
                        endHourPicker.setCurrentMinute(0);
                        // Same minute snapping as the start picker.
                        endHourPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                            @Override
                            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                                endHourPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);               //ban弹出键盘
                                endHourPicker.setCurrentMinute(0);
                                if (minute == 59)
                                    endHourPicker.setCurrentHour(hourOfDay + 1);
                            }
                        });
                    }

                    if (confirmButtonId != 0) {
                        View confirmView = setOclockView.findViewById(confirmButtonId);
                        // The pickers are looked up again on the same popup view, so these are the
                        // same objects set up above.
                        hourPicker = (TimePicker)setOclockView.findViewById(timePickerId);
                        hourPicker.setIs24HourView(true);
                        endHourPicker = (TimePicker)setOclockView.findViewById(endTimePickerId);
                        endHourPicker.setIs24HourView(true);
                        if (confirmView != null) {
                            confirmView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v){

                                    if (hourPicker != null  && endHourPicker != null ) {
                                        oclockStartHour = hourPicker.getCurrentHour();
                                        oclockEndHour = endHourPicker.getCurrentHour();
                                        int tempCount;

                                        PERIPHERAL_USER_REMINDER_CONTEXT tempReminderContext;
                                        // Loop counter for the hours to store, starting at the
                                        // picked start hour.
                                        tempCount = oclockStartHour;
                                        ClingSharedPreferenceUtil.getInstance().removeNonOclockReminders();

                                        // Start after end means the range wraps midnight: start
                                        // 22, end 1 stores 22 and 23, then 0 and 1, four entries.
                                        // Start equal to end takes the else branch and stores that
                                        // one hour.
                                        if (tempCount > oclockEndHour) {
                                            while (tempCount <= 23) {
                                                // Each stored hour has minute 0, the name o'clock
                                                // alarm and isOclockAlarm set, which is how
                                                // refreshReminderList tells these apart from
                                                // ordinary reminders.
                                                tempReminderContext = new PERIPHERAL_USER_REMINDER_CONTEXT();
                                                tempReminderContext.hour = tempCount;
                                                tempReminderContext.minute = 0;
                                                tempReminderContext.name = "o'clock alarm";
                                                tempReminderContext.isOclockAlarm = true;
                                                ClingSharedPreferenceUtil.getInstance().addReminder2(tempReminderContext);
                                                tempCount++;
                                            }
                                            tempCount = 0;
                                            while (tempCount <= oclockEndHour) {
                                                tempReminderContext = new PERIPHERAL_USER_REMINDER_CONTEXT();
                                                tempReminderContext.hour = tempCount;
                                                tempReminderContext.minute = 0;
                                                tempReminderContext.name = "o'clock alarm";
                                                tempReminderContext.isOclockAlarm = true;
                                                ClingSharedPreferenceUtil.getInstance().addReminder2(tempReminderContext);
                                                tempCount++;
                                            }
                                        } else {
                                            // Plain range: start 8, end 10 stores 8, 9 and 10.
                                            while (tempCount <= oclockEndHour) {
                                                tempReminderContext = new PERIPHERAL_USER_REMINDER_CONTEXT();
                                                tempReminderContext.hour = tempCount;
                                                tempReminderContext.minute = 0;
                                                tempReminderContext.name = "o'clock alarm";
                                                tempReminderContext.isOclockAlarm = true;
                                                ClingSharedPreferenceUtil.getInstance().addReminder2(tempReminderContext);
                                                tempCount++;
                                            }
                                        }

                                        // The peripheral is told only if the service is present
                                        // now; otherwise the new range is only stored.
                                        if(communicatorService != null){
                                            communicatorService.setOclockAlarm();
                                        }

                                        setContentView(mainView);
                                        // This lookup gives the same view as oclockSummaryText,
                                        // since mainView is the same inflated tree.
                                        oclockRangeText = (TextView) mainView.findViewById(R.id.oclockSummaryText);
                                        oclockRangeText.setText(oclockStartHour + ":00-" + oclockEndHour + ":00");


                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The BLE service is released on every pause and bound again on every resume; code here
        // that calls communicatorService checks it for null first.
        unbindBleService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindBleService();
    }

}
