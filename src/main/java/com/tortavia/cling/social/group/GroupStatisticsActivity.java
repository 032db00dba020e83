/*
 * Shows statistics for one social group in two switchable parts. The main part holds the group's
 * brief, its device and age breakdowns and a paged list of recently synced members. The rank part
 * holds the user's own row and a paged member ranking for the chosen sport type and time range.
 * setPage is the single redraw entry: it toggles part visibility, rebinds the shared listView to
 * the visible part's list, draws local data first (the group table for the main part, the per-user
 * cache for the rank part) and then asks the server where that part needs it. Every reply comes
 * back through mResponseListener, which tells endpoints apart by URL prefix, parses into the
 * activity's lists and pushes view updates to the UI thread. Paging state lives in
 * mnGroupSyncMemberPageIndex and the mnGroupRankPageIndex grid, where an index of 1 or less means
 * the next reply replaces the list instead of extending it.
 */
package com.tortavia.cling.social.group;

import app.adapter.RankAdapter;

import app.model.ArticleBundle;
import app.model.GroupInfo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.FileConstants;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingDeviceUserPercentView;
import com.tortavia.cling.baseview.GroupStepSleepCalStatView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.social.tip.SocialTipListActivity;
import com.tortavia.cling.social.userhome.UserHomepageNewV2Activity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import app.social.SocialGroupTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

import app.model2.MemberProfile;
import app.model2.GroupUserRank;

import app.net.ResponseListener;
import app.net.ServerRequest;

/**
 * Extends ClingFinalBaseActivity, whose listView, navBar, networkRequester, networkService,
 * animDuration and helpers such as saveCache, getCachedMap, loadImageCached and finishListLoading
 * are used here without being declared in this class.
 */
public class GroupStatisticsActivity extends ClingFinalBaseActivity {

    /**
     * Boolean intent extra. When it is true, the rank part was opened directly, so back from the
     * rank part leaves the activity instead of returning to the main part (see handleBackKey).
     */
    public static final String STRING_IS_FROM_HEALTHCLUBBRIEFACTIVITY_TO_RANKPART_DIRECTLY = "Is_From_HealthClubBriefActivity_TO_RANKPART_Directly";

    private static final String LOG_TAG = "GroupStatisticsActivity";
    private boolean mbFromBriefToRankDirectly = false;
    /**
     * Prefix of the main-part cache key. onResponse appends the user id and group id, so user 12
     * and group 34 give GroupStatisticsActivityMAIN_12_34.
     */
    private static final String CACHE_KEY_MAIN = GroupStatisticsActivity.class
            .getSimpleName()
            + "MAIN";
    /**
     * Key passed to ClingSharedPreferenceUtil.saveRecentAvatars when saveRecentAvatars stores the
     * set of recent member avatars.
     */
    public static final String TAG_MAIN_SYNC = GroupStatisticsActivity.class
            .getSimpleName()
            + "MAIN_SYNC";
    /**
     * Prefix of the rank cache key. The full key also carries the sport and time types: user 12,
     * group 34, sport 1 and time 0 give GroupStatisticsActivityRANK_12_34_1_0, so each of the 16
     * sport and time pairs caches its own first page.
     */
    private static final String CACHE_KEY_RANK = GroupStatisticsActivity.class
            .getSimpleName()
            + "RANK";
    /**
     * Values for mnPartType. setPage and setPartVisibility switch on them, and any other value
     * draws neither part.
     */
    public static final int INT_PART_TYPE_INDEX_MAIN_PART = 0;
    public static final int INT_PART_TYPE_INDEX_RANK_PART = 1;

    /**
     * Which part is shown. onCreate reads it from the intent, mRankEntryClickListener sets it to
     * the rank part and handleBackKey sets it back to the main part.
     */
    private int mnPartType = 0;
    /**
     * handleBackKey sets this when leaving the rank part. setMainPart then re-fetches the group
     * activity once and clears the flag.
     */
    private boolean mbRefreshMainOnReturn = false;

    private ScrollView mMainPart = null;
    private RelativeLayout mExtraLayout = null;

    /**
     * Sport type from 0 to 3: the sport tab listener maps step to 0, distance to 1, sleep to 2 and
     * calorie to 3. It indexes the first dimension of mnGroupRankPageIndex, so it must stay within
     * 0..3.
     */
    private int mnSportType = 1;
    /**
     * Time type from 0 to 3 (day, week, month, year, as set by the time tab listener). It is the
     * second index into mnGroupRankPageIndex, so it has the same range rule.
     */
    private int mnTimeType = 0;

    // ////////////////////////////////////////////////////////////////////
    //
    // views
    //
    // ////////////////////////////////////////////////////////////////////
    // group brief views
    private RelativeLayout mSyncMembersHeaderLayout = null;
    private RelativeLayout mDevicesHeaderLayout = null;
    private TableLayout mDevicesTable = null;
    private RelativeLayout mBriefHeaderLayout = null;
    private RelativeLayout mBriefContentLayout = null;

    private TextView mStepTabText = null;
    private TextView mDistanceTabText = null;
    private TextView mSleepTabText = null;
    private TextView mCalorieTabText = null;
    /**
     * Holds the four sport tab views in the order step, distance, sleep, calorie. The sport tab
     * listener greys every entry before it highlights the clicked tab.
     */
    private ArrayList mSportTabTexts = new ArrayList();

    private TextView mFirstLabelText = null;
    private TextView mFirstValueText = null;
    private TextView mSecondLabelText = null;
    private TextView mSecondValueText = null;
    private RelativeLayout mRankEntryLayout = null;
    private TextView mRankValueText = null;
    private RecyclingImageView mGroupAvatarImg = null;
    /**
     * Holds the four time tab views in order, for the color reset in setTimeTabColors.
     */
    private ArrayList mTimeTabTexts = new ArrayList();
    private TextView mDayTabText = null;
    private TextView mWeekTabText = null;
    private TextView mMonthTabText = null;
    private TextView mYearTabText = null;

    /**
     * The field stays -1 only when the intent has no extras. With extras but no id key,
     * Bundle.getInt yields 0.
     */
    private int mnGroupID = -1;// group id in NAV INTENT

    // //////////////////////////////////////////////////////////////////////////////////

    private int mnGroupSyncMemberPageIndex = 1;
    /**
     * Page sizes sent with the sync member and rank requests. onLoadMore decides whether more
     * exist by comparing loaded counts with the server totals, not with these sizes.
     */
    private int mnGroupSyncMemberPageSize = 15;
    /**
     * Next rank page for each [sport type][time type] pair; onCreate sets all 16 cells to 1. A
     * cell of 1 or less marks a first-page load: loadRankFromMap then clears marrRankList and
     * onResponse caches the reply.
     */
    private int[][] mnGroupRankPageIndex = new int[4][4];

    private int mnGroupRankPageSize = 50;

    /**
     * Group brief drawn by setMainContent, filled either from SocialGroupTable by
     * loadLocalMainContent or from a group/activity reply. While it is null, setMainContent draws
     * nothing.
     */
    private GroupInfo mMainPartBrief = null;

    /**
     * Holds GroupInfo.SyncUser objects, appended page by page and cleared when the sync page index
     * is 1 or less.
     */
    private ArrayList marrSyncMembersList = new ArrayList();// group sync members data source
    /**
     * One map per sync user, built by buildSyncMemberMaps. It is cleared and refilled in place
     * because SyncMemberAdapter keeps a reference to this same list.
     */
    private List marrMapSyncMembersList = new ArrayList();
    private SyncMemberAdapter mSyncMemberAdapter = null;
    /**
     * Up to three distinct avatars of other members, rebuilt by saveRecentAvatars from each sync
     * page.
     */
    private Set mRecentAvatars = new HashSet();

    private String[] mSyncMemberKeys = { "strItemAvatar", "strItemName", "lItemSyncTime" };// sync members
                                                                            // key string
                                                                            // name
    private int[] mSyncMemberViewIds = { R.id.group_statistics_act_item_avatar,
            R.id.group_statistics_act_item_name,
            R.id.group_statistics_act_item_sync_time };// sync members key string
                                                       // references

    private String[] mRankKeys = { "nItemRank", "strItemAvatar", "strItemNickname",
             };

