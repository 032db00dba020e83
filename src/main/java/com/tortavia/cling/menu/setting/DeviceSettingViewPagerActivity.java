/*
 * Runs a set of device setting pages that sit stacked in one layout and slide in and out, and lets
 * the user edit a device configuration, a pace profile and an alarm profile before pushing them to
 * the server and the device. Each page setup takes the shared object, clones it, and binds views,
 * switches and wheel dialogs that change only the clone. A save sends the clone as a profile edit.
 * The edit reply triggers a profile get, and the get reply pushes settings to the device through
 * the communicator service and slides back to the main menu. A second flow pages through the
 * server's clock-face list, lets the user pick a face and a slot, downloads the file on a worker
 * thread and streams it to the device with a progress overlay and one timeout retry. currentPage,
 * the clone pairs and three one-shot flags are shared by these callbacks, so their order matters.
 */
package com.tortavia.cling.menu.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.ClingSharedPreferenceUtil;

import app.util2.ClingCommonUtil;
import app.util2.ImageLoader;
import app.util2.ItemSourceImpl;
import app.util2.TimeFormat;
import app.util2.ViewAnimations;

import app.model2.DeviceConfig;
import app.model2.MemberProfile;
import app.model2.UserProfile;

import app.net.ResponseListener;
import app.net.ServerRequest;

import callback.ActivityRecord;

import com.tortavia.cling.baseview.ClingSwitchButton;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.homepage.ReminderMainV2Activity;
import com.tortavia.cling.util.WheelView;
import com.tortavia.cling.util.baseactivity.ClingBaseActivity;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.FileDownloader;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * The page index used by currentPage, defaultPage, showPage, switchPage and the save and change
 * checks is the position in pageLayouts. showPage maps 0 to setupMainMenu, 1 setupDevicePage, 2
 * setupPaceSettings, 3 setupGenderPage, 4 setupDeviceSwitchPage, 5 setupAlertFlagsPage, 6
 * setupTrainingPage, 7 setupAlarmSwitchPage, 8 setupTempAlertPage, 9 setupSleepSensitivityPage, 10
 * setupStepSensitivityPage, 11 setupVocPage, 12 setupIdleAlertPage, 13 setupLanguagePage, 14
 * setupWatchPage, 15 setupCalibrationPage, 16 setupAlarmsPage, 17 setupUpmPage and 18
 * setupDeviceInfoPage.
 */
