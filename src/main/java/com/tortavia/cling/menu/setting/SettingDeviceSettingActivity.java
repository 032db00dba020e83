/*
 * Shows a connected device's configuration as switches and value rows, lets the user pick new
 * values from a wheel popup, and sends the whole configuration to the server after each change.
 * Views are filled from the shared helper's deviceCfg, while every edit is written into
 * userProfileHolder.deviceCfg before saveUserProfile runs. A row click records its item code in
 * currentSettingItem and loads the single shared wheel, and the confirm button reads that code to
 * decide which field to parse and store. A successful edit response installs userProfileHolder as
 * the helper and refetches the profile, and the fetch response pushes the configuration through
 * the BLE service and refreshes the views.
 */
package com.tortavia.cling.menu.setting;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.DeviceConfig;
import app.model2.UserProfile;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ItemSourceImpl;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.WheelView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onResume binds the BLE service and onPause unbinds it. Both places that use communicatorService,
 * the profile fetch response and the language confirm, check it for null first, because either can
 * run while it is not set.
 */
@Deprecated
public class SettingDeviceSettingActivity extends ClingBleBaseActivity {
  /**
   * The same tag is passed to LogUtil.enableTag in onCreate, so this activity's log lines are
   * turned on for as long as it exists.
   */
  private final String
    tag =
      SettingDeviceSettingActivity.class.getSimpleName ();
  /**
   * Source of what the views display. refreshSettingViews reads getSharedHelper again on every
   * run, so this initial value is replaced each time. The idle start and end rows also take the
   * hour they preselect from this holder, not from their row text.
   */
  private UserProfile deviceConfigHolder = DeviceState.getInstance ().getSharedHelper ();
  /**
   * Target of every edit: the switch listeners, the wheel confirm and the reset button all write
   * into its deviceCfg, and saveUserProfile sends that map. After an edit response with status 200
   * it is installed with setHelper.
   */
  private UserProfile userProfileHolder = DeviceState.getInstance ().getHelper ();
  /**
   * Item code of the row whose wheel is open. Each row's click listener sets it and the confirm
   * button reads it to choose the field to update. Because it is static, every instance of this
   * activity shares the same value.
   */
  private static int currentSettingItem;
  private Switch flipWristSwitch = null;
  private Switch secondarySwitch = null;
  private TextView holdIntervalText = null;
  private Switch tapEnableSwitch = null;
  private TextView screenOffNormalText = null;
  private TextView screenOffHeartRateText = null;
  private Switch navShakeWristSwitch = null;
  private Switch thirdSwitch = null;
  private TextView heartMeasureDayText = null;
  private TextView heartMeasureNightText = null;
  private TextView skinMeasureDayText = null;
  private TextView skinMeasureNightText = null;
  private Switch idleAlertSwitch = null;
  private TextView idleAlertIntervalText = null;
  private TextView idleStartTimeText = null;
  private TextView idleEndTimeText = null;
  private TextView sleepSensitivityText = null;
  private TextView stepSensitivityText = null;
  private View vocSampleRateRow = null;
  private TextView vocSampleRateText = null;
  private View alcoholSensitivityRow = null;
  private TextView alcoholSensitivityText = null;
  private RelativeLayout languageLayout = null;
  private TextView languageText = null;
  private TextView languageHintText = null;
  private Button wheelCancelButton = null;
  private Button wheelConfirmButton = null;
  private Button resetCancelButton = null;
  private Button resetDefaultsButton = null;
  /**
   * Used once in onCreate to inflate the wheel and reset popup layouts, which are built without a
   * parent view.
   */
  LayoutInflater layoutInflater = null;
  /**
   * One inflated wheel layout serves every value row, so only the row that opened it last decides
   * its contents and the meaning of OK.
   */
  private View wheelPopupView = null;
  private View resetPopupView = null;
  /**
   * Built once in onCreate. resetPopup, by contrast, is rebuilt on each tap of the reset row.
   */
  private PopupWindow wheelPopup = null;
  private PopupWindow resetPopup = null;
  /**
   * Reassigned by setupWheel each time a row opens the popup. The confirm handler reads the chosen
   * index and text from whichever wheel was set up last.
   */
  private WheelView wheelView = null;
  /**
   * Item codes stored in currentSettingItem. The confirm switch has one case per code. Any other
   * value falls to the default case, which changes nothing but still dismisses the popup.
   */
  public final static int ItemNumHoldInterval = 0;
  public final static int ItemNumNormalAutoOffTime = 1;
  public final static int ItemNumHRAutoOffTime = 2;
  public final static int ItemNumHeartMeasureIntervalDay = 3;
  public final static int ItemNumHeartMeasureIntervalNight = 4;
  public final static int ItemNumSkinMeasureIntervalDay = 5;
  public final static int ItemNumSkinMeasureIntervalNight = 6;
  public final static int ItemNumLongtimeSitInterval = 7;
  public final static int ItemNumLongtimeSitStart = 8;
  public final static int ItemNumLongtimeSitEnd = 9;
  public final static int ItemNumSleepDetectSensitivity = 10;
  public final static int ItemNumStepDetectSensitivity = 11;
  public final static int ItemNumVocSampleRateSensitivity = 12;
  public final static int ItemNumAlcoholSensitivity = 13;
  public final static int ItemNumDeviceLanguage = 14;
  private boolean pendingFlag = false;

  /**
   * This sends every field of deviceCfg, not only the one that changed. The answer is handled in
   * networkCallback.
   */
  private void saveUserProfile () {
    Map <String, Object>
      configMap =
        userProfileHolder.deviceCfg.toMap ();

    LogUtil.logInfo (tag,
      "edit user profile: " + configMap);

    networkRequester.setUserProfile(
      configMap,
      networkCallback);
  }

  /**
   * Casts the view found under id to WheelView. findViewById returns null when nothing matches,
   * and a view of another type would throw ClassCastException here.
   */
  private WheelView findWheelView (final View layout,
    final int id) {
    return (WheelView) layout.findViewById (id);
  }

  /**
   * Points the wheelView field at the wheel inside layout, fills it with list and selects the
   * entry that equals lastsetvalue. Matching is an exact String.equals against the row text, so
   * the row must show exactly a list entry for the current value to be preselected. When nothing
   * matches, index 0 is selected. For example, list {"a", "b", "c"} with lastsetvalue "b" selects
   * index 1, and lastsetvalue "x" selects index 0.
   */
  private void setupWheel (final View layout,
    final int id,
    final String[] list,
    final String lastsetvalue) {
    wheelView = findWheelView (layout, id);
    int listength = list.length;

    LogUtil.logInfo (tag, "lastsetValue is " + lastsetvalue);
    int itemCurrent = 0;

    // When the layout has no view under id, the method returns before setting an adapter, so the
    // popup would show an empty wheel.
    if (wheelView == null) {
      LogUtil.logInfo ("initwheel",
        "wheel is null, id=" + id);
      return;
    }

    wheelView.setAdapter (
      new ItemSourceImpl (list));

    LogUtil.logInfo (tag,
      "ItemCount is " + listength);
    // The loop stops at the first match, so if list holds the same text twice, the earlier index
    // wins.
    for (int index = 0; index < list.length; index++) {

      if (list[index].equals (lastsetvalue)) {
        itemCurrent = index;

        LogUtil.logInfo (tag,
          "itemCurrent is " + itemCurrent);
        LogUtil.logInfo (tag,
          "strContents[i] is " + list[index]);
        break;
      }
    }
    wheelView.setCurrentItem (itemCurrent);

    // Wrapping is turned on only for three or more entries. A list of one or two entries scrolls
    // to its ends without wrapping.
    if (listength <= 2) {
      wheelView.setCyclic (false);

    } else {
      wheelView.setCyclic (true);
    }
    // Sizes are given in dp and converted to pixels, with the selected value drawn larger than the
    // others.
    wheelView.setTextsize (DisplayUtils.dipToPx (24.0f));
    wheelView.setvalueTextsize (DisplayUtils.dipToPx (28.0f));
    wheelView.setInterpolator (new AnticipateOvershootInterpolator ());
  }

