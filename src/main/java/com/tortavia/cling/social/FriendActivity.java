/*
 * Shows the friends leaderboard and a friend content list as two pages of a pager that cannot be
 * swiped. Rank data is fetched in pages of 100 for one metric (steps or sleep) and one period (day
 * to year). A separate page counter is kept for each metric and period pair. Responses reach
 * networkCallback, which routes them by URL prefix into rankItems. rankItems is sorted by the
 * selected value, wrapped in displayList and handed to RankingAdapter. A cached first page is
 * parsed in onCreate so a list can be shown before the network is ready, and the top view re-sorts
 * or filters the loaded list without a new request.
 */
package com.tortavia.cling.social;

import app.adapter.RankingAdapter;
import app.adapter.SocialUserAdapter;
import app.adapter.SimpleListAdapter;

import app.model.Article;
import app.model.SleepRank;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingViewPager;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.SocialFriendTopView;
import com.tortavia.cling.social.tip.TipActivity;
import com.tortavia.cling.social.userhome.UserHomepageNewV2Activity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;

import app.model2.UserProfile;

import app.net.ResponseListener;
import app.net.ServerRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

public class FriendActivity extends ClingFinalBaseActivity
{
    /**
     * Used to enable logging, as the initial list-view update tag, and as the key under which
     * recent avatars are saved in uploadFriendIds.
     */
    public static final String TAG = "FriendActivity";

    /**
     * Rebuilt by buildRankDisplayList to hold exactly one map, whose "friends" key points at
     * rankItems itself rather than a copy, so later changes to rankItems are visible through it.
     */
    private ArrayList           displayList = null;

    /**
     * Indexes metricNames, the first dimension of pageStates and the field chosen in getRankValue.
     */
    private int               metricIndex = 0; //0== sport, 1=sleep
    /**
     * Indexes periodNames, the second dimension of pageStates and the day/week/month/year field in
     * getRankValue.
     */
    private int               periodIndex = 0; //0=day, 1=week, 2=month, 3=year

    private final int         firstTabIndex   = 0;
    private final int         secondTabIndex  = 1;
    /**
     * Chooses the pager page, the list view bound in initListView, and which branch the load,
     * refresh, click and response handlers take: 0 is the rank page and 1 is the content page.
     */
    private int               currentTab      = firstTabIndex;

    /**
     * Holds the next page number to request for each metric and period pair. It starts at 1, rises
     * by one after each rank response and is reset to 1 by onRefresh; a value of 1 also makes
     * parseRankResponse replace the list rather than append to it.
     */
    private int[][]           pageStates;
    /**
     * Number of rank entries requested per page; onLoadMore uses it to judge whether the previous
     * page came back full.
     */
    private final int         pageSize        = 100;
    /**
     * Values sent to the server as the rank metric, in the same order as metricIndex.
     */
    private final String      metricNames[]   = { "step", "sleep" };
    private final String      periodNames[]   = { "day", "week", "month", "year" };

    /**
     * Rank reported by the server; updateSelfRank shows it only when the current user is not found
     * in rankItems.
     */
    private int               myRank          = 0;
    /**
     * Placeholder until a response sets it from "totalcount"; onLoadMore stops paging once
     * rankItems reaches this size.
     */
    private int               totalCount      = 99;

    UserProfile               currentUser     = DeviceState.getInstance().getSharedHelper();
    private View              rankPage;
    private ClingViewPager    contentPager;
    private View              tipPage;
    /**
     * Last content page requested; 1 means the first page, and handleFriendContent caches a
     * response only when this is 1 or less.
     */
    private int               tipPageIndex    = 0;
    private SocialUserAdapter tipAdapter      = null;
    private RankingAdapter    rankAdapter;

    /**
     * When true, onNetworkReady fetches fresh ranks even though cached items exist and
     * DisplayUtils.shouldRefresh() is false; it is cleared after one use.
     */
    private boolean           forceRefresh    = false;

    /**
     * Intent extra key read in onCreate to set forceRefresh.
     */
    public final static String BUNDLE_KEY_FORCE_AUTO_REFRESH_RANK = "com.tortavia.cling.social.FriendActivity.ACTION_FORCE_AUTO_REFRESH_RANK";

