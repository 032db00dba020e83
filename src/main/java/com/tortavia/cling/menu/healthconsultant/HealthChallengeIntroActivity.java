/*
 * Shows the health challenge intro layout under a titled navigation bar; the network and refresh
 * hooks are empty, and onCreate only defers to the base class.
 */
package com.tortavia.cling.menu.healthconsultant;

import android.os.Bundle;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

public class HealthChallengeIntroActivity extends ClingFinalBaseActivity {
    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.app_activity_health_challenge_intro);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.activity_health_challenge_intro_navbar);
        // The title is set where the bar is found, so onCreate needs no navBar code.
        navBar.setNavTitle(R.string.health_challenge_intro_pagetitle);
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
    }
}