    /**
     * Passed to RankAdapter together with mRankKeys. Both arrays hold three entries kept in
     * matching order.
     */
    private int[] mRankViewIds = { R.id.health_club_rank_index_text,
            R.id.health_club_rank_avatar_layout,
            R.id.health_club_rank_nickname_text,
             };

    /**
     * Server totalcount for sync members. onLoadMore fetches another page only while
     * marrSyncMembersList is shorter than this count.
     */
    private int mnSyncTotalCount = 0;

    private GroupStepSleepCalStatView mStepSleepCalView = null;

    // /////////////////////////////////////////////////////////////////////////////////////

    private ArrayList marrRankList = new ArrayList();// rank data source
    private List marrMapRankList = new ArrayList();// rank list item
    private RankAdapter mRankAdapter = null;
    /**
     * Starts as an empty GroupUserRank, so setMyRank can run before any rank data is loaded.
     * loadRankFromMap replaces it from the self entry of every parsed reply.
     */
    private GroupUserRank mGURMMySelf = new GroupUserRank();
    /**
     * Server totalcount for the current ranking. onLoadMore compares it with the size of
     * marrRankList.
     */
    private int mnRankTotalCount = 0;


    /**
     * Toggles the section under a header. The scale keeps the width full and grows the height from
     * 0 to full with the pivot on the top edge, so the section unfolds downward over 200 ms on a
     * decelerating curve. Collapsing is instant. Each case first hides that header's count text
     * and swaps the arrow icon to match the new state.
     */
    private View.OnClickListener mHeaderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View btn) {
            Animation animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(200L);
            animation.setInterpolator(new DecelerateInterpolator());

            switch (btn.getId()) {
                case R.id.group_statistics_act_main_part_members_header_layout: {
                    ((TextView) findViewById(R.id.sync_members_num_text))
                            .setVisibility(View.GONE);
                    ImageView arrowImg = (ImageView) findViewById(R.id.sync_members_header_arrow_img);

                    // The id comparison lets the toggle act only while the field holds the layout
                    // with that id. isShown also requires every ancestor to be visible, so a
                    // section under a hidden parent counts as collapsed and is made visible.
                    if (mBriefContentLayout.getId() == R.id.group_statistics_act_main_part_members_sync_layout) {
                        if (mBriefContentLayout.isShown()) {
                            mBriefContentLayout.setVisibility(View.GONE);
                            arrowImg.setImageResource(R.drawable.user_home_page_item_arrow);
                        } else {
                            mBriefContentLayout.setAnimation(animation);
                            animation.startNow();
                            mBriefContentLayout.setVisibility(View.VISIBLE);
                            arrowImg.setImageResource(R.drawable.user_home_page_item_arrow_expand);
                        }
                    }
                    break;
                }
                case R.id.group_statistics_act_main_part_devices_header_layout: {
                    ((TextView) findViewById(R.id.group_device_num_text))
                            .setVisibility(View.GONE);
                    ImageView arrowImg = (ImageView) findViewById(R.id.group_device_header_arrow_img);
                    if (mDevicesTable.getId() == R.id.group_statistics_act_device_first_screen_tablelayout) {
                        if (mDevicesTable.isShown()) {
                            mDevicesTable.setVisibility(View.GONE);
                            arrowImg.setImageResource(R.drawable.user_home_page_item_arrow);
                        } else {
                            mDevicesTable.setAnimation(animation);
                            animation.startNow();
                            mDevicesTable.setVisibility(View.VISIBLE);
                            arrowImg.setImageResource(R.drawable.user_home_page_item_arrow_expand);
                        }
                    }
                    break;
                }
                case R.id.group_statistics_act_main_part_rank_header_layout: {
                    ((TextView) findViewById(R.id.group_rank_num_text))
                            .setVisibility(View.GONE);
                    ImageView arrowImg = (ImageView) findViewById(R.id.group_rank_header_arrow_img);
                    // listView is shared with the rank part, so this case toggles the list only
                    // while listView is bound to the main part's list.
                    if (listView.getId() == R.id.pull_refresh_list) {
                        if (listView.isShown()) {
                            listView.setVisibility(View.GONE);
                            arrowImg.setImageResource(R.drawable.user_home_page_item_arrow);
                        } else {
                            listView.setAnimation(animation);
                            animation.startNow();
                            listView.setVisibility(View.VISIBLE);
                            arrowImg.setImageResource(R.drawable.user_home_page_item_arrow_expand);
                        }
                    }
                    break;
                }

                default:
                    break;
            }

        }
    };
    /**
     * Selects a sport type and redraws through setPage. In the main part this switches the visible
     * sections and statistics; in the rank part it reloads the ranking for the new type. A click
     * on a view that is none of the four tabs leaves mnSportType as it was but still greys every
     * tab.
     */
    private View.OnClickListener mSportTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            for (Object obj : mSportTabTexts) {

                TextView textView = (TextView) obj;
                // All four tabs turn gray first, so only the clicked tab ends up with the green
                // color.
                textView.setTextColor(getResources().getColor(
                        R.color.cling_gray_dark));
            }

            if (v.equals(mStepTabText)) {

                mnSportType = 0;
                mStepTabText.setTextColor(getResources().getColor(
                        R.color.cling_text_color_green_dark));

            } else if (v.equals(mSleepTabText)) {
                mnSportType = 2;
                mSleepTabText.setTextColor(getResources().getColor(
                        R.color.cling_text_color_green_dark));

            } else if (v.equals(mDistanceTabText)) {
                mnSportType = 1;
                mDistanceTabText.setTextColor(getResources().getColor(
                        R.color.cling_text_color_green_dark));

            } else if (v.equals(mCalorieTabText)) {
                mnSportType = 3;
                mCalorieTabText.setTextColor(getResources().getColor(
                        R.color.cling_text_color_green_dark));

            }

            setPage();
        }
    };

    /**
     * Opens SocialTipListActivity with view type 2, the group id and the group title. It reads
     * mMainPartBrief.title, so mMainPartBrief must be loaded before a click.
     */
    private View.OnClickListener mTipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle b = new Bundle();
            b.putInt(FileConstants.socialTipViewTypeKey, 2);
            b.putInt("social_group_id", mnGroupID);
            b.putString("social_group_title", mMainPartBrief.title);
            openActivityWithBundle(SocialTipListActivity.class, b);
        }

    };

    /**
     * Switches to the rank part. setPage then resets the current sport and time cell to page 1,
     * draws the cached ranking and requests fresh data.
     */
    private View.OnClickListener mRankEntryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            mnPartType = INT_PART_TYPE_INDEX_RANK_PART;
            setPage();
        }
    };

    /**
     * Picks the rank time range and redraws through setPage. In the rank part this resets the new
     * cell to page 1, recolors the time tabs and requests data for the new pair.
     */
    private View.OnClickListener mTimeTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rank time tabs

            if (v.equals(mDayTabText)) {
                mnTimeType = 0;
            } else if (v.equals(mWeekTabText)) {
                mnTimeType = 1;
            } else if (v.equals(mMonthTabText)) {
                mnTimeType = 2;
            } else if (v.equals(mYearTabText)) {
                mnTimeType = 3;
            }

            setPage();
        }

    };

    /**
     * Single callback for every request of this activity, including image downloads started by
     * loadImageCached with it. The map overload tells endpoints apart by URL prefix under
     * ClingNetWorkService.mServerBaseUrl and returns false in every case.
     */
    private ResponseListener mResponseListener = new ResponseListener() {

        @Override
        public void onResponse(ServerRequest request, String responseStr) {
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object response) {
            // Downloaded images go to the base-class createImageView together with the request
            // url.
            createImageView(request.url, response);
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object response) {
            // The error is shown first; handleGroupFailure may then delete the group locally and
            // finish the activity.
            showErrorMessage(response);
            handleGroupFailure(request, response);
        }

        @SuppressWarnings("rawtypes")
        @Override
        public boolean onResponse(ServerRequest request, final HashMap map) {
            // The progress, load-more and refresh indicators stop before the endpoint is checked,
            // so they stop for every reply, including replies that return early below.
            dismissProgressAsync();
            stopLoadMore();
            stopRefresh();

            // View work in each branch is posted with runOnUiThread, which runs it at once when
            // already on the UI thread and queues it otherwise.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/activity")) {
                LogUtil.logInfo(LOG_TAG, "onResponse group/activity map is " + map.toString());

                int userId = DeviceState.getInstance().getUserId();
                String key = CACHE_KEY_MAIN + "_" + userId + "_" + mnGroupID;

                // The whole reply is cached and the sync page is set back to 1. The sync data
                // nested in this reply therefore replaces marrSyncMembersList instead of being
                // appended, because loadSyncInfoFromMap clears the list on page 1 or less.
                saveCache(key, map);
                mnGroupSyncMemberPageIndex = 1;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadMainFromMap(map);
                        setMainContent();

                        // update group table
                        SocialGroupTable groupTable = SocialGroupTable.getInstance();
                        // The parsed brief is written back to SocialGroupTable, which
                        // loadLocalMainContent reads the next time the main part is drawn.
                        groupTable.getGroupById(mMainPartBrief.groupId);
                        groupTable.saveGroupDetail(mMainPartBrief);
                    }
                });

            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/sync")) {
                LogUtil.logInfo(LOG_TAG, "onResponse group/sync map is " + map.toString());

                // A reply without a data map ends here, after the indicators above have stopped.
                Map dataSync = (Map) map.get("data");
                if (dataSync == null)
                    return false;

                // On the first page, finishListLoading runs and pull-to-load is switched on again,
                // undoing the disable that onLoadMore applies once everything has loaded.
                if (mnGroupSyncMemberPageIndex <= 1) {
                    finishListLoading();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setPullLoadEnable(true);
                        }
                    });
                }

                // Parsing happens before the UI runnable is posted. setSyncMembersList then skips
                // the adapter unless listView is the main list.
                loadSyncInfoFromMap(dataSync);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setSyncMembersList(marrSyncMembersList);
                    }
                });
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/rank")) {
                LogUtil.logInfo(LOG_TAG, "onResponse group/rank map is " + map.toString());

                // Only first-page replies are cached, so the cache for a sport and time pair holds
                // page 1, which loadLocalRankContent can show without merging.
                if (mnGroupRankPageIndex[mnSportType][mnTimeType] <= 1) {
                    LogUtil.logInfo(LOG_TAG, "mnGroupRankPageIndex_" + mnSportType + "_"
                            + mnTimeType + "<= 1 is in");

                    finishListLoading();

                    int userId = DeviceState.getInstance().getUserId();
                    String key = CACHE_KEY_RANK + "_" + userId + "_" + mnGroupID + "_"
                            + mnSportType + "_" + mnTimeType;

                    saveCache(key, map);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setPullLoadEnable(true);
                        }
                    });
                }

                // Appends this page (or replaces the list on page 1) and updates mGURMMySelf and
                // mnRankTotalCount before the own-rank row and the list are redrawn.
                loadRankFromMap(map);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setMyRank();
                        setRankList(marrRankList);
                    }
                });
            }
            return false;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request,
                HttpResponse httpResp) {
            return false;
        }
    };

    /**
     * Binds listView to the main part's list at setup. setMainPart and setRankPart later rebind it
     * to whichever list is visible, and onLoadMore and onRefresh act on that binding.
     */
    @Override
    protected void initListView() {
        LogUtil.logInfo(LOG_TAG, "getPullRefreshView is in");
        listView = (XListView) findViewById(R.id.pull_refresh_list);

        if (listView != null) {
            listView.setLastUpdateTag(LOG_TAG);
            listView.setPullLoadEnable(true);
            listView.setXListViewListener(listViewListener);
        }
    }

    /**
     * Fetches the next page only while fewer items are loaded than the server total; otherwise it
     * stops the loading indicator and turns off pull-to-load. With 40 sync members and 15 per
     * page, loads at 15 and 30 items request pages 2 and 3, and at 40 items the list stops
     * offering more.
     */
    @Override
    protected void onLoadMore(boolean forced) {
        LogUtil.logInfo(LOG_TAG, "onLoadMoreItems is in");
        if (networkService == null)
            return;

        // The id shows which part is active: pull_refresh_list is the main part's sync member list
        // and pull_refresh_list_rank is the rank list. Any other id returns without stopping the
        // indicator.
        switch (listView.getId()) {
            case R.id.pull_refresh_list: {
                LogUtil.logInfo(LOG_TAG, "marrSyncMembersList.size() is %d, mnSyncTotalCount is %d",
                        marrSyncMembersList.size(), mnSyncTotalCount);
                if (marrSyncMembersList.size() < mnSyncTotalCount) {
                    loadMoreSyncMembers();
                    return;
                }
                break;
            }
            case R.id.pull_refresh_list_rank: {
                if (marrRankList.size() < mnRankTotalCount) {
                    loadMoreRank();
                    return;
                }
                break;
            }
            default:
                return;
        }

        stopLoadMore();
        listView.setPullLoadEnable(false);
    }

    /**
     * Advances the page for the current sport and time cell: a value of 1 or less becomes 2,
     * otherwise it goes up by one, so 1 gives 2 and 2 gives 3. The cell must be above 1 when the
     * reply arrives so that the reply is appended rather than replacing the list.
     */
    private void loadMoreRank() {
        if (mnGroupRankPageIndex[mnSportType][mnTimeType] <= 1)
            mnGroupRankPageIndex[mnSportType][mnTimeType] = 2;
        else
            mnGroupRankPageIndex[mnSportType][mnTimeType]++;

        requestRank();
    }

    /**
     * Same stepping as loadMoreRank, but for the single sync member page index, which must be
     * above 1 for loadSyncInfoFromMap to append.
     */
    private void loadMoreSyncMembers() {
        if (mnGroupSyncMemberPageIndex <= 1)
            mnGroupSyncMemberPageIndex = 2;
        else
            mnGroupSyncMemberPageIndex++;

        requestSyncMembers();
    }

    /**
     * Sends the current sport type, time type and that cell's page. It shows a progress indicator,
     * which onResponse dismisses.
     */
    private void requestRank() {
        if (networkRequester == null)
            return;

        int userId = DeviceState.getInstance().getUserId();
        showDefaultProgress();
        networkRequester.requestGroupMemberRank(userId, mnGroupID,
                mnSportType, mnTimeType, mnGroupRankPageIndex[mnSportType][mnTimeType],
                mnGroupRankPageSize, mResponseListener);
    }

    /**
     * Unlike requestRank, it shows no progress indicator. The reply goes through the group/sync
     * branch of mResponseListener.
     */
    private void requestSyncMembers() {
        if (networkRequester == null)
            return;

        int userId = DeviceState.getInstance().getUserId();
        LogUtil.logInfo(LOG_TAG, "mnGroupSyncMemberPageIndex is %d, mnGroupSyncMemberPageSize is %d",
                mnGroupSyncMemberPageIndex, mnGroupSyncMemberPageSize);
        networkRequester.requestGroupSyncMember(userId, mnGroupID,
                mnGroupSyncMemberPageIndex, mnGroupSyncMemberPageSize, mResponseListener);
    }

    /**
     * Pull-to-refresh restarts the visible list at page 1, so the reply replaces the loaded items.
     * For ranks, only the current sport and time cell is reset.
     */
    @Override
    protected void onRefresh() {
        if (networkService == null)
            return;

        switch (listView.getId()) {
            case R.id.pull_refresh_list: {
                mnGroupSyncMemberPageIndex = 1;
                requestSyncMembers();
                break;
            }
            case R.id.pull_refresh_list_rank: {
                mnGroupRankPageIndex[mnSportType][mnTimeType] = 1;
                requestRank();
                break;
            }
            default:
                break;
        }

    }

    /**
     * Fetches the group activity once networking is available. setMainPart requests it only when
     * returning from the rank part.
     */
    @Override
    protected void onNetworkReady() {
        LogUtil.logInfo(LOG_TAG, "onNetworkServiceConnected is in");
        requestGroupActivity();
    }

    // activity part methods
    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) this
                .findViewById(R.id.group_statistics_act_nav_bar);
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_group_statistics);
    }

    /**
     * Reads the group id, part, sport and time types and the direct-rank flag from the extras.
     * Bundle.getInt yields 0 for a missing key, so extras without a sport type select type 0
     * rather than the field default of 1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.trace(LOG_TAG);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mnGroupID = bundle
                        .getInt("social_group_id");
                mnPartType = bundle
                        .getInt("social_group_parttype");
                mnSportType = bundle
                        .getInt("social_group_sporttype");
                mnTimeType = bundle
                        .getInt("social_group_timetype");
                mbFromBriefToRankDirectly = bundle
                        .getBoolean(STRING_IS_FROM_HEALTHCLUBBRIEFACTIVITY_TO_RANKPART_DIRECTLY);
            }
        }

        LogUtil.logInfo(LOG_TAG, "mnGroupID is " + mnGroupID);

        // init rank part page index
        for (int i = 0; i < 4; i ++) {
            // Every cell starts at 1, so the first rank reply for any sport and time pair is
            // treated as page 1.
            for (int j = 0; j < 4; j ++) {
                mnGroupRankPageIndex[i][j] = 1;
            }
        }

        animDuration = 150L;

        navBar.setNavRightTextVisible(false);

        // Views must be found before listeners are set and before setPage draws. setViewsClick
        // also dereferences listView, so listView must already be bound at this point.
        initViews();
        setViewsClick();
        setPage();
    }

    /**
     * init local views
     */
    private void initViews() {
        // Looks up the views once by resource id; for example, the step tab is the view with id
        // group_statistics_act_main_part_device_unit_text. mSyncMembersHeaderLayout is bound to
        // the rank header and starts hidden. Tab views are added to their lists in tab order so
        // the color loops cover all four.
        mSyncMembersHeaderLayout = (RelativeLayout) findViewById(R.id.group_statistics_act_main_part_rank_header_layout);
        mSyncMembersHeaderLayout.setVisibility(View.GONE);
        mMainPart = (ScrollView) findViewById(R.id.group_statistics_act_main_part);
        mExtraLayout = (RelativeLayout) findViewById(R.id.group_statistics_act_main_part_extra_layout);

        mDevicesHeaderLayout = (RelativeLayout) findViewById(R.id.group_statistics_act_main_part_devices_header_layout);
        mDevicesTable = (TableLayout) findViewById(R.id.group_statistics_act_device_first_screen_tablelayout);

        mBriefHeaderLayout = (RelativeLayout) findViewById(R.id.group_statistics_act_main_part_members_header_layout);
        mBriefContentLayout = (RelativeLayout) findViewById(R.id.group_statistics_act_main_part_members_sync_layout);

        // sport type tabs
        mStepTabText = (TextView) findViewById(R.id.group_statistics_act_main_part_device_unit_text);
        mSportTabTexts.add(mStepTabText);
        mDistanceTabText = (TextView) findViewById(R.id.group_statistics_act_main_part_rank_tab_group_text);
        mSportTabTexts.add(mDistanceTabText);
        mSleepTabText = (TextView) findViewById(R.id.group_statistics_act_main_part_rank_tab_person_text);
        mSportTabTexts.add(mSleepTabText);
        mCalorieTabText = (TextView) findViewById(R.id.group_statistics_act_main_part_rank_tab_rank_text);
        mSportTabTexts.add(mCalorieTabText);

        mFirstLabelText = (TextView) findViewById(R.id.group_statistics_act_main_part_device_gross_avg_text);
        mFirstValueText = (TextView) findViewById(R.id.group_statistics_act_main_part_device_gross_unit_text);
        mSecondLabelText = (TextView) findViewById(R.id.group_statistics_act_main_part_device_avg_unit_text);
        mSecondValueText = (TextView) findViewById(R.id.group_statistics_act_main_part_device_rank_text);
        mRankEntryLayout = (RelativeLayout) findViewById(R.id.group_statistics_act_main_part_bar_header_layout);
        mRankValueText = (TextView) findViewById(R.id.group_statistics_act_main_part_intro_text);
        mGroupAvatarImg = (RecyclingImageView) findViewById(R.id.group_statistics_act_main_part_intro_img);

        // sleep, steps, cal part
        mStepSleepCalView = (GroupStepSleepCalStatView) findViewById(R.id.group_statistics_act_step_sleep_cal_layout);

        // rank time tabs
        mDayTabText = (TextView) findViewById(R.id.group_statistics_act_main_part_rank_time_tab_day_text);
        mWeekTabText = (TextView) findViewById(R.id.group_statistics_act_main_part_rank_time_tab_week_text);
        mMonthTabText = (TextView) findViewById(R.id.group_statistics_act_main_part_rank_time_tab_month_text);
        mYearTabText = (TextView) findViewById(R.id.group_statistics_act_main_part_rank_time_tab_year_text);
        mTimeTabTexts.add(mDayTabText);
        mTimeTabTexts.add(mWeekTabText);
        mTimeTabTexts.add(mMonthTabText);
        mTimeTabTexts.add(mYearTabText);
    }

    /**
     * init local views click listeners
     */
    private void setViewsClick() {
        // The three header layouts share mHeaderClickListener, which picks its case from the
        // clicked view's id. listView gets mMainPart as its parent scroll view.
        LogUtil.logInfo(LOG_TAG, "setViewsClick is in");

        mSyncMembersHeaderLayout.setOnClickListener(mHeaderClickListener);
        mDevicesHeaderLayout.setOnClickListener(mHeaderClickListener);
        mBriefHeaderLayout.setOnClickListener(mHeaderClickListener);

        listView.setParentScrollView(mMainPart);

        mStepTabText.setOnClickListener(mSportTabClickListener);
        mDistanceTabText.setOnClickListener(mSportTabClickListener);
        mSleepTabText.setOnClickListener(mSportTabClickListener);
        mCalorieTabText.setOnClickListener(mSportTabClickListener);

        mRankEntryLayout.setOnClickListener(mRankEntryClickListener);

        mDayTabText.setOnClickListener(mTimeTabClickListener);
        mWeekTabText.setOnClickListener(mTimeTabClickListener);
        mMonthTabText.setOnClickListener(mTimeTabClickListener);
        mYearTabText.setOnClickListener(mTimeTabClickListener);
    }

    /**
     * loadLocalMainContent: load the cached group brief
     */
    private void loadLocalMainContent() {
        // If the table has no row for the group, mMainPartBrief keeps its earlier value. On the
        // first draw that value is null, so setMainContent draws nothing until the server reply
        // arrives.
        LogUtil.logInfo(LOG_TAG, "LoadLocalMainContent is in");
        ArticleBundle group = SocialGroupTable.getInstance().getGroupById(mnGroupID);
        if (group != null)
            mMainPartBrief = group.article;
    }

    // net work methods
    /**
     * load group brief content
     *
     * @param map
     *            the map
     */
    @SuppressWarnings("rawtypes")
    private void loadMainFromMap(Map map) {

        // Expects the reply to carry a data map with a nested sync map. The brief and the first
        // sync page come from the same reply.
        if (map == null)
            return;

        Map dataMapBrief = (Map) map.get("data");
        mMainPartBrief = new GroupInfo(dataMapBrief);

        loadSyncInfoFromMap((Map) dataMapBrief.get("sync"));
    }

    /**
     * LoadSyncInfoFromMap:load group brief sync content
     *
     * @param syncMap
     *            the syncMap
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void loadSyncInfoFromMap(Map syncMap) {
        // Replaces the member list when the sync page is 1 or less and appends to it otherwise;
        // each entry of the data list becomes a GroupInfo.SyncUser. syncMap and its data list are
        // both dereferenced, so both must be present.
        LogUtil.logInfo(LOG_TAG, "LoadSyncInfoFromMap mapSync is " + syncMap.toString());

        if (mnGroupSyncMemberPageIndex <= 1) {
            if (marrSyncMembersList != null)
                marrSyncMembersList.clear();
        }

        mnSyncTotalCount = DisplayUtils.getInt(syncMap, "totalcount");

        ArrayList syncList = (ArrayList) syncMap.get("data");

        LogUtil.logInfo(LOG_TAG, "arrMapSyncMembers.size is " + syncList.size());

        GroupInfo.SyncUser user;
        for (Object obj : syncList) {

            Map objMap = (Map) obj;
            user = new GroupInfo.SyncUser(objMap);

            if (marrSyncMembersList == null)
                marrSyncMembersList = new ArrayList();

            marrSyncMembersList.add(user);
        }

        LogUtil.logInfo(LOG_TAG, "marrSyncMembersList.size is " + marrSyncMembersList.size());

    }

    // common methods
    /**
     * SetPage:refresh the page layout
     */
    private void setPage() {
        // Single redraw entry, used by onCreate, the tab and rank-entry listeners and
        // handleBackKey. Visibility is set before content, so the right part and list are on
        // screen when data is bound. The rank case sets its title here; the main title is set by
        // setMainContent only once a brief exists.
        LogUtil.logInfo(LOG_TAG, "SetPage is in");
        setPartVisibility();
        switch (mnPartType) {
            case INT_PART_TYPE_INDEX_MAIN_PART: {
                setMainPart();
                break;
            }
            case INT_PART_TYPE_INDEX_RANK_PART: {

                navBar.setNavTitle(R.string.group_statistics_rank);
                setRankPart();
                break;
            }
            default:
                break;
        }
    }

    /**
     * show the main part or the rank part
     */
    private void setPartVisibility() {
        // In the main part, sport type 0 shows the rank type tab layer and hides the step, sleep
        // and calorie view, and types 1 to 3 do the reverse; the extra layout is hidden either
        // way. In the rank part only the two part containers are swapped, so the main part's inner
        // visibility stays as it was.
        RelativeLayout rankPart = (RelativeLayout) findViewById(R.id.group_statistics_act_part_rank);
        RelativeLayout rankTabLayer = (RelativeLayout) findViewById(R.id.group_statistics_act_main_part_rank_type_tab_layer);

        if (mnPartType == INT_PART_TYPE_INDEX_MAIN_PART) {
            mMainPart.setVisibility(View.VISIBLE);
            rankPart.setVisibility(View.GONE);

            switch (mnSportType) {
                case 0:
                {
                    rankTabLayer.setVisibility(View.VISIBLE);
                    mExtraLayout.setVisibility(View.GONE);
                    mStepSleepCalView.setVisibility(View.GONE);
                    break;
                }

                case 1:
                case 2:
                case 3: {
                    rankTabLayer.setVisibility(View.GONE);
                    mExtraLayout.setVisibility(View.GONE);
                    mStepSleepCalView.setVisibility(View.VISIBLE);
                    break;
                }
                default:
                    break;
            }
        } else if (mnPartType == INT_PART_TYPE_INDEX_RANK_PART) {
            rankPart.setVisibility(View.VISIBLE);
            mMainPart.setVisibility(View.GONE);
        }
    }

    /**
     * set main part views and datas
     */
    private void setMainPart() {

        // Rebinds listView to the main list first, since setSyncMembersList and onLoadMore check
        // its id. Local data is drawn before anything else. The server is asked only when coming
        // back from the rank part, and the flag is then cleared so later redraws use local data.
        listView = (XListView) findViewById(R.id.pull_refresh_list);

        if (listView != null) {
            listView.setLastUpdateTag(LOG_TAG);
            listView.setPullLoadEnable(true);
            listView.setXListViewListener(listViewListener);
        }

        loadLocalMainContent();
        setMainContent();
        if (networkRequester != null && mbRefreshMainOnReturn)
            requestGroupActivity();

        mbRefreshMainOnReturn = false;
    }

    /**
     * The reply is handled in the group/activity branch, which refreshes the brief, the first sync
     * page and the stored group row.
     */
    private void requestGroupActivity() {
        if (networkRequester == null)
            return;

        int userId = DeviceState.getInstance().getUserId();
        showDefaultProgress();
        networkRequester.requestGroupTotalInfo(userId, mnGroupID, mResponseListener);
    }

    /**
     * setSportPart runs after setBriefPart and overwrites the shared label and value views for
     * sport types 1 to 3; for type 0 the brief values stay.
     */
    private void setMainContent() {
        if (mMainPartBrief == null)
            return;

        navBar.setNavTitle(R.string.group_statistics_overview);
        setBriefPart();
        setSportPart();
    }

    /**
     * Fills the summary from the brief's index, level and rankIndex, loads the group avatar and
     * shows the member total. It then redraws the sync member list and the device and age tables
     * from current data.
     */
    private void setBriefPart() {
        mFirstLabelText.setText(R.string.group_statistics_timestep_units);
        mFirstValueText.setText(String.valueOf(mMainPartBrief.index));
        mSecondLabelText.setText(2131823936);
        mSecondValueText.setText(ClingCommonUtil.getStringByIndex(mMainPartBrief.level));
        mSecondValueText.setTextColor(getResources().getColor(2131099775));
        mRankValueText.setText(String.valueOf(mMainPartBrief.rankIndex));

        // mResponseListener is passed, so a downloaded image arrives through its
        // onFileDownloadResponse.
        loadImageCached(mGroupAvatarImg, mMainPartBrief.articleAvatar,
                mResponseListener, true, true);
        TextView extraMembersTxt = (TextView) findViewById(R.id.group_statistics_act_main_part_extra_members_text);
        extraMembersTxt.setText(String.valueOf(mMainPartBrief.totalCount));

        setSyncMembersList(marrSyncMembersList);

        setDeviceList();
    }

    /**
     * set the statistics of the chosen sport type
     */
    private void setSportPart() {
        // For each of types 1, 2 and 3, the first value is the group's figure formatted by
        // ClingCommonUtil or TimeFormat and passed through formatSpannableString with 9 and
        // Color.GRAY. The second value is a level text and color derived from the same figure, the
        // rank shows the matching rank field, and mStepSleepCalView shows that type. Type 0 or any
        // other value changes nothing.
        switch (mnSportType) {
            case 1: {
                mFirstLabelText.setText(2131823939);
                SpannableStringBuilder builder = ClingCommonUtil.formatSpannableString(
                        ClingCommonUtil.formatValueString(3, mMainPartBrief.step), 9, Color.GRAY);
                mFirstValueText.setText(builder);
                mSecondLabelText.setText(2131823940);
                mSecondValueText.setText(ClingCommonUtil.getDistanceLevelText(mMainPartBrief.step));
                mSecondValueText.setTextColor(getResources().getColor(
                        ClingCommonUtil.getDistanceLevelColor(mMainPartBrief.step)));
                mRankValueText.setText(String.valueOf(mMainPartBrief.rankStep));
                mStepSleepCalView.showData(mMainPartBrief, 1);
                break;
            }
            case 2: {
                mFirstLabelText.setText(2131823937);
                SpannableStringBuilder builder = ClingCommonUtil.formatSpannableString(
                        TimeFormat.formatHourMinuteShort(mMainPartBrief.sleep), 9, Color.GRAY);
                mFirstValueText.setText(builder);
                mSecondLabelText.setText(2131823938);
                mSecondValueText.setText(ClingCommonUtil.getSleepLevelText(mMainPartBrief.sleep));
                mSecondValueText.setTextColor(getResources().getColor(
                        ClingCommonUtil.getSleepLevelColor(mMainPartBrief.sleep)));
                mRankValueText.setText(String.valueOf(mMainPartBrief.rankSleep));
                mStepSleepCalView.showData(mMainPartBrief, 2);
                break;
            }
            case 3: {
                mFirstLabelText.setText(2131823933);
                SpannableStringBuilder builder = ClingCommonUtil.formatSpannableString(
                        ClingCommonUtil.formatValueString(4, mMainPartBrief.cal), 9, Color.GRAY);
                mFirstValueText.setText(builder);
                mSecondLabelText.setText(2131823934);
                mSecondValueText.setText(ClingCommonUtil.getCalorieLevelText(mMainPartBrief.cal));
                mSecondValueText.setTextColor(getResources().getColor(
                        ClingCommonUtil.getCalorieLevelColor(mMainPartBrief.cal)));
                mRankValueText.setText(String.valueOf(mMainPartBrief.rankCal));
                mStepSleepCalView.showData(mMainPartBrief, 3);
                break;
            }
            default:
                break;
        }
    }

    /**
     * set device first screen list info
     */
    private void setDeviceList() {
        // The tables are emptied first, so repeated calls redraw rather than add duplicate rows.
        // Each device count above zero adds one ClingDeviceUserPercentView with category 0, its
        // device code and that count out of joinCount; zero counts add no row. When device is null
        // no device rows are drawn, but the age tables are still filled.
        mDevicesTable.removeAllViews();

        GroupInfo.DeviceInfo device = mMainPartBrief.device;
        if (device != null) {
            if (mMainPartBrief.device.cling > 0) {
                ClingDeviceUserPercentView view = new ClingDeviceUserPercentView(
                        this, null);
                view.setStatusData(0, 0,
                        mMainPartBrief.joinCount, mMainPartBrief.device.cling);
                mDevicesTable.addView(view);
            }

            if (mMainPartBrief.device.clingBand > 0) {
                ClingDeviceUserPercentView view = new ClingDeviceUserPercentView(
                        this, null);
                view.setStatusData(0, 1,
                        mMainPartBrief.joinCount, mMainPartBrief.device.clingBand);
                mDevicesTable.addView(view);
            }

            if (mMainPartBrief.device.nBand > 0) {
                ClingDeviceUserPercentView view = new ClingDeviceUserPercentView(
                        this, null);
                view.setStatusData(0, 2,
                        mMainPartBrief.joinCount, mMainPartBrief.device.nBand);
                mDevicesTable.addView(view);
            }

            if (mMainPartBrief.device.vBand > 0) {
                ClingDeviceUserPercentView view = new ClingDeviceUserPercentView(
                        this, null);
                view.setStatusData(0, 3,
                        mMainPartBrief.joinCount, mMainPartBrief.device.vBand);
                mDevicesTable.addView(view);
            }

            if (mMainPartBrief.device.rBand > 0) {
                ClingDeviceUserPercentView view = new ClingDeviceUserPercentView(
                        this, null);
                view.setStatusData(0, 4,
                        mMainPartBrief.joinCount, mMainPartBrief.device.rBand);
                mDevicesTable.addView(view);
            }

            if (mMainPartBrief.device.finance > 0) {
                ClingDeviceUserPercentView finance_view = new ClingDeviceUserPercentView(
                        this, null);
                finance_view.setStatusData(0, 5,
                        mMainPartBrief.joinCount, mMainPartBrief.device.finance);
                mDevicesTable.addView(finance_view);
            }

            if (mMainPartBrief.device.trink > 0) {
                ClingDeviceUserPercentView view = new ClingDeviceUserPercentView(
                        this, null);
                view.setStatusData(0, 6,
                        mMainPartBrief.joinCount, mMainPartBrief.device.trink);
                mDevicesTable.addView(view);
            }

            if (mMainPartBrief.device.pace > 0) {
                ClingDeviceUserPercentView view = new ClingDeviceUserPercentView(
                        this, null);
                view.setStatusData(0, 7,
                        mMainPartBrief.joinCount, mMainPartBrief.device.pace);
                mDevicesTable.addView(view);
            }

            if (mMainPartBrief.device.leap > 0) {
                ClingDeviceUserPercentView view = new ClingDeviceUserPercentView(
                        this, null);
                view.setStatusData(0, 8,
                        mMainPartBrief.joinCount, mMainPartBrief.device.leap);
                mDevicesTable.addView(view);
            }

            if (mMainPartBrief.device.aura > 0) {
                ClingDeviceUserPercentView view = new ClingDeviceUserPercentView(
                        this, null);
                view.setStatusData(0, 9,
                        mMainPartBrief.joinCount, mMainPartBrief.device.aura);
                mDevicesTable.addView(view);
            }

            if (mMainPartBrief.device.thermo > 0) {
                ClingDeviceUserPercentView view = new ClingDeviceUserPercentView(
                        this, null);
                view.setStatusData(0, 10,
                        mMainPartBrief.joinCount, mMainPartBrief.device.thermo);
                mDevicesTable.addView(view);
            }

            if (mMainPartBrief.device.hrstrapBand > 0) {
                ClingDeviceUserPercentView view = new ClingDeviceUserPercentView(
                        this, null);
                view.setStatusData(0, 17,
                                   mMainPartBrief.joinCount, mMainPartBrief.device.hrstrapBand);
                mDevicesTable.addView(view);
            }

            if (mMainPartBrief.device.otherBand > 0) {
                ClingDeviceUserPercentView view = new ClingDeviceUserPercentView(
                        this, null);
                view.setStatusData(0, 18,
                                   mMainPartBrief.joinCount, mMainPartBrief.device.otherBand);
                mDevicesTable.addView(view);
            }
        }

        // When boy data exists, the boy table gets five rows with category 1, one per age bucket
        // from age20 to age50, each counted out of boyCount. Unlike device rows, buckets with zero
        // users are still added.
        TableLayout boyLayout = (TableLayout) findViewById(R.id.group_statistics_act_boy_table_layout);
        boyLayout.removeAllViews();
        if (mMainPartBrief.boy != null) {
            // Client
            ClingDeviceUserPercentView boy_view_1 = new ClingDeviceUserPercentView(
                    this, null);
            boy_view_1.setStatusData(1, 0,
                    mMainPartBrief.boyCount, mMainPartBrief.boy.age20);

            boyLayout.addView(boy_view_1);

            // Cling Band
            ClingDeviceUserPercentView boy_view_2 = new ClingDeviceUserPercentView(
                    this, null);
            boy_view_2.setStatusData(1, 1,
                    mMainPartBrief.boyCount, mMainPartBrief.boy.age20To30);
            boyLayout.addView(boy_view_2);

            // N Band
            ClingDeviceUserPercentView boy_view_3 = new ClingDeviceUserPercentView(
                    this, null);
            boy_view_3.setStatusData(1, 2,
                    mMainPartBrief.boyCount, mMainPartBrief.boy.age30To40);
            boyLayout.addView(boy_view_3);

            // V Band
            ClingDeviceUserPercentView boy_view_4 = new ClingDeviceUserPercentView(
                    this, null);
            boy_view_4.setStatusData(1, 3,
                    mMainPartBrief.boyCount, mMainPartBrief.boy.age40To50);
            boyLayout.addView(boy_view_4);

            // R Band
            ClingDeviceUserPercentView boy_view_5 = new ClingDeviceUserPercentView(
                    this, null);
            boy_view_5.setStatusData(1, 4,
                    mMainPartBrief.boyCount, mMainPartBrief.boy.age50);

            boyLayout.addView(boy_view_5);
        }

        // Same five age rows for girls, with category 2 and girlCount as the base.
        TableLayout girlLayout = (TableLayout) findViewById(R.id.group_statistics_act_girl_table_layout);
        girlLayout.removeAllViews();
        if (mMainPartBrief.girl != null) {
            // Client
            ClingDeviceUserPercentView girl_view_1 = new ClingDeviceUserPercentView(
                    this, null);
            girl_view_1.setStatusData(2, 0,
                    mMainPartBrief.girlCount, mMainPartBrief.girl.age20);
            girlLayout.addView(girl_view_1);

            // Cling Band
            ClingDeviceUserPercentView girl_view_2 = new ClingDeviceUserPercentView(
                    this, null);
            girl_view_2.setStatusData(2, 1,
                    mMainPartBrief.girlCount, mMainPartBrief.girl.age20To30);
            girlLayout.addView(girl_view_2);

            // N Band
            ClingDeviceUserPercentView girl_view_3 = new ClingDeviceUserPercentView(
                    this, null);
            girl_view_3.setStatusData(2, 2,
                    mMainPartBrief.girlCount, mMainPartBrief.girl.age30To40);
            girlLayout.addView(girl_view_3);

            // V Band
            ClingDeviceUserPercentView girl_view_4 = new ClingDeviceUserPercentView(
                    this, null);
            girl_view_4.setStatusData(2, 3,
                    mMainPartBrief.girlCount, mMainPartBrief.girl.age40To50);
            girlLayout.addView(girl_view_4);

            // R Band
            ClingDeviceUserPercentView girl_view_5 = new ClingDeviceUserPercentView(
                    this, null);
            girl_view_5.setStatusData(2, 4,
                    mMainPartBrief.girlCount, mMainPartBrief.girl.age50);
            girlLayout.addView(girl_view_5);
        }
    }

    /**
     * Back from a rank part that was opened from the main part returns to the main part and sets
     * mbRefreshMainOnReturn so the brief is fetched again; otherwise the base class handles back.
     * The left nav button is made clickable again in both cases.
     */
    @Override
    protected void handleBackKey() {
        if (mnPartType == INT_PART_TYPE_INDEX_RANK_PART && !mbFromBriefToRankDirectly) {
            mnPartType = INT_PART_TYPE_INDEX_MAIN_PART;
            mbRefreshMainOnReturn = true;
            setPage();
        } else
            super.handleBackKey();

        navBar.setNavLeftClickable(true);
    }

    /**
     * Opens HealthClubGroupDetailsActivity for this group with request code 1. The base-class flag
     * launchingActivity is set and the left page animation runs before startActivityForResult.
     */
    @Override
    protected void onNavText2Clicked() {
        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_KEY_GROUP_DETAIL_GROUP_ID", mnGroupID);
        launchingActivity = true;

        Intent clingIntent = new Intent();
        clingIntent.setClass(GroupStatisticsActivity.this,
                HealthClubGroupDetailsActivity.class);
        clingIntent.putExtras(bundle);
        pageAnimateToLeft();
        startActivityForResult(clingIntent, 1);
    }

    /**
     * init rank part views
     */
    private void setRankPart() {
        // Order matters here. listView is rebound first so that setRankList attaches the adapter
        // to the rank list. The cell is reset to 1 so the cached page replaces marrRankList and
        // the next reply does too. Local data is drawn before the request so the list has content
        // while the request is pending.
        LogUtil.logInfo(LOG_TAG, "SetRankPart is in");
        listView = (XListView) findViewById(R.id.pull_refresh_list_rank);

        if (listView != null) {
            listView.setLastUpdateTag(LOG_TAG);
            listView.setPullLoadEnable(true);
            listView.setXListViewListener(listViewListener);
        }

        mnGroupRankPageIndex[mnSportType][mnTimeType] = 1;

        loadLocalRankContent();
        setTimeTabColors();
        setMyRank();
        setRankList(marrRankList);
        if (networkRequester != null) {
            requestRank();
        }
    }

    /**
     * loadLocalRankContent:load local rank content
     */
    private void loadLocalRankContent() {
        // The key matches the one onResponse writes for first-page rank replies, so a pair viewed
        // before shows its page 1 at once.
        LogUtil.logInfo(LOG_TAG, "loadLocalRankContent is in");
        int userId = DeviceState.getInstance().getUserId();
        String key = CACHE_KEY_RANK + "_" + userId + "_" + mnGroupID + "_" + mnSportType
                + "_" + mnTimeType;

        @SuppressWarnings("rawtypes")
        Map cachedMap = getCachedMap(key);
        if (cachedMap != null)
            loadRankFromMap(cachedMap);
    }

    /**
     * load rank content from the response map
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void loadRankFromMap(Map map) {

        // Requires a data map. self and totalcount are read before the list, so a reply without a
        // data list still updates the own-rank row and the total. Page 1 or less replaces the list
        // and later pages append: with 50 per page, a second page takes marrRankList from 50 to
        // 100 entries.
        if (map == null)
            return;

        Map dataMap = (Map) map.get("data");
        LogUtil.logInfo(LOG_TAG, "mapdata is " + dataMap.toString());

        // Reads the current sport and time cell. setRankPart and onRefresh set it to 1, and
        // loadMoreRank raises it above 1.
        if (mnGroupRankPageIndex[mnSportType][mnTimeType] <= 1) {
            if (marrRankList != null)
                marrRankList.clear();
        }

        mGURMMySelf = new GroupUserRank(DisplayUtils.getMap(dataMap, "self"));

        mnRankTotalCount = DisplayUtils.getInt(dataMap, "totalcount");
        ArrayList dataList = (ArrayList) dataMap.get("data");
        if (dataList == null)
            return;

        GroupUserRank item = null;
        for (Object itemObj : dataList) {
            item = new GroupUserRank((Map) itemObj);
            if (marrRankList == null)
                marrRankList = new ArrayList();

            marrRankList.add(item);
        }
    }

    /**
     * set my own rank line
     */
    private void setMyRank() {
        // Draws the user's own rank row from mGURMMySelf. The param is shown as a plain number for
        // type 0, through formatValueString with 3 for type 1 and with 4 for type 3, and as hours
        // and minutes for type 2, each in its own color.
        LogUtil.logInfo(LOG_TAG, "mGURMMySelf is " + mGURMMySelf.toString());
        RecyclingImageView myAvatarImg = (RecyclingImageView) findViewById(R.id.group_statistics_act_rank_mine_avatar_img);
        TextView myNickNameTxtView = (TextView) findViewById(R.id.group_statistics_act_rank_mine_nickname_text);
        TextView myRankIndexTxtView = (TextView) findViewById(R.id.group_statistics_act_rank_mine_index_text);
        TextView myRankParamTxtView = (TextView) findViewById(R.id.group_statistics_act_rank_mine_param_text);

        loadImageCached(myAvatarImg, mGURMMySelf.avatar, mResponseListener, true, true);

        myNickNameTxtView.setText(mGURMMySelf.nickname);
        myRankIndexTxtView.setText(String.valueOf(mGURMMySelf.rank));

        switch (mnSportType) {

            case 0: {
                myRankParamTxtView.setText(String.valueOf(mGURMMySelf.param));
                myRankParamTxtView.setTextColor(getResources().getColor(R.color.cling_timing_button));
                break;
            }
            case 1: {
                SpannableStringBuilder builder = ClingCommonUtil
                        .formatSpannableString(ClingCommonUtil.formatValueString(3, mGURMMySelf.param), 9,
                                getResources().getColor(R.color.cling_timing_button));

                myRankParamTxtView.setText(builder);
                myRankParamTxtView.setTextColor(getResources().getColor(R.color.cling_timing_button));
                break;
            }
            case 3: {
                SpannableStringBuilder builder = ClingCommonUtil
                        .formatSpannableString(ClingCommonUtil.formatValueString(4, mGURMMySelf.param), 9,
                                getResources().getColor(R.color.cling_suggestion));
                myRankParamTxtView.setText(builder);
                myRankParamTxtView.setTextColor(getResources().getColor(R.color.cling_suggestion));
                break;
            }
            case 2: {
                SpannableStringBuilder builder = ClingCommonUtil
                        .formatSpannableString(TimeFormat.formatHourMinuteShort(mGURMMySelf.param),
                                9, getResources().getColor(R.color.cling_default_activity_txt));

                myRankParamTxtView.setText(builder);
                myRankParamTxtView.setTextColor(getResources().getColor(R.color.cling_default_activity_txt));
                break;
            }
            default:
                break;
        }
    }

    /**
     * set rank time tabs color
     */
    private void setTimeTabColors() {

        // Resets all four time tabs to the normal color, then marks the tab for mnTimeType. A
        // value outside 0..3 leaves every tab normal.
        for (Object obj : mTimeTabTexts) {
            TextView txtView = (TextView) obj;
            txtView.setTextColor(getResources().getColor(
                    R.color.cling_group_statistics_rank_time_tab_normal_color));
        }
        switch (mnTimeType) {
            case 0: {
                mDayTabText.setTextColor(getResources().getColor(
                        R.color.cling_text_color_green_dark));
                break;
            }
            case 1: {
                mWeekTabText.setTextColor(getResources().getColor(
                        R.color.cling_text_color_green_dark));
                break;
            }
            case 2: {
                mMonthTabText.setTextColor(getResources().getColor(
                        R.color.cling_text_color_green_dark));
                break;
            }
            case 3: {
                mYearTabText.setTextColor(getResources().getColor(
                        R.color.cling_text_color_green_dark));
                break;
            }

            default:
                break;
        }
    }

    /**
     * fill the rank list
     */
    private void setRankList(ArrayList list) {
        // The adapter is created on the first non-empty list and attached to the current listView;
        // later calls only notify it, which works because buildRankMaps refills marrMapRankList in
        // place. An empty list with no adapter yet leaves the list view untouched.
        buildRankMaps(list);

        LogUtil.logInfo(LOG_TAG, "marrMapRankList size is " + marrMapRankList.size());

        if (marrMapRankList == null || marrMapRankList.size() <= 0) {
            if (mRankAdapter != null)
                mRankAdapter.notifyDataSetChanged();
            return;
        }

        if (mRankAdapter == null) {
            mRankAdapter = new RankAdapter(this, marrMapRankList, 2131493353, mRankKeys, mRankViewIds);
            listView.setAdapter(mRankAdapter);
        } else {
            mRankAdapter.notifyDataSetChanged();
        }
    }

    /**
     * load main page sync members list content
     */
    private void setSyncMembersList(ArrayList list) {
        // Maps are rebuilt and recent avatars saved on every call, but the adapter is touched only
        // while listView is the main list. While the rank part is shown, sync data is prepared
        // without being drawn.
        buildSyncMemberMaps(list);

        if (listView.getId() != R.id.pull_refresh_list)
            return;

        LogUtil.logInfo(LOG_TAG, "marrMapSyncMembersList size is " + marrMapSyncMembersList.size());

        if (marrMapSyncMembersList == null || marrMapSyncMembersList.size() <= 0) {
            if (mSyncMemberAdapter != null)
                mSyncMemberAdapter.notifyDataSetChanged();
            return;
        }

        if (mSyncMemberAdapter == null) {
            mSyncMemberAdapter = new SyncMemberAdapter(this, marrMapSyncMembersList,
                    R.layout.group_statistics_members_sync_layout, mSyncMemberKeys, mSyncMemberViewIds);
            listView.setAdapter(mSyncMemberAdapter);
        } else {
            mSyncMemberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Every row gets the first entry's param as nItemParamMax, along with the current sport type;
     * params 900, 600 and 300 give 900 on all three rows. Each map carries the three mRankKeys
     * keys plus the user id, the param and these two extra fields.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void buildRankMaps(ArrayList list) {
        marrMapRankList.clear();

        if (list == null || list.size() <= 0)
            return;

        int maxParam = ((GroupUserRank) list.get(0)).param;
        for (int i = 0; i < list.size(); i++) {
            Map item = new HashMap();
            item.put("nItemUserId", ((GroupUserRank) list.get(i)).userId);
            item.put("nItemRank", ((GroupUserRank) list.get(i)).rank);
            item.put("strItemAvatar", ((GroupUserRank) list.get(i)).avatar);
            item.put("nItemParam", ((GroupUserRank) list.get(i)).param);
            item.put("strItemNickname", ((GroupUserRank) list.get(i)).nickname);
            item.put("nItemSportType", mnSportType);
            item.put("nItemParamMax", maxParam);
            marrMapRankList.add(item);
        }
    }

    /**
     * set sync group member content
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void buildSyncMemberMaps(ArrayList listUser) {

        // Builds one map per user with the mSyncMemberKeys keys plus nUserid, which
        // SyncMemberAdapter reads for the row click.
        marrMapSyncMembersList.clear();

        if (listUser == null || listUser.size() <= 0)
            return;

        for (int i = 0; i < listUser.size(); i++) {
            Map item = new HashMap();
            item.put("nUserid", ((GroupInfo.SyncUser) listUser.get(i)).userId);
            item.put("strItemAvatar", ((GroupInfo.SyncUser) listUser.get(i)).avatar);
            item.put("strItemName", ((GroupInfo.SyncUser) listUser.get(i)).nickname);
            item.put("lItemSyncTime", ((GroupInfo.SyncUser) listUser.get(i)).syncTime);
            marrMapSyncMembersList.add(item);
        }

        saveRecentAvatars(listUser);
    }

    /**
     * keep up to three avatars of other recently synced members
     */
    @SuppressWarnings("unchecked")
    private void saveRecentAvatars(ArrayList listUser) {

        // Empty input returns before the clear, so the previous set stays. The set is written to
        // shared preferences only when it holds at least one avatar, so a page where every avatar
        // is skipped leaves the stored set unchanged.
        if (listUser == null || listUser.size() <= 0)
            return;

        mRecentAvatars.clear();

        // Keeps at most three distinct avatars. Nulls, default names and the one equal to the
        // profile's avatar field are skipped. For example, a, a, b, default, c, d gives {a, b, c}.
        // A HashSet keeps no sync order.
        for (Object userObj : listUser) {

            GroupInfo.SyncUser user = (GroupInfo.SyncUser) userObj;

            if (user != null) {
                if (user.avatar == null
                        || ClingCommonUtil.isDefaultName(user.avatar))
                    continue;

                MemberProfile profile = DeviceState.getInstance().getSharedHelper();
                if (profile != null && profile.avatar != null
                        && user.avatar.equals(profile.avatar)) {
                    continue;
                }

                if (mRecentAvatars.contains(user.avatar) == false) {
                    mRecentAvatars.add(user.avatar);
                }
            }

            // The size check runs after each user, so the loop ends as soon as the third distinct
            // avatar is added and later users are never read.
            if (mRecentAvatars.size() >= 3)
                break;
        }

        if (mRecentAvatars.size() > 0) {
            LogUtil.logInfo(LOG_TAG, "save recent avatars: %d", mRecentAvatars.size());
            LogUtil.logInfo(LOG_TAG, "avatars content is " + mRecentAvatars.toString());
            ClingSharedPreferenceUtil.getInstance().saveRecentAvatars(
                    TAG_MAIN_SYNC, mRecentAvatars);
        }
    }

    /**
     * SimpleAdapter over marrMapSyncMembersList whose getView binds each row by hand from the item
     * map and makes each row open that member's homepage.
     */
    private class SyncMemberAdapter extends SimpleAdapter {

        private Context mContext;

        public SyncMemberAdapter(Context context,
                List data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is given. The holder stored as the
            // view's tag saves repeated findViewById calls when the row is reused.
            if (convertView == null) {
                LayoutInflater lif = LayoutInflater.from(mContext);
                convertView = lif.inflate(
                        R.layout.group_statistics_members_sync_layout, null);
                convertView.setTag(new SyncMemberHolder(convertView));
            }

            Object obj = getItem(position);
            if (obj != null) {
                Map itemMap = (Map) obj;
                String avatar_url = DisplayUtils.getString(itemMap,
                        "strItemAvatar");
                SyncMemberHolder syncMemberHolder = (SyncMemberHolder) convertView
                        .getTag();
                loadImageCached(
                        syncMemberHolder.avatarImg, avatar_url,
                        mResponseListener, true, true);

                String nickname = DisplayUtils.getString(itemMap,
                        "strItemName");
                syncMemberHolder.nameText.setText(nickname);

                // lItemSyncTime is read as a long and shown as a relative time by
                // TimeFormat.formatTimeAgo.
                String time_string = TimeFormat.formatTimeAgo(DisplayUtils.getLong(itemMap, "lItemSyncTime"));
                syncMemberHolder.syncTimeText.setText(time_string);

                // userId is final so the click listener below can capture it.
                final int userId = DisplayUtils.getInt(itemMap, "nUserid");

                // A new listener is set on each bind, so a recycled row opens the member it now
                // shows rather than the one it showed before.
                View.OnClickListener listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("userid", userId);
                        openActivityWithBundle(UserHomepageNewV2Activity.class,
                                bundle);
                    }
                };

                syncMemberHolder.container.setOnClickListener(listener);
            }
            return convertView;
        }

        /**
         * Caches the container, avatar, name and sync time views of one row. It is built once per
         * inflated view.
         */
        private class SyncMemberHolder {
            RelativeLayout container;
            RecyclingImageView avatarImg;
            TextView nameText;
            TextView syncTimeText;

            public SyncMemberHolder(View view) {
                container = (RelativeLayout) view
                        .findViewById(R.id.cling_group_statistics_members_item_layout);
                avatarImg = (RecyclingImageView) view
                        .findViewById(R.id.group_statistics_act_item_avatar);
                nameText = (TextView) view
                        .findViewById(R.id.group_statistics_act_item_name);
                syncTimeText = (TextView) view
                        .findViewById(R.id.group_statistics_act_item_sync_time);
            }
        }
    }

    /**
     * drop the group locally when the server reports it gone or the user no longer a member
     */
    private void handleGroupFailure(ServerRequest request,
            Object response) {

        // Acts only on failures of the rank, sync, first and activity group endpoints whose
        // response is a map carrying one of the two status codes checked below. The request tag
        // must then hold the group id as an Integer, since the cast throws for any other type. The
        // group row is then deleted from SocialGroupTable and the activity finishes with OK.
        if ((request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/rank?")
                || request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/sync?")
                || request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/first?")
                || request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/activity?"))
                && response != null && response instanceof Map) {
            Map dataMap = (Map) DisplayUtils.castObject(response);
            if (dataMap != null) {
                int statusCode = DisplayUtils.getInt(dataMap, "status_code");
                if (statusCode == 7004 || statusCode == 7024) {
                    Object tag = request.tag;
                    if (tag != null) {
                        int groupId = (Integer) DisplayUtils.castObject(tag);

                        SocialGroupTable.getInstance().deleteGroup(groupId);
                        finishWithOk();
                    }
                }
            }
        }
    }

}
