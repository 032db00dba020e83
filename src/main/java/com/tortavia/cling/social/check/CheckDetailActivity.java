/*
 * Shows one check mission's detail screen: a header with today's count, the member count and
 * either a join prompt or the user's own rank and check action, followed by a ranking list.
 * onCreate reads the check id, name, avatar and view type from the intent extras, restores the
 * last cached page-one response and renders it, and onResume then asks the server for fresh
 * detail. Responses arrive in responseCallback, which merges them into detailData through
 * mergeDetailResponse, caches page one and rebuilds the list on the UI thread through updateViews,
 * which also advances pageNo. The loading flag, set by requestDetail and cleared by the callback,
 * stops requestDetail from starting a second detail request while one is pending.
 */
package com.tortavia.cling.social.check;

import app.adapter.BaseSectionAdapter;

import app.model.MissionRanking;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.FileConstants;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.social.PostActivity;
import com.tortavia.cling.social.tip.SocialTipListActivity;
import com.tortavia.cling.social.userhome.UserHomepageNewV2Activity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

import app.model2.UserProfile;

import app.net.ResponseListener;
import app.net.ServerRequest;

public class CheckDetailActivity extends ClingFinalBaseActivity{
    /**
     * Only used before server data arrives: updateNavBar turns it into a joined or not-joined
     * state when detailData or its mission is null.
     */
    private int checkViewType = CHECK_DETAIL_VIEW_TYPE_INDEX_NOT_JOININ;
    private int checkId = -1;
    private String checkName = null;
    private String checkAvatar = null;
    private MissionRanking detailData = null;
    /**
     * Rebuilt by buildListItems on every updateViews; holds the header map and, when ranks exist,
     * the ranking map, and is shared with listAdapter.
     */
    private ArrayList listItems = null;
    private CheckListAdapter listAdapter = null;
    /**
     * Next page to request; reset to 1 on refresh, resume and join, and incremented on the UI
     * thread after each detail response is merged.
     */
    private int pageNo = 1;
    private int pageSize = 100;

    public final static String BUNDLE_KEY_CHECK_DETAIL_VIEW_TYPE = "com.tortavia.cling.social.CheckDetailActivity.BUNDLE_KEY_CHECK_DETAIL_VIEW_TYPE";
    public final static String BUNDLE_KEY_CHECK_DETAIL_CHECK_ID = "com.tortavia.cling.social.CheckDetailActivity.BUNDLE_KEY_CHECK_DETAIL_CHECK_ID";
    public final static String BUNDLE_KEY_CHECK_DETAIL_CHECK_NAME = "com.tortavia.cling.social.CheckDetailActivity.BUNDLE_KEY_CHECK_DETAIL_CHECK_NAME";
    public final static String BUNDLE_KEY_CHECK_DETAIL_CHECK_AVATAR = "com.tortavia.cling.social.CheckDetailActivity.BUNDLE_KEY_CHECK_DETAIL_CHECK_AVATAR";
    /**
     * Map keys used by buildListItems to wrap the header data and the rank list; the adapter reads
     * the header back with headerKey.
     */
    private final String headerKey = "check_detail_header";
    private final String rankingKey = "check_detail_ranking";

    /**
     * Despite the name, filled by collectUserIds with at most three distinct signature values of
     * ranked users.
     */
    private Set userIds = new HashSet();

    /**
     * The three view types are 0, 1 and 2; 1 and 2 both mean the user has joined as far as
     * updateNavBar is concerned.
     */
    public static int CHECK_DETAIL_VIEW_TYPE_INDEX_NOT_JOININ = 0;
    public static int CHECK_DETAIL_VIEW_TYPE_INDEX_NOT_CHECKED = CHECK_DETAIL_VIEW_TYPE_INDEX_NOT_JOININ + 1;
    public static int CHECK_DETAIL_VIEW_TYPE_INDEX_CHECKED  = CHECK_DETAIL_VIEW_TYPE_INDEX_NOT_CHECKED + 1;


