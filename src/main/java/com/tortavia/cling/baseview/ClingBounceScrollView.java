/*
 * Scroll view that drags its first child by half the finger's travel while the scroll position is
 * at the top or bottom edge, then animates the child back on release. handleTouch sees every touch
 * before normal scrolling does. On a move at an edge it records the child's original bounds once
 * and shifts the child. On release, recorded bounds trigger bounceBack, which restores the layout,
 * plays a translate from the dragged position and clears the bounds. lastTouchY and hasMoved carry
 * state from one event of a gesture to the next.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import app.util.LogUtil;

public class ClingBounceScrollView extends ClingScrollView {
    /**
     * Y of the previous move event.
     */
    private float lastTouchY;
    /**
     * Empty means the child is not displaced; it is filled at the first edge move of a drag.
     */
    private Rect originalBounds = new Rect();
    private View contentView;
    /**
     * False until the first move of a gesture; reset on ACTION_UP.
     */
    private boolean hasMoved = false;
    private final String tag = ClingBounceScrollView.class.getSimpleName();
    /**
     * Set while the bounce animation runs, so overlapping bounceBack calls are ignored.
     */
    private boolean isAnimating = false;

    public ClingBounceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.enableTag(tag);
        // Turns off the platform over-scroll effect so only this drag effect shows at the edges.
        this.setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Only the first child is dragged; with no children contentView stays null and touch handling
     * is skipped.
     */
    @Override
    protected void onFinishInflate() {
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
        super.onFinishInflate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (contentView != null) {
            handleTouch(ev);
        }
        // Every event still reaches the normal scroll handling, and its result is returned.
        return super.onTouchEvent(ev);
    }

    public void bounceBack() {
        // A call during a running bounce does nothing, leaving the bounds and the child's layout
        // as they are.
        if (!isAnimating) {
            isAnimating = true;
            // The translate runs from the child's current top to the original top as offsets, over
            // 200 ms. Because the layout is reset right after, a child dragged to top 60 from 0
            // draws at +60 and glides to 0 from its restored position.
            TranslateAnimation anim = new TranslateAnimation(0, 0, contentView.getTop(), originalBounds.top);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            contentView.startAnimation(anim);
            contentView.layout(originalBounds.left, originalBounds.top, originalBounds.right, originalBounds.bottom);
            LogUtil.logInfo(tag,"回归：left: "+originalBounds.left+", top: "+originalBounds.top+", right: "+originalBounds.right+", bottom: "+originalBounds.bottom);
            // Clearing the bounds makes hasOffset false and lets the next edge drag record fresh
            // bounds.
            originalBounds.setEmpty();
        }
    }

    public void handleTouch(MotionEvent ev) {
        float nowY = 0;
        float preY = 0;
        int deltaY = 0;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                nowY = ev.getY();
                preY = lastTouchY;
                // Positive when the finger moves up: from 300 to 260 gives 40.
                deltaY = (int) (lastTouchY - nowY);
                // The first move of each gesture contributes 0, because lastTouchY still holds the
                // previous gesture's last Y.
                deltaY = hasMoved ? deltaY : 0;
                LogUtil.logInfo(tag, "ACTION_MOVE：preY: "+preY+", nowY: " + nowY +", deltaY: "+deltaY+", isCount: "+ hasMoved);
                lastTouchY = nowY;
                // Outside the edges the move only updates lastTouchY and hasMoved, leaving
                // scrolling to the superclass.
                if (isAtScrollEdge()) {
                    // Recording only once keeps the true resting position across the many moves of
                    // one drag.
                    if (originalBounds.isEmpty()
                            ) {
                        originalBounds.set(contentView.getLeft(), contentView.getTop(), contentView.getRight(),
                                contentView.getBottom());
                    }
                    LogUtil.logInfo(tag, "矩形：left: "+ contentView.getLeft()+", top: "+ contentView.getTop()+", right: "+ contentView.getRight()+
                            ", bottom: "+ contentView.getBottom());
                    // The child moves by half the finger distance, with integer division
                    // truncating toward zero. A finger moving down 40 px gives deltaY -40 and
                    // shifts the child down 20, and a deltaY of -3 shifts it by 1.
                    contentView.layout(contentView.getLeft(), contentView.getTop()
                                    - deltaY / 2, contentView.getRight(),
                            contentView.getBottom() - deltaY / 2);
                }
                hasMoved = true;
                break;
            case MotionEvent.ACTION_UP:
                // Bounds recorded during this gesture mean the child is displaced and must bounce
                // back.
                if (hasOffset()) {
                    bounceBack();
                }
                hasMoved = false;
                break;
            // Other actions, including ACTION_DOWN, change no state.
            default:
                break;
        }
    }

    public boolean hasOffset() {
        return !originalBounds.isEmpty();
    }

    /**
     * offset is the largest scroll position: a child 1500 tall in a view 1000 tall gives 500, so
     * the edge is at scrollY 0 or 500. When the child is shorter than the view, offset is negative
     * and only 0 matches.
     */
    public boolean isAtScrollEdge() {
        int offset = contentView.getMeasuredHeight() - getHeight();
        int scrolly = getScrollY();
        LogUtil.logInfo(tag, "scrolly="+scrolly+", offset="+offset);
        if (scrolly == 0 || scrolly == offset) {
            return true;
        }
        return false;
    }

}
