/*
 * Shows one content item with its comments, using the id from the "tipid" extra. A cached reply
 * stored under the log tag plus that id is merged in on create, and network requests fetch comment
 * pages of 15 through requestCallback. Each handled reply advances pageNumber, merges into
 * currentTip under a shared lock and rebuilds the two-entry adapter list. The inRequest flag lets
 * only one page request run at a time. When opened with "CommentClicked", the comment action runs
 * once, after the tip is available, tracked by commentHandled.
 */
package com.tortavia.cling.social.tip;

import app.adapter.DefaultFallbackAdapter;

import app.model.ArticleResponse;
import app.model.Article;

import android.content.Intent;
import android.os.Bundle;

import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.net.ServerRequest;
import app.net.ResponseListener;

public class TipActivity extends ClingFinalBaseActivity {
    /**
     * Also prefixes the cache and last-update keys, e.g. tip 42 gives "TipActivity42".
     */
    private final String logTag = TipActivity.class.getSimpleName();
    private int tipId = 0;
    private ArrayList pendingList = new ArrayList();
    /**
     * Page for the next request: 1 means a fresh load, the first reply moves it to 2, and each
     * later reply adds one.
     */
    private int pageNumber = 1;
    private boolean commentClicked = false;
    private ArrayList mentionedFriends = new ArrayList();
    /**
     * Used as the monitor so buildArticleList and mergeTipData never change contentList or
     * currentTip at the same time.
     */
    private String lockName = "tip_lock";
    private DefaultFallbackAdapter tipAdapter = null;

    private boolean commentHandled = false;
    /**
     * Stays true until the first onRefresh; while true, footer load-more is ignored.
     */
    private boolean initialLoad = true;

    private boolean inRequest = false;

    private void createAdapter(ArrayList items) {
        tipAdapter = new DefaultFallbackAdapter(this, items, 0, null, null);
        tipAdapter.setListener(contentActionListener);
    }

    /**
     * Returns null when no tip is loaded; otherwise a "topnull" placeholder map followed by a map
     * whose "articlelist" holds only currentTip.
     */
    private ArrayList buildArticleList(){
        ArrayList lst = null;
        if(currentTip!=null) {
            synchronized (lockName) {
                lst = new ArrayList();
                Map topNullMap = new HashMap();
                topNullMap.put("topnull", 0);
                lst.add(topNullMap);

                contentList.clear();
                contentList.add(currentTip);
                Map contentMap = new HashMap();
                contentMap.put("articlelist", contentList);
                lst.add(contentMap);
            }
        }
        return lst;
    }

    /**
     * A busy flag or missing requester does not queue the call; it only ends progress and both
     * spinners so the pull gesture finishes.
     */
    private void requestTipPage(){
        LogUtil.logInfo(logTag, "mbInTipRequest is " + inRequest);
        if(networkRequester!=null && !inRequest){
            inRequest = true;
            networkRequester.requestContentDetails(tipId, pageNumber, 15, requestCallback);
        }else{
            dismissProgressAsync();
            stopLoadMore();
            stopRefresh();
        }
    }

    /**
     * The first article parsed becomes currentTip. Later, pageNumber is already advanced by the
     * callback, so a fresh load (1 -> 2) replaces comments and counters, while load-more (page 2
     * sent, 3 on reply) only appends comments.
     */
    private void mergeTipData(Map map){
        if(map!=null){
            synchronized (lockName){
                try {
                    Map dataMap = (Map) map.get("data");
                    if (dataMap != null) {
                        ArticleResponse response = new ArticleResponse(dataMap);
                        Article article = response.buildArticle();
                        if(currentTip==null){
                            currentTip = article;
                        }else{
                            if(currentTip.comments==null){
                                // When the tip had no comment list, it takes the parsed article's
                                // list itself instead of a copy.
                                currentTip.comments = article.comments;
                            }else{
                                if(pageNumber<=2){
                                    currentTip.comments.clear();
                                }
                                if(article.comments!=null){
                                    currentTip.comments.addAll(article.comments);
                                }
                            }
                            if(pageNumber<=2){
                                currentTip.relationship = article.relationship;
                                currentTip.praise = article.praise;
                                currentTip.praises = article.praises;
                                currentTip.commentCount = article.commentCount;
                                currentTip.shareCount = article.shareCount;
                                currentTip.collection = article.collection;
                                currentTip.praiseCount = article.praiseCount;
                                currentTip.collectionCount = article.collectionCount;
                            }
                        }
                    }
                }catch (Exception ex){
                    // A parse failure is printed and swallowed, leaving currentTip as it was
                    // before this reply.
                    ex.printStackTrace();
                }
            }
        }
    }

    private void loadCachedTip(){
        Map map = getCachedMap(logTag + tipId);
        mergeTipData(map);
    }

