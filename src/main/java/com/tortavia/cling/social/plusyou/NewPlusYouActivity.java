/*
 * Shows a discovery screen with a strip of up to ten featured avatars in two rows and three friend
 * panels for popular, active and city users. onCreate first renders the last cached server
 * response (loadCachedData, then parseFeatureData, then the refresh and bind methods), so the
 * screen fills before any network call. requestData asks for fresh data. networkListener's map
 * response caches the raw map, rebuilds the four shared lists through parseFeatureData, and reruns
 * the row and panel binding on the UI thread. Tapping a panel's navigation opens
 * PlusyouFriendlistActivty with that panel's type number.
 */
package com.tortavia.cling.social.plusyou;

import app.model.UserBrief;
import app.model2.UserProfile;
import app.net.ResponseListener;
import app.net.ServerRequest;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingApi;
import app.util2.ClingCommonUtil;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingPlusYouFriendListTypeView;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.refreshview.XRefreshView;
import com.tortavia.cling.social.SocialSearchActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;

public class NewPlusYouActivity extends ClingFinalBaseActivity
{
    public static final String TAG = NewPlusYouActivity.class.getSimpleName();

    private int pageSize = 15;
    private int pageIndex = 1;

    private final UserProfile userInfoCache = DeviceState.getInstance().getSharedHelper();

    private RelativeLayout leftAvatarRow;
    private RelativeLayout rightAvatarRow;

    private TextView nameView;
    private ClingPlusYouFriendListTypeView hottestView;
    private ClingPlusYouFriendListTypeView mostActiveView;
    private ClingPlusYouFriendListTypeView cityView;

    private XRefreshView refreshView = null;

    /**
     * Avatar URLs collected from every list across all parses; it is created lazily and never
     * cleared, and being a set it holds each URL once.
     */
    private HashSet avatarUrls = null;

    /**
     * Lists of UserBrief filled by parseFeatureData; each stays null until the server first
     * returns a non-empty array for its key, and the null check decides whether onResponse rebinds
     * that panel.
     */
    private ArrayList popularList;
    private ArrayList activeList;
    private ArrayList cityList;
    private ArrayList featureList;

    /**
     * Records the type number of the last panel whose navigation was tapped.
     */
    private int friendListType;

    /**
     * Lazily creates the set on first use; addSafeText does the insertion.
     */
    private void addAvatarUrl(String url)
    {
        if (avatarUrls == null) {
            avatarUrls = new HashSet();
        }
        addSafeText(url, avatarUrls);
    }

