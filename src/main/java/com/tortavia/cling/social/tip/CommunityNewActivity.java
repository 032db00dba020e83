/*
 * Shows a paged community feed under five tabs, where each tab asks the server for one content
 * type through requestWorldContent. On start and on each tab switch, loadInitialData first draws
 * the first page cached under TAG plus the tab number, then fetches again only if that cache is
 * stale and the network is up. Every server reply goes through requestCallback, which stores
 * page-one replies back into that cache and parses the contents into contentList. It then collects
 * up to three avatar values and rebuilds the two-entry displayList that feeds the adapter. Paging
 * advances through onLoadMore until contentList reaches the server's totalcount.
 */
package com.tortavia.cling.social.tip;

import app.adapter.DefaultFallbackAdapter;

import app.model.Article;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DisplayUtils;
import app.util.ClingSharedPreferenceUtil;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.social.PostActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

import app.net.ServerRequest;
import app.net.ResponseListener;

public class CommunityNewActivity extends ClingFinalBaseActivity {
    public static final String TAG = "CommunityNewActivity";
    /**
     * parseResponse and refreshList both lock on this object, so parsing a reply into contentList
     * and rebuilding the adapter data cannot interleave.
     */
    private String contentLockKey = TAG + ".content_lock";
    /**
     * Tab 4 is the "all content" tab, fetched with requestWorldContent of type 0 (every post), so
     * this is also the tab shown first.
     */
    private int tabType = 4;

    /**
     * The index in this array equals the tabType value, so tabButtonIds[tabType] is the button of
     * the current tab; the click handler and bindTabClicks both rely on that order.
     */
    private int[] tabButtonIds = {
            R.id.button_sub_nrfb,
            R.id.button_sub_zytc,
            R.id.button_sub_xwmr,
            R.id.button_sub_bwtc,
            R.id.button_sub_qbtc
    };
    /**
     * Total number of posts the server reports for the current tab; onLoadMore stops paging once
     * contentList holds this many.
     */
    private int totalCount = 0;
    /**
     * One-based page number sent with the next request; pages 1 and below clear contentList before
     * the reply is appended.
     */
    private int pageIndex = 1;
    private int pageSize = 15;

    /**
     * Compared with the difference between DateUtils.getNowSeconds and the cached "backtime"
     * value, so a cache whose difference exceeds 300 in those units is refetched.
     */
    private final long cacheExpireMillis = 300;
    /**
     * Rebuilt by fillDisplayList: element 0 holds the user profile under "userprofile", and
     * element 1, present only when contentList is not null, holds the articles under
     * "articlelist".
     */
    private ArrayList displayList = new ArrayList();
    private DefaultFallbackAdapter listAdapter = null;

    /**
     * Stays true until onNetworkReady has run once; it keeps onResume from fetching before the
     * first fetch from onNetworkReady.
     */
    private boolean firstLoad = true;

