/*
 * Shows a paged list of check-in missions, filtered either by a selected tag or by a typed search
 * keyword, and opens a detail screen for a tapped mission. Requests go out through
 * networkRequester and all come back to the shared responseListener. It tells them apart by URL
 * prefix, fills checkList or tagList from the "data" map, then rebuilds the adapter maps on the UI
 * thread. pageIndex, currentTagId and isSearching are shared by refresh, load-more, tag clicks and
 * search. They must be set before a request is sent, because the response handler reads them
 * again. The tag list and each tag's first page are cached, so onCreate can show them before the
 * network is ready.
 */
package com.tortavia.cling.social.check;

import app.model.Mission;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.baseview.xview.XListView;
import com.tortavia.cling.util.baseactivity.ClingFinalBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.net.ServerRequest;
import app.net.ResponseListener;

public class AddCheckActivity extends ClingFinalBaseActivity {

	private static final String TAG = "AddCheckActivity";

	/**
	 * Tag id used for mission requests and in the per-tag cache key; 0 matches the "all" tag that
	 * loadTagListFromMap inserts at index 0.
	 */
	private int currentTagId = 0;
	/**
	 * One-based page number read when a request is sent and again when its response arrives; a
	 * value of 1 or less makes the response replace checkList instead of appending to it.
	 */
	private int pageIndex = 1;

	private int pageSize = 50;

	/**
	 * Mission objects accumulated across pages; buildCheckMaps turns them into display maps.
	 */
	private ArrayList checkList = new ArrayList();
	private ArrayList tagList = new ArrayList();

	/**
	 * Same list object the CheckListAdapter was built with, so it is always cleared and refilled
	 * in place rather than replaced.
	 */
	private List checkMapList = new ArrayList();
	private List tagMapList = new ArrayList();

	/**
	 * Paired by index with itemViewIds for the SimpleAdapter constructor; CheckListAdapter.getView
	 * does its own binding and also reads "nItemTodayDoneToken", which is not in this array.
	 */
	private String[] itemKeys = { "strItemAvatar", "nItemOfficialToken", "strItemName", "nItemMemberCount" };
	private int[] itemViewIds = { R.id.riv_item_avatar, R.id.imgv_item_checked, R.id.tv_item_name,
			R.id.tv_item_member_num };

	private CheckListAdapter checkAdapter = null;
	private TagAdapter tagAdapter = null;

	private RelativeLayout pullDownLayout = null;
	/**
	 * Server-reported total for the current query; onLoadMore compares checkList.size() against
	 * it.
	 */
	private int totalCount = 0;
	private EditText searchEditText = null;
	private String searchKeyword = null;
	/**
	 * Chooses whether refresh and load-more call the search request or the tag request; set on
	 * search submit and cleared by handleBackKey.
	 */
	private boolean isSearching = false;

	private PopupWindow popupWindow = null;
	private GridView tagGrid = null;

	private HorizontalScrollView tagScrollView = null;
	private LinearLayout tagContainer = null;
	private final Handler scrollHandler = new Handler();
	/**
	 * Position in tagContainer of the highlighted tag; the tag click handler uses it to reset the
	 * old highlight's colour.
	 */
	private int selectedTagIndex = 0;
	// Scrolls the tag bar so that the selected tag is visible
	private Runnable scrollToSelectedTag = new Runnable() {
		@Override
		public void run() {

			// Every tag view is 100dp wide, so index times 100dp is the selected tag's left edge;
			// index 3 scrolls to 300dp converted to pixels.
			tagScrollView.scrollTo(selectedTagIndex * DisplayUtils.dpToPx(100), 0);
		}
	};

