/*
 * Runs the startup screen: it gates the app behind a privacy-policy dialog and runtime-permission
 * requests, then either resumes sign-in for a remembered account or shows a banner carousel that
 * ends in sign-in. onCreate picks the theme, prepares the databases, starts the network service,
 * builds the privacy dialog if the policy is not yet accepted, wires the pager listener and shows
 * banners cached from the last run. Banner data travels from the server response through
 * fileDownloadListener into handleStartupImages, which creates one image view per URL; once enough
 * downloads arrive, pageViews is filled and refreshPagerAdapter rebinds the pager. A Timer
 * advances pages, and reaching the last page posts delayedLoginRunnable through delayHandler;
 * permissionsGranted gates both paths and is cleared when the permission callbacks report a
 * denial.
 */
package com.tortavia.cling.login;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.adapter.BannerPagerAdapter;
import app.model2.AccountInfo;
import app.net.ImageUploader;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.BleDisconnectDao;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.DeviceState;
import app.util.LogUtil;
import app.util.PermissionUtil;
import app.util.UserInfoDao;
import app.util.VersionUtil;
import app.util2.ClingCommonUtil;
import app.util2.ImageLoader;
import app.util2.LocaleUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingPageDotView;
import com.tortavia.cling.baseview.ClingViewPager;
import com.tortavia.cling.util.baseactivity.ClingAppVersionCheckActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;

/**
 * Startup activity class for the primary application
 */
public class StartupActivity extends ClingAppVersionCheckActivity {

    private static final String TAG = StartupActivity.class.getSimpleName();

    /**
     * Created on the main thread in onCreate, so delayedLoginRunnable always runs on the main
     * looper; postDelayedSignIn needs both fields assigned.
     */
    private Handler delayHandler;
    private Runnable delayedLoginRunnable;
    private BannerPagerAdapter pagerAdapter;
    /**
     * Page of the privacy dialog: 0 is the first page, and agreeing with the box ticked sets it to
     * 2; any non-zero value makes the next agree tap dismiss the dialog and start permission
     * requests.
     */
    private int policyStep = 0;
    private ClingViewPager viewPager = null;
    /**
     * pageViews holds the downloaded banner pages and localPageViews the bundled intro pages;
     * onPageSelected and setupPageIndicator pick one by isGeheatPackage().
     */
    private List pageViews, localPageViews;
    private int[] guideImageIdsA = {R.mipmap.guide_a};
    private int[] guideImageIdsB = {R.mipmap.guide_b};
    private int[] guideImageIdsC = {R.mipmap.guide_cling2};
    /**
     * Drawables that loadLocalImages turns into pages, one ImageView each, giving a three-page
     * carousel.
     */
    private int[] introImageIds= {R.mipmap.guide_geheat_k1, R.mipmap.guide_geheat_k2, R.mipmap.guide_geheat_k3};
    /**
     * Filled from the "photos" and "totalcount" keys of the banner response; pages are built only
     * when the list holds at least totalPhotoCount URLs.
     */
    private ArrayList<String> photoUrls;
    private int totalPhotoCount = 0;
    /**
     * One image view per URL in photoUrls, in the same order, each waiting for its download;
     * copied into pageViews once every expected download has been reported.
     */
    private ArrayList downloadedPageViews;
    private int pageCount = 0;
    /**
     * Both are null whenever no auto-scroll is running; cancelAutoScroll restores that state.
     */
    private TimerTask autoScrollTask = null;
    private Timer autoScrollTimer = null;
    /**
     * Milliseconds: the first page turn comes 2500 ms after startAutoScroll and each later one
     * 2500 ms after that; scrollInterval is also the wait before sign-in once the last page is
     * shown.
     */
    private int scrollDelay = 2500;
    private int scrollInterval = 2500;
    private TextView txtvCloudExperience;

    /**
     * Cached copy of the stored acceptance; the permission dialog handlers re-read the preference
     * instead of trusting this value.
     */
    private boolean privacyAccepted = false;
    private AlertDialog privacyDialog;
    /**
     * Starts true so the sign-in paths work when no permission request is ever made; only the
     * permission result handling sets it false, and then or later sets it true again when every
     * permission is held.
     */
    private boolean permissionsGranted = true;

    /**
     * permissionIndex is the next slot of permissions to check and permissionTotal its length; the
     * permission chain continues while the index is below the total.
     */
    private int permissionTotal = 0;
    private int permissionIndex = 0;

    private String[] permissions;

    /**
     * Counts download responses for URLs in photoUrls; reset to 0 when it reaches totalPhotoCount
     * so the next batch counts from zero.
     */
    private int downloadedCount = 0;

    /**
     * Queues delayedLoginRunnable on the main looper; a delay of 0 runs it on the next loop pass,
     * and each call queues another run until cancelDelayHandler removes them all.
     */
    private void postDelayedSignIn(long delay) {
        LogUtil.logInfo(TAG, "ENTER IN postDelayOnStartup");
        delayHandler.postDelayed(delayedLoginRunnable, delay);

    }

