/*
 * Finishes a gesture on the day picker. After the touch listener posts a message when the finger
 * lifts, this handler re-posts itself every 100 ms until the scroll offset stops changing. It then
 * snaps to the nearest row offset, pulls back past the last day of the selected month, highlights
 * that row and stores its index as birthdayDay. It reads and updates the listener's lastScrollX
 * and currentScrollX, and it clears the activity's dayScrolling flag, which keeps the month and
 * year pickers from taking touches until the snap is done.
 */
package com.tortavia.cling.menu.userprofile;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;

import app.util.LogUtil;

/**
 * Handler bound to one DayTouchListener, whose recorded offsets and message code it uses.
 */
class DayScrollHandler extends Handler {
    final DayTouchListener listener;

    DayScrollHandler(DayTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        View view = (View) message.obj;
        // Messages with any other code are ignored.
        if (message.what == listener.scrollMessage) {
            // Poll until the scroll position settles, then snap to the nearest item
            if (listener.lastScrollX == view.getScrollX()) {
                listener.recordScrollX(view);
                // Floor division picks a row from the resting offset. With itemWidth 540 and an
                // offset of 700, the index is 1, and scrollX becomes 540 + 270 = 810, which maps
                // back to row 2 below.
                int normalizedscrollX = listener.currentScrollX
                        / listener.activity.itemWidth;
                LogUtil.logInfo(listener.activity.TAG, "NormalizedscrollX is " + normalizedscrollX);
                int scrollX = listener.activity.itemWidth * normalizedscrollX
                        + listener.activity.itemWidth / 2;

                int daycount = 0;

                // daycount is the length of the selected month, using the leapYear flag kept by
                // init and the year picker.
                if (listener.activity.birthdayMonth == 2
                        && !listener.activity.leapYear) {
                    daycount = 28;
                } else if (listener.activity.birthdayMonth == 2
                        && listener.activity.leapYear) {
                    daycount = 29;
                } else if (listener.activity.birthdayMonth == 4
                        || listener.activity.birthdayMonth == 6
                        || listener.activity.birthdayMonth == 9
                        || listener.activity.birthdayMonth == 11) {
                    daycount = 30;
                } else {
                    daycount = 31;
                }

                // Past the last day of the month: snap back to the last day
                if (normalizedscrollX - daycount >= 0) {

                    // Row daycount sits at daycount * itemWidth - itemWidth / 2. For February in a
                    // common year, a snap that would land on row 29 is pulled back to row 28.
                    normalizedscrollX = daycount;
                    listener.activity.dayScroll.scrollTo(normalizedscrollX
                                    * listener.activity.itemWidth
                                    - listener.activity.itemWidth / 2,
                            0);
                    listener.activity.dayScroll.smoothScrollTo(normalizedscrollX
                                    * listener.activity.itemWidth
                                    - listener.activity.itemWidth / 2,
                            0);
                    LogUtil.logInfo(listener.activity.TAG, "scroll  inside ");
                } else {
                    listener.activity.dayScroll.scrollTo(scrollX, 0);
                    listener.activity.dayScroll.smoothScrollTo(scrollX, 0);
                }

                LogUtil.logInfo(listener.activity.TAG, "ScrollX is " + scrollX);
                // scrollTo above moved the view at once, within the view's scroll range, so this
                // reads the snapped offset; the smoothScrollTo after it targets the same point.
                int currentX = listener.activity.dayScroll.getScrollX();
                LogUtil.logInfo(listener.activity.TAG, "CurrentX is " + currentX);
                // Adding half a width before dividing inverts the d * itemWidth - itemWidth / 2
                // offset: (810 + 270) / 540 gives row 2.
                int unitNum = (currentX + listener.activity.itemWidth / 2)
                        / listener.activity.itemWidth;

                RelativeLayout rLayout = (RelativeLayout) listener.activity.dayItems
                        .getChildAt(unitNum);
                LogUtil.logInfo(listener.activity.TAG, "UnitNum is " + unitNum);
                TextView unitText = (TextView) rLayout.getChildAt(0);
                LogUtil.logInfo(listener.activity.TAG, "Unit Text is " + unitText.getText());
                unitText.setTextColor(listener.activity.getResources()
                        .getColor(R.color.light_red));
                unitText.setTextSize(20.0f);

                // The row index is the day number itself, the same mapping init uses to place day
                // d.
                listener.activity.birthdayDay = unitNum;

                // Clearing the flag lets the month and year pickers accept touches again.
                listener.activity.dayScrolling = false;
            } else {
                // The strip is still moving, so this position is saved and checked again in 100
                // ms; the snap happens only when two samples 100 ms apart match.
                listener.lastScrollX = view.getScrollX();
                listener.scrollHandler.sendMessageDelayed(listener.scrollHandler
                        .obtainMessage(listener.scrollMessage, view), 100);
            }
        }
    }
}
