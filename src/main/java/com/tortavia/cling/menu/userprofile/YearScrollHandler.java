/*
 * Finishes a gesture on the year picker. It polls every 100 ms until the scroll stops, snaps to a
 * row offset that is never the last row, highlights that row and sets birthdayYear to 1899 plus
 * the row index. It also recomputes leapYear. When February is selected, it shows or hides day row
 * 29 and moves a selected 29 February back to the 28th in a common year. Clearing yearScrolling at
 * the end re-enables the month and day pickers.
 */
package com.tortavia.cling.menu.userprofile;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;

import app.util.LogUtil;

import java.util.Calendar;

class YearScrollHandler extends Handler {
    final YearTouchListener listener;

    YearScrollHandler(YearTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        View view = (View) message.obj;
        if (message.what == listener.scrollMessage) {
            // Poll until the scroll position settles, then snap to the nearest item
            if (listener.lastScrollX == view.getScrollX()) {
                listener.recordScrollX(view);
                // With itemWidth 540 and a resting offset of 38000 the index is 70. The snap to
                // 38070 maps back to row 71, which is 1970.
                int normalizedscrollX = listener.currentScrollX
                        / listener.activity.itemWidth;
                LogUtil.logInfo(listener.activity.TAG, "NormalizedscrollX is " + normalizedscrollX);
                int scrollX = listener.activity.itemWidth * normalizedscrollX
                        + listener.activity.itemWidth / 2;

                // As in the month picker, a snap that would land on the last row moves back one
                // width to the row before.
                if (listener.activity.yearItems.getChildCount()
                        - normalizedscrollX == 2) {
                    scrollX = scrollX - listener.activity.itemWidth;
                    listener.activity.yearScroll.scrollTo(scrollX, 0);
                    listener.activity.yearScroll.smoothScrollTo(scrollX, 0);
                } else {
                    listener.activity.yearScroll.scrollTo(scrollX, 0);
                    listener.activity.yearScroll.smoothScrollTo(scrollX, 0);
                }

                int currentX = listener.activity.yearScroll.getScrollX();
                LogUtil.logInfo(listener.activity.TAG, "CurrentX is " + currentX);
                // Row index of the snapped offset, which scrollTo above has already applied.
                int unitNum = (currentX + listener.activity.itemWidth / 2)
                        / listener.activity.itemWidth;

                RelativeLayout rLayout = (RelativeLayout) listener.activity.yearItems
                        .getChildAt(unitNum);

                LogUtil.logInfo(listener.activity.TAG, "UnitNum is " + unitNum);
                TextView unitText = (TextView) rLayout.getChildAt(0);
                LogUtil.logInfo(listener.activity.TAG, "Unit Text is " + unitText.getText());
                unitText.setTextColor(listener.activity.getResources()
                        .getColor(R.color.light_red));
                unitText.setTextSize(20.0f);

                // March 1st is day 61 only in a leap year
                Calendar firstOfMarch = Calendar.getInstance();
                // Calendar month 2 is March; the year comes back from the row index as 1899 +
                // unitNum.
                firstOfMarch.set(1899 + unitNum, 2, 1);
                int daycount = firstOfMarch.get(Calendar.DAY_OF_YEAR);
                if (daycount == 61) {
                    // In a leap year with February selected, row 29 is shown again; rows 30 and 31
                    // stay hidden.
                    if (listener.activity.birthdayMonth == 2) {
                        ((RelativeLayout) listener.activity.findViewById(R.id.RelativeLayout29texelement)).setVisibility(View.VISIBLE);
                    }
                    listener.activity.leapYear = true;
                } else {
                    if (listener.activity.birthdayMonth == 2) {

                        // 29 February does not exist in a common year. The day picker moves back
                        // one row width, from 29 * itemWidth - itemWidth / 2 to 28 * itemWidth -
                        // itemWidth / 2, and the 28th is highlighted.
                        if (listener.activity.birthdayDay == 29) {

                            scrollX = listener.activity.dayScroll.getScrollX() - listener.activity.itemWidth;
                            listener.activity.dayScroll.scrollTo(scrollX, 0);
                            listener.activity.dayScroll.smoothScrollTo(scrollX, 0);
                            listener.activity.birthdayDay = 28;

                            unitText = (TextView) ((RelativeLayout) listener.activity.findViewById(R.id.RelativeLayout28texelement)).getChildAt(0);
                            unitText.setTextColor(listener.activity.getResources().getColor(R.color.light_red));
                            unitText.setTextSize(20.0f);
                        }
                        // Row 29 is reset to the normal style before hiding, so it does not show a
                        // highlight when made visible again.
                        unitText = (TextView) ((RelativeLayout) listener.activity
                                .findViewById(R.id.RelativeLayout29texelement))
                                .getChildAt(0);
                        unitText.setTextColor(listener.activity.getResources()
                                .getColor(R.color.text_item_normal));
                        unitText.setTextSize(15.0f);
                        (listener.activity
                                .findViewById(R.id.RelativeLayout29texelement))
                                .setVisibility(View.INVISIBLE);
                    }
                    listener.activity.leapYear = false;
                }
                LogUtil.logInfo(listener.activity.TAG, "LeapYearFlag is " + listener.activity.leapYear);
                // Set here and in init; handleBackKey and onIdle read it.
                listener.activity.birthdayYear = 1899 + unitNum;
                listener.activity.yearScrolling = false;
                LogUtil.logInfo(listener.activity.TAG, "UserBirthdayYear_End is " + listener.activity.birthdayYear);
                LogUtil.logInfo(listener.activity.TAG, "UserBirthdayMonth_End is " + listener.activity.birthdayMonth);
                LogUtil.logInfo(listener.activity.TAG, "UserBirthdayDay_End is " + listener.activity.birthdayDay);
            } else {
                // Still moving, so the handler samples again in 100 ms.
                listener.lastScrollX = view.getScrollX();
                listener.scrollHandler.sendMessageDelayed(listener.scrollHandler
                        .obtainMessage(listener.scrollMessage, view), 100);
            }
        }
    }
}
