/*
 * Builds a four-tab chart screen for Day, Week, Month and Year on a TabHost. Each tab's content
 * layout is inflated into the shared tab content view and then bound to its tab by id. The tab
 * indicators are then restyled once: 30 dp tall, title centred, and coloured by whether the tab is
 * current when the screen is created.
 */
package com.tortavia.cling.menu.healthanalysis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import app.util.DisplayUtils;

import com.tortavia.cling.R;
import com.tortavia.cling.util.baseactivity.ClingBaseActivity;

public class HealthInfoDetailChartActivity extends ClingBaseActivity{

    /**
     * Both fields are assigned in onCreate and hold the TabHost and inflater used to build the
     * tabs.
     */
    TabHost tabHost = null;
    LayoutInflater inflater = null;


    @Override
    protected void onNetworkReady() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_healthinfodetailchartactivity);

        tabHost = (TabHost) findViewById(R.id.chartactivity_tabhost);
        // A TabHost obtained with findViewById must have setup() called before addTab, or adding
        // tabs fails.
        tabHost.setup();
        inflater = LayoutInflater.from(this);
        // The four layouts are inflated into the content view before addTab so that setContent can
        // find each one by its id.
        inflater.inflate(R.layout.layout_tab_day, tabHost.getTabContentView());
        inflater.inflate(R.layout.layout_tab_week, tabHost.getTabContentView());
        inflater.inflate(R.layout.layout_tab_month, tabHost.getTabContentView());
        inflater.inflate(R.layout.layout_tab_year, tabHost.getTabContentView());
        tabHost.addTab(tabHost.newTabSpec("Day").setIndicator(getString(R.string.str_day)).setContent(R.id.layout_tab_day));
        tabHost.addTab(tabHost.newTabSpec("Week").setIndicator(getString(R.string.str_week)).setContent(R.id.layout_tab_week));
        tabHost.addTab(tabHost.newTabSpec("Month").setIndicator(getString(R.string.str_month)).setContent(R.id.layout_tab_month));
        tabHost.addTab(tabHost.newTabSpec("Year").setIndicator(getString(R.string.str_year)).setContent(R.id.layout_tab_year));
        // The loop counter is advanced at the bottom of the body, so each indicator is styled
        // exactly once.
        for(int i=0; i < tabHost.getTabWidget().getChildCount(); ){
            View v = tabHost.getTabWidget().getChildTabViewAt(i);
            // The fixed height is converted from 30 dp to pixels so it is the same physical size
            // at any screen density.
            v.getLayoutParams().height = DisplayUtils.dpToPx(30.0f);
            TextView tv = (TextView)v.findViewById(android.R.id.title);
            // The cast assumes the indicator's title sits in a RelativeLayout; any other parent
            // type throws ClassCastException.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tv.getLayoutParams();
            // Passing 0 removes the bottom-alignment rule so that the centring rule alone places
            // the title.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // No tab-change listener is set here, so these colours reflect only the tab that was
            // current at creation.
            if(tabHost.getCurrentTab() == i) {//选中
                tv.setTextColor(getResources().getColor(R.color.light_gray));
                v.setBackgroundColor(getResources().getColor(R.color.clingLightBlue));
            } else {
                tv.setTextColor(getResources().getColor(R.color.gray1));
                v.setBackgroundColor(getResources().getColor(R.color.white));
            }
            i++;
        }
    }

    /**
     * Adds nothing beyond the base onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();

    }
}
