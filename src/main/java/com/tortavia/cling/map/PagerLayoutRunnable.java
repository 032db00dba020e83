/*
 * Captures the activity's content layout into the shared avatar bitmap and swaps the loading view
 * for the snapshot view. It then posts a follow-up to the snapshot view, so the thumbnail is
 * captured on a later message-loop turn.
 */
package com.tortavia.cling.map;

import android.view.View;

import app.util.DeviceState;

class PagerLayoutRunnable implements Runnable {
    final boolean showDone;
    final TrailRecordPagerActivity pagerActivity;

    PagerLayoutRunnable(TrailRecordPagerActivity activity, boolean showDone)
    {
        this.pagerActivity = activity;
        this.showDone = showDone;
    }

    public void run()
    {
        DeviceState.getInstance().avatarBitmap = pagerActivity.captureLayout(pagerActivity.contentLayout, 6);
        pagerActivity.loadingLayout.setVisibility(View.GONE);
        pagerActivity.snapshotView.setVisibility(View.VISIBLE);
        pagerActivity.snapshotView.post(new PagerPostRunnable(this));
    }
}