    /**
     * SleepRank entries for the current metric and period. Parsing, filtering, sorting and
     * refreshing all change this list in place, and the adapter sees it through displayList.
     */
    private ArrayList         rankItems;

    /**
     * Combined with currentTab to form the cache key and list update tag, for example
     * "FriendActivity_sports" + 0 for the rank page.
     */
    private static final String    cacheKeyPrefix                    = FriendActivity.class.getSimpleName() + "_sports";

    /**
     * Orders entries by the current metric value, highest first, then by ascending userId. For
     * example, with a step value of 5000 for entry1 and 8000 for entry2, the result is 8000 - 5000
     * = 3000, which is positive, so entry1 sorts after entry2.
     */
    private class RankComparator implements Comparator
    {
        public int compareRanks(SleepRank entry1, SleepRank entry2)
        {
            long n1 = getRankValue(entry1);
            long n2 = getRankValue(entry2);
            // The long difference is cast to int before its sign is used.
            int result = (int) (n2 - n1);
            if(0 == result)
            {
                DeviceState.getInstance().getSharedHelper();
                // On equal values, the lower userId comes first, giving a stable order for tied
                // friends.
                result = entry1.userId-entry2.userId;
            }

            return result;
        }

        @Override
        public int compare(Object object1, Object object2)
        {
            // Every element sorted with this comparator must be a SleepRank or the cast throws
            // ClassCastException.
            return compareRanks((SleepRank)object1, (SleepRank)object2);
        }
    }

    /**
     * One shared instance is enough because compareRanks reads metricIndex and periodIndex at
     * compare time, so a later sort follows the current selection.
     */
    private RankComparator rankComparator = new RankComparator();

    private SocialFriendTopView   friendTopView;
    /**
     * Routes top-view taps. Search filters rankItems. The first to fourth options set periodIndex
     * 0 to 3 (day, week, month, year), and the two tabs set metricIndex 0 or 1. Each handler
     * redraws only when the value actually changes, and none of them sends a request; they re-sort
     * the entries already loaded.
     */
    private SocialFriendTopView.OnFriendTopClickListener topViewListener = new SocialFriendTopView.OnFriendTopClickListener()
                                                                   {
                                                                       @Override
                                                                       public void onSearch(String searchString)
                                                                       {
                                                                           // The filter changes rankItems in place, and the
                                                                           // redraw re-sorts and updates the adapter if one
                                                                           // exists.
                                                                           filterRanks(searchString);
                                                                           refreshRankView();
                                                                       }

                                                                       @Override
                                                                       public void onFirstOption()
                                                                       {
                                                                           if(periodIndex != 0)
                                                                           {
                                                                               periodIndex = 0;
                                                                               refreshRankView();
                                                                           }

                                                                       }

                                                                       @Override
                                                                       public void onFourthOption()
                                                                       {
                                                                           if(periodIndex != 3)
                                                                           {
                                                                               periodIndex = 3;
                                                                               refreshRankView();
                                                                           }
                                                                       }

                                                                       @Override
                                                                       public void onSecondOption()
                                                                       {
                                                                           if(periodIndex != 1)
                                                                           {
                                                                               periodIndex = 1;
                                                                               refreshRankView();
                                                                           }
                                                                       }

                                                                       @Override
                                                                       public void onThirdOption()
                                                                       {
                                                                           if(periodIndex != 2)
                                                                           {
                                                                               periodIndex = 2;
                                                                               refreshRankView();
                                                                           }
                                                                       }

                                                                       @Override
                                                                       public void onFirstTab()
                                                                       {
                                                                           if(metricIndex != 0)
                                                                           {
                                                                               metricIndex = 0;
                                                                               refreshRankView();
                                                                           }
                                                                       }

                                                                       @Override
                                                                       public void onSecondTab()
                                                                       {
                                                                           if(metricIndex != 1)
                                                                           {
                                                                               metricIndex = 1;
                                                                               refreshRankView();
                                                                           }
                                                                       }

                                                                   };

