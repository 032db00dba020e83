/*
 * Binds account-switch rows from maps. Each row shows the item's avatar and name, the last user's
 * avatar, and a line combining the last user's name, the sync time of day and a fixed string. The
 * row's background color is chosen by the alwaysOnTop flag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.cling.R;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.util.List;
import java.util.Map;

public class UserListAdapter2 extends BaseSectionAdapter {
	private static final String TAG = "UserListAdapter2";
	/**
	 * Map keys read by index in getView, so getView depends on the order of this array.
	 */
	private String[] keys = new String[] { 
		"strItemAvatar", "strItemName", 
		"strLstUsrAvatar", "strLstUsrName", 
		"lLstSyncTime", "strLstUsrId", 
		"nGroupId" 
	};
	/**
	 * Held separately from the inherited context and used for inflation and resources.
	 */
	private Context context2 = null;
	
	private class UserViewHolder {
		RecyclingImageView avatarView;
		RecyclingImageView lastUserAvatarView;
		ImageView iconView;
		
		TextView timeText;
		TextView nameText;
		
		public UserViewHolder (View rootView) {
			avatarView = (RecyclingImageView) rootView.findViewById(R.id.account_disconnect_avatar);
			lastUserAvatarView = (RecyclingImageView) rootView.findViewById(R.id.account_left_avatar);
			timeText = (TextView) rootView.findViewById(R.id.account_left_time);
			nameText = (TextView) rootView.findViewById(R.id.account_left_name);
			iconView = (ImageView) rootView.findViewById(R.id.account_disconnect_icon);
		}
	}
	
	public UserListAdapter2 (Context context, List list) {
		super (context, list);
		LogUtil.enableTag(TAG);
		context2 = context;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// The holder is created only with a new row and reused through the tag afterwards.
		if (view == null) {
			view = LayoutInflater.from(context2).inflate(R.layout.user_list_item, null);
			view.setTag(new UserViewHolder(view));			
		}
		
		Object object = getItem(position);
		if (object != null) {
			Map map = (Map) object;
			String avatar = DisplayUtils.getString(map, keys[0]);
			UserViewHolder holder = (UserViewHolder) view.getTag();
			loadImage (holder.avatarView, avatar, true,false);
			
			String name = DisplayUtils.getString(map, keys[1]);
			holder.nameText.setText(name);
			
			String lastAvatar = DisplayUtils.getString(map, keys[2]);
			loadImage(holder.lastUserAvatarView, lastAvatar, true, true);
			
			// The text is lastUserName, a space, the formatted time of day, a space, then the
			// string resource.
			StringBuffer buffer = new StringBuffer();
			String lastUserName = DisplayUtils.getString(map, keys[3]);
			buffer.append(lastUserName + " ");
			long lastTimestamp = DisplayUtils.getLong(map, keys[4]);
			buffer.append(DateUtils.formatTimeOfDay(lastTimestamp) + " ");
			buffer.append(context2.getResources().getString(R.string.account_switch_last_user_sync_time));
			holder.timeText.setText(buffer.toString());
			
			// Both branches set a color, so a recycled row never keeps the previous row's
			// background.
			if (DisplayUtils.getBoolean(map, "alwaysOnTop")) {
				view.setBackgroundColor(context2.getResources().getColor(R.color.home_alarm_wake));
			} else {
				view.setBackgroundColor(context2.getResources().getColor(R.color.white));
			}
		}
		
        return view; 
    }

}
