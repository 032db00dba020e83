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
    DeviceState.getInstance().thumbnailBitmap = this.layoutRunnable.pagerActivity.captureLayout(this.layoutRunnable.pagerActivity.pagerContainer, -2 + this.layoutRunnable.pagerActivity.pagerContainer.getChildCount());
    this.layoutRunnable.pagerActivity.snapshotView.setVisibility(View.GONE);
    // The done view replaces the hint only when the layout step asked for it.
    if (this.layoutRunnable.showDone)
    {
      this.layoutRunnable.pagerActivity.hintView.setVisibility(View.GONE);
      this.layoutRunnable.pagerActivity.doneView.setVisibility(View.VISIBLE);
    }
  }
}