    @Override
    @SuppressLint("InflateParams")
    public void onCreate(Bundle icicle)
    {
        // Both pages are inflated before super.onCreate so that rankPage and tipPage are non-null
        // for any overridden hook, such as initListView, that looks up views inside them.
        rankPage = LayoutInflater.from(this).inflate(R.layout.view_rank, null);

        tipPage = LayoutInflater.from(this).inflate(R.layout.listview_loadmore, null);

        super.onCreate(icicle);
        LogUtil.enableTag(TAG);

        LogUtil.logInfo(TAG, "ON Create");

        // Creates a 2 by 4 grid, one counter per metric and period pair, and sets each counter to
        // 1 so the first request for any pair asks for page one.
        pageStates = new int[metricNames.length][periodNames.length];
        for(int index = 0; index < metricNames.length; index++)
        {
            for(int pageIdx = 0; pageIdx < periodNames.length; pageIdx++)
            {
                pageStates[index][pageIdx] = 1;
            }
        }

        Intent intent = getIntent();
        if(null != intent)
        {
            Bundle bundle = intent.getExtras();
            if(null != bundle)
            {
                // Bundle.getBoolean returns false when the key is absent, so a plain launch does
                // not force a refresh.
                forceRefresh = bundle.getBoolean(BUNDLE_KEY_FORCE_AUTO_REFRESH_RANK);
            }
        }

        navBar.setNavTitle(R.string.string_friend);
        navBar.setNavText12Visible(false);

        listView.setLastUpdateTag(TAG);
        navBar.setNavRightTextEnable(true);
        navBar.setNavRightText(R.string.string_share);
        // The share text is configured but kept hidden.
        navBar.setNavRightViewVisible(false);
        navBar.setNavRightTextColor(Color.WHITE);

        listView.setPullLoadEnable(true);
        // For the rank page this gives "FriendActivity_sports0", the same key loadCachedRank
        // reads.
        listView.setLastUpdateTag(cacheKeyPrefix + currentTab);

        // The page order must match the tab values: index 0 is the rank page and index 1 is the
        // content page, because currentTab is passed straight to setCurrentItem.
        ArrayList<View> views = new ArrayList<View>();
        views.add(rankPage);
        views.add(tipPage);

        contentPager = (ClingViewPager)findViewById(R.id.viewPager);
        // Swiping is off, so pages change only through setNavStyleDefault and
        // setNavStyleAlternate.
        contentPager.setScrollable(false);
        SimpleListAdapter adapter = new SimpleListAdapter(views);
        contentPager.setAdapter(adapter);

        friendTopView = (SocialFriendTopView)rankPage.findViewById(R.id.friend_topview);
        friendTopView.setOnClickListener(topViewListener);

        // Parses the cached first page into rankItems. pageStates are all 1 at this point, so the
        // list is cleared before cached entries are added.
        loadCachedRank();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // A cached or previously loaded list is redrawn before the base resume logic runs, but
        // only when a network service exists and there is something to show.
        LogUtil.logInfo(TAG, "onResume() entered");
        if(networkService != null)
        {
            if(rankItems != null && rankItems.size() > 0)
            {
                refreshRankList();
            }
        }

        super.onResume();
    }

    @Override
    public void onStop()
    {
        // Releases the adapter's views when the activity is no longer visible.
        if(rankAdapter != null)
        {
            rankAdapter.recycleViews();
        }
        super.onStop();
    }

    @Override
    protected void setActivityContentLayout()
    {
        setContentView(R.layout.listview);
    }

    @Override
    protected void initNavBar()
    {
        navBar = (NavigationBarView) findViewById(R.id.friendNavBar);
    }

    /**
     * If entries are already loaded, they are shown at once, and a network fetch follows only when
     * forced or when DisplayUtils.shouldRefresh() allows it. With no entries, a fetch of the
     * current page always follows.
     */
    @Override
    protected void onNetworkReady()
    {
        if(networkService != null)
        {
            if(rankItems != null && rankItems.size() > 0)
            {
                refreshRankList();
                if(!forceRefresh && !DisplayUtils.shouldRefresh())
                {
                    return;
                }
                // The force flag applies to one automatic refresh only.
                forceRefresh = false;
            }
            showDefaultProgress();
            requestNextRankPage();
        }
    }

    /**
     * On first display of the content page, this builds the adapter from the profile list cached
     * under "my_friends_content". It then reloads from page one if contentList is still empty.
     * Nothing happens without a networkRequester.
     */
    private void showCommunityView()
    {
        if(networkRequester != null)
        {
            ArrayList dataList = buildListWithProfile("my_friends_content");
            if(tipAdapter == null)
            {
                LogUtil.logInfo(TAG, "checkCommunityView: " + dataList.toString());
                createTipAdapter(dataList);
                listView.setAdapter(tipAdapter);
            }

            // An empty contentList means no content has been fetched yet, so loading starts again
            // from page one.
            if(contentList.size() <= 0)
            {
                reloadTipList();
            }
        }
    }

