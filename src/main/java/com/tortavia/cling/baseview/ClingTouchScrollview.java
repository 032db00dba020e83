/*
 * A ScrollView that scrolls only while scrollEnabled is set, and it is off by default. It takes a
 * touch away from its children only when enabled and when a GestureDetector sees a mostly vertical
 * scroll, so horizontal gestures stay with the children.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ClingTouchScrollview extends ScrollView {
	// 是否允许滑动
	private boolean scrollEnabled = false;
	private GestureDetector gestureDetector;

	public ClingTouchScrollview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(new ScrollDirectionListener());
		this.setFadingEdgeLength(0);
	}

	public ClingTouchScrollview(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(new ScrollDirectionListener());
		this.setFadingEdgeLength(0);
	}

	// 用于判断是上下滑动还是左右滑动
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		super.onInterceptTouchEvent(ev);
		// super still sees every event, so the ScrollView keeps its touch state. A move of dx 10
		// and dy 3 counts as horizontal and is left to the child.
		return gestureDetector.onTouchEvent(ev) ? scrollEnabled : false;
	}

	// 是否滑动了
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false while disabled means a touch that lands on this view gets no more events
		// after its down event.
		super.onTouchEvent(ev);
		return scrollEnabled;
	}

	public void setScrollEnable(boolean scrollEnable) {

		this.scrollEnabled = scrollEnable;

	}

	class ScrollDirectionListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			try {
				if (Math.abs(distanceY) > Math.abs(distanceX))
					return true;
			} catch (Exception e) {
			}
			return false;
		}

	}

}
