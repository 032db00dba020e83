/*
 * Adds a header wrapper whose height grows with the pull, and a footer whose pull is only counted
 * and never shown as a gap. onTouchEvent turns moves at the top into header height and upward
 * moves at the bottom into footerPull. On release it picks between startRefresh, startLoadMore and
 * collapsing. onScroll, registered on the list itself, starts a load when the row count changes
 * while the last row is in view. The time of each finished refresh is kept in private shared
 * preferences under the update tag and shown in the header.
 */
package com.tortavia.cling.baseview.xview;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.refreshview.XRefreshViewHeader;

/**
 * A ListView with a pull-down header that refreshes and a footer that loads more. Pulling the
 * header past its height and letting go calls onRefresh; pulling the footer up, tapping it, or
 * (with setLoadEnabled) reaching the last row calls onLoadMore(false). Each stays busy until
 * stopRefresh or stopLoadMore. The header shows when the list with the same update tag was last
 * refreshed.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore(boolean pulled);
    }

    /**
     * Finger travel is divided by this: 180 px of drag adds 100 px of header or footer pull.
     */
    private static final float DRAG_RATE = 1.8f;
    private static final String PREFS = "xlistview_update_time";

    private final LinearLayout headerView;
    private final XRefreshViewHeader header;
    private final LinearLayout footerView;
    private final TextView footerHint;
    private final ProgressBar footerProgress;
    /**
     * The header's full height; pulling past it arms a refresh, and half of it is the footer's
     * threshold.
     */
    private final int headerContentHeight;

    private XListViewListener listener;
    private boolean pullRefreshEnabled = true;
    private boolean pullLoadEnabled = false;
    private boolean autoLoadEnabled = false;
    private boolean refreshing = false;
    private boolean loadingMore = false;
    private String updateTag;
    private ScrollView parentScrollView;
    /**
     * -1 means no gesture is in progress; the first move then starts measuring from itself.
     */
    private float lastY = -1;
    /**
     * How far the footer has been pulled up in the current gesture, in pixels; it never moves the
     * footer.
     */
    private int footerPull = 0;
    /**
     * The row count seen by the last onScroll, so a load starts only once per change in count.
     */
    private int totalItemCount;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        header = new XRefreshViewHeader(context);
        headerContentHeight = header.getHeaderHeight();

        headerView = new LinearLayout(context);
        headerView.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerContentHeight));
        // The header keeps its full height inside the wrapper and sits at its bottom, so a growing
        // wrapper shows the header's lower part first.
        headerView.setGravity(Gravity.BOTTOM);
        // Height 0 hides the header until a pull or a refresh sets it.
        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(headerView, null, false);

        footerView = new LinearLayout(context);
        footerView.setGravity(Gravity.CENTER);
        footerView.setPadding(0, (int) (10 * density), 0, (int) (10 * density));
        footerProgress = new ProgressBar(context);
        footerProgress.setVisibility(GONE);
        footerHint = new TextView(context);
        footerView.addView(footerProgress, new LinearLayout.LayoutParams((int) (24 * density), (int) (24 * density)));
        footerView.addView(footerHint);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });

        footerHint.setText(R.string.xlistview_footer_hint_normal);
        // The list listens to its own scroll for auto-load; a later setOnScrollListener call on
        // this list would replace it.
        super.setOnScrollListener(this);
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
        header.setRefreshEnabled(enable);
    }

    /** Shows the footer and lets it load more; it is added after the rows, so only once. */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
        if (enable) {
            if (getFooterViewsCount() == 0) addFooterView(footerView);
            loadingMore = false;
            footerProgress.setVisibility(GONE);
            footerHint.setText(R.string.xlistview_footer_hint_normal);
        } else if (getFooterViewsCount() > 0) {
            removeFooterView(footerView);
        }
    }

    /** Load more as soon as the last row comes into view. */
    public void setLoadEnabled(boolean enable) {
        autoLoadEnabled = enable;
    }

    /** The header asks to be pulled for earlier items, as in a chat, instead of for a refresh. */
    public void setHintResid(boolean earlierItems) {
        header.setPullHint(earlierItems ? R.string.xlistview_header_hint_history : R.string.xlistview_header_hint_normal);
        if (!refreshing) header.onHeaderReset();
    }

    /** The list inside this scroll view keeps the touches that start on it. */
    public void setParentScrollView(ScrollView scrollView) {
        parentScrollView = scrollView;
    }

    /** The key under which the time of the last refresh is kept. */
    public void setLastUpdateTag(String tag) {
        updateTag = tag;
        // A null tag, or one never saved, reads as 0, which hides the time.
        header.setRefreshTime(tag == null ? 0 : prefs().getLong(tag, 0));
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            if (updateTag != null) {
                // The time is saved only when a refresh was running, then read back through
                // setLastUpdateTag so the header shows it.
                prefs().edit().putLong(updateTag, System.currentTimeMillis()).apply();
                setLastUpdateTag(updateTag);
            }
        }
        // Reset and collapsed even when no refresh was running.
        header.onHeaderReset();
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loadingMore = false;
        footerPull = 0;
        footerProgress.setVisibility(GONE);
        footerHint.setText(R.string.xlistview_footer_hint_normal);
    }

    /** Ends a refresh and a load-more alike. */
    public void finishLoading() {
        stopRefresh();
        stopLoadMore();
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private int getHeaderHeight() {
        return headerView.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = headerView.getLayoutParams();
        lp.height = Math.max(0, height);
        headerView.setLayoutParams(lp);
    }

    private void startRefresh() {
        refreshing = true;
        header.onRefreshStart();
        setHeaderHeight(headerContentHeight);
        if (listener != null) listener.onRefresh();
    }

    private void startLoadMore() {
        // Refuses while disabled, while already loading or during a refresh, so a tap, a pull and
        // auto-load cannot start two loads at once.
        if (!pullLoadEnabled || loadingMore || refreshing) return;
        loadingMore = true;
        footerPull = 0;
        footerProgress.setVisibility(VISIBLE);
        footerHint.setText(R.string.xlistview_header_hint_loading);
        if (listener != null) listener.onLoadMore(false);
    }

    private boolean atTop() {
        return getFirstVisiblePosition() == 0;
    }

    private boolean atBottom() {
        // getCount includes the header wrapper and the footer, so this is true once the last view
        // of any kind shows.
        return getLastVisiblePosition() >= getCount() - 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (parentScrollView != null) {
            int action = ev.getActionMasked();
            // Keeps a parent scroll view from taking the gesture until it ends.
            parentScrollView.requestDisallowInterceptTouchEvent(
                    action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY < 0) lastY = ev.getRawY();
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Pulls the header only at the top, and only when it is already open or the finger
                // moves down, so an upward move can shrink it back to 0.
                if (pullRefreshEnabled && !refreshing && atTop() && (getHeaderHeight() > 0 || deltaY > 0)) {
                    setHeaderHeight((int) (getHeaderHeight() + deltaY / DRAG_RATE));
                    if (getHeaderHeight() > headerContentHeight) header.onReleaseToRefresh();
                    else header.onHeaderReset();
                    // Holding the first position keeps the growing header in view; returning
                    // without super stops the list from scrolling during the pull.
                    setSelection(0);
                    return true;
                } else if (pullLoadEnabled && !loadingMore && atBottom() && (footerPull > 0 || deltaY < 0)) {
                    footerPull = Math.max(0, (int) (footerPull - deltaY / DRAG_RATE));
                    // With a 120 px header, the footer is ready past 60 px of pull, which is about
                    // 108 px of finger travel.
                    footerHint.setText(footerPull > headerContentHeight / 2
                            ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
                }
                break;
            default:
                // Every action other than down and move, including a second finger's, ends the
                // pull here.
                lastY = -1;
                if (!refreshing && getHeaderHeight() > 0) {
                    // A pull that passed the full height refreshes; anything shorter, or a pull
                    // with refresh turned off, collapses the header.
                    if (pullRefreshEnabled && getHeaderHeight() > headerContentHeight) {
                        startRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                if (footerPull > headerContentHeight / 2) {
                    startLoadMore();
                }
                footerPull = 0;
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean grew = totalItemCount != this.totalItemCount;
        this.totalItemCount = totalItemCount;
        // Needs the count to have changed, the last position in view, and more items than the
        // header and footer alone. For example, 1 header, 1 footer and 20 rows give 22, so showing
        // positions 0 to 21 starts one load, and further scrolling at 22 does not.
        if (autoLoadEnabled && grew && visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()) {
            startLoadMore();
        }
    }
}