  /**
   * Copies the shared helper's deviceCfg into every row and returns without touching any view when
   * deviceCfg is null. onCreate calls it before any listener is attached. It runs again on the UI
   * thread after each profile fetch response. On that later run, a setChecked that changes a
   * switch's state fires that switch's listener, which writes userProfileHolder and calls
   * saveUserProfile.
   */
  private void refreshSettingViews () {
    // Re-read here, not cached, so a helper replaced elsewhere through DeviceState is picked up on
    // the next refresh.
    deviceConfigHolder = DeviceState.getInstance ().getSharedHelper ();
    DeviceConfig d = deviceConfigHolder.deviceCfg;

    if (d == null) {
      return;
    }

    LogUtil.logInfo (tag,
      "devcfg.bActFlipWristEn is " + d.actFlip);
    // Switch flags are stored as ints, and any nonzero value shows the switch as on.
    flipWristSwitch.setChecked (
      d.actFlip != 0);

    secondarySwitch.setChecked (
      d.actHold != 0);
    // Duration rows are rendered as the number, a space and the seconds unit string. setupWheel
    // preselects by comparing this text with the wheel entries, so this format has to match theirs
    // for the current value to be selected.
    holdIntervalText.setText (
      d.actHoldInterval
        + " "
        + getString (R.string.string_sec));
    tapEnableSwitch.setChecked (
      d.actTap != 0);
    screenOffNormalText.setText (
      d.offNormal
        + " "
        + getString (R.string.string_sec));
    screenOffHeartRateText.setText (
      d.offHr
        + " "
        + getString (R.string.string_sec));
    navShakeWristSwitch.setChecked (
      d.navShake != 0);
    thirdSwitch.setChecked (
      d.navTap != 0);
    // Interval rows use the string_colon resource as their unit suffix, in the same
    // number-space-unit shape that the confirm handler strips back to a number.
    heartMeasureDayText.setText (
      d.hrDayInterval
        + " "
        + getString (R.string.string_colon));
    heartMeasureNightText.setText (
      d.hrNightInterval
        + " "
        + getString (R.string.string_colon));
    skinMeasureDayText.setText (
      d.tempDayInterval
        + " "
        + getString (R.string.string_colon));
    skinMeasureNightText.setText (
      d.tempNightInterval
        + " "
        + getString (R.string.string_colon));
    idleAlertSwitch.setChecked (
      d.idleAlertEnabled != 0);

    // While the idle alert is off, its three rows are greyed, disabled and given the void
    // background so they ignore taps. The else branch sets only the full text colour. Enabling and
    // the default background are applied by the idle alert switch listener.
    if (d.idleAlertEnabled == 0) {
      idleAlertIntervalText.setTextColor (
        getResources ().getColor (R.color.gray_color_alpha30));
      idleAlertIntervalText.setEnabled (
        false);
      idleAlertIntervalText.setBackground (
        getResources ().getDrawable (R.drawable.picture_rila_ite_void));

      idleStartTimeText.setTextColor (
        getResources ().getColor (R.color.gray_color_alpha30));
      idleStartTimeText.setEnabled (
        false);
      idleStartTimeText.setBackground (
        getResources ().getDrawable (R.drawable.picture_rila_ite_void));

      idleEndTimeText.setTextColor (
        getResources ().getColor (R.color.gray_color_alpha30));
      idleEndTimeText.setEnabled (
        false);
      idleEndTimeText.setBackground (
        getResources ().getDrawable (R.drawable.picture_rila_ite_void));

    } else {
      idleAlertIntervalText.setTextColor (
        getResources ().getColor (R.color.gray_color_alpha100));
      idleStartTimeText.setTextColor (
        getResources ().getColor (R.color.gray_color_alpha100));
      idleEndTimeText.setTextColor (
        getResources ().getColor (R.color.gray_color_alpha100));
    }
    idleAlertIntervalText.setText (
      d.idleAlertInterval
        + " "
        + getString (R.string.string_colon));
    // Start and end hours are shown as the hour plus ":00", for example 8 becomes "8:00". The idle
    // start and end click listeners rebuild the same string from deviceConfigHolder to preselect
    // the wheel.
    idleStartTimeText.setText (
      d.idleAlertStart
        + ":00");
    idleEndTimeText.setText (
      d.idleAlertEnd
        + ":00");
    String[] sleepcondition = getResources ().getStringArray (
      R.array.string_sleep_sensitivity);
    int sleepSensitivity = d.sleepSense;
    // sleepSense indexes the resource array directly, so it has to lie within that array's bounds.
    String strSleepcodition = sleepcondition[sleepSensitivity];
    sleepSensitivityText.setText (strSleepcodition);
    String[] stepcondition = getResources ().getStringArray (
      R.array.string_step_sensitivity);

    // A step sensitivity outside 0 to 2 is reset to 0. The reset is written back into the shared
    // deviceCfg itself, not only into the displayed text.
    if (d.stepSense > 2
      || d.stepSense < 0) {
      d.stepSense = 0;
    }
    String strStepCondition = stepcondition[d.stepSense];
    stepSensitivityText.setText (strStepCondition);
    // The VOC and alcohol rows are looked up on every refresh and shown only when the sensors
    // exist. Otherwise both rows are hidden, and their text fields and click listeners are never
    // set up, which is why the reset button checks the same condition before touching them.
    vocSampleRateRow = findViewById (R.id.menu_setting_detail_item_7);
    alcoholSensitivityRow = findViewById (R.id.menu_setting_detail_item_8);

    if (DisplayUtils.hasVocAndAlcoholSensors ()) {
      vocSampleRateRow.setVisibility (View.VISIBLE);
      alcoholSensitivityRow.setVisibility (View.VISIBLE);
      vocSampleRateText =
        (TextView) findViewById (R.id.menu_setting_detail_item_7_content);

      final String[] vocOptions =
        getResources ().getStringArray (R.array.string_voc_sample_rate);

      // Stored values outside 0 to 2, including the -1 that the confirm handler stores for the
      // last entry, display the last option. For example, with four options a stored -1 shows
      // index 3, and confirming index 3 stores -1 again.
      int sampleRateSelection = d.vocSense;

      if (sampleRateSelection < 0 || sampleRateSelection > 2) {
        sampleRateSelection = vocOptions.length - 1;
      }
      vocSampleRateText.setText (
        vocOptions[sampleRateSelection]);
      // setOnClickListener replaces any earlier listener, so re-running the refresh does not stack
      // click handlers on these rows.
      vocSampleRateText.setOnClickListener (new View.OnClickListener () {
        @Override
        public void onClick (final View v) {
          currentSettingItem = ItemNumVocSampleRateSensitivity;

          String[] strIapContent = getResources ().getStringArray (R.array.string_voc_sample_rate);
          LogUtil.logInfo (tag, "Voc Sample Rate is " + strIapContent.length);
          String lastsetValue = vocSampleRateText.getText ().toString ();
          setupWheel (wheelPopupView, R.id.wv_popupwindow, strIapContent, lastsetValue);
          wheelPopup.setOutsideTouchable (false);
          wheelPopup.showAtLocation (vocSampleRateText, Gravity.CENTER, 0, 0);
        }
      });
      alcoholSensitivityText =
          (TextView) findViewById (R.id.menu_setting_detail_item_8_content);

      // Declared final so the click listener below can capture the same array for its wheel.
      final String[] alcoholOptions =
          getResources ().getStringArray (R.array.string_alcohol_sensitivity);

      // Out-of-range alcohol sensitivity is clamped to the last option and written back into
      // deviceCfg. Unlike VOC, the bound here is the array length, and the confirm handler stores
      // the wheel index unchanged.
      if (d.alcoholSense < 0 || d.alcoholSense >= alcoholOptions.length) {
        d.alcoholSense = alcoholOptions.length - 1;
      }
      alcoholSensitivityText.setText (alcoholOptions[d.alcoholSense]);
      alcoholSensitivityText.setOnClickListener (new View.OnClickListener () {
        @Override
        public void onClick (final View v) {
          currentSettingItem = ItemNumAlcoholSensitivity;
          final String lastsetValue = alcoholSensitivityText.getText ().toString ();
          setupWheel (wheelPopupView, R.id.wv_popupwindow, alcoholOptions, lastsetValue);
          wheelPopup.setOutsideTouchable (false);
          wheelPopup.showAtLocation (alcoholSensitivityText, Gravity.CENTER, 0, 0);
        }
      });
    } else {
      vocSampleRateRow.setVisibility (View.GONE);
      alcoholSensitivityRow.setVisibility (View.GONE);
    }
    String[] mLanguageStrings = getResources ().getStringArray (R.array.language_name_list);
    int languageChoice = d.languageId;

    // Only ids 0, 1 and 2 set the text. Any other id leaves the row showing whatever it held
    // before.
    switch (languageChoice) {
      case 0:
        languageText.setText (mLanguageStrings[0]);
        break;

      case 1:
        languageText.setText (mLanguageStrings[1]);
        break;

      case 2:
        languageText.setText (mLanguageStrings[2]);
        break;

      default:
    }
  }