    /**
     * Shared callback for every page request made by fetchPage.
     */
    private ResponseListener requestCallback = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest request, Object obj) {

        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object obj) {
            showErrorMessage(obj);
        }

        @Override
        public void onResponse(ServerRequest request, String data) {

        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap data) {
            // The progress indicator, load-more footer and pull-to-refresh header are stopped on
            // every reply, whatever page it is for.
            dismissProgressAsync();
            stopLoadMore();
            stopRefresh();
            // Only first-page replies are cached, under the key of the tab that is current when
            // the reply arrives, and they re-enable pull-to-load-more, which onLoadMore turns off
            // at the end of the list.
            if (pageIndex <= 1) {
                LogUtil.logInfo(TAG, "mnPageIndex <= 1 is in");
                finishListLoading();
                saveCache(TAG + tabType, data);
                // View changes here are posted with runOnUiThread rather than made directly in the
                // callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listView.setPullLoadEnable(true);
                    }
                });
            }
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "social/content/all")) {
                LogUtil.logInfo(TAG, "social/content/all map is " + data.toString());
            } else if (request.url
                    .startsWith(ClingNetWorkService.mServerBaseUrl + "social/friend/content/list")) {
                LogUtil.logInfo(TAG, "social/friend/content/list map is " + data.toString());
            }

            // Parsing happens before collecting avatars and refreshing, because both read the
            // contentList it fills.
            parseResponse(data);

            collectAndReportTopics();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.logInfo(TAG, "mArrayListContent is " + contentList.toString());
                    refreshList(contentList);
                }
            });
            // Every reply returns false here.
            return false;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }
    };

    /**
     * Builds the adapter's data from the user profile and contentList; the adapter receives this
     * list of maps, not the articles themselves.
     */
    private void fillDisplayList(ArrayList list) {
        displayList.clear();
        Map dataMap = new HashMap();
        dataMap.put("userprofile", DeviceState.getInstance().getSharedHelper());
        displayList.add(dataMap);
        if (contentList != null) {
            Map listMap = new HashMap();
            listMap.put("articlelist", contentList);
            LogUtil.logInfo(TAG, "mArrayListContent.size is " + contentList.size());
            displayList.add(listMap);
        }
    }

    /**
     * Page 0 or 1 both move to page 2, so the next page after a refresh is always 2.
     */
    private void loadNextPage() {
        if (pageIndex <= 1) {
            pageIndex = 2;
        } else {
            pageIndex++;
        }
        fetchPage();
    }

    /**
     * Expects {"data": {"totalcount": n, "contents": [maps]}}; a missing "data" map leaves
     * contentList and totalCount untouched. Each content map becomes one Article, and contentList
     * is created on first use if it is null.
     */
    private void parseResponse(Map data) {
        if (data != null) {
            Map dataMap = (Map) data.get("data");
            if (dataMap != null) {
                synchronized (contentLockKey) {
                    // Page one replaces the list and later pages append to it; with pageSize 15,
                    // page 2 makes up to 30 items.
                    if (pageIndex <= 1) {
                        if (contentList != null) {
                            contentList.clear();
                        }
                    }
                    totalCount = DisplayUtils.getInt(dataMap, "totalcount");
                    ArrayList contentIdList = (ArrayList) dataMap.get("contents");
                    if (contentIdList != null) {
                        for (Map currentContentMap : (ArrayList<Map>) contentIdList) {
                            Article article = new Article(currentContentMap);
                            if (contentList == null) {
                                contentList = new ArrayList<Article>();
                            }
                            contentList.add(article);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called from onCreate and after each tab switch; cached data is shown at once, before any
     * request.
     */
    private void loadInitialData() {
        Map cached = getCachedMap(TAG + tabType);
        boolean flagUpdate = false;
        if (cached != null) {
            parseResponse(cached);
            refreshList(contentList);
            // Example: backtime 1000 and now 1400 gives 400, which exceeds 300, so a fetch is
            // scheduled; no network cancels it and the cached page stays on screen.
            long lastFetchTime = DisplayUtils.getLong(cached, "backtime");
            long nowTime = DateUtils.getNowSeconds();
            if (nowTime - lastFetchTime > cacheExpireMillis) {
                flagUpdate = true;
            }
            if (!DisplayUtils.isNetworkAvailable()) {
                flagUpdate = false;
            }
        } else {
            // With no cache and no network service yet, nothing is fetched here; onNetworkReady
            // requests page 1 later.
            if (networkService == null) {
                return;
            }
            flagUpdate = true;
            pageIndex = 1;
        }
        if (flagUpdate) {
            fetchPage();
        }
    }

    /**
     * Requests pageIndex for the current tab; nothing happens if networkRequester is null, and the
     * reply arrives in requestCallback.
     */
    private void fetchPage() {
        if (networkRequester != null) {
            showDefaultProgress();
            // Each tab maps to its own content type on the server
            switch (tabType) {
                // Tab 1 requests type 1, tab 2 type 3, tab 3 type 2, and tabs 0 and 4 both request
                // type 0.
                case 1:
                    networkRequester.requestWorldContent(pageIndex, pageSize, 1, requestCallback);
                    break;
                case 2:
                    networkRequester
                            .requestWorldContent(pageIndex, pageSize, 3, requestCallback);
                    break;
                case 3:
                    networkRequester.requestWorldContent(pageIndex, pageSize, 2, requestCallback);
                    break;
                case 4:
                    networkRequester.requestWorldContent(pageIndex, pageSize, 0, requestCallback);
                    break;
                case 0:
                default:
                    networkRequester.requestWorldContent(pageIndex, pageSize, 0, requestCallback);
                    break;
            }
        }
    }

    /**
     * The adapter is created and attached on the first call only; later calls pass the rebuilt
     * displayList to updateData. The work is done under contentLockKey so it does not overlap
     * parseResponse.
     */
    private void refreshList(ArrayList list) {
        synchronized (contentLockKey) {
            fillDisplayList(list);
            if (listAdapter == null) {
                listAdapter = new DefaultFallbackAdapter(this, displayList,
                        R.layout.vw_community_item, null, null);
                listAdapter.setListener(contentActionListener);
                listView.setAdapter(listAdapter);
            } else {
                listAdapter.updateData(displayList);
            }
        }
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_community_new);
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.nv_community);
    }

    @Override
    protected void initListView() {
        listView = (XListView) findViewById(R.id.xlv_community);
    }

    /**
     * Switches tabs: it recolors the buttons, picks the slide direction and empties the list. It
     * then reloads from the new tab's cache or the server.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicking the tab already shown does nothing.
            if (v.getId() == tabButtonIds[tabType])
                return;

            int currentType = tabType;
            for (int i = 0; i < 5; i++) {
                TextView button = (TextView) findViewById(tabButtonIds[i]);
                button.setTextColor(getResources().getColor(R.color.quickaction_fit_tips_bg));
            }

            TextView clickedButton = (TextView) v;
            clickedButton.setTextColor(getResources().getColor(R.color.C8));
            switch (v.getId()) {
                case R.id.button_sub_nrfb:
                    tabType = 0;
                    navBar.setNavRightViewVisible(true);
                    break;
                case R.id.button_sub_zytc:
                    tabType = 1;
                    navBar.setNavRightViewVisible(true);
                    break;
                case R.id.button_sub_xwmr:
                    tabType = 2;
                    navBar.setNavRightViewVisible(true);
                    break;
                case R.id.button_sub_bwtc:
                    tabType = 3;
                    navBar.setNavRightViewVisible(true);
                    break;
                case R.id.button_sub_qbtc:
                    tabType = 4;
                    navBar.setNavRightViewVisible(true);
                    break;
                default:
                    break;
            }

            // Moving to a higher-numbered tab slides the list in from the bottom; moving to a
            // lower one slides it in from the left.
            if (tabType - currentType > 0) {
                slideInFromBottom(listView, true);
            } else {
                slideInFromLeft(listView, true);
            }
            // The old tab's posts are cleared and drawn as empty before the new tab loads, and
            // pageIndex is reset so loadInitialData starts from page 1.
            contentList.clear();
            refreshList(contentList);
            pageIndex = 1;
            listView.setSelectionAfterHeaderView();

            loadInitialData();
        }
    };

    /**
     * Gives all five tab buttons the same listener, which tells them apart by view id.
     */
    private void bindTabClicks() {
        TextView subNRButton = (TextView) findViewById(tabButtonIds[0]);
        TextView subXWButton = (TextView) findViewById(tabButtonIds[2]);
        TextView subZYButton = (TextView) findViewById(tabButtonIds[1]);
        TextView subBWButton = (TextView) findViewById(tabButtonIds[3]);
        TextView subQBButton = (TextView) findViewById(tabButtonIds[4]);

        subNRButton.setOnClickListener(tabClickListener);
        subXWButton.setOnClickListener(tabClickListener);
        subZYButton.setOnClickListener(tabClickListener);
        subBWButton.setOnClickListener(tabClickListener);
        subQBButton.setOnClickListener(tabClickListener);
    }

    /**
     * The arrow toggles the topic panel between GONE and VISIBLE and swaps its icon; a panel in
     * any other visibility state is left as it is. The two entries open SportsActivity with
     * "topic_act" 0 or 1.
     */
    private void setupTopicEntries() {
        final LinearLayout topicLayout = (LinearLayout) findViewById(R.id.layout_topic);
        final ImageView arrowImage = (ImageView) findViewById(R.id.imageview_arrow);
        RelativeLayout firstEntry = (RelativeLayout) findViewById(R.id.layout_topicentry_sports);
        RelativeLayout secondEntry = (RelativeLayout) findViewById(R.id.layout_topicentry_topic);
        arrowImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (topicLayout.getVisibility() == View.GONE) {
                    topicLayout.setVisibility(View.VISIBLE);
                    arrowImage.setImageResource(R.drawable.ic_social_topic_up);
                } else {
                    if (topicLayout.getVisibility() != View.VISIBLE)
                        return;
                    topicLayout.setVisibility(View.GONE);
                    arrowImage.setImageResource(R.drawable.ic_social_topic_down);
                }
            }
        });
        firstEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle nextBundle = new Bundle();
                nextBundle.putInt("topic_act", 0);
                openActivityWithBundle(SportsActivity.class, nextBundle);
            }
        });
        secondEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle nextBundle = new Bundle();
                nextBundle.putInt("topic_act", 1);
                openActivityWithBundle(SportsActivity.class, nextBundle);
            }
        });
    }

    /**
     * Stores up to three distinct avatar values from posts by other users, skipping null and
     * default names. The scan stops as soon as three are found, and nothing is saved if none
     * qualify.
     */
    private void collectAndReportTopics() {
        if (contentList == null || contentList.size() <= 0)
            return;
        Set nameSet = new HashSet();
        for (Article currentArticle : (ArrayList<Article>) contentList) {
            if (currentArticle.userId != DeviceState.getInstance().getUserId()) {
                if (currentArticle.avatar != null
                        && !ClingCommonUtil.isDefaultName(currentArticle.avatar)) {
                    if (!nameSet.contains(currentArticle.avatar)) {
                        nameSet.add(currentArticle.avatar);
                    }
                }
            }
            if (nameSet.size() >= 3)
                break;
        }
        if (nameSet.size() > 0) {
            ClingSharedPreferenceUtil.getInstance().saveRecentAvatars(TAG, nameSet);
        }
    }

    /**
     * Position 0 is skipped and the rest are shifted down by one before the adapter lookup; only
     * Article items open TipActivity with their id as "tipid".
     */
    @Override
    protected void onItemClicked(int position) {
        if (position > 0) {
            int realPosition = position - 1;
            Object currentClicked = listAdapter.getItem(realPosition);
            if (currentClicked != null && currentClicked instanceof Article) {
                Bundle nextBundle = new Bundle();
                nextBundle.putInt("tipid", ((Article) currentClicked).id);
                openActivityWithBundle(TipActivity.class, nextBundle);
            }
        }
    }

    /**
     * Pull-to-refresh always reloads page 1 of the current tab, which also replaces that tab's
     * cache.
     */
    @Override
    protected void onRefresh() {
        if (networkService != null) {
            pageIndex = 1;
            fetchPage();
        }
    }

    /**
     * Tabs 0 to 4 all send "PostOriginType" 1 to PostActivity; any other tabType sends an empty
     * bundle.
     */
    @Override
    protected void onNavText2Clicked() {
        Bundle bundle = new Bundle();
        switch (tabType) {
            case 3:
            case 2:
            case 1:
            case 0:
            case 4:
                bundle.putInt("PostOriginType", 1);
                break;
            default:
                break;
        }
        openActivityWithBundle(PostActivity.class, bundle);
    }

    /**
     * Updates contentList first and then rebuilds the adapter data on the UI thread.
     */
    @Override
    protected void onContentDeleted(int position) {
        removeContentById(contentList, position);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshList(contentList);
            }
        });
    }

    /**
     * Merges the content in map into contentList, then redraws on the UI thread.
     */
    @Override
    protected void onContentLoaded(Map map) {
        LogUtil.logInfo(TAG, "map is " + map.toString());
        addContentFromResponse(map, contentList);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshList(contentList);
            }
        });
    }

    /**
     * Example: totalcount 40 with pageSize 15 loads pages 2 and 3; at 40 items it stops and
     * disables pull-to-load until the next page-one reply.
     */
    @Override
    protected void onLoadMore(boolean loading) {
        if (contentList.size() < totalCount) {
            loadNextPage();
        } else {
            stopLoadMore();
            listView.setPullLoadEnable(false);
        }
    }

    /**
     * Fetches page 1 only on the first call; firstLoad is cleared even when no fetch happens, so
     * later fetches come from onResume and onRefresh.
     */
    @Override
    protected void onNetworkReady() {
        LogUtil.logInfo(TAG, "onNetworkServiceConnected is in");
        if (networkService != null) {
            if (firstLoad) {
                if (displayList == null || displayList.size() <= 0
                        || DisplayUtils.isNetworkAvailable()) {
                    pageIndex = 1;
                    fetchPage();
                }
            }
        }
        firstLoad = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume firstLoad is still true, so only onNetworkReady fetches; later
        // resumes reload page 1 when the network is up.
        if (networkService != null && !firstLoad && DisplayUtils.isNetworkAvailable()) {
            pageIndex = 1;
            fetchPage();
        }
    }

    /**
     * listView and navBar are used right after super.onCreate, so they must already be set by
     * then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        bindTabClicks();
        setupTopicEntries();

        listView.setLastUpdateTag(TAG);
        // Using resource string for nav title
        navBar.setNavTitle(R.string.com_clingcloud_cling_852);
        navBar.setNavRightImage(R.drawable.ic_social_assistive_edit);
        navBar.offsetNavRightView(DisplayUtils.dp(10.0F));

        // Set before loadInitialData and before any tab switch can play a slide.
        animDuration = 150;
        loadInitialData();
    }
}
