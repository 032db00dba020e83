/*
 * Drives a settings "about" screen and a hidden test panel for streaming RRI data from a connected
 * device. pageMode picks one of three views: the about container, the agreement/privacy web view
 * and the contact web view. showPage builds the chosen one and slide animations swap them, and
 * handleNavBack returns from either web view to the about page. The panel uses the
 * communicatorService from the base activity: start and stop buttons send a stream config, and
 * rriCallback counts each V2 sample and appends it to a file under the app's external files
 * directory. onCreate must register that callback and set rriFile before samples arrive, and
 * responseListener logs server responses matched by URL prefix.
 */
package com.tortavia.cling.menu.setting;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.VersionUtil;
import app.util.PermissionUtil;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.menu.sandbox.SandboxActivity;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_RRIDATACONFIG;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAMRRIDATACONFIG;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAMRRI_REQPARAM;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_PARAM;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;

import app.health.model.OssUploadParam;

import app.net.ServerRequest;
import app.net.ResponseListener;

import app.util2.LocaleUtil;

/**
 * Each page is rebuilt by its show method on every switch, so the listeners and view states set
 * there are set again each time a page is shown.
 */
public class SettingAboutActivity extends ClingNavigationActivity {

    private static final String TAG = "SettingAboutActivity";

    private TextView titleView = null;
    /**
     * Counts taps on the version number text and is reset only after a tap brings it to 8. The
     * field outlives page switches, so taps made before leaving for a web view still count when
     * the about page is shown again.
     */
    private int sandboxTapCount = 0;
    /**
     * Read by showAgreementPage to pick the partner URL and the nav title; each click handler that
     * switches to AGREEMENT_PAGE sets it first.
     */
    private int agreementType = WebViewType.AGREEMENT; // 0 - agreement, 1 - privacy

    /**
     * Current page, read by handleNavBack to decide whether back leaves the activity or only
     * returns to the about page.
     */
    private int pageMode = SettingAboutActivity.ABOUT_PAGE;

    /**
     * Both filled in onCreate from the package's PackageInfo; if the lookup throws they stay null
     * and the version format shows "null" in their place.
     */
    private String versionName = null;
    private String versionCode = null;


    private static final int ABOUT_PAGE = 0;
    private static final int AGREEMENT_PAGE = 1;
    private static final int RRI_PAGE = 2;
    /**
     * Shared config objects handed to communicatorService. Each request changes only one field
     * (TransMode or Reqparam) and keeps the rest as they are.
     */
    private PERIPHERAL_GOGPS_RRIDATACONFIG rriDataConfig = new PERIPHERAL_GOGPS_RRIDATACONFIG();
    private PERIPHERAL_GOGPS_STREAMRRIDATACONFIG streamConfig = new PERIPHERAL_GOGPS_STREAMRRIDATACONFIG();
    private PERIPHERAL_GOGPS_STREAMRRI_REQPARAM streamReqParam = new PERIPHERAL_GOGPS_STREAMRRI_REQPARAM();
    /**
     * Starts at 1 and is set back to 1 by each edit of the duration field.
     */
    private int inputDirty = 1;
    /**
     * Built in onCreate as rridata_test.txt inside getExternalFilesDir(null); every streamed
     * sample is appended to it.
     */
    private File rriFile;
    /**
     * Opened lazily by the first sample after start and kept open across samples; the stop button
     * closes it and sets it to null.
     */
    private RandomAccessFile rriWriter = null;
    /**
     * Samples received since the last stop. It is raised in the stream callback and shown through
     * updateRriCountView.
     */
    private int rriCount = 0;

    /**
     * Asks the device for its stream parameters. Reqparam is set to 1, the config is pushed to the
     * service and then sent at once. The answer comes back through rriCallback.onStreamRriParam,
     * which fills the param text view. Without a service it only logs.
     */
    private void sendRriParamRequest() {
        streamReqParam.Reqparam = 1;
        if (communicatorService != null) {
            LogUtil.logInfo(TAG, "streamrri_reqparam : " + streamReqParam.toString());
            communicatorService.UpdateStreamRRIParam(streamReqParam);
            communicatorService.reqStreamRRIParamDirectly();
        } else {
            LogUtil.logInfo(TAG, "mClingCommService == null");
        }
    }