  @Override
  protected void initNavBar () {
    navBar = (NavigationBarView) findViewById (R.id.sys_navigation_bar);
  }
  /**
   * Receives the responses to both saveUserProfile and refetchUserProfile and tells them apart by
   * the URL prefix of the request.
   */
  ResponseListener networkCallback =
    new ResponseListener () {

    // Download responses are ignored by this screen.
    @Override
    public void onFileDownloadResponse (
        final ServerRequest requestContent,
        final Object contextData) {
    }

    // A failed request does nothing here. userProfileHolder keeps the edits already made, and the
    // views keep the values the user picked.
    @Override
    public void onNetworkFailed (
        final ServerRequest requestContent,
        final Object contextData) {
    }

    @Override
    public void onResponse (
        final ServerRequest requestContent,
        final String response) {
      LogUtil.logInfo (tag,
        "onResponse():" + requestContent);

      // Edit branch: parses the JSON body and checks its status_code string.
      if (requestContent.url.startsWith (
          ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
        LogUtil.logInfo (tag, "setuserResponse" + response);
        JSONObject setuserParseJSON = null;

        try {
          setuserParseJSON = new JSONObject (response);
          // getString throws JSONException when status_code is absent, which ends in the empty
          // catch the same way as a body that fails to parse.
          LogUtil.logInfo (tag, setuserParseJSON.getString (
              "status_code"));

          // Only a status_code of "200" installs userProfileHolder as the helper and calls
          // refetchUserProfile for this listener. Other codes, and bodies that fail to parse (the
          // JSONException is swallowed), leave the helper as it was.
          if (setuserParseJSON.getString ("status_code").equals ("200")) {
            DeviceState.getInstance ().setHelper (userProfileHolder);
            // Passing this same listener routes the fetch response back into the get branch below.
            refetchUserProfile (networkCallback);
          }

        } catch (JSONException e) {}

      } else if (requestContent.url.startsWith (
          ClingNetWorkService.mServerBaseUrl + "user/profile/get?")) {

        // Get branch: the response body is only logged. When the BLE service is bound,
        // setDeviceCfgCtx(false) and then setupDeviceDirectly are called in that order. Without
        // the service, only the views are refreshed.
        if (communicatorService != null) {
          LogUtil.logInfo (tag,
            "getuserprofile result is " + response.toString ());

          communicatorService.setDeviceCfgCtx (false);
          communicatorService.setupDeviceDirectly ();
        }
        // runOnUiThread posts the refresh when this callback runs on another thread, because the
        // views may be changed only on the UI thread.
        runOnUiThread (new Runnable () {
          @Override
          public void run () {
            refreshSettingViews ();
          }
        });

      } else {
        // Responses to any other URL are logged and otherwise dropped.
        LogUtil.logInfo (tag, "getuserResponse" + response);
      }
    }

    // Returns false without reading the map.
    @Override
    public boolean onResponse (
        final ServerRequest requestContent,
        final HashMap response) {
      return false;
    }

    // Returns false without reading the raw HTTP response.
    @Override
    public boolean onSimpleResponse (
        final ServerRequest requestContent,
        final HttpResponse response) {
      return false;
    }
  };

  @Override
  protected void handleBackKey () {
    super.handleBackKey ();
  }

  /**
   * These hooks are left empty. The screen is filled once in onCreate and again after each profile
   * fetch response.
   */
  @Override
  protected void onServiceReady () {}

  @Override
  protected void onNetworkReady () {}

  @Override
  protected void onIdle () {}

  @Override
  protected void setActivityContentLayout () {
    // Layout that holds every row id looked up in onCreate and refreshSettingViews.
    setContentView (R.layout.cling_activity_setting_device_setting);
  }

  @Override
  protected void onCreate (final Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);
    needsNetwork = true;
    navBar.setNavTitle (R.string.cling_sys_nav_title_text_device_setting);

    LogUtil.enableTag (tag);
    // Screen density converts the popups' dp sizes to pixels. For example, a density of 2.0 gives
    // a wheel popup 600 px tall and 500 px wide.
    DisplayMetrics displayMetrics = new DisplayMetrics ();
    getWindowManager ().getDefaultDisplay ().getMetrics (
      displayMetrics);

    final float density = displayMetrics.density;
    LogUtil.logInfo (tag, "Density is " + density);
    flipWristSwitch = (Switch) findViewById (R.id.menu_setting_detail_item_1_switch);
    secondarySwitch = (Switch) findViewById (R.id.menu_setting_detail_item_4_switch);
    holdIntervalText = (TextView) findViewById (R.id.menu_setting_detail_item_hold_interval);
    tapEnableSwitch = (Switch) findViewById (R.id.menu_setting_detail_item_2_switch);
    screenOffNormalText = (TextView) findViewById (
        R.id.menu_setting_detail_item_autooff_normal);
    screenOffHeartRateText = (TextView) findViewById (
        R.id.menu_setting_detail_item_autooff_heartmeasure);
    navShakeWristSwitch = (Switch) findViewById (R.id.menu_setting_detail_item_5_switch);
    thirdSwitch = (Switch) findViewById (R.id.menu_setting_detail_item_3_switch);
    heartMeasureDayText = (TextView) findViewById (
        R.id.menu_setting_detail_item_HRInterval_day);
    heartMeasureNightText = (TextView) findViewById (
        R.id.menu_setting_detail_item_HRInterval_night);
    skinMeasureDayText = (TextView) findViewById (
        R.id.menu_setting_detail_item_SkinTempInterval_day);
    skinMeasureNightText = (TextView) findViewById (
        R.id.menu_setting_detail_item_SkinTempInterval_night);
    idleAlertSwitch = (Switch) findViewById (R.id.menu_setting_detail_item_6_switch);
    idleAlertIntervalText = (TextView) findViewById (
        R.id.menu_setting_detail_item_InactiveReminder_interval);
    idleStartTimeText = (TextView) findViewById (R.id.menu_setting_detail_item_inactive_start);
    idleEndTimeText = (TextView) findViewById (R.id.menu_setting_detail_item_inactive_end);
    sleepSensitivityText = (TextView) findViewById (R.id.menu_setting_detail_item_6_content);
    stepSensitivityText = (TextView) findViewById (R.id.menu_setting_detail_item_9_content);
    languageLayout = (RelativeLayout) findViewById (R.id.menu_setting_detail_item_language);
    languageText = (TextView) findViewById (R.id.menu_setting_detail_item_language_content);

    // Only the visibility depends on this check. The language row's click listener is attached
    // either way.
    if (DisplayUtils.supportsDeviceLanguage ()) {
      languageLayout.setVisibility (View.VISIBLE);

    } else {
      languageLayout.setVisibility (View.GONE);
    }
    // The view under this id opens the reset confirmation popup when tapped.
    languageHintText = (TextView) findViewById (R.id.menu_setting_detail_reset);
    // Must run before the listeners below are attached. Otherwise every switch whose state it
    // changes would fire a save during startup.
    refreshSettingViews ();
    layoutInflater = (LayoutInflater) getSystemService (
        Context.LAYOUT_INFLATER_SERVICE);
    wheelPopupView = layoutInflater.inflate (
      R.layout.window_wheel_popup,
      null);
    resetPopupView = layoutInflater.inflate (
      R.layout.popup_reset_items,
      null);
    // The fourth argument makes the popup focusable. Its WRAP_CONTENT size is replaced right after
    // by a fixed 300 by 250 dp, truncated to whole pixels.
    wheelPopup = new PopupWindow (wheelPopupView,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT, true);
    wheelPopup.setHeight ((int) (300 * density));
    wheelPopup.setWidth ((int) (250 * density));
    // Each switch listener reads its own switch's isChecked, stores 1 or 0 in the matching
    // deviceCfg field and saves at once. No wheel is involved.
    flipWristSwitch.setOnCheckedChangeListener (
      new CompoundButton.OnCheckedChangeListener () {

      @Override
      public void onCheckedChanged (final CompoundButton buttonView,
          final boolean isChecked) {

        if (flipWristSwitch.isChecked ()) {
          userProfileHolder.deviceCfg.actFlip = 1;

        } else {
          userProfileHolder.deviceCfg.actFlip = 0;
        }
        saveUserProfile ();
      }
    });
    secondarySwitch.setOnCheckedChangeListener (
      new CompoundButton.OnCheckedChangeListener () {

      @Override
      public void onCheckedChanged (final CompoundButton buttonView,
          final boolean isChecked) {

        if (secondarySwitch.isChecked ()) {
          userProfileHolder.deviceCfg.actHold = 1;

        } else {
          userProfileHolder.deviceCfg.actHold = 0;
        }
        saveUserProfile ();
      }
    });
    // Each value row records its item code, loads its resource array into the shared wheel with
    // the row's current text as the value to preselect, and shows the popup. The row only supplies
    // the window token. Gravity.CENTER with zero offsets centres the popup in the window.
    holdIntervalText.setOnClickListener (
      new View.OnClickListener () {

      @Override
      public void onClick (final View view) {
        currentSettingItem = ItemNumHoldInterval;

        String[] str = getResources ().getStringArray (R.array.string_device_hold_interval);
        LogUtil.logInfo (tag, "Length is " + str.length);
        String lastsetValue = holdIntervalText.getText ().toString ();
        setupWheel (wheelPopupView, R.id.wv_popupwindow, str, lastsetValue);
        wheelPopup.setOutsideTouchable (false);
        wheelPopup.showAtLocation (
          holdIntervalText,
          Gravity.CENTER,
          0,
          0);
      }
    });
    tapEnableSwitch.setOnCheckedChangeListener (
      new CompoundButton.OnCheckedChangeListener () {

      @Override
      public void onCheckedChanged (final CompoundButton buttonView,
          final boolean isChecked) {

        if (tapEnableSwitch.isChecked ()) {
          userProfileHolder.deviceCfg.actTap = 1;

        } else {
          userProfileHolder.deviceCfg.actTap = 0;
        }
        LogUtil.logInfo (tag,
          "bActTapEn is " + userProfileHolder.deviceCfg.actTap);
        saveUserProfile ();
      }
    });
    screenOffNormalText.setOnClickListener (
      new View.OnClickListener () {

      @Override
      public void onClick (final View view) {
        currentSettingItem = ItemNumNormalAutoOffTime;

        String[] str = getResources ().getStringArray (R.array.string_device_normal_interval);
        LogUtil.logInfo (tag, "Length is " + str.length);
        String lastsetValue = screenOffNormalText.getText ().toString ();
        setupWheel (wheelPopupView, R.id.wv_popupwindow, str, lastsetValue);
        wheelPopup.setOutsideTouchable (false);
        wheelPopup.showAtLocation (
          screenOffNormalText,
          Gravity.CENTER,
          0,
          0);
      }
    });
    screenOffHeartRateText.setOnClickListener (
      new View.OnClickListener () {

      @Override
      public void onClick (final View view) {
        currentSettingItem = ItemNumHRAutoOffTime;

        String[] hrstr = getResources ().getStringArray (R.array.string_device_hr_off_interval);
        LogUtil.logInfo (tag, "HeartRateLength is " + hrstr.length);
        String lastsetValue = screenOffHeartRateText.getText ().toString ();
        setupWheel (wheelPopupView, R.id.wv_popupwindow, hrstr, lastsetValue);
        wheelPopup.setOutsideTouchable (false);
        wheelPopup.showAtLocation (
          screenOffHeartRateText,
          Gravity.CENTER,
          0,
          0);
      }
    });
    navShakeWristSwitch.setOnCheckedChangeListener (
      new CompoundButton.OnCheckedChangeListener () {

      @Override
      public void onCheckedChanged (final CompoundButton buttonView,
          final boolean isChecked) {

        if (navShakeWristSwitch.isChecked ()) {
          userProfileHolder.deviceCfg.navShake = 1;

        } else {
          userProfileHolder.deviceCfg.navShake = 0;
        }
        LogUtil.logInfo (tag,
          "bNavShakeWrist is " + userProfileHolder.deviceCfg.navShake);
        saveUserProfile ();
      }
    });
    thirdSwitch.setOnCheckedChangeListener (
      new CompoundButton.OnCheckedChangeListener () {

      @Override
      public void onCheckedChanged (final CompoundButton buttonView,
          final boolean isChecked) {

        if (thirdSwitch.isChecked ()) {
          userProfileHolder.deviceCfg.navTap = 1;

        } else {
          userProfileHolder.deviceCfg.navTap = 0;
        }
        saveUserProfile ();
      }
    });
    heartMeasureDayText.setOnClickListener (
      new View.OnClickListener () {

      @Override
      public void onClick (final View view) {
        currentSettingItem = ItemNumHeartMeasureIntervalDay;

        String[] strHeartDay = getResources ().getStringArray (R.array.string_device_day_interval);
        LogUtil.logInfo (tag, "HeartMeasureDayLength is " + strHeartDay.length);
        String lastsetValue = heartMeasureDayText.getText ().toString ();
        setupWheel (wheelPopupView, R.id.wv_popupwindow, strHeartDay, lastsetValue);
        wheelPopup.setOutsideTouchable (false);
        wheelPopup.showAtLocation (
          heartMeasureDayText,
          Gravity.CENTER,
          0,
          0);
      }
    });
    heartMeasureNightText.setOnClickListener (
      new View.OnClickListener () {

      @Override
      public void onClick (final View view) {
        currentSettingItem = ItemNumHeartMeasureIntervalNight;

        String[] strHeartNight = getResources ().getStringArray (R.array.string_device_night_interval);
        LogUtil.logInfo (tag, "HeartMeasureNightLength is " + strHeartNight.length);
        String lastsetValue = heartMeasureNightText.getText ().toString ();
        setupWheel (wheelPopupView, R.id.wv_popupwindow, strHeartNight, lastsetValue);
        wheelPopup.setOutsideTouchable (false);
        wheelPopup.showAtLocation (
          heartMeasureNightText,
          Gravity.CENTER,
          0,
          0);
      }
    });
    skinMeasureDayText.setOnClickListener (
      new View.OnClickListener () {

      @Override
      public void onClick (final View view) {
        currentSettingItem = ItemNumSkinMeasureIntervalDay;

        String[] strSkinTemDay = getResources ().getStringArray (R.array.string_device_skin_day_interval);
        LogUtil.logInfo (tag, "SkinMeasureDayLength is " + strSkinTemDay.length);
        String lastsetValue = skinMeasureDayText.getText ().toString ();
        setupWheel (wheelPopupView, R.id.wv_popupwindow, strSkinTemDay, lastsetValue);
        wheelPopup.setOutsideTouchable (false);
        wheelPopup.showAtLocation (
          skinMeasureDayText,
          Gravity.CENTER,
          0,
          0);
      }
    });
    skinMeasureNightText.setOnClickListener (
      new View.OnClickListener () {

      @Override
      public void onClick (final View view) {
        currentSettingItem = ItemNumSkinMeasureIntervalNight;

        String[] strSkinTemNight = getResources ().getStringArray (R.array.string_device_Night_interval);
        LogUtil.logInfo (tag, "SkinMeasureNightLength is " + strSkinTemNight.length);
        String lastsetValue = skinMeasureNightText.getText ().toString ();
        setupWheel (wheelPopupView, R.id.wv_popupwindow, strSkinTemNight, lastsetValue);
        wheelPopup.setOutsideTouchable (false);
        wheelPopup.showAtLocation (
          skinMeasureNightText,
          Gravity.CENTER,
          0,
          0);
      }
    });
    // Saves first and then updates the look of the three dependent rows. This listener is the only
    // place they are enabled again and given the default background.
    idleAlertSwitch.setOnCheckedChangeListener (
      new CompoundButton.OnCheckedChangeListener () {

      @Override
      public void onCheckedChanged (final CompoundButton buttonView,
          final boolean isChecked) {

        if (idleAlertSwitch.isChecked ()) {
          userProfileHolder.deviceCfg.idleAlertEnabled = 1;

        } else {
          userProfileHolder.deviceCfg.idleAlertEnabled = 0;
        }
        saveUserProfile ();
        LogUtil.logInfo (tag,
          "bIdleAlertEn is " + userProfileHolder.deviceCfg.idleAlertEnabled);

        // The disabled rows stop taking clicks, so their wheels cannot open while the alert is
        // off.
        if (!idleAlertSwitch.isChecked ()) {
          idleAlertIntervalText.setTextColor (
            getResources ().getColor (R.color.gray_color_alpha30));
          idleStartTimeText.setTextColor (
            getResources ().getColor (R.color.gray_color_alpha30));
          idleEndTimeText.setTextColor (
            getResources ().getColor (R.color.gray_color_alpha30));

          idleAlertIntervalText.setEnabled (false);
          idleAlertIntervalText.setBackground (
            getResources ().getDrawable (R.drawable.picture_rila_ite_void));

          idleStartTimeText.setEnabled (false);
          idleStartTimeText.setBackground (
            getResources ().getDrawable (R.drawable.picture_rila_ite_void));

          idleEndTimeText.setEnabled (false);
          idleEndTimeText.setBackground (
            getResources ().getDrawable (R.drawable.picture_rila_ite_void));

        } else {
          idleAlertIntervalText.setTextColor (
            getResources ().getColor (R.color.gray_color_alpha100));
          idleStartTimeText.setTextColor (
            getResources ().getColor (R.color.gray_color_alpha100));
          idleEndTimeText.setTextColor (
            getResources ().getColor (R.color.gray_color_alpha100));

          idleAlertIntervalText.setEnabled (true);
          idleAlertIntervalText.setBackground (
            getResources ().getDrawable (R.drawable.picture_rila_ite_default));

          idleStartTimeText.setEnabled (true);
          idleStartTimeText.setBackground (
            getResources ().getDrawable (R.drawable.picture_rila_ite_default));

          idleEndTimeText.setEnabled (true);
          idleEndTimeText.setBackground (
            getResources ().getDrawable (R.drawable.picture_rila_ite_default));
        }
      }
    });
    idleAlertIntervalText.setOnClickListener (
      new View.OnClickListener () {

      @Override
      public void onClick (final View view) {
        currentSettingItem = ItemNumLongtimeSitInterval;

        String[] str = getResources ().getStringArray (R.array.string_device_Alert_interval);
        LogUtil.logInfo (tag, "InactiveLength  is " + str.length);
        String lastsetValue = idleAlertIntervalText.getText ().toString ();
        setupWheel (wheelPopupView, R.id.wv_popupwindow, str, lastsetValue);
        wheelPopup.setOutsideTouchable (false);
        wheelPopup.showAtLocation (
          idleAlertIntervalText,
          Gravity.CENTER,
          0,
          0);
      }
    });
    idleStartTimeText.setOnClickListener (
      new View.OnClickListener () {

      @Override
      public void onClick (final View view) {
        // The preselected value is built from deviceConfigHolder's hour plus ":00", not from the
        // row text. A hour of 8 looks for the entry "8:00".
        currentSettingItem = ItemNumLongtimeSitStart;

        final String[] strIdleStartTime =
          getResources ().getStringArray (R.array.string_device_idle_start_time);
        LogUtil.logInfo (tag, "IdleStarttimeLength is " + strIdleStartTime.length);
        final String lastsetValue = deviceConfigHolder.deviceCfg.idleAlertStart + ":00";
        setupWheel (wheelPopupView, R.id.wv_popupwindow, strIdleStartTime, lastsetValue);
        wheelPopup.setOutsideTouchable (false);
        wheelPopup.showAtLocation (
          idleStartTimeText,
          Gravity.CENTER,
          0,
          0);
      }
    });
    idleEndTimeText.setOnClickListener (
      new View.OnClickListener () {

      @Override
      public void onClick (final View view) {
        // Same as the start row, using the stored end hour. 20 looks for "20:00".
        currentSettingItem = ItemNumLongtimeSitEnd;

        final String[] strIdleEndTime =
          getResources ().getStringArray (R.array.string_device_idle_end_time);
        LogUtil.logInfo (tag, "IdleEndtimeLength is " + strIdleEndTime.length);
        final String lastsetValue = deviceConfigHolder.deviceCfg.idleAlertEnd + ":00";
        setupWheel (wheelPopupView, R.id.wv_popupwindow, strIdleEndTime, lastsetValue);
        wheelPopup.setOutsideTouchable (false);
        wheelPopup.showAtLocation (
          idleEndTimeText,
          Gravity.CENTER,
          0,
          0);
      }
    });
    sleepSensitivityText.setOnClickListener (
      new View.OnClickListener () {

      @Override
      public void onClick (final View view) {
        currentSettingItem = ItemNumSleepDetectSensitivity;

        // The logging reads entries 0 to 2, so this array needs at least three entries.
        String[] sleepSenStrings = getResources ().getStringArray (R.array.string_sleep_sensitivity);
        LogUtil.logInfo (tag, "SleepsensitivityLength is " + sleepSenStrings.length);
        LogUtil.logInfo (tag, "ItemList[0] is " + sleepSenStrings[0]);
        LogUtil.logInfo (tag, "ItemList[1] is " + sleepSenStrings[1]);
        LogUtil.logInfo (tag, "ItemList[2] is " + sleepSenStrings[2]);
        final String lastsetValue = sleepSensitivityText.getText ().toString ();
        setupWheel (wheelPopupView, R.id.wv_popupwindow, sleepSenStrings, lastsetValue);
        wheelPopup.setOutsideTouchable (false);
        wheelPopup.showAtLocation (sleepSensitivityText, Gravity.CENTER, 0, 0);
      }
    });
    stepSensitivityText.setOnClickListener (
      new View.OnClickListener () {

      @Override
      public void onClick (final View view) {
        currentSettingItem = ItemNumStepDetectSensitivity;

        // Same requirement here: the step sensitivity array needs at least three entries for these
        // log lines.
        String[] stepSenStrings = getResources ().getStringArray (R.array.string_step_sensitivity);
        LogUtil.logInfo (tag, "StepsensitivityLength is " + stepSenStrings.length);
        LogUtil.logInfo (tag, "ItemList[0] is " + stepSenStrings[0]);
        LogUtil.logInfo (tag, "ItemList[1] is " + stepSenStrings[1]);
        LogUtil.logInfo (tag, "ItemList[2] is " + stepSenStrings[2]);
        String lastsetValue = stepSensitivityText.getText ().toString ();
        setupWheel (wheelPopupView, R.id.wv_popupwindow, stepSenStrings, lastsetValue);
        wheelPopup.setOutsideTouchable (false);
        wheelPopup.showAtLocation (stepSensitivityText, Gravity.CENTER, 0, 0);
      }
    });
    languageText.setOnClickListener (
      new View.OnClickListener () {

      @Override
      public void onClick (final View view) {
        currentSettingItem = ItemNumDeviceLanguage;

        // The wheel shows language names. The confirm handler maps the chosen name back to a
        // language code.
        String[] aString = getResources ().getStringArray (R.array.language_name_list);
        String lastsetValue = languageText.getText ().toString ();
        setupWheel (wheelPopupView, R.id.wv_popupwindow, aString, lastsetValue);
        wheelPopup.setOutsideTouchable (false);
        wheelPopup.showAtLocation (languageText, Gravity.CENTER, 0, 0);
      }
    });
    languageHintText.setOnClickListener (
      new View.OnClickListener () {

      @Override
      public void onClick (final View view) {
        // A new PopupWindow is built on every tap around the same resetPopupView and sized 300 by
        // 250 dp. holdIntervalText serves only as the anchor that supplies the window.
        resetPopup = new PopupWindow (resetPopupView,
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT, true);
        resetPopup.setHeight ((int) (300 * density));
        resetPopup.setWidth ((int) (250 * density));
        resetPopup.setOutsideTouchable (false);
        resetPopup.showAtLocation (
          holdIntervalText,
          Gravity.CENTER, 0, 0);
      }
    });
    // Cancel closes the wheel without touching deviceCfg. currentSettingItem keeps its value until
    // another row is tapped.
    wheelCancelButton = (Button) wheelPopupView.findViewById (R.id.wp_cancel);
    wheelCancelButton.setOnClickListener (
      new View.OnClickListener () {

      @Override
      public void onClick (final View view) {

        if (wheelPopup.isShowing ()) {
          wheelPopup.dismiss ();
        }
      }
    });
    wheelConfirmButton = (Button) wheelPopupView.findViewById (R.id.wp_ok);
    wheelConfirmButton.setOnClickListener (
      new View.OnClickListener () {

      @Override
      public void onClick (final View view) {

        // Nothing is applied unless the popup is showing. Each case copies the wheel text into the
        // row, converts it into the deviceCfg field and saves. The popup is closed after the
        // switch whatever the case.
        if (wheelPopup.isShowing ()) {

          switch (currentSettingItem) {

            case ItemNumHoldInterval: {
              String sHoldInterval = wheelView.getCurrentItemValue ();
              holdIntervalText.setText (wheelView.getCurrentItemValue ());
              // The number is recovered by cutting off the unit and the space before it. For
              // example, an entry of two digits, a space and a three-character unit has length 6,
              // and substring(0, 6 - 3 - 1) keeps the two digits for parseInt.
              int holdValueLength = sHoldInterval.length ();
              LogUtil.logInfo (tag, "CurrentValue.length is " + holdValueLength);
              int sReserveLength = getString (R.string.string_sec).length ();
              String sGetInterval = sHoldInterval.substring (0, holdValueLength - sReserveLength
                                                                - 1);
              userProfileHolder.deviceCfg.actHoldInterval =
                Integer.parseInt (sGetInterval);
              LogUtil.logInfo (tag, "nActHoldInterval is " + userProfileHolder.deviceCfg
                .actHoldInterval);
              saveUserProfile ();
            }
            break;

            case ItemNumNormalAutoOffTime: {
              String sOffNormalTime = wheelView.getCurrentItemValue ();
              screenOffNormalText.setText (wheelView.getCurrentItemValue ());
              int offNormalValueLength = sOffNormalTime.length ();
              LogUtil.logInfo (tag, "CurrentValue.length is " + offNormalValueLength);
              // Same stripping as the hold interval: the entry length minus the seconds unit
              // length minus one for the space.
              int sReserveLength = getString (R.string.string_sec).length ();
              String sGetOffNormalTime = sOffNormalTime.substring (0, offNormalValueLength
                                                                      - sReserveLength - 1);
              userProfileHolder.deviceCfg.offNormal =
                Integer.parseInt (sGetOffNormalTime);
              LogUtil.logInfo (tag, "nScreenOffNormal is " + userProfileHolder.deviceCfg.offNormal);
              saveUserProfile ();
            }
            break;

            case ItemNumHRAutoOffTime: {
              String sOffHrTime = wheelView.getCurrentItemValue ();
              screenOffHeartRateText.setText (wheelView.getCurrentItemValue ());
              int offHRValueLength = sOffHrTime.length ();
              LogUtil.logInfo (tag, "CurrentValue.length is " + offHRValueLength);
              // Again number, space, seconds unit. parseInt throws if what remains is not a plain
              // integer.
              int sReserveLength = getString (R.string.string_sec).length ();
              String sGetOffHrTime = sOffHrTime.substring (0, offHRValueLength - sReserveLength
                                                              - 1);
              userProfileHolder.deviceCfg.offHr =
                Integer.parseInt (sGetOffHrTime);
              LogUtil.logInfo (tag, "nScreenOffHR is " + userProfileHolder.deviceCfg.offHr);
              saveUserProfile ();
            }
            break;

            case ItemNumHeartMeasureIntervalDay: {
              String sHRInterval = wheelView.getCurrentItemValue ();
              heartMeasureDayText.setText (wheelView.getCurrentItemValue ());
              int HRValueLength = sHRInterval.length ();
              LogUtil.logInfo (tag, "CurrentValue.length is " + HRValueLength);
              // Interval entries end in the string_colon unit instead of seconds, but are stripped
              // the same way.
              int sReserveLength = getString (R.string.string_colon).length ();
              String sGetHRInterval = sHRInterval.substring (0, HRValueLength - sReserveLength
                                                                - 1);
              userProfileHolder.deviceCfg.hrDayInterval =
                Integer.parseInt (sGetHRInterval);
              LogUtil.logInfo (tag, "hrDayInterval is " + userProfileHolder.deviceCfg
                .hrDayInterval);
              saveUserProfile ();
            }
            break;

            case ItemNumHeartMeasureIntervalNight: {
              String sHRInterval = wheelView.getCurrentItemValue ();
              heartMeasureNightText.setText (wheelView.getCurrentItemValue ());
              int HRValueLength = sHRInterval.length ();
              LogUtil.logInfo (tag, "CurrentValue.length is " + HRValueLength);
              int sReserveLength = getString (R.string.string_colon).length ();
              String sGetHRInterval = sHRInterval.substring (0, HRValueLength - sReserveLength
                                                                - 1);
              userProfileHolder.deviceCfg.hrNightInterval =
                Integer.parseInt (sGetHRInterval);
              LogUtil.logInfo (tag, "hrNightInterval is " + userProfileHolder.deviceCfg
                .hrNightInterval);
              saveUserProfile ();
            }
            break;

            case ItemNumSkinMeasureIntervalDay: {
              String sTempInterval = wheelView.getCurrentItemValue ();
              skinMeasureDayText.setText (wheelView.getCurrentItemValue ());
              int TempValueLength = sTempInterval.length ();
              LogUtil.logInfo (tag, "CurrentValue.length is " + TempValueLength);
              // Same number-space-unit stripping with string_colon, here for the skin temperature
              // day interval.
              int sReserveLength = getString (R.string.string_colon).length ();
              String sGetTempInterval = sTempInterval.substring (0, TempValueLength
                                                                    - sReserveLength - 1);
              userProfileHolder.deviceCfg.tempDayInterval =
                Integer.parseInt (sGetTempInterval);
              LogUtil.logInfo (tag, "tempDayInterval is " + userProfileHolder.deviceCfg
                .tempDayInterval);
              saveUserProfile ();
            }
            break;

            case ItemNumSkinMeasureIntervalNight: {
              String sTempInterval = wheelView.getCurrentItemValue ();
              skinMeasureNightText.setText (wheelView.getCurrentItemValue ());
              int TempValueLength = sTempInterval.length ();
              LogUtil.logInfo (tag, "CurrentValue.length is " + TempValueLength);
              int sReserveLength = getString (R.string.string_colon).length ();
              String sGetTempInterval = sTempInterval.substring (0, TempValueLength
                                                                    - sReserveLength - 1);
              userProfileHolder.deviceCfg.tempNightInterval =
                Integer.parseInt (sGetTempInterval);
              LogUtil.logInfo (tag, "tempNightInterval is " + userProfileHolder
                .deviceCfg.tempNightInterval);
              saveUserProfile ();
            }
            break;

            case ItemNumLongtimeSitInterval: {
              String sIdleInterval = wheelView.getCurrentItemValue ();
              idleAlertIntervalText.setText (wheelView.getCurrentItemValue ());
              int idleValueLength = sIdleInterval.length ();
              LogUtil.logInfo (tag, "CurrentValue.length is " + idleValueLength);
              // Idle interval entries share the string_colon unit, and the parsed value goes to
              // idleAlertInterval.
              int sReserveLength = getString (R.string.string_colon).length ();
              String sGetIdleInterval = sIdleInterval.substring (0, idleValueLength
                                                                    - sReserveLength - 1);
              userProfileHolder.deviceCfg.idleAlertInterval =
                Integer.parseInt (sGetIdleInterval);
              LogUtil.logInfo (tag, "idleAlertInterval is " + userProfileHolder.deviceCfg
                .idleAlertInterval);
              saveUserProfile ();
            }
            break;

            case ItemNumLongtimeSitStart: {
              String sListTimeStart = wheelView.getCurrentItemValue ();
              idleStartTimeText.setText (wheelView.getCurrentItemValue ());
              int idleValueLength = sListTimeStart.length ();
              LogUtil.logInfo (tag, "CurrentValue.length is " + idleValueLength);
              // strip the ":00" minutes suffix to get the hour
              int sReserveLength = ":00".length ();
              // For example, "20:00" has length 5, and substring(0, 5 - 3) gives "20", which is
              // stored as hour 20.
              String sGetInactiveInterval = sListTimeStart.substring (0, idleValueLength
                                                                         - sReserveLength);
              userProfileHolder.deviceCfg.idleAlertStart =
                Integer.parseInt (sGetInactiveInterval);
              LogUtil.logInfo (tag, "idleAlertHourStart is " + userProfileHolder
                .deviceCfg.idleAlertStart);
              saveUserProfile ();
            }
            break;

            case ItemNumLongtimeSitEnd: {
              String sListTimeEnd = wheelView.getCurrentItemValue ();
              idleEndTimeText.setText (wheelView.getCurrentItemValue ());
              int IdleTimeEndValueLength = sListTimeEnd.length ();
              LogUtil.logInfo (tag, "CurrentValue.length is " + IdleTimeEndValueLength);
              // Same hour parsing as the start time: "8:00" keeps "8".
              int sReserveLength = ":00".length ();
              String sGetIdleTimeEndInterval = sListTimeEnd.substring (0, IdleTimeEndValueLength
                                                                         - sReserveLength);
              userProfileHolder.deviceCfg.idleAlertEnd =
                Integer.parseInt (sGetIdleTimeEndInterval);
              LogUtil.logInfo (tag, "idleAlertHourEnd is " + userProfileHolder
                .deviceCfg.idleAlertEnd);
              saveUserProfile ();
            }
            break;

            case ItemNumSleepDetectSensitivity: {
              String sSleepDetectSen = wheelView.getCurrentItemValue ();
              sleepSensitivityText.setText (wheelView.getCurrentItemValue ());
              LogUtil.logInfo (tag, "CurrentValue is " + sSleepDetectSen);

              // Wheel index 0 or 2 is stored as is. Every other index, including any beyond 2, is
              // stored as 1.
              if (wheelView.getCurrentItem () == 0) {
                userProfileHolder.deviceCfg.sleepSense = 0;

              } else if (wheelView.getCurrentItem () == 2) {
                userProfileHolder.deviceCfg.sleepSense = 2;

              } else {
                userProfileHolder.deviceCfg.sleepSense = 1;
              }
              LogUtil.logInfo (tag, "nSleepSensitivity is " + userProfileHolder
                .deviceCfg.sleepSense);
              saveUserProfile ();
            }
            break;

            case ItemNumStepDetectSensitivity: {
              String sStepDetectSen = wheelView.getCurrentItemValue ();
              stepSensitivityText.setText (wheelView.getCurrentItemValue ());
              LogUtil.logInfo (tag, "CurrentValue is " + sStepDetectSen);
              // The wheel index is stored directly. refreshSettingViews resets any value outside 0
              // to 2 to 0 when it next displays it.
              userProfileHolder.deviceCfg.stepSense = wheelView.getCurrentItem ();

              LogUtil.logInfo (tag, "nSleepSensitivity is " + userProfileHolder
                .deviceCfg.stepSense);
              saveUserProfile ();
            }
            break;

            case ItemNumVocSampleRateSensitivity: {
              vocSampleRateText.setText (wheelView.getCurrentItemValue ());
              // The wheel index is stored as is, except that the last entry becomes -1, which
              // refreshSettingViews shows as the last option again.
              int sampleSelection = wheelView.getCurrentItem ();

              // the last entry of the list is stored as -1
              if (sampleSelection == wheelView.getAdapter ().getCount () - 1) {
                sampleSelection = -1;
              }
              userProfileHolder.deviceCfg.vocSense = sampleSelection;
              LogUtil.logInfo (tag, "voc sr is " + userProfileHolder.deviceCfg
                .vocSense);
              saveUserProfile ();
            }
            break;

            case ItemNumAlcoholSensitivity: {
              alcoholSensitivityText.setText (wheelView.getCurrentItemValue ());
              // Stored as the plain wheel index. The refresh clamps anything outside the array to
              // the last option.
              int sampleSelection = wheelView.getCurrentItem ();

              userProfileHolder.deviceCfg.alcoholSense = sampleSelection;
              LogUtil.logInfo (tag, "alcohol is " + userProfileHolder
                .deviceCfg.alcoholSense);
              saveUserProfile ();
            }
            break;

            case ItemNumDeviceLanguage: {
              String sLanguageType = wheelView.getCurrentItemValue ();
              languageText.setText (wheelView.getCurrentItemValue ());
              LogUtil.logInfo (tag, "CurrentValue is " + sLanguageType);
              final String[] language_array =
                  getResources ().getStringArray (R.array.language_name_list);
              // Starts at 2, which covers the third branch, the only one that does not set
              // languageNum itself.
              int languageNum = 2;

              if (sLanguageType.equals (language_array[0])) {
                userProfileHolder.deviceCfg.deviceLanguage = "en-us";
                languageNum = 0;

              } else if (sLanguageType.equals (language_array[1])) {
                userProfileHolder.deviceCfg.deviceLanguage = "zh-cn";
                languageNum = 1;

              } else {
                userProfileHolder.deviceCfg.deviceLanguage = "zh-tw";
              }

              // When the BLE service is missing or not connected, only a toast is shown. The row
              // text and deviceLanguage have already been changed in memory, but nothing is sent
              // to the device or the server.
              if (communicatorService != null
                && communicatorService.isBleConnected ()) {
                // updateLanguageType sets the number before setLanguageTypeDirectly is called. The
                // server save follows only after both.
                communicatorService.updateLanguageType (languageNum);
                communicatorService.setLanguageTypeDirectly ();
                saveUserProfile ();

              } else {
                Toast.makeText (
                  SettingDeviceSettingActivity.this,
                  R.string.ble_state_connect_first,
                  Toast.LENGTH_SHORT).show ();
              }
            }
            break;

            default:
              break;
          }
          // Runs for every item code, including the default case and the language case that shows
          // the toast.
          wheelPopup.dismiss ();
        }
      }
    });
    // Only dismisses. No deviceCfg field changes until the reset OK button is pressed.
    resetCancelButton = (Button) resetPopupView.findViewById (R.id.rp_cancel);
    resetCancelButton.setOnClickListener (
      new View.OnClickListener () {

      @Override
      public void onClick (final View view) {

        if (resetPopup.isShowing ()) {
          resetPopup.dismiss ();
        }
      }
    });
    resetDefaultsButton = (Button) resetPopupView.findViewById (R.id.rp_ok);
    resetDefaultsButton.setOnClickListener (
      new View.OnClickListener () {

      @Override
      public void onClick (final View view) {
        // Writes a fixed set of default values into both the views and
        // userProfileHolder.deviceCfg, then sends them in one final save. Each setChecked that
        // changes a switch's state also fires that switch's listener, which saves on its own, so
        // several requests can go out before the final one.
        flipWristSwitch.setChecked (false);
        userProfileHolder.deviceCfg.actFlip = 0;

        secondarySwitch.setChecked (true);
        userProfileHolder.deviceCfg.actHold = 1;

        holdIntervalText.setText ("1"
                                   + getString (R.string.string_sec));
        userProfileHolder.deviceCfg.actHoldInterval = 1;

        tapEnableSwitch.setChecked (false);
        userProfileHolder.deviceCfg.actTap = 0;

        screenOffNormalText.setText ("5"
                                      + getString (R.string.string_sec));
        userProfileHolder.deviceCfg.offNormal = 5;

        screenOffHeartRateText.setText ("25"
                                         + getString (R.string.string_sec));
        userProfileHolder.deviceCfg.offHr = 25;

        navShakeWristSwitch.setChecked (true);
        userProfileHolder.deviceCfg.navShake = 1;

        thirdSwitch.setChecked (false);
        userProfileHolder.deviceCfg.navTap = 0;

        heartMeasureDayText.setText ("5"
                                      + getString (R.string.string_colon));
        userProfileHolder.deviceCfg.hrDayInterval = 5;

        heartMeasureNightText.setText ("30"
                                        + getString (R.string.string_colon));
        userProfileHolder.deviceCfg.hrNightInterval = 30;

        skinMeasureDayText.setText ("15"
                                     + getString (R.string.string_colon));
        userProfileHolder.deviceCfg.tempDayInterval = 15;

        skinMeasureNightText.setText ("30"
                                       + getString (R.string.string_colon));
        userProfileHolder.deviceCfg.tempNightInterval = 30;

        // Unchecking runs the idle alert listener when the switch was on, which greys and disables
        // the three idle rows.
        idleAlertSwitch.setChecked (false);
        userProfileHolder.deviceCfg.idleAlertEnabled = 0;

        idleAlertIntervalText.setText ("30"
                                        + getString (R.string.string_colon));
        userProfileHolder.deviceCfg.idleAlertInterval = 30;

        idleStartTimeText.setText ("8:00");
        userProfileHolder.deviceCfg.idleAlertStart = 8;

        idleEndTimeText.setText ("20:00");
        userProfileHolder.deviceCfg.idleAlertEnd = 20;

        final String[] sSreString = getResources ().getStringArray (R.array.string_sleep_sensitivity);
        // Sleep sensitivity 1 and step sensitivity 0 index their resource arrays to set the
        // matching text.
        userProfileHolder.deviceCfg.sleepSense = 1;
        sleepSensitivityText.setText (sSreString[userProfileHolder.deviceCfg.sleepSense]);
        final String[] stepSreString = getResources ().getStringArray (R.array.string_step_sensitivity);
        userProfileHolder.deviceCfg.stepSense = 0;
        stepSensitivityText.setText (stepSreString[userProfileHolder.deviceCfg.stepSense]);

        // The VOC and alcohol text fields exist only when the sensors do, matching
        // refreshSettingViews, which assigns them only in that case.
        if (DisplayUtils.hasVocAndAlcoholSensors ()) {
          final String[] vocSrStrings = getResources ().getStringArray (R.array.string_voc_sample_rate);
          userProfileHolder.deviceCfg.vocSense = 0;
          vocSampleRateText.setText (vocSrStrings[userProfileHolder.deviceCfg.vocSense]);

          final String[] alcoholSrStrings = getResources ().getStringArray (R.array.string_alcohol_sensitivity);
          // Index 2 requires the alcohol array to have at least three entries.
          userProfileHolder.deviceCfg.alcoholSense = 2;
          alcoholSensitivityText.setText (alcoholSrStrings[userProfileHolder.deviceCfg.alcoholSense]);
        }
        // One save carries every reset field, because saveUserProfile sends the whole deviceCfg
        // map.
        saveUserProfile ();
        resetPopup.dismiss ();
      }
    });
  }

  @Override
  protected void onPause () {
    super.onPause ();
    // Paired with the bind in onResume, so the BLE service is held only while this screen is in
    // the foreground.
    this.unbindBleService ();
  }

  @Override
  protected void onResume () {
    super.onResume ();
    // Binding on each resume sets up communicatorService again after the unbind in onPause.
    this.bindBleService ();
  }
}
