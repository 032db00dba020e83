/*
 * Social post screen whose code only sets its layout and binds its navigation bar; refresh does
 * nothing and onCreate adds nothing past the base class.
 */
package com.tortavia.cling.social;

import android.os.Bundle;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

public class SocialPostV2Activity extends ClingFinalBaseActivity
{

    @Override
    protected void onRefresh()
    {

    }

    @Override
    protected void initNavBar()
    {
        // Binds the shared navBar field to the bar id used in the post layout.
        this.navBar = (NavigationBarView) this.findViewById(R.id.socialPostV2NavigationBar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }
    @Override
    protected void setActivityContentLayout()
    {
        this.setContentView(R.layout.clingsocial_social_post_layout_v2);
    }
}
