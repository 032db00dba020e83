/*
 * A ViewPager whose swiping can be turned off. When scrollable is false it neither takes touches
 * from its pages nor handles them itself, so the page stays put while children still get their
 * events.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ClingViewPager extends ViewPager {
    private boolean scrollable = true;

    public ClingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollable)
            return super.onInterceptTouchEvent(ev);
        else
            return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollable)
            return super.onTouchEvent(ev);
        else
            return false;
    }

    /**
     * Takes effect from the next touch event; page changes made from code do not check this flag.
     */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }
}
