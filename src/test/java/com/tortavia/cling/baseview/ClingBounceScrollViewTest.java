/*
 * Checks that the bounce scroll view measures its edge pull from where the current gesture starts.
 * It first runs one scrolling gesture away from the edges, then a second drag at the top.
 */
package com.tortavia.cling.baseview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** At the scroll edge the content follows half the finger's drag, counted within the gesture. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClingBounceScrollViewTest {

    @Test
    public void aNewGestureAtTheEdgeStartsFromItsOwnFingerPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ClingBounceScrollView view = new ClingBounceScrollView(activity, null);
        View content = new View(activity);
        // Content 1500 px tall in a 1000 px high view leaves room to scroll, so 250 is a position
        // away from the top edge.
        content.setMinimumHeight(1500);
        view.addView(content);
        // Called by hand because the view is built in code rather than inflated, and the framework
        // calls onFinishInflate only after inflation.
        view.onFinishInflate();
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 1000);

        view.scrollTo(0, 250); // mid-content: this gesture scrolls and leaves no offset
        view.handleTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 800, 0));
        view.handleTouch(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 700, 0));
        // The earlier gesture ends here, with its last finger position at 700 px.
        view.handleTouch(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 150, 700, 0));

        view.scrollTo(0, 0); // at the top, the next gesture drags the finger down 40 px
        view.handleTouch(MotionEvent.obtain(100, 100, MotionEvent.ACTION_MOVE, 150, 200, 0));
        // No ACTION_DOWN is sent, so the expected value holds only if the first move at 200 counts
        // as this gesture's start: 240 - 200 = 40 px of drag.
        view.handleTouch(MotionEvent.obtain(100, 110, MotionEvent.ACTION_MOVE, 150, 240, 0));

        // Half of the 40 px drag is 20; measuring from the earlier gesture's 700 would not give
        // 20.
        assertEquals(20, content.getTop());
    }
}
