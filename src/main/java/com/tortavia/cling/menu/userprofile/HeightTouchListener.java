/*
 * Follows the ruler scroll view on the height page. Each touch event recomputes the activity's
 * pixels-per-centimetre scale, and a move refreshes the centimetre label. Lifting the finger posts
 * a delayed message to ScrollHandler. That handler polls through the shared lastScrollY and
 * handler fields until scrolling stops, then calls updateHeight to store the height in the
 * activity's profile object.
 */
package com.tortavia.cling.menu.userprofile;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.util.LogUtil;

class HeightTouchListener implements View.OnTouchListener {
    final UserProfileHeightPageActivity activity;
    int lastScrollY;
    private float heightCm;
    int scrollMessageWhat;
    Handler handler;

    HeightTouchListener(UserProfileHeightPageActivity activity) {
        super();
        this.activity = activity;
        lastScrollY = 0;
        heightCm = 0.0F;
        // Message code that ScrollHandler compares against message.what; it ignores any message
        // that does not carry it.
        scrollMessageWhat = -9983771;
        handler = new ScrollHandler(this);
    }

    final void updateHeight(Object object) {
        // Stores the unrounded value, while the label shows only the whole number. For example,
        // scrollY 6820 at 40 px per cm stores 170.5 but the label reads 170cm.
        heightCm = ((ScrollView) object).getScrollY() / activity.pixelsPerCm;
        LogUtil.logInfo("TestHeight", "scrollY is " + heightCm);
        activity.userData.height = heightCm;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionevent) {
        int barTop = activity.bottomImage.getTop();
        int scrollTop = activity.scrollView.getTop();
        int textTop = activity.heightText.getTop();
        RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) activity.heightText.getLayoutParams();
        LogUtil.logInfo("MinMetric", String.format("[%d, %d, %d, %d]", new Object[]{
                layoutparams.leftMargin, layoutparams.topMargin, layoutparams.width, layoutparams.height}));
        LogUtil.logInfo("MinMetric", String.format("metricbartop=%d, scrolltop=%d, texttop=%d, density=%.2f, dpi=%d", new Object[]{
                Integer.valueOf(barTop),
                Integer.valueOf(scrollTop),
                Integer.valueOf(textTop),
                Float.valueOf(activity.getResources().getDisplayMetrics().density),
                activity.getResources().getDisplayMetrics().densityDpi
        }));
        // Treats the metric layout as ten centimetres tall, so a 400 px layout gives 40 px per cm.
        activity.pixelsPerCm = activity.metricLayout.getHeight() / 10F;
        LogUtil.logInfo("MinMetric", "MinMetric is " + activity.pixelsPerCm + ", MetricUnit.getHeight()=" + activity.metricLayout.getHeight());

        if (motionevent.getAction() == MotionEvent.ACTION_UP) {
            handler.sendMessageDelayed(handler.obtainMessage(scrollMessageWhat, view), 5L);
        } else if (motionevent.getAction() == MotionEvent.ACTION_MOVE) {
            int height = (int) (activity.scrollView.getScrollY() / activity.pixelsPerCm);
            activity.heightText.setText(height + "cm");
        }
        // Returning false leaves the event to the ScrollView, so it still scrolls and flings on
        // its own.
        return false;
    }
}