    private ResponseListener requestCallback = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest request, Object response) {

        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object response) {
            // Cleared here so the next refresh or load-more can send again.
            inRequest = false;
            showErrorMessage(response);
        }

        @Override
        public void onResponse(ServerRequest request, String response) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            LogUtil.logInfo(logTag, "Tip map is "
                    + map.toString());

            stopRefresh();
            stopLoadMore();
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl +
                    "social/content/get")) {
                // Only a page-1 reply is cached and ends the list's loading state; later pages are
                // never cached.
                if(pageNumber <=1){
                    finishListLoading();
                    saveCache(logTag + tipId, map);
                    pageNumber = 2;
                }else{
                    ++pageNumber;
                }

                mergeTipData(map);
                refreshTipAdapter();

                LogUtil.logInfo(logTag, "mbCommentClicked is " +
                        commentClicked);
                // commentHandled is set on the UI thread after the action, so the comment box
                // opens at most once per activity.
                if (commentClicked && !commentHandled) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.logInfo(logTag, "comment is clicked 02");
                            onContentCommentClick(tipId);
                            commentHandled = true;
                        }
                    });
                }
                // Other URLs, such as the comment upload from submitComment, reach this callback
                // too but leave inRequest alone.
                inRequest = false;
            }

            return true;
        }
    };

    private void refreshTipAdapter(){
        // The list is built on the calling thread under the lock; only the adapter swap runs on
        // the UI thread.
        final ArrayList articles = buildArticleList();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(tipAdapter==null){
                    createAdapter(articles);
                    listView.setAdapter(tipAdapter);
                }else {
                    tipAdapter.updateData(articles);
                }
            }
        });
    }

    @Override
    protected void requestContentDetail(int contentId){
        LogUtil.logInfo(logTag, "onRefreshingView 02");
        onRefresh();
    }


    @Override
    protected void onFollowAdded(){
        onRefresh();
    }

    @Override
    protected void onContentDeleted(int contentId){
        handleBackKey();
    }

    /**
     * Comments naming friends are uploaded here with both type codes set to -1 and the friend
     * selection cleared; plain comments go to the superclass; empty text or no requester does
     * nothing.
     */
    @Override
    protected void submitComment(int contentId, String content){
        ArrayList arrFinalList = findMentionedFriends(content, selectedFriends);
        LogUtil.logInfo(logTag, "marrCmtMFriendsList is " +
                selectedFriends.toString());
        LogUtil.logInfo(logTag, "arrFinalList is " +
                arrFinalList.toString());

        if (networkRequester != null) {
            if (content != null && content.length() > 0) {
                int iAdType = -1;
                int shareType = -1;
                if (arrFinalList.size() > 0) {
                    showDefaultProgress();
                    networkRequester.uploadTrailWithImages(iAdType, shareType, contentId, content, arrFinalList, requestCallback);
                    if (selectedFriends != null) {
                        selectedFriends.clear();
                    }
                }else{
                    super.submitComment(contentId, content);
                }
            }
        }
    }

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView)findViewById(2131304132);
    }

    @Override
    protected void initListView() {
        listView = (XListView) findViewById(R.id.ListView);
    }

    @Override
    protected void onLoadMore(boolean isHead){
        LogUtil.logInfo(logTag, "RefreshView: onLoadMoreItems is in");
        // A head pull (isHead true) still requests even before the first refresh.
        if(initialLoad && !isHead){
            stopRefresh();
            stopLoadMore();
        }else {
            requestTipPage();
        }
    }

    @Override
    protected void onRefresh(){
        LogUtil.logInfo(logTag, "RefreshView: enter onRefreshingView()");
        initialLoad = false;
        // Resetting to page 1 makes the reply clear comments, refresh counters and rewrite the
        // cache.
        pageNumber = 1;
        requestTipPage();
    }

    @Override
    protected void onNetworkReady(){
        if(networkRequester!=null){
            // A cached tip without an adapter is shown first, then either the pending comment
            // action runs or a refresh happens if DisplayUtils says one is due; with no tip at
            // all, a refresh is sent.
            if(currentTip!=null){
                if(tipAdapter!=null){
                    // adapter already shows the tip, nothing to do
                }else {
                    refreshTipAdapter();
                    if (commentClicked && !commentHandled) {
                        LogUtil.logInfo(logTag, "comment is clicked 01");
                        onContentCommentClick(tipId);
                        commentHandled = true;
                    }else {
                        if (DisplayUtils.needsRefresh()) {
                            onRefresh();
                        }
                    }
                }
            }else{
                LogUtil.logInfo(logTag, "onRefreshingView 01");
                onRefresh();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(logTag);
        LogUtil.logInfo(logTag, "oncreate is in");

        isContentMode = true;
        Intent intent = getIntent();
        Bundle para = intent.getExtras();
        // A missing or non-positive id shows a toast and closes, but the rest of onCreate still
        // runs.
        if((tipId = para.getInt("tipid")) <= 0){
            showToast(R.string.TXT_CONTENT_NOT_EXIST);
            closeActivity();
        }
        if(navBar!=null){
            navBar.setNavTitle(R.string.TXT_DETAIL);
        }
        if(listView!=null){
            listView.setLastUpdateTag(logTag + tipId);
        }
        // Read once here; onNetworkReady or the first handled reply acts on it.
        commentClicked = para.getBoolean("CommentClicked");
        loadCachedTip();
    }

    @Override
    protected void setActivityContentLayout(){
        setContentView(R.layout.activity_tips);
    }

}
