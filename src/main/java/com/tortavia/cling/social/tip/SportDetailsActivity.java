/*
 * Shows the detail for one superId as a header row of award data followed by articles, with two
 * nav tabs that request the "new" and "hot" sort. Switching tabs resets the page and calls
 * loadData, which shows that tab's cached first page or requests it. Replies are merged into
 * awards by parseAndMerge, first pages are cached per superId and tab, and updateAdapter rebuilds
 * the rows on the UI thread. awards is the central state: the header, the article list and the
 * base class's contentList all point into it.
 */
package com.tortavia.cling.social.tip;

import app.adapter.SportsDetailAdapter;

import app.model.Article;
import app.model.SportsAwardsData;

import android.content.Intent;
import android.os.Bundle;

import app.util.DisplayUtils;
import app.util.FileConstants;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.social.PostActivity;
import com.tortavia.cling.social.SocialSportsAwards;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import share.ActivityResultHandler;

import app.util2.ImageCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.net.ServerRequest;
import app.net.ResponseListener;

public class SportDetailsActivity extends ClingFinalBaseActivity {

    private static final String TAG = "SportDetailsActivity";
    private String detailUrlFormat = "http://m.activity.company.example/super/detail/%d";
    private int category = 0;
    private int superId = 0;
    /**
     * Holds the header data and the live article list; it is replaced on a first page of category
     * 0 and merged into otherwise.
     */
    private SportsAwardsData awards;
    /**
     * Starts at 0; every first-page check uses <= 1, so both 0 and 1 count as the first page.
     */
    private int pageIndex = 0;
    private SportsDetailAdapter adapter;

    private ResponseListener responseListener = new ResponseListener() {
        @Override
        public boolean onSimpleResponse(ServerRequest sr, HttpResponse res) {
            return false;
        }

        @Override
        public void onResponse(ServerRequest sr, String response) {

        }

        @Override
        public void onFileDownloadResponse(ServerRequest sr, Object result) {

        }

        @Override
        public boolean onResponse(ServerRequest sr, HashMap resultMap) {

            stopRefresh();
            stopLoadMore();

            if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "act/super/detail")) {
                // Only first pages are cached, under a key that includes the category, so each tab
                // replays its own first page.
                if (pageIndex <= 1) {
                    finishListLoading();
                    cacheResponse(resultMap);
                }
                parseAndMerge(resultMap);
                updateAdapter();
            }

