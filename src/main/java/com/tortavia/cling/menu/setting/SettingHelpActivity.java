/*
 * Shows a help screen whose button opens a help page through an ACTION_VIEW intent. buildHelpUrl
 * collects the app version, device model and OS release, the wearable's firmware version and id,
 * and a language code, passes each through encodeForUrl and formats them into query parameters.
 */
package com.tortavia.cling.menu.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import app.util.DeviceState;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingNavigationActivity;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;

import java.util.Locale;

import app.model2.MemberProfile;

public class SettingHelpActivity extends ClingNavigationActivity {
    private static final String TAG = "SettingHelpActivity";


    /**
     * Returns null only when the package info lookup fails; the exception is printed and no URL is
     * built.
     */
    private String buildHelpUrl()

    {

        String url = null;

        MemberProfile memberProfile = DeviceState.getInstance().getSharedHelper();

        PackageManager manager = this.getPackageManager();

        try

        {

            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);

            // For example, versionName 2.1 and versionCode 30 give "2.1_build_30".
            String av = info.versionName + "_build_" + info.versionCode;

            String mv = Build.MODEL + "_SDK_" + Build.VERSION.SDK_INT + "_ver_" + Build.VERSION.RELEASE;

            String fv = "unkonw";

            String cid = "unkonw";

            PERIPHERAL_DEVICE_INFO_CONTEXT deviceContext = DeviceState.getInstance().getDeviceInfo();

            if (deviceContext != null)

            {

                // Without device info, fv and cid keep the "unkonw" default; when the device info
                // has no clingId, the hardware version is used for cid instead.
                fv = deviceContext.softwareVersion == null ? "unkonw" : deviceContext.softwareVersion;

                cid = deviceContext.clingId;

                if (cid == null)

                {

                    cid = DeviceState.getInstance().hardwareVersion != null ? DeviceState.getInstance().hardwareVersion : "unkonw";

                }

            }

            String langaugeCode = Locale.getDefault().getLanguage();

            String langCode = "en-us";

            // Only language "zh" selects zh-cn; every other language is sent as en-us.
            if (langaugeCode != null && langaugeCode.length() > 0 && langaugeCode.equals ("zh"))

            {

                langCode = "zh-cn";

            }

            av = encodeForUrl(av);

            fv = encodeForUrl(fv);

            cid = encodeForUrl(cid);

            mv = encodeForUrl(mv);

            langCode = encodeForUrl(langCode);

            // The uid parameter is filled from memberProfile.status.
            url = String.format(

                    "http://help.example/help/service?uid=%d&av=%s&fv=%s&cid=%s&mv=%s&os=android&lang=%s",

                    Integer.valueOf(memberProfile.status), av, fv, cid, mv, langCode

            );

            url = url.replace(" ", "_");

        }

        catch (PackageManager.NameNotFoundException e)

        {

            e.printStackTrace();

        }

        return url;

    }
    /**
     * Replaces &, ? and spaces with underscores so a value cannot end its parameter or start a new
     * one; null passes through unchanged.
     */
    private String encodeForUrl(String str)

    {

        if (str != null)

        {

            str = str.replace("&", "_");

            str = str.replace("?", "_");

            str = str.replace(" ", "_");

        }

        return str;

    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_setting_help);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) this.findViewById(R.id.id_nav_bar);
        navBar.setNavTitle(R.string.menu_item_help_string);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);

        // The URL is built here only to check that it can be built; when it is null the button
        // gets no listener. The click builds it again, so it reflects device state at click time.
        String url = buildHelpUrl();

        if (url == null) {
            return;
        }

        final Button btnHelp = (Button) findViewById(R.id.id_help_btn);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = buildHelpUrl();
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Returning false leaves fling gestures unconsumed on this screen.
        return false;
    }
}