public class DeviceSettingViewPagerActivity extends ClingBleBaseActivity {
    private static final String TAG = "DeviceSettingViewPagerActivity";
    /**
     * Index of the visible page. The main-menu click handler sets it. The profile-get reply reads
     * it to choose what to push to the device. bindFlagImage and bindTrainingBitImage check it so
     * that taps on a page that has slid away are ignored.
     */
    private int currentPage = 0;
    /**
     * Page to return to after a save, a discard or a back press. It starts at 0, and each page
     * setup that sets it sets 0, so those flows end on the main menu.
     */
    private int defaultPage = 0;
    /**
     * Editable clone of the shared device configuration. Views write into it and saveDevCfg sends
     * it, while originalDevCfg keeps the loaded values for isDevCfgChanged. Both are set to null
     * after a completed save or a discard, so a page that edits this clone must call loadDevCfg in
     * its setup before touching it.
     */
    private DeviceConfig devCfgTemp = null;
    /**
     * Set when the main-menu calibration switch changes the pace config. It makes the next
     * profile-get reply for page 0 push the user profile instead of the device configuration. It
     * is cleared after every get reply and every network failure.
     */
    private boolean bpCalibrationChanged = false;
    /**
     * Set when the bpEnabled switch on the main menu is toggled. It is cleared together with
     * bpCalibrationChanged after each get reply or network failure.
     */
    private boolean autoBpChanged = false;
    /**
     * Set when the spo2Enabled switch on the main menu is toggled. It is cleared together with the
     * other two flags.
     */
    private boolean autoBoChanged = false;
    /**
     * 1-based page number for the next clock-face list request. The reply handler clears the list
     * when this is 1 or less, and increments it while fewer faces are held than the server's
     * total.
     */
    private int clockFacePage = 1;
    /**
     * Faces asked for per request. With a server total of 120, the replies for pages 1 and 2 each
     * hold fewer than 120 and request the next page, and the page 3 reply brings the count to 120
     * and stops.
     */
    private int clockFacePageSize = 50;
    /**
     * Server-reported total number of faces, read from "totalcount" in each list reply and
     * compared with the list size to decide whether to fetch another page.
     */
    private int clockFaceTotalCount = 0;
    /**
     * ClockFaceItem entries gathered across pages and sorted by descending faceId after each
     * reply. The adapter is built on this same list object, so clearing or appending here changes
     * what the grid shows once notifyDataSetChanged or a new layout runs.
     */
    private ArrayList clockFaceList = new ArrayList<>();
    /**
     * Grid on page 14 that shows the face list. onCreate gives it a two-column layout manager, and
     * setupClockFaceList attaches the adapter.
     */
    private RecyclerView faceRecyclerView;
    /**
     * Created on the first non-empty list reply and reused afterwards, so later replies only
     * notify it.
     */
    private ClockFaceAdapter faceAdapter = null;
    /**
     * Set from communicatorService in onServiceReady. refreshDeviceInfo, the unbind action and
     * disconnectRunnable use it and treat null as no service yet.
     */
    private ClingCommunicatorService communicator = null;
    /**
     * Page layouts in the order collectPages adds them. Every page lookup casts an entry to
     * RelativeLayout and indexes it directly.
     */
    private List pageLayouts = new ArrayList<>();
    /**
     * Shared builder for the wheel dialog and the calibration confirmation dialog. Because
     * onCreate creates it, those dialogs can open only after onCreate has run.
     */
    private AlertDialog.Builder alertBuilder = null;
    /**
     * Device configuration as loaded from the shared helper, kept unchanged so back-key checks can
     * compare it with devCfgTemp.
     */
    private DeviceConfig originalDevCfg = null;
    /**
     * Pace configuration as loaded, compared with devPaceCfgTemp by isPaceCfgChanged.
     */
    private UserProfile.PaceConfig originalPaceCfg = null;
    /**
     * The shared helper profile object itself. loadUpmCfg stores it here and clones it into
     * temMemberProfile for the alarm pages.
     */
    private UserProfile originalUpmCfg = null;
    /**
     * Editable clone of the pace configuration. The profile, gender, switch, alert-flag, training
     * and main-menu pages edit it, and savePaceCfg sends it.
     */
    private UserProfile.PaceConfig devPaceCfgTemp = null;
    /**
     * Editable clone of the helper profile. The alarm pages (16 and 17) edit its alarm fields, and
     * saveUpmCfg sends those fields.
     */
    private UserProfile temMemberProfile = null;
    /**
     * Heart rate wheel choices. setupAlarmsPage fills them with 100 consecutive numbers ending at
     * the computed target rate, and getOptionsArray returns this array for setting type 15.
     */
    private String[] mstrHRMXSeq = new String[100];
    /**
     * High temperature wheel choices. setupUpmPage fills 21 values from 37.3 to 39.3 in 0.1 steps,
     * and they serve setting type 18.
     */
    private String[] mstrSTSeq = new String[21];
    /**
     * Low temperature wheel choices. setupUpmPage fills 151 values from 35.0 down to 20.0 in 0.1
     * steps, and they serve setting type 19.
     */
    private String[] mstrSTMinSeq = new String[151];
    /**
     * When it is not null, onDeregisterFinished posts a progress dismissal on it 10 seconds later.
     * When it is null, that delayed dismissal is skipped.
     */
    private Handler deregisterHandler = null;
    /**
     * onDeregister posts this to the UI thread. It disconnects only while a connection is marked
     * open and a communicator exists, and it clears gattConnected so a second run does nothing.
     */
    private Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (gattConnected && communicator != null) {
                communicator.disconnectBleDevice();
                gattConnected = false;
            }
        }
    };

    /**
     * Builds the wheel picker for one setting type. It picks a message, fills the wheel from
     * getOptionsArray and formatSettingValue, and on OK hands the choice to applySettingValue,
     * which updates both the anchor text and the clone. formatSettingValue reads the
     * settingItemType field, not this parameter, so callers set that field to the same value
     * first, as settingClickListener does.
     */
    private void showSettingDialog(final int settingType, final View anchor) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(2131493348, null);
        final AlertDialog dialog = alertBuilder.create();
        TextView tvMessage = (TextView) v.findViewById(2131305129);
        // Types 12 and 13 share one message. Types with no branch below, namely 0 to 8, 11 and 14,
        // fall through to the final message.
        if (settingType == 12 || settingType == 13) {
            tvMessage.setText(getString(2131824891));
        } else if (settingType == 9) {
            tvMessage.setText(2131823880);
        } else if (settingType == 10) {
            tvMessage.setText(2131823835);
        } else if (settingType == 15) {
            tvMessage.setText(2131822926);
        } else if (settingType == 16) {
            tvMessage.setText(2131822924);
        } else if (settingType == 17) {
            tvMessage.setText(2131822925);
        } else if (settingType == 18) {
            // Type 18 has two messages, one for isTypeD or isTypeE and one for every other device.
            if (DisplayUtils.isTypeD() || DisplayUtils.isTypeE()) {
                tvMessage.setText(2131822918);
            } else {
                tvMessage.setText(2131822917);
            }
        } else if (settingType == 19) {
            tvMessage.setText(2131822919);
        } else {
            tvMessage.setText(getString(2131824908));
        }
        TextView tvOK = (TextView) v.findViewById(2131302177);
        TextView tvCancel = (TextView) v.findViewById(2131302176);

        final WheelView wheel = (WheelView) v.findViewById(2131303794);
        // The current value, rendered as text, is matched against the options to preselect the
        // wheel. A null or unmatched value starts the wheel at the first option.
        setupWheel(wheel, getOptionsArray(settingType), formatSettingValue());

        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The anchor is cast to TextView. Every settingClickListener registration shown
                // here is on a TextView, which keeps this cast valid.
                applySettingValue(settingType, (TextView) anchor, wheel);
                dialog.dismiss();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Zero view spacing lets the inflated layout fill the dialog body.
        dialog.setView(v, 0, 0, 0, 0);
        dialog.getWindow();
        // The dialog cannot be cancelled, so only OK or Cancel closes it, and only OK changes the
        // clone.
        dialog.setCancelable(false);
        dialog.show();

        ClingCommonUtil.isThemedPackage();
    }

    /**
     * Maps a setting type to its wheel choices. Most types read a string-array resource. Types 15,
     * 18 and 19 return the member arrays that setupAlarmsPage and setupUpmPage fill, so those
     * pages have to be set up before their wheels open, which happens because the value views live
     * on those pages. An unknown type returns null.
     */
    private String[] getOptionsArray(int settingItemType) {
        String[] arrstrValues = null;
        switch (settingItemType) {
            case 0:
                arrstrValues = getResources().getStringArray(2130903052);
                break;
            case 1:
                arrstrValues = getResources().getStringArray(2130903055);
                break;
            case 2:
                arrstrValues = getResources().getStringArray(2130903051);
                break;
            case 3:
                // Type 3 uses a different resource for isTypeI, isTypeA or isTypeB.
                // applySettingValue then writes both the day and night intervals for those same
                // device types.
                if (!DisplayUtils.isTypeI() && !DisplayUtils.isTypeA() && !DisplayUtils.isTypeB())
                    arrstrValues = getResources().getStringArray(2130903048);
                else
                    arrstrValues = getResources().getStringArray(2130903049);
                break;
            case 4:
                arrstrValues = getResources().getStringArray(2130903050);
                break;
            case 5:
                arrstrValues = getResources().getStringArray(2130903056);
                break;
            case 6:
                arrstrValues = getResources().getStringArray(2130903057);
                break;
            case 7:
                arrstrValues = getResources().getStringArray(2130903058);
                break;
            case 8:
                arrstrValues = getResources().getStringArray(2130903059);
                break;
            case 9:
                arrstrValues = getResources().getStringArray(2130903060);
                break;
            case 10:
                arrstrValues = getResources().getStringArray(2130903047);
                break;
            case 11:
                arrstrValues = getResources().getStringArray(2130903061);
                break;
            case 12:
                arrstrValues = getResources().getStringArray(2130903054);
                break;
            case 13:
                arrstrValues = getResources().getStringArray(2130903053);
                break;
            case 14:
                arrstrValues = getResources().getStringArray(2130903067);
                break;
            case 15:
                arrstrValues = mstrHRMXSeq;
                break;
            case 16:
                arrstrValues = getResources().getStringArray(2130903065);
                break;
            case 17:
                arrstrValues = getResources().getStringArray(2130903069);
                break;
            case 18:
                arrstrValues = mstrSTSeq;
                break;
            case 19:
                arrstrValues = mstrSTMinSeq;
                break;
            default:
        }

        return arrstrValues;
    }

    /**
     * Asks the server for the profile after an edit reply. The reply lands in the user/profile/get
     * branch of responseListener, which pushes to the device and returns to defaultPage.
     */
    private void fetchUserProfile() {
        if (networkRequester != null) {
            networkRequester.requestUserProfile(responseListener);
        }
    }

    /**
     * Keeps a reference to the shared device config and clones it into devCfgTemp, so page edits
     * stay off the shared object. If cloning throws, for example because the shared config is
     * null, devCfgTemp keeps its previous value, which is null after a save or a discard.
     */
    private void loadDevCfg() {
        originalDevCfg = DeviceState.getInstance().getSharedHelper().deviceCfg;
        try {
            devCfgTemp = originalDevCfg.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for the pace config. If cloning fails, devPaceCfgTemp keeps whatever it held
     * before; unlike devCfgTemp, no code shown here sets it to null.
     */
    private void loadPaceCfg() {
        originalPaceCfg = DeviceState.getInstance().getSharedHelper().paceConfig;
        try {
            devPaceCfgTemp = originalPaceCfg.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Here the original is the helper object itself, the same object whose deviceCfg and
     * paceConfig fields the other two loaders read. Its clone carries the alarm fields that pages
     * 16 and 17 edit.
     */
    private void loadUpmCfg() {
        originalUpmCfg = DeviceState.getInstance().getSharedHelper();
        try {
            temMemberProfile = originalUpmCfg.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs the options on the wheel and selects the entry whose text equals strCurContent,
     * falling back to index 0. A null wheel is logged and skipped.
     */
    private void setupWheel(WheelView wheel, String[] arrstrContent, String strCurContent) {
        int nItemCurrent = 0;
        if (wheel == null) {
            LogUtil.logInfo(TAG, "Wheel==null");
            return;
        }
        int nItemCount;
        nItemCount = arrstrContent.length;
        ItemSourceImpl wa = new ItemSourceImpl(arrstrContent);
        wheel.setAdapter(wa);
        LogUtil.logInfo(TAG, "ItemCount is " + nItemCount);
        // The first match wins, so with duplicate labels the earlier index is selected.
        for (int i = 0; i < arrstrContent.length; i++) {
            if (arrstrContent[i].equals(strCurContent)) {
                nItemCurrent = i;
                LogUtil.logInfo(TAG, "nItemCurrent is " + nItemCurrent);
                LogUtil.logInfo(TAG, "arrstrContent[i] is " + arrstrContent[i]);
                break;
            }
        }
        wheel.setCurrentItem(nItemCurrent);

        // Lists of two or fewer entries do not wrap, so a two-choice wheel stops at both ends,
        // while a three-entry list cycles from last back to first.
        if (nItemCount <= 2) {
            wheel.setCyclic(false);
        } else {
            wheel.setCyclic(true);
        }
        // Wheel text uses 18 sp, converted to pixels, for both the item and value sizes.
        wheel.setTextsize(DisplayUtils.spToPx(18.0F));
        wheel.setvalueTextsize(DisplayUtils.spToPx(18.0F));
        wheel.setInterpolator(new AnticipateOvershootInterpolator());
    }

    /**
     * Renders the clone's current value in the same text form the wheel lists, so setupWheel can
     * find it by string equality. Numeric settings become number, space and unit, hours become
     * H:00, sensitivities index their resource array, and alarm values print as numbers. Types 16
     * and 17 have no case and return null, so those wheels start at their first entry.
     */
    private String formatSettingValue() {
        String strValue = null;
        switch (settingItemType) {
            case 0:
                // For example, an actHoldInterval of 3 becomes "3 " followed by the unit string.
                // applySettingValue later removes the unit length plus one character to get the 3
                // back.
                strValue = String.format(Locale.US, "%d %s", devCfgTemp.actHoldInterval, getString(2131824150));
                break;
            case 1:
                strValue = String.format(Locale.US, "%d %s", devCfgTemp.offNormal, getString(2131824150));
                break;
            case 2:
                strValue = String.format(Locale.US, "%d %s", devCfgTemp.offHr, getString(2131824150));
                break;
            case 3:
                strValue = String.format(Locale.US, "%d %s", devCfgTemp.hrDayInterval, getString(2131824149));
                break;
            case 4:
                strValue = String.format(Locale.US, "%d %s", devCfgTemp.hrNightInterval, getString(2131824149));
                break;
            case 5:
                strValue = String.format(Locale.US, "%d %s", devCfgTemp.tempDayInterval, getString(2131824149));
                break;
            case 6:
                strValue = String.format(Locale.US, "%d %s", devCfgTemp.tempNightInterval, getString(2131824149));
                break;
            case 7:
                // The stored sensitivity is used directly as an array index, so it must lie within
                // the resource array's range for this lookup to work.
                strValue = getResources().getStringArray(2130903058)[devCfgTemp.sleepSense];
                break;
            case 8:
                strValue = getResources().getStringArray(2130903059)[devCfgTemp.stepSense];
                break;
            case 9:
                strValue = getResources().getStringArray(2130903060)[devCfgTemp.vocSense];
                break;
            case 10:
                strValue = getResources().getStringArray(2130903047)[devCfgTemp.alcoholSense];
                break;
            case 11:
                strValue = String.format(Locale.US, "%d %s", devCfgTemp.idleAlertInterval, getString(2131824149));
                break;
            case 12:
                // An idleAlertStart of 9 gives "9:00". Case 12 of applySettingValue turns that
                // back into 9 by dropping the last three characters.
                strValue = String.format(Locale.US, "%d:00", devCfgTemp.idleAlertStart);
                break;
            case 13:
                strValue = String.format(Locale.US, "%d:00", devCfgTemp.idleAlertEnd);
                break;
            case 14: {
                String[] mLang = getResources().getStringArray(2130903067);
                // Only language ids 0 to 2 have a label. Any other id leaves the value null, and
                // the wheel starts at its first entry.
                switch (devCfgTemp.languageId) {
                    case 0:
                        strValue = mLang[0];
                        break;
                    case 1:
                        strValue = mLang[1];
                        break;
                    case 2:
                        strValue = mLang[2];
                        break;
                    default:
                        break;
                }
            }
            break;
            case 15:
                // The heart rate alarm value prints as a plain integer, which is found in
                // mstrHRMXSeq when it lies in the 100-value window that setupAlarmsPage built.
                strValue = String.valueOf(temMemberProfile.hrAlarmValue);
                break;
            case 18:
                // A value on the 0.1 grid, such as 37.5f, prints as "37.5", the same one-decimal
                // text mstrSTSeq holds, so the wheel preselects it.
                strValue = String.valueOf(temMemberProfile.tempAlarmValue);
                break;
            case 19:
                strValue = String.valueOf(temMemberProfile.lowTempAlarmValue);
                break;
            default:
                break;
        }
        return strValue;
    }

    /**
     * Puts the wheel's chosen string into the anchor view and parses it back into the clone field
     * for the setting type. Numeric types strip the trailing space and unit. Sensitivity and alarm
     * types look the string up in their option array and store its index or its value. Hour types
     * drop ":00". Only the clones change; nothing is sent until a save.
     */
    private void applySettingValue(int settingItemType, TextView tvAnchor, WheelView wheel) {
        String newValue = wheel.getCurrentItemValue();
        tvAnchor.setText(newValue);
        int nLength = newValue.length();
        switch (settingItemType) {
            case 0: {
                int unitLength = getString(2131824150).length();
                // The value has the form "N unit". Cutting the unit length plus one removes both
                // the unit and the space: with a 3-character unit, "15 xyz" has length 6 and
                // substring(0, 2) gives "15".
                devCfgTemp.actHoldInterval = Integer.parseInt(newValue.substring(0, nLength - unitLength - 1));
            }
            break;
            case 1: {
                int unitLength = getString(2131824150).length();
                devCfgTemp.offNormal = Integer.parseInt(newValue.substring(0, nLength - unitLength - 1));
                // For isTypeA or isTypeB devices, this one choice sets both offNormal and offHr.
                if (DisplayUtils.isTypeA() || DisplayUtils.isTypeB())
                    devCfgTemp.offHr = Integer.parseInt(newValue.substring(0, nLength - unitLength - 1));
            }
            break;
            case 2: {
                int unitLength = getString(2131824150).length();
                devCfgTemp.offHr = Integer.parseInt(newValue.substring(0, nLength - unitLength - 1));
            }
            break;
            case 3: {
                int unitLength = getString(2131824149).length();
                devCfgTemp.hrDayInterval = Integer.parseInt(newValue.substring(0, nLength - unitLength - 1));
                // For isTypeI, isTypeA or isTypeB devices, one choice sets both the day and night
                // heart rate intervals, matching the alternative option array that getOptionsArray
                // picks for them.
                if (DisplayUtils.isTypeI() || DisplayUtils.isTypeA() || DisplayUtils.isTypeB()) {
                    devCfgTemp.hrNightInterval = Integer.parseInt(newValue.substring(0, nLength - unitLength - 1));
                }
            }
            break;
            case 4: {
                int unitLength = getString(2131824149).length();
                devCfgTemp.hrNightInterval = Integer.parseInt(newValue.substring(0, nLength - unitLength - 1));
            }
            break;
            case 5: {
                int unitLength = getString(2131824149).length();
                devCfgTemp.tempDayInterval = Integer.parseInt(newValue.substring(0, nLength - unitLength - 1));
            }
            break;
            case 6: {
                int unitLength = getString(2131824149).length();
                devCfgTemp.tempNightInterval = Integer.parseInt(newValue.substring(0, nLength - unitLength - 1));
                LogUtil.logInfo(TAG, "mUPMDevCfgTemp.tempNightInterval is " + devCfgTemp.tempNightInterval);
            }
            break;
            case 7: {
                String[] arrstrContent = getResources().getStringArray(2130903058);
                int nCurIndex = 0;
                // The stored sensitivity is the index of the chosen label, and an unmatched label
                // stores 0. Cases 8 to 10 follow the same lookup with their own arrays.
                for (int i = 0; i < arrstrContent.length; i++) {
                    if (newValue.equals(arrstrContent[i])) {
                        nCurIndex = i;
                        break;
                    }
                }
                devCfgTemp.sleepSense = nCurIndex;
                LogUtil.logInfo(TAG, "mUPMDevCfgTemp.nSleepSensitivity is " + devCfgTemp.sleepSense);
            }
            break;
            case 8: {
                String[] arrstrContent = getResources().getStringArray(2130903059);
                int nCurIndex = 0;
                for (int i = 0; i < arrstrContent.length; i++) {
                    if (newValue.equals(arrstrContent[i])) {
                        nCurIndex = i;
                        break;
                    }
                }
                devCfgTemp.stepSense = nCurIndex;
                LogUtil.logInfo(TAG, "mUPMDevCfgTemp.nStepSensitivity is " + devCfgTemp.stepSense);
            }
            break;
            case 9: {
                String[] arrstrContent = getResources().getStringArray(2130903060);
                int nCurIndex = 0;
                for (int i = 0; i < arrstrContent.length; i++) {
                    if (newValue.equals(arrstrContent[i])) {
                        nCurIndex = i;
                        break;
                    }
                }
                devCfgTemp.vocSense = nCurIndex;
                LogUtil.logInfo(TAG, "mUPMDevCfgTemp.nVocSampleRate is " + devCfgTemp.vocSense);
            }
            break;
            case 10: {
                String[] arrstrContent = getResources().getStringArray(2130903047);
                int nCurIndex = 0;
                for (int i = 0; i < arrstrContent.length; i++) {
                    if (newValue.equals(arrstrContent[i])) {
                        nCurIndex = i;
                        break;
                    }
                }
                devCfgTemp.alcoholSense = nCurIndex;
                LogUtil.logInfo(TAG, "mUPMDevCfgTemp.nAlcoholSensitivity is " + devCfgTemp.alcoholSense);
            }
            break;
            case 11: {
                String[] arrstrContent = getResources().getStringArray(2130903061);
                int unitLength = getString(2131824149).length();
                // The interval changes only if the chosen text is one of the resource entries;
                // otherwise the previous value stays.
                for (int i = 0; i < arrstrContent.length; i++)
                    if (newValue.equals(arrstrContent[i])) {
                        devCfgTemp.idleAlertInterval = Integer.parseInt(newValue.substring(0, nLength - unitLength - 1));
                        break;
                    }
                LogUtil.logInfo(TAG, "mUPMDevCfgTemp.idleAlertInterval is " + devCfgTemp.idleAlertInterval);
            }
            break;
            case 12: {
                // "12:00" has length 5, so substring(0, 2) gives 12, and "7:00" gives 7.
                devCfgTemp.idleAlertStart = Integer.parseInt(newValue.substring(0, nLength - 3));
                LogUtil.logInfo(TAG, "mUPMDevCfgTemp.idleAlertHourStart is " + devCfgTemp.idleAlertStart);
            }
            break;
            case 13: {
                devCfgTemp.idleAlertEnd = Integer.parseInt(newValue.substring(0, nLength - 3));
                LogUtil.logInfo(TAG, "mUPMDevCfgTemp.idleAlertHourEnd is " + devCfgTemp.idleAlertEnd);
            }
            break;
            case 14: {
                String[] mLang = getResources().getStringArray(2130903067);
                // The first two labels map to ids 0 and 1 with their language codes. Any other
                // label, including the third, maps to id 2 with its code, the same pairs
                // languageClickListener uses.
                if (newValue.equals(mLang[0])) {
                    devCfgTemp.languageId = 0;
                    devCfgTemp.deviceLanguage = "en-us";
                } else if (newValue.equals(mLang[1])) {
                    devCfgTemp.languageId = 1;
                    devCfgTemp.deviceLanguage = "zh-cn";
                } else {
                    devCfgTemp.languageId = 2;
                    devCfgTemp.deviceLanguage = "zh-tw";
                }
            }
            break;
            case 15: {
                String[] mHRMX = mstrHRMXSeq;
                int nCurrent = 0;

                // Unmatched text falls back to index 0, the lowest rate offered.
                for (int i = 0; i < mHRMX.length; i++)
                    if (newValue.equals(mHRMX[i])) {
                        nCurrent = i;
                        break;
                    }

                // Age and gender come from the shared helper, not from a clone, so an unsaved
                // gender change on page 3 does not affect this rate.
                int nAge = DeviceState.getInstance().getSharedHelper().age;
                int nGender = DeviceState.getInstance().getSharedHelper().gender;
                LogUtil.logInfo(TAG, "hrmax get value is " + Integer.valueOf(mHRMX[nCurrent]));

                // calcHrAlarmRate turns the chosen value, with age and gender, into the stored
                // rate bits. hrAlarmValue keeps the chosen number itself for display and for
                // formatSettingValue.
                int nValue = DisplayUtils.calcHrAlarmRate(nAge, nGender, Integer.valueOf(mHRMX[nCurrent]));
                // Java evaluates & before |, so the next assignment is nValue | (hrAlarmRate &
                // 0x80). With hrAlarmRate 0x85 and nValue 0x40 the result is 0xC0.
                UserProfile profile = this.temMemberProfile;
                // keep the alarm enable bit (0x80) and replace the rate bits
                profile.hrAlarmRate = nValue | profile.hrAlarmRate & 0x80;
                profile.hrAlarmValue = Integer.valueOf(mHRMX[nCurrent]);

                LogUtil.logInfo(TAG, "mUPMTemp.mnHrAlarmRate is " + temMemberProfile.hrAlarmRate);
                LogUtil.logInfo(TAG, "mUPMTemp.mnHrAlarmValue is " + temMemberProfile.hrAlarmValue);
            }
            break;
            case 16: {
                String[] mStepAlarm = getResources().getStringArray(2130903065);
                int nCurrent = 0;
                for (int i = 0; i < mStepAlarm.length; i++)
                    if (newValue.equals(mStepAlarm[i])) {
                        nCurrent = i;
                        break;
                    }
                // The stored value is the parsed entry, not its index, so each entry of this
                // resource must be a plain integer for Integer.valueOf to succeed. Case 17 repeats
                // this for calmValue.
                temMemberProfile.salmValue = Integer.valueOf(mStepAlarm[nCurrent]);
                LogUtil.logInfo(TAG, "mUPMTemp.stepAlarmValue is " + temMemberProfile.salmValue);
            }
            break;
            case 17: {
                String[] mCalAlarm = getResources().getStringArray(2130903069);
                int nCurrent = 0;
                for (int i = 0; i < mCalAlarm.length; i++)
                    if (newValue.equals(mCalAlarm[i])) {
                        nCurrent = i;
                        break;
                    }
                temMemberProfile.calmValue = Integer.valueOf(mCalAlarm[nCurrent]);
                LogUtil.logInfo(TAG, "mUPMTemp.calAlarmValue is " + temMemberProfile.calmValue);
            }
            break;
            case 18: {
                String[] mBMIAlarm = mstrSTSeq;
                int nCurrent = 0;
                for (int i = 0; i < mBMIAlarm.length; i++)
                    if (newValue.equals(mBMIAlarm[i])) {
                        nCurrent = i;
                        break;
                    }
                // The high temperature alarm takes the chosen one-decimal string as a float, so
                // "37.8" stores 37.8f.
                temMemberProfile.tempAlarmValue = Float.valueOf(mBMIAlarm[nCurrent]);
                LogUtil.logInfo(TAG, "mUPMTemp.mfStAlarmValue is " + temMemberProfile.tempAlarmValue);
            }
            break;
            case 19: {
                String[] mBMIAlarm = mstrSTMinSeq;
                int nCurrent = 0;
                for (int i = 0; i < mBMIAlarm.length; i++)
                    if (newValue.equals(mBMIAlarm[i])) {
                        nCurrent = i;
                        break;
                    }
                // The low temperature alarm parses the chosen entry of the descending list in the
                // same way.
                temMemberProfile.lowTempAlarmValue = Float.valueOf(mBMIAlarm[nCurrent]);
                LogUtil.logInfo(TAG, "mUPMTemp.mfStMinAlarmValue is " + temMemberProfile.lowTempAlarmValue);
            }
            break;
            default:
                break;
        }

    }

    /**
     * Groups pages by the clone they edit: device config on page 1 and pages 7 to 13, pace config
     * on pages 2 to 6, and alarm profile on pages 16 and 17. Pages 0, 14, 15 and 18 report no
     * change, so back moves on without a prompt.
     */
    private boolean isSettingChanged() {

        boolean bChanged = false;
        switch (currentPage) {
            case 1:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                bChanged = isDevCfgChanged();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                bChanged = isPaceCfgChanged();
                LogUtil.logInfo(TAG, "isPaceCfgChanged() is " + bChanged);
                break;
            case 16:
            case 17:
                bChanged = isUpmChanged();
                LogUtil.logInfo(TAG, "isUPMChanged() is " + bChanged);
                break;
            default:
                break;
        }

        return bChanged;
    }

    /**
     * Compares the loaded config with the clone field by field, and any difference counts as a
     * change. A field that the pages edit but that is missing from this list would not trigger the
     * back-key prompt, so newly editable fields belong here too.
     */
    private boolean isDevCfgChanged() {
        return !((originalDevCfg.actFlip == devCfgTemp.actFlip)
                && (originalDevCfg.actHold == devCfgTemp.actHold)
                && (originalDevCfg.actHoldInterval == devCfgTemp.actHoldInterval)
                && (originalDevCfg.actTap == devCfgTemp.actTap)
                && (originalDevCfg.actTapTimes == devCfgTemp.actTapTimes)
                && (originalDevCfg.offNormal == devCfgTemp.offNormal)
                && (originalDevCfg.offHr == devCfgTemp.offHr)
                && (originalDevCfg.navShake == devCfgTemp.navShake)
                && (originalDevCfg.navTap == devCfgTemp.navTap)
                && (originalDevCfg.navTapTimes == devCfgTemp.navTapTimes)
                && (originalDevCfg.healthStreaming == devCfgTemp.healthStreaming)
                && (originalDevCfg.hrDayInterval == devCfgTemp.hrDayInterval)
                && (originalDevCfg.hrNightInterval == devCfgTemp.hrNightInterval)
                && (originalDevCfg.tempDayInterval == devCfgTemp.tempDayInterval)
                && (originalDevCfg.tempNightInterval == devCfgTemp.tempNightInterval)
                && (originalDevCfg.idleAlertEnabled == devCfgTemp.idleAlertEnabled)
                && (originalDevCfg.idleAlertInterval == devCfgTemp.idleAlertInterval)
                && (originalDevCfg.idleAlertStart == devCfgTemp.idleAlertStart)
                && (originalDevCfg.idleAlertEnd == devCfgTemp.idleAlertEnd)
                && (originalDevCfg.sleepSense == devCfgTemp.sleepSense)
                && (originalDevCfg.stepSense == devCfgTemp.stepSense)
                && (originalDevCfg.weekendAlarm == devCfgTemp.weekendAlarm)
                && (originalDevCfg.deviceLanguage.equals(devCfgTemp.deviceLanguage))
                && (originalDevCfg.languageId == devCfgTemp.languageId)
                && (originalDevCfg.vocSense == devCfgTemp.vocSense)
                && (originalDevCfg.alcoholSense == devCfgTemp.alcoholSense)
                && (originalDevCfg.hrBroadcast == devCfgTemp.hrBroadcast)
                && (originalDevCfg.spo2Enabled == devCfgTemp.spo2Enabled)
                && (originalDevCfg.bpEnabled == devCfgTemp.bpEnabled)
                && (originalDevCfg.touchEnabled == devCfgTemp.touchEnabled)
        );
    }

    /**
     * Compares the pace clone with the loaded pace config. The name uses TextUtils.equals, so two
     * null names count as equal. The logging before it only reports the two names.
     */
    private boolean isPaceCfgChanged() {
        boolean bChanged = false;

        if (originalPaceCfg.name == null) {
            LogUtil.logInfo(TAG, "mUPPaceCfg.mstrNickNm == null");
        } else {
            LogUtil.logInfo(TAG, "mUPPaceCfg.mstrNickNm is " + originalPaceCfg.name);
        }

        if (devPaceCfgTemp.name == null) {
            LogUtil.logInfo(TAG, "mUPPaceCfgTemp.mstrNickNm == null");
        } else {
            LogUtil.logInfo(TAG, "mUPPaceCfgTemp.mstrNickNm is " + devPaceCfgTemp.name);
        }

        bChanged = !((originalPaceCfg.gender == devPaceCfgTemp.gender)
                && (originalPaceCfg.activityLevel == devPaceCfgTemp.activityLevel)
                && (originalPaceCfg.stepGoal == devPaceCfgTemp.stepGoal)
                && (originalPaceCfg.calorieGoal == devPaceCfgTemp.calorieGoal)
                && (originalPaceCfg.distanceGoal == devPaceCfgTemp.distanceGoal)
                && (originalPaceCfg.sleepGoal == devPaceCfgTemp.sleepGoal)
                && (originalPaceCfg.page2 == devPaceCfgTemp.page2)
                && (originalPaceCfg.touchVibration == devPaceCfgTemp.touchVibration)
                && (originalPaceCfg.paceUnit == devPaceCfgTemp.paceUnit)
                && (TextUtils.equals(originalPaceCfg.name, devPaceCfgTemp.name))
                && (originalPaceCfg.runPage == devPaceCfgTemp.runPage)
                && (originalPaceCfg.trainingPace == devPaceCfgTemp.trainingPace)
                && (originalPaceCfg.trainingDistance == devPaceCfgTemp.trainingDistance)
                && (originalPaceCfg.trainingDuration == devPaceCfgTemp.trainingDuration)
        );
        return bChanged;
    }

    /**
     * Compares the eight alarm fields that saveUpmCfg sends, including hrAlarmRate together with
     * its enable bit, so switching the heart rate alarm alone counts as a change.
     */
    private boolean isUpmChanged() {
        return !((originalUpmCfg.calmEnabled == temMemberProfile.calmEnabled) && (originalUpmCfg.calmValue == temMemberProfile.calmValue) &&
                (originalUpmCfg.salmEnabled == temMemberProfile.salmEnabled) && (originalUpmCfg.salmValue == temMemberProfile.salmValue) &&
                (originalUpmCfg.hrAlarmRate == temMemberProfile.hrAlarmRate) && (originalUpmCfg.hrAlarmValue == temMemberProfile.hrAlarmValue) &&
                (originalUpmCfg.tempAlarmValue == temMemberProfile.tempAlarmValue) && (originalUpmCfg.lowTempAlarmValue == temMemberProfile.lowTempAlarmValue));
    }

    /**
     * runOnUiThread lets the deregistration callback call this from any thread before the activity
     * closes.
     */
    private void onDeviceRemoved() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.logInfo(TAG, "removeDeviceFinished is in");
                closeActivity();
            }
        });

    }

    /**
     * Sends the clone that the current page edits, using the same page groups as isSettingChanged.
     * Pages 0, 14, 15 and 18 send nothing. The reply chain in responseListener then pushes to the
     * device and returns to defaultPage.
     */
    private void saveCurrentSettings() {
        switch (currentPage) {
            case 1:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                saveDevCfg();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                savePaceCfg();
                break;
            case 16:
            case 17:
                saveUpmCfg();
                break;
            default:
                break;
        }

    }

    /**
     * Page 15 shows the stored blood pressure calibration pair and its time, and wires the start
     * button to calibrationClickListener, which validates, confirms, stores and sends a new pair.
     */
    private void setupCalibrationPage() {
        defaultPage = 0;
        navBar.setNavTitle(2131822905);

        bpHigh = ClingSharedPreferenceUtil.getInstance().getBloodPressureHp();
        bpLow = ClingSharedPreferenceUtil.getInstance().getBloodPressureLp();
        calibrationTime = ClingSharedPreferenceUtil.getInstance().getBloodPressureTime();

        LogUtil.logInfo(TAG, "nBloodPressureHP is %d, nBloodPressureLP is %d ", bpHigh, bpLow);

        final EditText etHP = (EditText) ((RelativeLayout) pageLayouts.get(15)).findViewById(2131296532);
        final EditText etLP = (EditText) ((RelativeLayout) pageLayouts.get(15)).findViewById(2131296533);
        final TextView txvCalibrationTime = (TextView) ((RelativeLayout) pageLayouts.get(15)).findViewById(2131302064);

        // Stored values of 0 or below leave the fields empty rather than showing 0.
        if (bpHigh <= 0) {
            etHP.setText("");
        } else {
            etHP.setText(String.valueOf(bpHigh));
        }
        if (bpLow <= 0) {
            etLP.setText("");
        } else {
            etLP.setText(String.valueOf(bpLow));
        }
        // only show calibration times from 2021 on
        if (calibrationTime >= 1609430400L) {
            txvCalibrationTime.setText(getResources().getString(2131824770) + TimeFormat.formatDateDots(calibrationTime));
        }
        Button btnStartCalibration = (Button) ((RelativeLayout) pageLayouts.get(15)).findViewById(2131296317);
        btnStartCalibration.setOnClickListener(calibrationClickListener);

    }

    /**
     * Page 14 loads the device clone and makes the right nav text unclickable. Faces are applied
     * from the choice dialog in setupClockFaceList instead of by a save.
     */
    private void setupWatchPage() {
        defaultPage = 0;
        loadDevCfg();
        navBar.setNavTitle(2131822907);
        navBar.setNavLeftVisible(false);
        navBar.setNavRightClickable(false);
        navBar.setNavRightTextColor(getResources().getColor(2131100235));

        RecyclingImageView ivFace1 = (RecyclingImageView) findViewById(2131298190);
        RecyclingImageView ivFace2 = (RecyclingImageView) findViewById(2131298191);
        RelativeLayout rel1 = (RelativeLayout) findViewById(2131299631);
        RelativeLayout rel2 = (RelativeLayout) findViewById(2131299628);
        RelativeLayout rel3 = (RelativeLayout) findViewById(2131299629);
        TextView txvFaceReady = (TextView) findViewById(2131302070);

        // isTypeA to isTypeE devices get a tinted background on both previews, hide the first row
        // and get their own ready text. Other devices show the two extra slot rows when feature J
        // comes with F, P or B.
        if (DisplayUtils.isTypeA() ||
                DisplayUtils.isTypeB() ||
                DisplayUtils.isTypeC() ||
                DisplayUtils.isTypeD() ||
                DisplayUtils.isTypeE()
        ) {
            ivFace1.setBackgroundColor(getResources().getColor(2131099726));
            ivFace2.setBackgroundColor(getResources().getColor(2131099726));
            rel1.setVisibility(View.GONE);
            txvFaceReady.setText(getResources().getText(2131822906));
        } else {
            if (DisplayUtils.hasFeatureJ()) {
                if (DisplayUtils.hasFeatureF() || DisplayUtils.hasFeatureP() || DisplayUtils.hasFeatureB()) {
                    rel2.setVisibility(View.VISIBLE);
                    rel3.setVisibility(View.VISIBLE);
                }
            }
        }


    }

    /**
     * On the first non-empty list it creates the adapter over the shared clockFaceList; later
     * calls only notify it. An empty list leaves the grid untouched. The item click listener is
     * reinstalled on each call.
     */
    private void setupClockFaceList() {
        if (clockFaceList != null && clockFaceList.size() > 0) {
            LogUtil.logInfo(TAG, "setClockFacePageFaceList marrClockFaceList.size() is " + clockFaceList.size());
            if (faceAdapter == null) {
                faceAdapter = new ClockFaceAdapter(this, responseListener, clockFaceList);
                faceRecyclerView.setAdapter(faceAdapter);
            } else
                faceAdapter.notifyDataSetChanged();


            // A tap opens a slot-choice dialog for the tapped face. OK asks the server for that
            // face's file, which leads through the file/setface reply to downloadClockFace.
            faceAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    LogUtil.logInfo(TAG, "position is " + position);

                    // While the communicator reports an ephemeris download, a face transfer is
                    // refused with a toast.
                    if (communicatorService != null) {
                        if (communicatorService.isEphemerisDownloadingNow()) {
                            showToast(2131824761);
                            return;
                        }
                    }
                    // The position indexes the sorted shared list, so the face taken is the one
                    // shown in that grid cell.
                    final ClockFaceItem cfi = (ClockFaceItem) clockFaceList.get(position);
                    clockFaceId = cfi.faceId;

                    LogUtil.logInfo(TAG, "mnCurrentUpdateFaceId : " + clockFaceId);
                    clockFaceUrl = cfi.url;

                    // Each tap resets the slot to 0. The dialog's option listener may change it
                    // before OK sends it.
                    clockFaceIndex = 0;

                    boolean disableFace2;
                    boolean disableFace3;
                    boolean disableFace4;
                    String[] arrface;
                    int nTitle;

                    // Options depend on device type. isTypeA to isTypeE get no slot list and have
                    // slots 2 to 4 disabled. Feature J with P, B or F gets four slots. Every other
                    // device gets two slots, with slots 3 and 4 disabled.
                    if (DisplayUtils.isTypeA() || DisplayUtils.isTypeB() || DisplayUtils.isTypeC() || DisplayUtils.isTypeD() || DisplayUtils.isTypeE()) {
                        arrface = null;
                        nTitle = 2131822874;
                        disableFace2 = true;
                        disableFace3 = true;
                        disableFace4 = true;
                    } else {
                        if (DisplayUtils.hasFeatureJ() && (DisplayUtils.hasFeatureP() || DisplayUtils.hasFeatureB() || DisplayUtils.hasFeatureF())) {
                            arrface = new String[]{
                                    getString(2131822875),
                                    getString(2131822876),
                                    getString(2131822877),
                                    getString(2131822878)
                            };
                            nTitle = 2131822879;
                            disableFace2 = false;
                            disableFace3 = false;
                            disableFace4 = false;
                        } else {
                            arrface = new String[]{
                                    getString(2131822875),
                                    getString(2131822876)
                            };
                            nTitle = 2131822879;
                            disableFace2 = false;
                            disableFace3 = true;
                            disableFace4 = true;
                        }
                    }


                    // Option views carry their 0-based slot as an Integer tag. OK shows progress
                    // and requests the face with the slot plus one, while clockFaceIndex keeps the
                    // 0-based slot for the transfer and the success bookkeeping.
                    faceDialog = showChoiceDialog(
                            2131232147,
                            2131822497,
                            nTitle,
                            disableFace2,
                            disableFace3,
                            disableFace4,
                            arrface,
                            null,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Object tagObj = view.getTag();
                                    if (tagObj instanceof Integer) {
                                        clockFaceIndex = (Integer) tagObj;
                                        LogUtil.logInfo(TAG, "Using clock face %d", clockFaceIndex);
                                    }
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showDefaultProgress();
                                    requestFaceChange(clockFaceId, clockFaceIndex + 1);
                                    faceDialog.dismiss();
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    faceDialog.dismiss();
                                }
                            }
                    );
                    // Unlike the wheel dialog, this one can be dismissed by back or an outside
                    // tap, leaving the selection unused.
                    faceDialog.setCancelable(true);
                }
            });
        }
    }

    /**
     * Fills the device-info fields on page 18 on the UI thread from the communicator's registered
     * device info. source only tags the log with the caller: 1 for page setup, 2 for service
     * ready, 3 for a device-info event. Missing fields show "N/A".
     */
    private void refreshDeviceInfo(final int source) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.logInfo(TAG, "setDevinfo " + source);
                PERIPHERAL_DEVICE_INFO_CONTEXT devinfo = null;
                final TextView txvDevModel = (TextView) ((RelativeLayout) pageLayouts.get(18)).findViewById(2131302084);
                final TextView txvDevClingID = (TextView) ((RelativeLayout) pageLayouts.get(18)).findViewById(2131302079);
                final TextView txvDevTouchID = (TextView)
                        ((RelativeLayout) pageLayouts.get(18)).findViewById(2131302082);
                final TextView txvDevBindDate = (TextView) ((RelativeLayout) pageLayouts.get(18)).findViewById(2131302076);

                if (communicator != null) {
                    devinfo = communicator.getmRegDeviceInfo();
                    if (devinfo != null) {
                        LogUtil.logInfo(TAG, "devinfo is " + devinfo.toString());
                    } else {
                        LogUtil.logInfo(TAG, "devinfo is null");
                    }
                } else {
                    // With no communicator, a newly built info object is used, so each label below
                    // takes its value or its fallback from that object.
                    devinfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
                }
                // With a communicator that has no info yet, devinfo is null and the labels keep
                // their earlier text.
                if (devinfo != null) {

                    if (devinfo.modelNumber != null) {
                        txvDevModel.setText(devinfo.modelNumber);
                    } else {
                        txvDevModel.setText("N/A");
                    }

                    if (devinfo.clingId != null) {
                        // An ID longer than 20 characters is shown as its first 19 characters; an
                        // ID of 20 or fewer is shown whole.
                        String cid = (devinfo.clingId.length() > 20) ? devinfo.clingId.substring(0, 19) : devinfo.clingId;
                        txvDevClingID.setText(cid);
                    } else {
                        txvDevClingID.setText("N/A");
                    }

                    if (devinfo.touchVersion != null) {
                        txvDevTouchID.setText(devinfo.touchVersion);
                    } else {
                        txvDevTouchID.setText("N/A");
                    }
                    // A bondEpoch of 0 or less shows "N/A". Positive values are formatted as
                    // yyyy-MM-dd HH:mm:ss with the US locale.
                    if (devinfo.bondEpoch > 0) {
                        SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        txvDevBindDate.setText(DateUtils.formatSeconds(devinfo.bondEpoch, sdfDateTime));
                    } else {
                        txvDevBindDate.setText("N/A");
                    }
                }
            }
        });
    }

    /**
     * Page 18 shows the bound device name when one is stored, refreshes the hardware fields and
     * wires the delete entry. Confirming the delete starts an unbind. The page closes later, when
     * onDeregisterFinished calls onDeviceRemoved.
     */
    private void setupDeviceInfoPage() {
        navBar.setNavTitle(2131824814);

        final TextView txvSerialNum = (TextView) ((RelativeLayout) pageLayouts.get(18)).findViewById(2131302077);
        String devName = ClingSharedPreferenceUtil.getInstance().getBindName();
        if (!TextUtils.isEmpty(devName)) {
            txvSerialNum.setText(devName);
        }
        refreshDeviceInfo(1);
        final TextView txvDelete = (TextView) findViewById(2131302085);
        txvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog = createAlertDialog(DeviceSettingViewPagerActivity.this, 2, getString(2131822899), getString(2131822900));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(2131822396), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Today's health info is removed before the unbind request, even
                                // when no communicator exists.
                                ClingSharedPreferenceUtil.getInstance().removeTodayHealthInfo();

                                if (communicator != null) {
                                    communicator.unbindDevice();
                                    showDefaultProgress();
                                    // After the unbind starts, the shared state's updateInfo is
                                    // cleared and progress stays up until the deregistration path
                                    // dismisses it.
                                    DeviceState.getInstance().updateInfo = null;
                                } else {
                                    LogUtil.logInfo(TAG, "cling communicator is not existing now");
                                }
                                break;
                            }
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Page 2 loads the pace clone, picks the title by device type, and wires the nickname field.
     * The saved name is shown as a hint, not as text, so an untouched field leaves the clone's
     * name as loaded, while typing writes into devPaceCfgTemp.name through MaxByteLengthWatcher.
     */
    private void setupPaceSettings() {
        defaultPage = 0;
        loadPaceCfg();
        navBar.setNavTitle(2131824840);
        if (DisplayUtils.isTypeI()) {
            navBar.setNavTitle(2131824842);
        } else if (DisplayUtils.isTypeA() || DisplayUtils.isTypeB()) {
            navBar.setNavTitle(2131824841);
        } else if (DisplayUtils.isTypeC() || DisplayUtils.isTypeD() || DisplayUtils.isTypeE()
        ) {
            navBar.setNavTitle(2131824844);
        }
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(2131822526);
        navBar.setNavRightTextColor(getResources().getColor(2131100235));

        RelativeLayout rel = (RelativeLayout) ((RelativeLayout) pageLayouts.get(2)).findViewById(2131299641);
        // When isThemedPackage holds, the nav text and the page background take the alternative
        // colours.
        if (ClingCommonUtil.isThemedPackage()) {
            navBar.setNavRightTextColor(getResources().getColor(2131099857));
            rel.setBackgroundColor(getResources().getColor(2131100235));
        }

        final EditText etNickname = (EditText) ((RelativeLayout) pageLayouts.get(2)).findViewById(2131296534);
        TextView txvPrompt = (TextView) ((RelativeLayout) pageLayouts.get(2)).findViewById(2131302091);
        txvPrompt.setText(2131824786);

        etNickname.setHintTextColor(getResources().getColor(2131099856));
        if (DisplayUtils.hasFeatureF()) {
            etNickname.setHintTextColor(getResources().getColor(2131099857));
        }


        // A one-element array so the anonymous focus listener can read the hint. It stays null
        // when no name is stored, and then no hint is restored.
        final String[] hintName_Nickname = new String[1];
        etNickname.clearFocus();

        {
            LogUtil.logInfo(TAG, "mUPPaceCfg.mstrNickNm is " + originalPaceCfg.name);
            if (originalPaceCfg != null && originalPaceCfg.name != null) {
                hintName_Nickname[0] = originalPaceCfg.name;
                etNickname.setHint(hintName_Nickname[0]);
            }
        }
        final RelativeLayout nickLay = rel;
        nickLay.clearChildFocus(etNickname);

        // Focus clears the hint so it does not show behind typed text. Losing focus restores the
        // stored name as the hint.
        etNickname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etNickname.setHint("");
                } else {
                    if (hintName_Nickname[0] != null) {
                        etNickname.setHint(hintName_Nickname[0]);
                    }
                }

            }
        });
        // Touching the surrounding layout makes it focusable and gives it focus, which takes focus
        // from the field and brings the hint back. Returning false lets the touch reach other
        // handlers.
        nickLay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                nickLay.setFocusable(true);
                nickLay.setFocusableInTouchMode(true);
                nickLay.requestFocus();

                return false;
            }
        });


        final ImageView ivIconActivityLevel = (ImageView) ((RelativeLayout) pageLayouts.get(2)).findViewById(2131298200);
        final TextView txvActivityLevel = (TextView) ((RelativeLayout) pageLayouts.get(2)).findViewById(2131302092);


        // The activity level icon and label are chosen by device type. isTypeR, isTypeG or
        // isTypeH, and isTypeU change only the icon, while the other branches also set the label.
        if (DisplayUtils.isTypeR()) {
            ivIconActivityLevel.setImageResource(2131231355);
        } else if (DisplayUtils.isTypeG() || DisplayUtils.isTypeH()) {
            ivIconActivityLevel.setImageResource(2131231680);
        } else if (DisplayUtils.isTypeU()) {
            ivIconActivityLevel.setImageResource(2131231712);

        } else {
            if (DisplayUtils.isTypeI()) {
                final Resources resources = getResources();
                ivIconActivityLevel.setImageResource(2131231118);
                txvActivityLevel.setText(resources.getString(2131824790));
            } else if (DisplayUtils.isTypeA() || DisplayUtils.isTypeB()) {
                final Resources resources = getResources();
                ivIconActivityLevel.setImageResource(2131230826);
                txvActivityLevel.setText(resources.getString(2131824789));
            } else if (DisplayUtils.isTypeC() || DisplayUtils.isTypeD() || DisplayUtils.isTypeE()) {
                ivIconActivityLevel.setImageResource(2131232021);
                txvActivityLevel.setText(getResources().getString(2131824792));
            } else if (DisplayUtils.hasFeatureF()) {
                ivIconActivityLevel.setImageResource(2131232203);
                txvActivityLevel.setText(getResources().getString(2131824792));
            }
        }

        // The nickname is limited to 16 bytes of its encoded form, not 16 characters.
        etNickname.addTextChangedListener(new MaxByteLengthWatcher(16, etNickname));
    }

    /**
     * On page 3, gender 1 shows as the male option and any other value as female. Each layout sets
     * the clone's gender to 1 or 0 and updates the marks through setGenderSelection.
     */
    private void setupGenderPage() {
        boolean bMale;

        defaultPage = 0;
        loadPaceCfg();
        navBar.setNavTitle(2131824838);
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(2131822526);
        navBar.setNavRightTextColor(getResources().getColor(2131100235));

        // The marks follow the loaded value, which equals the clone right after loadPaceCfg. A
        // missing config leaves the marks as the layout has them.
        if (originalPaceCfg != null) {
            bMale = (originalPaceCfg.gender == 1);
            setGenderSelection(bMale);
        }

        final RelativeLayout layMale = (RelativeLayout) ((RelativeLayout) pageLayouts.get(3)).findViewById(2131299634);
        final RelativeLayout layFemale = (RelativeLayout) ((RelativeLayout) pageLayouts.get(3)).findViewById(2131299635);

        layMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGenderSelection(true);
                devPaceCfgTemp.gender = 1;
            }
        });
        layFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGenderSelection(false);
                devPaceCfgTemp.gender = 0;
            }
        });
    }

    /**
     * Page 7 shows the day and night heart rate intervals and the hrBroadcast switch from the
     * device clone. Interval taps open wheels 3 and 4, and the stop-remind text sends the device
     * config at once through backClickListener.
     */
    private void setupAlarmSwitchPage() {
        boolean bAlarmMode;

        defaultPage = 0;
        loadDevCfg();
        navBar.setNavTitle(2131822912);
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(2131822526);
        navBar.setNavRightTextColor(getResources().getColor(2131100235));

        RelativeLayout relSetting = (RelativeLayout) pageLayouts.get(7);
        if (ClingCommonUtil.isThemedPackage()) {
            navBar.setNavRightTextColor(getResources().getColor(2131099857));
            relSetting.setBackgroundColor(getResources().getColor(2131100235));
        }

        TextView txvAlarmMode = (TextView) ((RelativeLayout) pageLayouts.get(7)).findViewById(2131302098);
        RelativeLayout relFixedTime = (RelativeLayout) ((RelativeLayout) pageLayouts.get(7)).findViewById(2131299649);
        TextView txvFixedTimeStart = (TextView) ((RelativeLayout) pageLayouts.get(7)).findViewById(2131302097);
        TextView txvFixedTimeEnd = (TextView) ((RelativeLayout) pageLayouts.get(7)).findViewById(2131302102);
        RelativeLayout relNumber = (RelativeLayout) ((RelativeLayout) pageLayouts.get(7)).findViewById(2131299648);
        ClingSwitchButton btnAlarmSN = (ClingSwitchButton) ((RelativeLayout) pageLayouts.get(7)).findViewById(2131300474);
        TextView txvStopRemind = (TextView) ((RelativeLayout) pageLayouts.get(7)).findViewById(2131302104);

        // For isTypeI, isTypeA, isTypeB or feature F, the mode text changes, the fixed-time row
        // hides and the number row shows.
        if (DisplayUtils.isTypeI() || DisplayUtils.isTypeA() || DisplayUtils.isTypeB() || DisplayUtils.hasFeatureF()) {
            txvAlarmMode.setText(2131824798);
            relFixedTime.setVisibility(View.GONE);
            relNumber.setVisibility(View.VISIBLE);
        }
        if (DisplayUtils.hasFeatureF()) {
            txvAlarmMode.setTextColor(getResources().getColor(2131099857));
            txvFixedTimeStart.setBackgroundResource(0);
            txvFixedTimeStart.setTextColor(getResources().getColor(2131099744));
        }

        // Without a clone, values and the switch keep their layout defaults and the switch gets no
        // listener, but the interval taps are still wired below.
        if (devCfgTemp != null) {
            txvFixedTimeStart.setText(String.format(Locale.US, "%d %s", devCfgTemp.hrDayInterval, getString(2131824149)));
            txvFixedTimeEnd.setText(String.format(Locale.US, "%d %s", devCfgTemp.hrNightInterval, getString(2131824149)));
            bAlarmMode = (devCfgTemp.hrBroadcast == 1);
            btnAlarmSN.setSwitchState(bAlarmMode);

            btnAlarmSN.setOnChangeListener(new ClingSwitchButton.SwitchChangeListener() {
                @Override
                public void onSwitchChanged(ClingSwitchButton switchButton, boolean isChecked) {
                    devCfgTemp.hrBroadcast = (isChecked) ? 1 : 0;
                }
            });
        }

        // These two views map to types 3 and 4 in settingClickListener.
        txvFixedTimeStart.setOnClickListener(settingClickListener);
        txvFixedTimeEnd.setOnClickListener(settingClickListener);
        txvStopRemind.setOnClickListener(backClickListener);
    }

    /**
     * Page 12 sends the enable switch through switchListener, which updates idleAlertEnabled and
     * re-colours the value views. Value taps open wheels 11, 12 and 13.
     */
    private void setupIdleAlertPage() {

        defaultPage = 0;
        loadDevCfg();
        navBar.setNavTitle(2131822913);
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(2131822526);
        navBar.setNavRightTextColor(getResources().getColor(2131100235));
        if (ClingCommonUtil.isThemedPackage()) {
            navBar.setNavRightTextColor(getResources().getColor(2131099857));
        }

        // The page background is set whatever the package, unlike the nav colour just above.
        final RelativeLayout relSetting = (RelativeLayout) pageLayouts.get(12);
        relSetting.setBackgroundColor(getResources().getColor(2131100235));

        ClingSwitchButton btnIdleAlert = (ClingSwitchButton) relSetting.findViewById(2131300475);
        final TextView txvWillRemide = (TextView) relSetting.findViewById(2131302105);
        TextView txvIntervalName = (TextView) relSetting.findViewById(2131302111);
        TextView txvTimeFromName = (TextView) relSetting.findViewById(2131302113);
        TextView txvIntervalValue = (TextView) relSetting.findViewById(2131302110);
        TextView txvTimeFrom = (TextView) relSetting.findViewById(2131302112);
        TextView txvTimeTo = (TextView) relSetting.findViewById(2131302106);
        TextView txvTimeToAlt = (TextView) relSetting.findViewById(2131302107);

        if (DisplayUtils.hasFeatureF()) {
            txvWillRemide.setTextColor(getResources().getColor(2131099857));
            txvIntervalName.setTextColor(getResources().getColor(2131099857));
            txvTimeFromName.setTextColor(getResources().getColor(2131099857));
            txvIntervalValue.setTextColor(getResources().getColor(2131099857));
            txvTimeFrom.setTextColor(getResources().getColor(2131099857));
            txvTimeToAlt.setTextColor(getResources().getColor(2131099857));
        }

        final TextView txvStopRemind = (TextView) relSetting.findViewById(2131302115);

        if (devCfgTemp != null) {
            btnIdleAlert.setSwitchState((devCfgTemp.idleAlertEnabled != 0));
            txvIntervalValue.setText(String.format(Locale.US, "%d %s", devCfgTemp.idleAlertInterval, getString(2131824149)));
            txvTimeFrom.setText(String.format(Locale.US, "%d:00", devCfgTemp.idleAlertStart));
            txvTimeTo.setText(String.format(Locale.US, "%d:00", devCfgTemp.idleAlertEnd));
            txvTimeToAlt.setText(String.format(Locale.US, "%d:00", devCfgTemp.idleAlertEnd));
            // Colours and enabled states follow the loaded enable flag before any listener is
            // attached.
            updateIdleAlertColors(devCfgTemp.idleAlertEnabled);
        }
        btnIdleAlert.setOnChangeListener(switchListener);
        txvIntervalValue.setOnClickListener(settingClickListener);
        txvTimeFrom.setOnClickListener(settingClickListener);
        // Both end-time views map to type 13, so either one edits idleAlertEnd, and both show the
        // same value.
        txvTimeTo.setOnClickListener(settingClickListener);
        txvTimeToAlt.setOnClickListener(settingClickListener);
        txvStopRemind.setOnClickListener(backClickListener);

    }

    /**
     * Greys out and disables the interval, start and both end views when nEnable is 0, and
     * restores their colours and enables them otherwise. A disabled view does not perform its
     * click, so the times cannot be opened for editing while the alert is off.
     */
    private void updateIdleAlertColors(int nEnable) {
        TextView txvIdleAlertIntervalName = (TextView) ((RelativeLayout) pageLayouts.get(12)).findViewById(2131302111);
        TextView txvIdleAlertIntervalNum = (TextView) ((RelativeLayout) pageLayouts.get(12)).findViewById(2131302110);
        TextView txvAlertTimeFromName = (TextView) ((RelativeLayout) pageLayouts.get(12)).findViewById(2131302113);
        TextView txvAlertTimeFrom = (TextView) ((RelativeLayout) pageLayouts.get(12)).findViewById(2131302112);
        TextView txvAlertTimeToName = (TextView) ((RelativeLayout) pageLayouts.get(12)).findViewById(2131302108);
        TextView txvIdleAlertIntervalEnd = (TextView) ((RelativeLayout) pageLayouts.get(12)).findViewById(2131302106);
        TextView txvAlertTimeTo = (TextView) ((RelativeLayout) pageLayouts.get(12)).findViewById(2131302107);


        // Zero means off; any other value counts as on.
        if (nEnable == 0) {
            LogUtil.logInfo(TAG, "EnableIndex == 0 is in");
            txvIdleAlertIntervalNum.setTextColor(getResources().getColor(2131099688));
            txvIdleAlertIntervalNum.setBackground(getResources().getDrawable(2131232019));
            txvIdleAlertIntervalNum.setEnabled(false);
            LogUtil.logInfo(TAG, "TxtvIdleAlertIntervalNum.isClickable() is " + txvIdleAlertIntervalNum.isClickable());

            txvAlertTimeFrom.setTextColor(getResources().getColor(2131099688));
            txvAlertTimeFrom.setBackground(getResources().getDrawable(2131232019));
            txvAlertTimeFrom.setEnabled(false);

            txvIdleAlertIntervalEnd.setTextColor(getResources().getColor(2131099688));
            txvIdleAlertIntervalEnd.setBackground(getResources().getDrawable(2131232019));
            txvIdleAlertIntervalEnd.setEnabled(false);

            txvAlertTimeTo.setTextColor(getResources().getColor(2131099688));
            txvAlertTimeTo.setBackground(getResources().getDrawable(2131232019));
            txvAlertTimeTo.setEnabled(false);

        } else {
            txvIdleAlertIntervalNum.setTextColor(getResources().getColor(2131099856));
            if (ClingCommonUtil.isThemedPackage()) {
                txvIdleAlertIntervalNum.setTextColor(getResources().getColor(2131099744));
            }
            txvIdleAlertIntervalNum.setBackground(getResources().getDrawable(2131232017));
            txvIdleAlertIntervalNum.setEnabled(true);

            txvAlertTimeFrom.setTextColor(getResources().getColor(2131099856));
            if (ClingCommonUtil.isThemedPackage()) {
                txvAlertTimeFrom.setTextColor(getResources().getColor(2131099744));
            }
            txvAlertTimeFrom.setBackground(getResources().getDrawable(2131232017));
            txvAlertTimeFrom.setEnabled(true);

            txvIdleAlertIntervalEnd.setTextColor(getResources().getColor(2131099856));
            txvIdleAlertIntervalEnd.setBackground(getResources().getDrawable(2131232017));
            txvIdleAlertIntervalEnd.setEnabled(true);

            txvAlertTimeTo.setTextColor(getResources().getColor(2131099856));
            if (ClingCommonUtil.isThemedPackage()) {
                txvAlertTimeTo.setTextColor(getResources().getColor(2131099744));
            }
            txvAlertTimeTo.setBackground(getResources().getDrawable(2131232017));
            txvAlertTimeTo.setEnabled(true);

        }

        // This runs after both branches, so when isThemedPackage holds, three of the four views
        // end up with no background in either state.
        if (ClingCommonUtil.isThemedPackage()) {
            txvIdleAlertIntervalNum.setBackgroundResource(0);
            txvAlertTimeFrom.setBackgroundResource(0);
            txvAlertTimeTo.setBackgroundResource(0);
        }
    }

    /**
     * Shared by switches on several pages and told apart by view id. The idle alert, flip, tap,
     * hold and touch switches only edit the clone and wait for a save. The spo2Enabled and
     * bpEnabled switches break out to saveDevCfg at once. The calibration switch saves the pace
     * config at once.
     */
    private ClingSwitchButton.SwitchChangeListener switchListener = new ClingSwitchButton.SwitchChangeListener() {

        @Override
        public void onSwitchChanged(ClingSwitchButton switchButton, boolean isChecked) {
            // The idle alert case returns after re-colouring, so its change waits for the nav save
            // or a back-key prompt.
            switch (switchButton.getId()) {
                case 2131300475: {
                    devCfgTemp.idleAlertEnabled = (isChecked) ? 1 : 0;
                    updateIdleAlertColors(devCfgTemp.idleAlertEnabled);
                    return;
                }
                // The spo2Enabled and bpEnabled cases set their flag and break, which reaches
                // saveDevCfg below and starts the edit reply chain immediately.
                case 2131300476:
                    LogUtil.logInfo(TAG, "AutoBOEnableButton is clicked");
                    devCfgTemp.spo2Enabled = (isChecked) ? 1 : 0;
                    LogUtil.logInfo(TAG, "mUPMDevCfgTemp.nAutoBOEn is " + devCfgTemp.spo2Enabled);
                    autoBoChanged = true;
                    break;
                case 2131300477:
                    LogUtil.logInfo(TAG, "AutoBPEnableButton is clicked");
                    devCfgTemp.bpEnabled = (isChecked) ? 1 : 0;
                    LogUtil.logInfo(TAG, "mUPMDevCfgTemp.nAutoBPEn is " + devCfgTemp.bpEnabled);
                    autoBpChanged = true;
                    break;
                // Page 0 is the main menu, where the calibration entry appears or hides as soon as
                // the switch moves.
                case 2131300478: {
                    RelativeLayout rel = (RelativeLayout) ((RelativeLayout) pageLayouts.get(0)).findViewById(2131299671);
                    int nValue;

                    // bit 0x1000 of the alert flags shows the blood pressure calibration entry
                    if (isChecked) {
                        rel.setVisibility(View.VISIBLE);
                        // Example: page2 0x0005 becomes 0x1005 when switched on, and 0x1005
                        // returns to 0x0005 when switched off; other bits are kept.
                        nValue = devPaceCfgTemp.page2 | 0x1000;
                    } else {
                        rel.setVisibility(View.GONE);
                        nValue = devPaceCfgTemp.page2 & ~(0x1000);
                    }
                    devPaceCfgTemp.page2 = nValue;
                    // bpCalibrationChanged makes the profile/get reply on the main menu push the user
                    // profile instead of the device config.
                    bpCalibrationChanged = true;
                    savePaceCfg();
                    return;
                }
                case 2131300480:
                    devCfgTemp.actFlip = (isChecked) ? 1 : 0;
                    LogUtil.logInfo(TAG, "mUPMDevCfgTemp.bActFlipWristEn is " + devCfgTemp.actFlip);
                    return;
                case 2131300481:
                    devCfgTemp.actTap = (isChecked) ? 1 : 0;
                    return;
                // Turning hold off greys the duration views and makes the value unclickable.
                // Turning it on restores their colours and clickability.
                case 2131300482: {
                    devCfgTemp.actHold = (isChecked) ? 1 : 0;
                    LogUtil.logInfo(TAG, "mUPMDevCfgTemp.bActHoldEn is " + devCfgTemp.actHold);
                    TextView txvTitle = (TextView) ((RelativeLayout) pageLayouts.get(1)).findViewById(2131302201);
                    TextView txvValue = (TextView) ((RelativeLayout) pageLayouts.get(1)).findViewById(2131302200);

                    if (devCfgTemp.actHold == 0) {
                        txvTitle.setTextColor(getResources().getColor(2131099843));
                        txvValue.setTextColor(getResources().getColor(2131099843));
                        txvValue.setBackground(getResources().getDrawable(2131232019));
                        txvValue.setClickable(false);
                        return;
                    }
                    txvTitle.setTextColor(getResources().getColor(2131099856));
                    txvValue.setTextColor(getResources().getColor(2131099856));
                    txvValue.setBackground(getResources().getDrawable(2131232017));
                    txvValue.setClickable(true);
                    return;
                }
                // The touch switch only changes the clone; the page's save sends it.
                case 2131300483:
                    LogUtil.logInfo(TAG, "nTouchEn Button is clicked");
                    devCfgTemp.touchEnabled = (isChecked) ? 1 : 0;
                    LogUtil.logInfo(TAG, "mUPMDevCfgTemp.nTouchEn is " + devCfgTemp.touchEnabled);
                    return;
                default:
                    return;
            }
            // Only the two cases that break, spo2Enabled and bpEnabled, reach this save.
            saveDevCfg();
        }

    };

    /**
     * Sends the device clone at once. It is attached to stop-remind and title texts on
     * device-config pages, so those taps save without the nav button and then follow the usual
     * reply chain back to the menu.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveDevCfg();
        }
    };

    /**
     * Page 1 applies visibility rules in order, and a later rule can show again a row an earlier
     * one hid, so reordering these blocks changes what each device type sees. Switch states and
     * value texts come from the device clone, and taps on the three values open wheels 0, 1 and 2.
     */
    private void setupDevicePage() {
        defaultPage = 0;
        loadDevCfg();
        LogUtil.logInfo(TAG, "mUPMDevCfgTemp.bActFlipWristEn00 is " + devCfgTemp.actFlip);
        navBar.setNavTitle(2131822916);
        navBar.setNavRightText(2131822526);
        navBar.setNavRightClickable(true);
        navBar.setNavRightTextColor(getResources().getColor(2131100235));
        if (ClingCommonUtil.isThemedPackage()) {
            navBar.setNavRightTextColor(getResources().getColor(2131099857));
        }
        RelativeLayout page = (RelativeLayout) pageLayouts.get(1);
        RelativeLayout relFlipWrist = (RelativeLayout) page.findViewById(2131299714);
        ClingSwitchButton sButtonFlipWrist = (ClingSwitchButton) page.findViewById(2131300480);
        RelativeLayout relEnableLeftWrist = (RelativeLayout) page.findViewById(2131299717);
        ClingSwitchButton sButtonEnableLeftWrist = (ClingSwitchButton) page.findViewById(2131300481);
        RelativeLayout relEnableHold = (RelativeLayout) page.findViewById(2131299718);
        ClingSwitchButton sButtonEnableHold = (ClingSwitchButton) page.findViewById(2131300482);
        RelativeLayout relHoldDuration = (RelativeLayout) page.findViewById(2131299719);
        TextView txvTitleHoldHour = (TextView) page.findViewById(2131302201);
        TextView txvHoldHour = (TextView) page.findViewById(2131302200);
        TextView txvUserIdle = (TextView) page.findViewById(2131302196);
        RelativeLayout relHoldGroup = (RelativeLayout) page.findViewById(2131299716);
        RelativeLayout relUsualActivity = (RelativeLayout) page.findViewById(2131299715);
        TextView txvActivityLevel = (TextView) page.findViewById(2131302206);
        TextView txvActivityLevelName = (TextView) page.findViewById(2131302205);
        TextView txvUserIdleTitle = (TextView) page.findViewById(2131302197);
        TextView txvEnableUsar = (TextView) page.findViewById(2131302193);
        TextView txvSetDefaultStepGoalName = (TextView) page.findViewById(2131302192);
        TextView txvDefaultStepGoal = (TextView) page.findViewById(2131302191);
        TextView txvTouchTitle = (TextView) page.findViewById(2131302204);
        RelativeLayout relEnableTouch = (RelativeLayout) page.findViewById(2131299720);
        ClingSwitchButton sButtonTouch = (ClingSwitchButton) page.findViewById(2131300483);

        // When isThemedPackage holds, most rows are hidden and the default step goal views are
        // shown, but checks below can make some visible again.
        if (ClingCommonUtil.isThemedPackage()) {
            relFlipWrist.setVisibility(View.GONE);
            txvActivityLevel.setVisibility(View.GONE);
            txvEnableUsar.setVisibility(View.GONE);
            txvSetDefaultStepGoalName.setVisibility(View.VISIBLE);
            txvDefaultStepGoal.setVisibility(View.VISIBLE);
            txvUserIdle.setBackground(null);
            txvUserIdle.setTextColor(getResources().getColor(2131099744));
            relEnableLeftWrist.setVisibility(View.GONE);
            relEnableHold.setVisibility(View.GONE);
            relHoldDuration.setVisibility(View.GONE);
            relHoldDuration.setVisibility(View.GONE);
            relHoldDuration.setVisibility(View.GONE);
            txvActivityLevelName.setVisibility(View.GONE);
            relUsualActivity.setVisibility(View.GONE);
        }

        if (DisplayUtils.isTypeO() && !DisplayUtils.isTypeB1()) {
            relUsualActivity.setVisibility(View.GONE);
        }
        // Java evaluates && before ||, so this block runs for isTypeB1 whatever the other checks
        // give, and re-shows the left-wrist row even after the themed block hid it.
        if (DisplayUtils.isTypeW() && !DisplayUtils.isTypeA() && !DisplayUtils.isTypeB()
                && !DisplayUtils.isTypeC() && !DisplayUtils.isTypeD() && !DisplayUtils.isTypeE()
                || DisplayUtils.isTypeB1()) {
            relEnableLeftWrist.setVisibility(View.VISIBLE);
            relEnableHold.setVisibility(View.GONE);
            relHoldDuration.setVisibility(View.GONE);
        }
        if (DisplayUtils.isTypeA() || DisplayUtils.isTypeB()
                || DisplayUtils.isTypeC() || DisplayUtils.isTypeD()
                || DisplayUtils.isTypeE()) {

            relEnableHold.setVisibility(View.GONE);
            relHoldDuration.setVisibility(View.GONE);
            relUsualActivity.setVisibility(View.GONE);
            txvUserIdleTitle.setText(getResources().getString(2131824894));
        }
        if (DisplayUtils.isTypeI()) {
            relEnableHold.setVisibility(View.GONE);
            relHoldDuration.setVisibility(View.GONE);
            relUsualActivity.setVisibility(View.GONE);
            txvActivityLevel.setText(getResources().getString(2131824907));
            txvActivityLevelName.setText(getResources().getString(2131824905));
            txvUserIdleTitle.setText(getResources().getString(2131824895));
        }

        // Devices with feature J plus F, P, B or Q show the touch switch and hide the hold rows.
        if (DisplayUtils.hasFeatureJ() && (DisplayUtils.hasFeatureF() || DisplayUtils.hasFeatureP()
                || DisplayUtils.hasFeatureB() || DisplayUtils.hasFeatureQ())) {
            txvTouchTitle.setVisibility(View.VISIBLE);
            relEnableTouch.setVisibility(View.VISIBLE);
            relEnableHold.setVisibility(View.GONE);
            relHoldDuration.setVisibility(View.GONE);
            txvActivityLevelName.setVisibility(View.VISIBLE);
            relUsualActivity.setVisibility(View.GONE);
        }

        final TextView txvAutoIdle = (TextView) page.findViewById(2131302194);
        final TextView txvStopRemind = (TextView) page.findViewById(2131302202);
        if (devCfgTemp != null) {
            LogUtil.logInfo(TAG, "mUPMDevCfgTemp.bActFlipWristEn01 is " + devCfgTemp.actFlip);
            sButtonFlipWrist.setSwitchState(devCfgTemp.actFlip != 0);
            sButtonEnableLeftWrist.setSwitchState(devCfgTemp.actTap != 0);
            sButtonEnableHold.setSwitchState(devCfgTemp.actHold != 0);
            sButtonTouch.setSwitchState(devCfgTemp.touchEnabled != 0);

            txvHoldHour.setText(String.format(Locale.US, "%d %s", devCfgTemp.actHoldInterval, getString(2131824150)));
            txvUserIdle.setText(String.format(Locale.US, "%d %s", devCfgTemp.offNormal, getString(2131824150)));
            txvAutoIdle.setText(String.format(Locale.US, "%d %s", devCfgTemp.offHr, getString(2131824150)));

            boolean bEnable;
            // The hold duration is clickable only while hold is on, matching the hold case in
            // switchListener.
            if (devCfgTemp.actHold == 0) {
                txvTitleHoldHour.setTextColor(getResources().getColor(2131099843));
                txvHoldHour.setTextColor(getResources().getColor(2131099843));
                txvHoldHour.setBackground(getResources().getDrawable(2131232019));
                bEnable = false;
            } else {
                txvTitleHoldHour.setTextColor(getResources().getColor(2131099856));
                txvHoldHour.setTextColor(getResources().getColor(2131099856));
                txvHoldHour.setBackground(getResources().getDrawable(2131232017));
                bEnable = true;
            }
            txvHoldHour.setClickable(bEnable);
        }

        // These three values map to types 0, 1 and 2 in settingClickListener.
        txvHoldHour.setOnClickListener(settingClickListener);
        txvUserIdle.setOnClickListener(settingClickListener);
        txvAutoIdle.setOnClickListener(settingClickListener);

        sButtonFlipWrist.setOnChangeListener(switchListener);
        sButtonEnableLeftWrist.setOnChangeListener(switchListener);
        sButtonEnableHold.setOnChangeListener(switchListener);
        txvStopRemind.setOnClickListener(backClickListener);
        sButtonTouch.setOnChangeListener(switchListener);
    }

    /**
     * Page 4 has one switch that mirrors touchVibration in the pace clone: 1 shows it on, and any
     * other value shows it off. Toggling writes 1 or 0.
     */
    private void setupDeviceSwitchPage() {
        defaultPage = 0;
        loadPaceCfg();
        navBar.setNavTitle(2131824851);
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(2131822526);
        navBar.setNavRightTextColor(getResources().getColor(2131100235));

        ClingSwitchButton sButton = (ClingSwitchButton) ((RelativeLayout) pageLayouts.get(4)).findViewById(2131300484);
        boolean bSwitchStatus = devPaceCfgTemp.touchVibration == 1;
        sButton.setSwitchState(bSwitchStatus);
        sButton.setOnChangeListener(new ClingSwitchButton.SwitchChangeListener() {
            @Override
            public void onSwitchChanged(ClingSwitchButton switchButton, boolean isChecked) {
                devPaceCfgTemp.touchVibration = isChecked ? 1 : 0;
            }
        });
    }

    /**
     * Page 17 shows the temperature thresholds and the salm and calm alarms from the profile
     * clone, then fills the two temperature option arrays that the wheels for types 18 and 19
     * read. Each value view is enabled while its switch is on, and greyed and disabled otherwise.
     */
    private void setupUpmPage() {
        defaultPage = 0;
        navBar.setNavTitle(2131822920);
        navBar.setNavLeftVisible(true);
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(2131822526);
        navBar.setNavRightTextColor(getResources().getColor(2131100235));
        loadUpmCfg();
        RelativeLayout relBloodPlessure = (RelativeLayout) ((RelativeLayout) pageLayouts.get(17)).findViewById(2131299729);
        final TextView txvStAlarmValue = (TextView) ((RelativeLayout) pageLayouts.get(17)).findViewById(2131302215);
        TextView txvBloodPressureSwitch = (TextView) ((RelativeLayout) pageLayouts.get(17)).findViewById(2131302216);

        // When isPartnerPackage holds, the blood pressure switch row shows with its own label.
        if (ClingCommonUtil.isPartnerPackage()) {
            txvBloodPressureSwitch.setText(getResources().getString(2131824916));
            relBloodPlessure.setVisibility(View.VISIBLE);
        }
        final TextView txvStMinAlarmValue = (TextView) ((RelativeLayout) pageLayouts.get(17)).findViewById(2131302217);
        ClingSwitchButton sStepAlarmSwitch = (ClingSwitchButton) ((RelativeLayout) pageLayouts.get(17)).findViewById(2131300485);
        final TextView txvStepAlarmValue = (TextView) ((RelativeLayout) pageLayouts.get(17)).findViewById(2131302210);
        ClingSwitchButton sCalAlarmSwitch = (ClingSwitchButton) ((RelativeLayout) pageLayouts.get(17)).findViewById(2131300486);
        final TextView txvCalAlarmValue = (TextView) ((RelativeLayout) pageLayouts.get(17)).findViewById(2131302213);
        // Without a clone nothing below is bound, including the option arrays and the value click
        // handlers.
        if (temMemberProfile != null) {
            txvStAlarmValue.setTextColor(getResources().getColor(2131099856));
            txvStAlarmValue.setBackground(getResources().getDrawable(2131232017));
            txvStAlarmValue.setEnabled(true);
            txvStMinAlarmValue.setTextColor(getResources().getColor(2131099856));
            txvStMinAlarmValue.setBackground(getResources().getDrawable(2131232017));
            txvStMinAlarmValue.setEnabled(true);

            // Any value of 1 or more counts as enabled, and toggling then writes exactly 1 or 0.
            sStepAlarmSwitch.setSwitchState(temMemberProfile.salmEnabled >= 1);
            if (temMemberProfile.salmEnabled >= 1) {
                txvStepAlarmValue.setTextColor(getResources().getColor(2131099856));
                txvStepAlarmValue.setBackground(getResources().getDrawable(2131232017));
                txvStepAlarmValue.setEnabled(true);
            } else {
                txvStepAlarmValue.setTextColor(getResources().getColor(2131099688));
                txvStepAlarmValue.setBackground(getResources().getDrawable(2131232019));
                txvStepAlarmValue.setEnabled(false);
            }
            sCalAlarmSwitch.setSwitchState(temMemberProfile.calmEnabled >= 1);
            if (temMemberProfile.calmEnabled >= 1) {
                txvCalAlarmValue.setTextColor(getResources().getColor(2131099856));
                txvCalAlarmValue.setBackground(getResources().getDrawable(2131232017));
                txvCalAlarmValue.setEnabled(true);
            } else {
                txvCalAlarmValue.setTextColor(getResources().getColor(2131099688));
                txvCalAlarmValue.setBackground(getResources().getDrawable(2131232019));
                txvCalAlarmValue.setEnabled(false);
            }
            UserProfile profile = temMemberProfile;
            float fStAlarm = profile.tempAlarmValue;
            float fStMinAlarm = profile.lowTempAlarmValue;
            txvStAlarmValue.setText(String.valueOf(fStAlarm));
            txvStMinAlarmValue.setText(String.valueOf(fStMinAlarm));
            // The salm and calm values shown come from the original profile, which equals the
            // clone right after loadUpmCfg.
            txvStepAlarmValue.setText(String.valueOf(originalUpmCfg.salmValue));
            txvCalAlarmValue.setText(String.valueOf(originalUpmCfg.calmValue));


            sStepAlarmSwitch.setOnChangeListener(new ClingSwitchButton.SwitchChangeListener() {
                @Override
                public void onSwitchChanged(ClingSwitchButton switchButton, boolean isChecked) {
                    temMemberProfile.salmEnabled = (isChecked) ? 1 : 0;
                    if (isChecked) {
                        txvStepAlarmValue.setTextColor(getResources().getColor(2131099856));
                        txvStepAlarmValue.setBackground(getResources().getDrawable(2131232017));
                        txvStepAlarmValue.setEnabled(true);
                    } else {
                        txvStepAlarmValue.setTextColor(getResources().getColor(2131099688));
                        txvStepAlarmValue.setBackground(getResources().getDrawable(2131232019));
                        txvStepAlarmValue.setEnabled(false);
                    }
                }
            });
            sCalAlarmSwitch.setOnChangeListener(new ClingSwitchButton.SwitchChangeListener() {
                @Override
                public void onSwitchChanged(ClingSwitchButton switchButton, boolean isChecked) {
                    temMemberProfile.calmEnabled = (isChecked) ? 1 : 0;
                    if (isChecked) {
                        txvCalAlarmValue.setTextColor(getResources().getColor(2131099856));
                        txvCalAlarmValue.setBackground(getResources().getDrawable(2131232017));
                        txvCalAlarmValue.setEnabled(true);
                    } else {
                        txvCalAlarmValue.setTextColor(getResources().getColor(2131099688));
                        txvCalAlarmValue.setBackground(getResources().getDrawable(2131232019));
                        txvCalAlarmValue.setEnabled(false);
                    }
                }
            });


            // Index i gives 37.3 + 0.1 × i, so index 0 is "37.3" and index 20 is "39.3".
            for (int i = 0; i < 21; i++) {
                mstrSTSeq[i] = String.format(Locale.US, "%.1f", (i * 0.1f + 37.3f));
            }

            // Index i gives 35.0 − 0.1 × i, so index 0 is "35.0" and index 150 is "20.0", and the
            // wheel runs downward.
            for (int i = 0; i < 151; i++) {
                mstrSTMinSeq[i] = String.format(Locale.US, "%.1f", (35.0f - i * 0.1f));
            }

            txvStAlarmValue.setOnClickListener(settingClickListener);
            txvStMinAlarmValue.setOnClickListener(settingClickListener);
            txvStepAlarmValue.setOnClickListener(settingClickListener);
            txvCalAlarmValue.setOnClickListener(settingClickListener);
        }
    }

    /**
     * Page 5 gives each image one bit of the pace clone's page2 mask through bindFlagImage, with
     * bits 1 to 64 and 256 to 2048 in use, then hides rows by device type. Hiding a row leaves its
     * bit unchanged in the mask.
     */
    private void setupAlertFlagsPage() {
        defaultPage = 0;
        loadPaceCfg();
        navBar.setNavTitle(2131824848);
        navBar.setNavRightClickable(true);
        navBar.setNavLeftClickable(true);
        navBar.setNavRightText(2131822526);
        navBar.setNavRightTextColor(getResources().getColor(2131100235));
        ImageView iv;
        iv = (ImageView) ((RelativeLayout) pageLayouts.get(5)).findViewById(2131298208);
        bindFlagImage(iv, devPaceCfgTemp.page2, 1);
        iv = (ImageView) ((RelativeLayout) pageLayouts.get(5)).findViewById(2131298203);
        bindFlagImage(iv, devPaceCfgTemp.page2, 2);
        iv = (ImageView) ((RelativeLayout) pageLayouts.get(5)).findViewById(2131298202);
        bindFlagImage(iv, devPaceCfgTemp.page2, 4);
        iv = (ImageView) ((RelativeLayout) pageLayouts.get(5)).findViewById(2131298201);
        bindFlagImage(iv, devPaceCfgTemp.page2, 8);
        iv = (ImageView) ((RelativeLayout) pageLayouts.get(5)).findViewById(2131298204);
        bindFlagImage(iv, devPaceCfgTemp.page2, 16);
        RelativeLayout isDrinkRel = (RelativeLayout) ((RelativeLayout) pageLayouts.get(5)).findViewById(2131299701);
        iv = (ImageView) ((RelativeLayout) pageLayouts.get(5)).findViewById(2131298211);
        bindFlagImage(iv, devPaceCfgTemp.page2, 32);
        RelativeLayout isMoveRel = (RelativeLayout) ((RelativeLayout) pageLayouts.get(5)).findViewById(2131299694);
        iv = (ImageView) ((RelativeLayout) pageLayouts.get(5)).findViewById(2131298205);
        bindFlagImage(iv, devPaceCfgTemp.page2, 64);
        RelativeLayout isVoiceControlRel = (RelativeLayout) ((RelativeLayout) pageLayouts.get(5)).findViewById(2131299696);
        iv = (ImageView) ((RelativeLayout) pageLayouts.get(5)).findViewById(2131298207);
        bindFlagImage(iv, devPaceCfgTemp.page2, 256);
        RelativeLayout isRelaxReminderRel = (RelativeLayout) ((RelativeLayout) pageLayouts.get(5)).findViewById(2131299699);
        iv = (ImageView) ((RelativeLayout) pageLayouts.get(5)).findViewById(2131298209);
        bindFlagImage(iv, devPaceCfgTemp.page2, 512);
        RelativeLayout isCameraControlRel = (RelativeLayout) ((RelativeLayout) pageLayouts.get(5)).findViewById(2131299695);
        iv = (ImageView) ((RelativeLayout) pageLayouts.get(5)).findViewById(2131298206);
        bindFlagImage(iv, devPaceCfgTemp.page2, 1024);
        RelativeLayout isBackgroundReminder = (RelativeLayout) ((RelativeLayout) pageLayouts.get(5)).findViewById(2131299700);
        iv = (ImageView) ((RelativeLayout) pageLayouts.get(5)).findViewById(2131298210);
        bindFlagImage(iv, devPaceCfgTemp.page2, 2048);


        // The voice control row hides unless isTypeU holds, though the isTypeL check at the end
        // can show it again.
        if (!DisplayUtils.isTypeU()) isVoiceControlRel.setVisibility(View.GONE);

        // Java evaluates && before ||. The first branch runs for isTypeB1, or for devices that are
        // none of G, H and R, and then hides the move row for isTypeU with feature E2. The else
        // branch hides the drink and move rows.
        if (!DisplayUtils.isTypeG() && !DisplayUtils.isTypeH() && !DisplayUtils.isTypeR() || DisplayUtils.isTypeB1()) {
            if (DisplayUtils.isTypeU() && DisplayUtils.hasFeatureE2()) {
                isMoveRel.setVisibility(View.GONE);
            }
        } else {
            isDrinkRel.setVisibility(View.GONE);
            isMoveRel.setVisibility(View.GONE);
        }

        if (DisplayUtils.isTypeH()) isBackgroundReminder.setVisibility(View.GONE);

        if (DisplayUtils.isTypeR() || DisplayUtils.isTypeU()) {
            isCameraControlRel.setVisibility(View.GONE);
            isBackgroundReminder.setVisibility(View.GONE);
        }

        // isTypeL is checked last, so it shows the voice control and relax rows even after earlier
        // checks hid them.
        if (DisplayUtils.isTypeL()) {
            isVoiceControlRel.setVisibility(View.VISIBLE);
            isRelaxReminderRel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Page 16 sets the switches and value views from the profile clone, computes the target heart
     * rate from age and gender, and fills the 100 heart rate wheel options that end at that
     * target. Devices with feature P, B or Q hide the heart rate description and rows.
     */
    private void setupAlarmsPage() {
        defaultPage = 0;
        navBar.setNavTitle(2131822928);
        navBar.setNavLeftVisible(true);
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(2131822526);
        navBar.setNavRightTextColor(getResources().getColor(2131100235));

        loadUpmCfg();
        TextView txvAlarmDescription = (TextView) ((RelativeLayout) pageLayouts.get(16)).findViewById(2131302241);
        RelativeLayout relAlarmHr = (RelativeLayout) ((RelativeLayout) pageLayouts.get(16)).findViewById(2131299742);
        RelativeLayout relAlarmHrValue = (RelativeLayout) ((RelativeLayout) pageLayouts.get(16)).findViewById(2131299743);
        ClingSwitchButton sHrSwitch = (ClingSwitchButton) ((RelativeLayout) pageLayouts.get(16)).findViewById(2131300489);
        final TextView txvHrValue = (TextView) ((RelativeLayout) pageLayouts.get(16)).findViewById(2131302242);
        ClingSwitchButton sStepSwitch = (ClingSwitchButton) ((RelativeLayout) pageLayouts.get(16)).findViewById(2131300487);
        final TextView txvStepValue = (TextView) ((RelativeLayout) pageLayouts.get(16)).findViewById(2131302235);
        RelativeLayout relBio = (RelativeLayout) ((RelativeLayout) pageLayouts.get(16)).findViewById(2131299740);
        RelativeLayout relActivity = (RelativeLayout) ((RelativeLayout) pageLayouts.get(16)).findViewById(2131299741);
        ClingSwitchButton sCalSwitch = (ClingSwitchButton) ((RelativeLayout) pageLayouts.get(16)).findViewById(2131300488);
        final TextView txvCalValue = (TextView) ((RelativeLayout) pageLayouts.get(16)).findViewById(2131302238);

        UserProfile profile = temMemberProfile;
        // Without a clone nothing below runs, so mstrHRMXSeq keeps its earlier contents.
        if (profile != null) {
            // bit 0x80 of the heart rate alarm rate is the enable flag
            boolean bHrEn = (profile.hrAlarmRate & 0x80) > 0;
            sHrSwitch.setSwitchState(bHrEn);
            if (bHrEn) {
                txvHrValue.setTextColor(getResources().getColor(2131099856));
                txvHrValue.setBackground(getResources().getDrawable(2131232017));
                txvHrValue.setEnabled(true);
            } else {
                txvHrValue.setTextColor(getResources().getColor(2131099688));
                txvHrValue.setBackground(getResources().getDrawable(2131232019));
                txvHrValue.setEnabled(false);
            }
            sStepSwitch.setSwitchState(temMemberProfile.salmEnabled >= 1);
            if (temMemberProfile.salmEnabled >= 1) {
                txvStepValue.setTextColor(getResources().getColor(2131099856));
                txvStepValue.setBackground(getResources().getDrawable(2131232017));
                txvStepValue.setEnabled(true);
            } else {
                txvStepValue.setTextColor(getResources().getColor(2131099688));
                txvStepValue.setBackground(getResources().getDrawable(2131232019));
                txvStepValue.setEnabled(false);
            }
            sCalSwitch.setSwitchState(temMemberProfile.calmEnabled >= 1);
            if (temMemberProfile.calmEnabled >= 1) {
                txvCalValue.setTextColor(getResources().getColor(2131099856));
                txvCalValue.setBackground(getResources().getDrawable(2131232017));
                txvCalValue.setEnabled(true);
            } else {
                txvCalValue.setTextColor(getResources().getColor(2131099688));
                txvCalValue.setBackground(getResources().getDrawable(2131232019));
                txvCalValue.setEnabled(false);
            }

            // calcHrTarget receives the shared helper's age and gender with 100 as its third
            // argument. The result appears in the description and is the highest wheel option.
            final int targetHr = DisplayUtils.calcHrTarget(
                    DeviceState.getInstance().getSharedHelper().age,
                    DeviceState.getInstance().getSharedHelper().gender, 100);
            txvAlarmDescription.setText(getResources().getText(2131822927).toString() + " " + targetHr);

            // Hiding these rows leaves the heart rate fields in the clone as loaded.
            if (DisplayUtils.hasFeatureP() || DisplayUtils.hasFeatureB() || DisplayUtils.hasFeatureQ()) {
                txvAlarmDescription.setVisibility(View.GONE);
                relAlarmHr.setVisibility(View.GONE);
                relAlarmHrValue.setVisibility(View.GONE);
                relBio.setVisibility(View.GONE);
                relActivity.setVisibility(View.GONE);
            }
            // Index i gets targetHr − 99 + i. With a target of 180, the options run from 81 at
            // index 0 to 180 at index 99.
            for (int i = 99; i >= 0; --i) mstrHRMXSeq[i] = String.valueOf(targetHr - 99 + i);

            txvHrValue.setText(String.valueOf(temMemberProfile.hrAlarmValue));
            txvStepValue.setText(String.valueOf(originalUpmCfg.salmValue));
            txvCalValue.setText(String.valueOf(originalUpmCfg.calmValue));

            sHrSwitch.setOnChangeListener(new ClingSwitchButton.SwitchChangeListener() {
                @Override
                public void onSwitchChanged(ClingSwitchButton switchButton, boolean isChecked) {
                    UserProfile upm = temMemberProfile;
                    if (isChecked) {
                        // The switch changes only bit 0x80 and leaves the rate bits alone, so an
                        // earlier rate is kept when the alarm is turned off and back on.
                        upm.hrAlarmRate |= 0x80;
                        txvHrValue.setTextColor(getResources().getColor(2131099856));
                        txvHrValue.setBackground(getResources().getDrawable(2131232017));
                        txvHrValue.setEnabled(true);
                    } else {
                        upm.hrAlarmRate &= (~0x80);
                        txvHrValue.setTextColor(getResources().getColor(2131099688));
                        txvHrValue.setBackground(getResources().getDrawable(2131232019));
                        txvHrValue.setEnabled(false);
                    }
                }
            });
            sStepSwitch.setOnChangeListener(new ClingSwitchButton.SwitchChangeListener() {
                @Override
                public void onSwitchChanged(ClingSwitchButton switchButton, boolean isChecked) {
                    temMemberProfile.salmEnabled = (isChecked) ? 1 : 0;
                    if (isChecked) {
                        txvStepValue.setTextColor(getResources().getColor(2131099856));
                        txvStepValue.setBackground(getResources().getDrawable(2131232017));
                        txvStepValue.setEnabled(true);
                    } else {
                        txvStepValue.setTextColor(getResources().getColor(2131099688));
                        txvStepValue.setBackground(getResources().getDrawable(2131232019));
                        txvStepValue.setEnabled(false);
                    }

                }
            });
            sCalSwitch.setOnChangeListener(new ClingSwitchButton.SwitchChangeListener() {
                @Override
                public void onSwitchChanged(ClingSwitchButton switchButton, boolean isChecked) {
                    temMemberProfile.calmEnabled = (isChecked) ? 1 : 0;
                    if (isChecked) {
                        txvCalValue.setTextColor(getResources().getColor(2131099856));
                        txvCalValue.setBackground(getResources().getDrawable(2131232017));
                        txvCalValue.setEnabled(true);
                    } else {
                        txvCalValue.setTextColor(getResources().getColor(2131099688));
                        txvCalValue.setBackground(getResources().getDrawable(2131232019));
                        txvCalValue.setEnabled(false);
                    }
                }
            });

            txvHrValue.setOnClickListener(settingClickListener);
            txvStepValue.setOnClickListener(settingClickListener);
            txvCalValue.setOnClickListener(settingClickListener);
        }
    }

    /**
     * Shows the on or off image for one bit of nStatus and makes the image flip that bit in
     * devPaceCfgTemp.page2 when tapped.
     */
    private void bindFlagImage(ImageView iv, int nStatus, final int nFlag) {

        // Any overlap with the flag means set. For page2 5 (bits 1 and 4), flag 4 is set and flag
        // 2 is not.
        boolean bSetBit = (nStatus & nFlag) > 0;
        LogUtil.logInfo(TAG, "bSetBit is " + bSetBit);
        iv.setImageResource(bSetBit ? 2131231347 : 2131231348);

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps count only while page 5 is current. XOR toggles the bit: page2 5 with flag
                // 4 becomes 1, and a second tap returns it to 5.
                if (currentPage == 5) {
                    devPaceCfgTemp.page2 = devPaceCfgTemp.page2 ^ nFlag;

                    boolean bSet = (devPaceCfgTemp.page2 & nFlag) > 0;
                    ((ImageView) v).setImageResource(bSet ? 2131231347 : 2131231348);
                }

            }
        });
    }

    /**
     * Same pattern for bit position nBit of runPage, used on page 6.
     */
    private void bindTrainingBitImage(ImageView iv, int nStatus, final int nBit) {
        // Shifting right and taking the remainder by 2 reads the bit. runPage 0b0101 with nBit 2
        // gives 1, which means set.
        boolean bSetBit = ((nStatus >> nBit) % 2 == 1);
        LogUtil.logInfo(TAG, "bSetBit is " + bSetBit);
        iv.setImageResource(bSetBit ? 2131231347 : 2131231348);

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on page 6 XORs 1 << nBit: runPage 0b0101 with nBit 2 becomes 0b0001, and
                // the image is refreshed from the new value.
                if (currentPage == 6) {
                    devPaceCfgTemp.runPage = devPaceCfgTemp.runPage ^ (0x01 << nBit);
                    boolean bSetBit = ((devPaceCfgTemp.runPage >> nBit) % 2 == 1);
                    ((ImageView) v).setImageResource(bSetBit ? 2131231347 : 2131231348);
                }
            }
        });

    }

    /**
     * Page 13 marks the current language among three images and lets taps choose another through
     * languageClickListener. The title text saves at once through backClickListener.
     */
    private void setupLanguagePage() {
        defaultPage = 0;
        loadDevCfg();
        navBar.setNavTitle(2131822910);
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(2131822526);

        navBar.setNavRightTextColor(getResources().getColor(2131100235));
        if (ClingCommonUtil.isThemedPackage()) {
            navBar.setNavRightTextColor(getResources().getColor(2131099857));
        }

        RelativeLayout relLanguage = (RelativeLayout) pageLayouts.get(13);
        TextView txvChooiceTitle = (TextView) ((RelativeLayout) pageLayouts.get(13)).findViewById(2131302090);

        ImageView ivEn = (ImageView) ((RelativeLayout) pageLayouts.get(13)).findViewById(2131298199);
        // Each call appends these three images to modeImageViews, which both this page and
        // languageClickListener reset before marking one.
        modeImageViews.add(ivEn);
        ImageView ivZhCN = (ImageView) ((RelativeLayout) pageLayouts.get(13)).findViewById(2131298197);
        modeImageViews.add(ivZhCN);
        ImageView ivZhTW = (ImageView) ((RelativeLayout) pageLayouts.get(13)).findViewById(2131298198);
        modeImageViews.add(ivZhTW);

        View rel = (RelativeLayout) ((RelativeLayout) pageLayouts.get(13)).findViewById(2131299639);
        // Feature F tints the page and hides one row, and feature Q only hides that row.
        if (DisplayUtils.hasFeatureF()) {
            relLanguage.setBackgroundColor(getResources().getColor(2131100235));
            rel.setVisibility(View.GONE);
            TextView txvLangChina = (TextView) ((RelativeLayout) pageLayouts.get(13)).findViewById(2131302089);
            TextView txvLangTaiWen = (TextView) ((RelativeLayout) pageLayouts.get(13)).findViewById(2131302086);
            TextView txvLangEn = (TextView) ((RelativeLayout) pageLayouts.get(13)).findViewById(2131302087);
            txvLangChina.setTextColor(getResources().getColor(2131099857));
            txvLangTaiWen.setTextColor(getResources().getColor(2131099857));
            txvLangEn.setTextColor(getResources().getColor(2131099857));
        } else if (DisplayUtils.hasFeatureQ()) {
            rel.setVisibility(View.GONE);
        }


        if (devCfgTemp != null) {
            getResources().getStringArray(2130903067);

            // All images are reset to unselected, then the one for languageId 0, 1 or 2 is marked.
            // Any other id leaves none marked.
            for (ImageView item : (List<ImageView>) modeImageViews) {
                item.setImageResource(2131231348);
            }
            int nLanguage = devCfgTemp.languageId;
            switch (nLanguage) {
                case 0:
                    ivEn.setImageResource(2131231347);
                    if (ClingCommonUtil.isThemedPackage()) {
                        ivEn.setImageResource(2131232202);
                    }
                    break;
                case 1:
                    ivZhCN.setImageResource(2131231347);
                    if (ClingCommonUtil.isThemedPackage()) {
                        ivZhCN.setImageResource(2131232202);
                    }
                    break;
                case 2:
                    ivZhTW.setImageResource(2131231347);
                    if (ClingCommonUtil.isThemedPackage()) {
                        ivZhTW.setImageResource(2131232202);
                    }
                    break;
                default:
                    break;
            }

        }
        ivEn.setOnClickListener(languageClickListener);
        ivZhCN.setOnClickListener(languageClickListener);
        ivZhTW.setOnClickListener(languageClickListener);
        txvChooiceTitle.setOnClickListener(backClickListener);
    }

    /**
     * Shows the male image, tick and tip when isMale, and the female ones otherwise, so exactly
     * one set is visible.
     */
    private void setGenderSelection(boolean isMale) {
        final ImageView ivMale = (ImageView) ((RelativeLayout) pageLayouts.get(3)).findViewById(2131298192);
        final ImageView ivMaleTick = (ImageView) ((RelativeLayout) pageLayouts.get(3)).findViewById(2131298193);
        final TextView txvTipsMale = (TextView) ((RelativeLayout) pageLayouts.get(3)).findViewById(2131302072);
        final ImageView ivFeMale = (ImageView) ((RelativeLayout) pageLayouts.get(3)).findViewById(2131298194);
        final ImageView ivFeMaleTick = (ImageView) ((RelativeLayout) pageLayouts.get(3)).findViewById(2131298195);
        final TextView txvTipsFeMale = (TextView) ((RelativeLayout) pageLayouts.get(3)).findViewById(2131302073);

        ivMale.setVisibility(isMale ? View.VISIBLE : View.GONE);
        ivMaleTick.setVisibility(isMale ? View.VISIBLE : View.GONE);
        txvTipsMale.setVisibility(isMale ? View.VISIBLE : View.GONE);
        ivFeMale.setVisibility(isMale ? View.GONE : View.VISIBLE);
        ivFeMaleTick.setVisibility(isMale ? View.GONE : View.VISIBLE);
        txvTipsFeMale.setVisibility(!isMale ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows progress and sends the whole pace clone as a profile edit. The reply continues in the
     * user/profile/edit branch of responseListener.
     */
    private void savePaceCfg() {
        showDefaultProgress();
        if (networkRequester != null) {
            Map reqMap = devPaceCfgTemp.toMap();
            LogUtil.logInfo(TAG, "edit user profile: " + reqMap.toString());
            networkRequester.setUserProfile(reqMap, responseListener);
        }
    }

    /**
     * Sends only the eight alarm fields under short keys, plus the user id, rather than the whole
     * profile clone.
     */
    private void saveUpmCfg() {
        showDefaultProgress();
        if (networkRequester != null) {
            Map reqMap = new HashMap<>();
            // The user id comes from the shared state, not from the clone.
            reqMap.put("userid", DeviceState.getInstance().getUserId());
            reqMap.put("hralarm", temMemberProfile.hrAlarmRate);
            reqMap.put("hralarmvalue", temMemberProfile.hrAlarmValue);
            reqMap.put("tempalarmvalue", temMemberProfile.tempAlarmValue);
            reqMap.put("lowtempalarmvalue", temMemberProfile.lowTempAlarmValue);
            reqMap.put("calmen", temMemberProfile.calmEnabled);
            reqMap.put("calmv", temMemberProfile.calmValue);
            reqMap.put("salmen", temMemberProfile.salmEnabled);
            reqMap.put("salmv", temMemberProfile.salmValue);
            networkRequester.setUserProfile(reqMap, responseListener);
        }
    }

    /**
     * Turns a 0-to-1 fraction into a whole percent on the UI thread for both the bar and its
     * label.
     */
    private void updateDownloadProgress(final double fProgress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progressBar = (ProgressBar) findViewById(2131299520);
                // The cast truncates, so 0.456 gives 45 and 0.999 gives 99.
                final int progress = (int) (fProgress * 100.0);
                if (progressBar != null) progressBar.setProgress(progress);
                TextView txvPercent = (TextView) findViewById(2131300774);
                String strProgress = progress + "%";
                txvPercent.setText(strProgress);
            }
        });
    }

    /**
     * Preview URLs for up to four face slots. The list reply's type map sets them, a successful
     * transfer updates them, and loadFaceImages skips the empty ones.
     */
    private String face1Url = null;
    private String face2Url = null;
    private String face3Url = null;
    private String face4Url = null;

    /**
     * Loads the slot previews into their image views, with the same device-type branches as the
     * face dialog and the success handler.
     */
    private void loadFaceImages() {
        final RecyclingImageView ivFace1 = (RecyclingImageView) findViewById(2131298190);
        final RecyclingImageView ivFace2 = (RecyclingImageView) findViewById(2131298191);
        final RecyclingImageView ivFace3 = (RecyclingImageView) findViewById(2131298188);
        final RecyclingImageView ivFace4 = (RecyclingImageView) findViewById(2131298189);

        if (DisplayUtils.isTypeA() ||
                DisplayUtils.isTypeB() ||
                DisplayUtils.isTypeC() ||
                DisplayUtils.isTypeD() ||
                DisplayUtils.isTypeE()
        ) {
            // isTypeA to isTypeE devices have no separate second preview view here, so both URLs
            // are drawn into the first view, the second one last.
            if (!TextUtils.isEmpty(face1Url)) {
                loadImageCached(ivFace1, face1Url, responseListener, false, false);
            }

            if (!TextUtils.isEmpty(face2Url)) {
                loadImageCached(ivFace1, face2Url, responseListener, false, false);
            }

        } else {
            if (DisplayUtils.hasFeatureJ() && (DisplayUtils.hasFeatureP() || DisplayUtils.hasFeatureB() || DisplayUtils.hasFeatureF()
                    || DisplayUtils.hasFeatureQ())) {
                if (!TextUtils.isEmpty(face1Url)) {
                    loadImageCached(ivFace1, face1Url, responseListener, false, false);
                }

                if (!TextUtils.isEmpty(face2Url)) {
                    loadImageCached(ivFace2, face2Url, responseListener, false, false);
                }

                if (!TextUtils.isEmpty(face3Url)) {
                    loadImageCached(ivFace3, face3Url, responseListener, false, false);
                }

                if (!TextUtils.isEmpty(face4Url)) {
                    loadImageCached(ivFace4, face4Url, responseListener, false, false);
                }
            } else {
                if (!TextUtils.isEmpty(face1Url)) {
                    loadImageCached(ivFace1, face1Url, responseListener, false, false);
                }

                if (!TextUtils.isEmpty(face2Url)) {
                    loadImageCached(ivFace2, face2Url, responseListener, false, false);
                }
            }
        }
    }

    /**
     * Supplies the layout that holds every page; collectPages then finds each page inside it.
     */
    @Override
    protected void setActivityContentLayout() {
        setContentView(2131492914);
    }

    /**
     * Sends the whole device clone as a profile edit. Like savePaceCfg it goes through
     * setUserProfile, so both kinds of config share the edit and get reply branches.
     */
    private void saveDevCfg() {
        showDefaultProgress();
        if (networkRequester != null) {
            Map reqMap = devCfgTemp.toMap();
            LogUtil.logInfo(TAG, "edit user profile: " + reqMap.toString());
            networkRequester.setUserProfile(reqMap, responseListener);
        }
    }

    /**
     * Shows or hides the transfer overlay on the UI thread and sets transferInProgress, which
     * makes handleBackKey ignore back presses while it is true. Showing resets the percent and the
     * bar to 0.
     */
    private void showDownloadOverlay(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final RelativeLayout overlay = (RelativeLayout) findViewById(2131304760);
                // Because the flag is set inside the posted runnable, it changes when the UI
                // thread runs it, not when this method returns.
                transferInProgress = show;
                if (show) {
                    ViewAnimations.playShowAnimation(DeviceSettingViewPagerActivity.this, overlay);
                    overlay.setVisibility(View.VISIBLE);
                    // Returning true consumes every touch, so views under the overlay get none
                    // while a transfer runs.
                    overlay.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            overlay.setFocusable(true);
                            overlay.setFocusableInTouchMode(true);
                            overlay.requestFocus();
                            return true;
                        }
                    });

                    TextView txvPercent = (TextView) findViewById(2131300774);
                    txvPercent.setText("0%");

                    ProgressBar progressBar = (ProgressBar) findViewById(2131299520);
                    if (progressBar != null) progressBar.setProgress(0);
                } else {
                    // The hide animation plays only when the overlay was visible, so hiding an
                    // already hidden overlay does not animate.
                    if (overlay.getVisibility() == View.VISIBLE) {
                        ViewAnimations.playHideAnimation(DeviceSettingViewPagerActivity.this, overlay);
                    }
                    overlay.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Takes the file address from the "code" entry of the setface reply's data map, downloads the
     * bytes on a new thread, and passes them to the communicator for transfer into slot
     * clockFaceIndex. A missing data map or code does nothing.
     */
    private void downloadClockFace(HashMap map) {
        Map innerMap = (Map) map.get("data");
        if (innerMap != null) {
            // getStringValue reads the file location from the "code" key of the reply's inner data
            // map.
            final String strClockFaceFileUrl = DisplayUtils.getStringValue(innerMap, "code");
            if (strClockFaceFileUrl == null)
                return;
            LogUtil.logInfo(TAG, "strClockFaceFileUrl is " + strClockFaceFileUrl);
            // The download runs on a new thread so the network read stays off the UI thread. UI
            // work inside goes through helpers such as showToast and showDownloadOverlay.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Progress covers the download and is dismissed once the bytes have been
                        // read.
                        showDefaultProgress();
                        FileDownloader downloader = new FileDownloader();
                        InputStream is = downloader.open(strClockFaceFileUrl);
                        // A null stream returns without a toast.
                        if (is == null) {
                            return;
                        }
                        // The bytes are kept in a field so a timeout retry can resend the same
                        // file without downloading it again.
                        faceBytes = downloader.readByteByByte(is);
                        is.close();
                        dismissProgressAsync();
                        // An empty result shows a toast and starts no transfer.
                        if (faceBytes == null || faceBytes.length <= 0) {
                            showToast(2131824376);
                            return;
                        }
                        LogUtil.logInfo(TAG, "ClockFace file size: " + faceBytes.length + ", index: " + clockFaceIndex);
                        // Each new transfer starts with a fresh retry budget.
                        retryCount = 0;
                        LogUtil.enableTag(TAG);
                        // updateClockFace returns whether the transfer started. The callbacks then
                        // report progress, success, failure, disconnection and timeout.
                        if (communicatorService.updateClockFace(faceBytes, faceBytes.length, clockFaceIndex, new ActivityRecord() {

                            @Override
                            public void onFileDownloadSucceeded() {
                                LogUtil.logInfo(TAG, "onFileDownloadSucceeded!");
                                dismissProgressAsync();
                                showToast(2131822664);
                                showDownloadOverlay(false);

                                // Slots 0 to 2 are recorded as clkfaceIndex0 to clkfaceIndex2, and
                                // any higher slot as clkfaceIndex3.
                                if (clockFaceIndex == 0) {
                                    DeviceState.getInstance().getDeviceInfo().clkfaceIndex0 = clockFaceId;
                                } else if (clockFaceIndex == 1) {
                                    DeviceState.getInstance().getDeviceInfo().clkfaceIndex1 = clockFaceId;
                                } else if (clockFaceIndex == 2) {
                                    DeviceState.getInstance().getDeviceInfo().clkfaceIndex2 = clockFaceId;
                                } else {
                                    DeviceState.getInstance().getDeviceInfo().clkfaceIndex3 = clockFaceId;
                                }

                                // On the UI thread the preview URLs change with the same type
                                // branches as loadFaceImages. isTypeA to isTypeE put the face in
                                // both of the first two URLs. Four-slot devices use the chosen
                                // slot. Other devices use the first URL for index 0 and the second
                                // for any other index.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (DisplayUtils.isTypeA() ||
                                                DisplayUtils.isTypeB() ||
                                                DisplayUtils.isTypeC() ||
                                                DisplayUtils.isTypeD() ||
                                                DisplayUtils.isTypeE()
                                        ) {
                                            face1Url = clockFaceUrl;
                                            face2Url = clockFaceUrl;
                                        } else {
                                            if (DisplayUtils.hasFeatureJ() && (DisplayUtils.hasFeatureP() || DisplayUtils.hasFeatureB()
                                                    || DisplayUtils.hasFeatureF() || DisplayUtils.hasFeatureQ())) {
                                                if (clockFaceIndex == 0) {
                                                    face1Url = clockFaceUrl;
                                                } else {
                                                    if (clockFaceIndex == 1)
                                                        face2Url = clockFaceUrl;
                                                    else if (clockFaceIndex == 2)
                                                        face3Url = clockFaceUrl;
                                                    else
                                                        face4Url = clockFaceUrl;
                                                }
                                            } else {
                                                if (clockFaceIndex == 0) {
                                                    face1Url = clockFaceUrl;
                                                } else face2Url = clockFaceUrl;
                                            }
                                        }

                                        // Redraws the previews from the updated URLs so the grid
                                        // page shows the new face.
                                        loadFaceImages();
                                    }
                                });
                            }

                            @Override
                            public void onFileDownloadFailed(int responseCode, String msg) {
                                LogUtil.logInfo(TAG, "onFileDownloadFailed: " + responseCode);
                                dismissProgressAsync();
                                showToast(2131822663);
                                showDownloadOverlay(false);
                            }

                            @Override
                            public void onFileDownloadProgress(Object detail) {
                                // Progress arrives as a Double fraction from 0 to 1.
                                updateDownloadProgress((Double) detail);
                            }

                            @Override
                            public void onFileDownloadBleDisconnected() {
                                LogUtil.logInfo(TAG, "onFileDownloadBleDisconnected()");
                                dismissProgressAsync();
                                showToast(2131822663);
                                showDownloadOverlay(false);
                            }

                            // Passing this same record to the retry means a second timeout arrives
                            // here again, now with retryCount at 1, and takes the failure branch.
                            @Override
                            public void onFileDownloadTimeout() {
                                // retry the transfer once
                                boolean retried = retryCount < 1
                                        && communicatorService.updateClockFace(faceBytes, faceBytes.length, clockFaceIndex, this);
                                // The counter grows on each timeout, so after one retry a second
                                // timeout ends the transfer.
                                retryCount++;
                                // A started retry shows the overlay again, as the first start does;
                                // the disconnect before it has hidden the overlay.
                                if (retried) {
                                    showDownloadOverlay(true);
                                } else {
                                    dismissProgressAsync();
                                    showToast(2131822663);
                                    showDownloadOverlay(false);
                                }
                            }
                        })) {
                            // Marks the transfer as running straight away, so back presses are
                            // ignored until an end callback hides the overlay.
                            showDownloadOverlay(true);
                            transferInProgress = true;
                        } else {
                            // A transfer that did not start hides the overlay, clears the flag and
                            // shows a toast.
                            showDownloadOverlay(false);
                            transferInProgress = false;
                            showToast(2131822667);
                        }
                    } catch (Exception e) {
                        dismissProgressAsync();
                        showErrorMessage(e);
                        e.printStackTrace();
                    }
                }
            }).start();
        }

    }

    /**
     * Asks the server for the face file for a face id and slot number, which the caller passes as
     * clockFaceIndex + 1, along with the hardware and software versions. The reply arrives in the
     * file/setface branch.
     */
    private void requestFaceChange(int faceId, int index) {

        if (networkRequester != null) {
            String hardware = DeviceState.getInstance().hardwareVersion;
            String strRespondVer = DeviceState.getInstance().getDeviceInfo().softwareVersion;
            networkRequester.requestClockFace(hardware, strRespondVer, faceId, index, responseListener);
        }

    }

    /**
     * Requests page clockFacePage of the face list with the face ids recorded for the slots.
     * Devices with feature P or B send four slot ids; others send two.
     */
    private void requestClockFaceList() {
        if (networkRequester != null) {
            LogUtil.logInfo(TAG, "mNetworkMgr != null");
            String hardware = DeviceState.getInstance().hardwareVersion;
            String strRespondVer = DeviceState.getInstance().getDeviceInfo().softwareVersion;

            // The four-slot request matches the four clkfaceIndex fields that a successful
            // transfer can fill.
            if (DisplayUtils.hasFeatureP() || DisplayUtils.hasFeatureB()) {
                networkRequester.requestClockFaceFaces(hardware, DeviceState.getInstance().deviceInfo.clkfaceIndex0
                        , DeviceState.getInstance().deviceInfo.clkfaceIndex1, DeviceState.getInstance().deviceInfo.clkfaceIndex2
                        , DeviceState.getInstance().deviceInfo.clkfaceIndex3, clockFacePage, clockFacePageSize
                        , strRespondVer, responseListener);
            } else
                networkRequester.requestClockFaceList(hardware, DeviceState.getInstance().deviceInfo.clkfaceIndex0
                        , DeviceState.getInstance().deviceInfo.clkfaceIndex1, clockFacePage, clockFacePageSize, strRespondVer, responseListener);

        }

    }

    /**
     * Face chosen in the grid. After a successful transfer it is recorded in the device info slot
     * for clockFaceIndex.
     */
    private int clockFaceId = 0;
    /**
     * Preview URL of the chosen face, copied into a face URL slot on success.
     */
    private String clockFaceUrl = null;
    /**
     * Current slot-choice dialog, kept so its buttons can dismiss it.
     */
    private AlertDialog faceDialog = null;
    /**
     * Downloaded face file, kept for a timeout retry.
     */
    private byte[] faceBytes = null;
    /**
     * Number of timeout retries used for the current transfer. downloadClockFace resets it, and at
     * most one retry is made.
     */
    private int retryCount = 0;
    /**
     * 0-based slot for the transfer, taken from the dialog option tag. 0 to 2 map to their own
     * slots, and anything higher maps to the fourth.
     */
    private int clockFaceIndex = 0;
    /**
     * True while the transfer overlay is up. handleBackKey returns early while it is set.
     */
    private boolean transferInProgress = false;

    /**
     * Dispatches server replies by URL prefix. An edit reply triggers a profile get, the get reply
     * pushes to the device and returns to defaultPage, face list replies gather pages, setface
     * starts the download, and saveface is only logged. Of the callbacks, the HashMap overload
     * does this routing.
     */
    private ResponseListener responseListener = new ResponseListener() {

        @Override
        public void onResponse(ServerRequest serverRequest, String response) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public boolean onResponse(final ServerRequest request, HashMap response) {
            // A save that succeeds passes through both the edit and the get reply before anything
            // reaches the device.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
                LogUtil.logInfo(TAG, "onResponse user/profile/edit map is " + response.toString());
                fetchUserProfile();
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {

                // The progress from the save is dismissed first, whatever the push does next.
                dismissProgressAsync();
                LogUtil.logInfo(TAG, "onResponse user/profile/get map is " + response.toString());
                // Without a service nothing is pushed and a toast is shown, but the page still
                // returns below.
                if (communicatorService != null) {
                    boolean bUseCurrent = false;
                    // The push depends on the page that saved. The language page sends only the
                    // language. Device-config pages, and the main menu when bpCalibrationChanged is
                    // false, send the device configuration. Pages 2 to 6, 16 and 17, and the main
                    // menu after the BP calibration switch, send the user profile.
                    if (13 == currentPage) {
                        communicatorService.updateLanguageType(devCfgTemp.languageId);
                        communicatorService.setLanguageTypeDirectly();
                    } else if ((currentPage != 2)
                            && (currentPage != 3)
                            && (currentPage != 4)
                            && (currentPage != 5)
                            && (currentPage != 6)
                            && (currentPage != 16)
                            && (currentPage != 17)
                            && (currentPage != 0 || !bpCalibrationChanged)
                    ) {
                        if (currentPage == 0 && (autoBpChanged || autoBoChanged)) {
                            LogUtil.logInfo(TAG, "after onResponse user/profile/get map  setup directly AutoBP AutoBO is in");
                            communicatorService.setDeviceCfgCtx(bUseCurrent);
                            communicatorService.setupDeviceDirectly();

                        } else {
                            communicatorService.setDeviceCfgCtx(bUseCurrent);
                            communicatorService.setupDeviceDirectly();
                        }
                    } else {
                        LogUtil.logInfo(TAG, "after onResponse user/profile/get map  setup userprofile directly is in");
                        DeviceState.getInstance().getSharedHelper();
                        communicatorService.updateUserProfile();
                        communicatorService.setUserProfileDirectly();

                    }
                } else {
                    showToast(2131824248);
                }

                // The flags are one-shot: they are cleared after each get reply whether or not a
                // push happened.
                bpCalibrationChanged = false;
                autoBpChanged = false;
                autoBoChanged = false;
                // The page change and clearing the clones happen on the UI thread. setupMainMenu,
                // run by showPage, then reloads the pace and device clones for the menu.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int oldPage = currentPage;
                        currentPage = defaultPage;
                        LogUtil.logInfo(TAG, "oldpage:%d, newpage:%d", oldPage, currentPage);
                        switchPage(oldPage, currentPage);
                        originalDevCfg = null;
                        devCfgTemp = null;
                        originalUpmCfg = null;
                        temMemberProfile = null;
                        showPage(currentPage);

                    }
                });

            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/watchface")
                    || request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/getface")) {
                LogUtil.logInfo(TAG, "onResponse file/watchface map is " + response.toString());

                // The list, total and preview URLs are all read from the reply's data map.
                Map datamap = (Map) response.get("data");
                if (datamap != null) {

                    // Page 1 or less starts a fresh list, so requesting again from page 1 does not
                    // duplicate entries; later pages append.
                    if (clockFacePage <= 1) {
                        if (clockFaceList != null) clockFaceList.clear();
                    }

                    // The total is read again on every page, so the stopping test below uses the
                    // latest count.
                    clockFaceTotalCount = DisplayUtils.getIntValue(datamap, "totalcount");
                    LogUtil.logInfo(TAG, "mnClockFaceTotalCount is " + clockFaceTotalCount);

                    ArrayList arrMapContents = (ArrayList) datamap.get("datas");
                    if (arrMapContents != null) {
                        LogUtil.logInfo(TAG, "arrMapContents != null");
                        if (arrMapContents.size() > 0) {
                            LogUtil.logInfo(TAG, "arrMapContents.size is " + arrMapContents.size());
                        }
                    }
                    // Each map in "datas" becomes one ClockFaceItem in server order before the
                    // sort.
                    if (arrMapContents != null && arrMapContents.size() > 0) {
                        for (Map map : (ArrayList<Map>) arrMapContents) {

                            ClockFaceItem cfi = new ClockFaceItem(map);

                            if (clockFaceList == null) clockFaceList = new ArrayList<>();
                            clockFaceList.add(cfi);
                        }

                    }

                    // newest faces (highest id) first
                    if (clockFaceList != null && clockFaceList.size() > 1) {
                        Collections.sort(clockFaceList, new Comparator() {
                            @Override
                            public int compare(Object lhs, Object rhs) {
                                return compareItems((ClockFaceItem) lhs, (ClockFaceItem) rhs);
                            }

                            // Returns 1 when lhs has the lower id, which places it later, so ids
                            // 3, 9 and 5 sort to 9, 5 and 3.
                            public int compareItems(ClockFaceItem lhs, ClockFaceItem rhs) {
                                if (lhs.faceId < rhs.faceId)
                                    return 1;
                                else if (lhs.faceId > rhs.faceId)
                                    return -1;
                                return 0;
                            }
                        });
                    }

                    // While fewer faces are held than the server total, the next page is
                    // requested. With a total of 120 and pages of 50, the replies for pages 1 and
                    // 2 each request the next page, and the page 3 reply stops.
                    if (clockFaceList != null && clockFaceList.size() < clockFaceTotalCount) {
                        clockFacePage++;
                        requestClockFaceList();
                    }

                    LogUtil.logInfo(TAG, "marrClockFaceList.size is " + clockFaceList.size());
                }

                // The slot preview URLs are replaced from the "type" entry only when it has
                // entries; otherwise the earlier URLs stay.
                Map typemap = DisplayUtils.getMapValue(datamap, "type");
                if (typemap != null) {
                    if (typemap.size() > 0) {
                        face1Url = DisplayUtils.getStringValue(typemap, "face1");
                        face2Url = DisplayUtils.getStringValue(typemap, "face2");
                        face3Url = DisplayUtils.getStringValue(typemap, "face3");
                        face4Url = DisplayUtils.getStringValue(typemap, "face4");
                    }
                }

                // The grid and previews refresh on the UI thread after every list page, not only
                // the last.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupClockFaceList();
                        loadFaceImages();
                    }
                });


            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/setface")) {
                LogUtil.logInfo(TAG, "onResponse file/setface map is " + response.toString());
                // A setface reply carries the file location for the chosen face and starts the
                // download and transfer.
                downloadClockFace(response);
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/saveface")) {
                LogUtil.logInfo(TAG, "onResponse file/saveface map is " + response.toString());
                // The saveface reply is only shown as a debug toast.
                dbgToast("clock face id saved: " + response.toString());
            }

            return false;
        }

        // Any failed request dismisses progress, shows a toast and clears the one-shot flags. It
        // leaves the current page and the clones unchanged, so the user can save again.
        @Override
        public void onNetworkFailed(ServerRequest serverRequest, Object e) {
            LogUtil.logInfo(TAG, "onNetworkFailed is in");
            dismissProgressAsync();
            // Face list failures show their toast only when isThemedPackage is false; all other
            // failures use a general toast.
            if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/watchface")
                    || serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/getface")
            ) {
                if (!ClingCommonUtil.isThemedPackage())
                    showToast(2131824377);
            } else {
                showToast(2131824376);
            }
            bpCalibrationChanged = false;
            autoBpChanged = false;
            autoBoChanged = false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest serverRequest, Object result) {
            // Image downloads go to createImageView along with the request URL, which identifies
            // the image.
            createImageView(serverRequest.url, result);
        }
    };

    /**
     * Adds the 19 page layouts in a fixed order. The position of each add is the page index used
     * everywhere else, so inserting or reordering here renumbers every page.
     */
    private void collectPages() {
        RelativeLayout relLayout = (RelativeLayout) findViewById(2131299655);
        pageLayouts.add(relLayout);
        relLayout = (RelativeLayout) findViewById(2131299713);
        pageLayouts.add(relLayout);
        relLayout = (RelativeLayout) findViewById(2131299641);
        pageLayouts.add(relLayout);
        relLayout = (RelativeLayout) findViewById(2131299633);
        pageLayouts.add(relLayout);
        relLayout = (RelativeLayout) findViewById(2131299721);
        pageLayouts.add(relLayout);
        relLayout = (RelativeLayout) findViewById(2131299689);
        pageLayouts.add(relLayout);
        relLayout = (RelativeLayout) findViewById(2131299702);
        pageLayouts.add(relLayout);
        relLayout = (RelativeLayout) findViewById(2131299646);
        pageLayouts.add(relLayout);
        relLayout = (RelativeLayout) findViewById(2131299710);
        pageLayouts.add(relLayout);
        relLayout = (RelativeLayout) findViewById(2131299730);
        pageLayouts.add(relLayout);
        relLayout = (RelativeLayout) findViewById(2131299732);
        pageLayouts.add(relLayout);
        relLayout = (RelativeLayout) findViewById(2131299734);
        pageLayouts.add(relLayout);
        relLayout = (RelativeLayout) findViewById(2131299650);
        pageLayouts.add(relLayout);
        relLayout = (RelativeLayout) findViewById(2131299637);
        pageLayouts.add(relLayout);
        relLayout = (RelativeLayout) findViewById(2131299627);
        pageLayouts.add(relLayout);
        relLayout = (RelativeLayout) findViewById(2131299623);
        pageLayouts.add(relLayout);
        relLayout = (RelativeLayout) findViewById(2131299737);
        pageLayouts.add(relLayout);
        relLayout = (RelativeLayout) findViewById(2131299723);
        pageLayouts.add(relLayout);
        relLayout = (RelativeLayout) findViewById(2131299636);
        pageLayouts.add(relLayout);

    }

    /**
     * Marks the tapped image and sets languageId and deviceLanguage on the device clone. The id
     * and code pairs match case 14 of applySettingValue and of formatSettingValue.
     */
    private View.OnClickListener languageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clears every registered image first, so exactly one appears selected after the tap.
            for (ImageView item : (List<ImageView>) modeImageViews) {
                item.setImageResource(2131231348);
            }
            ((ImageView) v).setImageResource(2131231347);
            if (ClingCommonUtil.isThemedPackage()) {
                ((ImageView) v).setImageResource(2131232202);
            }

            // Image ids decide the language. Any other id changes only the images.
            switch (v.getId()) {
                case 2131298197:
                    devCfgTemp.languageId = 1;
                    devCfgTemp.deviceLanguage = "zh-cn";
                    break;
                case 2131298198:
                    devCfgTemp.languageId = 2;
                    devCfgTemp.deviceLanguage = "zh-tw";
                    break;
                case 2131298199:
                    devCfgTemp.languageId = 0;
                    devCfgTemp.deviceLanguage = "en-us";
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Last blood pressure calibration pair, loaded by setupCalibrationPage or set by validated
     * input.
     */
    private int bpHigh = 0;
    private int bpLow = 0;
    /**
     * Stored calibration time, in the units DateUtils.getNowSeconds returns, since that is what
     * the confirm step stores.
     */
    private long calibrationTime = 0L;

    /**
     * Validates the two entered values and asks for confirmation before storing and sending them.
     * Confirm stores the pair with the current time, updates the time label and sends the pair to
     * the device.
     */
    private View.OnClickListener calibrationClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final EditText etHP = (EditText) ((RelativeLayout) pageLayouts.get(15))
                    .findViewById(2131296532);
            final EditText etLP = (EditText) ((RelativeLayout) pageLayouts.get(15))
                    .findViewById(2131296533);
            final TextView txvCalibrationTime = (TextView) ((RelativeLayout) pageLayouts.get(15))
                    .findViewById(2131302064);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View v1 = inflater.inflate(2131493346, null);
            final AlertDialog dialog = alertBuilder.create();
            TextView tvConfirm = (TextView) v1.findViewById(2131302058);
            TextView tvCancel = (TextView) v1.findViewById(2131302057);
            switch (v.getId()) {
                case 2131296317:
                    // Checks run in order: a reported connection, both fields filled, digits only,
                    // then the range. Each failure shows its own toast.
                    if (communicatorService.isBleConnected()) {
                        // Empty fields and non-digit input share one toast; out-of-range numbers
                        // and no connection each have another.
                        if (TextUtils.isEmpty(etHP.getText()) || TextUtils.isEmpty(etLP.getText())) {
                            showToast(getString(2131824767));
                        } else {
                            // isDigitsOnly must reject signs and other characters, so that
                            // Integer.valueOf below receives only digit strings.
                            boolean bValidHP = ClingCommonUtil.isDigitsOnly(etHP.getText().toString());
                            boolean bValidLP = ClingCommonUtil.isDigitsOnly(etLP.getText().toString());

                            if (bValidHP && bValidLP) {
                                int nTempHP = Integer.valueOf(etHP.getText().toString());
                                int nTempLP = Integer.valueOf(etLP.getText().toString());
                                // Both values must lie from 1 to 255. For example, 120 and 80
                                // pass, while 0, 256 or 300 fail.
                                if (nTempHP > 0 && nTempHP <= 255 && nTempLP > 0 && nTempLP <= 255) {
                                    // bpHigh and bpLow change as soon as validation passes, before
                                    // confirmation. Cancelling leaves them at the entered values
                                    // while the stored preference keeps the old pair.
                                    bpHigh = Integer.valueOf(etHP.getText().toString());
                                    bpLow = Integer.valueOf(etLP.getText().toString());
                                    tvConfirm.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // One timestamp is taken so the stored time and the
                                            // label match.
                                            final long nowSeconds = DateUtils.getNowSeconds();
                                            ClingSharedPreferenceUtil.getInstance().setBloodPressure(bpHigh, bpLow, nowSeconds);
                                            txvCalibrationTime.setText(getResources().getString(2131824770)
                                                    + TimeFormat.formatDateDots(nowSeconds));
                                            // The pair is stored even when no service exists;
                                            // sending needs the service.
                                            if (communicatorService != null) {
                                                communicatorService.setGoGPSBloodPressureCalibrationData(bpHigh, bpLow);
                                                communicatorService.sendBloodPressureCalibrationDirectly();
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                                    tvCancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.setView(v1, 0, 0, 0, 0);
                                    dialog.setCancelable(false);
                                    dialog.show();
                                } else {
                                    showToast(getString(2131822676));
                                }

                            } else {
                                showToast(getString(2131824767));
                            }
                        }

                    } else {
                        showToast(getString(2131822675));
                    }

                    break;
            }
        }
    };

    /**
     * Maps a value view's id to a setting type, stores the type in settingItemType for
     * formatSettingValue and opens the wheel dialog. Ids without a case return without a dialog.
     */
    private View.OnClickListener settingClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Where two views edit the same value, their ids share a case, as for the two
            // idle-alert end views, the two salm views and the two calm views.
            switch (v.getId()) {
                case 2131302097:
                    settingItemType = 3;
                    break;
                case 2131302102:
                    settingItemType = 4;
                    break;
                case 2131302106:
                case 2131302107:
                    settingItemType = 13;
                    break;
                case 2131302110:
                    LogUtil.logInfo(TAG, "IdleAlertIntervalNum is clicked");
                    settingItemType = 11;
                    break;
                case 2131302112:
                    settingItemType = 12;
                    break;
                case 2131302185:
                    settingItemType = 5;
                    break;
                case 2131302187:
                    settingItemType = 6;
                    break;
                case 2131302194:
                    settingItemType = 2;
                    break;
                case 2131302196:
                    settingItemType = 1;
                    break;
                case 2131302200:
                    settingItemType = 0;
                    break;
                case 2131302210:
                case 2131302235:
                    settingItemType = 16;
                    break;
                case 2131302213:
                case 2131302238:
                    settingItemType = 17;
                    break;
                case 2131302215:
                    settingItemType = 18;
                    break;
                case 2131302217:
                    settingItemType = 19;
                    break;
                case 2131302220:
                    settingItemType = 7;
                    break;
                case 2131302224:
                    settingItemType = 8;
                    break;
                case 2131302227:
                    settingItemType = 10;
                    break;
                case 2131302231:
                    settingItemType = 9;
                    break;
                case 2131302242:
                    settingItemType = 15;
                    break;
                default:
                    return;
            }

            // The field and the argument carry the same type here, which keeps formatSettingValue
            // and applySettingValue in step.
            showSettingDialog(settingItemType, v);
        }

    };

    /**
     * One face entry, read from a list reply map by the keys "faceid", "count" and "url". The list
     * sort orders by faceId.
     */
    public class ClockFaceItem {
        public int faceId;
        public int count;
        public String url;

        public ClockFaceItem(Map m) {
            faceId = DisplayUtils.getIntValue(m, "faceid");
            count = DisplayUtils.getIntValue(m, "count");
            url = DisplayUtils.getStringValue(m, "url");
        }

    }

    /**
     * Lets the face adapter report the tapped cell's view and its adapter position to the
     * activity.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Rejects edits that push the field's encoded length past maxByteLength by restoring the text
     * captured before the change. String.getBytes uses the platform default charset, so with UTF-8
     * a 16-byte limit allows 16 ASCII letters but only 5 three-byte characters. Accepted text is
     * copied into devPaceCfgTemp.name.
     */
    public class MaxByteLengthWatcher implements TextWatcher {
        private String strIntercepted = null;
        private boolean overLength = false;
        private int maxByteLength;
        private EditText editText;

        public MaxByteLengthWatcher(int maxByteLength, EditText editText) {
            this.maxByteLength = maxByteLength;
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Captured before every change so an over-long edit can be undone.
            strIntercepted = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The whole field is measured, not just the inserted part, so pasting into a nearly
            // full field is rejected as a whole.
            int nLength = editText.getText().toString().getBytes().length;
            LogUtil.logInfo(TAG, "nLength is " + nLength);
            if (nLength > maxByteLength) {
                overLength = true;
                // setText runs this watcher again with the earlier text, which was within the
                // limit, so the nested pass does nothing more. The cursor then moves to the end, a
                // toast explains, and the keyboard hides.
                editText.setText(strIntercepted);
                Selection.setSelection(editText.getText(), editText.getText().length());
                showToast(2131822911);
                InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);

            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            // This also runs after the restoring setText, so the clone's name ends up as the
            // restored text.
            devPaceCfgTemp.name = s.toString();

        }
    }

    /**
     * Page 6 sets bit 0 of runPage before binding images to bits 1 to 6, so any training setting
     * saved from here has bit 0 on. A loaded value with bit 0 off therefore already differs from
     * the original when the page opens.
     */
    private void setupTrainingPage() {
        defaultPage = 0;
        loadPaceCfg();
        navBar.setNavTitle(2131824849);
        navBar.setNavRightClickable(true);
        navBar.setNavLeftClickable(true);
        navBar.setNavRightText(2131822526);
        navBar.setNavRightTextColor(getResources().getColor(2131100235));

        LogUtil.logInfo(TAG, "mUPPaceCfgTemp.mnTrainingDisplayOption is " + devPaceCfgTemp.runPage);
        // For example, a loaded runPage of 0b0110 becomes 0b0111, and the images then read bits 1
        // and 2 as set.
        devPaceCfgTemp.runPage |= 0x01;
        ImageView iv = (ImageView) ((RelativeLayout) pageLayouts.get(6)).findViewById(2131298217);
        bindTrainingBitImage(iv, devPaceCfgTemp.runPage, 1);
        iv = (ImageView) ((RelativeLayout) pageLayouts.get(6)).findViewById(2131298213);
        bindTrainingBitImage(iv, devPaceCfgTemp.runPage, 2);
        iv = (ImageView) ((RelativeLayout) pageLayouts.get(6)).findViewById(2131298215);
        bindTrainingBitImage(iv, devPaceCfgTemp.runPage, 3);
        iv = (ImageView) ((RelativeLayout) pageLayouts.get(6)).findViewById(2131298214);
        bindTrainingBitImage(iv, devPaceCfgTemp.runPage, 4);
        iv = (ImageView) ((RelativeLayout) pageLayouts.get(6)).findViewById(2131298212);
        bindTrainingBitImage(iv, devPaceCfgTemp.runPage, 5);
        iv = (ImageView) ((RelativeLayout) pageLayouts.get(6)).findViewById(2131298216);
        bindTrainingBitImage(iv, devPaceCfgTemp.runPage, 6);


    }

    /**
     * Page 8 shows the day and night temperature intervals from the device clone, which open
     * wheels 5 and 6. The interval title text saves at once.
     */
    private void setupTempAlertPage() {
        defaultPage = 0;
        loadDevCfg();
        navBar.setNavTitle(2131822915);
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(2131822526);
        navBar.setNavRightTextColor(getResources().getColor(2131100235));

        TextView txvAlertTimeFromRight = (TextView) ((RelativeLayout) pageLayouts.get(8)).findViewById(2131302185);
        TextView txvAlertTimeToRight = (TextView) ((RelativeLayout) pageLayouts.get(8)).findViewById(2131302187);
        TextView txvInteverl = (TextView) ((RelativeLayout) pageLayouts.get(8)).findViewById(2131302189);

        if (devCfgTemp != null) {
            txvAlertTimeFromRight.setText(String.format(Locale.US, "%d %s", devCfgTemp.tempDayInterval,
                    getString(2131824149)));
            txvAlertTimeToRight.setText(String.format(Locale.US, "%d %s", devCfgTemp.tempNightInterval,
                    getString(2131824149)));
        }

        txvAlertTimeFromRight.setOnClickListener(settingClickListener);
        txvAlertTimeToRight.setOnClickListener(settingClickListener);
        txvInteverl.setOnClickListener(backClickListener);
    }

    /**
     * Page 9 shows the label indexed by the clone's sleepSense and opens wheel 7. Tapping the
     * other text saves at once.
     */
    private void setupSleepSensitivityPage() {
        defaultPage = 0;
        loadDevCfg();
        navBar.setNavTitle(2131822921);
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(2131822526);
        navBar.setNavRightTextColor(getResources().getColor(2131100235));

        TextView txvSleepSensitivity = (TextView) ((RelativeLayout) pageLayouts.get(9)).findViewById(2131302220);
        final TextView txvBelongOf = (TextView) ((RelativeLayout) pageLayouts.get(9)).findViewById(2131302219);

        // sleepSense indexes the array directly, so it must lie within the array's range.
        if (devCfgTemp != null) {
            txvSleepSensitivity.setText(getResources().getStringArray(2130903058)[devCfgTemp.sleepSense]);
        }

        txvSleepSensitivity.setOnClickListener(settingClickListener);
        txvBelongOf.setOnClickListener(backClickListener);
    }


    /**
     * Page 10 shows the label indexed by the clone's stepSense and opens wheel 8. Tapping the
     * other text saves at once.
     */
    private void setupStepSensitivityPage() {
        defaultPage = 0;
        loadDevCfg();
        navBar.setNavTitle(2131822922);
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(2131822526);
        navBar.setNavRightTextColor(getResources().getColor(2131100235));


        TextView txvStepSensitivity = (TextView) ((RelativeLayout) pageLayouts.get(10)).findViewById(2131302224);
        TextView txvStepsBelongTo = (TextView) ((RelativeLayout) pageLayouts.get(10)).findViewById(2131302223);

        if (devCfgTemp != null) {
            txvStepSensitivity.setText(getResources().getStringArray(2130903059)[devCfgTemp.stepSense]);
        }
        txvStepSensitivity.setOnClickListener(settingClickListener);
        txvStepsBelongTo.setOnClickListener(backClickListener);

    }

    /**
     * Page 11 puts any out-of-range index back into range in the clone before display. That
     * correction also makes the clone differ from the original, so back asks whether to save it.
     */
    private void setupVocPage() {
        defaultPage = 0;
        loadDevCfg();
        navBar.setNavTitle(2131822923);
        navBar.setNavRightClickable(true);
        navBar.setNavRightText(2131822526);
        navBar.setNavRightTextColor(getResources().getColor(2131100235));

        TextView txvSamplePeriodValue = (TextView) ((RelativeLayout) pageLayouts.get(11))
                .findViewById(2131302231);
        TextView txvMaxAlcoholValue = (TextView) ((RelativeLayout) pageLayouts.get(11))
                .findViewById(2131302227);
        TextView txvRecomendEatDrinkLevel = (TextView) ((RelativeLayout) pageLayouts.get(11))
                .findViewById(2131302230);

        if (devCfgTemp != null) {
            /*
             * handle VOC sample period
             */
            String[] vocSamplePeriodStrings = getResources().getStringArray(2130903060);
            // A vocSense outside the array resets to 0.
            if (devCfgTemp.vocSense < 0 || devCfgTemp.vocSense >= vocSamplePeriodStrings.length)
                devCfgTemp.vocSense = 0;
            txvSamplePeriodValue.setText(vocSamplePeriodStrings[devCfgTemp.vocSense]);
            /*
             * handle alcohol sensitivity
             */
            String[] alcoholLevels = getResources().getStringArray(2130903047);
            // An alcoholSense outside the array becomes 2, or the last index when the array is
            // shorter: a 5-entry array gives 2, and a 2-entry array gives 1.
            if (devCfgTemp.alcoholSense < 0 || devCfgTemp.alcoholSense >= alcoholLevels.length)
                devCfgTemp.alcoholSense = Math.min(2, alcoholLevels.length - 1);
            txvMaxAlcoholValue.setText(alcoholLevels[devCfgTemp.alcoholSense]);
        }

        txvSamplePeriodValue.setOnClickListener(settingClickListener);
        txvMaxAlcoholValue.setOnClickListener(settingClickListener);
        txvRecomendEatDrinkLevel.setOnClickListener(backClickListener);
    }

    /**
     * Setting type of the open wheel dialog, written by settingClickListener before
     * showSettingDialog and read by formatSettingValue.
     */
    private int settingItemType;
    /**
     * Language images that setupLanguagePage registers and that both it and languageClickListener
     * reset to unselected.
     */
    private List modeImageViews = new ArrayList<>();

    /**
     * Back is ignored during a face transfer. The main menu defers to the base class, and the
     * device info page returns straight to defaultPage. Other pages with unsaved edits ask whether
     * to save: saving starts the edit reply chain, which changes page later, while discarding
     * clears the clones and switches at once. Pages without edits clear the clones and switch.
     */
    @Override
    protected void handleBackKey() {
        if (transferInProgress)
            return;
        int oldPage = currentPage;
        if (oldPage != 18) {
            if (oldPage == 0) {
                super.handleBackKey();
                return;
            }
            // The change check uses the clones, so it assumes the page's setup loaded them.
            if (isSettingChanged()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View v = factory.inflate(2131493525, null);
                final AlertDialog dialog = builder.create();
                dialog.setView(v, 0, 0, 0, 0);
                dialog.setCancelable(false);
                dialog.show();
                TextView btnPosi = (TextView) v
                        .findViewById(2131303256);
                TextView btnNeg = (TextView) v
                        .findViewById(2131303255);
                btnPosi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes before the save, and the page changes later when the
                        // get reply arrives.
                        dialog.dismiss();
                        saveCurrentSettings();
                    }
                });
                btnNeg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Discarding clears the clones before showPage reloads them for the menu,
                        // so unsaved edits are dropped.
                        int oldPage = currentPage;
                        currentPage = defaultPage;
                        switchPage(oldPage, currentPage);
                        originalDevCfg = null;
                        devCfgTemp = null;
                        originalUpmCfg = null;
                        temMemberProfile = null;
                        showPage(currentPage);
                    }
                });
                navBar.setNavLeftClickable(true);
                return;
            }
            // With no edits, the clones are cleared and oldPage is read again before the common
            // switch below.
            originalDevCfg = null;
            devCfgTemp = null;
            originalUpmCfg = null;
            temMemberProfile = null;
            oldPage = currentPage;
        }
        // For page 18, oldPage is still 18 here, so the slide goes from the info page to
        // defaultPage without clearing the clones.
        currentPage = defaultPage;
        switchPage(oldPage, currentPage);
        showPage(currentPage);
    }

    /**
     * Finds the navigation bar that every page setup retitles and reconfigures.
     */
    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(2131299404);

    }

    /**
     * Takes the service as the communicator, fills the device info, and registers callbacks. Of
     * these, onDeviceInfo and onDeregisterFinished do work.
     */
    @Override
    protected void onServiceReady() {
        LogUtil.logInfo(TAG, "onBleServiceConnected() is in");
        if (communicatorService != null) {
            // The communicator is taken only when the service exists; the callback registration
            // below uses it.
            communicator = communicatorService;
        }

        // Device info is refreshed once now and again whenever the service reports new info.
        refreshDeviceInfo(2);

        communicator.SetCommCallback(new ClingCommunicatorService.DeviceEventListener() {
            @Override
            public void onRegistered() {

            }

            @Override
            public void onBindingChanged() {

            }

            @Override
            public void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT devinfo) {
                refreshDeviceInfo(3);
            }

            @Override
            public void onSyncStarted() {

            }

            @Override
            public void onStatusChanged(boolean bBleEnabled, boolean bRegistered) {

            }

            @Override
            public void onProgress(int nCompleted) {

            }

            @Override
            public void onBindSucceeded() {

            }

            @Override
            public void onMinuteData(MinuteData minutedata) {

            }

            // After deregistration, a progress dismissal is scheduled 10 seconds out when
            // deregisterHandler exists. The activity closes through onDeviceRemoved whether or not
            // the device was connected; a failed unbind is only logged.
            @Override
            public void onDeregisterFinished(boolean bDeviceFound, boolean bConnected) {
                LogUtil.logInfo(TAG, "onDeregisterDone is in");
                if (deregisterHandler != null) {
                    deregisterHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressAsync();
                        }
                    }, 10000L);
                }

                onDeviceRemoved();
                if (!bConnected) {
                    LogUtil.logInfo(TAG, "ble unbind failed");
                }

            }

            @Override
            public void onDailyActivityUpdated() {

            }

            @Override
            public void onAlarmUpdated() {

            }

            @Override
            public void onHeartRateStart() {

            }

            @Override
            public void onDistanceUpdate(double fDistance) {

            }

            @Override
            public void onSyncFinished() {

            }

            @Override
            public void onConnectionReady() {

            }
        });


    }

    /**
     * The right nav text saves the current page's clone before the base handling runs.
     */
    @Override
    protected void onNavText2Clicked() {
        saveCurrentSettings();
        super.onNavText2Clicked();
    }

    /**
     * Disconnection runs on the UI thread through disconnectRunnable, which checks the connection
     * state first.
     */
    @Override
    protected void onDeregister() {
        LogUtil.logInfo(TAG, "onClingDeregistered entered");
        runOnUiThread(disconnectRunnable);
    }

    /**
     * Hides the page that has just slid away, so only the new page stays visible.
     */
    @Override
    protected void onSlideAnimationDone(View v) {
        LogUtil.logInfo(TAG, "SlideAnimationDone is in ");
        v.setVisibility(View.GONE);
    }

    /**
     * Grid adapter over the shared face list. Items are bound when a holder is attached to the
     * window rather than in onBindViewHolder. Images load through an ImageLoader built on the
     * activity's network service, so the context passed in must be the base activity type cast in
     * the constructor.
     */
    public class ClockFaceAdapter extends RecyclerView.Adapter<ClockFaceAdapter.ClockFaceViewHolder> {
        private OnItemClickListener clickListener;
        private ArrayList clockFaceList;
        private Context context;
        private ResponseListener faceCallback;
        private ClingNetWorkService networkService;
        private ImageLoader imageLoader;

        public ClockFaceAdapter(Context context, ResponseListener faceListener, ArrayList faceList) {
            clockFaceList = faceList;
            this.context = context;
            faceCallback = faceListener;
            networkService = ((ClingBaseActivity) context).getNetworkService();
            if (imageLoader == null) {
                imageLoader = new ImageLoader(networkService);
            }
            // Stable ids equal positions, so an item's id follows its position when a later sort
            // moves it.
            setHasStableIds(true);
        }

        public void bindItem(ClockFaceViewHolder holder, int position) {

        }

        @Override
        public ClockFaceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(2131493249, viewGroup, false);
            final ClockFaceViewHolder vh = new ClockFaceViewHolder(v);

            // A tap handler is attached only if a listener was set before the holder was created.
            // The handler reads the current listener at tap time.
            if (clickListener != null) {
                vh.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The adapter position is read at tap time, so it reflects moves since the
                        // holder was created.
                        clickListener.onItemClick(vh.itemView, vh.getAdapterPosition());
                    }
                });
            }
            return vh;
        }

        /**
         * Binds the item at the holder's current adapter position each time the holder is
         * attached, which also refreshes recycled holders.
         */
        public void attachHolder(ClockFaceViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            final ClockFaceItem cfi = (ClockFaceItem) clockFaceList.get(holder.getAdapterPosition());
            holder.bind(cfi);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            clickListener = listener;
        }

        /**
         * A null or empty list gives 0 items.
         */
        @Override
        public int getItemCount() {
            if (clockFaceList != null && clockFaceList.size() > 0) return clockFaceList.size();
            else return 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(ClockFaceViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public void onViewAttachedToWindow(ClockFaceViewHolder holder) {
            attachHolder(holder);
        }

        public class ClockFaceViewHolder extends RecyclerView.ViewHolder {

            View itemView;
            public TextView idText;
            public RecyclingImageView faceImage;

            /**
             * Shows the id as "ID " followed by faceId, and loads the preview when a URL exists,
             * with the activity's listener as callback.
             */
            public void bind(ClockFaceItem cfi) {
                idText.setText("ID " + cfi.faceId);

                if (cfi.url != null) {
                    imageLoader.loadImageWithFlags(faceImage, cfi.url, faceCallback, false, false);
                }

            }

            public ClockFaceViewHolder(View row) {
                super(row);
                itemView = row;
                idText = (TextView) row.findViewById(2131301820);
                faceImage = (RecyclingImageView) row.findViewById(2131298000);
            }
        }
    }

    /**
     * Page 0 loads the pace and device clones, chooses between the constraint and scroll layouts
     * by isThemedPackage, and then hides or shows entries by device type, one branch per type
     * family. Most entries share letsMove, which maps the tapped view's id to a page index. The
     * rest open other activities or a web page.
     */
    private void setupMainMenu() {
        navBar.setNavTitle(2131822914);
        if (ClingCommonUtil.isThemedPackage())
            navBar.setNavTitle(2131822908);
        navBar.setNavLeftClickable(true);
        navBar.setNavRightClickable(false);
        navBar.setNavLeftVisible(false);

        defaultPage = 0;
        loadPaceCfg();
        loadDevCfg();
        RelativeLayout menuPage = (RelativeLayout) pageLayouts.get(0);
        ScrollView scSettings = (ScrollView) menuPage.findViewById(2131300631);
        ConstraintLayout clSettings = (ConstraintLayout) menuPage.findViewById(2131296467);
        if (ClingCommonUtil.isThemedPackage()) {
            clSettings.setVisibility(View.VISIBLE);
            scSettings.setVisibility(View.GONE);
        } else {
            clSettings.setVisibility(View.GONE);
            scSettings.setVisibility(View.VISIBLE);
        }
        RelativeLayout relDevice = (RelativeLayout) menuPage.findViewById(2131299681);
        RelativeLayout relProfile = (RelativeLayout) menuPage.findViewById(2131299675);
        RelativeLayout relGender = (RelativeLayout) menuPage.findViewById(2131299673);
        RelativeLayout relAlertFlags = (RelativeLayout) menuPage.findViewById(2131299679);
        RelativeLayout relTrainings = (RelativeLayout) menuPage.findViewById(2131299680);
        RelativeLayout relDeviceSwitch = (RelativeLayout) menuPage.findViewById(2131299682);
        RelativeLayout relWatchFace = (RelativeLayout) menuPage.findViewById(2131299672);
        RelativeLayout relAlarmSwitch = (RelativeLayout) menuPage.findViewById(2131299677);
        RelativeLayout relTempAlert = (RelativeLayout) menuPage.findViewById(2131299683);
        RelativeLayout relBpCalibration = (RelativeLayout) menuPage.findViewById(2131299671);
        RelativeLayout relBpCalibrationSwitch = (RelativeLayout) menuPage.findViewById(2131299670);
        RelativeLayout relAutoMeasureBp = (RelativeLayout) menuPage.findViewById(2131299668);
        RelativeLayout relAutoMeasureBo = (RelativeLayout) menuPage.findViewById(2131299669);
        RelativeLayout relSleepSensitivity = (RelativeLayout) menuPage.findViewById(2131299685);
        RelativeLayout relStepSensitivity = (RelativeLayout) menuPage.findViewById(2131299686);
        RelativeLayout relVoc = (RelativeLayout) menuPage.findViewById(2131299687);
        RelativeLayout relIdleAlert = (RelativeLayout) menuPage.findViewById(2131299678);
        RelativeLayout relLanguage = (RelativeLayout) menuPage.findViewById(2131299674);
        TextView txvVocDivider = (TextView) menuPage.findViewById(2131302159);
        TextView txvDeviceDivider = (TextView) menuPage.findViewById(2131302136);
        TextView txvLanguageDivider = (TextView) menuPage.findViewById(2131302157);
        TextView txvProfileName = (TextView) menuPage.findViewById(2131302144);
        RelativeLayout relAlarms = (RelativeLayout) menuPage.findViewById(2131299676);
        TextView txvAlarmDivider = (TextView) menuPage.findViewById(2131302161);
        RelativeLayout relUpmAlarm = (RelativeLayout) menuPage.findViewById(2131299684);
        ClingSwitchButton sBpCalibration = (ClingSwitchButton) menuPage.findViewById(2131300478);
        ClingSwitchButton sAutoBp = (ClingSwitchButton) menuPage.findViewById(2131300477);
        ClingSwitchButton sAutoBo = (ClingSwitchButton) menuPage.findViewById(2131300476);
        RelativeLayout relDeviceAlt = (RelativeLayout) menuPage.findViewById(2131299667);
        RelativeLayout relProfileAlt = (RelativeLayout) menuPage.findViewById(2131299658);
        RelativeLayout relAlarmSwitchAlt = (RelativeLayout) menuPage.findViewById(2131299662);
        RelativeLayout relIdleAlertAlt = (RelativeLayout) menuPage.findViewById(2131299663);
        RelativeLayout relLanguageAlt = (RelativeLayout) menuPage.findViewById(2131299664);
        RelativeLayout relSmartNotification = (RelativeLayout) menuPage.findViewById(2131299665);
        RelativeLayout relDeviceInfo = (RelativeLayout) menuPage.findViewById(2131299657);
        // The device info entry is hidden here but keeps its letsMove handler for page 18.
        relDeviceInfo.setVisibility(View.GONE);
        RelativeLayout relUserManual = (RelativeLayout) menuPage.findViewById(2131299659);
        RelativeLayout relAdvanced = (RelativeLayout) menuPage.findViewById(2131299656);
        RelativeLayout relReminder = (RelativeLayout) menuPage.findViewById(2131299666);
        RelativeLayout relAdvSettingItem7 = (RelativeLayout) menuPage.findViewById(2131299661);
        RelativeLayout relAdvSettingItem2 = (RelativeLayout) menuPage.findViewById(2131299660);

        // Only one branch of this chain runs. isTypeK wins over every later check, and isTypeG or
        // isTypeH go to the final else.
        if (DisplayUtils.isTypeK()) {
            relProfile.setVisibility(View.GONE);
            relGender.setVisibility(View.GONE);
            relDeviceSwitch.setVisibility(View.GONE);
            txvDeviceDivider.setVisibility(View.GONE);
            relAlertFlags.setVisibility(View.GONE);
            relTrainings.setVisibility(View.GONE);
            txvVocDivider.setVisibility(View.GONE);
            relVoc.setVisibility(View.GONE);
            relLanguage.setVisibility(View.GONE);
            txvLanguageDivider.setVisibility(View.GONE);
        } else if (!DisplayUtils.isTypeG() && !DisplayUtils.isTypeH()) {
            if (DisplayUtils.isTypeM()) {
                relProfile.setVisibility(View.GONE);
                relGender.setVisibility(View.GONE);
                relDeviceSwitch.setVisibility(View.GONE);
                txvDeviceDivider.setVisibility(View.GONE);
                relAlertFlags.setVisibility(View.GONE);
                relTrainings.setVisibility(View.GONE);
            } else if (DisplayUtils.isTypeU()) {
                relTempAlert.setVisibility(View.GONE);
                txvVocDivider.setVisibility(View.GONE);
                relVoc.setVisibility(View.GONE);
            } else if (DisplayUtils.isTypeO()) {
                relDevice.setVisibility(View.GONE);
                relAlarmSwitch.setVisibility(View.GONE);
                relTempAlert.setVisibility(View.GONE);
                relIdleAlert.setVisibility(View.GONE);
                relLanguage.setVisibility(View.GONE);
            } else if (DisplayUtils.isTypeR()) {
                relTempAlert.setVisibility(View.GONE);
                relVoc.setVisibility(View.GONE);
                txvVocDivider.setVisibility(View.GONE);
            } else if (DisplayUtils.isTypeI()) {
                relWatchFace.setVisibility(View.VISIBLE);
                relBpCalibrationSwitch.setVisibility(View.VISIBLE);
                // Bit 0x1000 of page2 sets both the calibration switch and whether the calibration
                // entry shows.
                if ((devPaceCfgTemp.page2 & 0x1000) > 0) {
                    sBpCalibration.setSwitchState(true);
                    relBpCalibration.setVisibility(View.VISIBLE);
                } else {
                    sBpCalibration.setSwitchState(false);
                    relBpCalibration.setVisibility(View.GONE);
                }
                relDeviceSwitch.setVisibility(View.GONE);
                relGender.setVisibility(View.GONE);
                txvDeviceDivider.setVisibility(View.GONE);
                relAlertFlags.setVisibility(View.GONE);
                relTrainings.setVisibility(View.GONE);
                relTempAlert.setVisibility(View.GONE);
                txvVocDivider.setVisibility(View.GONE);
                relVoc.setVisibility(View.GONE);
                txvProfileName.setText(getResources().getString(2131824842));
            } else if (!DisplayUtils.isTypeA() && !DisplayUtils.isTypeB()) {
                if (!DisplayUtils.isTypeC() && !DisplayUtils.isTypeD() && !DisplayUtils.isTypeE()) {
                    // Devices with feature J plus F, P, B or Q show the watch face, auto-measure,
                    // calibration and alarm entries.
                    if (DisplayUtils.hasFeatureJ() && (DisplayUtils.hasFeatureF() || DisplayUtils.hasFeatureP()
                            || DisplayUtils.hasFeatureB() || DisplayUtils.hasFeatureQ())) {
                        relGender.setVisibility(View.GONE);
                        relProfile.setVisibility(View.GONE);
                        relDeviceSwitch.setVisibility(View.GONE);
                        relWatchFace.setVisibility(View.VISIBLE);
                        txvDeviceDivider.setVisibility(View.GONE);
                        relAlertFlags.setVisibility(View.GONE);
                        relTrainings.setVisibility(View.GONE);
                        relTempAlert.setVisibility(View.GONE);
                        txvVocDivider.setVisibility(View.GONE);
                        relVoc.setVisibility(View.GONE);
                        relAutoMeasureBp.setVisibility(View.VISIBLE);
                        relAutoMeasureBo.setVisibility(View.VISIBLE);
                        relBpCalibrationSwitch.setVisibility(View.VISIBLE);
                        relAlarms.setVisibility(View.VISIBLE);
                        txvAlarmDivider.setVisibility(View.VISIBLE);
                        // Within that group, feature F without P, B or Q hides the auto BO and
                        // calibration rows, while P, B or Q shows them. The page2 check below then
                        // decides the calibration switch and row in either case.
                        if (!DisplayUtils.hasFeatureP() && !DisplayUtils.hasFeatureB() && !DisplayUtils.hasFeatureQ()) {
                            if (DisplayUtils.hasFeatureF()) {
                                relAutoMeasureBo.setVisibility(View.GONE);
                                relBpCalibrationSwitch.setVisibility(View.GONE);
                                relBpCalibration.setVisibility(View.GONE);
                                sBpCalibration.setSwitchState(false);
                            }
                        } else {
                            relAutoMeasureBo.setVisibility(View.VISIBLE);
                            relBpCalibrationSwitch.setVisibility(View.VISIBLE);
                            relBpCalibration.setVisibility(View.VISIBLE);
                            sBpCalibration.setSwitchState(true);
                        }
                        if ((devPaceCfgTemp.page2 & 0x1000) > 0) {
                            sBpCalibration.setSwitchState(true);
                            relBpCalibration.setVisibility(View.VISIBLE);
                        } else {
                            sBpCalibration.setSwitchState(false);
                            relBpCalibration.setVisibility(View.GONE);
                        }
                        // The auto-measure switches reflect the clone's bpEnabled and spo2Enabled;
                        // a value other than 0 means on.
                        sAutoBp.setSwitchState(devCfgTemp.bpEnabled != 0);
                        sAutoBo.setSwitchState(devCfgTemp.spo2Enabled != 0);
                    }
                } else {
                    relWatchFace.setVisibility(View.VISIBLE);
                    relBpCalibrationSwitch.setVisibility(View.GONE);
                    relBpCalibration.setVisibility(View.GONE);
                    relDeviceSwitch.setVisibility(View.GONE);
                    relGender.setVisibility(View.GONE);
                    txvDeviceDivider.setVisibility(View.GONE);
                    relAlertFlags.setVisibility(View.GONE);
                    relTrainings.setVisibility(View.GONE);
                    relAlarmSwitch.setVisibility(View.GONE);
                    relTempAlert.setVisibility(View.VISIBLE);
                    txvVocDivider.setVisibility(View.GONE);
                    relVoc.setVisibility(View.GONE);
                    txvProfileName.setText(getResources().getString(2131824842));
                    relAlarms.setVisibility(View.GONE);
                    relUpmAlarm.setVisibility(View.VISIBLE);
                    txvAlarmDivider.setVisibility(View.VISIBLE);
                    // isTypeD or isTypeE go further and hide the profile and watch face entries.
                    if (DisplayUtils.isTypeD() || DisplayUtils.isTypeE()) {
                        relProfile.setVisibility(View.GONE);
                        relWatchFace.setVisibility(View.GONE);
                    }
                }
            } else {
                relWatchFace.setVisibility(View.VISIBLE);
                relBpCalibrationSwitch.setVisibility(View.VISIBLE);
                boolean bBpCalibration;
                // For isTypeA or isTypeB the calibration row follows bit 0x1000 of page2 in the
                // same way.
                if ((devPaceCfgTemp.page2 & 0x1000) > 0) {
                    relBpCalibration.setVisibility(View.VISIBLE);
                    bBpCalibration = true;
                } else {
                    relBpCalibration.setVisibility(View.GONE);
                    bBpCalibration = false;
                }
                sBpCalibration.setSwitchState(bBpCalibration);
                relDeviceSwitch.setVisibility(View.GONE);
                relGender.setVisibility(View.GONE);
                txvDeviceDivider.setVisibility(View.GONE);
                relAlertFlags.setVisibility(View.GONE);
                relTrainings.setVisibility(View.GONE);
                relTempAlert.setVisibility(View.GONE);
                txvVocDivider.setVisibility(View.GONE);
                relVoc.setVisibility(View.GONE);
                txvProfileName.setText(getResources().getString(2131824842));
                relAlarms.setVisibility(View.VISIBLE);
                txvAlarmDivider.setVisibility(View.VISIBLE);
            }
        } else {
            txvVocDivider.setVisibility(View.GONE);
            relVoc.setVisibility(View.GONE);
        }


        // Moves from the menu to the page for the tapped entry. Pairs of ids map to the same page,
        // covering both menu layouts.
        View.OnClickListener letsMove = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // oldPage stays 0 because these entries live on page 0.
                int oldPage = 0;
                switch (v.getId()) {
                    case 2131299657:
                        currentPage = 18;
                        break;
                    case 2131299658:
                    case 2131299675:
                        currentPage = 2;
                        break;
                    case 2131299662:
                    case 2131299677:
                        currentPage = 7;
                        break;
                    case 2131299663:
                    case 2131299678:
                        currentPage = 12;
                        break;
                    case 2131299664:
                    case 2131299674:
                        currentPage = 13;
                        break;
                    case 2131299667:
                    case 2131299681:
                        currentPage = 1;
                        break;
                    case 2131299671:
                        currentPage = 15;
                        break;
                    case 2131299672:
                        currentPage = 14;
                        break;
                    case 2131299673:
                        currentPage = 3;
                        break;
                    case 2131299676:
                        currentPage = 16;
                        break;
                    case 2131299679:
                        currentPage = 5;
                        break;
                    case 2131299680:
                        currentPage = 6;
                        break;
                    case 2131299682:
                        currentPage = 4;
                        break;
                    case 2131299683:
                        currentPage = 8;
                        break;
                    case 2131299684:
                        currentPage = 17;
                        break;
                    case 2131299685:
                        currentPage = 9;
                        break;
                    case 2131299686:
                        currentPage = 10;
                        break;
                    case 2131299687:
                        currentPage = 11;
                        break;
                    default:
                        // An unknown id falls back to page 0, and oldPage is taken from
                        // currentPage.
                        oldPage = currentPage;
                        currentPage = 0;
                        break;
                }
                // switchPage slides the pages, and showPage then runs the target's setup to load
                // its clone and bind its views.
                switchPage(oldPage, currentPage);
                showPage(currentPage);
            }
        };

        relDevice.setOnClickListener(letsMove);
        relProfile.setOnClickListener(letsMove);
        relGender.setOnClickListener(letsMove);
        relAlertFlags.setOnClickListener(letsMove);
        relTrainings.setOnClickListener(letsMove);
        relDeviceSwitch.setOnClickListener(letsMove);
        relWatchFace.setOnClickListener(letsMove);
        relAlarmSwitch.setOnClickListener(letsMove);
        relTempAlert.setOnClickListener(letsMove);
        relBpCalibration.setOnClickListener(letsMove);
        relSleepSensitivity.setOnClickListener(letsMove);
        relStepSensitivity.setOnClickListener(letsMove);
        relVoc.setOnClickListener(letsMove);
        relIdleAlert.setOnClickListener(letsMove);
        relLanguage.setOnClickListener(letsMove);
        relAlarms.setOnClickListener(letsMove);
        relUpmAlarm.setOnClickListener(letsMove);
        // The three menu switches go through switchListener, where the calibration switch saves
        // the pace config and the auto-measure switches save the device config at once.
        sBpCalibration.setOnChangeListener(switchListener);
        sAutoBp.setOnChangeListener(switchListener);
        sAutoBo.setOnChangeListener(switchListener);
        relDeviceAlt.setOnClickListener(letsMove);
        relProfileAlt.setOnClickListener(letsMove);
        relAlarmSwitchAlt.setOnClickListener(letsMove);
        relIdleAlertAlt.setOnClickListener(letsMove);
        relLanguageAlt.setOnClickListener(letsMove);

        // Entries handled outside letsMove open their own activities and do not change
        // currentPage.
        relSmartNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(SettingSmartNotificationActivity.class);
            }
        });

        relDeviceInfo.setOnClickListener(letsMove);

        relUserManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://www.watchvendor.example/manual/watch_user_manual.html");
                final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        relAdvanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(SettingAdvanceActivity.class);
            }
        });

        // SettingAdvanceActivity receives the item number under the key "advsettingitem": 7 here
        // and 2 below.
        relAdvSettingItem7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("advsettingitem", 7);
                openActivityWithBundle(SettingAdvanceActivity.class, bundle);
            }
        });

        relAdvSettingItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("advsettingitem", 2);
                openActivityWithBundle(SettingAdvanceActivity.class, bundle);
            }
        });

        relReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(ReminderMainV2Activity.class);
            }
        });


    }

    /**
     * Runs the setup for a page index. Each showing reloads that page's clone and rebinds its
     * views, and indexes outside 0 to 18 do nothing.
     */
    private void showPage(int pageIndex) {
        LogUtil.logInfo(TAG, "setpage pageindex is " + pageIndex);
        switch (pageIndex) {
            case 0:
                setupMainMenu();
                break;
            case 1:
                setupDevicePage();
                break;
            case 2:
                setupPaceSettings();
                break;
            case 3:
                setupGenderPage();
                break;
            case 4:
                setupDeviceSwitchPage();
                break;
            case 5:
                setupAlertFlagsPage();
                break;
            case 6:
                setupTrainingPage();
                break;
            case 7:
                setupAlarmSwitchPage();
                break;
            case 8:
                setupTempAlertPage();
                break;
            case 9:
                setupSleepSensitivityPage();
                break;
            case 10:
                setupStepSensitivityPage();
                break;
            case 11:
                setupVocPage();
                break;
            case 12:
                setupIdleAlertPage();
                break;
            case 13:
                setupLanguagePage();
                break;
            case 14:
                setupWatchPage();
                break;
            case 15:
                setupCalibrationPage();
                break;
            case 16:
                setupAlarmsPage();
                break;
            case 17:
                setupUpmPage();
                break;
            case 18:
                setupDeviceInfoPage();
                break;
            default:
                break;
        }
    }

    /**
     * Order matters here: collectPages must run before anything indexes pageLayouts, so the menu
     * setup and the face grid lookup come after it. The menu is made visible and set up directly
     * rather than through switchPage.
     */
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        LogUtil.enableTag(TAG);
        // After this call, index 0 is the menu, 14 holds the face grid, and 18 is the device info
        // page.
        collectPages();
        bindRequested = true;
        currentPage = 0;

        RelativeLayout relativeLayout1 = (RelativeLayout) pageLayouts.get(0);
        relativeLayout1.setVisibility(View.VISIBLE);
        setupMainMenu();
        // The dialog builder exists only from here on, so wheel and calibration dialogs cannot
        // open before onCreate finishes.
        alertBuilder = new AlertDialog.Builder(DeviceSettingViewPagerActivity.this, AlertDialog.THEME_HOLO_LIGHT);

        faceRecyclerView = (RecyclerView) ((RelativeLayout) pageLayouts.get(14)).findViewById(2131299540);
        // Two columns of face previews.
        final GridLayoutManager gridLayout = new GridLayoutManager(this, 2);
        faceRecyclerView.setLayoutManager(gridLayout);

    }

    /**
     * Requests the face list again when it holds one face or none, so an empty list is requested
     * again on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (clockFaceList != null && clockFaceList.size() <= 1) {
            requestClockFaceList();
        }
    }


    /**
     * Makes the new page visible and animates by index order. Moving to a lower index slides the
     * old page out to the right; moving to a higher index slides the new page in from the right.
     * Either way the old page is hidden when the animation ends. Equal indexes do nothing, so
     * callers still run showPage to refresh the page.
     */
    private void switchPage(final int oldPage, final int newPage) {
        if (oldPage == newPage) {
            return;
        }

        final RelativeLayout oldPager = (RelativeLayout) pageLayouts.get(oldPage);
        final RelativeLayout newPager = (RelativeLayout) pageLayouts.get(newPage);

        newPager.setVisibility(View.VISIBLE);
        // Returning toward the menu, whose index is 0, is a move to a lower index, so it uses the
        // slide-out animation.
        if (oldPage > newPage) {
            slideOutToRightListener(oldPager, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the new page's animation leaves it in its final place, and the old
                    // page is then hidden through onSlideAnimationDone.
                    newPager.clearAnimation();
                    onSlideAnimationDone(oldPager);
                }
            });
        } else {
            slideInFromRightListener(newPager, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    newPager.clearAnimation();
                    onSlideAnimationDone(oldPager);
                }
            });

        }

    }
}
