/*
 * Edits the sleep reminder's weekday mask and two lead times, then saves them to the user profile
 * on the server. Local fields hold the edits until they are copied into the profile's pace config.
 * Tapping either time opens a wheel popup over a blurred screenshot, with the rest of the screen
 * locked. Saving runs validation, writes the fields into the config, sends an edit request, and
 * then refetches the profile. The get response updates the service and closes the activity.
 */
package com.tortavia.cling.homepage;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.model2.UserProfile;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.util2.ItemSourceImpl;
import app.util2.WheelListener;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.ReminderSelectWeekdayView;
import com.tortavia.cling.util.WheelView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.blur.RenderScriptBlur;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class SleepReminderWeekdayActivity extends ClingFinalBaseActivity {
    private static final String TAG = "SleepReminderWeekdayActivity";
    private TextView startTimeView;
    private TextView endTimeView;
    private PopupWindow popupWindow;
    private WheelView wheelView = null;

    private ReminderSelectWeekdayView weekdayView;

    /**
     * Tells which time the popup edits: -1 means none, 0 the start time, and 1 the end time. It is
     * set by the time views' click listeners before showWheelPopup reads it.
     */
    private int editingTarget = -1;
    private int startTime = 0;
    private int endTime = 0;
    /**
     * Holds the weekday bits from the selector. Zero means no day is chosen, which blocks both
     * saving and leaving by the back key.
     */
    private int weekdayMask;
    /**
     * Stays null when no profile or pace config was loaded. In that case submitIfValid returns
     * without sending anything.
     */
    private UserProfile.PaceConfig reminderItem;

    private WheelListener wheelListener = new WheelListener() {
        @Override
        public void onWheelChanged(WheelView wheel) {
            final String mark = wheel.getCurrentItemValue();

        }

        @Override
        public void onWheelScrollEnd(WheelView wheel) {

        }
    };

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String timeStr = wheelView.getCurrentItemValue();
            // The modulo binds before the multiplication, so the wheel position is wrapped into
            // the array's range and then scaled by 5. For example, position 3 gives 15 minutes,
            // which formatTimeValue maps back to entry 15 / 5 = 3.
            int index =
                    wheelView.getCurrentItem() % getResources().getStringArray(R.array.leadContent).length * 5;
            if (editingTarget == 0) {
                startTime = index;
                startTimeView.setText(timeStr);
            } else if (editingTarget == 1) {
                endTime = index;
                endTimeView.setText(timeStr);
            }
            // setEditMode(false) leaves the content marked as changed, so a confirmed pick counts
            // as an unsaved edit.
            setEditMode(false);
            popupWindow.dismiss();
        }
    };

    /**
     * The map is built from reminderItem, so applyWeekdayMask and saveTimeRange must run first.
     * The response goes to responseListener, which starts the refetch.
     */
    private void sendReminderSettings() {
        showDefaultProgress();
        if (null != networkRequester) {
            Map<String, Object> arg = reminderItem.toMap();

            networkRequester.setUserProfile(arg, responseListener);
        }
    }

    /**
     * Compares strings with equals and returns the first matching index. It returns -1 when
     * nothing matches, including when the value is null.
     */
    protected int indexOfValue(String[] strArr, String _str) {
        for (int i = 0; i < strArr.length; ++i) {
            if (strArr[i].equals(_str)) {
                LogUtil.logInfo(TAG, "strArr member matched");
                return i;
            }
        }

        return -1;
    }

    /**
     * The wheel is cyclic, which is why the confirm handler wraps the current position with a
     * modulo.
     */
    private void setupWheel(WheelView wheelView, String[] heights, String heightValue) {
        wheelView.setTextsize(DisplayUtils.dipToPx(15));
        wheelView.setvalueTextsize(DisplayUtils.dipToPx(15));
        wheelView.setVisibleItems(4);

        wheelView.setLabelColor(getResources().getColor(R.color.light_black));
        wheelView.setLabelSelectColor(getResources().getColor(R.color.wheel_default_color));
        wheelView.setItemPading(DisplayUtils.dipToPx(5));

        wheelView.setAdapter(new ItemSourceImpl(heights));
        wheelView.setCurrentItem(indexOfValue(heights, heightValue));
        wheelView.setCyclic(true);
    }

    /**
     * Turns a minute value into its label by dividing by 5. For example, 20 gives entry 4. Values
     * outside 0 to 30 give null, which indexOfValue then reports as -1.
     */
    private String formatTimeValue(int value) {
        String[] heights = getResources().getStringArray(R.array.leadContent);
        if (value >= 0 && value <= 30) {
            return heights[value / 5];
        }
        return null;
    }

    /**
     * Does nothing while a popup is already showing. Otherwise it builds a new PopupWindow each
     * time, so wheelView always points at the wheel of the latest popup.
     */
    private void showWheelPopup() {
        if (popupWindow == null || !popupWindow.isShowing()) {
            setEditMode(true);

            View view = LayoutInflater.from(this).inflate(R.layout.popup_lead_time_picker, null);
            popupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(false);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            float density = dm.density;
            // Converts 230 by 300 dp to pixels with the display density. At density 2.0, for
            // example, the popup is 460 by 600 pixels.
            popupWindow.setHeight((int) (230 * density));
            popupWindow.setWidth((int) (300 * density));

            wheelView = (WheelView) view.findViewById(R.id.popup_wheel_lead);
            String[] items = getResources().getStringArray(R.array.leadContent);
            String curValue = null;
            if (editingTarget == 0) {
                // When a config is loaded, the wheel opens on its stored value rather than on
                // startTime. A pick that is confirmed but not saved is therefore not shown when
                // the wheel is reopened.
                curValue = formatTimeValue(null != reminderItem ? reminderItem.userHeight : startTime);
                setupWheel(wheelView, items, curValue);
                wheelView.addWheelListener(wheelListener);

                popupWindow.showAtLocation(startTimeView, Gravity.BOTTOM, 0, 20);
            } else if (editingTarget == 1) {
                curValue = formatTimeValue(null != reminderItem ? reminderItem.userWeight : endTime);
                setupWheel(wheelView, items, curValue);

                wheelView.addWheelListener(wheelListener);

                popupWindow.showAtLocation(endTimeView, Gravity.BOTTOM, 0, 20);
            }
            ((TextView) view.findViewById(R.id.lead_time_done)).setOnClickListener(
                    confirmClickListener);
            ((TextView) view.findViewById(R.id.lead_time_cancel)).setOnClickListener(
                    new View.OnClickListener() {
                        // Cancel calls setContentChanged(false) after setEditMode(false), which
                        // undoes the changed flag that setEditMode sets.
                        @Override
                        public void onClick(View v) {
                            setEditMode(false);
                            setContentChanged(false);
                            popupWindow.dismiss();
                        }
                    });
        }
    }

    /**
     * Sends nothing when networkRequester is null, so no get response arrives and the activity
     * stays open.
     */
    private void reloadUserProfile() {
        if (null != networkRequester) {
            refetchUserProfile(responseListener);
        }
    }

    private ResponseListener responseListener = new ResponseListener() {
        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse httpResponse) {
            return false;
        }

        @Override
        public void onResponse(ServerRequest request, String response) {
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object obj) {
        }

        // A network failure on any request shows a toast and closes the activity, so failed edits
        // are not retried.
        @Override
        public void onNetworkFailed(ServerRequest request, Object obj) {
            showToast(R.string.msg_network_communicate_failed);
            closeActivity();
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap resMap) {
            // An edit response fetches the profile again. The activity closes on a get response
            // or on a network failure.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
                LogUtil.logInfo(TAG, "user/profile/edit response is in");

                reloadUserProfile();
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile" +
                    "/get")) {
                if (null != communicatorService) {
                    communicatorService.updateUserProfile();
                    communicatorService.setUserProfileDirectly();
                } else {
                    showToast(R.string.msg_service_not_started);
                }

                closeActivity();
            }

            return false;
        }
    };

    /**
     * The weekday listener keeps weekdayMask in step with the selector and marks the content as
     * changed on each toggle.
     */
    private void initViews() {
        weekdayView = (ReminderSelectWeekdayView) findViewById(R.id.sleep_reminder_weekday_selector_view_id);
        weekdayView.setTextBg(R.drawable.ico_setting_normal);
        startTimeView = (TextView) findViewById(R.id.sleep_reminder_updatebedtime_txt_id);
        endTimeView = (TextView) findViewById(R.id.sleep_reminder_updatewaketime_txt_id);

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editingTarget = 0;
                showWheelPopup();
            }
        });
        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editingTarget = 1;
                showWheelPopup();
            }
        });

        weekdayView.setWeekdayCtrlOnClickListener(new ReminderSelectWeekdayView.WeekdayListener() {
            @Override
            public void onWeekdaysChanged() {
                setContentChanged(true);
                weekdayMask = weekdayView.getWeekdayBits();
            }
        });
    }

    /**
     * Reads the profile from the DeviceState singleton. It copies the config's weekChoice,
     * userHeight and userWeight into the local fields and the views. It must run after initViews,
     * because it writes into the views found there.
     */
    private void loadReminderSettings() {
        UserProfile profile = DeviceState.getInstance().getSharedHelper();
        if (null != profile) {
            reminderItem = profile.paceConfig;
            if (null != reminderItem) {
                weekdayMask = reminderItem.weekChoice;
                startTime = reminderItem.userHeight;
                endTime = reminderItem.userWeight;
                weekdayView.setWeekdayBits(weekdayMask);
                startTimeView.setText(formatTimeValue(reminderItem.userHeight));
                endTimeView.setText(formatTimeValue(reminderItem.userWeight));
            }
        }
    }

    /**
     * Writes both times into the config and also stores them in shared preferences.
     */
    private void saveTimeRange() {
        reminderItem.userHeight = startTime;
        ClingSharedPreferenceUtil.getInstance().setSleepLeadBedtime(startTime);
        reminderItem.userWeight = endTime;
        ClingSharedPreferenceUtil.getInstance().setSleepLeadWakeup(endTime);
    }

    // Validate user input before submitting reminder settings.
    private void submitIfValid() {
        // The mask check comes before the null check, so an empty weekday choice always shows a
        // toast, even when no config is loaded.
        if (weekdayMask == 0) {
            showToast(getString(R.string.user_feedback_weekday_not_set_error_tip));
            return;
        }
        if (null == reminderItem) {
            return;
        }
        // The steps run in this order so that the map built by sendReminderSettings already holds
        // the new weekdays and times.
        applyWeekdayMask();
        saveTimeRange();
        sendReminderSettings();
    }

    /**
     * Blurs a screenshot of the window with radius 25 and shows it behind the popup. It also
     * disables both navigation buttons and the weekday selector while editing, and enables them
     * again afterwards.
     */
    private void setEditMode(boolean isEditMode) {
        ImageView lightImg = (ImageView) findViewById(R.id.sleep_reminder_light_id);
        int visibility = View.GONE;
        if (isEditMode) {
            visibility = View.VISIBLE;
            Bitmap bmp = ClingCommonUtil.captureWindowBitmap(this);
            bmp = RenderScriptBlur.blurBitmap(this, bmp, 25);
            lightImg.setImageBitmap(bmp);
        }
        lightImg.setVisibility(visibility);
        navBar.setNavLeftClickable(!isEditMode);
        navBar.setNavRightClickable(!isEditMode);

        weekdayView.setEnabled(!isEditMode);
        weekdayView.setWeekdaysEnabled(!isEditMode);
        // The changed flag is the reverse of edit mode: false while the popup is open and true
        // once it closes.
        setContentChanged(!isEditMode);
    }

    // Format weekday mask before submitting user profile.
    private void applyWeekdayMask() {
        reminderItem.weekChoice = weekdayMask;
        // Bit 0x80 is forced to match hasWeekFlag, and the lower bits are copied from the
        // selector. For example, a mask of 0x05 becomes 0x85 when the flag is set and stays 0x05
        // when it is clear.
        if (reminderItem.hasWeekFlag) {
            reminderItem.weekChoice |= 0x80;
        } else {
            reminderItem.weekChoice &= ~0x80;
        }
    }

    @Override
    protected void onRefresh() {
    }

    @Override
    protected void handleBackKey() {
        // The back key is refused while no weekday is chosen. The left navigation button is
        // enabled again in both cases.
        if (weekdayMask != 0) {
            super.handleBackKey();
        } else {
            showToast(getString(R.string.user_feedback_weekday_not_set_error_tip));
        }
        navBar.setNavLeftClickable(true);
    }

    /**
     * Confirming the tips dialog runs the same validation and save as the right navigation text.
     */
    @Override
    protected void onTipsPositive() {
        submitIfValid();
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) this.findViewById(R.id.sleep_reminder_navigation_three_id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);

        // navBar must already be non-null at this point, because it is used directly after
        // super.onCreate.
        navBar.setNavTitle(R.string.user_feedback_alarm_settings_title);
        navBar.setNavRightText(R.string.user_feedback_activity_save_text);
        navBar.setNavRightTextColor(Color.WHITE);
        navBar.setNavRightClickable(true);

        // Views are bound before the settings load, because loadReminderSettings writes into them.
        initViews();
        loadReminderSettings();
    }

    @Override
    protected void onNavText2Clicked() {
        submitIfValid();
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.alarm_settings_weekday_activity);
    }
}
