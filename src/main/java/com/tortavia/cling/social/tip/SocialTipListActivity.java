/*
 * Shows a pull-to-refresh list of tip articles in one of three modes chosen by the launching
 * intent: a user's content, a check-in mission's articles, or a group's articles. onCreate reads
 * the mode and ids and parses the cached first page. refreshList and loadNextPage pick the request
 * that matches the mode, and the shared responseListener routes each reply by URL prefix to a
 * parser that appends into the inherited contentList. After each reply buildContentList wraps the
 * profile and articles into rows, and updateAdapter pushes them to the list on the UI thread. The
 * requesting flag lets only one list request run at a time, and pageIndex holds the last page
 * asked for.
 */
package com.tortavia.cling.social.tip;

import app.adapter.SelectableAdapter;

import app.model.Article;
import app.model.MissionContents;
import model.UserHomeContent;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.FileConstants;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.SocialUserHeaderView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.social.ChatActivity;
import com.tortavia.cling.social.PostActivity;
import com.tortavia.cling.social.userhome.SocialMyProfileActivity;
import com.tortavia.cling.social.userhome.UserSocialProfileActivity;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ClingCommonUtil;

import app.model2.MemberProfile;
import app.model2.UserProfile;

import app.net.ServerRequest;
import app.net.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

public class SocialTipListActivity extends ClingFinalBaseActivity {
	public static String TAG = "SocialTipListActivity";

	private int pageIndex = 1;
	private int pageSize = 15;

	private SelectableAdapter listAdapter = null;
	private UserProfile userProfile;
	/**
	 * Last step summary parsed from the user/extinfo/get reply; it also replaces userProfile's
	 * summary when a profile is already loaded.
	 */
	private UserProfile.StepSummary extInfo;
	private int userId = 0;
	private int checkId = 0;
	private int groupId = 0;
	private String groupTitle = null;
	private int sourceType = 0; // 0 = my/others; 1 = checkin; 2 = group
	/**
	 * Set when a list request starts and cleared by a list reply or a network failure, so refresh
	 * and load-more calls made in between are turned away.
	 */
	private boolean requesting = false;