            return true;
        }

        @Override
        public void onNetworkFailed(ServerRequest sr, Object response) {
            stopRefresh();
            stopLoadMore();
            showErrorMessage(response);
        }
    };

    private SportsDetailAdapter.DetailClickListener clickListener = new SportsDetailAdapter.DetailClickListener() {
        @Override
        public void onPrimaryAction() {
            // Posting is refused once the info state is 2 or higher; otherwise PostActivity opens
            // with origin type 2, the id and the type.
            if (awards.superInfo.state >= 2) return;

            Bundle bundle = new Bundle();
            bundle.putInt("PostOriginType", 2);
            bundle.putInt("superid", superId);
            bundle.putInt("supertype", awards.superInfo.type);
            openActivityWithBundle(PostActivity.class, bundle);
        }

        @Override
        public void onSecondaryAction() {
            // The awards data reaches the next screen through the ImageCache singleton rather than
            // the intent, so it has to be set before the screen opens.
            ImageCache.getInstance().userInfo = awards;
            openActivity(SocialSportsAwards.class);
        }
    };

    private void createAdapter(ArrayList arrlstAwards) {
        adapter = new SportsDetailAdapter(this, arrlstAwards);
        adapter.attachActivity(this, networkService);
        adapter.setClickListener(clickListener);
        adapter.setListener(contentActionListener);
    }

    private ArrayList buildSportsList() {
        if (awards != null) {
            Map mapUser = new HashMap();
            mapUser.put("supertop", awards);
            ArrayList arrlstData = new ArrayList();
            arrlstData.add(mapUser);

            // contentList is pointed at awards.articles, so base-class edits to contentList act on
            // this same list.
            contentList = awards.articles;
            if (contentList != null && contentList.size() > 0) {
                Map mapArticles = new HashMap();
                mapArticles.put("articlelist", awards.articles);
                arrlstData.add(mapArticles);
            }
            return arrlstData;
        } else {
            return null;
        }
    }

    private void nextPage() {
        // Any page at or below 1 jumps to 2, and higher pages move up by one.
        pageIndex = pageIndex > 1 ? pageIndex + 1 : 2;
        requestPage();
    }

    private String buildCacheKey() {
        // Combines superId and category; for example superId 42 on the hot tab gives
        // SportDetailsActivity_42_1.
        return String.format(Locale.US, TAG + "_" + superId + "_" + category);
    }

    private void requestPage() {
        if (networkRequester != null) {
            // Category 1 asks for "hot"; 0 and any other value fall back to "new".
            String strCategory = (category == 0)
                    ? "new"
                    : (category == 1) ? "hot" : "new";
            networkRequester.requestSportDetails(superId, strCategory, pageIndex, 15, responseListener);
        }
    }

    private boolean loadFromCache() {
        Map cache = getCachedMap(buildCacheKey());
        if (cache != null) {
            parseAndMerge(cache);
            return true;
        } else {
            return false;
        }
    }

    private void parseAndMerge(Map response) {
        if (response == null) {
            return;
        }
        Map data = (Map) response.get("data");
        if (data == null) {
            return;
        }

        SportsAwardsData sad = new SportsAwardsData(data);
        // Keeps the larger superCount: if cached awards had 40 and the fresh reply has 35, the new
        // awards object keeps 40.
        if (pageIndex <= 1 && (category == 0)) {
            int maxSupers = 0;
            if (awards != null) {
                maxSupers = awards.superCount;
            }
            awards = sad;
            if (maxSupers > sad.superCount) {
                sad.superCount = maxSupers;
            }
        } else if (awards != null) {
            // A reply that is not a first page of category 0 and arrives before any awards exist
            // is dropped. The hot tab clears the list on its first page, and every page then
            // appends its articles.
            if (pageIndex <= 1 && (category == 1)) {
                awards.articles.clear();
            }
            if (sad.superCount > awards.superCount) {
                awards.superCount = sad.superCount;
            }
            if (sad.articles != null && sad.articles.size() > 0) {
                awards.articles.addAll(sad.articles);
            }
        }
    }

    private void cacheResponse(Map response) {
        if (response != null) {
            saveCache(buildCacheKey(), response);
        }
    }

    private void updateAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList arrlstContent = buildSportsList();
                if (adapter == null) {
                    createAdapter(arrlstContent);
                    if (adapter != null) {
                        listView.setAdapter(adapter);
                    }
                } else {
                    adapter.updateData(arrlstContent);
                }

            }
        });
    }

    protected void loadData() {
        if (networkRequester == null) {
            return;
        }
        // Replaying the cache sets awards only when the cached reply holds a data map; otherwise a
        // fresh first page is requested.
        if ((loadFromCache() && awards != null)) {
            updateAdapter();
        } else {
            onRefresh();
        }
    }

    @Override
    protected void onContentDeleted(int contentId) {
        removeContentById(awards.articles, contentId);
        updateAdapter();
    }

    @Override
    protected void onContentLoaded(Map response) {
        addContentFromResponse(response, awards.articles);
        updateAdapter();
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(2131304126);
    }

    @Override
    protected void onNavText2Clicked() {
        if (awards != null) {
            // Sharing requires loaded awards and sends the detail URL built from superId.
            ActivityResultHandler.share(this, String.format(Locale.US, detailUrlFormat, superId), null);
        }
    }

    @Override
    protected void setNavStyleDefault() {
        super.setNavStyleDefault();

        // Switching tab resets to page 1, so the next reply replaces the data instead of appending
        // to it.
        category = 0;
        pageIndex = 1;
        loadData();
    }

    @Override
    protected void setNavStyleAlternate() {
        super.setNavStyleAlternate();

        category = 1;
        pageIndex = 1;
        loadData();
    }

    @Override
    protected void initListView() {
        listView = (XListView) findViewById(R.id.obtain_sports_detail);
    }

    @Override
    protected void onItemClicked(int nPosition) {
        if (nPosition > 0) {
            final int nPos = nPosition - 1;
            Object obj = adapter.getItem(nPos);

            if ((obj != null) && (obj instanceof Article)) {
                Article article = (Article) obj;

                Bundle bundle = new Bundle();
                bundle.putInt("tipid", article.articleId);

                openActivityWithBundle(TipActivity.class, bundle);
            }
        }
    }

    @Override
    protected void onLoadMore(boolean bPulled) {
        nextPage();
    }

    @Override
    protected void onRefresh() {
        pageIndex = 1;
        requestPage();
    }

    @Override
    protected void onNetworkReady() {
        // The first network-ready call builds the adapter from the cache or from a request; a
        // refresh follows only when DisplayUtils reports that one is needed.
        if (adapter == null) {
            loadData();
        }
        if (!DisplayUtils.isRefreshNeeded()) {
            return;
        }

        onRefresh();
    }

    /******************************************************************************
     * onActivityResult
     *******************************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is also passed to ActivityResultHandler, the same helper used for sharing
        // on this screen.
        ActivityResultHandler.handleResult(requestCode, resultCode, data);
    }

    /******************************************************************************
     * onCreate
     *******************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.trace(TAG);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        superId = bundle.getInt(FileConstants.idKey);

        navBar.setNavTitleVisible(false);
        navBar.setNavText12Visible(true);
        navBar.setNavText1Title(R.string.app_general_rank);
        navBar.setNavText2Title(R.string.app_general_award_data);
        navBar.setNavRightViewVisible(false);
        listView.setPullLoadEnable(true);
        listView.setLastUpdateTag(buildCacheKey());

        // Parses the cached first page into awards without showing it; the rows appear when
        // onNetworkReady creates the adapter.
        loadFromCache();
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.social_sports_detail_layout);
    }
}
