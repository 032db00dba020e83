/*
 * Shows a user's home page, either the signed-in user's or another user's, chosen by the "userid"
 * extra. Profile data is shown first from a per-user preference cache and is then refreshed over
 * the network in onResume. Every reply arrives in netCallback, which routes it by URL prefix and
 * passes its "data" map to a show method on the UI thread. The shared userId and userInfo decide
 * which layouts are visible, which click targets are wired and which container gets the distance
 * and mission views. clickListener maps each tappable view to another screen, or to a follow
 * request whose reply reloads the profile.
 */
package com.tortavia.cling.social.userhome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.gps.db.TrailRecordDao;
import app.model2.MemberProfile;
import app.model2.UserProfile;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.util2.ImageCache;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingBaseView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.map.MyTrailRecordListV4Activity;
import com.tortavia.cling.social.ChatActivity;
import com.tortavia.cling.social.UserFollowAndFollowerListActivity;
import com.tortavia.cling.social.check.UserCheckListActivity;
import com.tortavia.cling.social.tip.SocialTipListActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class UserHomepageNewActivity extends ClingFinalBaseActivity {
    private static final String TAG = UserHomepageNewActivity.class.getSimpleName();
    private RecyclingImageView coverImage = null;
    private ImageView levelIcon = null;
    private TextView nameText = null;
    private RelativeLayout badgeLayout = null;
    private TextView signatureText = null;
    private RelativeLayout followingLayout = null;
    private TextView followingCountText = null;
    private RelativeLayout tipLayout = null;
    private TextView followerCountText = null;
    private RelativeLayout followersLayout = null;
    private TextView scoreText = null;
    private RelativeLayout selfOnlyLayout = null;
    private RelativeLayout pointsLayout = null;
    private RelativeLayout healthLayout = null;
    private RelativeLayout trailLayout = null;
    private TextView distanceText = null;
    private RelativeLayout checkLayout = null;
    private LinearLayout myMissionsLayout = null;
    private RelativeLayout profileLayout = null;
    private RelativeLayout otherUserRow = null;
    private RelativeLayout healthAltLayout = null;
    private RelativeLayout socialProfileLayout = null;
    private RelativeLayout hiddenLayout = null;
    private TextView otherDistanceText = null;
    private RelativeLayout checkAltLayout = null;
    private LinearLayout otherMissionsLayout = null;
    private TextView followButton = null;
    private View addDelView = null;
    /**
     * Id of the user whose page is shown. It defaults to the signed-in user's id and is compared
     * with that id throughout to choose between the own-page and the other-user layouts.
     */
    private int userId;
    /**
     * Kilometres shown on the own page; showDistance sets it only when the page belongs to the
     * signed-in user.
     */
    private float distanceKm;
    /**
     * Joined with userId to form the preference key, so each shown user has a separate cached
     * profile response.
     */
    private final String cacheKeyPrefix = "cling_user_home_content_prefix";
    /**
     * True only when onCreate found a cached response whose "data" entry is a Map; onResume then
     * skips the profile request unless the cache has expired.
     */
    private boolean hasCachedData = false;
    /**
     * Profile of the shown user. On the own page onCreate seeds it from the signed-in profile, and
     * showUserInfo replaces it on every profile response. Several click targets read it and do
     * nothing while it is null.
     */
    UserProfile userInfo = null;
    private ResponseListener netCallback = new ResponseListener() {
        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            // Runs for every map response, including those whose URL matches no branch below, so
            // any reply closes the progress indicator.
            UserHomepageNewActivity.this.dismissProgressAsync();

            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "member/info?")) {
                // The whole response map is stored, not only "data", which is why onCreate reads
                // the "data" key back out of the cached map.
                UserHomepageNewActivity.this.cacheUserInfo(map);
                HashMap data = (HashMap) map.get("data");
                // View updates are posted to the UI thread because this callback is not tied to
                // the main thread; the same pattern is used in each branch below.
                UserHomepageNewActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        UserHomepageNewActivity.this.showUserInfo(data);
                    }
                });
            } else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "follow/add?")) {
                // A successful follow re-requests the profile, so relationship and the follow
                // button text reflect the new state.
                UserHomepageNewActivity.this.loadFollowStatus();
            } else if (request.url
                    .startsWith(ClingNetWorkService.mServerBaseUrl + "data/extend?")) {
                LogUtil.logInfo(UserHomepageNewActivity.TAG,
                        " data/extend map is " + map.toString());
                HashMap data = (HashMap) map.get("data");
                UserHomepageNewActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        UserHomepageNewActivity.this.showDistance(data);
                    }
                });
            } else {
                // Replies to any other URL are ignored apart from closing the progress indicator.
                if (!request.url.startsWith(ClingNetWorkService.mServerBaseUrl +
                        "check/mission/my")) {
                    return true;
                } else {
                    LogUtil.logInfo(UserHomepageNewActivity.TAG,
                            "check/mission/my map is " + map.toString());
                    HashMap data = (HashMap) map.get("data");
                    UserHomepageNewActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            UserHomepageNewActivity.this.showMissions(data);
                        }
                    });

                }

            }
            return true;
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object object) {
            UserHomepageNewActivity.this.showErrorMessage(object);
        }

        @Override
        public void onResponse(ServerRequest request, String resultString) {
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object object) {
            UserHomepageNewActivity.this.createImageView(request.url, object);
        }
    };
    /**
     * Dispatches by view identity. memberProfile is the signed-in user's profile, read once per
     * click, and several branches act only when the shown user is, or is not, that user.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            MemberProfile memberProfile = DeviceState.getInstance().getSharedHelper();
            if (v.equals(UserHomepageNewActivity.this.followingLayout)) {
                Bundle bundle = new Bundle();
                // The following and followers rows open the same list screen and differ only in
                // this flag: 0 here, 1 for followers.
                bundle.putInt("ShowFollowOrFollower", 0);
                bundle.putInt("ShowUserId", UserHomepageNewActivity.this.userId);
                UserHomepageNewActivity
                        .this
                        .openActivityWithBundle(UserFollowAndFollowerListActivity.class, bundle);
            } else if (v.equals(UserHomepageNewActivity.this.tipLayout) ||
                    v.equals(UserHomepageNewActivity.this.addDelView)) {
                Bundle bundle = new Bundle();
                bundle.putInt("userid", UserHomepageNewActivity.this.userId);
                UserHomepageNewActivity
                        .this
                        .openActivityWithBundle(SocialTipListActivity.class, bundle);
            } else if (v.equals(UserHomepageNewActivity.this.followersLayout)) {
                Bundle bundle = new Bundle();
                bundle.putInt("ShowFollowOrFollower", 1);
                bundle.putInt("ShowUserId", UserHomepageNewActivity.this.userId);
                UserHomepageNewActivity
                        .this
                        .openActivityWithBundle(UserFollowAndFollowerListActivity.class, bundle);
            } else if (v.equals(UserHomepageNewActivity.this.pointsLayout)) {
                if (memberProfile != null) {
                    if (UserHomepageNewActivity.this.userId == memberProfile.status) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("pointuser", memberProfile.status);
                        // The profile reaches the next screen through the shared ImageCache
                        // singleton rather than the bundle, so it must be set before the activity
                        // opens; the health branch does the same.
                        ImageCache.getInstance().meta = UserHomepageNewActivity.this.userInfo;
                        UserHomepageNewActivity
                                .this
                                .openActivityWithBundle(Points201605Activity.class, bundle);
                    }
                }
            } else if (v.equals(UserHomepageNewActivity.this.healthLayout) ||
                    v.equals(UserHomepageNewActivity.this.healthAltLayout)) {
                Bundle bundle = new Bundle();
                bundle.putInt("userid", UserHomepageNewActivity.this.userId);
                ImageCache.getInstance().meta = UserHomepageNewActivity.this.userInfo;
                UserHomepageNewActivity
                        .this
                        .openActivityWithBundle(HealthInfo201605Activity.class, bundle);
            } else if (v.equals(UserHomepageNewActivity.this.followButton)) {
                // Needs a network requester and a loaded profile. Tapping the button on one's own
                // profile does nothing.
                if (UserHomepageNewActivity.this.networkRequester != null) {
                    if (UserHomepageNewActivity.this.userInfo != null) {
                        if (UserHomepageNewActivity.this.userInfo.status == memberProfile.status) {
                            return;
                        }

                        // Relationship codes: 0 only logs, 1 and 3 open a chat with this user, and
                        // 2 and 4 send a follow request. Any other value does nothing.
                        // showUserInfo uses the same grouping to label the button.
                        switch (UserHomepageNewActivity.this.userInfo.relationship) {
                            case 0:
                                LogUtil.logInfo(UserHomepageNewActivity.TAG, "add/del clicked");
                                break;
                            case 1:
                            case 3:
                                LogUtil.logInfo(UserHomepageNewActivity.TAG, "cancel follow clicked");
                                if (UserHomepageNewActivity.this.userInfo != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("chatuser", UserHomepageNewActivity.this.userId);
                                    bundle.putString("chatusername",
                                            UserHomepageNewActivity.this.userInfo.nickname);
                                    UserHomepageNewActivity
                                            .this
                                            .openActivityWithBundle(ChatActivity.class, bundle);
                                }
                                break;
                            case 2:
                            case 4:
                                LogUtil.logInfo(UserHomepageNewActivity.TAG, "follow clicked");
                                if (UserHomepageNewActivity.this.networkRequester != null) {
                                    // The progress shown here is dismissed when the reply reaches
                                    // netCallback; a follow/add reply then reloads the profile.
                                    UserHomepageNewActivity.this.showDefaultProgress();
                                    UserHomepageNewActivity
                                            .this
                                            .networkRequester
                                            .followUser(UserHomepageNewActivity.this.userInfo.status,
                                                    UserHomepageNewActivity.this.netCallback);

                                }
                                break;
                        }
                    }
                }
            } else if (v.equals(UserHomepageNewActivity.this.profileLayout)) {
                // The own-profile editor can be reached only from the signed-in user's page. The
                // social profile branch below is its counterpart for other users.
                if (memberProfile != null)
                    if (UserHomepageNewActivity.this.userId == memberProfile.status) {
                        UserHomepageNewActivity
                                .this
                                .openActivity(SocialMyProfileActivity.class);
                    }
            } else if (v.equals(UserHomepageNewActivity.this.socialProfileLayout)) {
                if (memberProfile != null)
                    if (UserHomepageNewActivity.this.userId != memberProfile.status) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("userid", UserHomepageNewActivity.this.userId);
                        UserHomepageNewActivity
                                .this
                                .openActivityWithBundle(UserSocialProfileActivity.class,
                                        bundle);
                    }
            } else if (v.equals(UserHomepageNewActivity.this.trailLayout)) {
                if (UserHomepageNewActivity.this.distanceKm > 0.0f)
                    UserHomepageNewActivity
                            .this
                            .openActivity(MyTrailRecordListV4Activity.class);
                else
                    UserHomepageNewActivity
                            .this
                            .openActivity(MyTrailRecordListV4Activity.class);
            } else if (v.equals(UserHomepageNewActivity.this.checkLayout) ||
                    v.equals(UserHomepageNewActivity.this.checkAltLayout)) {
                Bundle bundle = new Bundle();
                bundle.putInt("userid", UserHomepageNewActivity.this.userId);
                // The nickname is added only when the page is not the signed-in user's own and its
                // profile has been loaded.
                if (UserHomepageNewActivity.this.userId !=
                        DeviceState.getInstance().getUserId() &&
                        UserHomepageNewActivity.this.userInfo != null)
                    bundle.putString("usernickname", UserHomepageNewActivity.this.userInfo.nickname);
                UserHomepageNewActivity
                        .this
                        .openActivityWithBundle(UserCheckListActivity.class, bundle);
            }
        }
    };

    @Override
    protected void onRefresh() {

    }

    @Override
    protected void initNavBar() {
        // Only looks up the bar; its alpha and title are set later, in onCreate and showUserInfo.
        navBar = (NavigationBarView) findViewById(R.id.navbar);
    }

    /**
     * Shows the progress indicator and requests the shown user's check list through netCallback.
     * Nothing is sent when no requester exists.
     */
    private void loadUserExtras() {
        showDefaultProgress();
        if (this.networkRequester != null)
            networkRequester.requestMyCheckList(this.userId, 1, 4, this.netCallback);
    }

    /**
     * Requests the social home data for userId. onResume skips this request while a fresh cache
     * exists, and it is sent again after a follow succeeds.
     */
    private void loadFollowStatus() {
        showDefaultProgress();
        if (this.networkRequester != null)
            networkRequester.requestSocialUserHome(this.userId, this.netCallback);
    }

    /**
     * Requests the rank data for userId through netCallback, after showing the progress indicator.
     */
    private void loadCheckMissions() {
        showDefaultProgress();
        if (this.networkRequester != null)
            networkRequester.requestRankByUser(this.userId, this.netCallback);
    }

    /**
     * Binds every view field and must run before showUserInfo, which uses them. Only the rows that
     * are always tappable get clickListener here. The own-page and other-user targets are wired in
     * showUserInfo once it knows which page is shown.
     */
    private void initViews() {
        this.coverImage = findViewById(R.id.coverimg);
        this.levelIcon = findViewById(R.id.achvmt_levleicon1);
        this.nameText = findViewById(R.id.text_user_name);
        this.badgeLayout = findViewById(R.id.badge_layout);
        this.signatureText = findViewById(R.id.text_desc);
        this.followingLayout = findViewById(R.id.layout_attach);
        this.followingCountText = findViewById(R.id.attach_count);
        this.tipLayout = findViewById(R.id.layout_tip);
        this.followerCountText = findViewById(R.id.fellow_count);
        this.followersLayout = findViewById(R.id.layout_fellow);
        this.scoreText = findViewById(R.id.point_count);
        this.tipLayout.setOnClickListener(this.clickListener);
        this.followingLayout.setOnClickListener(this.clickListener);
        this.followersLayout.setOnClickListener(this.clickListener);
        this.selfOnlyLayout = findViewById(R.id.self_only_layout1);
        this.pointsLayout = findViewById(R.id.point_layout);
        this.healthLayout = findViewById(R.id.healthinfo_layout);
        this.profileLayout = findViewById(R.id.my_profile_layout);
        this.trailLayout = findViewById(R.id.trail_layout);
        // On small screens the trail row is hidden but still gets its listener.
        if (DisplayUtils.isSmallScreen())
            this.trailLayout.setVisibility(View.GONE);

        this.trailLayout.setOnClickListener(this.clickListener);
        this.distanceText = findViewById(R.id.marathon_put_stamp);
        this.checkLayout = findViewById(R.id.check_layout);
        this.checkLayout.setOnClickListener(this.clickListener);
        this.myMissionsLayout = findViewById(R.id.left_layout);
        this.otherUserRow = findViewById(R.id.other_users_row);
        this.healthAltLayout = findViewById(R.id.healthinfo_layout_alt);
        this.socialProfileLayout = findViewById(R.id.user_social_profile_layout);
        this.hiddenLayout = findViewById(R.id.left_space_hidden_layout);
        this.otherDistanceText = findViewById(R.id.other_marathon_put_stamp);
        this.checkAltLayout = findViewById(R.id.check_layout_alt);
        this.checkAltLayout.setOnClickListener(this.clickListener);
        this.otherMissionsLayout = findViewById(R.id.right_layout);
        this.followButton = findViewById(R.id.follow_button);
        this.addDelView = findViewById(R.id.check_adddelete);
        this.addDelView.setOnClickListener(this.clickListener);
        // Both health rows are hidden on small screens, so neither can be tapped even after
        // showUserInfo wires them.
        if (DisplayUtils.isSmallScreen()) {
            this.healthLayout.setVisibility(View.GONE);
            this.healthAltLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Returns the response map that cacheUserInfo saved for this userId. onCreate treats null as
     * no cache.
     */
    private Map loadCachedUserInfo() {
        ClingSharedPreferenceUtil clingSharedPreferenceUtil = ClingSharedPreferenceUtil
                .getInstance();
        return clingSharedPreferenceUtil.loadMemberContentMap(this.userId, cacheKeyPrefix);
    }

    /**
     * Puts the profile's signature, the same string showUserInfo loads into the cover image, into
     * a one-item list for the image preview. Nothing happens before a profile is available.
     */
    private void shareUserInfo(UserProfile profile) {
        if (profile != null) {
            ArrayList arrayList = new ArrayList();
            arrayList.add(profile.signature);
            ClingCommonUtil.openImagePreviewAt(this, arrayList, 1);
        }
    }

    /**
     * Overwrites the cached entry for this userId on every member/info response.
     */
    private void cacheUserInfo(Map map) {
        ClingSharedPreferenceUtil clingSharedPreferenceUtil = ClingSharedPreferenceUtil
                .getInstance();
        clingSharedPreferenceUtil.saveMemberContentMap(this.userId, cacheKeyPrefix, map);
    }

    /**
     * Both containers are cleared first, so a repeated response replaces the mission views instead
     * of adding to them.
     */
    private void showMissions(HashMap hashMap) {
        List list = DisplayUtils.getList(hashMap, "missions");
        this.myMissionsLayout.removeAllViews();
        this.otherMissionsLayout.removeAllViews();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Map mission = (Map) iterator.next();
            // Width 0, height MATCH_PARENT (-1) and weight 1 split the row evenly; four missions,
            // for example, each take a quarter of its width.
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(0, -1, 1.0f);
            MissionItemView missionItemView = new MissionItemView(this, null);
            String url = DisplayUtils.getString(mission, "cover");
            missionItemView.bindMission(url, DisplayUtils.getInt(mission, "check_days"));
            // The own page fills the left container, and another user's page fills the right one.
            if (this.userId == DeviceState.getInstance().getUserId()) {
                this.myMissionsLayout.addView(missionItemView, layoutParams);
            } else {
                this.otherMissionsLayout.addView(missionItemView, layoutParams);
            }
        }

    }

    /**
     * Chooses a distance source, converts metres to kilometres and writes the text into the
     * own-page or the other-user field.
     */
    private void showDistance(HashMap hashMap) {
        TrailRecordDao.TrailSportTotalInfo trailSportTotalInfo =
                TrailRecordDao.queryTotalInfo();
        int distance;
        float km;
        // The server's map_totaldistance is used only when the local trail database returns no
        // total; otherwise the local total takes precedence.
        if (trailSportTotalInfo == null) {
            distance = DisplayUtils.getInt(hashMap, "map_totaldistance");
            km = distance / 1000.0f;
        } else {
            float totalDistance = trailSportTotalInfo.totalDistance;
            km = totalDistance / 1000.0f;
            distance = (int) totalDistance;
        }
        String formatDecimal = ClingCommonUtil.formatDecimal(km);
        // km / 1000 < 1 holds for totals under 1000 km. With 5003 m, km is 5.003 and 5003 % 1000
        // is 3, so ".00" is appended to the formatted value. With 5600 m the remainder of 600
        // skips the suffix.
        if (km / 1000.0f < 1.0f && distance % 1000 <= 5)
            formatDecimal += ".00";
        TextView textView;
        // Only the own page records distanceKm for the trail click handler.
        if (this.userId == DeviceState.getInstance().getUserId()) {
            this.distanceKm = km;
            textView = this.distanceText;
        } else {
            textView = this.otherDistanceText;
        }
        textView.setText(formatDecimal);
    }

    /**
     * myUserId is -1 when no signed-in profile exists, so every page is then treated as another
     * user's.
     */
    private void showUserInfo(Map map) {
        int myUserId;
        MemberProfile memberProfile = DeviceState.getInstance().getSharedHelper();
        if (memberProfile != null)
            myUserId = memberProfile.status;
        else
            myUserId = -1;
        int shownUserId = this.userId;
        // Builds a new profile from the map on every call, whether it comes from the cache or the
        // network, and replaces userInfo with it.
        UserProfile userProfile = new UserProfile(map);
        this.userInfo = userProfile;
        if (this.userId == myUserId)
            this.navBar.setNavTitle(R.string.social_userhomepage_new_title);
        else
            this.navBar.setNavTitle(userProfile.nickname);
        // The signature string is passed as the cover image URL.
        loadImage(this.coverImage, this.userInfo.signature, this.netCallback);

        // user 32 shows the official icon instead of a gender icon
        if (this.userInfo.status == 32)
        {
            levelIcon.setImageResource(R.drawable.official_icon);
        } else if (this.userInfo.gender == 0) {
            levelIcon.setImageResource(R.drawable.female_b);
        } else {
            levelIcon.setImageResource(R.drawable.male_b);
        }

        this.nameText.setText(this.userInfo.nickname);
        int lvl = this.userInfo.level;
        // Draws the profile level as a star rating inside badgeLayout.
        ClingCommonUtil.drawStarRating(this, lvl, badgeLayout, 0, 8);
        String sig = this.userInfo.signature;
        if (sig != null)
            signatureText.setText(sig);
        else
            signatureText.setText("");
        LogUtil.logInfo(TAG,
                "follow num is " + DisplayUtils.getInt(map, "follow_count"));
        // For another user's page showing user 32, only the single count text is filled, with
        // articleCount. Every other case fills the three counters with followCount, articleCount
        // and fanCount, in that order.
        if (myUserId != shownUserId && this.userId == 32)
            ((TextView) findViewById(R.id.user_point_count_text))
                    .setText(String.valueOf(this.userInfo.articleCount));
        else {
            this.followingCountText.setText(String.valueOf(this.userInfo.followCount));
            this.followerCountText.setText(String.valueOf(this.userInfo.articleCount));
            this.scoreText.setText(String.valueOf(this.userInfo.fanCount));
        }
        findViewById(R.id.user_points_layout);
        // Hidden by default; only the user-32 branch below shows it again.
        this.addDelView.setVisibility(View.GONE);
        View view2 = this.findViewById(R.id.user_points_tip_layout);
        // Own page: shows the self-only rows, wires their taps and hides the follow button.
        if (myUserId == shownUserId) {
            this.selfOnlyLayout.setVisibility(View.VISIBLE);
            this.otherUserRow.setVisibility(View.GONE);
            this.pointsLayout.setOnClickListener(this.clickListener);
            this.healthLayout.setOnClickListener(this.clickListener);
            this.profileLayout.setOnClickListener(this.clickListener);
            this.followButton.setVisibility(View.GONE);
            view2.setVisibility(View.VISIBLE);
        } else {
            // User 32 gets only the add/delete view, with no other-user row and no tip layout.
            if (this.userId == 32) {
                this.addDelView.setVisibility(View.VISIBLE);
                view2.setVisibility(View.GONE);
            } else {
                view2.setVisibility(View.VISIBLE);
                this.otherUserRow.setVisibility(View.VISIBLE);
                this.healthAltLayout.setOnClickListener(this.clickListener);
                this.socialProfileLayout.setOnClickListener(this.clickListener);
            }
            this.selfOnlyLayout.setVisibility(View.GONE);
            this.followButton.setOnClickListener(this.clickListener);

            // Cases 1 to 4 label the button and return early, which keeps it visible. Relationship
            // 0, any other value and the own page all reach the last line, which hides the button.
            // For example, relationship 2 labels it as follow, while 0 hides it.
            int relation = this.userInfo.relationship;
            if (relation != 0) {
                switch (relation) {
                    case 1:
                    case 3:
                        LogUtil.logInfo(TAG, "cancel follow");
                        this.followButton.setText(R.string.chat_detail_title);
                        return;
                    case 2:

                    case 4:
                        LogUtil.logInfo(TAG, "follow clicked");
                        this.followButton.setText(R.string.follow);
                        return;
                }
            } else
                LogUtil.logInfo(TAG, "myself");
        }
        this.followButton.setVisibility(View.GONE);
    }

    /**
     * Order matters here: userId must be settled before the cache lookup, because the key includes
     * it, and initViews must bind the views before cached data is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstance) {
        // navBar is used straight after this call, so the content layout must be set and
        // initNavBar called by the time it returns.
        super.onCreate(savedInstance);
        LogUtil.enableTag(TAG);
        ImageView imageView = (ImageView) findViewById(R.id.icon_backbackground);
        // A bitmap left in the ImageCache singleton is reused as the page background.
        Bitmap bitmap = ImageCache.getInstance().bitmap;
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);

        this.navBar.setNavBgAlpha(0.0f);
        this.userId = DeviceState.getInstance().getUserId();
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // When extras exist but have no "userid", getInt returns 0, so the page is built for
            // user id 0 rather than for the signed-in user.
            if (bundle != null)
                this.userId = bundle.getInt("userid");
        }

        UserProfile userProfile = DeviceState.getInstance().getSharedHelper();
        // On the own page the shared profile serves as userInfo until a profile response replaces
        // it.
        if (this.userId == userProfile.status)
            this.userInfo = userProfile;

        initViews();
        Map map = loadCachedUserInfo();
        // A cached map without a Map under "data" leaves hasCachedData false, so onResume requests
        // the profile.
        if (map != null) {
            Object object = map.get("data");
            if (object != null && object instanceof Map) {
                this.hasCachedData = true;
                showUserInfo((Map) object);
            }
        } else
            this.hasCachedData = false;

        View v = findViewById(R.id.uploadeavatar);
        // Tapping the avatar area previews the current profile's image, if one is loaded.
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                UserHomepageNewActivity.this.shareUserInfo(UserHomepageNewActivity.this.userInfo);
            }
        });
    }

    @Override
    protected void onResume() {
        // Nothing is requested without a requester. The profile request is skipped while a fresh
        // cache exists, but missions and extras are requested again on every resume.
        if (this.networkRequester != null) {
            MemberProfile memberProfile = DeviceState.getInstance().getSharedHelper();
            // The own page refreshes its cover from the signed-in profile before any network
            // profile arrives.
            if (this.userId == memberProfile.status)
                loadImage(this.coverImage, memberProfile.signature, this.netCallback);

            if (!this.hasCachedData || DisplayUtils.isCacheExpired())
                loadFollowStatus();

            loadCheckMissions();
            loadUserExtras();
        }
        super.onResume();
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.activity_userhomepage_new);
    }

    /**
     * One mission tile: a cover image and a check-day count whose trailing part is coloured red.
     * As an inner class it loads images through the activity's loadImage and netCallback.
     */
    private class MissionItemView extends ClingBaseView {
        private RecyclingImageView coverImage = null;
        private TextView countText = null;

        public void bindMission(String url, int checkDays) {
            UserHomepageNewActivity activity = UserHomepageNewActivity.this;
            activity.loadImage(this.coverImage, url, activity.netCallback);
            String formatString = String.format(
                    UserHomepageNewActivity.this.getString(R.string.check_user_detail_mission_days),
                    Integer.valueOf(checkDays));
            // The span starts at the length of the mission_days string, so the formatted text must
            // begin with that text. mission_days must not be longer than formatString, or setSpan
            // throws. With a 6-character prefix and a 10-character result, for example, characters
            // 6 to 9 turn red.
            int index = UserHomepageNewActivity.this.getString(R.string.mission_days).length();
            ForegroundColorSpan foregroundColorSpan =
                    new ForegroundColorSpan(getResources().getColor(R.color.tertiary_red));
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(formatString);
            spannableStringBuilder.setSpan(foregroundColorSpan, index, formatString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.countText.setText(spannableStringBuilder);
        }

        public MissionItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // With a null root the attach flag has no effect, so the inflated view is added
            // explicitly below.
            View v = LayoutInflater.from(context).inflate(R.layout.view_mission_item, null, true);
            this.coverImage = (RecyclingImageView) v.findViewById(R.id.checkcover);
            this.countText = (TextView) v.findViewById(R.id.text_checkcount);
            addView(v);
        }
    }
}
