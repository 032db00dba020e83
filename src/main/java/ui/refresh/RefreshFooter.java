/*
 * Contract for a load-more footer: it starts and finishes loading, can be enabled or set to load
 * automatically, attaches to an XRefreshView, reports its height and reacts to reset and finish.
 */
package ui.refresh;

import com.tortavia.cling.baseview.refreshview.XRefreshView;

public interface RefreshFooter {
    void startLoadMore();
    boolean isLoadMoreEnabled();
    void finishLoadMore();
    void setLoadMoreEnabled(boolean enabled);
    void setAutoLoadMore(boolean autoLoadMore);
    void attachTo(XRefreshView refreshView);
    int getFooterHeight();

    void onFooterReset();

    void onFooterFinish();
}
