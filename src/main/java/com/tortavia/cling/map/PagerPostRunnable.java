package com.tortavia.cling.map;

import android.view.View;

import app.util.DeviceState;

/**
 * Second capture step, posted by PagerLayoutRunnable onto snapshotView so it runs after the
 * snapshot view has been made visible. It captures child childCount-2 as the thumbnail.
 */
class PagerPostRunnable implements Runnable {
    final PagerLayoutRunnable layoutRunnable;

    PagerPostRunnable(PagerLayoutRunnable layoutRunnable)
    {
    this.layoutRunnable = layoutRunnable;
  }
  public void run()
  {
    DeviceState.getInstance().thumbnailBitmap = this.layoutRunnable.pagerActivity.captureLayout(this.layoutRunnable.pagerActivity.contentLayout, -2 + this.layoutRunnable.pagerActivity.contentLayout.getChildCount());
    this.layoutRunnable.pagerActivity.snapshotView.setVisibility(View.GONE);
    // The map view comes back in place of its screenshot only when the layout step asked for it.
    if (this.layoutRunnable.showDone)
    {
      this.layoutRunnable.pagerActivity.snapshotView.setVisibility(View.GONE);
      this.layoutRunnable.pagerActivity.mapContainer.setVisibility(View.VISIBLE);
    }
  }
}
