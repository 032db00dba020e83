/*
 * Shows the challenge detail layout under a navigation bar titled with Health_Details_Btn_Name; it
 * does no network or refresh work, because both hooks are empty.
 */
package com.tortavia.cling.menu.healthconsultant;

import android.os.Bundle;

import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

public class HealthChallengeDetailActivity extends ClingFinalBaseActivity {
    private static final String TAG = "HealthChallengeDetailActivity";

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.app_activity_health_challenge_detail);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.health_challenge_detail_navbar);
    }

    @Override
    protected void onNetworkReady() {

    }

    @Override
    protected void onRefresh() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);

        // navBar is used right after super.onCreate, so the assignment in initNavBar must have run
        // by then.
        navBar.setNavTitle(R.string.Health_Details_Btn_Name);
    }
}
