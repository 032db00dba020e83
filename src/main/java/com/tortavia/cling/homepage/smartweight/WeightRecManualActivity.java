/*
 * A screen for entering a weight by hand on a ruler widget, built on the app's base activity hooks
 * for the layout and the navigation bar. Beyond setup, its only behaviour is splitting flings: a
 * gesture that starts on the ruler does not reach the base activity's fling handling, so the ruler
 * can scroll.
 */
package com.tortavia.cling.homepage.smartweight;

import android.os.Bundle;
import android.view.MotionEvent;

import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingRulerView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;

public class WeightRecManualActivity extends ClingFinalBaseActivity {

    private final static String TAG = WeightRecManualActivity.class.getSimpleName();

    private ClingRulerView rulerView = null;

    private void initRulerView() {
        rulerView = (ClingRulerView)findViewById(R.id.id_rulerview_weight);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.id_nav_bar);
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.weight_input_manual_activity);
    }

    @Override
    protected void onRefresh() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);

        // onFling passes this reference to isTouchInView, so it has to be set here in onCreate.
        initRulerView();

    }

    @Override
    public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX,
                           float velocityY) {
        // let the ruler handle flings that start on it
        if (isTouchInView((int) me1.getX(), (int) me1.getY(),
                rulerView)) {
            // Returning false skips the base class fling behaviour for this gesture.
            return false;
        }
        return super.onFling(me1, me2, velocityX, velocityY);
    }

}
