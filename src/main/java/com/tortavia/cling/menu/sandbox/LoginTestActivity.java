/*
 * Shows one fixed layout on top of the shared base activity; pulling to refresh does nothing.
 */
package com.tortavia.cling.menu.sandbox;

import android.os.Bundle;

import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

public class LoginTestActivity extends ClingFinalBaseActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492938);
    }

    @Override
    protected void onRefresh() {
    }
}
