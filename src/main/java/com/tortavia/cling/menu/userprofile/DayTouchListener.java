/*
 * Touch listener for the day picker's scroll view. It refuses the gesture while the year or month
 * picker is still settling, marks the day picker as scrolling and clears the current row's
 * highlight while the finger moves. On lift it hands over to its DayScrollHandler, and returning
 * false leaves the scrolling itself to the scroll view.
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

class DayTouchListener implements View.OnTouchListener {
    int lastScrollX;
    int currentScrollX;
    Handler scrollHandler;
    /**
     * Code DayScrollHandler checks before acting on a message.
     */
    int scrollMessage;
    final UserProfileBirthdayPageActivity activity;

    /**
     * Called by the handler once scrolling has stopped; the view passed in must be a
     * HorizontalScrollView.
     */
    final void recordScrollX(Object hv) {
        currentScrollX = ((HorizontalScrollView) hv).getScrollX();
    }

    DayTouchListener(UserProfileBirthdayPageActivity activity) {
        this.activity = activity;
        lastScrollX = 0;
        currentScrollX = 0;
        scrollMessage = -9983763;
        scrollHandler = new DayScrollHandler(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only one picker may scroll at a time
        activity.dayTouchEnabled = !activity.yearScrolling && !activity.monthScrolling;
        if (!activity.dayTouchEnabled) {
            // Returning true consumes the event, so the day strip does not move.
            return true;
        }

        activity.dayScrolling = true;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The first check runs 100 ms after lift and snaps at once if the offset then equals
            // lastScrollX from an earlier sample.
            scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(
                    scrollMessage, view), 100);
            LogUtil.logInfo(activity.TAG, "scrollX 01 is " + currentScrollX);

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Same row formula as the handler, so the highlight left by the last snap is cleared
            // as soon as the strip moves.
            int scrollX = (activity.dayScroll.getScrollX() + activity.itemWidth / 2) / activity.itemWidth;
            TextView unitText = (TextView) ((RelativeLayout) activity.dayItems
                    .getChildAt(scrollX)).getChildAt(0);
            unitText.setTextColor(activity.getResources().getColor(R.color.text_item_normal));
            unitText.setTextSize(15.0f);
        }

        return false;
    }
}
