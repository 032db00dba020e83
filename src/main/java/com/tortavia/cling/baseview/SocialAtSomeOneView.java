/*
 * Shows a selectable list of people built from Comment or UserProfile objects, with an optional
 * search field, titles and a confirm button. setFriendData keeps the last objects and empty text
 * and turns them into maps through buildFriendMaps. It then either hands the maps to a lazily
 * created UserListAdapter on the XListView or shows the empty message. The search field's watcher
 * replays setFriendData with the stored objects, so each edit re-filters from the original data.
 * Selections are read back through the adapter, which exists only after data first leaves at least
 * one entry.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.adapter.UserListAdapter;
import app.model.Comment;
import app.model2.UserProfile;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.xview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocialAtSomeOneView extends ClingBaseView

{

	private View rootView = null;
	private XListView refreshView = null;
	private TextView confirmView = null;
	private TextView emptyTextView = null;
	private TextView titleView = null;
	private TextView rightTitleView = null;
	private UserListAdapter friendAdapter = null;
	private List friendList = new ArrayList();
	private OnConfirmClickListener onConfirmClickListener;
	private EditText searchEdit = null;
	private boolean multiSelect = true;
	/**
	 * Read by buildFriendMaps; changing it has no effect until the next setFriendData call.
	 */
	private boolean groupsShown = true;
	/**
	 * Last objects and empty text given to setFriendData, kept so the search watcher can rebuild
	 * the list.
	 */
	private ArrayList shownObjects;
	private String shownEmptyText;

	private View.OnClickListener confirmClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (onConfirmClickListener != null) {
				onConfirmClickListener.onConfirm();
			}
		}
	};

	private View.OnClickListener rightClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// clicking the right title has no action
		}
	};

	public interface OnConfirmClickListener {
		void onConfirm();
	}

	public interface OnRightClickListener {
	}

	public void setOnRightClickListener(OnRightClickListener listener) {
	}

	public void setOnConfirmClickListener(OnConfirmClickListener listener) {
		this.onConfirmClickListener = listener;
	}

	/**
	 * Needs the adapter, which exists only after setFriendData has received data that left at
	 * least one entry.
	 */
	public void notifyAdapterChanged() {
		friendAdapter.clearSelection();
	}

	public void setRefreshEnabled(boolean enable) {
		this.refreshView.setPullRefreshEnable(enable);
	}

	public void setLoadMoreEnabled(boolean enable) {
		this.refreshView.setPullLoadEnable(enable);
	}

	public void setSelectedUserList(ArrayList<UserProfile> selectedFriendsList) {
		if (this.friendAdapter != null) {
			this.friendAdapter.selectUsers(selectedFriendsList);
		}
	}

	public void setTitleVisible(boolean visible) {
		this.titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setRightTitleVisible(boolean visible) {
		this.rightTitleView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** Takes effect when the list is first filled. */
	public void setMultiSelectEnabled(boolean enable) {
		this.multiSelect = enable;
	}

	/** With groups off, entries that are groups are left out of the list. */
	public void setGroupTabEnabled(boolean enable) {
		this.groupsShown = enable;
	}

	/** Shows the search field; its text keeps only the friends whose nickname contains it. */
	public void setSearchEnabled(boolean enable) {
		this.searchEdit.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	private static final String logTag = SocialAtSomeOneView.class
			.getSimpleName();

	protected Context viewContext;

	protected AttributeSet attrs;

	// Turns the friends into maps and wraps them under a single "friendlist"
	// entry; returns null when there is nothing to show.
	private List buildFriendMaps(ArrayList objects) {

		if (objects == null || objects.size() <= 0) {
			return null;
		}

		Map comMap = null;
		List offlineMapList = new ArrayList();

		// The query applies only while the field is visible, so text left in a hidden field
		// filters nothing; matching is a case-sensitive substring test.
		String query = searchEdit.getVisibility() == View.VISIBLE ? searchEdit.getText().toString() : "";
		// Objects that are neither Comment nor UserProfile yield no map and are skipped.
		for (Object o : objects) {

			comMap = null;

			if (o instanceof Comment) {
				Comment c = (Comment) o;

				comMap = new HashMap<String, Object>();
				comMap.put("nUserid", c.userId);
				comMap.put("strAvatar", c.avatar);
				comMap.put("strNickname", c.nickname);
				comMap.put("nGender", c.gender);
				comMap.put("strProvince", c.province);

			} else if (o instanceof UserProfile) {
				UserProfile c = (UserProfile) o;

				comMap = new HashMap<String, Object>();
				comMap.put("nUserid", c.status);
				comMap.put("strAvatar", c.avatar);
				comMap.put("strNickname", c.nickname);
				comMap.put("nGender", c.gender);
				comMap.put("strProvince", c.province);
				comMap.put("nIsGroup", c.isGroup);
			}

			// Comment maps carry no nIsGroup key, so only UserProfile entries whose value equals
			// Integer 1 can be dropped here.
			if (comMap != null && !groupsShown && Integer.valueOf(1).equals(comMap.get("nIsGroup"))) {
				comMap = null;
			}
			// With a non-empty query, entries with a null nickname are dropped as well; query "an"
			// keeps "plan" but not "PLAN".
			if (comMap != null && query.length() > 0
					&& (comMap.get("strNickname") == null || !((String) comMap.get("strNickname")).contains(query))) {
				comMap = null;
			}
			if (comMap != null) {
				offlineMapList.add(comMap);
			}
		}

		List listOfMaps = null;

		// The adapter receives a one-element list whose only map holds all surviving entries under
		// "friendlist"; if none survive the caller gets null.
		if (offlineMapList.size() > 0) {
			Map individualMap = new HashMap();
			individualMap.put("friendlist", offlineMapList);

			listOfMaps = new ArrayList();
			listOfMaps.add(individualMap);
		}

		return listOfMaps;
	}

	public void setFriendData(ArrayList objects, String emptyText) {
		this.shownObjects = objects;
		this.shownEmptyText = emptyText;
		this.friendList = buildFriendMaps(objects);
		if (this.friendList != null && this.friendList.size() > 0) {
			// The adapter is built once, with multiSelect as it is at that moment; later calls
			// only swap its data.
			if (this.friendAdapter == null) {
				this.friendAdapter = new UserListAdapter(viewContext,
						this.friendList, false, multiSelect);
				this.refreshView.setAdapter(friendAdapter);
				this.refreshView.setDividerHeight(0);
			} else {
				friendAdapter.updateData(this.friendList);
			}
			this.refreshView.setVisibility(View.VISIBLE);
			this.emptyTextView.setVisibility(View.GONE);
		} else {
			// INVISIBLE keeps the list's space in the layout while the empty message shows.
			this.refreshView.setVisibility(View.INVISIBLE);
			this.emptyTextView.setVisibility(View.VISIBLE);
			emptyTextView.setText(emptyText);
		}
	}

	public SocialAtSomeOneView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.viewContext = context;
		this.attrs = attrs;

		LogUtil.enableTag(logTag);
		// With a null parent the inflated root's layout attributes are not applied; it is attached
		// through addView further down.
		this.rootView = LayoutInflater.from(context).inflate(
				R.layout.widget_social_at_some_one_layout, null, true);
		this.rightTitleView = (TextView) this.rootView
				.findViewById(R.id.social_list_title_right);
		this.titleView = (TextView) this.rootView
				.findViewById(R.id.social_list_title);
		this.confirmView = (TextView) this.rootView
				.findViewById(R.id.social_list_confirm);
		this.refreshView = (XListView) this.rootView
				.findViewById(R.id.social_list);
		this.emptyTextView = (TextView) this.rootView
				.findViewById(R.id.social_list_empty_text);
		this.searchEdit = (EditText) this.rootView.findViewById(R.id.social_list_search);
		this.searchEdit.setVisibility(View.GONE);
		this.searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Before any data has been set, typing changes nothing.
				if (shownObjects != null) {
					setFriendData(shownObjects, shownEmptyText);
				}
			}
		});
		// Pull-to-refresh and load-more start disabled until their setters turn them on.
		this.setLoadMoreEnabled(false);
		this.setRefreshEnabled(false);
		this.addView(this.rootView);
		this.confirmView.setOnClickListener(this.confirmClickListener);
		this.rightTitleView.setOnClickListener(this.rightClickListener);
	}

	public XListView getRefreshView() {
		return this.refreshView;
	}

	/**
	 * Returns null until the adapter exists, whereas getSelectedFriendsList returns an empty list
	 * in that case.
	 */
	public ArrayList<UserProfile> getSelectedFriendUpmList() {
		if (this.friendAdapter != null) {
			return this.friendAdapter.getSelectedUserProfiles();
		}
		return null;
	}

	public ArrayList<Comment> getSelectedFriendsList() {
		if (this.friendAdapter == null
				|| this.friendAdapter.getSelectedFriends() == null
				|| this.friendAdapter.getSelectedFriends().size() == 0) {
			return new ArrayList<>();
		}
		return this.friendAdapter.getSelectedFriends();

	}

	public void setTitle(int resId) {
		this.titleView.setText(resId);
	}

	public void setRightTitle(int resId) {
		this.rightTitleView.setText(resId);
	}
}
