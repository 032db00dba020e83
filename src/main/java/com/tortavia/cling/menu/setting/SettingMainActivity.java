/*
 * Builds the settings hub screen: onCreate finds every menu entry, shows either the guest panel or
 * the scrolling settings list, hides entries according to the settings mode and the partner build,
 * and wires each entry to open its own screen, a web page or a confirmation dialog. The
 * clear-cache, clear-data and close-account entries share one custom confirm-dialog layout. The
 * clear-data and close-account actions send requests through networkRequester with the shared
 * responseListener. That listener tells their replies apart by URL prefix and then removes the
 * mask, dismisses the progress indicator, shows a toast or logs the user out.
 */
package com.tortavia.cling.menu.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.net.ResponseListener;
import app.net.ServerRequest;

import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.homepage.ReminderMainV2Activity;
import com.tortavia.cling.homepage.SleepReminderActivity;
import com.tortavia.cling.social.SportInfoSyncActivity;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;

import java.util.HashMap;

import org.apache.http.HttpResponse;

public class SettingMainActivity extends ClingNavigationActivity {
    /**
     * Log tag for this screen; onCreate turns it on before calling super.onCreate, so any logging
     * under it during base setup is already enabled.
     */
    private static final String TAG = SettingMainActivity.class.getSimpleName();

    @Override
    protected void initNavBar(){
        // Binds the inherited navBar to this layout's bar; onCreate sets its title right after
        // super.onCreate, so this binding must already have happened by then.
        navBar = (NavigationBarView)this.findViewById(R.id.settingMainMenuNavigationBar);
    }

    /**
     * Nothing here waits for the network: requests are sent only from the dialog buttons, and each
     * is skipped if networkRequester is null.
     */
    @Override
    protected void onNetworkReady() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.enableTag(TAG);
        // Every view lookup and the navBar title below run after super.onCreate, which relies on
        // the content layout and navBar being set through the overridden hooks.
        super.onCreate(savedInstanceState);
        navBar.setNavTitle(R.string.settings);

        View		generalSetting = findViewById(R.id.bttnSetSettings);
        View		aboutSetting = findViewById(R.id.bttnSetAbout);
        TextView    bubbleSettingText = (TextView)findViewById(R.id.SetBubbleSettingstv);
        View		bubbleSetting = findViewById(R.id.bttnSetBubbleSetting);
        TextView    SetSmartNotificationtv = (TextView)findViewById(R.id.SetSmartNotificationtv);

        View		smartNotification = findViewById(R.id.bttnSetSmartNotification);
        View		deviceSetting = findViewById(R.id.bttnSetDevice);
        View		reminderSetting = findViewById(R.id.bttnSetReminder);
        View		sleepReminderSetting = findViewById(R.id.bttnSetSleepReminder);
        TextView    accountSecuritytv = (TextView)findViewById(R.id.SetAccountSecuritytv);
        View		advanceSetting = findViewById(R.id.bttnSetAdvance);
        View		privacySetting = findViewById(R.id.bttnSetPrivacy);
        View		passwordSetting = findViewById(R.id.bttnSetPassword);
        View		languageSetting = findViewById(R.id.bttnSetLanguage);
        View		manualSetting = findViewById(R.id.bttnSetUserManual);
        View		sportInfoSync = findViewById(R.id.bttnSetSportInfoSync);
        // The first sport-info-sync entry is hidden in every mode, so the later mode and partner
        // checks that hide it again change nothing; the visible way to that screen is
        // bttnSetSportInfoSync2, which launches the same activity with the same bundle.
        sportInfoSync.setVisibility(View.GONE);
        View		closeAccount = findViewById(R.id.bttnSetcloseAccount);
        View		cxWebsite = findViewById(R.id.bttnSetCxWebsite);
        View		deviceAlarm = findViewById(R.id.bttnSetDeviceAlarm);
        ScrollView deviceScrollView = (ScrollView)findViewById(R.id.deviceScrollView);
        RelativeLayout guestLayout = (RelativeLayout)findViewById(R.id.guestLayout);
        View            bttnAccountSecurity = findViewById(R.id.bttnAccountSecurity);
        View            bttnSetGeneral = findViewById(R.id.bttnSetGeneral);
        View            bttnSetSportInfoSync = findViewById(R.id.bttnSetSportInfoSync2);
        View            bttnSetCache = findViewById(R.id.bttnSetCache);
        TextView        clearDataText = (TextView)findViewById(R.id.clearData);
        TextView        dataSizeAmount = (TextView)findViewById(R.id.dataSizeText);

