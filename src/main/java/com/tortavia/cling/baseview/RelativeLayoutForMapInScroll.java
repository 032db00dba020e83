/*
 * Lets a child such as a map receive drag gestures inside a ScrollView: while a gesture is in
 * progress it asks the scroll view held in scrollView not to intercept touches, and releases it
 * when the finger lifts.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

/**
 * Keeps the enclosing scroll view from intercepting touches until the gesture ends.
 */
public class RelativeLayoutForMapInScroll extends RelativeLayout {


    private final String logTag = RelativeLayoutForMapInScroll.class.getSimpleName();

    public RelativeLayoutForMapInScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutForMapInScroll(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be assigned by the caller; while it is null, touch handling is unchanged.
     */
    public ScrollView scrollView = null;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (scrollView != null) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                scrollView.requestDisallowInterceptTouchEvent(false);
            } else {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        }
        // Returning false never takes events from the children, so they still receive the whole
        // gesture.
        return false;
    }
}
