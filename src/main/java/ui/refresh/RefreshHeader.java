/*
 * Contract for a pull-to-refresh header: it is told about pull progress, release, refresh start
 * and reset, and can be stopped, triggered or disabled. It also stores the last refresh time and
 * reports its height.
 */
package ui.refresh;

public abstract interface RefreshHeader {
  public abstract void onRefreshStart();
  public abstract void onPullProgress(double percent, int offsetY, int deltaY);
  public abstract void onHeaderReset();

  public abstract void stopRefresh();
  public abstract void setRefreshEnabled(boolean enabled);
  public abstract void triggerRefresh();
  public abstract void onReleaseToRefresh();
  public abstract void setRefreshTime(long lastRefreshTime);
  public abstract int getHeaderHeight();
}