        // Exactly one of the two containers is visible: guest mode shows guestLayout, and every
        // other case shows the scrolling settings list.
        if( ClingCommonUtil.usesGuestLayout() ){
            deviceScrollView.setVisibility(View.GONE);
            guestLayout.setVisibility(View.VISIBLE);
        } else {
            deviceScrollView.setVisibility(View.VISIBLE);
            guestLayout.setVisibility(View.GONE);
        }

        // Full mode keeps every entry. Lite and basic are checked on their own, so if both report
        // true the union of their hidden sets is removed. Lite alone keeps bubble, privacy and
        // password but drops the website link. Basic alone keeps the website link but also drops
        // bubble, privacy and password.
        if (!DisplayUtils.isFullSettingsMode()) {
            if(DisplayUtils.isLiteSettingsMode()){
                SetSmartNotificationtv.setVisibility(View.GONE);
                smartNotification.setVisibility(View.GONE);
                deviceSetting.setVisibility(View.GONE);
                reminderSetting.setVisibility(View.GONE);
                sleepReminderSetting.setVisibility(View.GONE);
                sportInfoSync.setVisibility(View.GONE);
                manualSetting.setVisibility(View.GONE);
                cxWebsite.setVisibility(View.GONE);
            }

            if(DisplayUtils.isBasicSettingsMode()){
                SetSmartNotificationtv.setVisibility(View.GONE);
                smartNotification.setVisibility(View.GONE);
                deviceSetting.setVisibility(View.GONE);
                reminderSetting.setVisibility(View.GONE);
                sleepReminderSetting.setVisibility(View.GONE);
                bubbleSettingText.setVisibility(View.GONE);
                bubbleSetting.setVisibility(View.GONE);
                privacySetting.setVisibility(View.GONE);
                passwordSetting.setVisibility(View.GONE);
                manualSetting.setVisibility(View.GONE);
                sportInfoSync.setVisibility(View.GONE);
            }
        }

        // Partner builds lose the website link and the sport-sync entry whatever the settings
        // mode.
        if(ClingCommonUtil.isPartnerPackage()){
            cxWebsite.setVisibility(View.GONE);
            sportInfoSync.setVisibility(View.GONE);
        }

        // Alarm support is refreshed only when none of the three checks shows alarm support, that
        // is, no native alarm, not full mode and no in-app alarm. The deviceAlarm click handler is
        // attached either way.
        if (!DisplayUtils.hasNativeAlarm() && !DisplayUtils.isFullSettingsMode() && !DisplayUtils.hasAppAlarm()) {
            DisplayUtils.refreshAlarmSupport();
        }