    /**
     * Builds the rank adapter and wires it to this activity, the network service and
     * rankClickListener. With null items, rankAdapter is left as it was.
     */
    private void setupFriendAdapter(ArrayList items)
    {
        if(items != null)
        {
            rankAdapter = new RankingAdapter(FriendActivity.this, items);
            rankAdapter.attachActivity(this, networkService);
            rankAdapter.setOnRankItemClickListener(rankClickListener);
        }
    }

    /**
     * Rebuilds displayList from rankItems. Sorting comes before updateSelfRank so that the
     * position counted there matches the order shown.
     */
    private void buildRankDisplayList()
    {
        if(null == displayList)
        {
            displayList = new ArrayList();
        }

        displayList.clear();

        Collections.sort(rankItems, rankComparator);

        updateSelfRank();

        // The section map holds the live rankItems list under "friends"; it is not copied.
        Map leaderboardSection = new HashMap();
        if(rankItems != null)
        {
            leaderboardSection.put("friends", rankItems);
        }
        else
        {
            LogUtil.logInfo(TAG, "empty list");
        }
        displayList.add(leaderboardSection);
    }

    /**
     * A non-empty search keeps only entries whose nickname contains the text, ignoring case, so
     * "an" keeps "Anna" and "Dan". Because it filters the current rankItems, a second search
     * narrows the first result. An empty or null search clears the list and reloads the cached
     * page instead.
     */
    private void filterRanks(String searchName)
    {
        if(searchName != null && searchName.length() > 0)
        {
            if(rankItems != null)
            {
                ArrayList filtered = null;
                // Both sides are lower-cased with Locale.US so that matching does not depend on
                // the device locale.
                String  matchName = searchName.toLowerCase(Locale.US);
                Iterator i = rankItems.iterator();
                Object obj;
                SleepRank rank;
                while(i.hasNext())
                {
                    obj = i.next();
                    rank = (SleepRank) obj;

                    if(rank.nickname.toLowerCase(Locale.US).contains(matchName))
                    {
                        if(filtered == null)
                        {
                            filtered = new ArrayList();
                        }
                        filtered.add(rank);
                    }
                }

                // rankItems is emptied and refilled rather than replaced, because displayList and
                // the adapter hold this same list object.
                rankItems.clear();
                if(filtered != null)
                {
                    rankItems.addAll(filtered);
                }
            }
        }
        else
        {
            rankItems.clear();
            loadCachedRank();
        }
    }

    /**
     * Creates the content adapter only once. Later calls return the existing adapter and ignore
     * items; refreshFriendList passes new data through updateData instead.
     */
    private SocialUserAdapter createTipAdapter(ArrayList items)
    {
        if(tipAdapter == null)
        {
            tipAdapter = new SocialUserAdapter(FriendActivity.this, items, R.layout.sign_in_list_item, null, null);
            tipAdapter.setListener(contentActionListener);
        }
        return tipAdapter;
    }

    /**
     * Points listView at the list inside the current page and applies shared settings. Rank page 0
     * uses friendListView and content page 1 uses listview, with update tags
     * "FriendActivity_sports0" and "FriendActivity_sports1". Any other tab value leaves listView
     * as it was.
     */
    @Override
    protected void initListView()
    {
        LogUtil.logInfo(TAG, "getPullRefreshView");

        View   pageView = null;
        int    listViewId;
        switch(currentTab)
        {
            case firstTabIndex:
                pageView = rankPage;
                listViewId = R.id.friendListView;
                listView = pageView.findViewById(listViewId);
                listView.setPullLoadEnable(true);
                break;
            case secondTabIndex:
                pageView = tipPage;
                listViewId = R.id.listview;
                listView = pageView.findViewById(listViewId);
                listView.setPullLoadEnable(true);
                break;
            default:
                break;
        }

        listView.setDividerHeight(0);
        listView.setOnItemClickListener(itemClickListener);
        listView.setXListViewListener(listViewListener);
        listView.setLastUpdateTag(cacheKeyPrefix + currentTab);
    }

