/*
 * Base activity for social content feeds. It keeps Article objects in contentList, fills that list
 * from cached response maps or server responses, and wraps it with the current user profile into
 * row lists for the feed. Actions from the feed views (like, favorite, delete, comment, follow) go
 * through networkRequester with the shared networkCallback. That callback branches on the request
 * URL and either re-fetches one content's details or calls an empty hook for subclasses, such as
 * onContentLoaded, onContentDeleted or onFollowAdded. Cached maps are stored per tag and count as
 * expired when their saved time is too old.
 */
package com.tortavia.cling.util.baseactivity;

import app.adapter.SocialFeedAdapter;

import app.model.Article;
import app.model.ArticleResponse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.SocialContentView;
import com.tortavia.cling.map.TrailRecordPagerActivity;
import com.tortavia.cling.menu.timeline.TimeLineBubbleDetailActivity;
import com.tortavia.cling.social.TipLikeUsersActivity;
import com.tortavia.cling.social.userhome.UserHomepageNewV2Activity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import share.ActivityResultHandler;

import app.util2.ClingCommonUtil;
import app.util2.ImageCache;
import app.util2.ImageLoader;

import app.model2.UserProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.net.ServerRequest;
import app.net.ResponseListener;

public abstract class ClingContentCacheActivity extends ClingRefreshActivity {
    /**
     * Default cache age in days; getCachedMap turns it into seconds (30 × 86400 = 2,592,000).
     */
    private static int cacheDays = 30;  // number of days to keep
    /**
     * Key under a response's "data" map that holds the raw list of article maps, used both when
     * parsing server responses and when reading the cache.
     */
    private String contentsKey = "contents";
    /**
     * Share link template; the %d is filled with the article id in onItemShared.
     */
    private String articleDetailUrlFormat = "http://m.activity.example/article/detail/%d";
    /**
     * Holds Article objects; the same list object is placed under "articlelist" in the maps built
     * here, so later changes to it show up in those maps too.
     */
    protected ArrayList contentList = new ArrayList<Article>();
    public EditText mEditInputServer = null;
    public AlertDialog mAdlgAlert = null;
    protected boolean isContentMode = false;

