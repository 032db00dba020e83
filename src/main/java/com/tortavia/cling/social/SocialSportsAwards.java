/*
 * Shows a sports award's title, subtitle and value, read from the shared image cache's userInfo
 * object. It clears needsNetwork and makes no requests.
 */
package com.tortavia.cling.social;

import app.model.SportsAwardsData;

import android.os.Bundle;
import android.widget.TextView;

import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

import app.util2.ImageCache;

public class SocialSportsAwards extends ClingFinalBaseActivity
{
    private static final String TAG = SocialSportsAwards.class.getSimpleName();

    private TextView titleView;
    private TextView subtitleView;
    private TextView valueView;

    @Override
    protected void onRefresh()
    {

    }

    @Override
    protected void onNetworkReady()
    {

    }

    @Override
    protected void initNavBar()
    {
        this.navBar = (NavigationBarView)findViewById(R.id.sports_awards_navigation_bar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);

        // Clears the needsNetwork flag, since this screen needs no network service.
        needsNetwork = false;

        navBar.setNavTitle(R.string.sports_title);

        // load sports data
        titleView = (TextView) findViewById(R.id.sports_title);
        subtitleView = (TextView) findViewById(R.id.sports_subtitr);
        valueView = (TextView) findViewById(R.id.sports_value);

        SportsAwardsData sportsData = (ImageCache.getInstance()).userInfo;
        // When no award data is cached, the three views keep whatever text the layout gives them.
        if (sportsData!=null) {
            titleView.setText(sportsData.sport.title);
            subtitleView.setText(sportsData.sport.subtitle);
            valueView.setText(sportsData.value);
        }
    }

    @Override
    protected void setActivityContentLayout()
    {
        this.setContentView(R.layout.clingsocial_sports_awards_activity);
    }
}