	/**
	 * One listener for every request this screen sends, including avatar image loads from
	 * CheckListAdapter.
	 */
	private ResponseListener responseListener = new ResponseListener() {

		@Override
		public void onFileDownloadResponse(ServerRequest serverRequest, Object object) {
			// Image downloads started by loadImageCached arrive here with their URL and data.
			createImageView(serverRequest.url, object);

		}

		@Override
		public boolean onSimpleResponse(ServerRequest serverRequest, HttpResponse responsePacket) {

			return false;
		}

		@Override
		public void onResponse(ServerRequest serverRequest, String jsonResponse) {
		}

		@Override
		public boolean onResponse(ServerRequest serverRequest, HashMap map) {

			// Progress and both pull states are ended before dispatching, so they close even for a
			// URL none of the branches match.
			dismissProgressAsync();

			stopLoadMore();
			stopRefresh();

			// Responses are told apart only by URL prefix against the service base URL.
			if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "check/tags")) {

				LogUtil.logInfo(TAG, "onResponse check/tags map is " + map.toString());

				// The raw map is cached so loadLocalTagList can rebuild tagList later, on the next
				// onCreate or whenever the popup opens.
				saveCache(TAG + "TAG_LIST", map);
				loadTagListFromMap(map);

				// View changes go through runOnUiThread so they run on the main thread, whatever
				// thread delivered the response.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						setupTagScroll(tagList);
						refreshTagView(tagList);
					}
				});

			} else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "check/mission/list")) {

				LogUtil.logInfo(TAG, "onResponse check/mission/list map is " + map.toString());

				// Only a first page is cached per tag id, so the cache holds the start of a fresh
				// list, never a later page.
				if (pageIndex <= 1) {
					saveCache(TAG + "CHECK_LIST_BY_TAG_ID" + currentTagId, map);
				}

				loadCheckListFromMap(map);

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						refreshCheckListView(checkList);
					}
				});
			} else if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "check/mission/search")) {

				LogUtil.logInfo(TAG, "onResponse check/mission/search map is " + map.toString());

				// Search results go through the same parser and view but are never cached.
				loadCheckListFromMap(map);

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						refreshCheckListView(checkList);
					}
				});
			}

			return false;
		}

		@Override
		public void onNetworkFailed(ServerRequest serverRequest, Object object) {
			LogUtil.logInfo(TAG, "onNetworkFailed is in");
			dismissProgressAsync();
			stopLoadMore();
			stopRefresh();
			// The "check/mission/" prefix covers both list and search. The increment made by
			// loadNextPage is undone so the next load-more asks for the same page again: a failed
			// page 3 sets pageIndex back to 2, and the next load-more sends 3.
			if (serverRequest.url.startsWith(ClingNetWorkService.mServerBaseUrl + "check/mission/") && pageIndex > 1) {
				--pageIndex;
			}
			showToast(R.string.search_check_failed);
		}

	};

	private View.OnClickListener pullDownClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.equals(pullDownLayout)) {
				// The click toggles the popup: it shows the popup when hidden and dismisses it
				// when showing.
				if (popupWindow.isShowing() == false) {

					popupWindow.setOutsideTouchable(true);
					popupWindow.setBackgroundDrawable(new ColorDrawable(0xffffffff));
					popupWindow.setFocusable(true);

					LogUtil.logInfo(TAG, "mRlayPullDown.getwidth is " + pullDownLayout.getWidth());
					LogUtil.logInfo(TAG, "mPopwindow.getwidth is " + DisplayUtils.pxToDp(popupWindow.getWidth()) + "dp");

					// Half the popup width is subtracted from half the anchor width to centre the
					// popup under pullDownLayout.
					int xoffset = pullDownLayout.getWidth() / 2 - popupWindow.getWidth() / 2;

					popupWindow.setAnimationStyle(R.style.MenuPopAnim);
					popupWindow.showAsDropDown(pullDownLayout, xoffset, 0);
					// Tags are reloaded from the cache each time the grid opens, so it reflects
					// the last saved tag response.
					loadLocalTagList();
					refreshTagView(tagList);
				} else {
					popupWindow.dismiss();
				}
			}
		}
	};

	private AdapterView.OnItemClickListener tagItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Items are the maps built by refreshTagView, keyed "nTagId" and "strTagName".
			Map data = (Map) tagAdapter.getItem(position);
			String tagName = DisplayUtils.getString(data, "strTagName");
			int tagId = DisplayUtils.getInt(data, "nTagId");

			TextView titleTextView = (TextView) pullDownLayout.findViewById(R.id.tv_pop_topic_title);
			titleTextView.setText(tagName);

			// The tag bar is rebuilt so its highlight follows the tag picked in the grid.
			currentTagId = tagId;
			setupTagScroll(tagList);

			// Resetting to page 1 makes the response replace the list instead of appending to it.
			pageIndex = 1;
			requestCheckList();
			showDefaultProgress();

			popupWindow.dismiss();
		}
	};

	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			if (event != null) {
				LogUtil.logInfo(TAG, "event.getKeyCode() is " + event.getKeyCode());
			}

			LogUtil.logInfo(TAG, "actionid is " + actionId);
			// Done, Search, Go and Previous actions and a hardware Enter key all submit the
			// search.
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
					|| actionId == EditorInfo.IME_ACTION_GO
					|| actionId == EditorInfo.IME_ACTION_PREVIOUS || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				if (searchEditText.getText() != null) {
					searchKeyword = searchEditText.getText().toString();
				}
				// Empty text is turned into null, so an empty submit changes nothing.
				if (searchKeyword.length() == 0) {
					searchKeyword = null;
				}
				LogUtil.logInfo(TAG, "search string is " + searchKeyword);

				if (searchKeyword != null) {
					// Switches the screen into search mode: back-style title, hidden right text
					// and hidden tag title bar.
					navBar.setNavTitle(R.string.add_check_in_navi_back_title);
					navBar.setNavRightTextVisible(false);
					navBar.setNavLeftClickable(true);

					((RelativeLayout) findViewById(R.id.rlay_add_check_tag_title)).setVisibility(View.GONE);
					isSearching = true;

					// Old results are cleared and the adapter notified at once, so the list is
					// empty until the search response arrives.
					checkList.clear();
					checkMapList.clear();
					if (checkAdapter != null) {
						checkAdapter.notifyDataSetChanged();
					}

					pageIndex = 1;
					requestSearch(searchKeyword);
					showDefaultProgress();
				}
			}

			// Returning false leaves the editor's default handling of the action in place.
			return false;
		}
	};

	private TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			// The hint layout is shown only while the field is empty.
			String editString = s.toString();

			((RelativeLayout) findViewById(R.id.rlay_search_hint_layout)).setVisibility(
					editString != null && editString.length() > 0 ? View.GONE : View.VISIBLE);

		}

	};

	/**
	 * Flattens each Mission into a map under the keys CheckListAdapter.getView reads. checkMapList
	 * is cleared first, so it always mirrors srcList exactly.
	 */
	private void buildCheckMaps(ArrayList srcList) {
		checkMapList.clear();
		if (srcList != null && srcList.size() > 0) {
			for (int i = 0; i < srcList.size(); i++) {

				Map object = new HashMap();
				object.put("strItemAvatar", ((Mission) srcList.get(i)).cover);
				object.put("nItemOfficialToken", ((Mission) srcList.get(i)).official);
				object.put("strItemName", ((Mission) srcList.get(i)).title);
				object.put("nItemMemberCount", ((Mission) srcList.get(i)).joinCount);
				// isCheck is stored under the today-done key, which getView uses to show the done
				// marker.
				object.put("nItemTodayDoneToken", ((Mission) srcList.get(i)).isCheck);

				checkMapList.add(object);
			}
		}
	}

	/**
	 * Sends the current pageIndex, pageSize and currentTagId; nothing is sent when
	 * networkRequester is null.
	 */
	private void requestCheckList() {

		if (networkRequester != null) {
			int userID = DeviceState.getInstance().getUserId();
			networkRequester.requestCheckListByTag(userID, pageIndex, pageSize, currentTagId,
							responseListener);
		}
	}

	private void loadNextPage() {

		// Any value of 1 or less jumps straight to 2, so page 1 is never fetched again by
		// load-more; after that the page just increments, 2 to 3.
		if (pageIndex <= 1) {
			pageIndex = 2;
		} else {
			pageIndex++;
		}

		// The next page follows the current mode, so search results keep paging through the search
		// request.
		if (isSearching) {
			requestSearch(searchKeyword);
		} else {
			requestCheckList();
		}
		showDefaultProgress();
	}

	private void requestSearch(String keyword) {

		if (networkRequester != null) {
			int userID = DeviceState.getInstance().getUserId();
			networkRequester.requestSearchCheckList( userID, pageIndex, pageSize,
					keyword, responseListener);
		}
	}

	private void requestTagList() {

		if (networkRequester != null) {
			int userID = DeviceState.getInstance().getUserId();
			// Tags are requested with zero page number and page size, unlike the mission requests.
			networkRequester.requestCheckTagList( userID, 0, 0, responseListener);
		}
	}

	/**
	 * Reads "totalcount" and the "missions" array from map.data and wraps each entry in a Mission.
	 * On a first page the list is replaced; otherwise entries are appended, so 50 existing plus a
	 * second page of 50 gives 100.
	 */
	private void loadCheckListFromMap(Map map) {
		if (map != null) {

			LogUtil.logInfo(TAG, "loadContentFromMap map is " + map.toString());

			Map data = (Map) map.get("data");
			if (data != null) {

				totalCount = DisplayUtils.getInt(data, "totalcount");

				if (pageIndex <= 1) {
					if (checkList != null) {
						checkList.clear();
					}
				}

				ArrayList missions = (ArrayList) data.get("missions");
				if (missions != null) {
					for (Object object : missions) {

						Mission mission = new Mission((Map) object);

						if (checkList == null) {
							checkList = new ArrayList();
						}
						checkList.add(mission);

					}
				}
			}
		}
	}

	private void loadLocalCheckList() {
		LogUtil.logInfo(TAG, "LoadLocalContent is in");

		// The cache key joins TAG, a label and the tag id, so each tag's first page is stored
		// separately.
		Map title = getCachedMap(TAG + "CHECK_LIST_BY_TAG_ID" + currentTagId);

		if (title != null) {

			loadCheckListFromMap(title);
		}
	}

	private void loadLocalTagList() {

		LogUtil.logInfo(TAG, "loadLocalTagList is in");

		Map map = getCachedMap(TAG + "TAG_LIST");
		if (map != null) {
			loadTagListFromMap(map);
		}
	}

	/**
	 * tagList is replaced only when the response has a non-empty "tags" array; otherwise the
	 * previous list stays as it was.
	 */
	private void loadTagListFromMap(Map map) {
		if (map != null) {

			LogUtil.logInfo(TAG, "loadTagListFromMap map is " + map.toString());

			Map data = (Map) map.get("data");
			if (data != null) {

				ArrayList array = (ArrayList) data.get("tags");
				if (array != null && array.size() > 0) {

					if (tagList == null) {
						tagList = new ArrayList();
					} else {
						tagList.clear();
					}

					// A synthetic "all" tag with id 0 and a localized name always heads the list.
					Mission.MissionTag tag = new Mission.MissionTag();
					tag.id = 0;
					tag.tag = getResources().getString(R.string.check_tag_all_string);
					tagList.add(0, tag);

					ArrayList tempList = new ArrayList();

					for (Object tagObj : array) {
						Mission.MissionTag temp = new Mission.MissionTag((Map) tagObj);
						tempList.add(temp);
					}

					if (tempList.size() > 0) {
						tagList.addAll(tempList);
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the display maps from srcList. The adapter is created on the first non-empty list
	 * and only notified after that.
	 */
	private void refreshCheckListView(ArrayList srcList) {

		buildCheckMaps(srcList);

		// A first page starts a new list, so pull-to-load is offered again.
		if (pageIndex <= 1) {
			// Load-more may have been disabled by onLoadMore when the previous list was exhausted;
			// a first page turns it back on.
			listView.setPullLoadEnable(true);
		}

		LogUtil.logInfo(TAG, "marrMapCheckList size is " + checkMapList.size());
		// When the rebuilt list is empty nothing is notified here, so callers that empty the list
		// notify the adapter themselves.
		if (checkMapList != null && checkMapList.size() > 0) {

			if (checkAdapter == null) {
				checkAdapter = new CheckListAdapter(this, checkMapList,
						R.layout.item_check_in_add_list,
						itemKeys, itemViewIds);
				listView.setAdapter(checkAdapter);
			} else {
				checkAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Recreates one 100dp TextView per tag, colouring the one whose id equals currentTagId. An
	 * empty list leaves the existing bar untouched. If no id matches, selectedTagIndex keeps its
	 * previous value.
	 */
	private void setupTagScroll(ArrayList tagLists) {
		LogUtil.logInfo(TAG, "setHorizontalScroll is in");
		LogUtil.logInfo(TAG, "arrTagList.size() is " + tagLists.size());
		if (tagLists.size() > 0) {

			tagContainer.removeAllViews();

			for (int i = 0; i < tagLists.size(); i++) {

				final Mission.MissionTag tagTemp = (Mission.MissionTag) tagLists.get(i);

				final TextView temp = new TextView(this);
				temp.setSingleLine(true);
				temp.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.dpToPx(100), LinearLayout.LayoutParams.MATCH_PARENT));
				temp.setTextColor(getResources().getColor(R.color.colorCheckTagNormal));
				if (tagTemp.id == currentTagId) {
					selectedTagIndex = i;
					temp.setTextColor(getResources().getColor(R.color.colorCheckTagSelected));
				}
				temp.setGravity(Gravity.CENTER);
				temp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

				// The loop index is copied into a final local so the click handler can record its
				// own position.
				final int tag = i;
				temp.setText(tagTemp.tag);
				temp.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// changeTagStatus of Horizontal ScrollView
						((TextView) tagContainer.getChildAt(selectedTagIndex)).setTextColor(getResources().getColor(
								R.color.colorCheckTagNormal));

						// A bar click goes the same way as a grid pick: new tag id, page 1,
						// request. Only the two affected views are recoloured instead of
						// rebuilding the bar.
						currentTagId = tagTemp.id;
						selectedTagIndex = tag;
						temp.setTextColor(getResources().getColor(R.color.colorCheckTagSelected));

						pageIndex = 1;
						requestCheckList();
						showDefaultProgress();
					}
				});
				tagContainer.addView(temp);
			}
			// The scroll is posted to the handler rather than run directly, so it runs on a later
			// pass of the main looper, after this method has added the views.
			scrollHandler.post(scrollToSelectedTag);
		}
	}

	/**
	 * Converts tags into id/name maps for the popup grid. As with the mission list, the adapter is
	 * created once and shares tagMapList, which is refilled in place.
	 */
	private void refreshTagView(ArrayList srcList) {
		tagMapList.clear();
		if (srcList != null && srcList.size() > 0) {
			for (int i = 0; i < srcList.size(); i++) {

				Map object = new HashMap();
				object.put("nTagId", ((Mission.MissionTag) srcList.get(i)).id);
				object.put("strTagName", ((Mission.MissionTag) srcList.get(i)).tag);

				tagMapList.add(object);
			}
		}

		LogUtil.logInfo(TAG, "marrMapTagList size is " + tagMapList.size());

		if (tagMapList != null && tagMapList.size() > 0) {
			if (tagAdapter == null) {
				tagAdapter = new TagAdapter(this,
						R.layout.item_check_in_tag_grid_view, tagMapList);
				tagGrid.setAdapter(tagAdapter);
			} else {
				tagAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void handleBackKey() {
		// Back while searching returns to tag mode and shows the current tag's cached first page.
		// Otherwise the base back handling runs.
		if (isSearching) {

			navBar.setNavTitle(R.string.add_check_in_navi_title);
			navBar.setNavLeftClickable(true);

			((RelativeLayout) findViewById(R.id.rlay_add_check_tag_title)).setVisibility(View.VISIBLE);

			// Clearing the field fires the text watcher, which shows the search hint again.
			searchEditText.setText(null);
			pageIndex = 1;
			checkList.clear();
			checkMapList.clear();
			if (checkAdapter != null) {
				checkAdapter.notifyDataSetChanged();
			}

			// pageIndex is already 1, so the cached first page replaces the cleared list.
			loadLocalCheckList();
			refreshCheckListView(checkList);

			isSearching = false;

		} else {
			super.handleBackKey();
		}
	}

	@Override
	protected void initNavBar() {
		navBar = (NavigationBarView) findViewById(R.id.check_add_navbar);
	}

	@Override
	protected void initListView() {
		listView = (XListView) findViewById(R.id.lv_listview);
	}

	@Override
	protected void onItemClicked(int index) {
		LogUtil.logInfo(TAG, "position is " + index);
		// The index is shifted by one: index 1 maps to checkList entry 0. Index 0 and indexes past
		// the list are ignored.
		if (checkAdapter != null && index > 0 && index <= checkList.size()) {
			Mission missionTemp = (Mission) checkList.get(index - 1);

			if (missionTemp != null) {

				Bundle bundle = new Bundle();
				// Not joined gives the not-joined type; joined with isCheck 0 gives not-checked;
				// joined and checked gives checked.
				bundle.putInt("com.tortavia.cling.social.CheckDetailActivity.BUNDLE_KEY_CHECK_DETAIL_VIEW_TYPE", missionTemp.isJoin == 0 ? CheckDetailActivity.CHECK_DETAIL_VIEW_TYPE_INDEX_NOT_JOININ
						: (missionTemp.isCheck == 0 ? CheckDetailActivity.CHECK_DETAIL_VIEW_TYPE_INDEX_NOT_CHECKED
								: CheckDetailActivity.CHECK_DETAIL_VIEW_TYPE_INDEX_CHECKED));
				bundle.putInt("com.tortavia.cling.social.CheckDetailActivity.BUNDLE_KEY_CHECK_DETAIL_CHECK_ID", missionTemp.id);
				bundle.putString("com.tortavia.cling.social.CheckDetailActivity.BUNDLE_KEY_CHECK_DETAIL_CHECK_NAME", missionTemp.title);

				String avatarUrl = missionTemp.cover;
				// The avatar extra is added only when the mission has a cover URL.
				if (avatarUrl != null) {
					bundle.putString("com.tortavia.cling.social.CheckDetailActivity.BUNDLE_KEY_CHECK_DETAIL_CHECK_AVATAR",
							avatarUrl);
				}
				openActivityWithBundle(CheckDetailActivity.class, bundle);
			}

		}
	}

	@Override
	protected void onLoadMore(boolean footer) {
		// With 50 of 120 loaded the next page is fetched. With 120 of 120, load-more stops and
		// pull-load is disabled until refreshCheckListView sees a first page again.
		if (checkList.size() < totalCount) {
			loadNextPage();
		} else {
			stopLoadMore();
			listView.setPullLoadEnable(false);
		}
	}

	@Override
	protected void onRefresh() {
		// The guard checks networkService, but the request helpers send through networkRequester
		// and check it separately.
		if (networkService != null) {

			pageIndex = 1;

			if (isSearching) {
				requestSearch(searchKeyword);
			} else {
				requestCheckList();
			}

			showDefaultProgress();
		}
	}

	@Override
	protected void onNetworkReady() {
		LogUtil.logInfo(TAG, "onNetworkServiceConnected is in");

		// A cached list loaded in onCreate counts as data. In that case neither missions nor tags
		// are fetched unless DisplayUtils.isForceReload() is true.
		if (DisplayUtils.isForceReload() || checkList == null || checkList.size() <= 0) {

			// Tags are fetched together with missions, so a screen opened from a cached list keeps
			// its cached tags too.
			requestCheckList();
			requestTagList();
			showDefaultProgress();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtil.enableTag(TAG);

		navBar.setNavTitle(R.string.add_check_in_navi_title);
		pullDownLayout = (RelativeLayout) findViewById(R.id.rlay_add_check_tag_title);
		searchEditText = (EditText) findViewById(R.id.et_search);
		tagScrollView = (HorizontalScrollView) findViewById(R.id.hsv_tags);
		tagContainer = (LinearLayout) findViewById(R.id.llay_tags);
		// The bar is measured with unspecified specs only so its measured width can be logged.
		int wSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		tagScrollView.measure(wSpec, hSpec);
		LogUtil.logInfo(TAG, "measure is " + tagScrollView.getMeasuredWidth());

		pullDownLayout.setOnClickListener(pullDownClickListener);

		searchEditText.setOnEditorActionListener(editorActionListener);
		searchEditText.addTextChangedListener(searchTextWatcher);

		View popupView = ((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.pop_topic_grid, null);
		// The popup fills the width, is 400dp tall and starts non-focusable; the pull-down click
		// makes it focusable before showing it.
		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(400), false);

		tagGrid = (GridView) popupView.findViewById(R.id.gv_topic);

		// Cached tags and missions are shown before the network is ready, which is what lets
		// onNetworkReady skip fetching.
		loadLocalTagList();
		setupTagScroll(tagList);
		tagGrid.setOnItemClickListener(tagItemClickListener);

		loadLocalCheckList();
		refreshCheckListView(checkList);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Returning false reports the fling as not consumed by this screen.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.logInfo(TAG, "mHScrvPullDownMenu width is " + tagScrollView.getWidth());
	}

	@Override
	protected void setActivityContentLayout() {
		setContentView(R.layout.activity_add_check);
	}

	/**
	 * Grid adapter over the tag maps; it draws the tag whose id equals currentTagId with the
	 * yellow background and white text.
	 */
	private class TagAdapter extends ArrayAdapter {

		private int layoutResId = 0;

		public TagAdapter(Context context, int resource, List objects) {
			super(context, resource, objects);
			layoutResId = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Map temp = (Map) getItem(position);

			LayoutInflater mInflater = LayoutInflater.from(getContext());
			// A new view is inflated on every call and convertView is not reused.
			convertView = mInflater.inflate(layoutResId, null);

			TextView tagNameText = (TextView) convertView.findViewById(R.id.tv_item_tag_name);
			tagNameText.setText(DisplayUtils.getString(temp, "strTagName"));
			if (DisplayUtils.getInt(temp, "nTagId") == currentTagId) {

				tagNameText.setBackground(getResources().getDrawable(R.drawable.bg_check_tag_yellow));
				tagNameText.setTextColor(getResources().getColor(R.color.white));
			} else {

				tagNameText.setBackground(getResources().getDrawable(R.drawable.bg_check_tag_gray));
				tagNameText.setTextColor(getResources().getColor(R.color.colorCheckTagNormal));
			}

			return convertView;
		}
	}

	/**
	 * Mission list adapter that recycles row views and caches their child lookups in a ViewHolder
	 * stored as the view tag.
	 */
	private class CheckListAdapter extends SimpleAdapter {

		private Context context;

		public CheckListAdapter(Context context, List data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_check_in_add_list, null);

				ViewHolder holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}

			// The holder is read from the tag set when the row was first inflated, so recycled
			// rows skip findViewById.
			if (getItem(position) != null) {

				Map item = (Map) getItem(position);

				String avatarUrl = DisplayUtils.getString(item, "strItemAvatar");

				ViewHolder holder = (ViewHolder) convertView.getTag();

				if (avatarUrl != null && avatarUrl.length() > 0) {
					// The image loads through the cache, and responseListener receives any
					// download it starts.
					loadImageCached(holder.avatarImage, avatarUrl, responseListener,
							true, false);
				} else {
					holder.avatarImage.setImageResource(R.drawable.avatar_empty);
				}

				int nOfficial = DisplayUtils.getInt(item, "nItemOfficialToken");
				// The official icon is shown only for a positive official value; zero or missing
				// hides it.
				holder.tokenIcon.setVisibility(nOfficial > 0 ? View.VISIBLE : View.GONE);

				String name = DisplayUtils.getString(item, "strItemName");
				holder.nameText.setText(name);

				int memberNum = DisplayUtils.getInt(item, "nItemMemberCount");
				holder.memberCountText.setText(String.valueOf(memberNum));

				int todayDone = DisplayUtils.getInt(item, "nItemTodayDoneToken");
				// The today-done marker is shown only when isCheck, stored under this key, is
				// positive.
				holder.todayDoneText.setVisibility(todayDone > 0 ? View.VISIBLE : View.GONE);

			}

			return convertView;
		}

		private class ViewHolder {

			RecyclingImageView avatarImage;
			ImageView tokenIcon;
			TextView nameText;
			TextView memberCountText;
			TextView todayDoneText;

			public ViewHolder(View view) {
				avatarImage = (RecyclingImageView) view.findViewById(R.id.riv_item_avatar);
				tokenIcon = (ImageView) view.findViewById(R.id.imgv_item_checked);
				nameText = (TextView) view.findViewById(R.id.tv_item_name);
				memberCountText = (TextView) view.findViewById(R.id.tv_item_member_num);
				todayDoneText = (TextView) view.findViewById(R.id.tv_item_today_done);
			}
		}
	}

}
