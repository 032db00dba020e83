/*
 * Sets the navigation bar title of a screen from the ShowPointOrHealthRec extra: 0 and 1 each pick
 * a different string resource, and any other value leaves the title unchanged. The extras are read
 * in onCreate after the base class has set up the layout and nav bar. Refresh and network-ready
 * events are ignored.
 */
package com.tortavia.cling.social;

import android.content.Intent;
import android.os.Bundle;

import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

public class UserPointHealthRecActivity extends ClingFinalBaseActivity
{
    
    int                 showType                = -1;
    int                 userId                  = -1;

    @Override
    protected void initNavBar()
    {
        navBar = (NavigationBarView)findViewById( 2131299433 );
    }

    @Override
    protected void onRefresh()
    {
    }

    @Override
    protected void onNetworkReady()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        Intent intent = this.getIntent();
        if(null != intent)
        {
            final Bundle extras = intent.getExtras();
            if(null != extras)
            {
                // Bundle.getInt returns 0 for a missing key, so an intent without this extra gets
                // the title for 0.
                this.showType = extras.getInt( "ShowPointOrHealthRec" );
                this.userId = extras.getInt( "ShowUserId" );

                if(showType == 0)
                {
                    navBar.setNavTitle( 2131823954 );
                }
                else if(showType == 1)
                {
                    navBar.setNavTitle( 2131823953 );
                }

            }
        }
    }

    @Override
    protected void setActivityContentLayout()
    {
        setContentView(2131493039);
    }
    
    

}
