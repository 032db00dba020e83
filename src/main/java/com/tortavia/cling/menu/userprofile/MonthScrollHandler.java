/*
 * Finishes a gesture on the month picker. Like the other pickers, it polls every 100 ms until the
 * scroll stops, then snaps to a row offset that is never the last row and highlights that row. It
 * then reshapes the day picker for the chosen month: day rows 29 to 31 are shown or hidden through
 * the activity's views. When the selected day no longer exists, it scrolls the day picker back and
 * lowers birthdayDay to the month's last day. The day logic works from the row index, and
 * birthdayMonth is stored only at the end, together with clearing monthScrolling.
 */
package com.tortavia.cling.menu.userprofile;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;

import app.util.LogUtil;

class MonthScrollHandler extends Handler {
    final MonthTouchListener listener;

    MonthScrollHandler(MonthTouchListener listener) {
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
                // Floor of the resting offset over the row width. With itemWidth 540 and an offset
                // of 3000 the index is 5, and scrollX 2970 maps back to row 6, June.
                int normalizedscrollX = listener.currentScrollX / listener.activity.itemWidth;
                LogUtil.logInfo(listener.activity.TAG, "NormalizedscrollX is " + normalizedscrollX);
                int scrollX = listener.activity.itemWidth * normalizedscrollX + listener.activity.itemWidth / 2;

                // With N rows, an index of N - 2 would land on the last row, N - 1. The target
                // moves back one width so row N - 2 is chosen instead, and the last row is never
                // selected.
                if (listener.activity.monthItems.getChildCount() - normalizedscrollX == 2) {
                    scrollX = scrollX - listener.activity.itemWidth;
                    // scrollTo applies immediately, so getScrollX below returns the snapped
                    // offset.
                    listener.activity.monthScroll.scrollTo(scrollX, 0);
                    listener.activity.monthScroll.smoothScrollTo(scrollX, 0);
                    LogUtil.logInfo(listener.activity.TAG, "scroll Month end ");
                } else {
                    listener.activity.monthScroll.scrollTo(scrollX, 0);
                    listener.activity.monthScroll.smoothScrollTo(scrollX, 0);
                }

                LogUtil.logInfo(listener.activity.TAG, "ScrollX is " + scrollX);
                int currentX = listener.activity.monthScroll.getScrollX();
                LogUtil.logInfo(listener.activity.TAG, "CurrentX is " + currentX);
                // The row index equals the month number, because init places month m at m *
                // itemWidth - itemWidth / 2.
                int unitNum = (currentX + listener.activity.itemWidth / 2) / listener.activity.itemWidth;

                RelativeLayout rLayout = (RelativeLayout) listener.activity.monthItems.getChildAt(unitNum);
                LogUtil.logInfo(listener.activity.TAG, "UnitNum is " + unitNum);
                TextView unitText = (TextView) rLayout.getChildAt(0);
                LogUtil.logInfo(listener.activity.TAG, "Unit Text is " + unitText.getText());
                unitText.setTextColor(listener.activity.getResources().getColor(R.color.light_red));
                unitText.setTextSize(20.0f);

                // Hide the days the selected month does not have and clamp the selected day
                switch (unitNum) {
                    // Every month not listed below, which includes each 31-day month, gets rows 29
                    // to 31 shown again after a shorter month hid them.
                    default:
                        ((RelativeLayout) listener.activity
                                .findViewById(R.id.RelativeLayout29texelement))
                                .setVisibility(View.VISIBLE);
                        ((RelativeLayout) listener.activity
                                .findViewById(R.id.RelativeLayout30texelement))
                                .setVisibility(View.VISIBLE);
                        ((RelativeLayout) listener.activity
                                .findViewById(R.id.RelativeLayout31texelement))
                                .setVisibility(View.VISIBLE);
                        break;
                    // Thirty-day months show rows 29 and 30. Row 31 is reset to the normal style
                    // before hiding, so no stale highlight remains on it.
                    case 4:
                    case 6:
                    case 9:
                    case 11:
                        ((RelativeLayout) listener.activity
                                .findViewById(R.id.RelativeLayout29texelement))
                                .setVisibility(View.VISIBLE);
                        ((RelativeLayout) listener.activity
                                .findViewById(R.id.RelativeLayout30texelement))
                                .setVisibility(View.VISIBLE);
                        unitText = (TextView) ((RelativeLayout) listener.activity
                                .findViewById(R.id.RelativeLayout31texelement))
                                .getChildAt(0);
                        unitText.setTextColor(listener.activity.getResources()
                                .getColor(R.color.text_item_normal));
                        unitText.setTextSize(15.0f);
                        (listener.activity
                                .findViewById(R.id.RelativeLayout31texelement))
                                .setVisibility(View.INVISIBLE);
                        // A selected 31st does not exist here, so the day picker moves to 30 *
                        // itemWidth - itemWidth / 2 and row 30 is highlighted.
                        if (listener.activity.birthdayDay == 31) {
                            listener.activity.dayScroll.scrollTo(30
                                    * listener.activity.itemWidth
                                    - listener.activity.itemWidth / 2, 0);
                            unitText = (TextView) listener.activity
                                    .findViewById(R.id.textelement30);
                            unitText.setTextColor(listener.activity.getResources().getColor(R.color.light_red));
                            unitText.setTextSize(20.0f);
                            listener.activity.birthdayDay = 30;
                        }
                        break;
                    // February always resets and hides rows 30 and 31; whether row 29 stays
                    // depends on leapYear, which the year picker keeps current.
                    case 2:
                        unitText = (TextView) ((RelativeLayout) listener.activity
                                .findViewById(R.id.RelativeLayout30texelement))
                                .getChildAt(0);
                        unitText.setTextColor(listener.activity.getResources()
                                .getColor(R.color.text_item_normal));
                        unitText.setTextSize(15.0f);
                        (listener.activity
                                .findViewById(R.id.RelativeLayout30texelement))
                                .setVisibility(View.INVISIBLE);

                        unitText = (TextView) ((RelativeLayout) listener.activity
                                .findViewById(R.id.RelativeLayout31texelement))
                                .getChildAt(0);
                        unitText.setTextColor(listener.activity.getResources()
                                .getColor(R.color.text_item_normal));
                        unitText.setTextSize(15.0f);
                        (listener.activity
                                .findViewById(R.id.RelativeLayout31texelement))
                                .setVisibility(View.INVISIBLE);

                        // Days 29 to 31 are clamped to 28 or 29; days up to 28 go straight to
                        // default.
                        switch (listener.activity.birthdayDay) {
                            case 29:
                            case 30:
                            case 31: {
                                // In a common year row 29 is hidden and the day picker moves to
                                // row 28, so a selected 31st becomes the 28th.
                                if (!listener.activity.leapYear) {
                                    unitText = (TextView) ((RelativeLayout) listener.activity
                                            .findViewById(R.id.RelativeLayout29texelement))
                                            .getChildAt(0);
                                    unitText.setTextColor(listener.activity.getResources().getColor(R.color.text_item_normal));
                                    unitText.setTextSize(15.0f);

                                    (listener.activity
                                            .findViewById(R.id.RelativeLayout29texelement))
                                            .setVisibility(View.INVISIBLE);
                                    listener.activity.dayScroll.scrollTo(28
                                            * listener.activity.itemWidth
                                            - listener.activity.itemWidth / 2,
                                            0);
                                    unitText = (TextView) listener.activity.findViewById(R.id.textelement28);
                                    unitText.setTextColor(listener.activity.getResources().getColor(R.color.light_red));
                                    unitText.setTextSize(20.0f);
                                    listener.activity.birthdayDay = 28;
                                } else {
                                    // In a leap year the day becomes the 29th, and row 29 is left
                                    // as it is.
                                    listener.activity.dayScroll.scrollTo(29
                                            * listener.activity.itemWidth
                                            - listener.activity.itemWidth / 2,
                                            0);
                                    unitText = (TextView) listener.activity
                                            .findViewById(R.id.textelement29);
                                    unitText.setTextColor(listener.activity
                                            .getResources().getColor(
                                                    R.color.light_red));
                                    unitText.setTextSize(20.0f);
                                    listener.activity.birthdayDay = 29;
                                }
                            }
                            // Reached directly for days up to 28, and by fall-through after
                            // clamping. In a common year row 29 is reset and hidden, repeating the
                            // hiding done above for clamped days.
                            default:
                                if (!listener.activity.leapYear) {
                                    unitText = (TextView) ((RelativeLayout) listener.activity
                                            .findViewById(R.id.RelativeLayout29texelement))
                                            .getChildAt(0);
                                    unitText.setTextColor(listener.activity
                                            .getResources().getColor(
                                                    R.color.text_item_normal));
                                    unitText.setTextSize(15.0f);
                                    (listener.activity
                                            .findViewById(R.id.RelativeLayout29texelement))
                                            .setVisibility(View.INVISIBLE);
                                }
                        }
                        break;
                }
                // Stored after the day picker has been adjusted; DayScrollHandler reads
                // birthdayMonth to size the month.
                listener.activity.birthdayMonth = unitNum;
                // Clearing this re-enables touches on the year and day pickers.
                listener.activity.monthScrolling = false;
            } else {
                // Still moving, so the handler samples again in 100 ms.
                listener.lastScrollX = view.getScrollX();
                listener.scrollHandler.sendMessageDelayed(listener.scrollHandler
                        .obtainMessage(listener.scrollMessage, view), 100);
            }
        }
    }
}