    /**
     * Shows the rank page and rebinds listView to it; currentTab must be set before initListView,
     * which reads it.
     */
    @Override
    protected void setNavStyleDefault()
    {
        super.setNavStyleDefault();
        currentTab = 0;
        contentPager.setCurrentItem(currentTab, true);
        initListView();
    }

    /**
     * Shows the content page, rebinds listView, then loads or builds the content list if needed.
     */
    @Override
    protected void setNavStyleAlternate()
    {
        super.setNavStyleAlternate();
        currentTab = 1;
        contentPager.setCurrentItem(currentTab, true);
        initListView();
        showCommunityView();
    }


    @Override
    protected void onNavText2Clicked()
    {
        Bundle    bundle = new Bundle();
        // Tells SportInfoSyncActivity which screen launched it.
        bundle.putInt("Launch source index", 1);
        openActivityWithBundle(SportInfoSyncActivity.class, bundle);
    }

    /**
     * Asks for the page stored for the current metric and period pair. networkCallback parses the
     * reply and advances that pair's counter. Nothing is sent without a networkRequester.
     */
    private void requestNextRankPage()
    {
        if(networkRequester != null)
        {
            networkRequester.requestFollowRank(pageStates[metricIndex][periodIndex], pageSize, metricNames[metricIndex],
                                               periodNames[periodIndex], networkCallback);
        }
    }

    /**
     * Requests 15 content items per page. Without a requester, the pull-refresh indicator is
     * stopped so it does not spin forever.
     */
    private void requestTipPage(int page)
    {
        if(networkRequester != null)
        {
            networkRequester.requestFriendContentList(page, 15, networkCallback);
        }
        else
        {
            stopRefresh();
        }
    }

    private void nextTipPage()
    {
        // A page index of 0 or 1 moves to 2, and any higher index moves up by one; after
        // reloadTipList sets 1, load-more asks for 2, then 3.
        tipPageIndex = tipPageIndex <= 1 ? 2 : tipPageIndex + 1;
        requestTipPage(tipPageIndex);
    }

    /**
     * contentList is emptied before the request so the page-one reply starts a fresh list instead
     * of appending to old content.
     */
    private void reloadTipList()
    {
        tipPageIndex = 1;
        contentList.clear();
        requestTipPage(tipPageIndex);
    }

    /**
     * On the rank page, paging stops and load-more is disabled once rankItems reaches totalCount.
     * A counter of 1 means nothing has loaded for this pair, so a full refresh runs. Otherwise
     * another page is requested only if the last one came back full. For example, with totalCount
     * 250 and the counter at 3, 200 items meets (3 - 1) * 100, so page 3 is requested, while 150
     * items stops loading.
     */
    @Override
    protected void onLoadMore(boolean manually)
    {
        if(currentTab == firstTabIndex)
        {
            int currentPage = pageStates[metricIndex][periodIndex];

            if((rankItems != null) && (rankItems.size() >= totalCount))
            {
                stopLoadMore();
                dismissProgressAsync();
                listView.setPullLoadEnable(false);
            }
            else if(currentPage == 1)
            {
                onRefresh();
            }
            else if(currentPage > 1 && rankItems != null)
            {
                if(rankItems.size() >= (currentPage - 1) * pageSize && rankItems.size() < totalCount)
                {
                    // There might be more data
                    requestNextRankPage();
                }
                else
                {
                    stopLoadMore();
                    dismissProgressAsync();
                }
            }
            else
            {
                stopLoadMore();
                dismissProgressAsync();
            }
        }
        else if(currentTab == secondTabIndex)
        {
            // On the content page, load-more always asks for the next page number.
            nextTipPage();
        }
    }

    /**
     * On the rank page, this clears the list, re-enables load-more and resets the pair's counter
     * to 1 so that page one is requested and replaces the list. On the content page, the list
     * reloads from page one.
     */
    @Override
    protected void onRefresh()
    {
        if(currentTab == firstTabIndex)
        {
            if(rankItems != null)
            {
                rankItems.clear();
            }

            listView.setPullLoadEnable(true);

            pageStates[metricIndex][periodIndex] = 1;
            requestNextRankPage();
        }
        else if(currentTab == secondTabIndex)
        {
            reloadTipList();
        }
    }

