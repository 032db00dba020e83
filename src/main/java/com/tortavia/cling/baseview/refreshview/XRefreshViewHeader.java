/*
 * Builds the header's spinner, hint and time views in code and fixes its height at 60 dp in
 * pixels. XRefreshView and XListView drive it through the RefreshHeader calls. Those calls only
 * switch the hint between the pull hint, the ready text and the loading text, and show or hide the
 * spinner. Moving the header is left to the owning view.
 */
package com.tortavia.cling.baseview.refreshview;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortavia.cling.R;

import ui.refresh.RefreshHeader;

/**
 * The header that XRefreshView pulls down: a hint that follows the pull, a spinner while
 * refreshing, and the time of the last refresh.
 */
public class XRefreshViewHeader extends LinearLayout implements RefreshHeader {
    private final TextView hintView;
    private final TextView timeView;
    private final ProgressBar progress;
    private final int height;
    private boolean refreshEnabled = true;
    private int pullHint = R.string.xlistview_header_hint_normal;

    public XRefreshViewHeader(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        // At density 2 this is 120 px; both owning views compare their pull against this value.
        height = (int) (60 * density);
        setGravity(Gravity.CENTER);
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams((int) (30 * density), (int) (30 * density)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER);
        hintView = new TextView(context);
        timeView = new TextView(context);
        timeView.setVisibility(GONE);
        texts.addView(hintView);
        texts.addView(timeView);
        addView(texts);
        hintView.setText(pullHint);
    }

    /** The hint shown until the pull is far enough, such as one asking to pull for earlier items. */
    public void setPullHint(int resId) {
        // Takes effect at the next onPullProgress or onHeaderReset; the text on screen is not
        // changed here.
        pullHint = resId;
    }

    @Override
    public void onRefreshStart() {
        progress.setVisibility(VISIBLE);
        hintView.setText(R.string.xlistview_header_hint_loading);
    }

    @Override
    public void onPullProgress(double percent, int offsetY, int deltaY) {
        // percent is the pulled-out share of the header height, so 1 or more means a release would
        // refresh; offsetY and deltaY are not used.
        hintView.setText(percent >= 1 ? R.string.xlistview_header_hint_ready : pullHint);
    }

    @Override
    public void onHeaderReset() {
        progress.setVisibility(GONE);
        hintView.setText(pullHint);
    }

    @Override
    public void stopRefresh() {
        onHeaderReset();
    }

    @Override
    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
        // INVISIBLE rather than GONE keeps the header's space in the layout, so the owners' height
        // and margin math still holds.
        setVisibility(enabled ? VISIBLE : INVISIBLE);
    }

    @Override
    public void triggerRefresh() {
        // Only changes what the header shows; it neither moves the header nor calls any listener.
        if (refreshEnabled) onRefreshStart();
    }

    @Override
    public void onReleaseToRefresh() {
        hintView.setText(R.string.xlistview_header_hint_ready);
    }

    /** The time in milliseconds; 0 or less hides it. */
    @Override
    public void setRefreshTime(long lastRefreshTime) {
        if (lastRefreshTime > 0) {
            // getRelativeTimeSpanString turns the time into text relative to now, such as a number
            // of minutes ago.
            timeView.setText(getResources().getString(R.string.xlistview_header_last_time,
                    DateUtils.getRelativeTimeSpanString(lastRefreshTime)));
            timeView.setVisibility(VISIBLE);
        } else {
            timeView.setVisibility(GONE);
        }
    }

    @Override
    public int getHeaderHeight() {
        return height;
    }
}
