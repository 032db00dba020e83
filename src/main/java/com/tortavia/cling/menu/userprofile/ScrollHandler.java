/*
 * Handles the settle-check messages that HeightTouchListener posts. It reads and updates that
 * listener's lastScrollY and reuses its handler to post further checks.
 */
package com.tortavia.cling.menu.userprofile;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class ScrollHandler extends Handler {
    final HeightTouchListener touchListener;

    ScrollHandler(HeightTouchListener listener) {
        super();
        touchListener = listener;

    }

    // Re-checks every 5 ms until the scroll position settles, then stores the height.
    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        View scrollView = (View) message.obj;
        if (message.what == touchListener.scrollMessageWhat) {
            // For example, lastScrollY 6000 with scrollY 6820 posts another check, and if that
            // check also sees 6820 the height is stored. A position equal to the previously
            // settled one is stored on the first check.
            if (touchListener.lastScrollY == scrollView.getScrollY()) {
                touchListener.updateHeight(scrollView);
            } else {
                touchListener.handler.sendMessageDelayed(
                        touchListener.handler.obtainMessage(touchListener.scrollMessageWhat, scrollView), 5L);
                touchListener.lastScrollY = scrollView.getScrollY();
                int height = (int) (touchListener.activity.scrollView.getScrollY() / touchListener.activity.pixelsPerCm);
                touchListener.activity.heightText.setText(height + "cm");
            }
        }
    }
}
