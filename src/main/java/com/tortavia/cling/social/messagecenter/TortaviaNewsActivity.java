/*
 * Shows the message dialog fetched from the "msg/dialog" endpoint in a pull-to-refresh list. On
 * create the last cached reply is parsed into messages; once the network is ready the cached
 * messages are drawn and the server is asked again only when there is no cache or a refresh is
 * due. Each server reply is cached under the activity's tag, parsed, and redrawn on the UI thread.
 */
package com.tortavia.cling.social.messagecenter;

import app.adapter.DiaryAdapter;
import app.model.Conversation;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DisplayUtils;
import app.util.LogUtil;

import android.os.Bundle;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import org.apache.http.HttpResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TortaviaNewsActivity extends ClingFinalBaseActivity
{
    private final String logTag = TortaviaNewsActivity.class.getSimpleName();
    /**
     * Dialog list taken from the last parsed reply; null until a cached or server reply has been
     * parsed.
     */
    private ArrayList messages;
    private DiaryAdapter adapter;

    protected ResponseListener requestCallback = new ResponseListener() {

        @Override
        public void onResponse(ServerRequest request, String simpleResponse) {

        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap response) {

            stopRefresh();
            stopLoadMore();
            String requrl = request.url;

            // Only dialog replies are cached and drawn; any other URL is acknowledged without
            // effect.
            if ((requrl).startsWith(ClingNetWorkService.mServerBaseUrl + "msg/dialog")) {
                finishListLoading();
                saveCache(logTag, response);
                parseDialog(response);
                refreshList();
            }
            return true;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object fileContent) {

        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object response) {
            stopRefresh();
            stopLoadMore();
            showErrorMessage(response);
        }
    };

    private void requestDialog() {
        if (networkRequester != null)
        {
            networkRequester.requestMsgDialog(0, 1, 5, requestCallback);
        }
    }

    /**
     * Expects the reply's "data" map and keeps the Conversation's dialog list; a null reply leaves
     * messages unchanged.
     */
    private void parseDialog(Map data) {
        if (data != null) {

            Map dataMap = (Map)data.get("data");
            Conversation loader = new Conversation(dataMap);
            messages = loader.dialog;
        }
    }

    private void loadFromCache() {
        Map data = this.getCachedMap(logTag);
        if (data != null) {
            parseDialog(data);
        }

    }

    /**
     * Does nothing while messages is null, because buildMessageList then returns null.
     */
    private void refreshList()
    {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList data = buildMessageList();
                if (data != null)
                {
                    if (adapter == null)
                    {
                        initAdapter(data);
                    }
                    else
                    {
                        adapter.updateData(data);
                    }
                }

            }
        });
    }

    private void initAdapter(ArrayList data) {
        adapter = new DiaryAdapter(this, data);
        listView.setAdapter(adapter);
    }

    /**
     * Wraps all messages in one map under "msgdlg", so the adapter receives a single-item list.
     */
    private ArrayList buildMessageList()
    {
        ArrayList data = null;
        if (messages != null) {
            data = new ArrayList();
            Map map = new HashMap();
            map.put("msgdlg", messages);
            data.add(map);
        }
        return data;
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView)findViewById(R.id.activity_tortavia_news_nav_bar);

    }

    @Override
    protected void initListView() {
        listView = (XListView)this.findViewById(R.id.activity_tortavia_news_list);
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_tortavia_news);

    }

    @Override
    protected void onRefresh()
    {
        // Pull-to-refresh always refetches the same dialog request; there is no paging on this
        // screen.
        requestDialog();
    }

    @Override
    protected void onNetworkReady() {
        if (this.networkService != null)
        {
            // Cached messages are shown first; the server is asked again only when a refresh is due
            if (messages != null) {
                this.refreshList();
                if (!DisplayUtils.shouldRefresh()) {
                    return;
                }
            }
            requestDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(logTag);
        navBar.setNavTitle(R.string.hi_cling_title);
        // Loading more is turned off for the whole screen because only the fixed dialog request is
        // ever sent.
        listView.setPullLoadEnable(false);
        listView.setLastUpdateTag(logTag);
        loadFromCache();
    }

}
