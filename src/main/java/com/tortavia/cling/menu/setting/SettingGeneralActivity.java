/*
 * Lets the user edit general app preferences: the main-page background (dynamic or one static
 * image), the sync schedule (enable flag, start and end hour, duration), the timeout and the map
 * choice. onCreate snapshots the shared profile's AppConfig and works on a clone in `config`. The
 * switches, wheel dialogs and background picker write into that clone, and refreshUi redraws every
 * control from it. Saving posts the clone to the server. When the edit is acknowledged, the
 * profile is fetched again, the UI is refreshed and the screen exits. The background image index
 * and the map choice skip this flow and go straight to shared preferences.
 */
package com.tortavia.cling.menu.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingSwitchButton;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.WheelView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.cling.util.blur.BlurImageUtil;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;
import app.util2.ItemSourceImpl;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.model2.UserProfile;

import app.net.ResponseListener;
import app.net.ServerRequest;

public class SettingGeneralActivity extends ClingBleBaseActivity {
  private static final String TAG = "SettingGeneralActivity";
  /**
   * The live AppConfig taken from the shared profile. handleBackKey compares it against `config`
   * to detect unsaved edits.
   */
  private UserProfile.AppConfig originalConfig = null;
  /**
   * Clone of originalConfig that receives every edit and is the only source for saveSettings and
   * refreshUi.
   */
  private UserProfile.AppConfig config = null;
  /**
   * Which hour the open time dialog edits: 0 for start, 1 for end. timeClickListener sets it and
   * the confirm handler reads it.
   */
  private int selectedTimeIndex = 0;

  private ClingSwitchButton dynamicBgSwitch = null;
  private ClingSwitchButton  staticBgSwitch = null;
  private View timeoutRow = null;
  private TextView timeoutText = null;
  private TextView titleText = null;
  private RelativeLayout dynamicBgSection = null;
  private RelativeLayout scheduleSection = null;
  private RelativeLayout mapSection = null;
  private RelativeLayout timeoutSection = null;
  private ClingSwitchButton syncEnableSwitch = null;
  private TextView beginTimeText = null;
  private TextView endTimeText = null;
  private TextView durationText = null;
  private HorizontalScrollView scrollView = null;

  /**
   * Only a starting value; refreshUi overwrites it from config.dynamicBg before setupBgSelector
   * reads it.
   */
  private boolean staticBgSelected = ClingSharedPreferenceUtil.getInstance().isMainpageBlackBg();

  /**
   * One listener serves three switches, told apart by view id. The two background switches are
   * kept as opposites: dynamic on means static off and config.dynamicBg = 1, and static on gives
   * dynamicBg = 0.
   */
  private ClingSwitchButton.SwitchChangeListener switchChangeListener = new ClingSwitchButton.SwitchChangeListener() {
    @Override
    public void onSwitchChanged(ClingSwitchButton switchButton, boolean newState) {
      // The stored image index is written back unchanged. Only its check icon is shown or hidden
      // here, to match the static state.
      int index = ClingSharedPreferenceUtil.getInstance().getMianbgResidIndex();

      switch (switchButton.getId()) {
        case R.id.as_dynamic_bg_switcher:
          LogUtil.logInfo(TAG, "dynamicbg switch is in");
          staticBgSelected = !newState;

          staticBgSwitch.setSwitchState(staticBgSelected);
          setBgSelected(index, staticBgSelected);
          config.dynamicBg = newState ? 1 : 0;  

          ClingSharedPreferenceUtil.getInstance().setMianbgResidIndex(index);
          break;
        case R.id.as_static_bg_switcher:
          staticBgSelected = newState;
          dynamicBgSwitch.setSwitchState(!staticBgSelected);
          setBgSelected(index, staticBgSelected);

          config.dynamicBg = newState ? 0 : 1;  

          ClingSharedPreferenceUtil.getInstance().setMianbgResidIndex(index);

          break;
        // Only the flag and the look of the time fields change; the hours and duration in config
        // stay as they are.
        case R.id.as_general_sync_switch_button:

          config.sync.enabled = newState;

          updateSyncTextStyle();
          break;
        default:
      }

    }
  };

  @Override
  protected void setActivityContentLayout() { setContentView(R.layout.avt_activity_setting_general); }

  @Override
  protected void onServiceReady() {

  }

  @Override
  protected void onNetworkReady() {

  }

