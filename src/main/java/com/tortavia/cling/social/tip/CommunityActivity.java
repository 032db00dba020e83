/*
 * Shows two social feeds, a community feed and a friends feed, as the two pages of a view pager
 * that cannot be swiped. The nav bar's two text items call setNavStyleDefault or
 * setNavStyleAlternate, which set viewTypeIndex, point the inherited contentList at that feed's
 * own list, rebind listView and load the feed. Paging, response handling, list rebuilding and item
 * clicks all branch on viewTypeIndex. Page requests of 15 items go through networkRequester with
 * contentListener as callback, and isLoading keeps only one list request in flight. A list
 * response is cached when it is page 1, up to three author avatars are stored, and the adapter
 * data is rebuilt on the UI thread.
 */
package com.tortavia.cling.social.tip;

import app.adapter.ActionListAdapter;
import app.adapter.ListAdapter;
import app.adapter.SocialUserAdapter;

import app.model.Article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import app.util.DeviceState;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingViewPager;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.social.PostActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;
import app.util2.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

import app.model2.UserProfile;

import app.net.ServerRequest;
import app.net.ResponseListener;

/**
 * 社交-社区页面
 */
@Deprecated
public class CommunityActivity extends ClingFinalBaseActivity {
    /**
     * Used as the log tag, enabled in onCreate, and as the key under which prefetchAuthors saves
     * recent avatars.
     */
    public static final String TAG = "CommunityActivity";

    /**
     * initListView appends viewTypeIndex to these prefixes, so each XListView keeps its own
     * last-update tag: "CommunityActivity_sports0" for the community list and
     * "CommunityActivity_friend1" for the friends list.
     */
    private static final String sportsUpdateTagPrefix = CommunityActivity.class.getSimpleName() + "_sports";
    private static final String friendUpdateTagPrefix = CommunityActivity.class.getSimpleName() + "_friend";

    /**
     * Holds communityView at position 0 and friendView at position 1, so
     * setCurrentItem(viewTypeIndex) works only while these positions match VIEW_TYPE_COMMUNITY and
     * VIEW_TYPE_FRIEND.
     */
    private ClingViewPager mViewPager;
    /**
     * Inflated at the start of onCreate; initListView looks up the list views inside these pages,
     * so they must exist before any call to it.
     */
    private View communityView;
    private View friendView;

    UserProfile userInfoManager = DeviceState.getInstance().getSharedHelper();

    /**
     * Adapters are built at most once: the create methods return the existing instance, and the
     * load and update paths test for null before creating one.
     */
    private ActionListAdapter communityAdapter = null;
    /**
     * Rows handed to the adapters; each is cleared and refilled for its own feed only, and created
     * lazily by ensureDataLists.
     */
    private ArrayList communityList = null;

    private SocialUserAdapter friendAdapter = null;
    private ArrayList friendList = null;



    /**
     * One-based page numbers per feed: onRefresh resets them to 1, loadNextPage advances them, and
     * 1 also marks the response that gets cached.
     */
    private int mnCommunityPageIndex = 1;
    private int mnFriendCommunityPageIndex = 1;

    /**
     * Raw article list per feed; contentList aliases whichever belongs to the visible tab, so
     * clearing or reading contentList affects only that feed.
     */
    private ArrayList communityContentList = new ArrayList();
    private ArrayList friendContentList = new ArrayList();

    /**
     * These values double as view pager positions and as the switch keys for every per-feed
     * branch.
     */
    private final int VIEW_TYPE_COMMUNITY = 0;
    private final int VIEW_TYPE_FRIEND = 1;
    private int viewTypeIndex = VIEW_TYPE_COMMUNITY;

    private boolean isLoading = false;