    /**
     * Content responses are merged into contentList and the list is redrawn only while the content
     * page is showing.
     */
    @Override
    protected void onContentLoaded(Map responseMap)
    {
        if(currentTab == secondTabIndex)
        {
            LogUtil.logInfo(TAG, "map is " + responseMap.toString());
            addContentFromResponse(responseMap, contentList);
            refreshFriendList(buildArticleListMap());
        }
    }

    /**
     * Metric 0 returns step totals and metric 1 returns sleep values, each picked by periodIndex.
     * An index outside these ranges returns 0, so all entries tie and the sort falls back to
     * userId.
     */
    private long getRankValue(SleepRank rank)
    {
        long val = 0;
        if(metricIndex == 0)
        {
            switch(periodIndex)
            {
                case 0:
                    val = rank.dayTotal;
                    break;
                case 1:
                    val = rank.weekTotal;
                    break;
                case 2:
                    val = rank.monthTotal;
                    break;
                case 3:
                    val = rank.yearTotal;
                    break;
                default:
                    break;
            }
        }
        else if(metricIndex == 1)
        {
            switch(periodIndex)
            {
                case 0:
                    val = rank.daySleep;
                    break;
                case 1:
                    val = rank.weekSleep;
                    break;
                case 2:
                    val =  rank.monthSleep;
                    break;
                case 3:
                    val =  rank.yearSleep;
                    break;
                default:
                    break;
            }
        }

        return val;
    }

