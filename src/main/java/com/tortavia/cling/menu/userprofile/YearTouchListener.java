/*
 * Touch listener for the year picker's scroll view, built like the month and day listeners. It
 * consumes touches while the month or day picker is settling. Otherwise it sets yearScrolling,
 * clears the current year's highlight on each move, and on lift posts the first poll to
 * YearScrollHandler after 100 ms. The begin values logged on lift pair with the end values the
 * handler logs. Returning false leaves the scrolling itself to the scroll view.
 */
package com.tortavia.cling.menu.userprofile;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;

import app.util.LogUtil;

class YearTouchListener implements View.OnTouchListener {
    int lastScrollX;
    int currentScrollX;
    Handler scrollHandler;
    /**
     * Code YearScrollHandler checks before acting on a message.
     */
    int scrollMessage;
    final UserProfileBirthdayPageActivity activity;

    /**
     * Saves the settled offset for the handler; the view must be a HorizontalScrollView.
     */
    final void recordScrollX(Object hv) {
        currentScrollX = ((HorizontalScrollView) hv).getScrollX();
    }

    YearTouchListener(UserProfileBirthdayPageActivity activity) {
        this.activity = activity;
        lastScrollX = 0;
        currentScrollX = 0;
        scrollMessage = -9983761;
        scrollHandler = new YearScrollHandler(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only one picker may scroll at a time
        activity.yearTouchEnabled = !activity.monthScrolling
                && !activity.dayScrolling;
        if (!activity.yearTouchEnabled) {
            // Consuming the event keeps the year strip still.
            return true;
        }
        activity.yearScrolling = true;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            LogUtil.logInfo(activity.TAG, "UserBirthdayYear_Begin is " + activity.birthdayYear);
            LogUtil.logInfo(activity.TAG, "UserBirthdayMonth_Begin is " + activity.birthdayMonth);
            LogUtil.logInfo(activity.TAG, "UserBirthdayDay_Begin is " + activity.birthdayDay);
            scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(scrollMessage, view), 100);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Current row index: with itemWidth 540 and an offset of 37800, (37800 + 270) / 540
            // gives 70.
            int scrollX = (activity.yearScroll.getScrollX() + activity.itemWidth / 2) / activity.itemWidth;
            TextView unitText = (TextView) ((RelativeLayout) activity.yearItems
                    .getChildAt(scrollX)).getChildAt(0);
            unitText.setTextColor(activity.getResources().getColor(R.color.text_item_normal));
            unitText.setTextSize(15.0f);
        }
        return false;
    }
}
