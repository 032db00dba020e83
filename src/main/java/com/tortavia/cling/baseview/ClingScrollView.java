/*
 * Forwards every scroll offset to an OnScrollListener. While the content sits at its top, it also
 * reports how far a finger has pulled downward from where the pull began. The touch handling only
 * observes: every event still goes to ScrollView, so normal scrolling is unchanged.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll position, and how far a finger drags it down while it is
 * already at its top.
 */
public class ClingScrollView extends ScrollView {

    public interface OnScrollListener {
        void onScrolled(int scrollY);
    }

    public interface OnTranslateListener {
        void onTranslate(float dragDistance);
    }

    private OnScrollListener scrollListener;
    private OnTranslateListener translateListener;
    /**
     * -1 means no pull is in progress.
     */
    private float dragStartY = -1;

    public ClingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    public void setOnTranslateListener(OnTranslateListener listener) {
        translateListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // t is the new vertical scroll offset.
        if (scrollListener != null) scrollListener.onScrolled(t);
    }

    /** The drag distance counts from where the finger was when the view was last at its top. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragStartY = getScrollY() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // Scrolling away from the top cancels the pull; back at the top, the pull restarts
                // from the finger's current position.
                if (getScrollY() != 0) {
                    dragStartY = -1;
                } else if (dragStartY < 0) {
                    dragStartY = ev.getY();
                } else if (translateListener != null && ev.getY() > dragStartY) {
                    translateListener.onTranslate(ev.getY() - dragStartY);
                }
                break;
            default:
                // Up, cancel and every other action end the pull.
                dragStartY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }
}
