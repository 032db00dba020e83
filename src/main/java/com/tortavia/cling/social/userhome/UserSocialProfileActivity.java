/*
 * Shows one user's social profile in a pull-to-refresh list whose adapter holds a single map entry
 * wrapping a UserProfile. onCreate picks the user from the launching intent (a passed profile,
 * else an id) and, unless a refresh is forced, restores the last saved profile and extended-info
 * maps from a per-user cache. onNetworkReady and pull-to-refresh both send two requests sharing
 * requestCallback, which routes each reply by URL prefix, caches it, merges it into the shared
 * userProfile field and then rebuilds the list on the UI thread. The follow button's label and its
 * click action both switch on the profile's relationship code, and a follow change triggers a
 * fresh fetch.
 */
package com.tortavia.cling.social.userhome;

import app.adapter.UserProfileAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.model2.UserProfile;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingApi;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class UserSocialProfileActivity extends ClingFinalBaseActivity
{
    private static final String TAG = UserSocialProfileActivity.class.getSimpleName();

    /**
     * Created on the first refresh and null until then, which refreshAdapter and onNetworkFailed
     * both read as nothing having been shown yet.
     */
    private UserProfileAdapter adapter;

    /**
     * Id sent with both profile requests; onCreate takes it from the device state, then the intent
     * extras, then the passed profile's status field.
     */
    private int userId;
    private UserProfile userProfile;
    /**
     * onCreate sets this true before reading extras, so it stays true only when the intent carries
     * no extras; when true, the cache is skipped and onNetworkReady always fetches.
     */
    private boolean forceRefresh = false;
    /**
     * Copied into profileId whenever applyProfile or applyExtInfo has to create a new UserProfile.
     */
    private int friendRequestId = 0;
    /**
     * Built in onCreate as TAG, "_", the user id and "_"; for user 42 the profile is cached under
     * "UserSocialProfileActivity_42_profile" and the extended info under
     * "UserSocialProfileActivity_42_extinfo".
     */
    private String cacheKeyPrefix;


    private void setupAdapter(List d)
    {
        this.adapter = new UserProfileAdapter(this, d);
        this.adapter.attachActivity(this, this.networkService);
    }

    /**
     * Returns null while no profile is loaded; otherwise a one-element list whose map holds the
     * profile under the key "UserProfile", which is the form the adapter receives.
     */
    private ArrayList buildAdapterData()
    {
        ArrayList adapterData = null;
        if (this.userProfile != null)
        {
            Map mapUserProfile = new HashMap();
            mapUserProfile.put("UserProfile", this.userProfile);
            adapterData = new ArrayList();
            adapterData.add(mapUserProfile);
        }
        return adapterData;
    }

    @Override
    protected void initNavBar()
    {
        this.navBar = (NavigationBarView)this.findViewById(R.id.navbar);
    }

    @Override
    protected void initListView()
    {
        this.listView = (XListView)this.findViewById(R.id.activity_info_flow_listview);
    }

    /**
     * Sends the profile and extended-info requests back to back; their replies arrive separately
     * and are told apart in requestCallback by URL. Does nothing without a requester.
     */
    private void requestProfileData()
    {
        ClingApi net = this.networkRequester;
        if (net != null)
        {
            net.requestSocialUserHome(userId, this.requestCallback);
            net.requestUserExtInfo(userId, this.requestCallback);
        }
    }

    /**
     * Either lookup may return null, and the matching apply method then leaves the profile
     * unchanged, so a cache holding only one of the two parts still yields a partial profile.
     */
    private void loadCachedData()
    {
        Map m = this.getCachedMap(this.cacheKeyPrefix+"profile");
        Map e = this.getCachedMap(this.cacheKeyPrefix+"extinfo");
        this.applyProfile(m);
        this.applyExtInfo(e);
    }

    //  cache begin
    private void applyExtInfo(Map e)
    {
        if (e != null)
        {
            // The extended-info map alone can create the profile, so a step summary may exist
            // before the main profile data arrives; an existing summary is reloaded in place.
            if (this.userProfile == null)
            {
                this.userProfile = new UserProfile();
                this.userProfile.profileId = this.friendRequestId;
            }
            UserProfile.StepSummary s = this.userProfile.stepSummary;
            if (s != null)
            {
                s.loadFromMap(e);
            }
            else
            {
                this.userProfile.stepSummary = new UserProfile.StepSummary(e);
            }
        }
    }
    private void applyProfile(Map m)
    {
        if (m != null)
        {
            // Only the response's "data" entry is used, cast to a Map; it is merged into an
            // existing profile with loadFromMap, otherwise a new profile is built from it.
            Object data = m.get("data");
            if (data != null)
            {
                Map dataMap = (Map)data;
                if (this.userProfile != null)
                {
                    this.userProfile.loadFromMap(dataMap);
                }
                else
                {
                    this.userProfile = new UserProfile(dataMap);
                    this.userProfile.profileId = this.friendRequestId;
                }
            }
        }
    }

    /**
     * The raw response map is stored, so applyExtInfo reads the same map shape whether it comes
     * from the cache or the network.
     */
    private void cacheExtInfo(Map e)
    {
        this.saveCache(this.cacheKeyPrefix+"extinfo", e);
    }
    /**
     * Storing the whole reply, not just its "data" entry, lets applyProfile treat cached and live
     * replies identically.
     */
    private void cacheProfile(Map m)
    {
        this.saveCache(this.cacheKeyPrefix+"profile", m);
    }
    //  cache end

    private void refreshAdapter()
    {
        // Posted to the UI thread so the list view and button are touched there whatever thread
        // calls this. The first call creates and attaches the adapter; later calls pass the
        // rebuilt list, which is null when no profile exists.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList d = buildAdapterData();
                if (adapter == null)
                {
                    setupAdapter(d);
                    if (adapter != null)
                    {
                        listView.setAdapter(adapter);
                    }
                }
                else
                {
                    adapter.updateData(d);
                }
                updateFollowButton();
            }
        });
    }

    private void updateFollowButton()
    {
        // Codes outside 0 to 4 leave the button unchanged, and code 0 hides it with nothing here
        // making it visible again.
        if (this.userProfile != null)
        {
            Button follow = (Button)this.findViewById(R.id.user_social_add_friend_button);
            if (follow != null)
            {
                //  0: no follow action; 1, 3: already followed; 2, 4: not followed
                switch(this.userProfile.relationship)
                {
                    case 0:
                        follow.setVisibility(View.GONE);
                        break;
                    case 1:
                    case 3:
                        follow.setText(R.string.unfollow_label);
                        break;
                    case 2:
                    case 4:
                        follow.setText(R.string.follow_label);
                        break;
                }
            }
        }
    }

    @Override
    protected void setActivityContentLayout()
    {
        this.setContentView(R.layout.user_social_profile);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);
        // The list only ever holds the single profile entry, so loading more is turned off.
        this.listView.setPullLoadEnable(false);
        this.forceRefresh = true;
        this.userId = DeviceState.getInstance().getUserId();

        Intent i = this.getIntent();
        if (i!=null)
        {
            Bundle b = i.getExtras();
            if ( b != null)
            {
                // A passed profile wins over the "userid" extra, and its status field serves as
                // the user id. A missing "userid" key gives 0 from getInt, and a missing
                // "forcerefresh" key gives false, so such a bundle loads the cache first.
                Object o = b.get("userprofile");
                if (o != null)
                {
                    UserProfile p = (UserProfile)o;
                    this.userProfile = p;
                    this.userId = p.status;
                }
                else
                {
                    this.userId = b.getInt("userid");
                }
                this.forceRefresh = b.getBoolean("forcerefresh");
                this.friendRequestId = b.getInt("friendrequestid");
            }
        }
        if (this.userProfile != null)
        {
            this.userId = this.userProfile.status;
        }
        else
        {
            // With no profile and a non-positive id the activity is closed, though the rest of
            // this method still runs after that call.
            if (this.userId <= 0)
            {
                this.closeActivity();
            }
        }
        this.listView.setLastUpdateTag(TAG+"_"+this.userId);
        this.navBar.setNavTitle(R.string.user_social_profile_title);
        this.cacheKeyPrefix = TAG+"_"+this.userId+"_";
        LogUtil.logInfo(TAG, "got user id: %d", this.userId);

        Button follow = (Button)this.findViewById(R.id.user_social_add_friend_button);
        follow.setOnClickListener(this.followClickListener);

        // Cached data is applied here only when no refresh is forced; onNetworkReady then decides
        // whether to show it without fetching.
        if (!this.forceRefresh)
        {
            this.loadCachedData();
        }
    }

    @Override
    protected void onNetworkReady()
    {
        // With cached or passed-in data and no forced refresh, the profile is shown at once, and
        // the fetch is skipped only when no network is available. Example: offline with a cached
        // profile shows the cache and stops, while a forced refresh always requests.
        if ((!this.forceRefresh) && (this.userProfile != null))
        {
            if (this.adapter == null)
            {
                this.refreshAdapter();
            }

            if (!DisplayUtils.isNetworkAvailable())
            {
                return;
            }
        }
        this.requestProfileData();
    }

    @Override
    protected void onRefresh()
    {
        this.requestProfileData();
    }

    //  network fetch begin
    private ResponseListener requestCallback = new ResponseListener(){
        @Override
        public void onNetworkFailed(ServerRequest req, Object errorMessage)
        {
            // Both indicators are stopped because either request may fail. If no adapter exists
            // yet nothing was ever shown, so the activity finishes with an OK result.
            stopRefresh();
            stopLoadMore();
            showErrorMessage(errorMessage);
            if (adapter == null)
            {
                finishWithOk();
            }
        }

        @Override
        public boolean onResponse(ServerRequest req, HashMap data)
        {
            stopRefresh();
            stopLoadMore();
            // Replies are routed by URL prefix against the server base URL. Only the profile and
            // extended-info branches fall through to refreshAdapter; friend actions finish the
            // activity, follow changes dismiss the progress and fetch the profile again so the
            // button shows the new relationship, and unknown URLs are ignored. Every branch
            // returns true.
            if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl+"user/friend/detail")
                || req.url.startsWith(ClingNetWorkService.mServerBaseUrl+"user/profile/get")
                || req.url.startsWith(ClingNetWorkService.mServerBaseUrl+"member/info?"))
            {
                cacheProfile(data);
                applyProfile(data);
            }
            else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl+"user/extinfo/get"))
            {
                cacheExtInfo(data);
                applyExtInfo(data);
            }
            else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/friend/pass"))
            {
                finishWithOk();
                return true;
            }
            else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/friend/deny"))
            {
                finishWithOk();
                return true;
            }
            else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/friend/delete"))
            {
                finishWithOk();
                return true;
            }
            else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/friend/add"))
            {
                finishWithOk();
                return true;
            }
            else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "follow/add?"))
            {
                dismissProgressAsync();
                requestProfileData();
                return true;
            }
            else if (req.url.startsWith(ClingNetWorkService.mServerBaseUrl + "follow/cancel?"))
            {
                dismissProgressAsync();
                requestProfileData();
                return true;
            }
            else
            {
                return true;
            }
            refreshAdapter();
            return true;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest req, Object data)
        {

        }

        @Override
        public void onResponse(ServerRequest req, String data)
        {

        }

        @Override
        public boolean onSimpleResponse(ServerRequest req, HttpResponse data)
        {
            return false;
        }
    };
    //  network fetch end

    private View.OnClickListener followClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Clicks are ignored until a profile is loaded, since the action depends on its
            // relationship code; the target user is the profile's status field.
            if (userProfile != null && networkRequester != null
                    && v.getId() == R.id.user_social_add_friend_button)
            {
                switch(userProfile.relationship)
                {
                    // Code 0 only logs, and updateFollowButton hides the button for that code.
                    case 0:
                        //  add/delete
                        LogUtil.logInfo(TAG, "add/del clicked");
                        break;
                    case 1:
                    case 3:
                        //  cancel follow
                        LogUtil.logInfo(TAG, "cancel follow clicked");
                        if (networkRequester != null)
                        {
                            // This progress is dismissed in requestCallback when the follow or
                            // cancel reply arrives.
                            showDefaultProgress();
                            networkRequester.cancelFollowUser(userProfile.status, requestCallback);
                        }
                        break;
                    case 2:
                    case 4:
                        //  follow
                        LogUtil.logInfo(TAG, "follow clicked");
                        if (networkRequester != null)
                        {
                            showDefaultProgress();
                            networkRequester.followUser(userProfile.status, requestCallback);
                        }
                        break;
                }
            }
        }
    };
}
