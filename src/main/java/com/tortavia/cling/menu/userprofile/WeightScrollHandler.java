/*
 * Polls a view's scroll position every 5 ms while it changes, showing the weight it points at, and
 * hands the final position to the listener once it settles.
 */
package com.tortavia.cling.menu.userprofile;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Built in onCreate, so it runs on the main looper and may touch views.
 */
class WeightScrollHandler extends Handler {
	final ScrollTouchListener listener;

	WeightScrollHandler(ScrollTouchListener listener) {
		this.listener = listener;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		View obj = (View) msg.obj;
		int what = msg.what;
		if (what == listener.msgWhat) {
			// once the scroll position stops changing, store the selected weight
			if (listener.lastScrollY != obj.getScrollY()) {
				listener.lastScrollY = obj.getScrollY();
				Message nextMsg = listener.handler.obtainMessage(listener.msgWhat, obj);
				listener.handler.sendMessageDelayed(nextMsg, 5);
				// Scroll offset divided by the height of one unit, cut to a whole number: 700 over
				// 10 shows 70kg.
				int weightValue = (int) (listener.activity.weightScroll.getScrollY()
						/ listener.activity.unitHeight);
				listener.activity.weightText.setText(weightValue + "kg");
			} else {
				listener.updateWeightFromScroll(obj);
			}
		}
	}
}