    private void initViews()
    {
        ImageView imageView = (ImageView) findViewById(R.id.imageview_new_plusyou_feature_me);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                LogUtil.logInfo(TAG, "to featureme activity");

                // Asks the parent view not to intercept the rest of this touch sequence before the
                // new activity opens.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                openActivity(FeaturemeActivity.class);
            }
        });

        leftAvatarRow = (RelativeLayout) findViewById(R.id.layout_new_plusyou_avatar_like_row_one);
        rightAvatarRow = (RelativeLayout) findViewById(R.id.layout_new_plusyou_avatar_like_row_two);

        ImageView nearByView = (ImageView) findViewById(R.id.imageview_new_plusyou_near_by);
        nearByView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The nearby screen opens only with location permission; without it the user gets
                // a toast instead.
                if (ClingCommonUtil.hasLocationPermission()) {
                    openActivity(ClingNearByActivity.class);
                } else {
                    showToast(R.string.text_plusyou_require_location_permission);
                }
            }
        });

        nameView = (TextView) findViewById(R.id.textview_new_plusyou_name);

        // Prefers the abbreviated address and falls back to the full one when it is null or empty;
        // if both are null the text view keeps its layout text.
        String location = userSettings.getLastAbbrAddress();
        if ((location == null) || (location.length() <= 0)) {
            location = userSettings.getLastAddress();
        }
        if (location != null) {
            nameView.setText(getString(R.string.text_gender_male)
                    + " "
                    + location);
        }

        hottestView = (ClingPlusYouFriendListTypeView) findViewById(R.id.friendlistview_new_plusyou_hottest);
        mostActiveView = (ClingPlusYouFriendListTypeView) findViewById(R.id.friendlistview_new_plus_you_mostactive);
        cityView = (ClingPlusYouFriendListTypeView) findViewById(R.id.friendlistview_new_plus_you_city);

    }

    private void loadCachedData()
    {
        // Uses the same key that cacheData writes, so the screen starts from the last successful
        // response.
        Map cache = getCachedMap(TAG + "_NewPlusyou");
        parseFeatureData(cache);
    }

    /**
     * Reads the "data" map and then the "feature", "popular", "active" and "city" arrays, turning
     * each entry into a UserBrief. An existing list is cleared before refilling, so a response
     * missing a key leaves that list empty but non-null, while a list never created stays null.
     */
    private void parseFeatureData(Map dest)
    {
        if (dest != null) {
            Map data = DisplayUtils.getMap(dest, "data");

            ArrayList feature = DisplayUtils.getList(data, "feature");

            if (featureList != null) {
                featureList.clear();
            }

            if ((feature != null) && (feature.size() > 0)) {
                for (Iterator iter = feature.iterator(); iter.hasNext(); ) {
                    Map user = (Map) iter.next();
                    UserBrief person = new UserBrief(user);

                    if (featureList == null) {
                        featureList = new ArrayList();
                    }
                    featureList.add(person);

                    // Every parsed person's avatar joins the shared set, so the saved avatars span
                    // all four sections.
                    addAvatarUrl(person.avatar);
                }
            }


            ArrayList population = DisplayUtils.getList(data, "popular");

            if (popularList != null) {
                popularList.clear();
            }

            if ((population != null) && (population.size() > 0)) {
                for (Iterator iter = population.iterator(); iter.hasNext(); ) {
                    Map user = (Map) iter.next();
                    UserBrief person = new UserBrief(user);

                    if (popularList == null) {
                        popularList = new ArrayList();
                    }

                    popularList.add(person);

                    addAvatarUrl(person.avatar);
                }
            }

            ArrayList active = DisplayUtils.getList(data, "active");

            if (activeList != null) {
                activeList.clear();
            }

            if ((active != null) && (active.size() > 0)) {
                for (Iterator iter = active.iterator(); iter.hasNext(); ) {
                    Map user = (Map) iter.next();
                    UserBrief person = new UserBrief(user);

                    if (activeList == null) {
                        activeList = new ArrayList();
                    }

                    activeList.add(person);

                    addAvatarUrl(person.avatar);
                }
            }

            ArrayList city = DisplayUtils.getList(data, "city");

            if (cityList != null) {
                cityList.clear();
            }

            if ((city != null) && (city.size() > 0)) {
                for (Iterator iter = city.iterator(); iter.hasNext(); ) {
                    Map user = (Map) iter.next();
                    UserBrief person = new UserBrief(user);

                    if (cityList == null) {
                        cityList = new ArrayList();
                    }

                    cityList.add(person);
                    addAvatarUrl(person.avatar);
                }
            }

            // Saves the accumulated avatar set under this screen's tag once all four lists are
            // rebuilt.
            userSettings.saveRecentAvatars(TAG, avatarUrls);
        }
    }

    /**
     * Does nothing when no requester is available; the reply arrives in networkListener.
     */
    private void requestData()
    {
        ClingApi networkRequester = this.networkRequester;
        if (networkRequester != null) {
            networkRequester.requestNewPlusyouList(networkListener);
        }
    }

    private void cacheData(Map dest)
    {
        if (dest != null) {
            saveCache(TAG + "_NewPlusyou", dest);
        }
    }

    /**
     * With featured users present, rebuilds both rows from scratch. With none, it requests data
     * instead; onResponse calls back here only when the list is non-empty, so an empty reply does
     * not loop.
     */
    private void refreshAvatarRows()
    {
        if ((featureList != null) && (featureList.size() > 0)) {
            int i = 0;

            leftAvatarRow.removeAllViews();
            rightAvatarRow.removeAllViews();

            // at most ten avatars: five in each row
            while ((i < featureList.size()) && (i <= 9)) {
                UserBrief person = (UserBrief) featureList.get(i);

                LogUtil.logInfo(TAG, "person id: %d, avatar: %s ", person.userId, person.avatar);

                addAvatarUrl(person.avatar);

                RecyclingImageView avatarView = new RecyclingImageView(this);

                // Ids start at 1 so each view can name the view added before it as its RIGHT_OF
                // anchor.
                avatarView.setId(i + 1);

                // Every avatar is a 45dp square with fixed margins.
                RelativeLayout.LayoutParams relativeparam = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(45.0F),
                        DisplayUtils.dpToPx(45.0F));

                if ((i + 1) >= 1) {
                    relativeparam.addRule(RelativeLayout.RIGHT_OF, i);

                    relativeparam.leftMargin = DisplayUtils.dpToPx(22.0F);
                    relativeparam.topMargin = DisplayUtils.dpToPx(5.0F);
                    relativeparam.bottomMargin = DisplayUtils.dpToPx(10.0F);
                }

                avatarView.setLayoutParams(relativeparam);

                // Image downloads for these views come back through networkListener's
                // onFileDownloadResponse.
                loadImageCached(avatarView, person.avatar, networkListener, true, true);

                // Indexes 0 to 4 go to the left row and 5 to 9 to the right; with seven featured
                // users, five land left and two right.
                if (i < 5) {
                    leftAvatarRow.addView(avatarView);
                } else {
                    rightAvatarRow.addView(avatarView);
                }
                i++;
            }
        } else {
            requestData();
        }
    }

    /**
     * Type 0 is the popular panel; the numbers match the type switch in PlusyouFriendlistActivty
     * (0 popular, 1 active, 3 city).
     */
    private void bindHottestView()
    {
        if (hottestView != null) {
            hottestView.setFriendListType(0);
            hottestView.setHottestValue(popularList);
            hottestView.setNetworkResponse(networkListener);
            hottestView.setAvatars(popularList);
            hottestView.refreshUsers(popularList);
            hottestView.setOnClickNavListener(navClickListener);
        }
    }

    private void bindMostActiveView()
    {
        if (mostActiveView != null) {
            mostActiveView.setFriendListType(1);
            mostActiveView.setMostActiveLevel(activeList);
            mostActiveView.setNetworkResponse(networkListener);
            mostActiveView.setAvatars(activeList);
            mostActiveView.refreshUsers(activeList);
            mostActiveView.setOnClickNavListener(navClickListener);
        }
    }

    private void bindCityView()
    {
        if (cityView != null) {
            cityView.setFriendListType(3);
            cityView.setNetworkResponse(networkListener);
            cityView.setAvatars(cityList);
            cityView.refreshUsers(cityList);

            cityView.setOnClickNavListener(navClickListener);
        }
    }

    /**
     * The chosen type travels under the key "social_plusyou_typefriendlist", which
     * PlusyouFriendlistActivty reads to pick its title and request.
     */
    private ClingPlusYouFriendListTypeView.OnNavClickListener navClickListener = new ClingPlusYouFriendListTypeView.OnNavClickListener()
    {
        @Override
        public void onNavClick(int nActionID)
        {
            friendListType = nActionID;
            Bundle bundle = new Bundle();
            bundle.putInt("social_plusyou_typefriendlist", nActionID);
            openActivityWithBundle(PlusyouFriendlistActivty.class, bundle);
        }

    };

    protected ResponseListener networkListener = new ResponseListener()
    {

        @Override
        public void onResponse(ServerRequest request, String text)
        {
        }

        @Override
        public boolean onSimpleResponse(ServerRequest request, HttpResponse response)
        {
            return false;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object response)
        {
            createImageView(request.url, response);
        }

        // Stops both refresh indicators and then handles only URLs starting with the base URL plus
        // "user/plus?". Other URLs are ignored, yet true is still returned. The raw map is cached
        // before parsing, so the next launch sees the same data.
        @Override
        public boolean onResponse(ServerRequest request, HashMap dest)
        {
            stopRefresh();
            stopLoadMore();

            String url = ClingNetWorkService.mServerBaseUrl + "user/plus?";

            if (request.url.startsWith(url)) {
                cacheData(dest);
                parseFeatureData(dest);

                // Parsing happens on the calling thread; only view updates are posted to the UI
                // thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The timestamp key combines the tag with the user id, the same key
                        // onCreate reads, so each user sees their own last-refresh time.
                        userSettings.setPullRefreshTimestamp(TAG
                                + DeviceState.getInstance().getUserId());
                        refreshView.setLastRefreshTime(DateUtils.getNowMillis());
                        refreshView.stopRefresh();

                        // Only lists that exist are rebound, so a section whose key never arrived
                        // keeps its current content.
                        if ((featureList != null) && (featureList.size() > 0)) {
                            refreshAvatarRows();
                        }

                        if (popularList != null) {
                            bindHottestView();
                        }
                        if (activeList != null) {
                            bindMostActiveView();
                        }

                        if (cityList != null) {
                            bindCityView();
                        }
                    }
                });
            }
            return true;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object errorMessage)
        {
            LogUtil.logInfo(TAG, "network failed is in");
            LogUtil.logInfo(TAG, "the failed request is " + request.requestName);

            // On failure the indicators still stop, so the pull-to-refresh header does not stay
            // open.
            stopRefresh();
            stopLoadMore();

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshView.stopRefresh();
                }
            });

            showErrorMessage(errorMessage);
        }
    };

    @Override
    protected void initNavBar()
    {
        navBar = (NavigationBarView) findViewById(R.id.view_new_plusyou_navbar);
    }

    /**
     * Left empty because pull-to-refresh is driven by the XRefreshView listener set in onCreate.
     */
    @Override
    protected void onRefresh()
    {
    }

    @Override
    protected void onNavText2Clicked()
    {
        // The right-hand navigation button opens user search.
        openActivity(SocialSearchActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);

        navBar.setNavTitle(R.string.social_main_tab_copy_plusyou);

        navBar.setNavRightImage(R.drawable.discoverplus_08);

        navBar.setNavRightImageSize(DisplayUtils.dpToPx(25.0F), DisplayUtils.dpToPx(25.0F));

        navBar.setNavRightImageRightMargin(DisplayUtils.dpToPx(15.0F));

        // Views must be found before the cached data is bound into them; the bind calls that
        // follow show cached content before any network reply.
        initViews();

        loadCachedData();

        // Also triggers a request when the cache held no featured users.
        refreshAvatarRows();

        bindHottestView();

        bindMostActiveView();

        bindCityView();

        // The refresh view is wired only after the cached content is bound.
        refreshView = (XRefreshView) findViewById(R.id.xrefreshview_new_plusyou);

        refreshView.setPullRefreshEnable(true);

        long time = userSettings.getPullRefreshTimestamp(TAG
                + DeviceState.getInstance().getUserId());

        refreshView.setLastRefreshTime(time);

        refreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener()
        {

            @Override
            public void onRefresh()
            {
                // A pull on the refresh view goes straight to requestData.
                requestData();
            }

            @Override
            public void onHeaderMove(double fraction, int dstatus)
            {
            }

            @Override
            public void onRelease(boolean moveUp)
            {
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // cached lists are reused unless the check demands a reload
        if ((DisplayUtils.isLoggedIn() == true)
               || (featureList== null)
                || (featureList.size() <= 0)
                || (popularList == null)
                || (popularList.size() < 0)
                || (activeList == null)
                || (activeList.size() < 0)
                || (cityList == null)
                || (cityList.size() < 0)) {
            // A request is issued when isLoggedIn returns true, when the featured list is missing
            // or empty, or when any other list is null. This can follow right after the request
            // made from onCreate.
            requestData();
        }
    }

    @Override
    protected void setActivityContentLayout()
    {
        // Supplies the layout that holds every view id looked up above.
        setContentView(R.layout.activity_new_plusyou);
    }
}
