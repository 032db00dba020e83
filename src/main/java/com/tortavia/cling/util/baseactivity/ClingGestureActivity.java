/*
 * Activity base that feeds touches to a GestureDetector and turns long horizontal flings into
 * actions: a leftward fling calls onIdle and a rightward one calls handleBackKey. The detector is
 * created in onCreate with the activity as its listener; until then touches go straight to normal
 * dispatch.
 */
package com.tortavia.cling.util.baseactivity;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.util.DisplayUtils;

public abstract class ClingGestureActivity extends ClingBaseActivity implements GestureDetector.OnGestureListener {
    protected GestureDetector gestureDetector;


    /**
     * Events the detector consumes are not passed on to views; exceptions from dispatch are
     * printed, and false is returned in every case.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            if (null == gestureDetector || !gestureDetector.onTouchEvent(ev)) {
                super.dispatchTouchEvent(ev);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gestureDetector = new GestureDetector(this, this);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * The fling must move more horizontally than vertically and cover more than a third of the
     * screen width. With screenWidth 1080, minMove is 360: a swipe from x 900 to 400 gives 500 and
     * calls onIdle, and one from 100 to 600 gives -500 and calls handleBackKey.
     */
    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        boolean hit = false;

        int minMove = screenWidth / 3;// 最小滑动距离

        float curX = event1.getX();
        float curY = event1.getY();

        float lastX = event2.getX();
        float lastY = event2.getY();

        float firstX = curX - lastX;
        float firstY = curY - lastY;

        if (Math.abs(firstY) < Math.abs(firstX)) {
            if (firstX > minMove) {
                onIdle();
                hit = true;
            } else if (firstX < -minMove) {
                handleBackKey();
                hit = true;
            }
        }

        return hit;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Taps are swallowed while launchingActivity is set.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (launchingActivity) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        DisplayUtils.recordUserInteraction();
        if (gestureDetector != null) {
            return gestureDetector.onTouchEvent(e);
        }
        return false;
    }
}