  /**
   * Handles both requests that saveSettings starts. An edit reply triggers a profile fetch. The
   * fetch reply dismisses the progress dialog, redraws from config and exits. A network failure
   * dismisses the progress and redraws but stays on the screen.
   */
  ResponseListener responseListener = new ResponseListener() {

    @Override
    public boolean onSimpleResponse(ServerRequest req, HttpResponse response) {
      return false;
    }

    @Override
    public boolean onResponse(ServerRequest req, HashMap map) {

      // Requests are told apart by URL prefix under the service base URL.
      if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
        LogUtil.logInfo(TAG, "onResponse user/profile/edit map is " + map.toString());

        requestProfile();
      } else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
        dismissProgressAsync();
        LogUtil.logInfo(TAG, "onResponse user/profile/get map is " + map.toString());
        // Replies may arrive off the main thread, so view work is posted with runOnUiThread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            refreshUi();
            cancelAndExit();
          }
        });

        showToast(R.string.A269_L_Alert_Sensor_Profile_Updated);
      }
      return false;
    }

    @Override
    public void onResponse(ServerRequest req, String content) {

    }

    @Override
    public void onFileDownloadResponse(ServerRequest req, Object file) {

    }

    @Override
    public void onNetworkFailed(ServerRequest req, Object content) {
      dismissProgressAsync();

      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          refreshUi();
        }
      });
      showToast(R.string.A269_L_Alert_Sensor_Profile_Fail_To_Update);
    }
  };

  /**
   * No request is sent while networkRequester is null, so the progress shown by saveSettings has
   * nothing to dismiss it in that case.
   */
  private void requestProfile() {
    if (networkRequester != null) {
      networkRequester.requestUserProfile(responseListener);
    }
  }

  /**
   * Opens a wheel dialog of 24 hour items for the start or end time, chosen by the id of the
   * clicked text. The hour is validated against the other end of the range before it is stored in
   * config.
   */
  private View.OnClickListener timeClickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(SettingGeneralActivity.this, AlertDialog.THEME_HOLO_LIGHT);
      View view = ((LayoutInflater) SettingGeneralActivity.this.getSystemService("layout_inflater")).inflate(R.layout.layout_wheel_with_text, null);
      final AlertDialog dialog = builder.create();

      TextView titleView = (TextView)view.findViewById(R.id.set_device_password_dialog_title_1);
      titleView.setText(getString(R.string.A205_L_Alert_Start_Time));

      // 确认按键
      TextView yesTextView = (TextView)view.findViewById(R.id.username_yes);
      // 取消按键
      TextView noTextView = (TextView)view.findViewById(R.id.username_no);
      final WheelView wheel = (WheelView) view.findViewById(R.id.wheel_with_text);
      String[] arrItem    = getResources().getStringArray(R.array.hours_24_a);
      String strLastValue = "";

      // Captured when the dialog opens; the confirm handler checks the new value against these
      // copies.
      final int beginHour = config.sync.beginHour;
      final int endHour = config.sync.endHour;

      switch (v.getId()) {
        case R.id.as_general_sync_begin_time_text:

          selectedTimeIndex = 0;
          // The preselected text comes from the profile held by DeviceState, not from config.
          strLastValue = formatTimeForIndex(selectedTimeIndex);
          setupWheel(wheel, arrItem, strLastValue);
          break;
        case R.id.as_general_sync_end_time_text:

          selectedTimeIndex = 1;
          strLastValue = formatTimeForIndex(selectedTimeIndex);
          setupWheel(wheel, arrItem, strLastValue);
          break;
      }

      yesTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String wheelValue = wheel.getCurrentItemValue();

          // Takes the digits before the colon, so "7:00" gives 7. The text must contain a colon,
          // or substring gets -1 as its end.
          int nNewTime = Integer.parseInt(wheelValue.substring(0, wheelValue.indexOf(":")));

          LogUtil.logInfo(TAG, "nNewTime is " + nNewTime);

          if (nNewTime > 23 || nNewTime < 0) {
            Toast.makeText(SettingGeneralActivity.this, R.string.A267_L_Alert_Settings_Time_Out_Of_Range, Toast.LENGTH_SHORT).show();
          }

          switch (selectedTimeIndex) {
            case 0:

              // With begin 22 and end 6 the range wraps: 6 + 24 - 22 = 8, which passes. Picking
              // the same hour as the end gives a delta of 0, which is rejected.
              if (!isValidTimeRange(nNewTime, endHour)) {
                Toast.makeText(SettingGeneralActivity.this, R.string.A268_L_Alert_Settings_Time_For_Wrong, Toast.LENGTH_SHORT).show();
              }
              else {
                config.sync.beginHour = nNewTime;

                refreshUi();
              }
              break;
            case 1:

              if (!isValidTimeRange(beginHour, nNewTime)) {
                Toast.makeText(SettingGeneralActivity.this, R.string.A268_L_Alert_Settings_Time_For_Wrong, Toast.LENGTH_SHORT).show();
              }
              else {
                config.sync.endHour = nNewTime;

                refreshUi();
              }
              break;
          }
          // The dialog closes whether or not the value was accepted. A rejected value shows only a
          // toast.
          dialog.dismiss();
        }
      });
      noTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
        }
      });
      dialog.setView(view, 0, 0, 0, 0);
      dialog.setCancelable(false);
      dialog.show();
    }
  };

  /**
   * Opens a wheel of durations in hours and stores the choice in config.sync.spDuration as
   * seconds.
   */
  private View.OnClickListener durationClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      AlertDialog.Builder builder = new AlertDialog.Builder(SettingGeneralActivity.this, AlertDialog.THEME_HOLO_LIGHT);
      View view = ((LayoutInflater) SettingGeneralActivity.this.getSystemService("layout_inflater")).inflate(R.layout.layout_wheel_with_text, null);
      final AlertDialog dialog = builder.create();

      TextView titleView = (TextView)view.findViewById(R.id.set_device_password_dialog_title_1);
      titleView.setText(getString(R.string.A205_L_Alert_Sync_Duration));

      TextView yesTextView = (TextView)view.findViewById(R.id.username_yes);

      TextView noTextView = (TextView)view.findViewById(R.id.username_no);
      final WheelView wheel = (WheelView) view.findViewById(R.id.wheel_with_text);
      String[] arrItem = getResources().getStringArray(R.array.hours_list_b);

      // Seconds to whole hours, e.g. 7200 / 60 / 60 = 2. A value under 3600 becomes 0.
      int nTime = config.sync.spDuration / 60 / 60;

      LogUtil.logInfo(TAG, "nTime is " + nTime);

      String strLastValue;

      // Builds text such as "2 " plus the plural hour string to preselect the matching wheel
      // entry. If nothing matches, setupWheel falls back to index 0.
      if (nTime == 1) {
        strLastValue = String.format(Locale.US, "%d %s", new Object[] { Integer.valueOf(nTime), getString(R.string.A897_L_Alert_Feed_Tab_Hour) });
      } else {
        strLastValue = String.format(Locale.US, "%d %s", new Object[] { Integer.valueOf(nTime), getString(R.string.A902_L_Alert_Feed_Tab_Hours) });
      }

      setupWheel(wheel, arrItem, strLastValue);

      yesTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Parses the number before the first space of the item, e.g. "3 ..." gives 3, stored as
          // 3 * 3600 = 10800 seconds.
          int nTime = Integer.parseInt(wheel.getCurrentItemValue().split(" ")[0]);

          config.sync.spDuration = nTime * 60 * 60;

          refreshUi();
          dialog.dismiss();
        }
      });
      noTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
        }
      });

      dialog.setView(view, 0, 0, 0, 0);
      dialog.setCancelable(false);

      dialog.show();
    }
  };

  /**
   * Image resources for the static background choices, one picker item each.
   */
  private final int[] bgColors = BlurImageUtil.getResourceIds();

  /**
   * Runs parallel to bgColors: true only at the index last tapped in bgClickListener.
   */
  private boolean[] bgSelectedFlags = new boolean[bgColors.length];

  /**
   * Fills the picker row with one fixed-width item per background resource. Each item's position
   * is kept in its tag so clicks can find their index. The stored choice is marked only when
   * static mode is active.
   */
  private void setupBgSelector() {
    RelativeLayout bgLayout = (RelativeLayout) findViewById(R.id.as_general_dynamic_item_holder);

    bgLayout.setEnabled(staticBgSelected);

    int itemWidth = DisplayUtils.dp2px(44.0F);

    for (int i = 0; i < bgColors.length; i++) {
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(itemWidth, -2);
      // Items are placed by left margin, not by a linear layout: item i starts at i * (44dp +
      // 5dp), so item 2 sits at 98dp.
      lp.leftMargin = (i * (itemWidth + DisplayUtils.dp2px(5.0F)));

      SettingGeneralSelectBgView selected = new SettingGeneralSelectBgView(this, null);

      selected.setBg(bgColors[i]);
      selected.setLayoutParams(lp);
      selected.setTag(Integer.valueOf(i));
      selected.setOnClickListener(bgClickListener);

      bgLayout.addView(selected);
    }

    if (staticBgSelected) {
      int index = ClingSharedPreferenceUtil.getInstance().getMianbgResidIndex();
      setBgSelected(index, true);
    }
  }

  /**
   * Works only in static mode. It marks the tapped item and clears all others, then writes the
   * index to preferences at once, without waiting for Save.
   */
  private View.OnClickListener bgClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (!staticBgSelected) {
        return;
      }

      // The tag set in setupBgSelector gives the item's position, which also matches its child
      // index in the row.
      int clickedIndex = ((Integer) view.getTag()).intValue();

      ViewGroup layout = (RelativeLayout) SettingGeneralActivity.this.findViewById(R.id.as_general_dynamic_item_holder);

      for (int i = 0; i < layout.getChildCount(); i++) {
        SettingGeneralSelectBgView child = (SettingGeneralSelectBgView) layout.getChildAt(i);
        if (i != clickedIndex) {
          bgSelectedFlags[i] = false;
          child.setSelectedIconVisible(false);
        } else {
          bgSelectedFlags[i] = true;
          child.setSelectedIconVisible(true);
        }
      }

      ClingSharedPreferenceUtil.getInstance().setMianbgResidIndex(clickedIndex);
    }
  };

  /**
   * Gives the stored start (0) or end (1) hour as "H:00" with no leading zero, e.g. 7 gives
   * "7:00". setupWheel needs an exact string match against the wheel items, so this format must
   * match theirs. Any other index gives "0:00".
   */
  private String formatTimeForIndex(int nIndex) {
    UserProfile userProfile = DeviceState.getInstance().getSharedHelper();
    int hour = 0;

    switch (nIndex) {
      case 0:
        hour = userProfile.appConfig.sync.beginHour;
        break;
      case 1:
        hour = userProfile.appConfig.sync.endHour;
        break;
    }
    String result = String.format("%d:00", Integer.valueOf(hour));
    return result;
  }

  /**
   * Must run before anything reads config. If clone throws, the exception is only printed and
   * config stays null.
   */
  private void copyConfig() {
    this.originalConfig = DeviceState.getInstance().getSharedHelper().appConfig;
    try {
      this.config = this.originalConfig.clone();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Turns config.tto seconds into the largest whole unit and passes the number and unit name to a
   * resource format string. Both hour branches give the same result. Integer division truncates:
   * 5400 shows as 1 hour, 90 as 1 minute, 45 as 45 seconds.
   */
  private String formatTimeoutText() {
    int value = config.tto;
    String timeFormat = getString(R.string.A2312_L_Alert_Settings_Day);

    if (value >= 7200) {
      return String.format(Locale.US, timeFormat, value / 3600, getString(R.string.A897_L_Alert_Feed_Tab_Hour));
    }
    if (value >= 3600) {
      return String.format(Locale.US, timeFormat, value / 3600, getString(R.string.A897_L_Alert_Feed_Tab_Hour));
    }
    if (value >= 60) {
      return String.format(Locale.US, timeFormat, value / 60, getString(R.string.A2319_L_Alert_Menu_Category_Group_Minute));
    }
    return String.format(Locale.US, timeFormat, value, getString(R.string.A2323_L_Alert_Sec));
  }

  /**
   * The map row appears only when the Google Maps API is available or in the simplified variant.
   * Its switch writes to DeviceState and preferences right away and broadcasts a change action, so
   * it never goes through config or the save request.
   */
  private void setupMapSelection() {
    View view = findViewById(R.id.as_map_selection_holder);

    if ((ClingCommonUtil.hasGoogleMapsApi()) || (ClingCommonUtil.isSimplifiedVariant())) {
      view.setVisibility(View.VISIBLE);
      final ClingSharedPreferenceUtil helper = ClingSharedPreferenceUtil.getInstance();
      DeviceState.getInstance().googleMapSelected = helper.isGoogleMapSetting();

      ClingSwitchButton switchBtn = (ClingSwitchButton) findViewById(R.id.as_switch_map);
      switchBtn.setSwitchState(DeviceState.getInstance().googleMapSelected);
      switchBtn.setOnChangeListener(new ClingSwitchButton.SwitchChangeListener() {
        @Override
        public void onSwitchChanged(ClingSwitchButton switchButton, boolean newState) {
          DeviceState.getInstance().googleMapSelected = newState;
          helper.setGoogleMapSetting(newState);
          sendActionBroadcast("com.tortavia.clingsdk.util.ClingConst.CLING_ACTION_MAP_SELECTION_CHANGED");
        }
      });
    } else {
      view.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogUtil.enableTag(TAG);
    bindRequested = true;

    // The title and the Save label color depend on the light-theme variant.
    this.navBar.setNavTitle(ClingCommonUtil.isLightThemeVariant() ? R.string.A2332_L_Alert_Menu_Display : R.string.A006_L_Alert_User_ProfileActivity_General);
    this.navBar.setNavRightText(R.string.A516_L_Alert_Device_SettingActivity_Save);
    this.navBar.setNavRightClickable(true);
    this.navBar.setNavRightTextColor(-1);
    if (ClingCommonUtil.isLightThemeVariant()) {
      this.navBar.setNavRightTextColor(getResources().getColor(R.color.gh_green));
    }

    // Done before any view setup, because refreshUi and formatTimeoutText read config.
    copyConfig();

    titleText = (TextView)findViewById(R.id.as_general_title_text_view);
    dynamicBgSection = (RelativeLayout)findViewById(R.id.as_general_dynamic_bg_holder);
    mapSection = (RelativeLayout)findViewById(R.id.as_map_selection_holder);
    // Hidden by default; setupMapSelection may show it again, and refreshUi hides it in the light
    // theme.
    mapSection.setVisibility(View.GONE);
    scheduleSection = (RelativeLayout)findViewById(R.id.as_general_section_holder_schedule);
    scrollView = (HorizontalScrollView)findViewById(R.id.as_general_hscrollview);

    dynamicBgSwitch = (ClingSwitchButton)findViewById(R.id.as_dynamic_bg_switcher);
    staticBgSwitch = (ClingSwitchButton)findViewById(R.id.as_static_bg_switcher);

    dynamicBgSwitch.setOnChangeListener(switchChangeListener);
    staticBgSwitch.setOnChangeListener(switchChangeListener);

    timeoutSection = (RelativeLayout)findViewById(R.id.as_section_general_timeout);

    syncEnableSwitch = (ClingSwitchButton)findViewById(R.id.as_general_sync_switch_button);
    beginTimeText = (TextView)findViewById(R.id.as_general_sync_begin_time_text);
    endTimeText = (TextView)findViewById(R.id.as_general_sync_end_time_text);
    durationText= (TextView)findViewById(R.id.as_general_sync_duration_text);
    syncEnableSwitch.setOnChangeListener(switchChangeListener);
    timeoutRow = findViewById(R.id.as_row_general_timeout);
    // When timeout is supported, the row is shown and the timeout section hidden. timeoutText is
    // assigned only in this branch, so refreshUi checks it for null.
    if (DisplayUtils.isTimeoutSupported()) {
      timeoutRow.setVisibility(View.VISIBLE);
      timeoutSection.setVisibility(View.GONE);
      timeoutText = ((TextView)findViewById(R.id.as_general_timeout));
      String timeText = formatTimeoutText();
      timeoutText.setText(timeText);
      timeoutText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          AlertDialog.Builder builder3 = new AlertDialog.Builder(SettingGeneralActivity.this, AlertDialog.THEME_HOLO_LIGHT);
          View view3 = ((LayoutInflater) SettingGeneralActivity.this.getSystemService("layout_inflater")).inflate(R.layout.layout_wheel_with_text, null);
          final AlertDialog dialog1 = builder3.create();

          TextView yesTextView_3 = (TextView)view3.findViewById(R.id.username_yes);

          TextView noTextView_3  = (TextView)view3.findViewById(R.id.username_no);
          final WheelView wheel      = (WheelView) view3.findViewById(R.id.wheel_with_text);

          String strLastValue3   = formatTimeoutText();
          String[] arrItem3      = getResources().getStringArray(R.array.sync_timeout);
          setupWheel(wheel, arrItem3, strLastValue3);

          yesTextView_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              String strNewTimeOut = wheel.getCurrentItemValue();

              int multiply = 1;

              // The unit comes from the item's suffix: hour ×3600, minute ×60, anything else
              // counts as seconds. So "2" plus the hour string gives 2 * 3600 = 7200.
              if (strNewTimeOut.endsWith(getString(R.string.A897_L_Alert_Feed_Tab_Hour))) {
                multiply = 3600;

              }
              else if (strNewTimeOut.endsWith(getString(R.string.A2319_L_Alert_Menu_Category_Group_Minute))) {
                multiply = 60;
              }
              // All unit words are removed and the rest is trimmed, leaving only the number to
              // parse.
              String strTrimmed = strNewTimeOut.replace(getString(R.string.A897_L_Alert_Feed_Tab_Hour), "")
                      .replace(getString(R.string.A2319_L_Alert_Menu_Category_Group_Minute), "")
                      .replace(getString(R.string.A2323_L_Alert_Sec), "").trim();
              LogUtil.logInfo(TAG, "got timeout: wheel: %s, multi:%d, trim: %s", strNewTimeOut, multiply, strTrimmed);

              try {
                int newTimeOut = Integer.valueOf(strTrimmed).intValue() * multiply;

                // A zero result falls back to UserProfile.defaultSyncSeconds.
                if (newTimeOut < 1) {
                  newTimeOut = UserProfile.defaultSyncSeconds;
                }
                LogUtil.logInfo(TAG, "got timeout: %d, wheel: %s", Integer.valueOf(newTimeOut), strNewTimeOut);

                config.tto = newTimeOut;

                refreshUi();
                dialog1.dismiss();
              } catch (Exception e3) {
                e3.printStackTrace();
              }
            }
          });
          noTextView_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dialog1.dismiss();
            }
          });
          dialog1.setView(view3, 0, 0, 0, 0);
          dialog1.setCancelable(false);
          dialog1.show();
        }
      });
    } else {
      timeoutRow.setVisibility(View.GONE);
    }

    beginTimeText.setOnClickListener(timeClickListener);
    endTimeText.setOnClickListener(timeClickListener);
    durationText.setOnClickListener(durationClickListener);
    // Order matters: refreshUi sets staticBgSelected from config, and setupBgSelector then uses
    // that value to enable the row and mark the stored image.
    setupMapSelection();
    refreshUi();
    setupBgSelector();
  }

  /**
   * Styles the start, end and duration fields from the sync switch's current state, not from
   * config. Disabled fields get gray text and a deactivated border. The light theme replaces the
   * enabled look with its own color and no border.
   */
  private void updateSyncTextStyle() {
    if (syncEnableSwitch.getSwitchState()) {
      beginTimeText.setTextColor(getResources().getColor(R.color.semi_black));
      beginTimeText.setEnabled(true);
      beginTimeText.setBackground(getResources().getDrawable(R.drawable.text_border));

      endTimeText.setTextColor(getResources().getColor(R.color.semi_black));
      endTimeText.setEnabled(true);
      endTimeText.setBackground(getResources().getDrawable(R.drawable.text_border));

      durationText.setTextColor(getResources().getColor(R.color.semi_black));
      durationText.setEnabled(true);
      durationText.setBackground(getResources().getDrawable(R.drawable.text_border));
      if (ClingCommonUtil.isLightThemeVariant()) {
        beginTimeText.setTextColor(getResources().getColor(R.color.gh_text_color));
        beginTimeText.setBackground(null);
        endTimeText.setTextColor(getResources().getColor(R.color.gh_text_color));
        endTimeText.setBackground(null);
        durationText.setTextColor(getResources().getColor(R.color.gh_text_color));
        durationText.setBackground(null);
      }
    } else {
      beginTimeText.setTextColor(getResources().getColor(R.color.gray));
      beginTimeText.setEnabled(false);
      beginTimeText.setBackground(getResources().getDrawable(R.drawable.text_deactivated_border));

      endTimeText.setTextColor(getResources().getColor(R.color.gray));
      endTimeText.setEnabled(false);
      endTimeText.setBackground(getResources().getDrawable(R.drawable.text_deactivated_border));

      durationText.setTextColor(getResources().getColor(R.color.gray));
      durationText.setEnabled(false);
      durationText.setBackground(getResources().getDrawable(R.drawable.text_deactivated_border));
    }
  }

  /**
   * Redraws every control from config and applies variant-specific hiding. It runs at creation,
   * after each dialog edit and after server replies, so it must not change config itself.
   */
  private void refreshUi() {
    if (ClingCommonUtil.isSimplifiedVariant()) {
      titleText.setVisibility(View.GONE);
      dynamicBgSection.setVisibility(View.GONE);
      scheduleSection.setVisibility(View.GONE);
      scrollView.setVisibility(View.GONE);
    }
    if (ClingCommonUtil.isLightThemeVariant()) {
      RelativeLayout content = (RelativeLayout)findViewById(R.id.as_general_content_holder);
      content.setBackgroundColor(Color.WHITE);

      TextView title1 = (TextView)findViewById(R.id.as_row_general_title_1);
      title1.setBackgroundColor(Color.WHITE);

      TextView title2 = (TextView)findViewById(R.id.as_row_general_green_title_1);
      title2.setText(R.string.A2332_L_Alert_Menu_Display);
      title2.setTextColor(getResources().getColor(R.color.gray));

      TextView title3 = (TextView)findViewById(R.id.as_row_general_title_2);
      title3.setTextColor(getResources().getColor(R.color.gray));

      TextView title4 = (TextView)findViewById(R.id.as_row_general_title_3);
      title4.setTextColor(getResources().getColor(R.color.gray));

      // The view is hidden, so its click handler (store background flag, then save) can only run
      // if the view is shown again somewhere else.
      TextView title5 = (TextView)findViewById(R.id.as_row_general_timeout_title_txt);
      title5.setVisibility(View.GONE);
      title5.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          ClingSharedPreferenceUtil.getInstance().setMainpageBlackBg(staticBgSelected);
          saveSettings();
        }
      });
      navBar.setNavRightTextVisible(true);
      navBar.setNavRightClickable(true);

      titleText.setVisibility(View.GONE);
      dynamicBgSection.setVisibility(View.GONE);
      scheduleSection.setVisibility(View.GONE);
      scrollView.setVisibility(View.GONE);
      mapSection.setVisibility(View.GONE);
    }
    // dynamicBg 0 means static; both switches are set as opposites from this one value.
    staticBgSelected = config.dynamicBg == 0;
    staticBgSwitch.setSwitchState(staticBgSelected);
    dynamicBgSwitch.setSwitchState(!staticBgSelected);

    if (timeoutText != null) {
      timeoutText.setText(formatTimeoutText());
    }
    syncEnableSwitch.setSwitchState(config.sync.enabled);
    updateSyncTextStyle();
    beginTimeText.setText(String.format("%d:00", Integer.valueOf(config.sync.beginHour)));
    endTimeText.setText(String.format("%d:00", Integer.valueOf(config.sync.endHour)));
    // Only durations from 1 to 10 hours are shown as they are. Any other value, e.g. 0 or 43200
    // seconds (12 h), is shown as "1" hour while config keeps the real value.
    int duration = config.sync.spDuration / 60 / 60;
    if ((duration <= 10) && (duration >= 1)) {
      String format = "";
      if (duration == 1) {
        format = String.format(Locale.US, "%d %s", new Object[] { Integer.valueOf(duration), getString(R.string.A897_L_Alert_Feed_Tab_Hour) });
      } else {
        format = String.format(Locale.US, "%d %s", new Object[] { Integer.valueOf(duration), getString(R.string.A902_L_Alert_Feed_Tab_Hours) });
      }
      durationText.setText(String.format(format));
    } else {
      durationText.setText(String.format(Locale.US, "%d %s", new Object[] { Integer.valueOf(1), getString(R.string.A897_L_Alert_Feed_Tab_Hour) }));
    }
  }

  /**
   * Fills the wheel with the given items and preselects the first one equal to strLastValue, or
   * index 0 if none matches. Wrap-around is turned on only for lists of more than two items. Does
   * nothing if the wheel is null.
   */
  private void setupWheel(WheelView wheel, String[] arrItem, String strLastValue) {
    if (wheel == null) {
      LogUtil.logInfo(TAG, "Wheel==null");
      return;
    }
    wheel.setVisibility(View.VISIBLE);

    int itemCount = arrItem.length;

    wheel.setAdapter(new ItemSourceImpl(arrItem));
    LogUtil.logInfo(TAG, "ItemCount is " + itemCount);
    LogUtil.logInfo(TAG, "strLastValue is " + strLastValue);

    int nItemCurrent = 0;
    for (int i = 0; i < arrItem.length; i++) {
      String strCompare = arrItem[i];
      if (strCompare.equals(strLastValue)) {
        nItemCurrent = i;
        LogUtil.logInfo(TAG, "nItemCurrent is " + nItemCurrent);
        LogUtil.logInfo(TAG, "arrstrContent[i] is " + arrItem[i]);
        break;
      }
    }
    wheel.setCurrentItem(nItemCurrent);

    if (itemCount <= 2) {
      wheel.setCyclic(false);
    } else {
      wheel.setCyclic(true);
    }

    wheel.setTextsize(DisplayUtils.toTextSize(18.0F));
    wheel.setvalueTextsize(DisplayUtils.toTextSize(18.0F));

    wheel.setInterpolator(new AnticipateOvershootInterpolator());
  }

  /**
   * Shows or hides the check icon of one picker item. Index checks are loose: an index equal to
   * the child count passes the first test, and getChildAt then returns null, which the null check
   * absorbs.
   */
  private void setBgSelected(int index, boolean selected) {
    RelativeLayout layout = (RelativeLayout) findViewById(R.id.as_general_dynamic_item_holder);

    if ((layout.getChildCount() > 0) && (index <= layout.getChildCount())) {
      SettingGeneralSelectBgView selectBgView = (SettingGeneralSelectBgView) layout.getChildAt(index);
      if (selectBgView != null) {
        selectBgView.setSelectedIconVisible(selected);
      }
    }
  }

  /**
   * Accepts a start/end pair whose forward distance in hours, wrapping past midnight, is between 1
   * and 24. For hours 0–23 the distance never goes past 23, so only equal hours fail: 8→8 gives 0,
   * 23→0 gives 0 + 24 - 23 = 1.
   */
  private boolean isValidTimeRange(int begin, int end) {
    if (end >= begin) {
      int delta = end - begin;
      if ((delta < 1) || (delta > 24)) {
        return false;
      }
    } else {
      int delta = end + 24 - begin;
      if ((delta < 1) || (delta > 24)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Zero-pads hours below 10 for the server, e.g. 7 gives "07:00" and 14 gives "14:00". The
   * on-screen text uses unpadded "7:00".
   */
  private String formatHour(int time) {
    if (time > 9) {
      return String.format("%d:00", Integer.valueOf(time));
    }
    return String.format("0%d:00", Integer.valueOf(time));
  }

  /**
   * Posts config as appcfg. It holds dynamicbg, wifibg, streamingen and tto, plus a sync map with
   * enable as 1/0, btime/etime as padded hours and sp in seconds. The reply is handled by
   * responseListener, which fetches the profile again and exits.
   */
  private void saveSettings() {
    showDefaultProgress();

    if (networkRequester != null) {
      Map appConfigMap = new HashMap();
      appConfigMap.put("dynamicbg", Integer.valueOf(config.dynamicBg));

      appConfigMap.put("wifibg", config.wifiBg);

      appConfigMap.put("streamingen", config.streamingEnabled);

      appConfigMap.put("tto", Integer.valueOf(config.tto));

      Map syncMap = new HashMap();
      syncMap.put("enable", Integer.valueOf(config.sync.enabled ? 1 : 0));
      syncMap.put("btime", formatHour(config.sync.beginHour));
      syncMap.put("etime", formatHour(config.sync.endHour));
      syncMap.put("sp", Integer.valueOf(config.sync.spDuration));

      appConfigMap.put("sync", syncMap);

      LogUtil.logInfo(TAG, "appcfgmap: " + appConfigMap.toString());

      Map postParams = new HashMap();
      postParams.put("appcfg", appConfigMap);
      networkRequester.setUserProfile(postParams, responseListener);
    }
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    // Flings that start inside the horizontal background picker are ignored, so scrolling it
    // doesn't trigger the base class's fling handling.
    if (isTouchInView((int) e1.getX(), (int) e1.getY(), scrollView)) {
      return false;
    }
    return super.onFling(e1, e2, velocityX, velocityY);
  }

  @Override
  protected void onNavText2Clicked() {
    // The background mode goes to preferences before the request, so it sticks even if the request
    // fails.
    ClingSharedPreferenceUtil.getInstance().setMainpageBlackBg(this.staticBgSelected);
    saveSettings();
  }

  /**
   * Asks before leaving only if one of the eight server-side fields differs from the snapshot. The
   * background index and map choice are left out because they were already stored when changed.
   * Saving exits through responseListener; declining exits without saving.
   */
  @Override
  protected void handleBackKey() {
    if ((originalConfig.dynamicBg != config.dynamicBg)
            || (originalConfig.streamingEnabled != config.streamingEnabled)
            || (originalConfig.wifiBg != config.wifiBg)
            || (originalConfig.tto != config.tto)
            || (originalConfig.sync.enabled != config.sync.enabled)
            || (originalConfig.sync.spDuration != config.sync.spDuration)
            || (originalConfig.sync.beginHour != config.sync.beginHour)
            || (originalConfig.sync.endHour != config.sync.endHour)) {
      AlertDialog.Builder builder = new AlertDialog.Builder(SettingGeneralActivity.this, AlertDialog.THEME_HOLO_LIGHT);
      LayoutInflater inflater = (LayoutInflater) SettingGeneralActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(R.layout.layout_confirm_dialog, null);

      final AlertDialog dialog = builder.create();
      dialog.setView(view, 0, 0, 0, 0);
      dialog.setCancelable(false);
      dialog.show();
      TextView yesTextView = (TextView) view.findViewById(R.id.confirm_dialog_yes);
      TextView mTvNo = (TextView) view.findViewById(R.id.confirm_dialog_no);

      yesTextView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          dialog.dismiss();
          saveSettings();

          ClingSharedPreferenceUtil.getInstance().setMainpageBlackBg(staticBgSelected);
        }
      });
      mTvNo.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          dialog.dismiss();
          cancelAndExit();
        }
      });
      this.navBar.setNavLeftClickable(true);
    } else {
      super.handleBackKey();
    }
  }

  @Override
  protected void initNavBar() {
    // Binds the navigation bar that onCreate, refreshUi and handleBackKey use.
    this.navBar = ((NavigationBarView) findViewById(R.id.avt_view_top_setting_general));
  }
}
