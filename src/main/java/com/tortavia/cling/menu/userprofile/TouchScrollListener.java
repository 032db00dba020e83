/*
 * Watches touches on the location list's scroll view. On every event it recomputes the activity's
 * scroll limit. While dragging it clamps the view to that limit, and when the finger lifts it
 * starts the ScrollCheckHandler poll. It owns the state that handler reads and writes: the message
 * code, the handler itself and the last seen offset.
 */
package com.tortavia.cling.menu.userprofile;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import app.util.LogUtil;

class TouchScrollListener implements View.OnTouchListener {

    /**
     * Fixed code that tags this listener's check messages; the handler ignores messages with any
     * other code.
     */
    int scrollMessageWhat;
    Handler scrollHandler;
    /**
     * Offset saved by the handler's previous reading; starts at 0.
     */
    int lastScrollY;
    private float touchY;
    final UserProfileLocationPageActivity activity;

    final void logScrollY(final Object scroller) {
        String s = "scrollY is " + ((ScrollView) scroller).getScrollY();
        LogUtil.logInfo("TestHeight", s);
    }

    TouchScrollListener(final UserProfileLocationPageActivity activity) {
        super();
        this.activity = activity;
        lastScrollY = 0;
        touchY = 0.0f;
        scrollMessageWhat = -9983791;
        // Handler() binds to the Looper of the constructing thread; the activity builds this
        // listener in onCreate, so checks run on the UI thread.
        scrollHandler = new ScrollCheckHandler(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Rows are taken as equal height, so the table height divided by 300, the activity's row
        // count, gives one row. Example: a 6000 px table, 34 items and a 400 px scroll view give
        // rowHeight 20 and a limit of 35*20-400 = 300. That limit is stored in the activity's
        // static field, which the handler reads.
        this.activity.rowHeight = this.activity.tableLayout.getHeight() / 300;
        this.activity.scrollScopeMax = ((this.activity.itemCount + 1) * this.activity.rowHeight) - this.activity.scrollView.getHeight();
        String logString = "tag";
        String s= "LocationCount is " + this.activity.itemCount;
        LogUtil.logInfo(logString, s);
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            final int scrollY = this.activity.scrollView.getScrollY();
            // The first check runs 5 ms after the finger lifts; the handler then repeats it every
            // 100 ms while the offset keeps changing.
            this.scrollHandler.sendMessageDelayed(this.scrollHandler.obtainMessage(
                    this.scrollMessageWhat, view), 5);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            if (this.activity.scrollView.getScrollY() > this.activity.scrollScopeMax) {
                this.activity.scrollView.scrollTo(0, this.activity.scrollScopeMax);
                return false;
            }
        }
        // Returning false leaves every event to the ScrollView itself, so its normal drag and
        // fling handling still runs.
        return false;
    }
}
