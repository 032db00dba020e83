/*
 * Polls the list's scroll view after the finger lifts, until its scroll offset stops changing, and
 * keeps it within the limit the activity computes. Each message carries the view. The handler
 * compares the view's offset with the listener's saved offset. While they differ, it clamps the
 * view, saves the new offset and posts itself again 100 ms later. Once two readings match, it only
 * logs and stops. The saved offset, the message code and the handler all live in the listener that
 * creates this handler.
 */
package com.tortavia.cling.menu.userprofile;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.util.LogUtil;

class ScrollCheckHandler extends Handler {

    final TouchScrollListener listener;

    ScrollCheckHandler(final TouchScrollListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // The cast runs before the code check, so any message sent to this handler must carry a
        // View in obj.
        View scroller = (View) msg.obj;
        if (msg.what != this.listener.scrollMessageWhat) {
            return;
        }
        // Equal readings mean the view did not move during the last interval, and nothing is
        // re-posted, so polling ends. Example: saved 240 and current 240 ends the loop; saved 240
        // and current 310 saves 310 and checks again 100 ms later.
        if (this.listener.lastScrollY == scroller.getScrollY())
        {
            String lastMetricY = "lastMetricY is " + (this.listener.lastScrollY);
            LogUtil.logInfo("tag", lastMetricY);
            String scrollY = "scroller.getScrollY() is " + scroller.getScrollY();
            LogUtil.logInfo("tag", scrollY);
            String out = "outside is " + (this.listener.lastScrollY >= UserProfileLocationPageActivity.scrollScopeMax);
            LogUtil.logInfo("tag", out);
            this.listener.logScrollY(scroller);
        } else {
            if (scroller.getScrollY() > UserProfileLocationPageActivity.scrollScopeMax) {
                // The clamp happens before the offset is saved below, so the next reading compares
                // against the clamped value.
                this.listener.activity.scrollView.scrollTo(0, UserProfileLocationPageActivity.scrollScopeMax);
                this.listener.activity.scrollView.smoothScrollTo(0, UserProfileLocationPageActivity.scrollScopeMax);
                this.listener.activity.scrollView.invalidate();
                String x = "CurrentY is " + this.listener.activity.scrollView.getScrollY();
                LogUtil.logInfo("goo", x);
            }
            this.listener.lastScrollY = scroller.getScrollY();
            // Re-posting with the same code and view keeps the loop alive; this happens only while
            // the offset is still changing.
            this.listener.scrollHandler.sendMessageDelayed(this.listener.scrollHandler
                    .obtainMessage(this.listener.scrollMessageWhat, scroller), 100);
            String lastMetricY = "lastMetricY is " + (this.listener.lastScrollY);
            LogUtil.logInfo("goo", lastMetricY);
            String ScrollScopeMax = "ScrollScopeMax is " + UserProfileLocationPageActivity.scrollScopeMax;
            LogUtil.logInfo("goo", ScrollScopeMax);
            String currentY = "CurrentY is " + this.listener.activity.scrollView.getScrollY();
            LogUtil.logInfo("goo", currentY);
        }
    }
}
