/*
 * Shows a health report screen that loads its layout, finds a pager and sets a navigation title;
 * its refresh and network-ready callbacks are left empty, so those events change nothing here.
 */
package com.tortavia.cling.menu.healthanalysis;

import android.os.Bundle;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingViewPager;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import app.util.LogUtil;

public class HealthReportActivity extends ClingFinalBaseActivity {

    private final static String logTag = HealthReportActivity.class.getSimpleName();

    //UI STUFF
    private ClingViewPager viewPager = null;


    @Override
    protected void setActivityContentLayout() {

        this.setContentView(R.layout.activity_healthreport);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LogUtil.trace(logTag);

        // The lookup relies on the content view from setActivityContentLayout being in place by
        // now; otherwise findViewById returns null.
        viewPager = (ClingViewPager)this.findViewById(R.id.Viewpager_HealthReport_Content);


    }

    @Override
    protected void initNavBar() {

        // Unlike the scale screen, this does not call super.initNavBar before setting navBar.
        navBar = (NavigationBarView)this.findViewById(R.id.Navbar_HealthReport_Navigationbar);
        navBar.setNavTitle(R.string.Txt_HealthReport_NavTitle);

    }

    @Override
    protected void onRefresh() {

    }

    @Override
    protected void onNetworkReady() {

    }

}
