/*
 * Debug screen that re-uploads recent data. It moves the stored last-upload marks back by a number
 * of days taken from a text field, then asks the network service to upload. While the screen is
 * open it raises DisplayUtils' retain-days setting to 36500, and onDestroy restores the earlier
 * value. The typed day count is saved to preferences on each tap and shown again next time,
 * defaulting to "1".
 */
package com.tortavia.cling.menu.sandbox;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.util.DateUtils;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

public class UploadMinuteDataActivity extends ClingFinalBaseActivity {

    private final String TAG = UploadMinuteDataActivity.class.getSimpleName();

    /**
     * Holds the retain-days value to restore in onDestroy; 31 is used when the stored value is
     * zero or negative.
     */
    private long retainDays = 31;

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView)findViewById(R.id.upload_navigation_bar);

    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.upload_sandbox_layout);

    }

    @Override
    protected void onRefresh() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // needsNetwork is set after super.onCreate, and every tap checks networkService for null
        // before using it.
        needsNetwork = true;

        if (navBar != null) {
            navBar.setNavTitle("Upload Minute Data");
        }

        final ClingSharedPreferenceUtil prefs = ClingSharedPreferenceUtil.getInstance();
        final EditText input = (EditText)findViewById(R.id.uploadDays);
        final String savedDaysTill = prefs.getSandboxMinuteUploadKey();
        input.setText(savedDaysTill == null ? "1" : savedDaysTill);

        // remember the current retain days so they can be restored in onDestroy
        retainDays = DisplayUtils.getRetainDays();

        if (retainDays <= 0) {
            retainDays = 31;
        }

        DisplayUtils.setRetainDays(36500L);

        Button uplaodBtn = (Button)findViewById(R.id.uploadBtn);
        uplaodBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (networkService == null) {
                    return;
                }

                String daysTill = input.getText().toString();
                // The text is saved before it is checked, so an empty entry is stored too.
                prefs.setSandboxMinuteUploadKey(daysTill);

                if (daysTill == null || daysTill.length() <= 0) {
                    return;
                }

                // Long.valueOf throws NumberFormatException for text that is not a whole number;
                // nothing here catches it.
                long dayCount = Long.valueOf(daysTill);
                if (dayCount <= 0) {
                    return;
                }

                ClingSharedPreferenceUtil cspu = ClingSharedPreferenceUtil.getInstance();
                long dt = cspu.getLastUploadTime();

                // Three days, for example, moves the last upload time back by 3 × 86400 = 259200
                // seconds. The minute, sport and day marks all get this value.
                dt -= (dayCount * 86400L);

                cspu.setLastUploadTimeIfValid(dt);
                cspu.setLastUploadSportTimeIfValid(dt);
                cspu.setLastUploadDayTimeIfValid(dt);

                networkService.doMinuteDatasUpload();

            }
        });

        Button uplaodSumBtn = (Button)findViewById(R.id.uploadDaySummaryBtn);
        uplaodSumBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (networkService == null) {
                    return;
                }

                String daysTill = input.getText().toString();
                prefs.setSandboxMinuteUploadKey(daysTill);

                if (daysTill == null || daysTill.length() <= 0) {
                    return;
                }

                long dayCount = Long.valueOf(daysTill);
                if (dayCount <= 0) {
                    return;
                }

                // Counts back from the start of today rather than from the last upload time. For
                // example, 2 days gives today's start minus 172800 seconds, and only the
                // day-summary mark is moved.
                long tt = DateUtils.getTodayBeginSeconds() - (dayCount * 86400L);
                ClingSharedPreferenceUtil.getInstance().setLastUploadDayTimeIfValid(tt);
                networkService.doDayTotalDatasUpload();

            }
        });

    }

    @Override
    public void onDestroy() {
        // Restores the saved retain days before the base class tears down.
        DisplayUtils.setRetainDays(retainDays);

        super.onDestroy();
    }

}
