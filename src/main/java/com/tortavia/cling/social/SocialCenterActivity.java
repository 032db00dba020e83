/*
 * Shows the social hub screen: a banner of featured sports or blog items on top, followed by a
 * fixed list of social entries that open the club, community, check-in, friends and, when enabled,
 * store screens. onCreate builds the entries and fills the banner from content cached in shared
 * preferences. onNetworkReady then builds the adapter and, unless cached banner images exist and
 * no refresh is required, requests fresh top content. Each reply goes through networkCallback to
 * showContent, which parses it, rebuilds the adapter data and caches it again. Item positions,
 * toSocialIndex and updateSocialItemExtras all rely on the order in which addSocialItems adds
 * entries.
 */
package com.tortavia.cling.social;

import app.adapter.BannerAdapter;

import app.model.EventInfo;
import app.model.Statistic;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.FileConstants;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.social.check.CheckDetailActivity;
import com.tortavia.cling.social.check.SocialCheckMainActivity;
import com.tortavia.cling.social.group.HealthClubBriefActivity;
import com.tortavia.cling.social.group.HealthClubMainActivity;
import com.tortavia.cling.social.plusyou.NewPlusYouActivity;
import com.tortavia.cling.social.tip.BlogDetailsActivity;
import com.tortavia.cling.social.tip.CommunityNewActivity;
import com.tortavia.cling.social.tip.SportDetailsActivity;
import com.tortavia.cling.social.userhome.UserHomepageNewV2Activity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.blur.TopCenterImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;
import app.util2.ImageCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.model2.MemberProfile;

import app.net.ResponseListener;
import app.net.ServerRequest;

public class SocialCenterActivity extends ClingFinalBaseActivity
{
    private static final String TAG = SocialCenterActivity.class.getSimpleName();

    /**
     * Parsed EventInfo banner items, kept in the same order as sportImageUrls so that banner page
     * i maps to sportItems[i].
     */
    private ArrayList<Object> sportItems;
    /**
     * Backing list handed to the adapter; it is created once and refilled in place by
     * refreshAdapter.
     */
    private ArrayList<Object> listEntries = null;
    /**
     * Statistic entries for the lower list, in the order added by addSocialItems: club, community,
     * check-in, friends, then store if shown.
     */
    private ArrayList<Object> socialItems;
    /**
     * Image URLs of the banner pages; a non-empty list tells onNetworkReady that cached content
     * can be shown without a request.
     */
    private ArrayList<String> sportImageUrls;

    private BannerAdapter adapter;

    private AdapterView.OnItemClickListener socialItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            LogUtil.logInfo(TAG, "onItemClick: pos=%d", position);

