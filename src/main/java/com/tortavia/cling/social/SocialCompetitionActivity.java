/*
 * Competition screen that only sets its layout and navigation bar, and does no refresh or network
 * work.
 */
package com.tortavia.cling.social;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

public class SocialCompetitionActivity extends ClingFinalBaseActivity
{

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
        // Binds the shared navBar field to this layout's own bar.
        this.navBar = (NavigationBarView) this.findViewById(R.id.competitionNavigationBar);
    }

    @Override
    protected void setActivityContentLayout()
    {
        this.setContentView(R.layout.clingsocial_competition_layout);
    }
}
