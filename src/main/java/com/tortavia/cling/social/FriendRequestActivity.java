/*
 * Shows one incoming friend request and lets the user accept or deny it. onCreate reads the
 * requester's details and the request id from the intent extras. bindData then fills the header
 * view and wires both buttons to buttonClickListener. A tap sends an agree or reject call with
 * requestCallback, and the map reply for either outcome closes the screen through finishWithOk.
 * onNetworkReady loads the avatar separately, and the downloaded image comes back through the same
 * callback.
 */
package com.tortavia.cling.social;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.SocialUserHeaderView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;

import app.net.ResponseListener;
import app.net.ServerRequest;

public class FriendRequestActivity extends ClingFinalBaseActivity {
    private Button agreeButton = null;
    private RecyclingImageView avatarView = null;
    private Button denyButton = null;
    private ImageView genderView = null;
    private String logTag = FriendRequestActivity.class.getSimpleName();
    private RelativeLayout genderNicknameLayout = null;

    /**
     * These requester fields are filled from the intent extras in onCreate and keep these defaults
     * when there are no extras.
     */
    private int gender = 0;
    private String nickname = null;
    private String avatarUrl = null;
    private long signupTime = 0;
    private int level = 0;
    private String verifyMessage = null;
    private TextView nicknameView = null;
    private RelativeLayout levelLayout = null;
    private SocialUserHeaderView userHeaderView = null;
    private TextView verifyMessageView = null;
    private ResponseListener requestCallback = new ResponseListener() {
        @Override
        public void onFileDownloadResponse(ServerRequest request, Object obj) {
            // Avatar downloads started in onNetworkReady arrive here and go to createImageView
            // along with their URL.
            createImageView(request.url, obj);
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object obj) {
        }

        @Override
        public void onResponse(ServerRequest request, String str) {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse httpResponse) {
            return false;
        }

        // Either accepting or denying the request closes the screen
        @Override
        public boolean onResponse(ServerRequest request, HashMap map) {
            // Only URLs starting with user/friend/pass or user/friend/deny finish the screen; any
            // other map reply still returns true but leaves the screen open.
            if (!request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/friend/pass")) {
                if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/friend/deny")) {
                    finishWithOk();
                }
                return true;
            }
            finishWithOk();
            return true;
        }
    };
    /**
     * Stays 0 when the extras lack friendrequestid, because Bundle.getInt returns 0 for a missing
     * key.
     */
    private int requestId = 0;
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.agree_button:
                    // A requestId of 0 or below turns the tap into a no-op, so a screen opened
                    // without a valid id sends neither agree nor reject.
                    if (requestId > 0) {
                        networkRequester.agreeFriendRequest(requestId, requestCallback);
                        return;
                    }
                    return;
                case R.id.deny_button:
                    if (requestId > 0) {
                        networkRequester.rejectFriendRequest(requestId, requestCallback);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };

    @Override
    protected void initNavBar() {
        navBar = (NavigationBarView) findViewById(R.id.friend_request_nav_bar);
    }

    @Override
    protected void setActivityContentLayout() {
        setContentView(R.layout.social_friend_request);
    }

    @Override
    protected void onRefresh() {
    }

    @Override
    protected void onNetworkReady() {
        LogUtil.logInfo(logTag, "msAvatarUrl is " + avatarUrl);
        // Uses the avatarUrl read in onCreate, which is null if the intent had no extras.
        loadImageCached(avatarView, avatarUrl, requestCallback, true, true);
    }

    protected void initViews() {
        userHeaderView = (SocialUserHeaderView) findViewById(R.id.user_header_view);
        // The avatar, gender, nickname and level views all belong to userHeaderView, so it must be
        // found first.
        avatarView = (RecyclingImageView) userHeaderView.getAvatarView();
        genderNicknameLayout = userHeaderView.getLayoutGenderNickname();
        userHeaderView.setGenderLayoutVisible(true);
        nicknameView = userHeaderView.getTxtvNickname();
        genderView = userHeaderView.getImgvGender();
        userHeaderView.setTextview2Visible(true);
        levelLayout = userHeaderView.getLayoutLevel();
        userHeaderView.setLevelVisible(true);
        verifyMessageView = (TextView) findViewById(R.id.verify_message_view);
        agreeButton = (Button) findViewById(R.id.agree_button);
        denyButton = (Button) findViewById(R.id.deny_button);
    }

    protected void bindData() {
        nicknameView.setText(nickname);
        ImageView imageView = genderView;
        int genderIcon;
        // Any gender above 0 gets the male icon. Zero gets the female icon, and so do negative
        // values; 0 is also the value when the extra is missing.
        if (gender > 0) {
            genderIcon = R.drawable.usr_profile_genderbtn_male;
        } else {
            genderIcon = R.drawable.usr_profile_genderbtn_female;
        }
        imageView.setBackgroundResource(genderIcon);
        // Formatting with Locale.US keeps the yyyy/MM/dd digits ASCII whatever the device locale;
        // the result is then placed into the share_model_register_date format string.
        String formatSeconds = DateUtils.formatSeconds(signupTime, new SimpleDateFormat("yyyy/MM/dd", Locale.US));
        String signupFormat = getString(R.string.share_model_register_date);
        String signupText = String.format(signupFormat, formatSeconds);
        userHeaderView.setTextview2String(signupText);
        userHeaderView.addSubView(level, levelLayout, 12, 9);
        verifyMessageView.setText(verifyMessage);
        agreeButton.setOnClickListener(buttonClickListener);
        denyButton.setOnClickListener(buttonClickListener);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LogUtil.enableTag(logTag);
        // navBar is used right after super.onCreate, so it must already be assigned by then.
        navBar.setNavTitle(R.string.vg_friend_request);
        initViews();
        Bundle extras = getIntent().getExtras();
        // Without extras, bindData never runs, leaving the header empty and the buttons without
        // click listeners.
        if (extras != null) {
            avatarUrl = extras.getString("friendrequestavatar");
            nickname = extras.getString("friendrequestnickname");
            gender = extras.getInt("friendrequestgender");
            signupTime = extras.getLong("friendrequestsignuptime");
            level = extras.getInt("friendrequestlevel");
            verifyMessage = extras.getString("friendrequestverifymessage");
            requestId = extras.getInt("friendrequestid");
            bindData();
        }
    }
}
