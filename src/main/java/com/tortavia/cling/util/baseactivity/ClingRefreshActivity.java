/*
 * Adds a pull-to-refresh list to the navigation activity. After the superclass has set the layout,
 * onCreate finds the list and attaches listeners. A pull or a load-more shows the progress
 * indicator and calls onRefresh or onLoadMore. Subclasses call stopRefresh, stopLoadMore or
 * finishListLoading when their data arrives. If a subclass has turned on receiverRegistered by
 * then, an ACTION_TIP_POSTED broadcast also triggers onRefresh until onDestroy unregisters the
 * receiver.
 */
package com.tortavia.cling.util.baseactivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.util.LogUtil;
import app.util.VersionUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.xview.XListView;

public abstract class ClingRefreshActivity extends ClingNavigationActivity {

  /**
   * Removes item clicks and uses a transparent selector, so rows no longer react or highlight when
   * pressed.
   */
  protected void clearListView() {
    if (listView != null) {
      listView.setOnItemClickListener(null);
      listView.setSelector(getResources().getDrawable(R.color.common_transparent));
    }
  }

  protected XListView listView = null;

  protected void onItemClicked(int position) {

  }

  public static final String ACTION_TIP_POSTED = "com.tortavia.cling.util.baseactivity.ClingRefreshActivity.ACTION_TIP_POSTED";

  private boolean receiverRegistered = false;

  private IntentFilter createTipPostedFilter() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_TIP_POSTED);
    return filter;
  }

  protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      LogUtil.logInfo(logTag, "listview pressed: %d", position);
      onItemClicked(position);
    }
  };

  protected XListView.XListViewListener listViewListener = new XListView.XListViewListener() {
    @Override
    public void onRefresh() {
      LogUtil.logInfo(logTag, "Refreshing now...");
      showDefaultProgress();
      ClingRefreshActivity.this.onRefresh();
    }

    @Override
    public void onLoadMore(boolean loadLocalFile) {
      LogUtil.logInfo(logTag, "onLoadMore now...");
      showDefaultProgress();
      ClingRefreshActivity.this.onLoadMore(loadLocalFile);
    }
  };

  protected abstract void onRefresh();

  protected void onLoadMore(boolean loadLocalFile) {

  }

  /**
   * Only affects registration if set before this class's onCreate reaches its check after
   * initListView. It must keep the same value until onDestroy, which uses it to decide whether to
   * unregister.
   */
  protected void setReceiverRegistered(boolean receiverRegistered) {
    this.receiverRegistered = receiverRegistered;
  }

  /**
   * Posts to the UI thread so it can be called from any thread, such as a data callback, and also
   * hides the progress shown by the pull listener.
   */
  protected void stopRefresh() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismissProgressAsync();
        if (listView != null) {
          listView.stopRefresh();
        }
      }
    });
  }

  protected void stopLoadMore() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismissProgressAsync();
        if (listView != null) {
          listView.stopLoadMore();
        }
      }
    });
  }

  protected void initListView() {
    listView = findViewById(R.id.activity_content_list);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogUtil.enableTag(logTag);
    initListView();
    if (listView != null) {
      listView.setLastUpdateTag(logTag);
      listView.setPullLoadEnable(true);
      listView.setDividerHeight(0);
      listView.setOnItemClickListener(itemClickListener);
      listView.setXListViewListener(listViewListener);

    }

    if (receiverRegistered) {
      if (VersionUtil.needsReceiverExportFlag()) {
        // 4 = Context.RECEIVER_NOT_EXPORTED
        registerReceiver(tipPostedReceiver, createTipPostedFilter(), 4);
      } else {
        // A null handler runs onReceive on the main thread, and only senders holding
        // VersionUtil.RECEIVER_PERMISSION can reach this receiver.
        registerReceiver(tipPostedReceiver, createTipPostedFilter(), VersionUtil.RECEIVER_PERMISSION, null);
      }
    }
  }

  private BroadcastReceiver tipPostedReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Calls onRefresh directly, without the progress indicator the pull listener shows.
      if (intent.getAction().equals(ACTION_TIP_POSTED)) {
        onRefresh();
      }
    }

  };

  protected void finishListLoading() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (listView != null && listView instanceof XListView) {
          ((XListView) listView).finishLoading();
        }
      }
    });
  }

  @Override
  protected void onDestroy() {
    if (receiverRegistered) {
      unregisterReceiver(tipPostedReceiver);
    }
    super.onDestroy();
  }

}
