/*
 * Shows user rows built from maps in one of three layouts: a selection list with checkboxes when
 * editable and multi-select, a delete list with delete toggles, or a follow list with last sync
 * time and a relationship button. A boolean array parallel to the rows holds the checkbox state;
 * getView toggles it, selectUsers presets it from profiles, and getSelectedUserProfiles and
 * getSelectedFriends read it back into model objects. initSelection rebuilds the array whenever
 * non-empty data arrives, which drops any earlier selection.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.Comment;
import app.model2.UserProfile;
import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserListAdapter extends BaseSectionAdapter {
	/**
	 * onFollowClick receives the nUserid of the row whose follow button was tapped.
	 */
	public interface FollowClickListener {
		void onFollowClick(int userId);
	}

	private FollowClickListener followListener = null;

	/**
	 * View holder for a user item
	 */
	private class UserViewHolder {
		public RecyclingImageView avatar = null;
		public TextView nickname = null;
		public ImageView genderIcon = null;
		public TextView location = null;
		public ImageView checkbox = null;
		public TextView followText = null;
		public RelativeLayout followButton = null;
		public ImageView followIcon = null;
		
		public UserViewHolder(View v) {
			avatar = v.findViewById(R.id.user_item_avatar);
			nickname = v.findViewById(R.id.user_item_nickname);
			genderIcon = v.findViewById(R.id.user_item_gender);
			location = v.findViewById(R.id.user_item_location);
			checkbox = v.findViewById(R.id.user_item_checkbox);
			followText = v.findViewById(R.id.user_item_follow_text);
			followButton = v.findViewById(R.id.user_item_follow_button);
			followIcon = v.findViewById(R.id.user_item_follow_icon);
		}
	}

	private final String tag = UserListAdapter.class.getSimpleName();
	/**
	 * One flag per row, sized from getCount. The base adapter counts a map with any non-list value
	 * as a single row, so a row's position is also its index in data, which selectUsers relies on.
	 * It stays null until a non-empty list is passed.
	 */
	private boolean[] selected = null;
	private boolean readOnly = false;
	private boolean multiSelect = false;
	private boolean deleteMode = false;
	/**
	 * getView reads these by index: 0 user id, 1 avatar, 2 nickname, 3 gender, 6 last sync time, 7
	 * relationship.
	 */
	private String[] itemKeys = { "nUserid", "strAvatar", "strNickname", "nGender", "nItemEnableFollow",
			"nItemIsFollowed", "lLstSyncTime", "nRelationship" };

	public UserListAdapter(Context context, List<?> data, boolean ro, boolean multi) {
		super(context, data);
		LogUtil.enableTag(tag);
		readOnly = ro;
		multiSelect = multi;
		initSelection(data);
	}

	private void initSelection(List<?> data) {
		if (null == data)
			return;

		// An empty list leaves the array as it was; a non-empty one replaces it with all flags
		// false.
		if (data.size() > 0) {
			selected = new boolean[getCount()];
		}
	}

	@Override
	public void updateData(List<?> data) {
		// Null or empty data keeps the current rows and selection and only asks the list to
		// redraw.
		if (data == null || data.size() <= 0) {
			notifyDataSetChanged();
			return;
		}

		synchronized (lock) {
			this.data = data;
			updateSectionSizes(data);
			// The array is rebuilt after the section sizes, so its length follows the new row
			// count.
			initSelection(data);
			notifyDataSetChanged();
			lock.notifyAll();
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = null;
		if (null == convertView) {
			v = inflater.inflate(R.layout.user_item, null);
			v.setTag(new UserViewHolder(v));
		} else {
			v = convertView;
		}

		Object obj = getItem(position);
		if (obj == null)
			return v;
		Map<String, Object> user = (Map<String, Object>) getItem(position);
		if (user == null || user.size() <= 0)
			return v;
		final UserViewHolder holder = (UserViewHolder) v.getTag();
		if (holder == null)
			return v;
		final int userId = DisplayUtils.getIntValue(user, itemKeys[0]);
		// The signed-in user's id is compared with the row's id to hide that user's own checkbox
		// and follow controls.
		final int activeUserId = DeviceState.getInstance().getUserId();

		// Selection mode needs an editable and multi-select adapter; every other combination uses
		// the follow or delete layout.
		if (!readOnly && multiSelect) {
			// This adapter is used for user selection
			loadImage(holder.avatar, DisplayUtils.getStringValue(user, "strAvatar"), true, true);

			holder.nickname.setText(DisplayUtils.getStringValue(user, "strNickname"));

			holder.genderIcon.setVisibility(View.VISIBLE);
			int genderIconId = R.drawable.icon_male_active;
			if (DisplayUtils.getIntValue(user, "nGender") > 0) {
				genderIconId = R.drawable.icon_female_active;
			}

			holder.genderIcon.setImageResource(genderIconId);
			holder.location.setText(DisplayUtils.getStringValue(user, "strProvince"));
			holder.followText.setVisibility(View.GONE);
			holder.followButton.setVisibility(View.GONE);

			// Check if group
			if (DisplayUtils.getIntValue(user, "nIsGroup") <= 0) {
				holder.checkbox.setVisibility(View.VISIBLE);
				if (activeUserId == userId) {
					holder.checkbox.setVisibility(View.GONE);
				}
			} else {
				holder.checkbox.setVisibility(View.GONE);
			}

			int checkBoxId = R.drawable.icon_contact_deselect;
			if (selected[position]) {
				checkBoxId = R.drawable.icon_contact_select;
			}

			holder.checkbox.setImageResource(checkBoxId);
			// The click writes straight into selected and swaps only this icon, with no
			// notifyDataSetChanged. Because position is final, the listener flips the flag of the
			// row this view was bound to.
			holder.checkbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selected[position] = !selected[position];
					int ckId = R.drawable.icon_contact_deselect;
					if (selected[position]) {
						ckId = R.drawable.icon_contact_select;
					}
					holder.checkbox.setImageResource(ckId);
				}
			});
		} else {
			// Check avatar
			String avatarUrl = DisplayUtils.getStringValue(user, itemKeys[1]);
			if (null == avatarUrl || avatarUrl.length() <= 0) {
				holder.avatar.setImageResource(R.drawable.wechat_default_avatar);
			} else {
				loadImage(holder.avatar, avatarUrl, true, true);
			}

			String nickname = DisplayUtils.getStringValue(user, itemKeys[2]);
			holder.nickname.setText(nickname);
			holder.genderIcon.setVisibility(View.GONE);

			int gender = DisplayUtils.getIntValue(user, itemKeys[3]);

			// Show last sync time
			long syncTime = DisplayUtils.getLongValue(user, itemKeys[6]);
			String lastSyncStr = context.getResources().getString(R.string.Last_sync_time);
			// Sync times that are not above this fixed threshold show N/A in the format instead of
			// a date.
			if (syncTime > 1388505600) {
				String dateString = DateUtils.formatDateTimeSeconds(syncTime);
				// If the formatter returns null, the location text keeps whatever a reused row
				// showed.
				if (null != dateString) {
					holder.location.setText(String.format(lastSyncStr, dateString));
				}
			} else {
				holder.location.setText(String.format(lastSyncStr, "N/A"));
			}

			if (!deleteMode) {
				holder.checkbox.setVisibility(View.GONE);
				holder.followButton.setVisibility(View.VISIBLE);
				holder.followText.setVisibility(View.VISIBLE);
				// Check relationship
				int rs = DisplayUtils.getIntValue(user, itemKeys[7]);

				// Relationship 1 shows Follower, 3 shows Friend with the unfollow icon, 0 hides
				// the button, and any other value shows FOLLOW.
				if (rs == 1) {
					holder.followText.setText(this.context.getString(R.string.Follower));
					holder.followText.setTextColor(context.getResources().getColor(R.color.color_title));
					holder.followIcon.setImageResource(R.drawable.icon_follower_friend_small);
				} else if (rs == 3 || rs == 1) {
					holder.followText.setText(this.context.getString(R.string.Friend));
					holder.followText.setTextColor(context.getResources().getColor(R.color.color_title));
					holder.followIcon.setImageResource(R.drawable.icon_unfollow_small);
				} else if (rs == 0) {
					holder.followText.setVisibility(View.GONE);
					holder.followButton.setVisibility(View.GONE);
				} else {
					holder.followText.setText(this.context.getString(R.string.FOLLOW));
					holder.followText.setTextColor(context.getResources().getColor(R.color.color_follow_text));
					holder.followIcon.setImageResource(R.drawable.icon_follow_small);
				}

				holder.followButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (followListener != null)
							followListener.onFollowClick(userId);
					}
				});

				// Relationships 1 and 3 disable the button, so the follow listener fires only for
				// the other values.
				if (rs == 3 || rs == 1) {
					// Disable the button
					holder.followButton.setEnabled(false);
				} else {
					holder.followButton.setEnabled(true);
				}
			} else {
				holder.checkbox.setVisibility(View.VISIBLE);
				holder.followButton.setVisibility(View.GONE);
				holder.followText.setVisibility(View.GONE);
				int checkBoxId = R.drawable.icon_contact_deselect;
				if (selected[position]) {
					// In delete mode a selected row shows the platform delete icon instead of the
					// select mark.
					checkBoxId = android.R.drawable.ic_delete;
				}

				holder.checkbox.setImageResource(checkBoxId);
				holder.checkbox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						selected[position] = !selected[position];
						int ckId = R.drawable.icon_contact_deselect;
						if (selected[position]) {
							ckId = android.R.drawable.ic_delete;
						}
						holder.checkbox.setImageResource(ckId);
					}
				});
			}

			// This runs after the follow and delete branches, so it overrides whatever they made
			// visible for the active user's own row.
			if (activeUserId == userId) {
				holder.followButton.setVisibility(View.GONE);
				holder.followText.setVisibility(View.GONE);
				holder.checkbox.setVisibility(View.GONE);
			}
		}

		return v;
	}

	public void clearSelection() {
		for (int i = 0; i < selected.length; ++i) {
			selected[i] = false;
		}
		notifyDataSetChanged();
	}

	public ArrayList<UserProfile> getSelectedUserProfiles() {
		// Returns null when no selection array exists, while getSelectedFriends returns an empty
		// list in that case.
		if (null == selected || selected.length <= 0)
			return null;

		ArrayList<UserProfile> profiles = new ArrayList<UserProfile>();
		for (int i = 0; i < selected.length; ++i) {
			if (selected[i]) {
				Map<String, Object> user = (Map<String, Object>) getItem(i);
				UserProfile profile = new UserProfile();
				// The user id is stored in the status field; selectUsers matches targets by status
				// against nUserid, so profiles returned here can be passed back to it.
				profile.status = DisplayUtils.getIntValue(user, "nUserid");
				profile.nickname = DisplayUtils.getStringValue(user, "strNickname");
				profile.province = DisplayUtils.getStringValue(user, "strProvince");
				profile.avatar = DisplayUtils.getStringValue(user, "strAvatar");
				profile.gender = DisplayUtils.getIntValue(user, "nGender");
				profile.isGroup = DisplayUtils.getIntValue(user, "nIsGroup");
				profile.syncTime = DisplayUtils.getLongValue(user, "lLstSyncTime");
				profiles.add(profile);
			}
		}

		return profiles;

	}

	public ArrayList<Comment> getSelectedFriends() {
		ArrayList<Comment> selectedComments = new ArrayList<Comment>();
		if (null == selected || selected.length <= 0)
			return selectedComments;
		for (int i = 0; i < selected.length; ++i) {
			if (selected[i]) {
				Map<String, Object> user = (Map<String, Object>) getItem(i);
				Comment comment = new Comment();
				comment.userId = DisplayUtils.getIntValue(user, "nUserid");
				comment.nickname = DisplayUtils.getStringValue(user, "strNickname");
				comment.province = DisplayUtils.getStringValue(user, "strProvince");
				comment.avatar = DisplayUtils.getStringValue(user, "strAvatar");
				comment.gender = DisplayUtils.getIntValue(user, "nGender");
				selectedComments.add(comment);
			}
		}

		return selectedComments;
	}

	public void setFollowListener(FollowClickListener listener) {
		followListener = listener;
	}

	public void selectUsers(ArrayList<?> targets) {
		if (null == targets || targets.size() <= 0 || null == selected || null == data)
			return;

		for (Object o : targets) {
			UserProfile u = (UserProfile)o;
			// Each target is checked against every row; ids of 0 or below never match. Flags are
			// only set, never cleared, and no redraw is requested.
			for (int i = 0; i < data.size(); ++i) {
				Map<String,Object> user = (Map<String,Object>)data.get(i);
				if (null == user) 
					continue;
				int userId = DisplayUtils.getIntValue(user, "nUserid");
				if (userId > 0 && u.status == userId) {
					// Select this user
					if (i < selected.length)
						selected[i] = true;
				}
			}
		}
	}

	/**
	 * Like the four-argument constructor but also sets delete mode, which getView applies only
	 * outside selection mode.
	 */
	public UserListAdapter(Context context, List<?> data, boolean ro, boolean multi, boolean delete) {
		super(context, data);
		LogUtil.enableTag(tag);
		readOnly = ro;
		multiSelect = multi;
		deleteMode = delete;
		initSelection(data);
	}
}