    public final static String TAG = "CheckDetailActivity";

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);

        Intent checkDetailIntent = this.getIntent();
        if(checkDetailIntent != null) {
            Bundle bundle = checkDetailIntent.getExtras();
            if(bundle != null) {
                // Bundle.getInt returns 0 for a missing key, so an intent without a check id
                // leaves checkId at 0 and is caught by the check below.
                this.checkViewType = bundle.getInt(BUNDLE_KEY_CHECK_DETAIL_VIEW_TYPE);
                this.checkId = bundle.getInt(BUNDLE_KEY_CHECK_DETAIL_CHECK_ID);
                this.checkName = bundle.getString(BUNDLE_KEY_CHECK_DETAIL_CHECK_NAME);
                this.checkAvatar = bundle.getString(BUNDLE_KEY_CHECK_DETAIL_CHECK_AVATAR);
            }
        }

        LogUtil.logInfo(TAG, "checkid is %d, checkname is %s", checkId, checkName);

        // Any id of 0 or below, including the default of -1 when there are no extras at all, leads
        // to closeActivity.
        if(checkId <= 0) {
            closeActivity();
        }

        LogUtil.logInfo(TAG, "detail check type: " + checkViewType +", id: " + checkId);

        if(navBar != null){
            if(checkName != null){
                navBar.setNavTitle(checkName);
            }
            // Moves the right nav view 15 dp in, converted to pixels by DisplayUtils.dpToPx.
            navBar.offsetNavRightView(DisplayUtils.dpToPx(15));
        }


        // The same key as the response cache, for example "CheckDetailActivity_check_detail_42"
        // for check id 42.
        listView.setLastUpdateTag(this.buildCacheKey());
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);

        // pageNo is still 1 here, so mergeDetailResponse replaces detailData with the cached data
        // rather than appending to it; a null map leaves detailData null.
        Map cachedMap = this.loadCachedResponse();
        this.mergeDetailResponse(cachedMap);

        // Called even without cached data so the right nav view reflects the view type passed in
        // the intent.
        this.updateNavBar();

        // With no cache the list stays empty until the first server response reaches updateViews.
        if(this.detailData != null) {
            this.updateViews();
        }
    }

    @Override
    protected void onNavText2Clicked() {
        // Opens the edit screen for this check, passing the id, the server-side mission title and
        // the avatar if one was given.
        LogUtil.logInfo(TAG, "onNavRightBtnClicked is in");
        Bundle bundle = new Bundle();
        // Without loaded mission data there is no title to pass, so the right nav view is made
        // clickable again and nothing opens.
        if(this.checkId <= 0 || this.detailData == null || this.detailData.mission == null || this.detailData.mission.title == null) {
            navBar.setNavRightClickable(true);
            return;
        }
        bundle.putInt(BUNDLE_KEY_CHECK_DETAIL_CHECK_ID,this.checkId);
        bundle.putString(BUNDLE_KEY_CHECK_DETAIL_CHECK_NAME, this.detailData.mission.title);
        if(this.checkAvatar != null) {
            bundle.putString(BUNDLE_KEY_CHECK_DETAIL_CHECK_AVATAR, this.checkAvatar);
        }
        this.openActivityWithBundle(CheckEditActivity.class, bundle);
    }

    /**
     * @param position 点击的位置position
     *                 overwrite to action the item clicked
     */
    @Override
    protected void onItemClicked(int position) {
        // Positions 0 and 1 are not rank rows; a rank row at position 2 maps to ranks index 0,
        // position 5 to index 3. detailData and its ranks must be non-null when a row is clicked.
        if (position > 1) {//点击条目
            int rankIndex = position - 2;
            if (rankIndex < this.detailData.ranks.size()) {
                UserProfile userProfile = (UserProfile) this.detailData.ranks.get(rankIndex);
                if (userProfile != null) {
                    Bundle bundle2 = new Bundle();
                    // The value sent under "userid" is the profile's status field.
                    bundle2.putInt("userid", userProfile.status);
                    this.openActivityWithBundle(UserHomepageNewV2Activity.class, bundle2);
                }
            }
        }
    }


    /**
     * 加载更多
     */
    @Override
    protected void onLoadMore(boolean mBackListLoad) {
        // Requests the page in pageNo, which the detail callback has already advanced past the
        // last page received; ignored while a request is pending.
        requestDetail();
    }

    /**
     * 刷新操作
     */
    @Override
    protected void onRefresh() {
        // Starting again at page 1 makes mergeDetailResponse replace detailData instead of
        // appending, and re-enables pulling for more in case updateViews had turned it off.
        pageNo = 1;
        listView.setPullLoadEnable(true);
        requestDetail();
    }

    /**
     * Holds the views of one ranking row and fills them from a UserProfile.
     */
    private class RankItemViewHolder {
        ImageView rankIcon;
        TextView rankText;
        RecyclingImageView avatarView;
        TextView nameView;
        TextView scoreView;

        public void bind(UserProfile userProfile){
            if(userProfile != null){
                int userRank = userProfile.rank;
                // Ranks 1 to 3 get a medal icon; any other rank hides the icon and shows only the
                // number.
                switch(userRank){
                    case 1:
                        rankIcon.setVisibility(View.VISIBLE);
                        rankIcon.setImageResource(R.drawable.auth_leadder_1);
                        break;
                    case 2:
                        rankIcon.setVisibility(View.VISIBLE);
                        rankIcon.setImageResource(R.drawable.auth_leadder_2);
                        break;
                    case 3:
                        rankIcon.setVisibility(View.VISIBLE);
                        rankIcon.setImageResource(R.drawable.auth_leadder_3);
                        break;
                    default:
                        rankIcon.setVisibility(View.GONE);
                        break;
                }
                rankText.setText(String.valueOf(userProfile.rank));
                // The signature field is loaded as the user's avatar image.
                loadImageCached(this.avatarView, userProfile.signature, CheckDetailActivity.this.responseCallback, true, true);
                this.nameView.setText(userProfile.nickname == null ? "" : userProfile.nickname);
                if(CheckDetailActivity.this.detailData != null) {
                    // The score is formatted by the mission type stored in detailData, not per
                    // user.
                    SpannableStringBuilder buildStr = buildStyledText(
                            CheckDetailActivity.this.detailData.type, R.string.check_detail_rank_label, userProfile.score);
                    // Type 0 renders a formatted label and uses size 10; the distance and number
                    // types use 16.
                    int textSize = CheckDetailActivity.this.detailData.type == 0 ? 10 : 16;
                    scoreView.setTextSize(textSize);
                    // buildStyledText returns null for types other than 0 to 3, in which case the
                    // score view keeps whatever text it had.
                    if(buildStr != null){
                        this.scoreView.setText(buildStr);
                    }
                }
            }
        }

        public RankItemViewHolder(View clickView){
            this.rankIcon = (ImageView) clickView.findViewById(R.id.rank_index_icon);
            this.rankText = (TextView)clickView.findViewById(R.id.rank_index);
            this.avatarView = (RecyclingImageView)clickView.findViewById(R.id.rank_item_avatar_icon);
            this.nameView = (TextView)clickView.findViewById(R.id.rank_item_name);
            this.scoreView = (TextView)clickView.findViewById(R.id.rank_score);
        }
    }

    /**
     * Holds the header views and switches them between the join prompt and the joined state with
     * rank and check action.
     */
    private class HeaderViewHolder{
        public View joinLayout;
        public TextView titleView;
        public TextView subtitleView;
        public TextView joinButton;
        public View rankLayout;

        public TextView headerCountText;
        public TextView memberCountText;
        public RecyclingImageView topAvatarView;
        public ImageView actionIcon;
        public TextView actionLabel;
        public View rankContainer;
        public RecyclingImageView topAvatar;
        public TextView scoreText;
        public TextView scoreDetailText;
        private View tipsClickArea;

        public void bind(MissionRanking missionRanking){
            // A header without mission data binds nothing and leaves the views as inflated or last
            // bound.
            if(missionRanking == null || missionRanking.mission == null){
                return;
            }
            String todayLaunchText = String.format(getString(R.string.social_check_today_launch), missionRanking.mission.todayCount);
            // Colours the formatted today count using the check_detail_today_launch_color
            // resource.
            SpannableStringBuilder countSpan = ClingCommonUtil.buildSpansFromText(todayLaunchText, null, new int[]{getResources().getColor(R.color.check_detail_today_launch_color)});
            headerCountText.setText(countSpan);

            if(missionRanking.self != null && missionRanking.self.signature != null){
                loadImageCached(topAvatar, missionRanking.self.signature, responseCallback, true, true);
            }

            String joinText = getString(R.string.social_check_join_count);
            memberCountText.setText(String.format(joinText, missionRanking.mission.joinCount));

            // Opens the tip list in view type 1 for this check id.
            tipsClickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putInt(FileConstants.socialTipViewTypeKey, 1);
                    b.putInt(FileConstants.socialTipCheckIdKey,CheckDetailActivity.this.checkId);
                    openActivityWithBundle(SocialTipListActivity.class, b);
                }
            });

            // isJoin 0 shows the join prompt and hides the rank area; any other value shows the
            // rank area instead.
            if(missionRanking.mission.isJoin == 0){//not join, show join
                joinLayout.setVisibility(View.VISIBLE);
                joinButton.setVisibility(View.VISIBLE);
                rankLayout.setVisibility(View.GONE);
                rankContainer.setVisibility(View.GONE);

                // Title and intro are read from detailData, which is the same object
                // buildListItems places in the header map.
                String checkTitle = CheckDetailActivity.this.detailData.mission.tagText;
                checkTitle = checkTitle == null ? "" : checkTitle;
                titleView.setText(checkTitle);
                String checkTip = CheckDetailActivity.this.detailData.mission.intro;
                checkTip = checkTip == null ? "" : checkTip;
                subtitleView.setText(checkTip);
                joinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(CheckDetailActivity.this.networkRequester != null){
                            showDefaultProgress();
                            // The join response is handled in responseCallback, which resets to
                            // page 1 and requests the detail again so the header switches to the
                            // joined layout.
                            CheckDetailActivity.this.networkRequester.joinCheck(CheckDetailActivity.this.checkId, CheckDetailActivity.this.responseCallback);
                        }
                    }
                });
            }
            else{
                joinLayout.setVisibility(View.GONE);
                joinButton.setVisibility(View.GONE);
                rankLayout.setVisibility(View.VISIBLE);
                rankContainer.setVisibility(View.VISIBLE);
                if(missionRanking.self != null){
                    this.scoreText.setText(String.valueOf(missionRanking.self.rank));
                    SpannableStringBuilder buildStr = buildStyledText(
                            missionRanking.type, R.string.check_detail_self_rank_label, missionRanking.self.score);
                    // Like the rank rows, type 0 gets a size of 10 and other types 16.
                    int textSize = CheckDetailActivity.this.detailData.type == 0 ? 10 : 16;
                    scoreDetailText.setTextSize(textSize);
                    this.scoreDetailText.setText(buildStr);
                }
                String imgUrl = missionRanking.mission.cover;
                // Uses the mission cover, falling back to the avatar from the intent, and strips
                // its size suffix before loading.
                imgUrl = imgUrl == null ? CheckDetailActivity.this.checkAvatar : imgUrl;
                if(imgUrl != null){
                    imgUrl = ClingCommonUtil.stripSizeSuffix(imgUrl);
                }
                if(imgUrl != null){
                    loadImageCached(topAvatarView, imgUrl, CheckDetailActivity.this.responseCallback, false, false);
                }
                // isCheck 0 shows the action icon, which opens the action dialog; otherwise the
                // finished icon and label are shown and the click listener is removed.
                if(missionRanking.mission.isCheck == 0){//not check, need to show check
                    actionIcon.setImageResource(R.drawable.social_check_action_icon);
                    actionLabel.setVisibility(View.GONE);
                    actionIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showActionDialog(missionRanking);
                        }
                    });
                }
                else{
                    actionIcon.setImageResource(R.drawable.social_check_finished_icon);
                    actionIcon.setOnClickListener(null);
                    actionLabel.setVisibility(View.VISIBLE);
                }
            }
        }

        public HeaderViewHolder(View clickView){
            this.joinLayout = clickView.findViewById(R.id.check_join_layout);
            this.rankLayout = clickView.findViewById(R.id.check_action_layout);;
            this.topAvatarView = (RecyclingImageView)clickView.findViewById(R.id.top_avatar);
            this.subtitleView = (TextView)clickView.findViewById(R.id.check_tip);
            this.titleView = (TextView)clickView.findViewById(R.id.check_name);
            this.actionIcon = (ImageView)clickView.findViewById(R.id.action_check_btn);
            this.actionLabel = (TextView)clickView.findViewById(R.id.action_check_btn_label);
            this.tipsClickArea = clickView.findViewById(R.id.social_tip_click_area);

            this.headerCountText = (TextView)clickView.findViewById(R.id.check_header_count);
            this.memberCountText = (TextView)clickView.findViewById(R.id.check_member_count);
            this.joinButton = (TextView)clickView.findViewById(R.id.join_check_btn);

            this.rankContainer = clickView.findViewById(R.id.check_rank);
            this.scoreText = (TextView)clickView.findViewById(R.id.rank_score_text);
            this.topAvatar = (RecyclingImageView)clickView.findViewById(R.id.check_self_avatar);
            this.scoreDetailText = (TextView)clickView.findViewById(R.id.rank_detail_text);

        }
    }

    /**
     * Builds header and rank rows from listItems; view types and item lookup come from
     * BaseSectionAdapter.
     */
    private class CheckListAdapter extends BaseSectionAdapter {

        public CheckListAdapter(Context context, List itemListIn) {
            super(context, itemListIn);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View type 0 is the header; any other type is a ranking row.
            final int rvType = this.getItemViewType(position);
            Object sourceItem = this.getItem(position);

            View viewReturn = null;
            if(convertView == null){
                if (rvType == 0) {//----------header -----------
                    convertView = this.inflater.inflate(R.layout.check_detail_header, null);
                    HeaderViewHolder adHolder = new HeaderViewHolder(convertView);
                    convertView.setTag(adHolder);
                }
                else {
                    // A non-header row without an item gets no view here and falls through to the
                    // blank view returned below.
                    if(sourceItem == null){
                        convertView = null;
                    }
                    else {
                        //--------------check list begin-----------------
                        convertView = this.inflater.inflate(R.layout.check_rank_item, null);
                        RankItemViewHolder rankItemViewHolder  = new RankItemViewHolder(convertView);
                        convertView.setTag(rankItemViewHolder);
                    }
                }
            }

            if(sourceItem != null) {
                if (convertView != null) {
                    if(rvType == 0){//header
                        // The header item is the map built in buildListItems, so the
                        // MissionRanking is taken out under headerKey.
                        MissionRanking missionRanking = (MissionRanking) ((Map)sourceItem).get(CheckDetailActivity.this.headerKey);
                        HeaderViewHolder holder = (HeaderViewHolder)convertView.getTag();
                        holder.bind(missionRanking);
                    }
                    else{
                        // DisplayUtils.toUserProfile turns the item into a UserProfile; a null
                        // result leaves the row unbound.
                        UserProfile userProfile = DisplayUtils.toUserProfile(sourceItem);
                        if (userProfile != null) {
                            RankItemViewHolder holder = (RankItemViewHolder) convertView.getTag();
                            holder.bind(userProfile);
                        }
                    }
                }
                viewReturn = convertView;
            }
            else{
                // viewReturn is still null on this path, so a missing item always yields an empty
                // placeholder View.
                return viewReturn == null? new View(CheckDetailActivity.this) : viewReturn;
            }

            return viewReturn;
        }

    }


    /**
     * Reads the response saved by cacheResponse under the per-check key; returns whatever
     * getCachedMap gives, which mergeDetailResponse tolerates when null.
     */
    private Map loadCachedResponse(){
        String cacheKey = this.buildCacheKey();
        return this.getCachedMap(cacheKey);
    }

    /**
     * Saves only page-one responses, as called from the detail callback, so the cache restores the
     * header and the first page of ranks.
     */
    private void cacheResponse(Map responseMap){
        String cacheKey = this.buildCacheKey();
        this.saveCache(cacheKey, responseMap);
    }

    private String buildCacheKey(){
        // Builds the key from the tag and the check id, for example
        // "CheckDetailActivity_check_detail_7" for check 7.
        return TAG +"_" +"check_detail_" + this.checkId;
    }

    private ResponseListener responseCallback = new ResponseListener() {

        @Override
        public boolean onSimpleResponse(final ServerRequest req, final HttpResponse response) {
            return false;
        }

        @Override
        public void onResponse(final ServerRequest req, final String response) {
        }

        @Override
        public boolean onResponse(ServerRequest req, HashMap hashMap) {
            // Requests are told apart by URL prefix; the trailing "?" restricts this branch to the
            // detail query.
            if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "check/mission/detail?")){
                CheckDetailActivity.this.dismissProgressAsync();
                // Clears the progress and pull states first so the list is not left spinning
                // whatever the merge does.
                CheckDetailActivity.this.stopLoadMore();
                CheckDetailActivity.this.stopRefresh();
                finishListLoading();

                CheckDetailActivity.this.mergeDetailResponse(hashMap);

                // Only page-one responses refresh the recent avatars and the cache; later pages
                // are appended in memory only.
                if(CheckDetailActivity.this.pageNo <= 1) {
                    collectUserIds();
                    CheckDetailActivity.this.cacheResponse(hashMap);
                }

                // The views, the loading flag and pageNo are updated together on the UI thread, so
                // the next load-more asks for the following page only after this one is shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateViews();
                        loading = false;
                        pageNo += 1;
                    }
                });

            }else if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl+"check/mission/join")) {
                // After joining, page 1 is requested directly through networkRequester, so the
                // loading flag is not set for this request.
                CheckDetailActivity.this.pageNo = 1;
                CheckDetailActivity.this.networkRequester.requestCheckDetail(checkId, pageNo, pageSize, responseCallback);
            }
            else if(req.url.startsWith(ClingNetWorkService.mServerBaseUrl+"check/mission/in")) {
                // Responses whose URL starts with check/mission/in also restart from page 1 to
                // refresh the header and ranks.
                CheckDetailActivity.this.pageNo = 1;
                CheckDetailActivity.this.networkRequester.requestCheckDetail(checkId, pageNo, pageSize, responseCallback);
            }

            // Returns true for every map response, including URLs matched by no branch.
            return true;
        }

        @Override
        public void onNetworkFailed(final ServerRequest req, final Object hint) {
            // Only a failed detail request clears loading, letting the next pull or resume try
            // again; every failure shows its error hint.
            if(req != null && req.url.startsWith(ClingNetWorkService.mServerBaseUrl+"check/mission/detail?")){
                loading = false;
            }
            showErrorMessage(hint);
        }

        @Override
        public void onFileDownloadResponse(ServerRequest req, Object response) {
            // Downloaded image data is handed to createImageView together with the request URL.
            CheckDetailActivity.this.createImageView(req.url, response);
        }

    };

    /**
     * Formats a score for the given mission type: 0 uses the string resource with the count and a
     * size-16 span, 1 a distance, 2 a plain number and 3 the default format; any other type
     * returns null.
     */
    private SpannableStringBuilder buildStyledText(int checkType, int strRes, int count){
        SpannableStringBuilder spannableStringBuilder = null;
        switch(checkType){
            case 0:{
                String scoreText = String.format(this.getString(strRes), count);
                spannableStringBuilder = ClingCommonUtil.buildSpansFromText(scoreText, new int[]{16}, null);
                break;
            }
            case 1:{
                spannableStringBuilder = ClingCommonUtil.formatSpannableDistance(count, -1);
                break;
            }
            case 2:{
                spannableStringBuilder = ClingCommonUtil.formatSpannableByInt(count, -1);
                break;
            }
            case 3:{
                spannableStringBuilder = ClingCommonUtil.formatSpannableDefault2(count);
                break;
            }
        }

        return spannableStringBuilder;
    }

    //---------------------------- 合并逻辑
    private void mergeDetailResponse(Map responseMap){
        // A null map, such as an empty cache, leaves detailData unchanged.
        if(responseMap == null){
            return;
        }
        Map dataMap = DisplayUtils.getMap(responseMap, "data");
        MissionRanking latestData = new MissionRanking(dataMap);
        // The first data or any page-1 response replaces everything, header included; later pages
        // keep the existing mission fields and only extend ranks.
        if(this.detailData == null || this.pageNo == 1){//first time data reset
            this.detailData = latestData;
        }
        else{
            ArrayList rankList = this.detailData.ranks;
            if(rankList == null){
                // If the current data has no rank list yet, the new page's list is adopted as-is
                // and nothing is appended.
                this.detailData.ranks = latestData.ranks;
                return;
            }

            if(this.pageNo <= 1){
                rankList.clear();
            }

            ArrayList latestRankList = latestData.ranks;
            if(latestRankList != null) {
                // Appends in arrival order, so with a page size of 100 a first page of 100 ranks
                // and a second of 40 give 140 rows.
                this.detailData.ranks.addAll(latestRankList);
            }
        }
    }

    /**
     * True from requestDetail until the detail response or failure arrives; detailRequested marks
     * that onResume has issued its first request.
     */
    private boolean loading = false;
    private boolean detailRequested = false;
    private boolean requestDetail(){
        if(this.networkRequester == null){
            return false;
        }

        // A second request while one is pending only stops the spinners and returns false, so
        // pulls do not stack duplicate requests.
        if(this.loading){
            this.dismissProgressAsync();
            this.stopLoadMore();
            this.stopRefresh();
            return false;
        }

        this.loading = true;
        // Requests pageSize rows for the current pageNo; the result comes back through
        // responseCallback.
        this.networkRequester.requestCheckDetail(checkId, pageNo, pageSize, this.responseCallback);

        return true;
    }
    //////////////////////////////////////// BIZ LOGIC ////////////////////////////////////////////
    @Override
    public void onResume()
    {
        super.onResume();

        if(this.networkRequester == null){
            return;
        }
        //if reload is set or first time into
        if(DisplayUtils.shouldReload() || this.detailData == null || !this.detailRequested) {
            this.detailRequested = true;
            this.pageNo = 1;
            this.requestDetail();
        }
    }

    private void updateViews(){
        // detailData must be non-null here because buildListItems reads its ranks without
        // checking.
        this.updateNavBar();
        this.buildListItems();

        // The adapter is created once and afterwards only given the rebuilt list.
        if(this.listAdapter == null){
            this.listAdapter = new CheckListAdapter(CheckDetailActivity.this, this.listItems);
            this.listView.setAdapter(this.listAdapter);
        }
        else{
            this.listAdapter.updateData(this.listItems);
        }

        if(this.listView != null && this.detailData != null && this.detailData.mission != null){
            // Pulling for more is turned off when there are no ranks or the loaded count reaches
            // mission.todayCount; with todayCount 150, 100 rows keep it on and 150 turn it off.
            if(this.detailData.ranks == null || this.detailData.ranks.size() >= this.detailData.mission.todayCount){
                this.listView.setPullLoadEnable(false);
            }
        }
    }

    /**
     * Bottom dialog offering a quick check, a share post or cancel; each choice dismisses it.
     */
    private void showActionDialog(final MissionRanking missionRanking){
        final Dialog dlg = new Dialog(CheckDetailActivity.this, R.style.NoBackGroundDialog);
        View dialogView = LayoutInflater.from(CheckDetailActivity.this)
                .inflate(R.layout.check_detail_action_dialog, null);
        ImageView checkImm = (ImageView) dialogView.findViewById(R.id.today_check_icon);
        ImageView checkShare = (ImageView) dialogView.findViewById(R.id.check_share_icon);
        TextView cancel = (TextView) dialogView.findViewById(R.id.check_action_cancel);
        checkImm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(CheckDetailActivity.this.networkRequester !=null) {
                    // The quick check result arrives in responseCallback like other requests.
                    CheckDetailActivity.this.networkRequester.requestQuickCheck(missionRanking.mission.id, responseCallback);
                }
                dlg.dismiss();
            }
        });
        checkShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle checkPostBundle = new Bundle();
                // Opens the post screen with origin type 4 and the mission id as superid.
                checkPostBundle.putInt("PostOriginType", 4);
                checkPostBundle.putInt("superid", missionRanking.mission.id);
                CheckDetailActivity.this.openActivityWithBundle(PostActivity.class, checkPostBundle);
                dlg.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.setContentView(dialogView);

        Window dlgWindow = dlg.getWindow();
        dlgWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dlgWindow.getAttributes();
        // Sets the window's y offset to 20 pixels with the gravity at the bottom; touches outside
        // do not cancel the dialog.
        lp.y = 20;
        dlgWindow.setAttributes(lp);
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    private void collectUserIds(){
        // With no ranks the previously saved avatars are left as they are.
        if(this.detailData == null || this.detailData.ranks == null || this.detailData.ranks.size() <= 0){
            return;
        }

        this.userIds.clear();
        // Walks ranks in order, skipping null entries, default names and repeats, and stops once
        // three distinct signatures are collected.
        final int maxCount = 3;

        for(Object rankItem : this.detailData.ranks){//collect up to 3 distinct avatars
            UserProfile userProfile = (UserProfile) rankItem;
            if(userProfile == null){
                continue;
            }
            if(userProfile != null && userProfile.signature != null && !ClingCommonUtil.isDefaultName(userProfile.signature) && !this.userIds.contains(userProfile.signature)){
                this.userIds.add(userProfile.signature);
            }
            if(this.userIds.size() >= maxCount){
                break;
            }
        }

        // Saves the avatars under this activity's tag only when at least one was found.
        if(this.userIds.size() > 0){
            ClingSharedPreferenceUtil.getInstance().saveRecentAvatars(TAG, this.userIds);
        }
    }

    /**
     * Produces one header entry wrapping detailData, plus one entry holding the whole rank list
     * when it is non-empty.
     */
    private void buildListItems(){
        if(this.listItems == null){
            this.listItems = new ArrayList();
        }

        this.listItems.clear();

        Map newItem = new HashMap();
        newItem.put(this.headerKey, this.detailData);

        Map rankListMap = null;
        if(this.detailData.ranks != null && this.detailData.ranks.size() > 0){
            rankListMap = new HashMap();
            rankListMap.put(this.rankingKey, this.detailData.ranks);
        }
        else{
            // An empty rank list also turns off pulling for more.
            this.listView.setPullLoadEnable(false);
        }

        this.listItems.add(newItem);
        if(rankListMap != null) {
            this.listItems.add(rankListMap);
        }
    }

    private void updateNavBar(){
        if(navBar == null){
            return;
        }

        // Joined state comes from mission.isJoin when server data exists, otherwise from the
        // intent's view type, where types 1 and 2 count as joined.
        int missionStatus = 0;
        if(this.detailData != null && this.detailData.mission != null){
            if(this.detailData.mission.title != null){
                // A title from the server replaces the name passed in the intent.
                this.checkName = this.detailData.mission.title;
            }
            missionStatus = this.detailData.mission.isJoin;
        }
        else{
            missionStatus = (this.checkViewType == CHECK_DETAIL_VIEW_TYPE_INDEX_NOT_CHECKED || this.checkViewType == CHECK_DETAIL_VIEW_TYPE_INDEX_CHECKED) ? 1 : 0;
        }

        if(this.checkName != null)
            navBar.setNavTitle(this.checkName);

        // The right nav view with the edit image is only shown for a joined mission.
        if(missionStatus != 0){
            navBar.setNavRightViewVisible(true);
            navBar.setNavRightImage(R.drawable.checkin_edit_btn);
        }
        else{
            navBar.setNavRightViewVisible(false);
        }
    }

}