    /**
     * One listener serves both feeds; the feed a response belongs to is taken from viewTypeIndex
     * at the time the response arrives.
     */
    private ResponseListener contentListener = new ResponseListener() {

        @Override
        public void onResponse(ServerRequest request, String jsonData) {

        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            // The pull indicators are stopped for every response, including ones from requests
            // other than the two list URLs.
            stopRefresh();
            stopLoadMore();

            // Only the two list URLs clear the single-request guard and update the list; other
            // requests using this listener fall through and still return true.
            if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"social/friend/content/list") ||
                    request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"social/content/all")) {
                isLoading = false;
                finishListLoading();

                onContentListResponse(map);

            }

            return true;
        }

        @Override
        public void onNetworkFailed(final ServerRequest request, Object error) {
            // On failure the list URLs clear isLoading so that a later pull can send a new
            // request; the error is shown for every failed request.
            stopRefresh();
            stopLoadMore();
            if(request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"social/friend/content/list") ||
                    request.url.startsWith(ClingNetWorkService.mServerBaseUrl+"social/content/all")) {
                isLoading = false;
            }
            showErrorMessage(error);
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object responseObject) {
            // Only logs the download and passes its URL to ImageLoader.isCacheableAvatar.
            LogUtil.logInfo(TAG, "onFileDownloadResponse(), url: %s", request);

            ImageLoader.isCacheableAvatar(request.url);
        }
    };



    /////////////

    private ActionListAdapter.ItemEventListener titleClickListener = new ActionListAdapter.ItemEventListener() {

    };

    /**
     * The top item opens SportsActivity with topic_act 1 and the bottom item with topic_act 0.
     */
    private ActionListAdapter.OnTopClickListener leftItemClickListener = new ActionListAdapter.OnTopClickListener() {

        @Override
        public void onTopClick() {
            LogUtil.logInfo(TAG, "Left Item is clicked");
            Bundle bundle = new Bundle();
            bundle.putInt("topic_act", 1);
            openActivityWithBundle(SportsActivity.class, bundle);
        }
    };

    private ActionListAdapter.OnBottomClickListener rightItemClickListener = new ActionListAdapter.OnBottomClickListener() {

        @Override
        public void onBottomClick() {
            LogUtil.logInfo(TAG, "Right Item is clicked");
            Bundle bundle = new Bundle();
            bundle.putInt("topic_act", 0);
            openActivityWithBundle(SportsActivity.class, bundle);

        }
    };

    ////////////

    private void ensureDataLists()
    {
        // Creates only the visible feed's list; updateListView and onNetworkReady call this before
        // clearing that list.
        switch (viewTypeIndex) {
            case VIEW_TYPE_COMMUNITY: /* sports */
                if (communityList == null) {
                    communityList = new ArrayList();
                }
                break;

            case VIEW_TYPE_FRIEND: /* friend */
                if (friendList == null) {
                    friendList = new ArrayList();
                }
                break;
        }
    }

    /**
     * Runs only while networkRequester is set and the community adapter has not yet been built, so
     * returning to the tab later neither rebuilds the adapter nor sends a request. The adapter
     * gets a list built from the key "community_content", the same key onContentListResponse
     * caches page 1 under. A request is sent only when the community content list is still empty.
     */
    private void loadCommunityView()
    {
        if (networkRequester != null) {
            if (communityAdapter == null) {
                ArrayList newList = buildListWithProfile("community_content");

                if (communityAdapter == null) {
                    LogUtil.logInfo(TAG, "checkCommunityView: " + newList.toString());
                    communityAdapter = createCommunityAdapter(newList);
                    listView.setAdapter(communityAdapter);
                } else {
                    communityAdapter.updateData(newList);
                }

                if (contentList.size() <= 0) {
                    requestCurrentPage();
                }
            }
        }
    }
    /**
     * Same flow as loadCommunityView, for the key "my_friends_content". Here the result is kept in
     * friendList, and a request is also sent when DisplayUtils.shouldForceRefresh() reports true.
     */
    private void loadFriendCommunityView()
    {
        if (networkRequester != null) {
            if (friendAdapter == null) {
                friendList = buildListWithProfile("my_friends_content");

                if (friendAdapter == null) {
                    LogUtil.logInfo(TAG, "checkFriendCommunityView: " + friendList.toString());
                    friendAdapter = createFriendAdapter(friendList);
                    listView.setAdapter(friendAdapter);
                } else {
                    friendAdapter.updateData(friendList);
                }

                if (contentList.size() <= 0 || DisplayUtils.shouldForceRefresh()) {
                    requestCurrentPage();
                }
            }
        }
    }

    /**
     * Wires the shared content action listener plus the title, top and bottom listeners, and only
     * on first creation; later calls return the existing adapter and ignore dataList.
     */
    private ActionListAdapter createCommunityAdapter(ArrayList dataList) {
        if (communityAdapter == null) {
            communityAdapter = new ActionListAdapter(this, dataList, R.layout.community_baseitem_layout, null, null);

            communityAdapter.setListener(contentActionListener);
            communityAdapter.setItemListener(titleClickListener);
            communityAdapter.setTopListener(leftItemClickListener);
            communityAdapter.setBottomListener(rightItemClickListener);
        }

        return communityAdapter;
    }



    /**
     * The friends adapter gets only the shared content action listener.
     */
    private SocialUserAdapter createFriendAdapter(ArrayList dataList) {
        if (friendAdapter == null) {
            friendAdapter = new SocialUserAdapter(this, dataList, R.layout.community_baseitem_layout, null, null);
            friendAdapter.setListener(contentActionListener);
        }

        return friendAdapter;
    }

    /////////


    private void loadNextPage() {
        int nPageIndex = 0;

        // Only one list request may be in flight. isLoading is set here and is cleared when a
        // content list response arrives or the content list request fails.
        if (isLoading) {
            return;
        }

        isLoading = true;

        // The index is advanced before the request is sent. After a refresh it is 1, so the first
        // load-more asks for page 2 and the next one for page 3.
        switch (viewTypeIndex) {
            case VIEW_TYPE_COMMUNITY: /* sports */
                if (mnCommunityPageIndex <= 1) {
                    mnCommunityPageIndex = 2;
                } else {
                    mnCommunityPageIndex++;
                }
                nPageIndex = mnCommunityPageIndex;
                break;

            case VIEW_TYPE_FRIEND: /* friend */
                if (mnFriendCommunityPageIndex <= 1) {
                    mnFriendCommunityPageIndex = 2;
                } else {
                    mnFriendCommunityPageIndex++;
                }
                nPageIndex = mnFriendCommunityPageIndex;
                break;

            default:
                return;
        }


        requestPage(nPageIndex);
    }

    private void requestPage(int pageIndex)
    {
        // Every request asks for 15 items per page. Without a requester, stopRefresh is called so
        // the pull indicator does not keep spinning.
        if (networkRequester != null) {
            switch (viewTypeIndex) {
                case VIEW_TYPE_COMMUNITY: { /* sports */
                    networkRequester.requestWorldContent(pageIndex,
                            15,
                            0, contentListener);
                    break;
                }

                case VIEW_TYPE_FRIEND: {/* friend */
                    networkRequester.requestFriendContentList(pageIndex,
                            15,
                            contentListener);
                    break;
                }

                default:
                    break;
            }
        } else {
            stopRefresh();
        }
    }


    private void updateListView(final Map map) {
        // Posted to the UI thread, so it can be called from any thread. viewTypeIndex is read when
        // the runnable runs, not when it is posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ensureDataLists();

                switch (viewTypeIndex) {
                    case VIEW_TYPE_FRIEND: {/* friend */
                        // The feed's list is cleared and refilled from the map each time, so the
                        // adapter always shows the whole map rather than an appended page.
                        friendList.clear();
                        appendProfileAndContents(friendList, map);

                        if (friendAdapter == null) {
                            createFriendAdapter(friendList);
                            listView.setAdapter(friendAdapter);
                        } else {
                            friendAdapter.updateData(friendList);
                        }
                        break;
                    }

                    case VIEW_TYPE_COMMUNITY: /* community */
                        communityList.clear();
                        appendProfileAndContents(communityList, map);

                        if (communityAdapter == null) {
                            createCommunityAdapter(communityList);
                            listView.setAdapter(communityAdapter);
                        } else {
                            communityAdapter.updateData(communityList);
                        }
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * Takes a list response: the raw map is cached when it is the feed's first page, and the map
     * from loadContentsMap is what gets displayed.
     */
    private void onContentListResponse(HashMap map) {

        Map dataMap = loadContentsMap(map);

        switch (viewTypeIndex) {
            case VIEW_TYPE_FRIEND: {/* friend */
                // Only page 1 is cached. After onRefresh sets the index to 1 the response is
                // saved; after a load-more has moved it to 2 the response is not saved.
                if (mnFriendCommunityPageIndex <= 1) {
                    saveCacheEntry("my_friends_content", map);
                }

                break;
            }

            case VIEW_TYPE_COMMUNITY: { /* sports */
                if (mnCommunityPageIndex <= 1) {
                    saveCacheEntry("community_content", map);
                }

                break;
            }

            default:
                break;
        }

		// Runs on the calling thread before the list update is posted.
		prefetchAuthors();

        updateListView(dataMap);
    }
	
	
	 /*saves up to three avatars of other users' articles*/
    private void prefetchAuthors() {
        // Skips the user's own articles and default avatar names, and keeps each avatar once. The
        // size check after every article stops the walk at three: avatars a, a, b, own, c, d yield
        // {a, b, c}. Nothing is saved when the set is empty.
        if (contentList != null) {
            if (contentList.size() > 0) {
                Set authorCaches = new HashSet();

                for (Object obj: contentList) {
                    Article article = (Article) obj;

                    if (article.userId != DeviceState.getInstance().getUserId()) {
                        if (article.avatar != null && !ClingCommonUtil.isDefaultName(article.avatar)) {
                            if (article.avatar != null && !authorCaches.contains(article.avatar)) {
                                authorCaches.add(article.avatar);
                            }
                        }
                    }

                    if (authorCaches.size() >= 3) {
                        break;
                    }
                }

                if (authorCaches.size() > 0) {
                    ClingSharedPreferenceUtil.getInstance().saveRecentAvatars(TAG, authorCaches);
                }
            }
        }
    }


    /////////////
    private void requestCurrentPage() {
        int nPageIndex = 0;

        // Shares the guard with loadNextPage; a refresh asked for during a request is dropped,
        // although onRefresh has already reset the page index.
        if (isLoading) {
            return;
        }

        isLoading = true;

        // Only the visible feed's content is cleared; it is cleared before the request is sent,
        // not when the response arrives.
        contentList.clear();

        switch (viewTypeIndex) {
            case VIEW_TYPE_COMMUNITY: /* sports */
                // The stored index is used unchanged, so this reloads the current page; after
                // onRefresh that is page 1.
                nPageIndex = mnCommunityPageIndex;
                break;

            case VIEW_TYPE_FRIEND: /* friend */
                nPageIndex = mnFriendCommunityPageIndex;
                break;

            default:
                return;
        }


        requestPage(nPageIndex);
    }

    @Override
    protected void onNetworkReady() {
        // Handles only the visible tab: it refills that feed's list from its key, builds the
        // adapter if needed, and refreshes from page 1 when there is no content or a forced
        // refresh is due.
        if (networkService != null) {
            ensureDataLists();

            switch (viewTypeIndex) {
                case VIEW_TYPE_COMMUNITY: /* community */
                    communityList.clear();
                    appendListWithProfile(communityList, "community_content");

                    if (communityAdapter == null) {
                        communityAdapter = createCommunityAdapter(communityList);
                        listView.setAdapter(communityAdapter);
                    }

                    if (contentList.size() <= 0 || DisplayUtils.shouldForceRefresh()) {
                        onRefresh();
                    }

                    break;

                case VIEW_TYPE_FRIEND: /* friend */
                    friendList.clear();
                    appendListWithProfile(friendList, "my_friends_content");

                    if (friendAdapter == null) {
                        friendAdapter = createFriendAdapter(friendList);
                        listView.setAdapter(friendAdapter);
                    }

                    if (contentList.size() <= 0 || DisplayUtils.shouldForceRefresh()) {
                        onRefresh();
                    }
                    break;

                default:
                    break;
            }
        }
    }


    @Override
    protected void onContentLoaded(Map map) {
        LogUtil.logInfo(TAG, "map is " + map.toString());

        // Adds the content in the map to the visible feed's list, then redraws the list from
        // buildArticleListMap().
        addContentFromResponse(map, contentList);

        updateListView(buildArticleListMap());
    }

    @Override
    protected void onContentDeleted(int articleId) {
        // The article is removed only from the visible feed's list.
        removeContentById(contentList, articleId);

        updateListView(buildArticleListMap());
    }

    @Override
    protected void setActivityContentLayout () {
        setContentView(R.layout.cling_activity_content_layout);
    }

    @Override
    protected void initNavBar()
    {
        navBar = (NavigationBarView) findViewById(R.id.id_cling_activity_nav_bar);
    }

    @Override
    protected void onNavText2Clicked() {
        Bundle bundle = new Bundle();
        // PostActivity receives PostOriginType 1 from the community tab and 3 from the friends
        // tab.
        if (viewTypeIndex == VIEW_TYPE_COMMUNITY) {
            bundle.putInt("PostOriginType", 1);
        } else if (viewTypeIndex == VIEW_TYPE_FRIEND) {
            bundle.putInt("PostOriginType", 3);
        }

        openActivityWithBundle(PostActivity.class, bundle);
    }

    @Override
    protected void setNavStyleDefault() {
        super.setNavStyleDefault();

        LogUtil.logInfo(TAG, "onNavText1BtnClicked ENTER");
        // contentList and viewTypeIndex must be switched first, because initListView and
        // loadCommunityView both read them.
        contentList = communityContentList;
        viewTypeIndex = VIEW_TYPE_COMMUNITY;

        mViewPager.setCurrentItem(viewTypeIndex, true);

        initListView();
        loadCommunityView();
    }

    @Override
    protected void setNavStyleAlternate() {
        LogUtil.logInfo(TAG, "onNavText2BtnClicked ENTER");

        super.setNavStyleAlternate();

        // Same order as in setNavStyleDefault, for the friends feed.
        contentList = friendContentList;
        viewTypeIndex = VIEW_TYPE_FRIEND;
        mViewPager.setCurrentItem(viewTypeIndex, true);
        initListView();
        loadFriendCommunityView();
    }

    @Override
    protected void initListView() {
        LogUtil.logInfo(TAG, "mnViewTypeIndex is " + viewTypeIndex);
        LogUtil.logInfo(TAG, "mnCommunityPageIndex is " + mnCommunityPageIndex);
        LogUtil.logInfo(TAG, "mnFriendCommunityPageIndex is " + mnFriendCommunityPageIndex);

        // listView is pointed at the visible page's own XListView; all later listView calls act on
        // that page.
        switch (viewTypeIndex){
            case VIEW_TYPE_COMMUNITY:
                listView = (XListView)communityView.findViewById(R.id.id_lv_community_list_content);
                listView.setPullLoadEnable(true);
                listView.setLastUpdateTag(sportsUpdateTagPrefix + viewTypeIndex);
                break;
            case VIEW_TYPE_FRIEND:
                listView = (XListView)friendView.findViewById(R.id.id_lv_friend_list_content);
                listView.setPullLoadEnable(true);
                listView.setLastUpdateTag(friendUpdateTagPrefix + viewTypeIndex);
                break;
        }
        // Divider height and listeners are set again on every tab switch, whichever list is
        // current.
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(contentItemClickListener);
        listView.setXListViewListener(listViewListener);

    }

    @Override
    protected void onItemClicked(int realPosition) {
        // Position 0 is skipped and the rest are shifted by one to index the adapter: position 1
        // opens adapter item 0. Only Article items open TipActivity, passing the article id as
        // tipid.
        switch (viewTypeIndex) {
            case VIEW_TYPE_COMMUNITY: {
                if (realPosition > 0) {
                    Object itemObj = communityAdapter.getItem(realPosition - 1);
                    if (itemObj != null && (itemObj instanceof Article)) {
                        Article article = (Article) itemObj;

                        Bundle bundle = new Bundle();
                        bundle.putInt("tipid", article.id);
                        openActivityWithBundle(TipActivity.class, bundle);
                    }
                }
                break;
            }

            case VIEW_TYPE_FRIEND: {
                if (realPosition > 0) {
                    Object itemObj = friendAdapter.getItem(realPosition - 1);
                    if (itemObj != null && (itemObj instanceof Article)) {
                        Article article = (Article) itemObj;

                        Bundle bundle = new Bundle();
                        bundle.putInt("tipid", article.id);
                        openActivityWithBundle(TipActivity.class, bundle);
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onLoadMore(boolean isLoadMore) {
        // The flag is ignored; every load-more goes through loadNextPage and its single-request
        // guard.
        loadNextPage();
    }

    @Override
    protected void onRefresh() {
        // The reset applies only to the visible feed; the other feed keeps its page index.
        switch (viewTypeIndex) {
            case VIEW_TYPE_COMMUNITY: /* sports */
                mnCommunityPageIndex = 1;
                break;

            case VIEW_TYPE_FRIEND: /* friend */
                mnFriendCommunityPageIndex = 1;
                break;

            default:
                break;
        }

        requestCurrentPage();
    }

    /////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both pages are inflated before super.onCreate because initListView looks up views inside
        // them.
        communityView = LayoutInflater.from(this).inflate(R.layout.activity_community, null);
        friendView =LayoutInflater.from(this).inflate(R.layout.activity_friend,null);
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);

        navBar.setNavRightImageScaleType(ImageView.ScaleType.CENTER_INSIDE);
        navBar.setNavRightImage(R.drawable.cling_nav_new_share);

        //communityView
        navBar.setNavText12Visible(true);
        navBar.setNavText1Title(R.string.community_navigation_bar_text);

        //friendView
        navBar.setNavText2Title(R.string.friends_navigation_bar_text);

        // These calls run before the local variable of the same name is declared below, so here
        // listView is the field.
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setLastUpdateTag(sportsUpdateTagPrefix + viewTypeIndex);
        // Matches the initial viewTypeIndex of VIEW_TYPE_COMMUNITY, so contentList is never null
        // before the first tab switch.
        contentList = communityContentList;

        // This local list of pages shadows the listView field for the rest of the method; its
        // order sets the pager positions 0 and 1.
        List listView = new ArrayList();
        listView.add(communityView);
        listView.add(friendView);
        mViewPager = (ClingViewPager) findViewById(R.id.vp_social_head_content);
        // With swiping off, the page changes only through the nav handlers, which also update
        // viewTypeIndex, so the two stay in step.
        mViewPager.setScrollable(false);
        ListAdapter mListAdapter = new ListAdapter(listView);
        mViewPager.setAdapter(mListAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Only the community adapter's views are recycled when the activity stops.
        if (communityAdapter != null) {
            communityAdapter.recycleViews();
        }

        super.onStop();
    }
}
