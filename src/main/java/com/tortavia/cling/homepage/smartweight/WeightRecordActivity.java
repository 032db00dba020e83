/*
 * Shows the BLE weight record screen on the BLE base activity. The content layout and navigation
 * bar are set through the base class hooks, each calling super first. onCreate sets the title and
 * attaches click listeners to the left popup button and the weight history button; both listeners
 * have empty bodies, so taps do nothing.
 */
package com.tortavia.cling.homepage.smartweight;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;

public class WeightRecordActivity extends ClingBleBaseActivity {
    @Override
    protected void initNavBar() {
        super.initNavBar();
        // The base version runs first, then navBar is pointed at this layout's top bar, which
        // onCreate later titles.
        navBar = (NavigationBarView)findViewById(R.id.id_top_nav_bar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag("WeightRecordActivity");
        navBar.setNavTitle(R.string.earthmile_weight);
        ((Button)findViewById(R.id.id_btn_left_popup)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ((Button)findViewById(R.id.id_btn_right_weight_history)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    protected void setActivityContentLayout() {
        super.setActivityContentLayout();
        setContentView(R.layout.ble_weight_record_activity_layout);
    }
}