    /**
     * A null map or a missing "data" leaves rankItems unchanged apart from the page-one clear.
     * Otherwise myRank and totalCount are taken from the response and each non-null entry of
     * "ranks" is appended.
     */
    private void parseRankResponse(Map map)
    {
        if(null == rankItems)
        {
            rankItems = new ArrayList();
        }

        // The counter is still at the page just received, because networkCallback increments it
        // after parsing; page one therefore replaces the list and later pages append to it.
        if(pageStates[metricIndex][periodIndex] == 1)
        {
            rankItems.clear();
        }

        SleepRank item;
        ArrayList twRanks;
        Map dataResponse;
        if(null != map)
        {
            dataResponse = DisplayUtils.getMap(map, "data");
            if(null != dataResponse)
            {
                Map temp;
                // Update self ranking
                temp = DisplayUtils.getMap(dataResponse, "self");
                item = new SleepRank(temp);

                myRank = DisplayUtils.getInt(dataResponse, "my_rank");
                totalCount = DisplayUtils.getInt(dataResponse, "totalcount");

                // Update other rankings
                twRanks = DisplayUtils.getList(dataResponse, "ranks");
                if(null != twRanks)
                {
                    for(int i = 0; i < twRanks.size(); i++)
                    {
                        temp = (Map) twRanks.get(i);
                        if(null != temp)
                        {
                            item = new SleepRank(temp);
                            rankItems.add(item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the cache entry for the current tab and parses it exactly like a live response.
     */
    private void loadCachedRank()
    {
        Map map = getCachedMap(cacheKeyPrefix + currentTab);
        parseRankResponse(map);
    }

    /**
     * Writes under the same key loadCachedRank reads, so a later launch starts from this response.
     */
    private void cacheRankResponse(Map map)
    {
        saveCache(cacheKeyPrefix + currentTab, map);
    }

    /**
     * Shows the current user's 1-based position in the sorted list, or the server's my_rank if the
     * user is not in it. For example, if the user's entry is third after sorting, "3" is shown.
     * Locale.US keeps ASCII digits.
     */
    private void updateSelfRank()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                int selfRank = myRank;

                if(null != rankItems)
                {
                    int rankPosition = 1;
                    SleepRank rank;
                    int userId = DeviceState.getInstance().getUserId();

                    Iterator i = rankItems.iterator();
                    Object obj;
                    while(i.hasNext())
                    {
                        obj = i.next();
                        rank = (SleepRank) obj;

                        if(rank.userId == userId)
                        {
                            selfRank = rankPosition;
                            break;
                        }
                        rankPosition++;
                    }
                }

                friendTopView.titleView.setText(String.format(Locale.US, "%d", Integer.valueOf(selfRank)));
            }
        });
    }

    /**
     * Runs on the UI thread because it is called from network callbacks. The adapter is created
     * and attached on first use, and later calls pass the rebuilt displayList to updateData.
     */
    private void refreshRankList()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                buildRankDisplayList();
                if(null == rankAdapter)
                {
                    setupFriendAdapter(displayList);
                    listView.setAdapter(rankAdapter);
                }
                else
                {
                    rankAdapter.updateData(displayList);
                }

            }
        });
    }

    /**
     * Turns the content response into the adapter's list on the UI thread, creating and attaching
     * the adapter the first time.
     */
    private void refreshFriendList(final Map responseMap)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList dataList = buildProfileAndContentList(responseMap);
                if(tipAdapter == null)
                {
                    createTipAdapter(dataList);
                    listView.setAdapter(tipAdapter);
                }
                else
                {
                    tipAdapter.updateData(dataList);
                }
            }
        });
    }

    /**
     * Handles all requests this activity sends. On every map response it first stops the refresh
     * and load-more indicators, then routes by URL prefix under
     * ClingNetWorkService.mServerBaseUrl. Unknown URLs are acknowledged without further work.
     */
    protected ResponseListener networkCallback = new ResponseListener()
                                             {

                                                 @Override
                                                 public void onFileDownloadResponse(ServerRequest request, Object response)
                                                 {

                                                 }

                                                 @Override
                                                 public void onNetworkFailed(ServerRequest request, Object response)
                                                 {
                                                     // Stopping both indicators keeps the list from
                                                     // staying in a loading state after a failed request.
                                                     stopRefresh();
                                                     stopLoadMore();
                                                     showErrorMessage(response);


                                                 }

                                                 @Override
                                                 public void onResponse(ServerRequest request, String errorInfo)
                                                 {

                                                 }

                                                 @Override
                                                 public boolean onSimpleResponse(ServerRequest request, HttpResponse response)
                                                 {
                                                     return false;
                                                 }


                                                @Override
                                                 public boolean onResponse(ServerRequest request, HashMap response)
                                                 {
                                                     stopRefresh();
                                                     stopLoadMore();

                                                     finishListLoading();

                                                     if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl
                                                                               + "user/friend/my?"))
                                                     {
                                                         // For this URL the response body is not parsed; on
                                                         // the rank page, control falls through to the redraw
                                                         // at the end.
                                                         if(currentTab != firstTabIndex)
                                                         {
                                                             return true;
                                                         }
                                                         //refresh rank view if current tab is rank page
                                                     }
                                                     else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl
                                                                                    + "follow/rank?"))
                                                     {
                                                         // Only page one of steps per day is cached, so the
                                                         // cached list that loadCachedRank restores always
                                                         // comes from that view.
                                                         if(metricIndex == 0 && periodIndex == 0 && pageStates[metricIndex][periodIndex] == 1)
                                                         {
                                                             cacheRankResponse(response);
                                                         }

                                                         parseRankResponse(response);

                                                         if(currentTab == firstTabIndex)
                                                         {
                                                             refreshRankList();
                                                             // After the first page is shown, a few friend
                                                             // avatars are saved from the freshly sorted list.
                                                             if(pageStates[metricIndex][periodIndex] == 1)
                                                                 uploadFriendIds();
                                                         }

                                                         // Incremented whichever page is showing, so the next
                                                         // load-more for this pair asks for the following
                                                         // page; after page one it becomes 2.
                                                         pageStates[metricIndex][periodIndex]++;
                                                         return true;

                                                     }
                                                     else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl
                                                                                    + "user/friend/activity/total"))
                                                     {
                                                         // This response is always cached and parsed, but the
                                                         // redraw below runs only while the rank page is
                                                         // showing.
                                                         cacheRankResponse(response);
                                                         parseRankResponse(response);
                                                         if(currentTab != firstTabIndex)
                                                         {
                                                             return true;
                                                         }
                                                         //refresh rank view if current tab is rank page
                                                     }
                                                     else if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl
                                                                                    + "social/friend/content/list"))
                                                     {
                                                         // Content pages are handled separately and never
                                                         // trigger the rank redraw.
                                                         handleFriendContent(response);
                                                         return true;
                                                     }
                                                     else
                                                     {
                                                         return true;
                                                     }

                                                     // Shared redraw for the friend list and
                                                     // activity-total responses when the rank page is
                                                     // showing.
                                                     refreshRankList();

                                                     return true;
                                                 }
                                             };

    /**
     * Only the first content page is cached, under the same "my_friends_content" key that
     * showCommunityView reads, so a later visit starts from page-one content.
     */
    private void handleFriendContent(HashMap response)
    {
        Map responseMap = loadContentsMap(response);
        if(tipPageIndex <= 1)
        {
            saveCacheEntry("my_friends_content", response);
        }
        refreshFriendList(responseMap);
    }

    /**
     * Re-sorts the loaded entries for the new metric or period and tells the adapter which one is
     * selected so it shows the matching value. Nothing happens before the adapter exists.
     */
    private void refreshRankView()
    {
        if(null != rankAdapter)
        {
            buildRankDisplayList();
            rankAdapter.setCategoryAndPeriod(metricIndex, periodIndex);
            rankAdapter.updateData(displayList);
        }
    }

    /**
     * Walks the sorted ranks and collects up to 3 distinct avatar names of other users, skipping
     * null and default names. The set is saved under TAG only when it is not empty.
     */
    private void uploadFriendIds()
    {
        if(rankItems != null && rankItems.size() > 0)
        {
            Set ids = new HashSet();
                Iterator i = rankItems.iterator();
            Object obj;
            SleepRank rank;
                while(i.hasNext())
            {
                obj = i.next();
                rank = (SleepRank) obj;
                    if(rank.userId != DeviceState.getInstance().getUserId())
                {
                    String avatarName = rank.avatar;
                    if(avatarName != null && !ClingCommonUtil.isDefaultName(avatarName))
                    {
                        if(!ids.contains(rank.avatar))
                        {
                            ids.add(rank.avatar);
                        }
                    }
                }
                    //check if we have enough friends
                if(ids.size() >= 3)
                {
                    break;
                }
            }

            if(ids.size() > 0)
                ClingSharedPreferenceUtil.getInstance().saveRecentAvatars(TAG, ids);
        }

    }

    /**
     * Removes the deleted item from contentList and redraws the content list from what remains.
     */
    @Override
    protected void onContentDeleted(int contentId)
    {
        removeContentById(contentList, contentId);
        refreshFriendList(buildArticleListMap());
    }

    /**
     * Position p maps to adapter item p - 1, so position 1 is item 0. Position 0 or below, a null
     * item or a non-Article item returns null.
     */
    private Article tipItemClicked(int position)
    {
        if(position > 0)
        {
            Object obj = tipAdapter.getItem(position - 1);
            if(obj != null)
            {
                if(obj instanceof Article)
                {
                    return (Article) obj;
                }
            }
        }

        return null;
    }

    /**
     * On the rank page, a click opens that user's home page, with the clicked position mapped to
     * adapter item position - 1. On the content page, it opens the tapped article by its id.
     */
    @Override
    protected void onItemClicked(int statusId)
    {
        SleepRank rank;
        Bundle    bundle;
        if(currentTab == firstTabIndex)
        {
            if(rankAdapter != null && statusId > 0)
            {
                Object obj = rankAdapter.getItem(statusId - 1);    
                if(obj != null)
                {
                    // Items returned by the rank adapter must be SleepRank for this cast to
                    // succeed.
                    rank = (SleepRank) obj;

                    bundle = new Bundle();
                    bundle.putInt("userid", rank.userId);
                    openActivityWithBundle(UserHomepageNewV2Activity.class, bundle);
                }
            }
        }
        else if(currentTab == secondTabIndex)
        {
            Article article = tipItemClicked(statusId);
            if(article != null)
            {
                bundle = new Bundle();
                bundle.putInt("tipid", article.id);
                openActivityWithBundle(TipActivity.class, bundle);
            }
        }
    }

    /**
     * Opens a chat with the selected friend, passing the id and display name. Selecting the
     * current user's own row does nothing.
     */
    private RankingAdapter.OnRankItemClickListener rankClickListener = new RankingAdapter.OnRankItemClickListener()
                                                       {

                                                           @Override
                                                           public void onRankSelected(int userId, String userName)
                                                           {
                                                               if(userId == DeviceState.getInstance().getUserId())
                                                               {
                                                                   return;
                                                               }
                                                               Bundle bundle = new Bundle();
                                                               bundle.putInt("chatuser", userId);
                                                               bundle.putString("chatusername", userName);
                                                               openActivityWithBundle(ChatActivity.class, bundle);
                                                           }

                                                       };


}