    /**
     * While any content view is selected, a list tap only dismisses the open tips and clears the
     * selection; the item opens on a later tap once nothing is selected.
     */
    protected AdapterView.OnItemClickListener contentItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View view, int pos, long id) {
            LogUtil.logInfo(logTag, "Content listview pressed: %d", pos);
            if (selectedViews != null && selectedViews.size() > 0) {
                clearSelection();
            } else {
                onItemClicked(pos);
            }
        }
    };

    /**
     * Content views whose tip is currently shown; created on the first selection and kept to one
     * entry at most by onViewToggled, which clears it before adding.
     */
    private ArrayList selectedViews = null;
    /**
     * Callbacks from the content views.
     */
    protected SocialFeedAdapter.OnContentActionListener contentActionListener = new SocialFeedAdapter.OnContentActionListener() {

        @Override
        public void onCommentClicked(int uId) {
            onContentCommentClick(uId);
        }

        // Nothing is sent when networkRequester is null; the same check guards every network
        // action in this class.
        @Override
        public void onLikeCountClicked(int contentId) {
            if (networkRequester != null) {
                showDefaultProgress();
                networkRequester.submitLike(contentId, networkCallback);
            }
        }

        // Toggles the favorite flag by XOR with 1, so a collection value of 1 is sent as 0 and 0
        // as 1.
        @Override
        public void onItemUpdated(Article article) {
            if (networkRequester != null) {
                showDefaultProgress();
                networkRequester.submitFavorite(article.id, article.collection ^ 1, networkCallback);
            }
        }

        @Override
        public void onDeleteContent(Article article) {
            // Confirm delete
            confirmDelete(article);
        }

        // Opens the bubble detail screen with the bubble's time range, sport type and parameter
        // and the tagged user's id.
        @Override
        public void onLinkClicked(Article.BubbleInfo bubbleInfo, int tagUserId) {
            Bundle bundle = new Bundle();
            bundle.putInt("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_BUBBLE_DETAIL_NAV_FROM", 1);
            bundle.putLong("starttime", bubbleInfo.startTime);
            bundle.putLong("endtime", bubbleInfo.endTime);
            bundle.putInt("sporttype", bubbleInfo.actType);
            bundle.putInt("userid", tagUserId);
            bundle.putInt("params", bubbleInfo.bubbleParam);
            openActivityWithBundle(TimeLineBubbleDetailActivity.class, bundle);
        }

        @Override
        public void onMediaClicked(Article.TrailInfo trail, int userId) {
            Bundle bundle = new Bundle();
            bundle.putInt("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_TRACK_RECORD_GPS_ID", trail.gpsId);
            bundle.putInt("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_TRACK_RECORD_USER_ID", userId);
            bundle.putLong("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_DAYTIME", trail.startTime);
            bundle.putLong("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_MAP_DETAIL_ENDTIME", trail.endTime);
            bundle.putInt("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_TRAIL_TYPE", trail.trailType);
            bundle.putInt("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_MAP_DETAIL_NAV_FROM", 1);
            // The location record is handed over through the shared ImageCache singleton rather
            // than the bundle, so it has to be set before the activity is opened.
            ImageCache.getInstance().sportRecord = ClingCommonUtil.toLocationRecord(trail);
            openActivityWithBundle(TrailRecordPagerActivity.class, bundle);
        }

        // The like list travels the same way, through ImageCache, before TipLikeUsersActivity
        // starts.
        @Override
        public void onImagesLoaded(ArrayList likes) {
            ImageCache.getInstance().items = likes;
            openActivity(TipLikeUsersActivity.class);
        }

        @Override
        public void onItemShared(Article article) {
            // Sharing happens only when activityResultHandler is set; the link is built from the
            // article id.
            if (activityResultHandler != null) {
                String url = String.format(articleDetailUrlFormat, article.id);
                ActivityResultHandler.share(ClingContentCacheActivity.this, url, null);
                ActivityResultHandler.closeShare(ClingContentCacheActivity.this);
            }
        }

        @Override
        public void onUserClicked(int userId) {
            // Follow requests go out only for positive user ids.
            if (networkRequester != null && userId > 0) {
                showDefaultProgress();
                networkRequester.followUser(userId, networkCallback);
            }
        }

        @Override
        public void onPageSelected(int uid) {
            if (isUserBlocked(uid))
                return;

            Bundle bundle = new Bundle();
            bundle.putInt("userid", uid);
            openActivityWithBundle(UserHomepageNewV2Activity.class,
                    bundle);
        }

        @Override
        public void onContentClicked(SocialContentView socialContentView) {
            // Drop the view from the selection.
            deselectView(socialContentView);
        }

        @Override
        public void onPositionChanged(int pos) {
            onPageSelected(pos);
        }

        // Every toggle first dismisses all shown tips, so selecting a view leaves the selection
        // holding just that one view; deselecting drops it from the list.
        @Override
        public void onViewToggled(SocialContentView selectedView, boolean selected) {
            // Close any expanded views first.
            clearSelection();
            try {
                if (selectedView != null) {
                    if (selected) {
                        if (selectedViews == null) {
                            selectedViews = new ArrayList<SocialContentView>();
                        }
                        if (!selectedViews.contains(selectedView)) {
                            selectedViews.add(selectedView);
                        }
                    } else {
                        deselectView(selectedView);
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Removes the view from the selection without dismissing its tip; a null list or an absent
     * view changes nothing.
     */
    private void deselectView(SocialContentView socialContentView) {
        if (selectedViews != null) {
            if (selectedViews.contains(socialContentView)) {
                selectedViews.remove(socialContentView);
            }
        }
    }

    /**
     * Dismisses the tip of every selected view, then empties the list so the next list tap opens
     * an item again.
     */
    private void clearSelection() {
        if ((selectedViews != null) && (selectedViews.size() > 0)) {
            for (Object object : selectedViews) {
                SocialContentView v = (SocialContentView) object;
                v.dismissTip(true);
            }
            // Remove dismissed selections from the list.
            selectedViews.clear();
        }
    }

    private boolean isUserBlocked(int uid) {
        return false;
    }

    /**
     * Returns a one-entry map with contentList under "articlelist", or null only when contentList
     * is null.
     */
    protected Map buildArticleListMap() {
        // Build the new Map entry.
        Map remap = null;
        if (contentList != null) {
            remap = new HashMap();
            remap.put("articlelist", contentList);
        }
        return remap;
    }

    /**
     * Linear search by id that returns the first article in contents whose id equals the given
     * one's, or null; the given article must not be null.
     */
    protected Article findContentById(Article clingContentInfo, ArrayList contents) {
        if (contents != null) {
            for (Object object : contents) {
                Article clingContentInfo2 = (Article) object;
                if (clingContentInfo2.id == clingContentInfo.id) {
                    return clingContentInfo2;
                }
            }
        }
        return null;
    }

    /**
     * Each raw map under data[contentsKey] becomes an Article that is merged into contentList
     * through putContent, so a repeated id replaces the older entry in place and a new one is
     * appended; contentList is not cleared first. The raw list of maps is returned, not the
     * Articles, and null when any level is missing.
     */
    protected ArrayList parseContentList(Map map) {
        ArrayList contents = null;
        if (map != null) {
            Map data = (Map) map.get("data");
            if (data != null) {
                contents = (ArrayList) data.get(contentsKey);
                if (contents != null) {
                    for (Object object : contents) {
                        Map contentMap = (Map) object;
                        Article clingContentInfo = new Article(contentMap);
                        putContent(clingContentInfo, contentList);
                    }
                }
            }
        }
        return contents;
    }

    /**
     * Returns null only for a null input; otherwise the result wraps the whole merged contentList,
     * not just the articles from this map.
     */
    protected Map loadContentsMap(Map map) {
        Map contents = null;
        // Load from map.
        if (map != null) {
            parseContentList(map);
            contents = buildArticleListMap();
        }
        return contents;
    }

    /**
     * Builds a two-row list: a map with the current profile under "UserProfile", then the given
     * map, which is added even when null.
     */
    protected ArrayList buildProfileAndContentList(Map map) {
        // Obtain the current user profile.
        UserProfile userProfile = DeviceState.getInstance().getSharedHelper();
        Map profileMap = new HashMap();
        profileMap.put("UserProfile", userProfile);
        // Merge the profile map and article map.
        ArrayList rowData = new ArrayList();
        rowData.add(profileMap);
        rowData.add(map);
        return rowData;
    }

    /**
     * Appends the same two rows as buildProfileAndContentList to an existing list; a null list is
     * left alone.
     */
    protected void appendProfileAndContents(ArrayList wrapperList, Map map) {
        if (wrapperList != null) {
            // Obtain the current user profile.
            UserProfile userProfile = DeviceState.getInstance().getSharedHelper();
            Map profileMap = new HashMap();
            profileMap.put("UserProfile", userProfile);
            // Merge the profile map and article map.
            wrapperList.add(profileMap);
            wrapperList.add(map);
        }
    }

    protected void requestContentDetail(int contentId) {
        if (networkRequester != null) {
            networkRequester.requestContentDetails(contentId, 0,
                    2, networkCallback);
        }
    }

    /**
     * The id is kept in pendingContentId so the comment-submit response can re-fetch that
     * content's details.
     */
    protected void showCommentDialog(final int contentId) {
        pendingContentId = contentId;

        mEditInputServer = new EditText(this);

        mEditInputServer.setBackground(null);
        mEditInputServer.setFocusable(true);
        mEditInputServer.setImeOptions(EditorInfo.IME_ACTION_SEND);
        showSoftKeyboard(mEditInputServer);

        mAdlgAlert = createAlertDialog(this, 2,
                getString(R.string.Social_tips_server_try), null);
        mAdlgAlert.setIcon(R.drawable.img_cling_common_popup);
        mAdlgAlert.setView(mEditInputServer);
        // The positive button reads the text at click time; submitComment then drops an empty
        // comment.
        mAdlgAlert.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.Social_alertdailog_comment),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String comment = mEditInputServer.getText().toString();
                        submitComment(contentId, comment);
                    }
                });

        mAdlgAlert.show();
    }

    protected void onContentCommentClick(int uId) {

    }

    protected Map getCachedMap(String tag) {
        // Return last 30 days cache by default.
        return getCachedMapWithExpiry(tag, cacheDays * 86400);
    }

    /**
     * A diff of zero or less skips the age check and returns whatever is stored. With diff
     * 2,592,000, a map saved 31 days ago (2,678,400 s) yields null, but the stored entry is not
     * removed.
     */
    protected Map getCachedMapWithExpiry(String tag, long diff) {
        Map savedMap = ClingSharedPreferenceUtil.getInstance().loadContentMap(tag);
        if (diff > 0) {
            // Entries without a save time never expire; older ones than diff seconds are dropped.
            if (savedMap != null) {
                int lastSavedTime = DisplayUtils.getInt(savedMap, "backtime");
                if (lastSavedTime <= 0) {
                    return savedMap;
                }
                long bNow = DateUtils.getNowSeconds();
                long lastSaved = lastSavedTime;
                if ((bNow - lastSaved) <= diff) {
                    LogUtil.logInfo(logTag, "last saved timestamp: %s", DateUtils.formatSeconds(lastSaved, new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.US)));
                    return savedMap;
                }
            }
            return null;
        }
        return savedMap;
    }

    /**
     * Both pull indicators are stopped before the base class shows the error, and only when a list
     * view exists.
     */
    @Override
    protected void showErrorMessage(Object data) {
        if (listView != null) {
            stopLoadMore();
            stopRefresh();
        }
        super.showErrorMessage(data);
    }

    /**
     * Unlike parseContentList, a cache hit clears contentList and refills it in cache order
     * without de-duplication, while a miss or an expired entry leaves contentList untouched.
     * Either way a non-null map with "articlelist" is returned.
     */
    protected Map loadArticleList(String tag) {
        Map map = getCachedMap(tag);
        if (map != null && map.get("data") != null) {
            Object data = ((Map) map.get("data")).get(contentsKey);
            if (data != null) {
                ArrayList articles = (ArrayList) data;
                contentList.clear();
                for (Object object : articles) {
                    Map articleMap = (Map) object;
                    Article article = new Article(articleMap);
                    contentList.add(article);
                }
            }
        }

        // Build the new Map entry.
        Map remap = new HashMap();
        remap.put("articlelist", contentList);

        return remap;
    }

    /**
     * Because loadArticleList never returns null, the result always has two rows: the profile map
     * and the article map.
     */
    protected ArrayList buildListWithProfile(String tag) {
        // Obtain the current user profile.
        UserProfile userProfile = DeviceState.getInstance().getSharedHelper();
        Map profileMap = new HashMap();
        profileMap.put("UserProfile", userProfile);

        // Load article list.
        Map remap = loadArticleList(tag);

        // Merge the profile map and article map.
        ArrayList rowData = new ArrayList();
        rowData.add(profileMap);
        if (remap != null) {
            rowData.add(remap);
        }

        return rowData;
    }

    /**
     * Appends the same two rows to rowList; the cache is read only when rowList is non-null.
     */
    protected void appendListWithProfile(ArrayList rowList, String tag) {
        if (rowList != null) {
            // Obtain the current user profile.
            UserProfile userProfile = DeviceState.getInstance().getSharedHelper();
            Map profileMap = new HashMap();
            profileMap.put("UserProfile", userProfile);

            // Load article list.
            Map remap = loadArticleList(tag);

            // Merge the profile map and article map.
            rowList.add(profileMap);
            if (remap != null) {
                rowList.add(remap);
            }
        }
    }

    protected void onFollowAdded() {

    }

    /**
     * Content id of the last comment dialog; -1 until one is opened.
     */
    private int pendingContentId = -1;
    private ResponseListener networkCallback = new ResponseListener() {
        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse result) {
            return false;
        }

        // Both pull indicators are stopped for every response, then the URL prefix picks the
        // branch. Progress is dismissed only in the get, delete and follow branches, and every
        // response returns true.
        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            stopRefresh();
            stopLoadMore();

            // Praise or collection changed: reload that content.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "social/content/praise?") || request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "social/content/collection?")) {
                // The response's data.id names the changed content, whose details are then
                // requested again.
                Map dataMap = (Map) map.get("data");
                if (dataMap != null) {
                    int id = DisplayUtils.getInt(dataMap, "id");
                    requestContentDetail(id);
                }
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "social/content/submit?")) {
                // Refresh current pending comment.
                requestContentDetail(pendingContentId);
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "social/content/get?")) {
                dismissProgressAsync();
                onContentLoaded(map);
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "social/content/delete?")) {
                dismissProgressAsync();
                showToast(getString(R.string.servermsg_sys_operate_success));
                // onContentDeleted runs only for a positive id taken from the response.
                Map dataMap = (Map) map.get("data");
                if (dataMap != null) {
                    int refid = DisplayUtils.getInt(dataMap, "id");
                    if (refid > 0) {
                        // Update all tip lists.
                        onContentDeleted(refid);
                    }
                }

            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "follow/add?")) {
                dismissProgressAsync();
                onFollowAdded();
            }
            return true;
        }

        // A failure clears the progress and goes through showErrorMessage, which also stops the
        // pull indicators.
        @Override
        public void onNetworkFailed(ServerRequest request, Object data) {
            dismissProgressAsync();
            showErrorMessage(data);
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object url) {
            LogUtil.logInfo(logTag, "onFileDownloadResponse(), url: %s", request);
            ImageLoader.isCacheableAvatar(request.url);
        }

        @Override
        public void onResponse(ServerRequest request, String result) {

        }
    };

    protected void onContentLoaded(Map map) {

    }

    protected void onContentDeleted(int refid) {

    }

    protected void clearCachedValue(String tag) {
        ClingSharedPreferenceUtil.getInstance().removeContentMap(tag);
    }

    /**
     * Removes only the first article with the given id. The break right after removal is required,
     * because advancing the iterator after a direct list removal would throw
     * ConcurrentModificationException.
     */
    protected void removeContentById(ArrayList array, int refid) {
        if (array != null && array.size() > 0) {
            for (Iterator iterator = array.iterator(); iterator.hasNext(); ) {
                Article info = (Article) iterator.next();
                if (info.id == refid) {
                    array.remove(info);
                    break;
                }
            }
        }
    }

    /**
     * Stores the map under the tag; getCachedMapWithExpiry reads it back and clearCachedValue
     * removes it.
     */
    protected void saveCache(String tag, Map map) {
        ClingSharedPreferenceUtil.getInstance().saveContentMap(tag, map);
    }

    protected void saveCacheEntry(String tag, Map map) {
        saveCache(tag, map);
    }

    /**
     * The dialog appears only when networkRequester exists. Confirming sends deleteTip with the
     * author's user id and the article id, and the delete response then calls onContentDeleted.
     */
    protected void confirmDelete(final Article ji) {
        if (networkRequester != null) {
            AlertDialog ad = createAlertDialog(this, 2,
                    getResources().getString(R.string.socialdetail_ask_whether_to_delete_tip),
                    getResources().getString(R.string.socialdetail_ask_whether_to_delete_tip_content));
            ad.setButton(DialogInterface.BUTTON_POSITIVE,
                    getResources().getString(R.string.socialdetail_ask_delete_yes),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    if (networkRequester != null) {
                                        showDefaultProgress();
                                        networkRequester.deleteTip(ji.userId, ji.id, networkCallback);
                                    }
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;

                                default:
                                    break;
                            }
                        }
                    });
            ad.show();
        }
    }

    /**
     * A null or empty comment is dropped without a request; the content id goes in as the third
     * argument of uploadTrailSimple.
     */
    protected void submitComment(int contentId, String comment) {
        if (networkRequester != null) {
            if (comment != null && comment.length() > 0) {
                showDefaultProgress();
                networkRequester.uploadTrailSimple(-1, -1, contentId, comment, networkCallback);
            }
        }
    }

    /**
     * The article is built from the response's "data" map through ArticleResponse and merged into
     * array by id.
     */
    protected void addContentFromResponse(Map map1, ArrayList array) {
        // Response handling, for content
        if (map1 != null) {
            Map dataMap = (Map) map1.get("data");
            if (dataMap != null) {
                ArticleResponse resp = new ArticleResponse(dataMap);
                Article info = resp.buildArticle();
                putContent(info, array);
            }
        }
    }

    /**
     * Keeps list order when an article is replaced. With ids [1, 2, 3] and an incoming id 2, index
     * 1 is found, the old entry removed and the new one inserted at 1, giving [1, 2', 3]; an
     * unknown id such as 4 is appended.
     */
    protected void putContent(Article clingContentInfo, ArrayList array) {
        Article fo = findContentById(clingContentInfo, array);
        if (fo != null) {
            int existingIndex = array.indexOf(fo);
            array.remove(fo);
            array.add(existingIndex, clingContentInfo);
        } else {
            array.add(clingContentInfo);
        }
    }

    /**
     * Results reach ActivityResultHandler after the base class has handled them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ActivityResultHandler.handleResult(requestCode, resultCode, data);
    }

    /**
     * The item click listener is attached only if the base onCreate has already set listView; the
     * activity also registers itself with ActivityResultHandler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(logTag);

        isContentMode = true;
        needsNetwork = true;

        if (listView != null)
            listView.setOnItemClickListener(contentItemClickListener);

        ActivityResultHandler.register(this);
    }


}
