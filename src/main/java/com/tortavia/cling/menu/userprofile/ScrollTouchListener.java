/*
 * Turns touches on the weight scale's ScrollView into a weight reading by dividing the scroll
 * offset by the activity's unitHeight. While the finger drags, the label shows that ratio as whole
 * kilograms. On release, a delayed message is posted to the handler built around this listener.
 * updateWeightFromScroll writes the same ratio into the activity's profile.
 */
package com.tortavia.cling.menu.userprofile;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import app.util.LogUtil;

class ScrollTouchListener implements View.OnTouchListener {
	final UserProfileWeightPageActivity activity;

	int lastScrollY = 0;
	private float scrollRatio = 0;
	/**
	 * Message code that WeightScrollHandler compares against this same field.
	 */
	int msgWhat = -9983781;
	Handler handler = null;

	ScrollTouchListener(UserProfileWeightPageActivity activity) {
		this.activity = activity;
		handler = new WeightScrollHandler(this);
	}

	final void updateWeightFromScroll(Object obj) {
		// getScrollY is an int and unitHeight a float, so the ratio keeps its fraction; for
		// example, scrollY 655 with unitHeight 10 gives a weight of 65.5.
		scrollRatio = ((ScrollView) obj).getScrollY() / activity.unitHeight;
		LogUtil.logInfo("TestHeight", "scrollY is " + scrollRatio);
		activity.profile.weight = scrollRatio;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Recomputed from the layout's current height on every touch, replacing the value init
		// measured.
		activity.unitHeight = (activity.contentLayout.getHeight()) / 10.0f;

		if (event.getAction() == MotionEvent.ACTION_UP) {
			// keep polling until the scroll comes to rest
			Message msg = handler.obtainMessage(msgWhat, v);
			handler.sendMessageDelayed(msg, 5);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// The cast truncates, so a ratio of 65.9 is shown as 65kg.
			int weightValue = (int) (activity.weightScroll.getScrollY() / activity.unitHeight);
			activity.weightText.setText(weightValue + "kg");
		}
		// Returning false leaves the event to the ScrollView, so it still scrolls and flings.
		return false;
	}
}
