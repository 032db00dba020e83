/*
 * Lays the pull-down header above the content in a vertical LinearLayout and slides it in and out
 * by changing the header's top margin. onInterceptTouchEvent takes over a gesture only when the
 * finger has moved down past the touch slop and the content cannot scroll up. onTouchEvent then
 * turns each move into header offset. On release it either pins the header open and starts a
 * refresh, or hides it again. While refreshing is set, both touch methods step aside, so the
 * header stays open until stopRefresh clears the flag and hides it.
 */
package com.tortavia.cling.baseview.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Wraps one scrolling child (from the layout) under a pull-down header. When the child is at its
 * top, pulling down shows the header; letting go past the header's height starts a refresh, which
 * lasts until stopRefresh.
 */
public class XRefreshView extends LinearLayout {

    /** Every method has an empty default, so a screen implements only those it needs. */
    public interface XRefreshViewListener {
        /** A pull refresh started; onPullRefresh is called right after it. */
        default void onRefresh() {
        }

        default void onPullRefresh() {
        }

        default void onLoadMore(boolean isSilence) {
        }

        /** moveUp tells whether the finger ended above where it went down. */
        default void onRelease(boolean moveUp) {
        }

        default void onHeaderMove(double headerMovePercent, int offsetY) {
        }
    }

    /**
     * Finger travel is divided by this, so a 180 px drag pulls the header out 100 px.
     */
    private static final float DRAG_RATE = 1.8f;

    private final XRefreshViewHeader header;
    private final int touchSlop;
    private XRefreshViewListener listener;
    private boolean pullRefreshEnabled = true;
    private boolean refreshing = false;
    /**
     * Where the current gesture went down; used for the slop test and for the direction passed to
     * onRelease.
     */
    private float downY;
    /**
     * The y of the previous event, so each move adds only its own delta to the offset.
     */
    private float lastY;
    /**
     * Pixels of header showing, kept at 0 or more; a refresh pins it to the header height.
     */
    private int offset = 0;

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new XRefreshViewHeader(context);
        // The header goes in at index 0 before the layout's own children are added after
        // construction, which is why content() looks at child 1.
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, header.getHeaderHeight()));
        setHeaderOffset(0);
    }

    public void setXRefreshViewListener(XRefreshViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
        header.setRefreshEnabled(enable);
    }

    /** Shows when the content was last refreshed, in milliseconds. */
    public void setLastRefreshTime(long lastRefreshTime) {
        header.setRefreshTime(lastRefreshTime);
    }

    /** The same as setLastRefreshTime, for a time read back from storage. */
    public void restoreLastRefreshTime(long lastRefreshTime) {
        header.setRefreshTime(lastRefreshTime);
    }

    public void stopRefresh() {
        refreshing = false;
        header.stopRefresh();
        setHeaderOffset(0);
    }

    /** How far the header is pulled out, from 0 (hidden) on; it moves the content with it. */
    private void setHeaderOffset(int value) {
        offset = Math.max(0, value);
        LayoutParams lp = (LayoutParams) header.getLayoutParams();
        // A negative top margin hides that much of the header: with a 120 px header, offset 0
        // gives -120 (hidden) and offset 120 gives 0 (fully shown).
        lp.topMargin = offset - header.getHeaderHeight();
        header.setLayoutParams(lp);
    }

    private View content() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private boolean contentAtTop() {
        View content = content();
        // With no content there is nothing to scroll, so a pull is always allowed.
        return content == null || !content.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!pullRefreshEnabled || refreshing) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move larger than the slop is taken, so taps and upward scrolls
                // stay with the content.
                return ev.getY() - downY > touchSlop && contentAtTop();
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pullRefreshEnabled || refreshing) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getY() - lastY;
                lastY = ev.getY();
                setHeaderOffset((int) (offset + deltaY / DRAG_RATE));
                // For example, offset 90 of a 120 px header gives 0.75; 1 or more means a release
                // now refreshes.
                double percent = (double) offset / header.getHeaderHeight();
                header.onPullProgress(percent, offset, (int) deltaY);
                if (listener != null) listener.onHeaderMove(percent, offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onRelease(ev.getY() < downY);
                // Pulled at least the full height: any extra pull snaps back to exactly the header
                // height, which stays until stopRefresh.
                if (offset >= header.getHeaderHeight()) {
                    refreshing = true;
                    setHeaderOffset(header.getHeaderHeight());
                    header.onRefreshStart();
                    if (listener != null) {
                        listener.onRefresh();
                        listener.onPullRefresh();
                    }
                } else {
                    setHeaderOffset(0);
                    header.onHeaderReset();
                }
                return true;
            default:
                return true;
        }
    }
}