    /**
     * Values stored in agreementType: AGREEMENT loads the user agreement, PRIVACY the privacy
     * protocol (partner package only).
     */
    class WebViewType {
        public final static int AGREEMENT = 0;
        public final static int PRIVACY = 1;
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.setting_about_act);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.setting_about_act_nav_bar);
    }

    /**
     * From either web view page, pageMode goes back to ABOUT_PAGE and showAboutPage slides the
     * visible web view out. Only on the about page does back reach the base class.
     */
    @Override
    protected void handleNavBack() {
        if (this.pageMode == SettingAboutActivity.AGREEMENT_PAGE || this.pageMode == SettingAboutActivity.RRI_PAGE) {
            this.pageMode = SettingAboutActivity.ABOUT_PAGE;
            showPage(this.pageMode);
        } else {
            super.handleNavBack();
        }
    }

    @Override
    protected void onNetworkReady() {

    }

    /**
     * Empty; its only caller passes a String, which Java hands over as a copy of the reference.
     */
    public static void change(String v) {
    }


    @Override
    protected void onNavText2Clicked() {

    }

    /**
     * Order matters: the stream callback is registered before anything else, but only if the base
     * class has a service at this point. rriFile is set before any sample can be written, the
     * version fields are read before showPage formats them, and the page is built last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (communicatorService != null) {
            communicatorService.setmStreamRriCallback(rriCallback);
        }
        // Two steps: the first File is the external files directory path with a trailing
        // separator, the second resolves rridata_test.txt inside it. Nothing is created here; "rw"
        // mode creates the file on the first sample.
        rriFile = new File(getExternalFilesDir(null).getAbsolutePath() + File.separator);
        rriFile = new File(rriFile, "rridata_test.txt");

        LogUtil.enableTag(TAG);

        LogUtil.logInfo(TAG, "context.getFilesDir().getPath() is " + getFilesDir().getPath() + "\n");
        LogUtil.logInfo(TAG, "context.getFilesDir().getAbsolutePath() is " + getFilesDir().getAbsolutePath() + "\n");
        LogUtil.logInfo(TAG, "context.getCacheDir().getPath() is " + getCacheDir().getPath() + "\n");
        LogUtil.logInfo(TAG, "context.getCacheDir().getAbsolutePath() is " + getCacheDir().getAbsolutePath() + "\n");

        // Diagnostic path logging. A getExternalFilesDir call with a type such as "dir" or
        // DIRECTORY_MUSIC also creates that subdirectory if it is missing, per the platform's
        // contract.
        LogUtil.logInfo(TAG, "context.getExternalFilesDir().getPath() is " + getExternalFilesDir("").getPath() + "\n");
        LogUtil.logInfo(TAG, "context.getExternalFilesDir().getAbsolutePath() is " + getExternalFilesDir("").getAbsolutePath() + "\n");
        LogUtil.logInfo(TAG, "context.getExternalFilesDir(null).getPath() is " + getExternalFilesDir(null).getPath() + "\n");
        LogUtil.logInfo(TAG, "context.getExternalFilesDir(null).getAbsolutePath() is " + getExternalFilesDir(null).getAbsolutePath() + "\n");
        LogUtil.logInfo(TAG, "context.getExternalFilesDir(\"dir\").getPath() is " + getExternalFilesDir("dir").getPath() + "\n");
        LogUtil.logInfo(TAG, "context.getExternalFilesDir(\"dir\").getAbsolutePath() is " + getExternalFilesDir("dir").getAbsolutePath() + "\n");
        LogUtil.logInfo(TAG, "context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath() is " + getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath() + "\n");
        LogUtil.logInfo(TAG, "context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath() is " + getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "\n");
        LogUtil.logInfo(TAG, "context.getExternalCacheDir().getPath() is " + getExternalCacheDir().getPath() + "\n");
        LogUtil.logInfo(TAG, "context.getExternalCacheDir().getAbsolutePath() is " + getExternalCacheDir().getAbsolutePath() + "\n");
        for (File file : getExternalFilesDirs(null)) {
            LogUtil.logInfo(TAG, file.getAbsolutePath() + "\n");
        }
        LogUtil.logInfo(TAG, "context.Environment.getDataDirectory() is " + Environment.getDataDirectory() + "\n");
        LogUtil.logInfo(TAG, "context.getDir(\"files\", MODE_PRIVATE).getPath() is " + getDir("files", MODE_PRIVATE).getPath() + "\n");
        LogUtil.logInfo(TAG, "context.getDir(\"files\", MODE_PRIVATE).getAbsolutePath() is " + getDir("files", MODE_PRIVATE).getAbsolutePath() + "\n");
        LogUtil.logInfo(TAG, "Environment.getExternalStoragePublicDirectory(\"\").getPath() is " + Environment.getExternalStoragePublicDirectory("").getPath() + "\n");
        LogUtil.logInfo(TAG, "Environment.getExternalStoragePublicDirectory(\"\").getAbsolutePath() is " + Environment.getExternalStoragePublicDirectory("").getAbsolutePath() + "\n");
        LogUtil.logInfo(TAG, "Environment.getExternalStoragePublicDirectory(\"files\").getPath() is " + Environment.getExternalStoragePublicDirectory("files").getPath() + "\n");
        LogUtil.logInfo(TAG, "Environment.getExternalStoragePublicDirectory(\"files\").getAbsolutePath() is " + Environment.getExternalStoragePublicDirectory("files").getAbsolutePath() + "\n");

        String string_test=new String("now");
        // Because the reference is passed by value, string_test still refers to the same "now"
        // string that the next line logs, whatever change does.
        change(string_test);
        LogUtil.logInfo(TAG, "1:" + string_test);
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;
        try {
            // Flag 0 asks for no extra package data; versionCode is turned into a String so both
            // fields can fill %s slots in the version format.
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // pageMode is ABOUT_PAGE on a new instance, so creation always opens on the about page.
        showPage(this.pageMode);
    }

    /**
     * Called when a slide ends, with the view now covered or slid away. Making it GONE is what
     * lets showAboutPage later find the one web view that is still VISIBLE.
     */
    @Override
    protected void onSlideAnimationDone(View view) {
        LogUtil.logInfo(TAG, "SlideAnimationDone is in ");
        view.setVisibility(View.GONE);
    }

    /**
     * Returning false leaves fling gestures unconsumed.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * RRI_PAGE is served by showContactPage, so the RRI row opens the contact web view.
     */
    private void showPage(int mode) {
        switch (mode) {
            case SettingAboutActivity.ABOUT_PAGE:
                showAboutPage();
                break;
            case SettingAboutActivity.AGREEMENT_PAGE:
                showAgreementPage();
                break;
            case SettingAboutActivity.RRI_PAGE:
                showContactPage();
            default:
                break;
        }
    }

    /**
     * Slides out whichever web view is showing, makes the about container visible and wires all of
     * its rows and test panel buttons. setOnClickListener replaces the previous handler, so
     * calling this again does not stack click handlers.
     */
    private void showAboutPage() {
        final RelativeLayout aboutContainer = (RelativeLayout) findViewById(R.id.setting_about_act_container);
        ImageView ivBack = (ImageView) findViewById(R.id.setting_about_act_back_icon);
        View separator = findViewById(R.id.setting_about_act_separator);
        // Partner package: white background, and the separator and back icon are hidden.
        if (ClingCommonUtil.isPartnerPackage() == true) {
            aboutContainer.setBackgroundColor(Color.WHITE);
            separator.setVisibility(View.GONE);
            ivBack.setVisibility(View.GONE);
        }


        // back
        ImageView iv = (ImageView) findViewById(R.id.setting_about_act_back_icon);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        final WebView privacyPage = (WebView) findViewById(R.id.setting_about_act_privacy_page);

        final WebView contactPage = (WebView) findViewById(R.id.setting_about_act_contact_page);
        // Only one web view is slid out; privacy is checked first. Once its animation ends it is
        // GONE, so the next call falls through to the contact page check.
        if (privacyPage.getVisibility() == View.VISIBLE) {
            slideOutToRightListener(privacyPage, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    aboutContainer.clearAnimation();
                    onSlideAnimationDone(privacyPage);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else if (contactPage.getVisibility() == View.VISIBLE) {
            slideOutToRightListener(contactPage, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    aboutContainer.clearAnimation();
                    onSlideAnimationDone(contactPage);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        // The container is made visible at once, so it is already under the web view as that
        // slides away.
        aboutContainer.setVisibility(View.VISIBLE);

        final RelativeLayout agreementRow = (RelativeLayout) findViewById(R.id.setting_about_act_agreement_row);
        TextView tvAgreement = (TextView) findViewById(R.id.setting_about_act_agreement_txt);
        ImageView ivAgreement = (ImageView) findViewById(R.id.setting_about_act_agreement_indicator);

        RelativeLayout versionRow = (RelativeLayout) findViewById(R.id.setting_about_act_version_row);
        TextView tvVersion = (TextView) findViewById(R.id.setting_about_act_version_txt);
        ImageView ivVersion = (ImageView) findViewById(R.id.setting_about_act_version_indicator);
        TextView tvVersionNumber = (TextView) findViewById(R.id.setting_about_act_version_number);
        TextView tv1 = (TextView) findViewById(R.id.setting_about_act_version_number2);
        // The second version text is hidden in the US version.
        if (DisplayUtils.isUsVersion() == true) {
            tv1.setVisibility(View.GONE);
        }
        // tapping the version text 8 times opens the sandbox
        tvVersionNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sandboxTapCount++;
                // The counter goes back to 0 when the sandbox opens, so the 8th, 16th and later
                // multiples of 8 open it again.
                if (sandboxTapCount >= 8) {
                    openActivity(SandboxActivity.class);
                    sandboxTapCount = 0;
                }
            }
        });

        // Only the calendar year is taken from the current time; it fills the last slot of the
        // version format.
        long currentTime = System.currentTimeMillis();// 获取系统时间
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        String strYear = String.valueOf(calendar.get(Calendar.YEAR));

        LogUtil.logInfo(TAG, "AppmakerVersion: %s, AppmakerSubVersion is %s, strYear is %s", this.versionName, this.versionCode, strYear);
        String version_suffix = "";
        if (DisplayUtils.isUsVersion() == true) {
            version_suffix = "-US";
        }
        // Argument order is name, code, suffix, year. With versionName "2.1", code 35 and the US
        // build, the slots get "2.1", "35" and "-US", followed by the year.
        String version = String.format(getString(R.string.setting_about_act_version_number), this.versionName, this.versionCode, version_suffix, strYear);

        if (ClingCommonUtil.isPartnerPackage() == true) {
            ivAgreement.setImageResource(R.drawable.menu_indicator_blue);
            tvAgreement.setTextColor(getResources().getColor(R.color.app_blue));
            ivVersion.setImageResource(R.drawable.menu_indicator_blue);
            tvVersion.setTextColor(getResources().getColor(R.color.app_blue));
            tvVersionNumber.setTextColor(getResources().getColor(R.color.app_blue));
            // The partner format string receives the same four arguments, so both string resources
            // must take them in this order.
            version = String.format(getString(R.string.partner_setting_about_act_version_number), this.versionName, this.versionCode, version_suffix, strYear);
        }
        tvVersionNumber.setText(version);
        // 用户协议
        int language = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
        LogUtil.logInfo(TAG, "jdoe StartupActivity onCreate ClingSharedPreferenceUtil.getInstance().getAPPLanguage()  is " + language);
        // 1 is English; 2 and 3 show the agreement row like a Chinese system locale
        if (language == 1) {
            LogUtil.logInfo(TAG, "startup applang eng");
            agreementRow.setVisibility(View.GONE);
        } else if (language == 2 || language == 3) {
            agreementRow.setVisibility(View.VISIBLE);
        } else {
            // Any other stored language value falls back to the system locale. getLanguage gives
            // "zh" for Chinese, which shows the row, while "en" hides it.
            Locale locale_sys = LocaleUtil.getLocale(this);
            String lang_sys = locale_sys.getLanguage();
            if (lang_sys.endsWith("zh")) {
                agreementRow.setVisibility(View.VISIBLE);
            } else {
                agreementRow.setVisibility(View.GONE);
            }
        }

        // Always opens the user agreement; only the partner-only version row opens the privacy
        // variant.
        agreementRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageMode = SettingAboutActivity.AGREEMENT_PAGE; // agreement page
                agreementType = WebViewType.AGREEMENT;
                showPage(pageMode);
            }
        });

        // The RRI row is hidden each time this page is built; its click handler switches to
        // RRI_PAGE, which showPage maps to the contact web view.
        RelativeLayout rriRequestRow = (RelativeLayout) findViewById(R.id.setting_about_act_rri_row);
        rriRequestRow.setVisibility(View.GONE);

        rriRequestRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageMode = SettingAboutActivity.RRI_PAGE; // contact page
                showPage(pageMode);
            }
        });
        EditText rriDuration = (EditText) findViewById(R.id.setting_about_act_rri_duration);
        // setText runs before this call's watcher is added. addTextChangedListener adds rather
        // than replaces, so each rebuild of the page adds one more watcher; every one of them sets
        // inputDirty to 1.
        rriDuration.setText("0");
        rriDuration.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                inputDirty = 1;
            }

        });

        Button startBtn = (Button) findViewById(R.id.setting_about_act_start_rri_data);
        // Sets the start button's label text.
        startBtn.setText("开始");
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String permission;
                // Android 13 and up check READ_MEDIA_IMAGES, older versions
                // WRITE_EXTERNAL_STORAGE. If the permission is missing it is requested with code
                // 1002, and onRequestPermissionsResult starts the stream once it is granted. If it
                // is already granted, TransMode 1 starts the stream now.
                if (VersionUtil.isAndroid13OrHigher()) {
                    permission = Manifest.permission.READ_MEDIA_IMAGES;
                } else {
                    permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                }
                if (PermissionUtil.hasPermission(SettingAboutActivity.this, permission) == false) {
                    LogUtil.logInfo(TAG, "WRITE_EXTERNAL_STORAGE is not granted");
                    PermissionUtil.requestPermissionIfNeeded(SettingAboutActivity.this, permission, 1002);
                } else {
                    sendStreamConfig((byte) 1);
                }
            }
        });

        Button stopBtn = (Button) findViewById(R.id.setting_about_act_stop_rri_data);
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop sends TransMode 0 to end the stream, resets the on-screen count and closes the
                // current writer. The field is then cleared, so the next sample opens a new writer.
                sendStreamConfig((byte) 0);
                try {
                    if (rriWriter != null) {
                        rriCount = 0;
                        updateRriCountView();
                        rriWriter.close();
                        rriWriter = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        TextView rriParamTv = (TextView) findViewById(R.id.setting_about_act_rri_param_txt);

        // The reply to this request is shown by updateRriParamView, not here.
        Button monitorRriBtn = (Button) findViewById(R.id.setting_about_act_monitor_rri_param);
        monitorRriBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRriParamRequest();
            }
        });
        // Only the partner package forces the version row visible; otherwise it keeps whatever
        // visibility it already has.
        if (ClingCommonUtil.isPartnerPackage() == true) {
            versionRow.setVisibility(View.VISIBLE);
        }

        versionRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click does something only in the partner package, where it opens the privacy
                // protocol in the agreement web view.
                if (ClingCommonUtil.isPartnerPackage() == true) {
                    pageMode = SettingAboutActivity.AGREEMENT_PAGE; // privacy page
                    agreementType = WebViewType.PRIVACY;
                    showPage(pageMode);
                }
            }
        });

        // The default title is set first and then replaced for the partner package.
        navBar.setNavTitle(R.string.setting_about_act_title);
        if (ClingCommonUtil.isPartnerPackage() == true) {
            navBar.setNavTitle(R.string.website_navtitle);
        }
        navBar.setNavLeftClickable(true);
    }

    /**
     * handler.cancel() stops the load before the dialog appears, so the page is not shown. The
     * message follows the primary error, and any error not listed keeps the generic text. The only
     * button finishes the whole activity rather than just closing the dialog.
     */
    private void showSslErrorDialog(SslErrorHandler handler, SslError error) {
        handler.cancel();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = "SSL Certificate error.";
        switch (error.getPrimaryError()) {
            case SslError.SSL_UNTRUSTED:
                message = "The certificate authority is not trusted.";
                break;
            case SslError.SSL_EXPIRED:
                message = "The certificate has expired.";
                break;
            case SslError.SSL_IDMISMATCH:
                message = "The certificate Hostname mismatch.";
                break;
            case SslError.SSL_NOTYETVALID:
                message = "The certificate is not yet valid.";
                break;
        }
        builder.setTitle("SSL Certificate Error");
        builder.setMessage(message);
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingAboutActivity.this.finish();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the agreement web view over the about container. The partner package loads the
     * agreement or the privacy URL according to agreementType. Any other package loads one fixed
     * page whatever agreementType is, and keeps link navigation inside the web view. Once the
     * slide-in ends, the about container is hidden.
     */
    private void showAgreementPage() {
        final RelativeLayout aboutContainer = (RelativeLayout) findViewById(R.id.setting_about_act_container);
        final WebView privacyPage = (WebView) findViewById(R.id.setting_about_act_privacy_page);

        privacyPage.setVisibility(View.VISIBLE);
        if (ClingCommonUtil.isPartnerPackage() == true) {
            privacyPage.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    showSslErrorDialog(handler, error);
                }
            });
            final WebSettings webSettings = privacyPage.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Used to decode pages that do not declare their own charset.
            webSettings.setDefaultTextEncodingName("gb2312");
            String url = "https://www.partnerco.example/agreement/user-agreement.html";
            if (agreementType == WebViewType.PRIVACY) {
                url = "https://www.partnerco.example/agreement/privacy-protocol.html";
            }
            privacyPage.loadUrl(url);
        } else {
            final WebSettings webSettings = privacyPage.getSettings();
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);

            String url = "https://m.appmaker.example/home/software";
            privacyPage.loadUrl(url);
            privacyPage.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
        }
        slideInFromRightListener(privacyPage, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                privacyPage.clearAnimation();
                onSlideAnimationDone(aboutContainer);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The title follows agreementType in both package branches, even though the non-partner
        // page ignores it.
        int title_res_id = R.string.setting_about_act_agreement_title;
        if (agreementType == WebViewType.PRIVACY) {
            title_res_id = R.string.setting_about_act_agreement_title2;
        }
        navBar.setNavTitle(title_res_id);
        navBar.setNavLeftClickable(true);
    }

    /**
     * Only the partner package configures and loads a URL here. Otherwise the contact web view is
     * slid in with whatever it last held. The title is fixed.
     */
    private void showContactPage() {
        final RelativeLayout container = (RelativeLayout) findViewById(R.id.setting_about_act_container);

        final WebView contactPage = (WebView) findViewById(R.id.setting_about_act_contact_page);

        contactPage.setVisibility(View.VISIBLE);
        if (ClingCommonUtil.isPartnerPackage() == true) {
            contactPage.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    showSslErrorDialog(handler, error);
                }
            });
            final WebSettings webSettings = contactPage.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDefaultTextEncodingName("gb2312");
            String url = "https://partnerco.example/contact-details.html";
            contactPage.loadUrl(url);
        }
        slideInFromRightListener(contactPage, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                contactPage.clearAnimation();
                onSlideAnimationDone(container);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        int title_res_id = R.string.rri_sample_act_title_rril;

        navBar.setNavTitle(title_res_id);
        navBar.setNavLeftClickable(true);
    }

    /**
     * TransMode 1 starts the RRI stream and 0 stops it. The shared streamConfig is handed to the
     * service first and then sent at once, so the order of these two calls must stay as it is.
     */
    private void sendStreamConfig(byte transMode) {
        streamConfig.TransMode = transMode;
        LogUtil.logInfo(TAG, "streamconfig : " + streamConfig.toString());
        communicatorService.setPeripheralStreamRRIConfig(streamConfig);
        communicatorService.sendStreamRRIConfigDirectly();
    }

    /**
     * runOnUiThread runs at once on the UI thread and posts otherwise, so both the stream callback
     * and the stop click can call this. rriCount is read when the Runnable runs, not when it is
     * posted.
     */
    private void updateRriCountView() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView rriDataCount = (TextView) findViewById(R.id.setting_about_act_rri_data_count);
                rriDataCount.setText(String.valueOf(rriCount));
            }
        });
    }

    /**
     * Lays the device's auto-detect intervals and calibration values out on one line. The
     * calibration and screen fields are cast to int so they print as numbers.
     */
    private void updateRriParamView(final PERIPHERAL_GOGPS_STREAM_RRI_PARAM param) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView rriParamTv = (TextView) findViewById(R.id.setting_about_act_rri_param_txt);
                String string = "bpAuto:" + param.bpAutoDetInterval + "  " + "spAuto:" + param.spo2AutoDetInterval + "  " + "rriAuto:" + param.rriAutoDetInterval + "  " + "sugarAuto:" + param.sugarAutoDetInterval + "  " + "hrAuto:" + param.hrAutoDetInterval
                        + "  " + "bphp:" + (int) param.bphpCalibra + "  " + "bplp:" + (int) param.bplpCalibra + "  " + "presugar:" + (int) param.preSugarCalibra + "  " + "postsugar:" + (int) param.postSugarCalibra + "  " + "screen:" + (int) param.screenTouchEnable;
                rriParamTv.setText(string);
            }
        });
    }

    /**
     * Routes each reply by the path that follows ClingNetWorkService.mServerBaseUrl. No listed
     * prefix is the start of another, so the order of the checks does not change which branch
     * runs.
     */
    private ResponseListener responseListener = new ResponseListener() {

        @Override
        public void onFileDownloadResponse(ServerRequest serverRequest, Object object) {

        }

        @Override
        public void onNetworkFailed(ServerRequest serverRequest, Object object) {
            // Only the OSS token request reports failures to the user; failures of any other
            // request are ignored here.
            if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/oss/token")) {
                LogUtil.logInfo(TAG, "onNetworkFailed file/oss/token is in");
                showErrorMessage(object);
            }
        }

        @Override
        public void onResponse(ServerRequest serverRequest, String value) {

        }


        @SuppressWarnings("rawtypes")
        @Override
        public boolean onResponse(ServerRequest serverRequest, HashMap dictionary) {
            if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "weather/Forecast")) {
                LogUtil.logInfo(TAG, "onResponse weather/Forecast map is" + dictionary.toString());

            } else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/chart/get")) {
                LogUtil.logInfo(TAG, "onResponse data/chart/get map is" + dictionary.toString());
            } else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "friend/search")) {
                LogUtil.logInfo(TAG, "onResponse friend/search map is" + dictionary.toString());
            } else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "friend/add")) {
                LogUtil.logInfo(TAG, "onResponse friend/add map is" + dictionary.toString());
            } else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/oss/token")) {
                LogUtil.logInfo(TAG, "onResponse file/oss/token map is" + dictionary.toString());
                OssUploadParam ossUploadServerParam = new OssUploadParam(dictionary);
                LogUtil.logInfo(TAG, "OssUploadServerParam is " + ossUploadServerParam.toString());

            } else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "data/chart/month/get")) {
                LogUtil.logInfo(TAG, "onResponse data/chart/month/get map is" + dictionary.toString());
            } else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/myface")) {
                LogUtil.logInfo(TAG, "onResponse file/myface map is" + dictionary.toString());
            } else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/watchface")) {
                LogUtil.logInfo(TAG, "onResponse file/watchface map is" + dictionary.toString());
            } else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/getface")) {
                LogUtil.logInfo(TAG, "onResponse file/getface map is" + dictionary.toString());
            } else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/setface")) {
                LogUtil.logInfo(TAG, "onResponse file/setface map is" + dictionary.toString());
            }
            return true;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest serverRequest, HttpResponse httpResponse) {
            return false;
        }

    };

    /**
     * Of the four callbacks, only V2 data and the parameter reply are handled; the two V1 data
     * callbacks ignore their input.
     */
    private ClingCommunicatorService.StreamRriListener rriCallback = new ClingCommunicatorService.StreamRriListener() {

        @Override
        public void onStreamRriData(PERIPHERAL_GOGPS_STREAM_RRI_DATA mRriData) {

        }

        @Override
        public void onStreamRriBatch(PERIPHERAL_GOGPS_STREAM_RRI_DATA arg0) {

        }

        @Override
        public void onStreamRriDataV2(PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2 streamRriData) {
            LogUtil.logInfo(TAG, "SettingAbout RriCallback entered, StreamRriData:" + streamRriData.toString());
            // The count rises and the view updates before the storage check, so samples received
            // while storage is unmounted are counted but not written.
            rriCount++;
            updateRriCountView();

            // append each sample as a line to the test file
            String state = Environment.getExternalStorageState();
            // Checks the state of primary external storage; unless it is MEDIA_MOUNTED the sample
            // is skipped.
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                LogUtil.logInfo(TAG, "rri filepath is " + rriFile.getPath());
                String strData = streamRriData.toString() + "\n";
                try {
                    // The file is opened once in "rw" mode, which creates it if missing, and each
                    // sample seeks to its current length so the write appends. With a 120-byte file,
                    // seek(120) puts the new line after the old ones. The writer is kept until stop.
                    if (rriWriter == null) {
                        rriWriter = new RandomAccessFile(rriFile, "rw");
                    }
                    rriWriter.seek(rriFile.length());
                    // Each sample is one line of the V2 object's toString text, encoded with the
                    // platform default charset. Any exception is printed and the writer is kept
                    // for the next sample.
                    rriWriter.write(strData.getBytes());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onStreamRriParam(PERIPHERAL_GOGPS_STREAM_RRI_PARAM streamRriParam) {
            // Fires in reply to sendRriParamRequest and shows the parameters on the UI thread.
            LogUtil.logInfo(TAG, "SettingAbout RriCallback entered, StreamRriParam:" + streamRriParam.toString());
            updateRriParamView(streamRriParam);
        }
    };


    /**
     * Handles only request 1002 from the start button. It checks that the first requested
     * permission is one of the two storage permissions and then asks PermissionUtil again for the
     * one matching this API level, instead of reading grantResults. Only if that permission is now
     * held does TransMode 1 start the stream; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1002) {
            String string_permission;
            if (permissions.length > 0 && (permissions[0].contains("WRITE_EXTERNAL_STORAGE") || permissions[0].contains("READ_MEDIA_IMAGES"))) {
                if (VersionUtil.isAndroid13OrHigher()) {
                    string_permission = Manifest.permission.READ_MEDIA_IMAGES;
                } else {
                    string_permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                }
                if (PermissionUtil.hasPermission(SettingAboutActivity.this, string_permission)) {
                    sendStreamConfig((byte) 1);
                }
            }
        }
    }
}
