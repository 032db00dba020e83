/*
 * A menu screen for health analysis. After the base onCreate it titles the navigation bar and
 * wires two tappable views. One opens FiveDayStatsActivity and the other opens DailyStatsActivity,
 * through the base class's openActivity.
 */
package com.tortavia.cling.menu.healthanalysis;

import android.os.Bundle;
import android.view.View;

import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

public class HealthAnalysisMainActivity extends ClingFinalBaseActivity {
    private String tag = HealthAnalysisMainActivity.class.getSimpleName();

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.healthanalysismain_navlayout);
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.layout_healthanalysismain);
    }

    /**
     * No-op hooks: the menu loads no data, so refresh, paging and network readiness need no
     * handling.
     */
    @Override
    protected void onRefresh() {

    }

    @Override
    protected void onLoadMore(boolean reset) {

    }

    @Override
    protected void onNetworkReady() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tag is enabled only after super.onCreate, so logging with this tag during base setup
        // is not enabled yet.
        LogUtil.enableTag(tag);
        if(navBar != null){
            LogUtil.logInfo(tag, "mNavigationView!=null");
        }

        navBar.setNavTitle(R.string.Navi_str_healthanalysis);



        // Each listener opens its screen with no extras, so the target activity loads its own
        // data.
        findViewById(R.id.healthanalysismain_day5stats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(FiveDayStatsActivity.class);
            }
        });
        findViewById(R.id.healthanalysismain_dailystats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(DailyStatsActivity.class);

            }
        });
    }


}