            // List positions are two ahead of socialItems indexes (see toSocialIndex), so position
            // 2 is the club entry and position 6 is the store entry; positions 0 and 1 open
            // nothing.
            switch (position) {
                case 2:
                    SocialCenterActivity.this.openActivity(HealthClubMainActivity.class);
                    break;

                case 3:
                    SocialCenterActivity.this.openActivity(CommunityNewActivity.class);
                    break;

                case 4:
                    SocialCenterActivity.this.openActivity(SocialCheckMainActivity.class);
                    break;

                case 5:
                    // Friends opens only when location privacy is already above zero; otherwise a
                    // confirm dialog is shown, and the null check keeps repeated taps from
                    // stacking dialogs.
                    if (DeviceState.getInstance().getSharedHelper().privacy.prLoc > 0) {
                        SocialCenterActivity.this.openActivity(NewPlusYouActivity.class);
                    } else if (SocialCenterActivity.this.privacyDialog == null) {
                        // ask the user to make the location visible first
                        SocialCenterActivity.this.privacyDialog = SocialCenterActivity.this.showTipsDialog(2131232147,
                                2131822422, 2131822576, 2131822519, 2131822438, null,
                                SocialCenterActivity.this.privacyConfirmListener,
                                SocialCenterActivity.this.privacyCancelListener);
                    }
                    break;

                case 6: {
                    // Picks the page language from the device locale: "zh" gives "zh-cn", and
                    // anything else, for example "fr", gives "en-us".
                    String sysLanguage = Locale.getDefault().getLanguage();
                    LogUtil.logInfo(TAG,"sysLanguage is "+sysLanguage);
                    String local = "en-us";
                    if (sysLanguage!=null
                            && sysLanguage.length()>0
                            && sysLanguage.equals("zh")) {
                        local = "zh-cn";
                    }
                    // The user id and the Uri-encoded userName go into the query string, and the
                    // result is opened with ACTION_VIEW outside this activity.
                    String url = String.format(Locale.US, "%s?lang=%s&userid=%d&access_token=%s", "https://m.store.example/global/init", local, DeviceState.getInstance().getUserId(), Uri.encode(DeviceState.getInstance().userName));
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    SocialCenterActivity.this.startActivity(intent);
                    break;
                }
            }
        }
    };

    /**
     * Shared callback for the banner request, the profile edit, the profile refetch and the avatar
     * download; replies are routed by URL prefix.
     */
    private ResponseListener networkCallback = new ResponseListener()
    {
        @Override
        public boolean onSimpleResponse(ServerRequest serverRequest, HttpResponse httpResponse)
        {
            return false;
        }

        @Override
        public void onNetworkFailed(ServerRequest request, Object errorObj)
        {
            SocialCenterActivity.this.stopRefresh();
        }

        @Override
        public void onResponse(ServerRequest request, String response)
        {

        }

        @Override
        public boolean onResponse(ServerRequest request, HashMap map)
        {
            // Returning before any view work means replies that arrive after destruction do not
            // touch views.
            if (SocialCenterActivity.this.isDestroyed())
                return true;

            SocialCenterActivity.this.stopRefresh();

            // Banner content is shown and cached; a profile edit reply, sent after the privacy
            // dialog is confirmed, triggers a refetch of the user profile.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "act/super/get")) {
                LogUtil.logInfo(TAG, "url: %s, map:%s", request.url, map.toString());
                SocialCenterActivity.this.finishListLoading();
                SocialCenterActivity.this.showContent(map);
            } else if ((request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit"))) {
                LogUtil.logInfo(TAG,"onResponse user/profile/edit map is "+ map.toString());
                SocialCenterActivity.this.refreshUserProfile();
            }

            return true;
        }

        @Override
        public void onFileDownloadResponse(ServerRequest request, Object filePath)
        {
            if (SocialCenterActivity.this.isDestroyed())
                return;

            LogUtil.logInfo(TAG, "onFileDownloadResponse(), url: %s", request);
            // The avatar download requested by loadNavRightImage arrives here; the nav image is
            // restyled on the UI thread after the image view is created.
            SocialCenterActivity.this.createImageView(request.url, filePath);
            SocialCenterActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    SocialCenterActivity.this.styleNavRightImage();
                }
            });
        }
    };

    private BannerAdapter.PageClickListener sportClickListener = new BannerAdapter.PageClickListener()
    {
        @Override
        public void onPageSelected(int position)
        {
            // The bounds check skips any page index that has no matching parsed item.
            if (position >= 0 && position < SocialCenterActivity.this.sportItems.size()) {
                // handle sports image click events
                EventInfo eventItem = (EventInfo) SocialCenterActivity.this.sportItems.get(position);
                LogUtil.logInfo(TAG, "clicked sports id: %d, type=%s", eventItem.id, eventItem.type);
                // The type selects the detail screen: "super" opens sport details under
                // FileConstants.idKey, "blog" opens blog details under "id", and any other type is
                // ignored.
                if (eventItem.type.equalsIgnoreCase("super")) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(FileConstants.idKey, eventItem.id);
                    SocialCenterActivity.this.openActivityWithBundle(SportDetailsActivity.class, bundle);
                } else if (eventItem.type.equalsIgnoreCase("blog")) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", eventItem.id);
                    SocialCenterActivity.this.openActivityWithBundle(BlogDetailsActivity.class, bundle);
                }
            }
        }
    };

    /**
     * Holds the open privacy dialog; both buttons clear it so that the next tap on the friends
     * entry can show it again.
     */
    private AlertDialog privacyDialog = null;

    private View.OnClickListener privacyConfirmListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (SocialCenterActivity.this.privacyDialog != null) {
                SocialCenterActivity.this.privacyDialog.dismiss();
                SocialCenterActivity.this.privacyDialog = null;
            }
            // Confirming sends the location-visible setting; the friends screen is not opened from
            // here.
            SocialCenterActivity.this.loadPrivacySettings();
        }
    };

    private View.OnClickListener privacyCancelListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (SocialCenterActivity.this.privacyDialog != null) {
                SocialCenterActivity.this.privacyDialog.dismiss();
                SocialCenterActivity.this.privacyDialog = null;
            }
        }
    };

    /**
     * Adds the social entries, where id holds a drawable resource; the store entry is added only
     * for the Cling package when the store is not hidden. The order must match the click positions
     * and toSocialIndex.
     */
    private void addSocialItems()
    {
        Statistic s;

        s = new Statistic();
        s.id = R.drawable.ic_club;
        s.name = getString(R.string.text_cling_club);
        s.description = getString(R.string.text_cling_club_info);
        socialItems.add(s);

        s = new Statistic();
        s.id = R.drawable.ic_community;
        s.name = getString(R.string.text_local_cnc);
        s.description = getString(R.string.text_local_cnc_placeholder);
        socialItems.add(s);

        s = new Statistic();
        s.id = R.drawable.ic_health;
        s.name = getString(R.string.tex_checkin);
        s.description = getString(R.string.text_checkin_title);
        socialItems.add(s);

        s = new Statistic();
        s.id = R.drawable.ic_plus_you;
        s.name = getString(R.string.comm_friends);
        s.description = getString(R.string.tex_plus_you_des);
        socialItems.add(s);

        if (ClingCommonUtil.isClingPackage() && !DisplayUtils.isStoreHidden()) {
            s = new Statistic();
            s.id = R.drawable.ic_store;
            s.name = getString(R.string.cling_store);
            s.description = getString(R.string.cling_store_desc);
            socialItems.add(s);
        }

        // Must run after the entries exist, because updateSocialItemExtras reads indexes 0 to 3.
        updateSocialItemExtras();
    }

    /**
     * Sends {"privacy": {"prloc": 1}}. The response for user/profile/edit is handled in
     * networkCallback.
     */
    private void loadPrivacySettings()
    {
        showDefaultProgress();
        // Without a requester, nothing is sent, but the progress indicator has already been shown.
        if (networkRequester != null) {
            Map<String,Object>jsonMap = new HashMap<>();
            jsonMap.put("prloc", 1); // visible at location
            Map<String,Object> rootMap = new HashMap<>();
            rootMap.put("privacy",jsonMap);
            networkRequester.setUserProfile(rootMap, networkCallback);
        }
    }


    /**
     * Maps a click position to a socialItems index by subtracting 2, for example 5 to 3; positions
     * below 2 map to 0.
     */
    private int toSocialIndex(int idx)
    {
        int x = 0;

        if (idx >= 2)
            x = idx - 2;

        return x;
    }

    @Override
    protected void onRefresh()
    {
        loadTopContent();
    }

    private void loadTopContent()
    {
        if (networkRequester != null)
            networkRequester.requestSuperSportsByType("top", 3, networkCallback);
    }


    /**
     * Asks for the user profile again, answered on networkCallback, but only when a requester exists.
     */
    private void refreshUserProfile()
    {
        if (networkRequester != null)
            refetchUserProfile(networkCallback);
    }

    /**
     * Replaces both banner lists with the "data" array of the map; a null map or missing array
     * leaves the previous content. Any parse exception is printed and the lists may be left partly
     * filled.
     */
    private void parseSportItems(Map sportMap)
    {
        if (sportMap != null) {
            try {
                ArrayList sportsList = (ArrayList) sportMap.get("data");
                if (sportsList != null) {
                    // Needs sportImageUrls to exist already, which is why onCreate creates it
                    // before calling loadCachedContent.
                    sportImageUrls.clear();
                    if (sportItems == null)
                        sportItems = new ArrayList<>();

                    sportItems.clear();
                    for (Iterator iter = sportsList.iterator(); iter.hasNext(); ) {
                        EventInfo info = new EventInfo((Map) iter.next());
                        sportItems.add(info);
                        sportImageUrls.add(info.imageUrl);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void initNavBar()
    {
        navBar = ((NavigationBarView) findViewById(R.id.socialCenterNavigationBar));
        // Starts the nav bar fully transparent; onCreate applies the same alpha again.
        navBar.setNavBgAlpha(0.0f);
    }

    @Override
    protected void onNavText2Clicked()
    {
        Bundle bundle = new Bundle();
        // The nav text opens the current user's own homepage.
        bundle.putInt("userid", DeviceState.getInstance().getUserId());
        openActivityWithBundle(UserHomepageNewV2Activity.class, bundle);
    }

    @Override
    protected void initListView()
    {
        listView = (XListView) findViewById(R.id.xlist_social_center);
    }

    private void loadCachedContent()
    {
        // Reads back the map that cacheContent saved under the same key, so the last banner can
        // appear before any network reply.
        Map contentMap = ClingSharedPreferenceUtil.getInstance().loadContentMap("social_center_content");
        parseSportItems(contentMap);
    }

    @Override
    protected void onNetworkReady()
    {
        LogUtil.logInfo(TAG, "onNetworkServiceConnected entered");

        loadNavRightImage();

        // The adapter is built here on first connection, because refreshAdapter returns early
        // while networkService is still null during onCreate.
        if (adapter == null)
            refreshAdapter();

        // For example, three cached URLs with no refresh required skip the request; an empty cache
        // or a required refresh asks for "top" content.
        if (sportImageUrls != null && sportImageUrls.size() > 0 && !DisplayUtils.isRefreshRequired())
            return;
        else {
            loadTopContent();
        }
    }

    private void loadNavRightImage()
    {
        if (networkRequester != null) {
            MemberProfile helper = DeviceState.getInstance().getSharedHelper();
            if (helper != null) {
                // The avatar is fetched with networkCallback, so its completion goes through
                // onFileDownloadResponse.
                loadImageAsync(navBar.getNavRightImageView(), helper.avatar, networkCallback, false, true, 0);
            }
        }
    }

    private void cacheContent(Map contentMap)
    {
        if (contentMap != null) {
            ClingSharedPreferenceUtil.getInstance().saveContentMap("social_center_content", contentMap);
        }
    }

    /**
     * Rebuilds the two list entries; entry 0 is a map holding a map under "sportimgs" that wraps
     * the image URL list, and entry 1 holds the social items.
     */
    private void refreshAdapter()
    {
        if (networkService == null)
            return;

        Map<String, Object> sportMap = new HashMap<>();
        sportMap.put("sportimgs", sportImageUrls);

        Map<String, Object> allMap = new HashMap<>();

        // add sport images
        allMap.put("sportimgs", sportMap);

        // add social items
        Map<String, Object> siMap = new HashMap<>();
        // Refreshes the recent avatars before the entries are handed to the adapter.
        updateSocialItemExtras();
        siMap.put("socialitems", socialItems);
        if (listEntries == null)
            listEntries = new ArrayList<>();

        // The same listEntries instance is cleared and refilled, so an adapter that already holds
        // it sees the new contents. Entry 0 is the banner and entry 1 holds the social items.
        listEntries.clear();
        listEntries.add(allMap);
        listEntries.add(siMap);

        // The adapter is created and attached only once, with the banner click listener; later
        // calls only pass the refilled list.
        if (adapter == null) {
            adapter = new BannerAdapter(this, listEntries, -1, null, null);
            adapter.attachActivity(this, this.networkService);
            adapter.setPageClickListener(this.sportClickListener);

            listView.setAdapter(adapter);
        } else {
            adapter.updateData(listEntries);
        }
    }


    private void styleNavRightImage()
    {
        // Puts back the default avatar background, FIT_XY scaling and a 30 dp square size after an
        // avatar download, which onCreate also applies at start.
        navBar.getNavRightImageView().setBackground(this.getResources().getDrawable(R.drawable.ic_default_avatar));
        navBar.setNavRightImageScaleType(ImageView.ScaleType.FIT_XY);
        navBar.setNavRightImageSize(DisplayUtils.dipToPx(30.0f), DisplayUtils.dipToPx(30.0f));
    }


    /**
     * Sets the recent avatars on each entry using click positions run through toSocialIndex: 2 is
     * the club, 3 the community, 5 friends and 4 check-in. The store entry gets none.
     */
    private void updateSocialItemExtras()
    {
        if ((this.socialItems != null) && (this.socialItems.size() > 0)) {

            Statistic s = (Statistic) this.socialItems.get(this.toSocialIndex(2));
            s.tags = userSettings.getRecentAvatars(HealthClubBriefActivity.TAG);

            s = (Statistic) this.socialItems.get(this.toSocialIndex(3));
            s.tags = userSettings.getRecentAvatars(CommunityNewActivity.TAG);

            s = (Statistic) this.socialItems.get(this.toSocialIndex(5));
            s.tags = userSettings.getRecentAvatars(NewPlusYouActivity.TAG);

            s = (Statistic) this.socialItems.get(this.toSocialIndex(4));
            s.tags = userSettings.getRecentAvatars(CheckDetailActivity.TAG);
        }
    }

    private void showContent(final Map contentMap)
    {
        // Parsing, adapter refresh and caching are posted to the UI thread, whatever thread
        // delivered the reply.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SocialCenterActivity.this.parseSportItems(contentMap);
                SocialCenterActivity.this.refreshAdapter();
                // The response is cached after it is shown, so the next onCreate starts from it.
                SocialCenterActivity.this.cacheContent(contentMap);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        // Any runtime failure during setup is only printed, so the activity stays open even if it
        // is partly set up.
        try {

            navBar.setNavTitle(R.string.social_info);
            navBar.setNavRightImageScaleType(ImageView.ScaleType.CENTER);
            navBar.offsetNavRightView(dpToPx(10));
            navBar.setNavBgAlpha(0.0f);
            navBar.setBottomLineVisible(true);
            navBar.makeNavRightImageCircle();
            styleNavRightImage();

            listView.setPullLoadEnable(false);
            listView.setLastUpdateTag(TAG);
            listView.setOnItemClickListener(this.socialItemClickListener);

            // Both lists must exist before loadCachedContent and addSocialItems below, which fill
            // them.
            this.socialItems = new ArrayList<>();
            this.sportImageUrls = new ArrayList<>();

            // load title image
            TopCenterImageView blurredImageView = (TopCenterImageView) findViewById(R.id.blurredImageView2);
            // Uses the shared cached bitmap, if one is present, as the blurred header image.
            if ((ImageCache.getInstance()).bitmap != null)
                blurredImageView.setImageBitmap((ImageCache.getInstance()).bitmap);

            loadCachedContent();
            addSocialItems();

        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }


    @Override
    protected void setActivityContentLayout()
    {
        this.setContentView(R.layout.clingsocial_social_center_layout);
    }

    @Override
    public void onDestroy()
    {
        // Stops the banner's automatic page scrolling before the activity is torn down.
        if (this.adapter != null)
            this.adapter.stopAutoScroll();

        super.onDestroy();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // A fling that starts inside the header view found by this tag returns false, so the base
        // activity's fling handling does not apply there.
        View v = listView.findViewWithTag("com.tortavia.cling.baseadapter.ClingSocialCenterAdapter.KEY_STRING_SOCIAL_CENTER_HEADER");
        if (this.isTouchInView((int) e1.getX(), (int) e1.getY(), v))
            return false;

        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public void onResume()
    {
        // On each return the avatar is reloaded and the recent-avatar extras are refreshed, so
        // changes made in the opened screens show up.
        loadNavRightImage();
        updateSocialItemExtras();
        refreshAdapter();
        super.onResume();
    }

}
