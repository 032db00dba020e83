/*
 * Main menu screen for a paired band. It shows the band's name, last sync time, sync progress,
 * battery level, BLE status, firmware version and an update badge, and sends menu taps to the
 * pairing, timeline, health, settings and logout flows. onCreate wires the click and pull-to-scan
 * listeners once. onResume binds the BLE service, registers the minute-data receiver and refreshes
 * the screen, and onPause undoes those steps. updateSyncInfo is the central refresh: lifecycle
 * hooks, service callbacks and the broadcast receiver all call it, and it calls the per-widget
 * updaters on the UI thread. One ResponseListener handles both the firmware-version check and the
 * sign-out request, telling them apart by request URL or request name.
 */
package com.tortavia.cling.menu;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util.VersionUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.PermissionUtil;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingScrollView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.menu.device.ChooseBandDevMethodActivity;
import com.tortavia.cling.menu.device.DeviceConnectViewPagerActivity;
import com.tortavia.cling.menu.device.DeviceConnectViewPagerV2Activity;
import com.tortavia.cling.menu.healthanalysis.NewTodayHealthInfoMainActivity;
import com.tortavia.cling.menu.healthconsultant.HealthConsultantMainActivity;
import com.tortavia.cling.menu.sandbox.SandboxActivity;
import com.tortavia.cling.menu.setting.AdvancedMenuActivity;
import com.tortavia.cling.menu.setting.DeviceSettingViewPagerActivity;
import com.tortavia.cling.menu.setting.SettingAdvanceActivity;
import com.tortavia.cling.menu.setting.SettingMainActivity;
import com.tortavia.cling.menu.setting.SettingSmartAndReminderActivity;
import com.tortavia.cling.menu.timeline.NewTimeLineMainActivity;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.cling.util.blur.BitmapFileWriter;
import com.tortavia.cling.util.blur.BlurImageUtil;
import com.tortavia.cling.zxing.client.android.CaptureActivity;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;
import app.util2.ImageCache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;

import app.net.ServerRequest;
import app.net.ResponseListener;

/**
 * navBar, communicatorService, networkRequester and the bind, open and mask helpers are not
 * declared here and come through ClingBleBaseActivity. communicatorService is null until the
 * service connects, so every helper that reads it checks for null first.
 */
public class MainMenuActivity extends ClingBleBaseActivity {

    /**
     * Log tag for every LogUtil call in this class; onCreate enables it, so these messages are
     * printed.
     */
    private String tag = MainMenuActivity.class.getSimpleName();
    private ClingScrollView scrollView = null;
    private ImageView backgroundImage = null;
    private final long updateInfoMaxAgeSeconds = 5 * 60; //firmware info older than 5 min is requested again
    /**
     * Last vertical offset reported by ClingScrollView. A pull-down starts a scan only while this
     * is 0, that is, while the list is scrolled to the top.
     */
    private int scrollY = 0;
    /**
     * Set when a pull-down starts a scan and cleared by scanHandler after scanDurationMs, so extra
     * drags during that window do not start more scans.
     */
    private boolean isScanning = false;
    private boolean isMainMenu = false;
    /**
     * Used both as the scan length passed to scanLeDevice and as the delay before isScanning is
     * cleared, so the guard lasts exactly as long as the scan it covers.
     */
    private final long scanDurationMs = 60000;
    /**
     * Holds the last formatted sync time; only updateLastSyncTime writes it.
     */
    private String lastSyncTimeText;
    private String systemLanguage;