	private ResponseListener responseListener = new ResponseListener() {

		@Override
		public boolean onSimpleResponse(ServerRequest sr,
				HttpResponse res) {
			return false;
		}

		@Override
		public void onResponse(final ServerRequest sr, String response) {

		}

		@Override
		public void onFileDownloadResponse(ServerRequest sr, Object result) {

		}

		@Override
		public boolean onResponse(final ServerRequest sr,
				final HashMap resultMap) {

			// Both pull indicators are stopped first, whichever request answered.
			stopRefresh();
			stopLoadMore();

			if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "social/content/list")) {
				// Only first-page replies are cached, because loadCachedContent replays the cache
				// as the opening page; later pages are only appended in memory.
				if (pageIndex <= 1) {
					finishListLoading();
					cacheMyHomeContent(resultMap);
				}
				handleUserContent(resultMap);
				requesting = false;
			} else if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/extinfo/get")) {
				if (pageIndex <= 1) {
					cacheExtInfo(resultMap);
				}
				handleExtInfo(resultMap);
			} else if (sr.url
					.startsWith(ClingNetWorkService.mServerBaseUrl + "check/mission/article?")) {
				finishListLoading();
				handleCheckResponse(resultMap);
				if (pageIndex <= 1) {
					cacheCheckContent(resultMap);
					// Author avatars are collected only after a first-page reply, from whatever
					// contentList holds at that point.
					collectAuthorIds();
				}
				requesting = false;
			} else if (sr.url.startsWith(ClingNetWorkService.mServerBaseUrl + "group/article?")) {
				LogUtil.debug(TAG, "group/article map is " + resultMap.toString());
				finishListLoading();
				handleGroupResponse(resultMap);
				if (pageIndex <= 1) {
					cacheGroupContent(resultMap);
					collectAuthorIds();
				}
				requesting = false;
			}

			// The rows are rebuilt from the full contentList after every reply, the ext-info one
			// included; buildContentList returns null and the adapter is left untouched until a
			// profile has been set.
			ArrayList<Map> arrlstListContent = buildContentList();
			if (arrlstListContent != null) {
				updateAdapter(arrlstListContent);
			}
			return false;

		}

		@Override
		public void onNetworkFailed(final ServerRequest sr,
				final Object response) {
			// A failed load-more rolls pageIndex back, so the next attempt asks for the same page:
			// loadNextPage moves 2 to 3, the request fails, pageIndex returns to 2, and the next
			// load-more requests 3 again.
			if (requesting && pageIndex > 1) {
				pageIndex--;
			}
			requesting = false;
			showErrorMessage(response);
		}
	};

	private SocialUserHeaderView.SocialUserHeaderListener headerListener = new SocialUserHeaderView.SocialUserHeaderListener() {

		@Override
		public void onActionClicked(final UserProfile user) {
			onChatClick(user);
		}

		@Override
		public void onAvatarClicked(final UserProfile user) {
			onAvatarClick(user);
		}
	};

	private void createAdapter(ArrayList<Map> data) {
		listAdapter = new SelectableAdapter(this, data, 0, null, null);
		listAdapter.attachActivity(this, networkService);
		listAdapter.setListener(contentActionListener);
		// Rows are selectable only in the user-content mode.
		listAdapter.setSelectable(!isCheckMode() && !isGroupMode());
	}

	/**
	 * Returns a map holding the profile under "userprofile", followed by one map holding the whole
	 * article list under "articlelist" when that list is non-empty. Returns null when no profile
	 * is loaded, which callers treat as nothing to show yet.
	 */
	private ArrayList<Map> buildContentList() {
		ArrayList<Map> arrlstListContent = new ArrayList<Map>();
		if (userProfile != null) {
			Map mapUser = new HashMap();
			mapUser.put("userprofile", userProfile);
			arrlstListContent.add(mapUser);

			LogUtil.debug(TAG, "mArrayListContent size=%d", contentList.size());
			if (contentList != null && contentList.size() > 0) {
				Map mapArticles = new HashMap();
				mapArticles.put("articlelist", contentList);
				arrlstListContent.add(mapArticles);
			}
			return arrlstListContent;
		}

		return null;
	}

	private void requestArticleList(int nPage) {
		if (networkRequester != null && !requesting) {
			requesting = true;
			networkRequester.requestCheckTipList(checkId, nPage, pageSize,
					responseListener);
		} else {
			// When a request is already pending or no requester exists, the progress and pull
			// indicators are dismissed so the screen does not stay in a loading state.
			dismissProgressAsync();
			stopRefresh();
			stopLoadMore();
		}
	}

	private void requestGroupArticles(int nPage) {
		if (networkRequester != null && !requesting) {
			requesting = true;
			networkRequester.requestGroupTipList(groupId, nPage, pageSize,
					responseListener);
		} else {
			dismissProgressAsync();
			stopRefresh();
			stopLoadMore();
		}
	}

	private void loadNextPage() {
		if (networkRequester == null || requesting) {
			dismissProgressAsync();
			stopRefresh();
			stopLoadMore();
			return;
		}
		// Increment page number
		pageIndex = pageIndex > 1 ? pageIndex + 1 : 2;
		if (isCheckMode()) {
			requestArticleList(pageIndex);
		} else if (isGroupMode()) {
			requestGroupArticles(pageIndex);
		} else {
			requestMyHomePage(pageIndex);
		}
	}

	private void requestMyHomePage(int nPage) {
		if (networkRequester != null && !requesting) {
			MemberProfile me = DeviceState.getInstance()
					.getSharedHelper();
			// Passes -1 instead of the id when userId equals the status field of the shared helper
			// profile; otherwise requests userId's content.
			int targetId = (userId == me.status) ? -1 : userId;

			requesting = true;
			networkRequester.requestUserHomepageContent(targetId, nPage, pageSize, responseListener);
		}
	}

	/**
	 * This key only tags the list view's last-update time; the content caches use the separate
	 * social_*_content_ keys.
	 */
	private String buildCacheKey() {
		String cacheKey;
		if (isCheckMode()) {
			cacheKey = TAG + "_" + checkId;
		} else if (isGroupMode()) {
			cacheKey = TAG + "_" + groupId;
		} else {
			cacheKey = TAG + "_" + userId;
		}
		return cacheKey;
	}

	private boolean isCheckMode() {
		return sourceType == 1;
	}

	private boolean isGroupMode() {
		return sourceType == 2;
	}

	/**
	 * Replays the first page saved by the matching cache method, using the same key prefix and id;
	 * each handler returns at once when nothing was cached.
	 */
	private void loadCachedContent() {
		Map cache;
		if (isCheckMode()) {
			String cacheKey = "social_check_content_" + checkId;
			cache = getCachedMap(cacheKey);
			handleCheckResponse(cache);
		} else if (isGroupMode()) {
			String cacheKey = "social_group_content_" + groupId;
			cache = getCachedMap(cacheKey);
			handleGroupResponse(cache);
		} else {
			String cacheKey = "social_myhome_content_" + userId;
			cache = getCachedMap(cacheKey);
			handleUserContent(cache);
		}
	}

	private void onAvatarClick(UserProfile user) {
		// The preview list holds the user's signature field as its only entry.
		ArrayList<String> images = new ArrayList<String>();
		images.add(user.signature);
		ClingCommonUtil.openImagePreviewAt(this, images, 1);
	}

	private void onChatClick(UserProfile user) {
		// Chat opens only when chatEnabled is exactly 1, and the chat partner is passed by the
		// user's status field.
		if (user.chatEnabled == 1) {
			Bundle bundle = new Bundle();
			bundle.putInt("chatuser", user.status);
			bundle.putString("chatusername", user.nickname);
			openActivityWithBundle(ChatActivity.class, bundle);
		}
	}

	private void cacheCheckContent(Map response) {
		// Each key includes the mode's id, so every mission, group and user keeps its own cached
		// first page.
		String cacheKey = "social_check_content_" + checkId;
		saveCache(cacheKey, response);
	}

	private void cacheGroupContent(Map response) {
		String cacheKey = "social_group_content_" + groupId;
		saveCache(cacheKey, response);
	}

	private void cacheMyHomeContent(Map response) {
		String cacheKey = "social_myhome_content_" + userId;
		saveCache(cacheKey, response);
	}

	private void cacheExtInfo(Map response) {
		String cacheKey = "social_myhome_extinfo_" + userId;
		saveCache(cacheKey, response);
	}

	private void updateAdapter(final ArrayList<Map> arrlstListContent) {
		LogUtil.debug(TAG, "UserHomepage setupAdapter is in");
		if (arrlstListContent == null) {
			LogUtil.debug(TAG, "UserHomepage setupAdapter arrlist == null");
			return;
		}
		// Runs on the UI thread because it is called from network callbacks; the adapter is
		// created once and afterwards only receives new data.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The title changes to the nickname only when another user's content is shown.
				if ((userId != DeviceState
						.getInstance().getUserId())) {
					if (!isCheckMode() && !isGroupMode()) {
						if (userProfile.nickname != null) {
							navBar.setNavTitle(userProfile.nickname);
						}
					}
				}

				if (listAdapter != null) {
					listAdapter.updateData(arrlstListContent);
				} else {
					createAdapter(arrlstListContent);
					listView.setAdapter(listAdapter);
					LogUtil.debug(TAG, "mMyHomepageAdapter != null");
				}
			}
		});
	}

	private void handleCheckResponse(Map response) {
		if (response == null) {
			return;
		}
		Map data = (Map) DisplayUtils.getValue(response, "data");
		if (data == null) {
			return;
		}
		final MissionContents contents = new MissionContents(data);
		// The header row uses the shared helper profile rather than anything taken from the
		// mission reply.
		userProfile = DeviceState
				.getInstance().getSharedHelper();

		ArrayList<Article> arrlstArticles = contents.contents;
		if (arrlstArticles != null) {
			contentList.addAll(arrlstArticles);
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (contents.mission != null && contents.mission.title != null) {
					if (navBar != null) {
						navBar.setNavTitle(contents.mission.title);
					}
					// Load-more is turned off once the loaded count reaches the server total, e.g.
					// 30 loaded against a totalCount of 28; this check runs only when the mission
					// has a title.
					if (contentList != null && contentList
							.size() >= contents.totalCount) {
						listView.setPullLoadEnable(false);
					}
				}
			}
		});
	}

	private void handleGroupResponse(Map response) {
		if (response == null) {
			return;
		}
		Map data = (Map) DisplayUtils.getValue(response, "data");
		if (data == null) {
			return;
		}

		LogUtil.debug(TAG, "");

		userProfile = DeviceState
				.getInstance().getSharedHelper();

		// totalcount from the reply limits paging in the same way as in mission mode.
		final int total = DisplayUtils.getInt(data, "totalcount");
		ArrayList<Map> listContent = (ArrayList<Map>) data
				.get("contents");

		if (listContent != null) {
			for (Map mapTemp : listContent) {
				Article article = new Article(mapTemp);
				if (contentList == null) {
					contentList = new ArrayList<Article>();
				}
				contentList.add(article);
			}
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// When a group title was passed in, the nav title is set to the general tips
				// string, not to the group title itself.
				if (groupTitle != null) {
					navBar.setNavTitle(R.string.app_general_tips);
				}
				if (contentList != null && contentList.size() >= total) {
					listView.setPullLoadEnable(false);
				}
			}
		});
	}

	private void handleUserContent(Map response) {
		if (response == null) {
			return;
		}

		UserHomeContent userHome = new UserHomeContent(response);
		LogUtil.debug(TAG, "setupUserContent()");
		// Only the first page replaces the profile; later pages keep it and only append articles.
		if (pageIndex <= 1) {
			userProfile = userHome.profile;
		}

		if (userProfile.stepSummary == null) {
			userProfile.stepSummary = new UserProfile.StepSummary();
		}

		// On every reply the three totals are copied from the profile into its step summary,
		// overwriting the same fields of any summary that handleExtInfo set earlier.
		userProfile.stepSummary.totalSteps = userProfile.totalSteps;
		userProfile.stepSummary.totalDistance = userProfile.totalDistance;
		userProfile.stepSummary.totalCalories = userProfile.totalCalories;

		ArrayList<Article> arrlstArticles = userHome.articles;
		if (arrlstArticles != null) {
			contentList.addAll(arrlstArticles);
		}
	}

	private void handleExtInfo(Map response) {
		if (response != null) {
			extInfo = new UserProfile.StepSummary(response);
			if (userProfile != null) {
				userProfile.stepSummary = extInfo;
			}
		}
	}

	/**
	 * Saves up to three distinct non-empty avatars of authors other than the current user under
	 * this activity's tag, and saves nothing when none qualify. The size check after each article
	 * ends the scan as soon as the third avatar is found.
	 */
	private void collectAuthorIds() {
		if (contentList == null || contentList.size() <= 0) {
			return;
		}

		// Collect up to three avatars of other users
		Set<String> avatarEntries = new HashSet<String>();
		for (Article article : (ArrayList<Article>) contentList) {
			if (article.authorId != DeviceState
					.getInstance().getUserId()) {
				if (article.avatar != null
						&& (!ClingCommonUtil
								.isEmptyString(article.avatar))) {
					if (!avatarEntries.contains(article.avatar)) {
						avatarEntries.add(article.avatar);
					}
				}
			}

			if (avatarEntries.size() >= 3) {
				break;
			}
		}
		if (avatarEntries.size() > 0) {
			ClingSharedPreferenceUtil
					.getInstance().saveRecentAvatars(TAG,
							avatarEntries);
		}
	}

	private void refreshList() {
		// Resets to page 1 and empties contentList before requesting, so the reply fills the list
		// from scratch instead of appending to the old pages.
		pageIndex = 1;
		if (contentList != null) {
			contentList.clear();
		}
		if (isCheckMode()) {
			requestArticleList(pageIndex);
		} else if (isGroupMode()) {
			requestGroupArticles(pageIndex);
		} else {
			requestMyHomePage(pageIndex);
		}
	}

	@Override
 	protected void onContentLoaded(Map response) {
		// Content added elsewhere is merged into contentList, and the whole row list is then
		// rebuilt.
		LogUtil.debug(TAG, "map is " + response.toString());
		addContentFromResponse(response, contentList);
		updateAdapter(buildContentList());
	}

	@Override
 	protected void onContentDeleted(int nId) {
		removeContentById(contentList, nId);
		updateAdapter(buildContentList());
	}

	@Override
	protected void initNavBar() {
		navBar = (NavigationBarView) findViewById(R.id.navBar);
	}

	@Override
	protected void onNavText2Clicked() {
 		if (isGroupMode()) {
			Bundle bundle = new Bundle();
			bundle.putInt("PostOriginType", 5);
			bundle.putInt("superid", groupId);
			openActivityWithBundle(PostActivity.class, bundle);
			return;
		}

		// Show other user page
		if (userId != DeviceState
				.getInstance().getUserId()) {
			Bundle bundle = new Bundle();
			bundle.putInt("userid", userId);
			openActivityWithBundle(UserSocialProfileActivity.class, bundle);
		} else {
			openActivity(SocialMyProfileActivity.class);
		}
	}

	@Override
	protected void initListView() {
		listView = (XListView) findViewById(R.id.lv_social_tip_list);
	}

	@Override
	protected void onItemClicked(int nPosition) {
		// Position 0 is ignored and the others are shifted down by one to index the adapter; only
		// Article items open the tip screen.
		if (nPosition >= 1) {
			Object obj = listAdapter.getItem(nPosition - 1);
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
		loadNextPage();
	}

	@Override
	protected void onRefresh() {
		// Re-enables load-more, which the response handlers turn off once the total is reached.
		listView.setPullLoadEnable(true);
		refreshList();
	}

	@Override
	protected void onNetworkReady() {
		// With neither a profile nor articles it refreshes and returns; otherwise it shows the
		// cached rows when no adapter exists yet, and refreshes only when DisplayUtils reports
		// that one is needed.
		if (userProfile == null
				&& (contentList == null || contentList.size() <= 0)) {
			refreshList();
			return;
		} else if (listAdapter == null) {
			updateAdapter(buildContentList());
		}

		if (!DisplayUtils.isRefreshNeeded()) {
			return;
		}

		refreshList();
	}

	/******************************************************************************
	 * onCreate
	 *******************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setReceiverRegistered(true);
		super.onCreate(savedInstanceState);
		LogUtil.trace(TAG);


		userId = DeviceState
				.getInstance().getUserId();

		Intent bundle = getIntent();
		if (bundle != null) {
			Bundle extras = bundle.getExtras();
			if (extras != null) {
				// Bundle.getInt returns 0 for a missing key, so extras without userid replace the
				// current user's id with 0; the same default gives sourceType 0, the user-content
				// mode.
				userId = extras.getInt("userid");
				sourceType = extras.getInt(FileConstants.socialTipViewTypeKey);
				checkId = extras
						.getInt(FileConstants.socialTipCheckIdKey);
				groupId = extras.getInt("social_group_id");
				groupTitle = extras.getString("social_group_title");
				LogUtil.debug(TAG, "mnGroupId is %d, mstrGroupTitle is %s",
						groupId, groupTitle);
			}
		}

		listView.setLastUpdateTag(buildCacheKey());
		if (!isCheckMode() && !isGroupMode()) {
			if (userId == DeviceState.getInstance().getUserId()) {
				navBar.setNavTitle(R.string.app_general_mytips);
			}
		}
		// Only group mode shows the right nav button.
		if (isGroupMode()) {
			navBar.setNavRightViewVisible(true);
			navBar.setNavRightClickable(true);
			navBar.setNavRightImage(R.drawable.sl_post_article_in_group);
			navBar.offsetNavRightView(DisplayUtils.dpToPx(10.0F));
		} else {
			navBar.setNavRightViewVisible(false);
		}

		ImageView activityContentBg = (ImageView) this
				.findViewById(R.id.iv_social_tip_list_bg);
		activityContentBg.setBackgroundColor(Color.WHITE);

		// The cached first page is parsed here but appears only once onNetworkReady builds the
		// adapter.
		loadCachedContent();
	}

	@Override
	protected void setActivityContentLayout() {
		setContentView(R.layout.social_tip_list_layout);
	}
}