        // The remaining handlers just start the matching screen through openActivity; an entry
        // hidden above still gets its listener but cannot be tapped while GONE.
        generalSetting.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(SettingGeneralActivity.class);
            }
        });

        smartNotification.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(SettingSmartNotificationActivity.class);
            }
        });

        deviceSetting.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(DeviceSettingViewPagerActivity.class);
            }
        });

        reminderSetting.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(ReminderMainV2Activity.class);
            }
        });

        privacySetting.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(SettingPrivacyActivity.class);
            }
        });

        passwordSetting.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(SettingPasswordActivity.class);
            }
        });

        languageSetting.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(SettingAppLanguageActivity.class);
            }
        });

        sleepReminderSetting.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(SleepReminderActivity.class);
            }
        });

        advanceSetting.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(SettingAdvanceActivity.class);
            }
        });


        manualSetting.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(SettingUserManualActivity.class);
            }
        });

        sportInfoSync.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // Same key and value as the second sport-sync entry, so both launch paths look
                // identical to the target activity.
                bundle.putInt("Launch source index", 0);
                openActivityWithBundle(SportInfoSyncActivity.class, bundle);
            }
        });

        aboutSetting.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(SettingAboutActivity.class);
            }
        });

        bubbleSetting.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(SettingBubbleActivity.class);
            }
        });

        cxWebsite.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the fixed address to whichever app handles ACTION_VIEW for web links.
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/"));
                startActivity(it);
            }
        });

        deviceAlarm.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog only records a confirmation:
                // DisplayUtils.setAlarmAlertConfirmed(true) runs solely on the positive button,
                // and dismissing it any other way leaves the flag unchanged.
                AlertDialog alertDialog = createAlertDialog(SettingMainActivity.this, 2,
                        getString(R.string.warning),
                        getString(R.string.confirm_cmd));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.understand),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        DisplayUtils.setAlarmAlertConfirmed(true);
                                        break;
                                }
                            }
                        }
                );
                alertDialog.show();
            }
        });

        bttnAccountSecurity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(SettingAccountSecurity.class);
            }
        });

        bttnSetGeneral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(SettingGeneralActivity.class);
            }
        });

        bttnSetSportInfoSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("Launch source index", 0);
                openActivityWithBundle(SportInfoSyncActivity.class, bundle);
            }
        });

        // The size label is only written when the cache holds bytes; with 0 or less it keeps
        // whatever text the layout defines.
        long cacheSize = ClingCommonUtil.getImageCacheSize();
        if(cacheSize > 0){
            String strSize = DisplayUtils.formatByteSize(cacheSize);
            dataSizeAmount.setText(strSize);
        }

        // The anonymous click listener needs a final reference to capture, and dataSizeAmount is
        // not declared final.
        final TextView dataSizeTextView = dataSizeAmount;

        bttnSetCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog body comes from the inflated dialog_confirm layout with zero padding.
                // It is not cancelable, so only the sure or cancel text closes it. dialogView is
                // inflated here, so its children can be looked up whether or not the dialog is
                // shown.
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        SettingMainActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View    dialogView = inflater.inflate(
                        R.layout.dialog_confirm, null);
                final AlertDialog dialog = builder.create();
                dialog.setView(dialogView, 0, 0, 0, 0);
                dialog.setCancelable(false);
                dialog.show();

                TextView contentTV = (TextView)dialogView.findViewById(R.id.dialog_content);
                contentTV.setText(getString(R.string.clear_cache));
                TextView detailTV = (TextView)dialogView.findViewById(R.id.dialog_more_details);
                detailTV.setText(getString(R.string.confirm_cmd));

                TextView okTV = (TextView) dialogView.findViewById(R.id.dialog_sure);
                TextView cancelTV = (TextView) dialogView
                        .findViewById(R.id.dialog_cancel);
                okTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // clearImageCache returns how many files it deleted; a positive count goes
                        // into the formatted toast, and 0 or less shows the no-file message.
                        int fileDeletedCount = ClingCommonUtil.clearImageCache();
                        if( fileDeletedCount > 0 ){
                            showToast(String.format(getResources().getString(R.string.image_cache_clear_fmt), fileDeletedCount));
                        } else {
                            showToast(getResources().getString(R.string.image_cache_clear_no_file));
                        }
                        // The label is reset to "0B" after any confirmed clear, including one that
                        // deleted nothing.
                        dataSizeTextView.setText("0B");
                    }
                });

                cancelTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });
            }
        });


        // Clear data signs the user out. The order is: dismiss the dialog, show the mask, commit
        // the pending minute data, send the sign-out request, then handleLogout. handleLogout runs
        // right away and does not wait for the server reply.
        clearDataText.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        SettingMainActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View    dialogView = inflater.inflate(
                        R.layout.dialog_confirm, null);
                final AlertDialog dialog = builder.create();
                dialog.setView(dialogView, 0, 0, 0, 0);
                dialog.setCancelable(false);
                dialog.show();

                TextView contentTV = (TextView)dialogView.findViewById(R.id.dialog_content);
                contentTV.setText(getString(R.string.cling_clear_data));
                TextView detailTV = (TextView)dialogView.findViewById(R.id.dialog_more_details);
                detailTV.setText(getString(R.string.confirm_clear_data));

                TextView okTV = (TextView) dialogView.findViewById(R.id.dialog_sure);
                TextView cancelTV = (TextView) dialogView
                        .findViewById(R.id.dialog_cancel);
                okTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The mask stays up until responseListener sees the auth/logout reply or
                        // failure and calls removeMaskView.
                        showMaskView();
                        if (null != communicatorService) {
                            // Both calls are guarded because the service and requester may be
                            // null; in that case the step is skipped and the logout below still
                            // runs.
                            communicatorService.commitAllMinData(10);
                        }
                        if (null != networkRequester) {
                            networkRequester.signOutRequest(responseListener);
                        }
                        handleLogout();
                    }
                });

                cancelTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();

                    }
                });
            }
        });

        // Close account differs from clear data: the logout happens only after the server
        // confirms. The red detail text marks the action as destructive.
        closeAccount.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.logInfo(TAG, "closeAccount clicked");

                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingMainActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                View    dialogView = inflater.inflate(
                        R.layout.dialog_confirm, null);

                final AlertDialog dialog = builder.create();
                dialog.setView(dialogView, 0, 0, 0, 0);
                dialog.setCancelable(false);
                dialog.show();

                TextView contentTV = (TextView)dialogView.findViewById(R.id.dialog_content);
                contentTV.setText(getString(R.string.close_account_msg));
                TextView detailTV = (TextView)dialogView.findViewById(R.id.dialog_more_details);
                detailTV.setText(getString(R.string.close_account));
                detailTV.setTextColor(getResources().getColor(R.color.red_light));

                TextView okTV = (TextView) dialogView.findViewById(R.id.dialog_sure);
                TextView cancelTV = (TextView) dialogView
                        .findViewById(R.id.dialog_cancel);
                okTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The progress indicator started here is ended by responseListener,
                        // whether the close/youraccount request succeeds or fails.
                        showDefaultProgress();

                        DeviceState devState = DeviceState.getInstance();
                        // The account to close is the user id held in DeviceState at the moment of
                        // the tap.
                        int userid = devState.getUserId();
                        if (null != networkRequester) {
                            networkRequester.closeAccount(userid, responseListener);
                        }
                    }
                });

                cancelTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();

                    }
                });
            }
        });
    }

    @Override
    protected void setActivityContentLayout() {
        // The only place this screen's content layout is set; the view lookups in onCreate depend
        // on it.
        setContentView(R.layout.activity_menu_setting_main);
    }

    /**
     * Shared by the sign-out and close-account requests. Each callback matches request.url against
     * the server base URL plus a fixed path prefix. A reply whose URL matches neither prefix is
     * ignored.
     */
    ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onNetworkFailed(ServerRequest request, Object errorInfo) {
            // A failed sign-out only removes the mask, because the local logout already ran when
            // the user confirmed.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/logout")) {
                removeMaskView();
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "close/youraccount")) {
                LogUtil.logInfo(TAG, "onResponse close/youraccount failed ");
                // A failed close request ends the progress indicator and shows a failure toast;
                // the user stays logged in.
                dismissProgressAsync();
                showToast(R.string.close_account_req_failed);
            }
        }

        @Override
        public void onResponse(ServerRequest request, String result) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request,
                                        HttpResponse response) {
            // Raw HTTP responses are not handled here.
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap result) {
            // Both recognised paths, and unrecognised ones too, return true from this map-form
            // callback.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/logout")) {
                removeMaskView();
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "close/youraccount")) {
                LogUtil.logInfo(TAG, "onResponse close/youraccount map is " + result.toString());
                showToast(R.string.close_account_req_success);
                dismissProgressAsync();
                // The toast and the progress dismissal are called directly, but handleLogout is
                // posted to the UI thread, so logout runs there whatever thread delivered the
                // reply.
                runOnUiThread(new Runnable() {
                    public void run() {
                        handleLogout();
                    }
                });
            }
            return true;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request,
                                           Object respons) {
        }
    };
}