    /**
     * Removes every queued run of delayedLoginRunnable; the null checks cover calls made before
     * onCreate has assigned the handler and runnable.
     */
    private void cancelDelayHandler() {
        LogUtil.logInfo(TAG, "cancelDelayHandler entered");
        try {
            if (null != delayHandler && null != delayedLoginRunnable) {
                LogUtil.logInfo(TAG, "cancelDelayHandler removing auto login");
                delayHandler.removeCallbacks(delayedLoginRunnable);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posted to the UI thread because it is reached from the permission result callback; the
     * dialog cannot be cancelled, so its confirm button is the only way out, and that button signs
     * in only when the stored privacy acceptance is set.
     */
    private void showPermissionDeniedDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ClingCommonUtil.isGeheatPackage()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(StartupActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.layout_permission_alert_dialog, null);
                    AlertDialog dialog = builder.create();
                    dialog.setView(layout, 0, 0, 0, 0);

                    dialog.setCancelable(false);
                    dialog.show();
                    TextView tvInfoMsg = layout.findViewById(R.id.permission_dialog_message);
                    tvInfoMsg.setText(getString(R.string.loc_service_not_avai));
                    TextView subTextView = layout.findViewById(R.id.permission_dialog_subtitle);
                    subTextView.setText(getString(R.string.grant_permission_hint));
                    TextView btnConfirm = layout.findViewById(R.id.permission_dialog_confirm_btn);
                    TextView btnCancel = layout.findViewById(R.id.permission_dialog_cancel_btn);
                    LinearLayout llButtonPanel = layout.findViewById(R.id.button_panel);

                    View divider = layout.findViewById(R.id.button_divider_view);

                    // With the cancel button and divider hidden and the panel's weights summing to
                    // one, the single confirm button spans the button row.
                    btnCancel.setVisibility(View.GONE);
                    llButtonPanel.setWeightSum(1);

                    divider.setVisibility(View.GONE);

                    btnConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Re-read from preferences because the privacy dialog's agree handler
                            // writes the stored value without updating this field.
                            privacyAccepted = ClingSharedPreferenceUtil.getInstance().isPrivacyPolicyAccepted();
                            if (privacyAccepted) {
                                txtvCloudExperience.setVisibility(View.GONE);
                                startAutoSignIn();
                            }
                        }
                    });

                }else{
                AlertDialog dialog = createAlertDialog(StartupActivity.this,0, getString(R.string.loc_service_not_avai), getString(R.string.grant_permission_hint));
                // The only button is BUTTON_NEGATIVE labelled OK, so the switch handles that one
                // case.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.OK), (di, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            di.dismiss();
                            privacyAccepted = ClingSharedPreferenceUtil.getInstance().isPrivacyPolicyAccepted();
                            if(privacyAccepted){
                                startAutoSignIn();
                            }
                            break;
                    }
                });
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                }
            }
        });
    }

    @Override
    protected void onCancelled() {

    }

    /**
     * Cancels any running timer first so at most one task moves the pager; the Timer fires on its
     * own thread, so the current item is read there and the page change is posted to the UI
     * thread. Pages turn only when the adapter has more than one item, e.g. with three pages the
     * pager moves from 0 to 1 at 2500 ms and to 2 at 5000 ms.
     */
    private void startAutoScroll() {
        cancelAutoScroll();

        autoScrollTask = new TimerTask() {
            @Override
            public void run() {
                if ((null != viewPager) && (null != viewPager.getAdapter())) {
                    if (viewPager.getAdapter().getCount() > 1) {
                        int currentItem = viewPager.getCurrentItem();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                viewPager.setCurrentItem((currentItem + 1), true);
                            }
                        });
                    }
                }
            }
        };

        autoScrollTimer = new Timer();
        autoScrollTimer.scheduleAtFixedRate(autoScrollTask, scrollDelay, scrollInterval);
    }

    /**
     * Removes the pending timed sign-in first so it cannot fire after exitApp.
     */
    @Override
    protected void handleBackKey() {
        cancelDelayHandler();
        exitApp();
    }

    @Override
    protected boolean isLoggedOut() {
        return true;
    }

    /**
     * With a remembered account and the logout flag cleared, the carousel, indicator and login
     * button are hidden and sign-in continues if permissions are held; that branch returns either
     * way, so no banners are fetched. Otherwise only isEyetoeyePackage() builds set up the
     * indicator and request fresh banners here; other builds do nothing.
     */
    @Override
    protected void onNetworkReady() {
        super.onNetworkReady();
        AccountInfo account = UserInfoDao.getDefaultUser();
        if (!ClingSharedPreferenceUtil.getInstance().isLogoutFlag() && (null != account)) {
            viewPager.setVisibility(View.GONE);
            findViewById(R.id.page_indicator).setVisibility(View.GONE);
            findViewById(R.id.BtnStartupLogin).setVisibility(View.GONE);
            if (permissionsGranted) {
                LogUtil.logInfo(TAG, "hasAllPermissionsGranted");
                if (ClingCommonUtil.isGeheatPackage()) {
                    txtvCloudExperience.setVisibility(View.GONE);
                }
                // Continuing auto login
                startAutoSignIn();
            }
            return;
        }

        // We probably not logged in
        if (ClingCommonUtil.isEyetoeyePackage()) {
            setupPageIndicator();
            requestStartupImages();
            return;
        }
    }

    /**
     * The theme is set before super.onCreate and setContentView so the inflated views use it.
     * Language value 1 gives the English theme; 2, 3, or an app locale whose language ends in "zh"
     * gives AppTheme; anything else is English, e.g. value 0 with locale zh gives AppTheme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.enableTag(TAG);

        int themeNo = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
        LogUtil.logInfo(TAG,"jdoe StartupActivity onCreate ClingSharedPreferenceUtil.getInstance().getAPPLanguage()  is "+themeNo);

        if (ClingCommonUtil.isGeheatPackage()) {
            setTheme(R.style.AppThemeGeheat);
        } else {
            if(themeNo == 1){
                LogUtil.logInfo(TAG,"startup applang eng");
                setTheme(R.style.AppTheme_Eng);
            }else if(themeNo == 2 || themeNo == 3 || (LocaleUtil.getAppLocale(StartupActivity.this).getLanguage().endsWith("zh"))) {
                setTheme(R.style.AppTheme);
            }else{
                setTheme(R.style.AppTheme_Eng);
            }
        }

        // These run before the task-root check, so an instance that finishes at once still resets
        // and initialises the databases.
        ClingCommonUtil.resetDatabase(this);

        UserInfoDao.initTable();
        BleDisconnectDao.initDatabase();

        super.onCreate(savedInstanceState);

        // If this activity is not the root activity, we finish it immediately
        if (!isTaskRoot()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_login_cling);

        if (ClingCommonUtil.isClingPackage()) {
            showVersionInfo();
        }

        if (ClingCommonUtil.isGeheatPackage()) {
            txtvCloudExperience = findViewById(R.id.txtv_cloud_experience);
            txtvCloudExperience.setVisibility(View.VISIBLE);

            // Clears the login flag and posts sign-in with no delay; nothing is posted while
            // permissionsGranted is false.
            txtvCloudExperience.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtil.logInfo(TAG, "TxtvCloudExperience clicked");
                    ClingSharedPreferenceUtil.getInstance().setLoginFlag(false);

                    if (permissionsGranted) {
                        LogUtil.logInfo(TAG, "TxtvCloudExperience postDelayOnStartup");
                        postDelayedSignIn(0);
                    }
                }
            });
        }

        ClingCommonUtil.setComponentsEnabled(this, true);

        // A saved custom server is applied only for isEyetoeyePackage() builds after its
        // configuration was completed; applyServerAddress derives the upload port from it.
        if (ClingCommonUtil.isEyetoeyePackage() && ClingSharedPreferenceUtil.getInstance().isEteConfigServerDone()) {
            String serverAddr = ClingSharedPreferenceUtil.getInstance().getEteConfigServerAddr();
            String port = ClingSharedPreferenceUtil.getInstance().getEteConfigServerPort();
            applyServerAddress(serverAddr, port);
        }

        needsNetwork = true;

        // Starts the network service; onNetworkReady is the later callback that decides between
        // sign-in and banners.
        Intent startNetworkServiceIntent = new Intent(this, ClingNetWorkService.class);
        startService(startNetworkServiceIntent);


        viewPager = findViewById(R.id.ViewPagerStartup);
        viewPager.setScrollable(true);

        // Shown only until acceptance is stored; the dialog is shown first and its window then
        // resized to full screen, given a transparent background and its content replaced by the
        // custom layout.
        privacyAccepted = ClingSharedPreferenceUtil.getInstance().isPrivacyPolicyAccepted();
        if (!privacyAccepted) {
            LogUtil.logInfo(TAG, "Privacy policy false");
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.layout_privacy_policy_dialog, null);
            privacyDialog = new AlertDialog.Builder(this).create();
            privacyDialog.show();
            Window window = privacyDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            window.setContentView(layout);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);

            TextView agreeText = layout.findViewById(R.id.tv_agree_text);
            TextView refuseText = layout.findViewById(R.id.tv_refuse_text);
            RadioButton agreeCheckBox = layout.findViewById(R.id.rb_agree_check_box);

            if (ClingCommonUtil.isGeheatPackage()) {
                agreeCheckBox.setBackground(getResources().getDrawable(R.drawable.selector_geheat_history_sort_type));
            }


            TextView tv_user_policy = layout.findViewById(R.id.tv_user_policy);
            TextView tx_goto_agreement_yun = layout.findViewById(R.id.tx_goto_agreement_yun);
            TextView tx_goto_third_privacy = layout.findViewById(R.id.tx_goto_third_privacy);
            // The agreement and third-party links are offered only for isGeheatPackage() builds.
            if (!ClingCommonUtil.isGeheatPackage()) {
                tx_goto_agreement_yun.setVisibility(View.GONE);
                tx_goto_third_privacy.setVisibility(View.GONE);

            }

            ConstraintLayout conLayout = layout.findViewById(R.id.privacy_dialog_layout);
            RelativeLayout relativeLayout01 = layout.findViewById(R.id.notryagain_layout01);
            RelativeLayout relativeLayout02 = layout.findViewById(R.id.notryagain_layout02);

            // Every change, ticked or unticked, sets the agree button background to the same
            // colour.
            agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked && !ClingCommonUtil.isGeheatPackage()) {
                    }
                    agreeText.setBackgroundColor(getResources().getColor(R.color.geheat_theme_dark_blue));

                }
            });

            // Two-step flow: on the first page a tap with the box ticked stores acceptance, hides
            // the first page's layouts, shows the second, relabels the button and hides refuse; an
            // unticked first tap does nothing. Any later tap dismisses the dialog and starts the
            // permission requests.
            agreeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = agreeCheckBox.isChecked();
                    if (checked) {
                        ClingSharedPreferenceUtil.getInstance().setPrivacyPolicy(true);
                    }

                    if (policyStep == 0) {
                        if (checked) {
                            policyStep = 2;
                            conLayout.setVisibility(View.GONE);
                            relativeLayout01.setVisibility(View.GONE);
                            relativeLayout02.setVisibility(View.VISIBLE);
                            agreeText.setText(R.string.privacy_dialog_confirm_btn_text);
                            refuseText.setVisibility(View.GONE);
                        }
                    } else {
                        privacyDialog.dismiss();
                        // On R and newer the permissions are requested one at a time through
                        // requestNextPermission, the list chosen by version: notification
                        // permissions on T and newer, getNoPermissions on S and Sv2, the Bluetooth
                        // list otherwise. On M through Q only the location request is made.
                        // Nothing is requested when hasAllPermissions already holds.
                        if (VersionUtil.isAndroidR()) {
                            if (!PermissionUtil.hasAllPermissions(StartupActivity.this)) {
                                permissions = PermissionUtil.getBluetoothPermissions();
                                if (VersionUtil.isAndroidT()) {
                                    permissions = PermissionUtil.getNotificationPermissions();
                                } else if (VersionUtil.isAndroidSv2()
                                        || VersionUtil.isAndroidS()) {
                                    permissions = PermissionUtil.getNoPermissions();
                                }
                                // permissionIndex still holds its start value of 0 here, so the
                                // chain begins at the first entry.
                                permissionTotal = permissions.length;
                                LogUtil.logInfo(TAG,"get PermissionTotal\uff1a"+ permissionTotal);
                                requestNextPermission();
                            }
                        } else {
                            if (VersionUtil.isAndroidM()) {
                                if (!PermissionUtil.hasAllPermissions(StartupActivity.this)) {
                                    LogUtil.logInfo(TAG,"\u5728Location\u9875 checkClingPermission");
                                    PermissionUtil.requestLocationPermission(StartupActivity.this);
                                }
                            }
                        }
                    }
                }
            });

            // Refusing the policy dismisses the dialog and exits without storing anything.
            refuseText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    privacyDialog.dismiss();
                    exitApp();
                }
            });

            // Picks the policy page by the default locale: language "zh" gives the Chinese page,
            // any other, e.g. "fr", the English page; isEyetoeyePackage() and isGeheatPackage()
            // builds then replace that choice with their own page.
            tv_user_policy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String sysLanguage = Locale.getDefault().getLanguage();
                    LogUtil.logInfo(TAG, "sysLanguage is " + sysLanguage);
                    Uri uri = Uri.parse("https://static.vendor.example/policy/policy_CN.html");
                    if (sysLanguage != null && sysLanguage.length() > 0 && sysLanguage.equals("zh")) {
                        uri = Uri.parse("https://static.vendor.example/policy/policy_CN.html");
                    } else {
                        uri = Uri.parse("https://static.vendor.example/policy/policy_EN.html");
                    }
                    if (ClingCommonUtil.isEyetoeyePackage()) {
                        uri = Uri.parse("https://portal.partner-one.example/policy/privacy.html");
                    }
                    if(ClingCommonUtil.isGeheatPackage()) {
                        uri = Uri.parse("https://www.partner-two.example/agreement/privacy-protocol.html");
                    }
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                }
            });

            // Opens the user agreement for isGeheatPackage() builds; other builds keep the default
            // page, though this link is hidden for them.
            tx_goto_agreement_yun.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String sysLanguage = Locale.getDefault().getLanguage();
                    LogUtil.logInfo(TAG, "sysLanguage is " + sysLanguage);
                    Uri uri = Uri.parse("https://static.vendor.example/policy/policy_CN.html");

                    if(ClingCommonUtil.isGeheatPackage()) {
                        uri = Uri.parse("https://www.partner-two.example/agreement/user-agreement.html");
                    }
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                }
            });
        }

        // Connect a listener
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                LogUtil.logInfo(TAG, "mViewPager onPageScrolled is in " + position);
            }

            @Override
            public void onPageSelected(int position) {
                LogUtil.logInfo(TAG, "mViewPager onPageSelected is in " + position);

                // Maps the pager position onto a page index by remainder, e.g. with three pages
                // position 4 gives 1.
                int itemNumber = ClingCommonUtil.isGeheatPackage() ? localPageViews.size() : pageViews.size();
                int realPos = position % itemNumber;

                LogUtil.logInfo(TAG, "mViewPager onPageSelected is in real:" + realPos);

                ClingPageDotView cpdv = findViewById(R.id.page_indicator);
                if (null != cpdv) {
                    LogUtil.logInfo(TAG, "mViewPager onPageScrolled setHilight "+ realPos);
                    cpdv.setVisibility(View.VISIBLE);
                    cpdv.setHighlight(realPos);
                } else {
                    LogUtil.logInfo(TAG, "cpdv == null");
                }

                // Only pageViews is tested, so the last-page trigger needs downloaded pages. With
                // three pages, reaching index 2 stops the auto-scroll and, if permissions are
                // held, delayedLoginRunnable runs 2500 ms later.
                if (null != pageViews) {
                    if (pageViews.size() - 1 == realPos) {
                        cancelAutoScroll();
                        if (permissionsGranted){
                            postDelayedSignIn(scrollInterval);
                        }
                    }
                }

                if (ClingCommonUtil.isGeheatPackage()) {
                    cpdv.setVisibility(View.VISIBLE);
                    txtvCloudExperience.setVisibility(View.VISIBLE);
                }
            }
        });
        // Shows the banners stored from the previous response at once, before the network is
        // ready.
        loadCachedStartupImages();

        // The runnable starts sign-in only when loadLoginFlag reports false; otherwise it only
        // logs.
        delayHandler = new Handler();
        delayedLoginRunnable = new Runnable() {
            @Override
            public void run() {
                if (!userSettings.loadLoginFlag()) {
                    LogUtil.logInfo(TAG, "!mPref.isAppLoggedIn()");
                    if (ClingCommonUtil.isGeheatPackage()) {
                        txtvCloudExperience.setVisibility(View.GONE);
                    }
                    startAutoSignIn();
                } else {
                    LogUtil.logInfo(TAG, "mPref.isAppLoggedIn()");
                }
            }
        };
        // The login button is hidden for isGeheatPackage() builds.
        Button BtnStartupLogin = findViewById(R.id.BtnStartupLogin);
        if (ClingCommonUtil.isGeheatPackage()) {
            BtnStartupLogin.setVisibility(View.GONE);

        }

        BtnStartupLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes any pending timed sign-in so startAutoSignIn is not started a second
                // time by the timer path.
                cancelDelayHandler();
                startAutoSignIn();
            }
        });
    }

    // Requests the permissions one at a time, skipping those already granted
    private void requestNextPermission() {
        // An ungranted permission is requested with request code 0 and the index is advanced in
        // the same call, so onRequestPermissionsResult sees the next slot and continues the chain.
        // A granted one only advances the index and recurses, e.g. with three permissions and the
        // first two granted, the recursion reaches index 2, requests it and leaves the index at 3.
        if (ContextCompat.checkSelfPermission(this, permissions[permissionIndex]) != PackageManager.PERMISSION_GRANTED) {
            LogUtil.logInfo(TAG,"PermissionNum ungranted is "+permissionIndex);
            LogUtil.logInfo(TAG,"Permission ungranted is "+permissions[permissionIndex]);
            PermissionUtil.requestPermissionIfNeeded(this,permissions[permissionIndex++],0);
        } else {
            LogUtil.logInfo(TAG,"PermissionNum granted is "+permissionIndex);

            permissionIndex++;

            if (permissionIndex < permissionTotal)
                requestNextPermission();
        }
    }

    /**
     * Stops the auto-scroll, frees bitmaps held in the image cache for each banner URL and removes
     * those entries, then frees bitmaps still held by the page views. The isRecycled checks
     * prevent recycling a bitmap twice when the cache and a view share it. The privacy dialog is
     * dismissed so its window does not outlive the activity.
     */
    @Override
    public void onDestroy() {
        cancelAutoScroll();
        int themeNo = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
        LogUtil.logInfo(TAG,"jdoe StartupActivity onDestroy ClingSharedPreferenceUtil.getInstance().getAPPLanguage()  is "+themeNo);

        if (photoUrls != null) {
            for (String url : photoUrls) {
                BitmapDrawable cachedDrawable = ImageLoader.getCachedBitmapDrawable(url);
                if (cachedDrawable != null) {
                    Bitmap bitmap = cachedDrawable.getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    ImageLoader.removeCachedBitmap(url);
                }
            }
        }

        if (pageViews != null) {
            for (View view : (List<View>) pageViews) {
                if (view instanceof ImageView) {
                    Drawable drawable = ((ImageView) view).getDrawable();
                    if (drawable instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                }
            }
        }

        if (null != privacyDialog) {
            privacyDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * A fling that starts inside the pager returns false and skips the base gesture handling,
     * leaving the swipe to the pager.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        final int x = (int) e1.getX();
        final int y = (int) e1.getY();
        if (isTouchInView(x, y, viewPager)) {
            return false;
        }

        return super.onFling(e1, e2, velocityX, velocityY);
    }

    /**
     * Pairs with onResume: the receiver registered there is unregistered here and the timer is
     * stopped while the screen is hidden.
     */
    @Override
    protected void onPause() {
        cancelAutoScroll();
        unregisterReceiver(domainFailedReceiver);
        super.onPause();
    }

    /**
     * Only request code 0, used by every request here, is handled. On R and newer the chain
     * continues while slots remain; after the last one, holding every permission sets the flag and
     * rebuilds the indicator, which can restart auto-scroll, while any denial clears the flag,
     * shows the denied dialog and stops the pending sign-in and scrolling. Before R the first
     * result must be granted and hasAllPermissions must then hold.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 0:
                if (VersionUtil.isAndroidR()) {
                    LogUtil.logInfo(TAG, "onRequestPermissionsResult android R");

                    for (int i = 0; i < permissions.length; i++) {
                        LogUtil.logInfo(TAG, "onRequestPermissionsResult permissions:%s,grantResults[%d]:%d", permissions[i], i, grantResults[i]);
                    }
                    LogUtil.logInfo(TAG, "PermissionNum:%d, PermissionTotal:%d", permissionIndex, permissionTotal);

                    if (permissionIndex < permissionTotal)
                        requestNextPermission();
                    else {
                        if (PermissionUtil.hasAllPermissions(this)) {
                            permissionsGranted = true;
                            setupPageIndicator();
                        } else {
                            permissionsGranted = false;
                            showPermissionDeniedDialog();
                            cancelDelayHandler();
                            cancelAutoScroll();
                        }
                    }
                } else {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        if (PermissionUtil.hasAllPermissions(this)) {
                            permissionsGranted = true;
                            setupPageIndicator();
                        } else {
                            permissionsGranted = false;
                            showPermissionDeniedDialog();
                            cancelDelayHandler();
                            cancelAutoScroll();
                        }
                    } else {
                        permissionsGranted = false;
                        LogUtil.logInfo(TAG, "ClingPermissionUtil permission not granded");
                        showPermissionDeniedDialog();
                        cancelDelayHandler();
                        cancelAutoScroll();
                    }
                }
                break;
        }
    }

    /**
     * Registers the domain-failure receiver for as long as the screen is in front: not exported on
     * T and newer, and limited to senders holding RECEIVER_PERMISSION on older versions.
     */
    @Override
    protected void onResume() {
        super.onResume();

        int themeNo = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
        LogUtil.logInfo(TAG,"jdoe StartupActivity onResume ClingSharedPreferenceUtil.getInstance().getAPPLanguage()  is "+themeNo);

        IntentFilter intentFilter = new IntentFilter("com.tortavia.cling.network.CLingNetWorkService.ACTION_GET_NETWORK_DOMAIN_FAILED");
        if (VersionUtil.isAndroidT()) {
            registerReceiver(domainFailedReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(domainFailedReceiver, intentFilter, VersionUtil.RECEIVER_PERMISSION, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super .onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        int themeNo = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
        LogUtil.logInfo(TAG,"jdoe StartupActivity onStart ClingSharedPreferenceUtil.getInstance().getAPPLanguage()  is "+themeNo);

    }

    /**
     * Builds one center-cropped ImageView per bundled drawable, binds a new adapter over them and
     * sets up the indicator. OutOfMemoryError is caught separately because it is an Error and
     * escapes the Exception handler; after either failure the pager keeps its previous adapter.
     */
    private void loadLocalImages() {
        localPageViews = new ArrayList<ImageView>();
        try {
            for (int i = 0; i < introImageIds.length; i++) {
                ImageView view = new ImageView(StartupActivity.this);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setImageResource(introImageIds[i]);
                localPageViews.add(view);
            }

            pagerAdapter = new BannerPagerAdapter(localPageViews);

            viewPager.setScrollable(true);

            viewPager.setAdapter(pagerAdapter);

            setupPageIndicator();

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages are built only when the URL list covers the expected count, e.g. 3 URLs with
     * totalcount 3 give three views, while 2 URLs with totalcount 3 give none. Each view starts
     * its download through loadImageCached, and fileDownloadListener counts the results before
     * anything is shown. isGeheatPackage() builds always fall back to the bundled intro pages,
     * whatever the data held.
     */
    private void handleStartupImages(Map mapData) {
        if (mapData != null) {
            Map data = DisplayUtils.getMap(mapData, "data");
            if (data != null) {
                photoUrls = DisplayUtils.getArrayList(data, "photos");
                totalPhotoCount = DisplayUtils.getInt(data, "totalcount");

                // Only build the pages when the full list of photo urls is present
                if ((photoUrls != null) && (photoUrls.size() >= totalPhotoCount)) {
                    downloadedPageViews = new ArrayList<>();

                    for (String url : photoUrls) {
                        RecyclingImageView iv = new RecyclingImageView(StartupActivity.this);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        downloadedPageViews.add(iv);

                        loadImageCached(iv, url, fileDownloadListener, false, false);
                    }
                }
            }
        }

        if (ClingCommonUtil.isGeheatPackage()) {
            loadLocalImages();
        }
    }

    /**
     * Reads the map that saveStartupImages stored under "startup_images", or whatever the
     * preference util returns when nothing is stored.
     */
    private void loadCachedStartupImages() {
        Map mapData = ClingSharedPreferenceUtil.getInstance().loadContentMap("startup_images");
        handleStartupImages(mapData);
    }

    /**
     * No request is made while networkRequester is null; the reply arrives through
     * fileDownloadListener.onResponse.
     */
    private void requestStartupImages() {
        if (networkRequester != null) {
            networkRequester.requestStartupAD(fileDownloadListener);
        }
    }

    /**
     * Hops to the UI thread, stores the response first so the next launch can show the same
     * banners, then rebuilds the pages from it.
     */
    private void onStartupImagesLoaded(final Map data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (data != null) {
                    saveStartupImages(data);
                    handleStartupImages(data);

                    if (photoUrls != null) {
                        int size = photoUrls.size();
                        int max = totalPhotoCount;
                    }
                }
            }
        });
    }

    /**
     * Handles both the banner list request and each image download it triggers.
     */
    private ResponseListener fileDownloadListener = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest request, Object cookie) {
            if ((request == null) || (request.url == null)) {
                return;
            }

            LogUtil.logInfo(TAG, "onFileDownloadResponse(), url: %s", request.url);

            dismissProgressDialog();

            createImageView(request.url, cookie);

            // Only URLs in the current list are counted, and a repeated response for one URL
            // counts again. With totalcount 3 the third matching response resets the counter,
            // copies the downloaded views into pageViews and rebinds the pager on the UI thread.
            if ((photoUrls != null) && photoUrls.contains(request.url)) {
                downloadedCount++;
                if (downloadedCount >= totalPhotoCount) {
                    downloadedCount = 0;

                    if (pageViews == null) {
                        pageViews = new ArrayList<>();
                    }
                    pageViews.clear();
                    if (downloadedPageViews != null) {
                        pageViews.addAll(downloadedPageViews);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshPagerAdapter();
                        }
                    });
                }
            }
        }

        // Any failure dismisses the progress dialog and shows the error for the request's cookie.
        @Override
        public void onNetworkFailed(ServerRequest data, Object cookie) {
            dismissProgressDialog();

            if ((data != null) && (data.url != null)) {
                if (data.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/show/photos")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (photoUrls != null) {
                                int size = photoUrls.size();
                            }
                        }
                    });
                }
            }

            showErrorMessage(cookie);
        }

        @Override
        public void onResponse(ServerRequest request, String responseString) {
        }

        // Hands the data on only when status_code equals "200", ignoring case, and the request URL
        // targets the banner photos endpoint; every response returns true.
        @Override
        public boolean onResponse(final ServerRequest request, HashMap mapData) {
            final Map data = mapData;
            LogUtil.logInfo(TAG, "mapData is " + mapData.toString());

            String statusCode = (String) mapData.get("status_code");

            dismissProgressDialog();

            if (statusCode.equalsIgnoreCase("200") && (request != null)) {
                if ((request.url != null)
                        && request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/show/photos")) {
                        onStartupImagesLoaded(data);
                }
            }

            return true;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse httpResponse) {
            return false;
        }
    };

    /**
     * A null map is ignored, so a missing response leaves the stored banners in place.
     */
    private void saveStartupImages(Map savedData) {
        if (savedData != null) {
            ClingSharedPreferenceUtil.getInstance().saveContentMap("startup_images", savedData);
        }
    }

    /**
     * Shows "V" + versionName + "(" + versionCode + ")", e.g. name 2.1 and code 45 give
     * "V2.1(45)"; an empty name gives "V(45)".
     */
    private void showVersionInfo() {
        TextView tvVersion = findViewById(R.id.login_cling_version_info);
        ImageView switcher = findViewById(R.id.protocol_switcher);
        if (ClingCommonUtil.isClingPackage()) {
            switcher.setVisibility(View.VISIBLE);
        }
        tvVersion.setVisibility(View.VISIBLE);
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String verName = TextUtils.isEmpty(pinfo.versionName) ? "" : pinfo.versionName;
            String verCode = TextUtils.isEmpty(String.valueOf(pinfo.versionCode)) ? "" : String.valueOf(pinfo.versionCode);

            String versionTxt = "V" + verName + "(" + verCode + ")";
            tvVersion.setText(versionTxt);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * On the domain-failure broadcast, shows a dialog that cannot be cancelled; each of its two
     * buttons stores a fixed fallback server domain, sets keepAlive, points the network service at
     * the stored domain and sets a matching upload URL.
     */
    private BroadcastReceiver domainFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.tortavia.cling.network.CLingNetWorkService.ACTION_GET_NETWORK_DOMAIN_FAILED".equals(intent.getAction())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(StartupActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.alt_dialog_bluetooth_firmware_download_failed, null);
                final AlertDialog dialog = builder.create();
                dialog.setView(layout, 0, 0, 0, 0);
                dialog.setCancelable(false);
                dialog.show();

                TextView detect_other_service = layout.findViewById(R.id.bluetooth_dialog_detect_other_service);
                TextView dismiss = layout.findViewById(R.id.bluetooth_dialog_dismiss);

                detect_other_service.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ClingSharedPreferenceUtil pref = ClingSharedPreferenceUtil.getInstance();
                        pref.setLastUsedServerDomain("http://203.0.113.10:8068/");
                        DeviceState.getInstance().keepAlive = true;
                        ClingNetWorkService.mServerBaseUrl = pref.getLastUsedServerDomain();
                        ImageUploader.setServerUrl("http://203.0.113.11:8091/api/direct");
                    }
                });

                dismiss.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ClingSharedPreferenceUtil pref = ClingSharedPreferenceUtil.getInstance();
                        pref.setLastUsedServerDomain("http://203.0.113.12:8068/");
                        DeviceState.getInstance().keepAlive = true;
                        ClingNetWorkService.mServerBaseUrl = pref.getLastUsedServerDomain();
                        ImageUploader.setServerUrl("http://203.0.113.12:8091/api/direct");
                    }
                });
            }
        }
    };

    /**
     * Does nothing once the activity is destroyed. The first call creates and binds an adapter
     * over pageViews; later calls stop the auto-scroll, swap in the new items and notify the
     * adapter, without restarting the scroll.
     */
    private void refreshPagerAdapter() {
        if (isDestroyed()) {
            return;
        }

        if (pagerAdapter == null) {
            pagerAdapter = new BannerPagerAdapter(pageViews);
            viewPager.setAdapter(pagerAdapter);
        } else {
            cancelAutoScroll();
            pagerAdapter.setItems(pageViews);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Takes the page count from the bundled list for isGeheatPackage() builds and from the
     * downloaded list otherwise. With one or more pages it builds the indicator; with more than
     * one it restarts auto-scroll, except for isGeheatPackage() builds, which are swiped by hand;
     * a single page gets a touch listener that consumes every touch.
     */
    private void setupPageIndicator() {
        if ((null != pageViews) || (null != localPageViews)) {
            int itemNumber = ClingCommonUtil.isGeheatPackage() ? localPageViews.size() : pageViews.size();
            pageCount = itemNumber;
            if (pageCount > 0) {
                LogUtil.logInfo(TAG, "ClingPageDotView setupview is in");
                ((ClingPageDotView) findViewById(R.id.page_indicator)).setupView(pageCount);
            }

            if (pageCount > 1) {
                if (!ClingCommonUtil.isGeheatPackage()) {
                    cancelAutoScroll();
                    startAutoScroll();
                }
            } else {
                // Don't allow user slide page on the single page view
                viewPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent ev) {
                        LogUtil.logInfo(TAG, "onTouch is in");
                        return true;
                    }
                });
            }
        }
    }

    private void applyServerAddress(String serverAddr, String port) {
        String baseUrl = serverAddr + ":" + port + "/";
        dbgToast(baseUrl);
        ClingNetWorkService.setApiServerAddr(baseUrl);
        ImageUploader.setServerUrl(serverAddr + ":" + (Integer.valueOf(port).intValue() + 1) + "/api/direct");
    }

    /**
     * Cancels and clears both the task and the timer, since a cancelled Timer cannot be scheduled
     * again; startAutoScroll then creates fresh ones, and repeated calls do nothing more.
     */
    private void cancelAutoScroll() {
        if (null != autoScrollTask) {
            autoScrollTask.cancel();
            autoScrollTask = null;
        }
        if (null != autoScrollTimer) {
            autoScrollTimer.cancel();
            autoScrollTimer = null;
        }
    }
}