    /**
     * The one action in this filter must match the string that minuteDataReceiver compares
     * against. onResume uses this filter to register the receiver.
     */
    public static IntentFilter makeBleCommunicatorInterFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_COMMITED");
        return intentFilter;
    }

    /**
     * Created in onCreate, so the no-argument Handler binds to the main thread's looper, and the
     * runnable that clears isScanning runs there.
     */
    private Handler scanHandler = null;

    @Override
    protected void setActivityContentLayout() {
        // Every findViewById in this activity, including the navigation bar lookup in initNavBar,
        // searches this layout.
        this.setContentView(R.layout.activity_main_menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // navBar is used on the next lines, so it must already be set when super.onCreate returns.
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(tag);

        // Configures the navigation bar: a title, a 44 by 44 dp settings image on the right with
        // 12 padding, shifted by 10 dp, and the left and centre parts hidden.
        navBar.setNavTitle(R.string.menu_title);
        navBar.setNavRightImage(R.drawable.btn_nav_set);
        navBar.setNavRightImageSize(DisplayUtils.dpToPx(44), DisplayUtils.dpToPx(44));
        navBar.setNavRightImagePadding(12);
        navBar.offsetNavRightView(DisplayUtils.dpToPx(10));
        navBar.setNavLeftVisible(false);
        navBar.setNavCenterVisible(false);

        // Caches the permission list and its length; requestLocationPermissions walks it with
        // permissionIndex, starting at 0.
        locationPermissions = PermissionUtil.getLocationPermissions();
        permissionCount = locationPermissions.length;
        // A RuntimeException anywhere below, such as a cast or null error from a view lookup, is
        // only printed. Every listener after the failing step is then left unset for the life of
        // this activity.
        try {
            //*********** Scan handling - Begin*****************
            //pulling down the scrollview triggers a scan
            scanHandler = new Handler();

            scrollView = (ClingScrollView) findViewById(R.id.sv_mainmenu);

            // Only records the offset; the translate listener below reads it.
            scrollView.setOnScrollListener(new ClingScrollView.OnScrollListener() {
                @Override
                public void onScrolled(int scrollY) {
                    MainMenuActivity.this.scrollY = scrollY;
                }
            });
            // Starts a scan only if all of these hold: the list is at the top, the drag is past
            // 100, no scan is already running, the service is bound, and no band is connected.
            // Example: a 120 drag at the top while disconnected starts one 60 s scan; a second 150
            // drag ten seconds later does nothing because isScanning is still true.
            scrollView.setOnTranslateListener(new ClingScrollView.OnTranslateListener() {
                @Override
                public void onTranslate(float dragDistance) {
                    if (MainMenuActivity.this.scrollY == 0) {
                        if (dragDistance > 100 && !isScanning && communicatorService != null && !communicatorService.isBleConnected()) {
                            isScanning = true;
                            MainMenuActivity.this.showToast(R.string.tipscanning);
                            communicatorService.scanLeDevice(scanDurationMs);
                            // Clears the guard after the same 60000 ms the scan was given, which
                            // allows the next pull-down to scan again.
                            scanHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isScanning = false;
                                }
                            }, scanDurationMs);
                        }
                    }
                }
            });
            //*********** Scan handling - End*****************

            systemLanguage = Locale.getDefault().getLanguage();
            // systemLanguage is only logged here; nothing else in this class reads it.
            LogUtil.logInfo(tag, "sysLanguage is " + systemLanguage);

            isMainMenu = true;

            TextView tvVersionShow = (TextView) findViewById(R.id.tv_version_show);
            // Placeholder until updateVersionText writes the connected band's firmware version.
            tvVersionShow.setText(getString(R.string.version_info) + "N/A");

            /******************* Parse menu Start *********************/
            RelativeLayout bindButton = (RelativeLayout) findViewById(R.id.ly_has_bind);
            // These two views sit on the bound-device card. The photo package hides them, so that
            // card shows no bind icon and no battery label.
            ImageView bindImg = (ImageView) findViewById(R.id.bind_ly_img);
            TextView lybatterypercentage = (TextView) findViewById(R.id.tv_ly_battery_percentage);

            if(ClingCommonUtil.isPhotoPackage()) {
                bindImg.setVisibility(View.GONE);
                lybatterypercentage.setVisibility(View.GONE);
            }

            // Tapping the bound card while no account is bound starts pairing by package kind: the
            // Cling package opens ChooseBandDevMethodActivity, an OEM package opens
            // DeviceConnectViewPagerV2Activity, any other non-photo package opens the QR
            // CaptureActivity, and the photo package does nothing. When an account is bound, only
            // the Cling package reacts, opening DeviceConnectViewPagerActivity with
            // IsFromeMainMenu set.
            bindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    if (!ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                        if (ClingCommonUtil.isClingPackage()) {
                            MainMenuActivity.this.openActivity(ChooseBandDevMethodActivity.class);
                        } else if (!ClingCommonUtil.isPhotoPackage()) {
                            if (ClingCommonUtil.isOemPackage()) {
                                MainMenuActivity.this.openActivity(DeviceConnectViewPagerV2Activity.class);
                            } else {
                                MainMenuActivity.this.openActivity(CaptureActivity.class);
                            }
                        }
                    } else {
                        if (ClingCommonUtil.isClingPackage()) {
                            bundle.putBoolean("IsFromeMainMenu", true);
                            MainMenuActivity.this.openActivityWithBundle(DeviceConnectViewPagerActivity.class, bundle);
                        }
                    }
                }
            });


            //click to TimeLine
            final View viewMenuTimeLine = findViewById(R.id.viewMenuTimeLine);
            // The timeline opens on its first page, index 0.
            viewMenuTimeLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtil.logInfo(tag, "viewMenuTimeLine is clicked");
                    Bundle bundle = new Bundle();
                    bundle.putInt("showpageindex", 0);
                    MainMenuActivity.this.openActivityWithBundle(NewTimeLineMainActivity.class, bundle);
                }
            });

            //click to HealthCenter
            final View viewMenuHealthCenter = findViewById(R.id.viewMenuHealthCenter);
            viewMenuHealthCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainMenuActivity.this.openActivity(NewTodayHealthInfoMainActivity.class);
                }
            });

            //click to HealthConsultant
            final View viewMenuHealthCoach = findViewById(R.id.viewMenuHealthCoach);
            viewMenuHealthCoach.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainMenuActivity.this.openActivity(HealthConsultantMainActivity.class);
                }
            });

            //click to viewMenuDevFunc
            final View viewMenuDevFunc = findViewById(R.id.viewMenuDevFunc);
            // Device functions, like the reminder and advanced rows below, opens only when an
            // account is bound. An unbound tap is ignored with no message.
            viewMenuDevFunc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtil.logInfo(tag, "viewMenuDevFunc is clicked");
                    if(ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                        MainMenuActivity.this.openActivity(DeviceSettingViewPagerActivity.class);
                    }
                }
            });

            //click to Reminder setting
            final View viewMenuReminder = findViewById(R.id.viewMenuReminder);
            // Same bound-account gate as the device function row.
            viewMenuReminder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtil.logInfo(tag, "viewMenuReminder is clicked");
                    if(ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                        MainMenuActivity.this.openActivity(SettingSmartAndReminderActivity.class);
                    }
                }
            });

            //click to advance setting
            final View viewMenuAdvanceSet = findViewById(R.id.viewMenuAdvanceSet);
            // Same bound-account gate as the device function row.
            viewMenuAdvanceSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtil.logInfo(tag, "viewMenuAdvanceSetting is clicked");
                    if(ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                        MainMenuActivity.this.openActivity(SettingAdvanceActivity.class);
                    }
                }
            });

            //click to General setting
            final View viewMenuGeneralSet = findViewById(R.id.viewMenuGeneralSet);
            // General settings opens whether or not an account is bound.
            viewMenuGeneralSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtil.logInfo(tag, "viewMenuSetting is clicked");
                    MainMenuActivity.this.openActivity(SettingMainActivity.class);
                }
            });

            //click to viewMenuPhotoRecord
            final View viewMenuPhotoRecord = findViewById(R.id.viewMenuPhotoRecord);
            // With no bound account, a tap shows a type 2 dialog whose OK button starts pairing:
            // DeviceConnectViewPagerV2Activity for the photo package, the QR scanner for any other
            // package. With a bound account, only the photo package opens
            // DeviceConnectViewPagerActivity with IsFromeMainMenu set.
            viewMenuPhotoRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    if (!ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                        AlertDialog myDialogBox = MainMenuActivity.this.createAlertDialog(MainMenuActivity.this,
                                2,
                                MainMenuActivity.this.getString(R.string.t_bindptoto),
                                MainMenuActivity.this.getString(R.string.m_bindphoto));
                        myDialogBox.setButton(AlertDialog.BUTTON_POSITIVE, MainMenuActivity.this.getString(R.string.dlg_btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button is handled; any other button of the
                                // dialog closes it with no further action.
                                switch (which) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        if (ClingCommonUtil.isPhotoPackage()) {
                                            MainMenuActivity.this.openActivity(DeviceConnectViewPagerV2Activity.class);
                                        } else {
                                            MainMenuActivity.this.openActivity(CaptureActivity.class);
                                        }
                                        break;
                                }
                            }
                        });
                        myDialogBox.show();
                    } else {
                        if (ClingCommonUtil.isPhotoPackage()) {
                            bundle.putBoolean("IsFromeMainMenu", true);
                            MainMenuActivity.this.openActivityWithBundle(DeviceConnectViewPagerActivity.class, bundle);
                        }
                    }
                }
            });

            /***************Advanced**********************/
            View btn_advancedMenu = findViewById(R.id.viewMenuAdvance);
            btn_advancedMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainMenuActivity.this.openActivity(AdvancedMenuActivity.class);
                }
            });

            // The photo-record row is made visible only for the photo package; for other packages
            // it keeps the visibility set in the layout.
            if (ClingCommonUtil.isPhotoPackage()) {
                viewMenuPhotoRecord.setVisibility(View.VISIBLE);
            }

            /******************* Parse menu End *********************/
            final View viewMenuLogout = findViewById(R.id.viewMenuLogout);
            // On OK, the screen is masked and pending minute data is committed, with 10 passed
            // through when the service is bound. The sign-out request is then sent and
            // handleLogout runs at once, without waiting for the reply. networkCallback removes
            // the mask when the auth/logout response or a failure arrives. The separate btn_logout
            // button is hidden just below, so this row is the logout entry point.
            viewMenuLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog myDialogBox = MainMenuActivity.this.createAlertDialog(MainMenuActivity.this,
                            2,
                            MainMenuActivity.this.getString(R.string.logout_title),
                            MainMenuActivity.this.getString(R.string.logout_content));
                    myDialogBox.setButton(AlertDialog.BUTTON_POSITIVE, MainMenuActivity.this.getString(R.string.dlg_btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case AlertDialog.BUTTON_POSITIVE:
                                    MainMenuActivity.this.showMaskView();
                                    if (communicatorService != null) {
                                        communicatorService.commitAllMinData(10);
                                    }
                                    if (networkRequester != null) {
                                        networkRequester.signOutRequest(networkCallback);
                                    }
                                    MainMenuActivity.this.handleLogout();
                                    break;
                            }
                        }
                    });
                    myDialogBox.show();
                }
            });
            ((Button) findViewById(R.id.btn_logout)).setVisibility(View.GONE);

            // When isServiceReady is true, the sandbox row is set to GONE and given its click
            // handler. When it is false, neither happens and the row keeps its layout visibility.
            if (ClingCommonUtil.isServiceReady()) {
                View viewMenuSandbox = findViewById(R.id.viewMenuSandbox);
                viewMenuSandbox.setVisibility(View.GONE);
                viewMenuSandbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainMenuActivity.this.openActivity(SandboxActivity.class);
                    }
                });
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and routed through onIdle. Returning true stops the superclass
        // from handling the same key again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.onIdle();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onIdle() {
        // Closes this screen and plays the slide-to-left page animation; back and the nav text
        // button both end here.
        this.closeActivity();
        this.pageAnimateToLeft();
    }

    /**
     * Asks for firmware info when none is cached, when the cached copy is older than
     * updateInfoMaxAgeSeconds, or when the app language index is not 0. Example: updateTime 1000
     * and now 1301 gives 301 > 300, so it requests; at now 1300 it does not.
     */
    @Override
    protected void onNetworkReady() {
        // Any one of the three conditions below triggers a firmware-version request each time the
        // network becomes ready.
        boolean bNeedRequest = false;

        if (DeviceState.getInstance().updateInfo == null) {
            bNeedRequest = true;
        } else if (DateUtils.getNowSeconds() - DeviceState.getInstance().updateInfo.time > updateInfoMaxAgeSeconds) {
            bNeedRequest = true;
        } else if (ClingSharedPreferenceUtil.getInstance().getAppLanguage() != 0) {
            // A non-zero app language index forces a request even when the cached info is fresh,
            // so the version data is fetched in that language.
            bNeedRequest = true;
        }

        if (bNeedRequest) {
            requestLatestFirmwareVersion();
        }
    }

    @Override
    protected void initNavBar() {
        // The bar's background alpha is 0, so the content behind it shows through the bar.
        navBar = (NavigationBarView) findViewById(R.id.navigationBar);
        navBar.setNavBgAlpha(0.0f);
    }

    @Override
    protected void onServiceReady() {
        // Refreshes the screen now that communicatorService can be queried, then installs
        // commCallback. onPause removes that callback before unbinding.
        LogUtil.logInfo(tag, "onBleServiceConnected()");
        updateSyncInfo();
        if (communicatorService != null) {
            communicatorService.SetCommCallback(commCallback);
        }
    }

    @Override
    protected void onBleServiceDisconnected() {
        LogUtil.logInfo(tag, "onBleServiceDisconnected()");
    }

    @Override
    protected void onGattDisconnected() {
        // Status, battery and version all depend on isBleConnected, so a GATT drop refreshes all
        // of them, and the update badge as well.
        LogUtil.logInfo(tag, "onGattDisconnectedReceived()");
        updateSyncInfo();
        updateFirmwareBadge();
    }

    /**
     * Left empty; the back key is handled in onKeyDown instead.
     */
    @Override
    protected void handleBackKey() {
    }

    @Override
    protected void onNavText2Clicked() {
        // The nav text button behaves the same as the back key.
        onIdle();
    }

    /**
     * Walks the locationPermissions array from permissionIndex. An ungranted entry is requested with the
     * index post-incremented, so the 1003 result resumes at the next entry. A granted entry
     * advances and recurses. Once every entry has been visited, the device connect screen for this
     * package kind opens.
     */
    private void requestLocationPermissions() {
        // Precondition: permissionIndex must be below permissionCount. An empty list or an index
        // that has run past the end would throw ArrayIndexOutOfBoundsException here.
        if (ContextCompat.checkSelfPermission(MainMenuActivity.this, locationPermissions[permissionIndex]) != PackageManager.PERMISSION_GRANTED) {
            LogUtil.logInfo(tag, "PermissionNum ungranted is " + permissionIndex);
            LogUtil.logInfo(tag, "Permission ungranted is " + locationPermissions[permissionIndex]);
            // Example: entry 0 is not granted, so entry 0 is requested and permissionIndex becomes
            // 1. The 1003 result then continues with entry 1.
            PermissionUtil.requestPermissionIfNeeded(this, locationPermissions[permissionIndex++], 1003);
        } else {
            LogUtil.logInfo(tag, "PermissionNum granted is " + permissionIndex);
            // Example with two entries, both granted: index 0 is incremented to 1, which is below
            // 2, so the method recurses. Entry 1 is granted and incremented to 2, which is not
            // below 2, so the connect screen opens.
            if (++permissionIndex < permissionCount) {
                requestLocationPermissions();
            } else {
                // Once the walk is complete, the Cling package gets
                // DeviceConnectViewPagerV2Activity and every other package gets
                // ChooseBandDevMethodActivity.
                if (ClingCommonUtil.isClingPackage()) {
                    MainMenuActivity.this.openActivity(DeviceConnectViewPagerV2Activity.class);
                } else {
                    MainMenuActivity.this.openActivity(ChooseBandDevMethodActivity.class);
                }
            }
        }
    }

    /**
     * For request code 1003 the walk resumes or finishes whatever the user chose; grantResults is
     * not read.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Android delivers empty arrays when the request is cancelled, so the first permission is
        // logged only if one is present.
        if (permissions.length > 0) {
            LogUtil.logInfo(tag, "permission is " + permissions[0]);
        }
        switch (requestCode) {
            case 1003: {
                // requestLocationPermissions advanced the index before requesting, so this picks
                // up at the entry after the one just asked. When no entries remain, it opens the
                // same screens as the end of the walk.
                if (permissionIndex < permissionCount) {
                    requestLocationPermissions();
                } else {
                    if (ClingCommonUtil.isClingPackage()) {
                        MainMenuActivity.this.openActivity(DeviceConnectViewPagerV2Activity.class);
                    } else {
                        MainMenuActivity.this.openActivity(ChooseBandDevMethodActivity.class);
                    }
                }
            }
        }
    }

    protected final BroadcastReceiver minuteDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The filter carries only this action, but the string comparison still ignores
            // anything else that arrives. It refreshes on each committed minute-data broadcast.
            final String action = intent.getAction();

            if ("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_COMMITED".equals(action)) {
                LogUtil.logInfo(tag, "got the ACTION_CLING_MINUTE_DATA_COMMITED broadcast ");
                updateSyncInfo();
            }
        }
    };

    /**
     * Set to locationPermissions.length in onCreate; the permission walk stops when
     * permissionIndex reaches it.
     */
    private int permissionCount = 0;
    /**
     * Index of the next permission to check. It is post-incremented when a request goes out, so
     * onRequestPermissionsResult resumes after it.
     */
    private int permissionIndex = 0;
    private String[] locationPermissions;

    @Override
    protected void onPause() {
        LogUtil.logInfo(tag, "onPause() entered");
        // The callback is cleared before unbinding, so the service stops reporting to a paused
        // screen. The unregister call sits in a try because Android throws
        // IllegalArgumentException for a receiver that is not registered, for example when
        // onResume failed before its registerReceiver call.
        if (communicatorService != null) {
            communicatorService.SetCommCallback(null);
        }
        unbindBleService();
        if (minuteDataReceiver != null) {
            try {
                unregisterReceiver(this.minuteDataReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Most of the screen is rebuilt on every resume: binding state can change while another
        // screen is in front.
        super.onResume();
        LogUtil.logInfo(tag, "onResume() entered");
        backgroundImage = (ImageView) findViewById(R.id.background_img);
        // Runs after the view is attached, on the UI thread. It shows a plain colour first, builds
        // the blur for the stored background index, loads it scaled to the BitmapFileWriter size,
        // stores it in the shared ImageCache and then displays it.
        backgroundImage.post(new Runnable() {
            @Override
            public void run() {
                backgroundImage.setImageResource(R.color.bkg);
                int blurImageResId = ClingSharedPreferenceUtil.getInstance().getMianbgResidIndex();
                BlurImageUtil.generateBlur(MainMenuActivity.this, blurImageResId);
                Bitmap bitmap = BlurImageUtil.loadBlurredScaled(MainMenuActivity.this, BitmapFileWriter.getScaledWidth(MainMenuActivity.this), BitmapFileWriter.getScaledHeight(MainMenuActivity.this));
                ImageCache.getInstance().bitmap = bitmap;
                MainMenuActivity.this.showCachedBitmap(backgroundImage);
            }
        });
        // With no bound account, the display mode is reset to 0.
        if (!ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
            DisplayUtils.resetDisplayMode(0);
        }
        RelativeLayout rlhasBind = (RelativeLayout) findViewById(R.id.ly_has_bind);
        RelativeLayout rlnoBind = (RelativeLayout) findViewById(R.id.ly_no_bind);

        // Exactly one of the two cards is shown. INVISIBLE keeps the hidden card's layout space,
        // so the visible card does not shift.
        if (!ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
            rlhasBind.setVisibility(View.INVISIBLE);
            rlnoBind.setVisibility(View.VISIBLE);
        } else {
            rlhasBind.setVisibility(View.VISIBLE);
            rlnoBind.setVisibility(View.INVISIBLE);
        }

        // The listener is set again on every resume; each new listener replaces the previous one.
        rlnoBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClingCommonUtil.isClingPackage()) {
                    MainMenuActivity.this.openActivity(DeviceConnectViewPagerV2Activity.class);
                } else {
                    MainMenuActivity.this.openActivity(ChooseBandDevMethodActivity.class);
                }
            }
        });

        ImageView devTypeImg = (ImageView) rlhasBind.findViewById(R.id.iv_deviceicon);
        // These three lines only log device state.
        LogUtil.logInfo(tag, "ClingData.getInstance().mClingDeviceType is " + DeviceState.getInstance().sequenceNumber);
        LogUtil.logInfo(tag, "ClingConst.CLING_DEVICE_TYPE_WATCH_GOGPS is 10");
        LogUtil.logInfo(tag, "isClingWatch_GOGPS() is " + DisplayUtils.isClingWatchGogps());

        // The profile icon replaces the layout default only when a positive resource id comes
        // back.
        int resId = ClingCommonUtil.getProfileIconId();
        if (resId > 0) {
            devTypeImg.setImageResource(resId);
        }

        // Android 14 and later need the receiver-not-exported flag on context-registered
        // receivers. Earlier versions instead require the broadcaster to hold
        // VersionUtil.RECEIVER_PERMISSION, and the null scheduler delivers broadcasts on the main
        // thread.
        bindBleService();
        if (VersionUtil.isAndroid14OrLater()) {
            registerReceiver(minuteDataReceiver, makeBleCommunicatorInterFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(minuteDataReceiver, makeBleCommunicatorInterFilter(), VersionUtil.RECEIVER_PERMISSION, null);
        }
        // The service may not be bound yet, so the parts that need communicatorService return
        // early now and are filled in when onServiceReady refreshes again.
        updateSyncInfo();
    }

    @Override
    public void onStop() {
        super.onStop();
        //release the background drawable so it does not keep the activity alive
        View rootView = findViewById(R.id.rl_mainmenu_root);
        // setCallback(null) unlinks the drawable from the view, so its invalidation callback no
        // longer points at this activity's view tree.
        Drawable background = rootView.getBackground();
        if (background != null) {
            background.setCallback(null);
        }
        rootView.setBackground(null);
        rootView.setBackgroundDrawable(null);
    }

    /**
     * Installed in onServiceReady and removed in onPause. Only onSyncStarted, onDeviceInfo and
     * onHeartRateStart refresh the screen; the other events either log or do nothing.
     */
    private ClingCommunicatorService.DeviceEventListener commCallback = new ClingCommunicatorService.DeviceEventListener() {
        @Override
        public void onRegistered() {

        }

        @Override
        public void onConnectionReady() {

        }

        @Override
        public void onSyncStarted() {
            LogUtil.logInfo(tag, "onDeviceConnected()");
            updateSyncInfo();
        }

        @Override
        public void onSyncFinished() {
            LogUtil.logInfo(tag, "onDeviceDisconnected()");
        }

        @Override
        public void onStatusChanged(boolean connected, boolean encrypted) {

        }

        @Override
        public void onProgress(int percentage) {

        }

        @Override
        public void onMinuteData(MinuteData minuteData) {

        }

        @Override
        public void onDeregisterFinished(boolean connected, boolean encrypted) {

        }

        @Override
        public void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT devInfoCtx) {
            LogUtil.logInfo(tag, "onDeviceInfoAvailable()");
            updateSyncInfo();
        }

        @Override
        public void onHeartRateStart() {
            LogUtil.logInfo(tag, "onStreamingProgressUpdate()");
            updateSyncInfo();
        }

        @Override
        public void onDailyActivityUpdated() {

        }

        @Override
        public void onAlarmUpdated() {
            LogUtil.logInfo(tag, "onStreamingCommitted()");
        }

        @Override
        public void onDistanceUpdate(double distance) {

        }

        @Override
        public void onBindSucceeded() {

        }

        @Override
        public void onBindingChanged() {

        }
    };

    /**
     * Runs on the UI thread through updateSyncInfo and does nothing once the activity is
     * destroyed. With no bound account, both labels show N/A. With a bound account, only
     * tv_lastsynctime_mainmenu is set, and the _bint label keeps whatever text it had.
     */
    void updateLastSyncTime(){
        if(!isDestroyed()){
            /********** Update last sync time Start ************/
            TextView tvlastsynctime_mainmenu = (TextView) findViewById(R.id.tv_lastsynctime_mainmenu);
            // Both labels use the same format string, with a single placeholder for the time text.
            TextView tvlastsynctime_mainmenu_bint = (TextView) findViewById(R.id.tv_lastsynctime_mainmenu_bint);
            String lastsynctext = this.getString(R.string.last_synctime_mainmenu_content);
            if (!ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                tvlastsynctime_mainmenu.setText(String.format(lastsynctext, "N/A"));
                tvlastsynctime_mainmenu_bint.setText(String.format(lastsynctext, "N/A"));
            } else {
                long lastSynctime = ClingSharedPreferenceUtil.getInstance().getLastSyncTime();
                // The stored value is passed to Date as milliseconds, so any value up to 100000
                // (100 s after the epoch) is treated as never synced. Example: 0 shows N/A.
                if (lastSynctime > 100000) {
                    //skip unset sync time
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    // Locale.US keeps the digits and separators in this fixed pattern the same on
                    // every device locale.
                    lastSyncTimeText = DateUtils.formatDateWith(new Date(lastSynctime), formatter);

                    if (lastSyncTimeText == null) {
                        // If formatting yields null, the method returns and the label keeps its
                        // previous text.
                        return;
                    }

                    lastsynctext = String.format(lastsynctext, lastSyncTimeText);
                } else {
                    lastsynctext = String.format(lastsynctext, "N/A");
                }

                tvlastsynctime_mainmenu.setText(lastsynctext);
            }

            /********** Update last sync time End ************/
        }
    }

    /**
     * Shows the band's firmware version only while the service is bound, the band is connected and
     * softwareVersion is non-null; otherwise it shows N/A.
     */
    void updateVersionText() {
        if (!isDestroyed()) {
            /******* update bottom version Start ***********/
            TextView tvVersionShow = (TextView) findViewById(R.id.tv_version_show);
            String versionStr = "N/A";
            if (communicatorService != null && communicatorService.isBleConnected() && DeviceState.getInstance().getDeviceInfo().softwareVersion != null) {
                versionStr = DeviceState.getInstance().getDeviceInfo().softwareVersion;
            }
            tvVersionShow.setText(getString(R.string.version_info) + versionStr);
            /******* update bottom version Stop ***********/
        }
    }

    /**
     * Status text colours and messages: with no bound account, red with the wait-to-bind text.
     * With no service, the text is left unchanged. Disconnected shows red. A resultCode of 100 or
     * more shows green "synced", 1 to 99 shows green with the number, and 0 or less shows white
     * "connected, not synced". Example: 45 is formatted into the syncing string as "45".
     */
    void updateSyncProgress() {
        if (!isDestroyed()) {
            /******* update top connection info Start ***********/
            TextView tvSyncOrNot = (TextView) findViewById(R.id.tv_sync_or_not);
            // resultCode is read as a sync percentage here, and it is logged before any branch is
            // taken.
            int prog = DeviceState.getInstance().resultCode;
            LogUtil.logInfo(tag, "sync progress: " + prog);
            if (!ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                tvSyncOrNot.setTextColor(Color.RED);
                tvSyncOrNot.setText(R.string.waittobind);
            } else {
                if (communicatorService == null) {
                    return;
                }

                if (!communicatorService.isBleConnected()) {
                    tvSyncOrNot.setTextColor(Color.RED);
                    tvSyncOrNot.setText(R.string.connect_nosuc);     //disconnected
                } else {
                    if (prog >= 100) {
                        tvSyncOrNot.setTextColor(Color.GREEN);
                        tvSyncOrNot.setText(R.string.synced_recentlty);
                    } else if (prog > 0) {
                        tvSyncOrNot.setTextColor(Color.GREEN);
                        tvSyncOrNot.setText(String.format(getString(R.string.syncing), String.valueOf(prog)));
                    } else {
                        if (!communicatorService.isBleConnected()) {
                            return;
                        } else {
                            tvSyncOrNot.setTextColor(Color.WHITE);
                            tvSyncOrNot.setText(R.string.connect_no_sync);
                        }
                    }
                }
            }
            /******* update top connection sync info Stop ***********/
        }
    }

    /**
     * The central refresh. It can be called from service callbacks and the broadcast receiver, so
     * all of its work is posted with runOnUiThread. The version, status, progress and battery
     * helpers do not switch threads themselves and depend on being called from here.
     * updateFirmwareBadge posts its own runnable because it is also called directly.
     */
    void updateSyncInfo() {
        if (!isDestroyed()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.logInfo(tag, "set sync time");
                    updateLastSyncTime();
                    /******* display band id Start ***********/
                    TextView tvbleid_mainmenu = (TextView) findViewById(R.id.tv_bleid_mainmenu);
                    // Example: the prefix "PEAK" with id "1234" gives "TRON 1234" for the Cling
                    // package and "PEAK 1234" for other packages. A null bind name shows N/A.
                    String bandName = null;
                    String bandid = ClingSharedPreferenceUtil.getInstance().getBindName();
                    tvbleid_mainmenu.setTextSize(22);
                    if (bandid == null) {
                        bandName = "N/A";
                    } else {
                        bandName = DisplayUtils.getClingDevicePrefix();

                        LogUtil.logInfo(tag, "getClingDevicePrefix is " + bandName);
                        boolean clingPackage = ClingCommonUtil.isClingPackage();

                        if(clingPackage && bandName.contains("PEAK")) {
                            bandName = bandName.replace("PEAK","TRON");
                        }
                        bandName = bandName + " " + bandid;
                    }
                    tvbleid_mainmenu.setText(bandName);
                    /******* display band id Stop ***********/
                    updateVersionText();
                    // The order below only matters for the log lines; each helper reads shared
                    // state on its own.
                    updateFirmwareBadge();
                    updateBleStatusIcon();
                    LogUtil.logInfo(tag, "set SetBleConnectionStatus()");
                    updateSyncProgress();
                    updateBatteryViews();
                }
            });
        }
    }

    /**
     * Also called from onGattDisconnected and networkCallback outside updateSyncInfo, so it posts
     * to the UI thread itself.
     */
    void updateFirmwareBadge() {
        if (!isDestroyed()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View vNewUpdateBadge = findViewById(R.id.view_newupdatebadge);
                    if (DeviceState.getInstance().updateInfo == null) {
                        LogUtil.logInfo(tag, "ClingData.getInstance().mCfim == null");
                    }
                    //show red dot for new band version
                    if (DeviceState.getInstance().updateInfo != null &&
                            !ClingCommonUtil.isOemPackage() &&
                            DisplayUtils.isValidText(DeviceState.getInstance().updateInfo.url) &&
                            DeviceState.getInstance().updateInfo.version != null &&
                            DeviceState.getInstance().getDeviceInfo() != null &&
                            DeviceState.getInstance().getDeviceInfo().softwareVersion != null &&
                            DisplayUtils.compareVersion(DeviceState.getInstance().updateInfo.version, DeviceState.getInstance().getDeviceInfo().softwareVersion) > 0) {
                        // Reached only if every check passes: update info is present, the package
                        // is not OEM, the URL is valid, both versions are non-null and
                        // compareVersion reports the server version as newer. The null checks come
                        // before the dereferences, so short-circuiting stops at the first missing
                        // piece; otherwise the badge is GONE.
                        vNewUpdateBadge.setVisibility(View.VISIBLE);
                    } else {
                        vNewUpdateBadge.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * With no service, the icon is left unchanged. The connected icon needs both a bound account
     * and a live connection.
     */
    void updateBleStatusIcon() {
        if (!isDestroyed()) {
            ImageView ivStatus = (ImageView) findViewById(R.id.iv_btstatuscling_mm);
            if (communicatorService == null) return;
            boolean isBound = ClingSharedPreferenceUtil.getInstance().isAccountBound();
            if (isBound && communicatorService.isBleConnected()) {
                ivStatus.setImageResource(R.drawable.card_ic_connected);
            } else {
                ivStatus.setImageResource(R.drawable.card_ic_disconnected);
            }
        }
    }

    /**
     * The bar's full width is 18 dp, scaled by the battery level clamped to 100. Example at
     * density 2: 36 px full, level 50 gives 18 px, level 120 clamps to 36 px. The bar is red at 10
     * or below and green above. With no bound account or no connection, the width is 0 and the bar
     * red.
     */
    void updateBatteryViews() {
        if (!isDestroyed()) {
            ImageView ivBatteryLevel = (ImageView) findViewById(R.id.iv_batterylevel_mainmenu);
            ivBatteryLevel.setBackgroundColor(Color.GREEN);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivBatteryLevel.getLayoutParams();
            int w = DisplayUtils.dpToPx(18);
            boolean isBind = ClingSharedPreferenceUtil.getInstance().isAccountBound();
            if (isBind && communicatorService != null
                    && communicatorService.isBleConnected()) {
                int batJ = DeviceState.getInstance().getDeviceInfo().batteryLevel;
                batJ = batJ > 100 ? 100 : batJ;
                // The float cast keeps the fraction; integer division would turn 50 / 100 into 0.
                layoutParams.width = (int) (w * (float) batJ / 100);

                ivBatteryLevel.setBackgroundColor(batJ <= 10 ? Color.RED : Color.GREEN);
            } else {
                layoutParams.width = 0;
                ivBatteryLevel.setBackgroundColor(Color.RED);
            }
            ivBatteryLevel.setLayoutParams(layoutParams);

            TextView tvbatterypercentage = (TextView) findViewById(R.id.tv_battery_percentage);
            String formatString = this.getString(R.string.menu_battery_percent);
            if (!ClingSharedPreferenceUtil.getInstance().isAccountBound()) {
                tvbatterypercentage.setText(String.format(formatString, 0));
            } else {
                // The bar above is already updated when this return leaves the percentage text
                // unchanged.
                if (communicatorService == null) {
                    return;
                }

                if (communicatorService.isBleConnected()) {
                    int battJ = DeviceState.getInstance().getDeviceInfo().batteryLevel;
                    battJ = battJ > 100 ? 100 : battJ;
                    tvbatterypercentage.setText(String.format(formatString, battJ));
                } else {
                    tvbatterypercentage.setText(String.format(formatString, 0));
                }
            }
        }
    }

    /**
     * Does nothing when networkRequester is null. The Cling package on a Chinese locale uses the
     * typed request with "b8"; every other case uses the plain request. Both pass the app language
     * index and networkCallback, and the reply arrives in onResponse with a HashMap.
     */
    void requestLatestFirmwareVersion() {
        if (networkRequester != null) {
            int nLanguageIndex = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
            LogUtil.logInfo(tag, "MainMenuActivity requestLatestFirmwareVersion nLanguageIndex is " + nLanguageIndex);

            boolean isKeyRequest = false;

            if (ClingCommonUtil.isClingPackage()) {
                if (DisplayUtils.isChineseLocale()) {
                    isKeyRequest = true;
                }
            }

            if (isKeyRequest) {
                networkRequester.requestLatestVersionByType("b8", nLanguageIndex, networkCallback);
            } else {
                networkRequester.requestLatestVersion(nLanguageIndex, networkCallback);
            }
        }
    }

    /**
     * Shared by the firmware-version and sign-out requests. It tells their replies apart by URL
     * prefix against ClingNetWorkService.mServerBaseUrl, and their failures by request name.
     */
    private ResponseListener networkCallback = new ResponseListener() {

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onResponse(ServerRequest request, String s) {
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap hashMap) {
            // A firmware-info reply only triggers a badge refresh, which reads
            // DeviceState.updateInfo.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/updatecling")) {
                LogUtil.logInfo(tag, "file/updatecling" + " map is " + hashMap.toString());
                //show red dot for new band version
                updateFirmwareBadge();
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/logout")) {
                // The mask shown by the logout dialog is removed once the server answers the
                // sign-out.
                MainMenuActivity.this.removeMaskView();
            }
            return true;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object data) {
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object data) {
            // Every failure shows the error and removes the mask, whichever request failed.
            MainMenuActivity.this.showErrorMessage(data);
            MainMenuActivity.this.removeMaskView();
            // A failed sign-out still ends the session locally: the logout flag is stored and the
            // app restarts to its startup screen.
            if (request != null && request.requestName != null && request.requestName.equals("signOutRequest")) {
                ClingSharedPreferenceUtil.getInstance().setLogoutFlag();
                restartToStartup();
                return;
            }
            if (request != null && request.url != null && request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/updatecling")) {

            }
        }
    };
}
