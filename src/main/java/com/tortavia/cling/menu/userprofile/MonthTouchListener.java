/*
 * Touch listener for the month picker's scroll view, built like the day listener. While the year
 * or day picker is settling it consumes the touch. Otherwise it marks the month picker as
 * scrolling, clears the current row's highlight on each move, and on lift posts the first poll to
 * MonthScrollHandler after 100 ms. Returning false leaves the scrolling to the scroll view.
 */
package com.tortavia.cling.menu.userprofile;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;

class MonthTouchListener implements View.OnTouchListener {
    int lastScrollX;
    int currentScrollX;
    Handler scrollHandler;
    /**
     * Code MonthScrollHandler matches before acting on a message.
     */
    int scrollMessage;
    final UserProfileBirthdayPageActivity activity;

    /**
     * Stores the settled offset for the handler; the view must be a HorizontalScrollView.
     */
    final void recordScrollX(Object hv) {
        currentScrollX = ((HorizontalScrollView) hv).getScrollX();
    }

    MonthTouchListener(UserProfileBirthdayPageActivity activity) {
        this.activity = activity;
        lastScrollX = 0;
        currentScrollX = 0;
        scrollMessage = -9983762;
        scrollHandler = new MonthScrollHandler(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only one picker may scroll at a time
        activity.monthTouchEnabled = !activity.yearScrolling && !activity.dayScrolling;
        if (!activity.monthTouchEnabled) {
            // Consuming the event stops the month strip from scrolling.
            return true;
        }
        activity.monthScrolling = true;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(
                    scrollMessage, view), 100);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Current row index, by the same formula MonthScrollHandler uses.
            int scrollX = (activity.monthScroll.getScrollX() + activity.itemWidth / 2) / activity.itemWidth;
            TextView unitText = (TextView) ((RelativeLayout) activity.monthItems
                    .getChildAt(scrollX)).getChildAt(0);
            unitText.setTextColor(activity.getResources().getColor(R.color.text_item_normal));
            unitText.setTextSize(15.0f);
        }
        return false;
    }
}
