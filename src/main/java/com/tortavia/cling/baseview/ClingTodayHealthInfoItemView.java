/*
 * Builds one row of a health summary list: an icon or an avatar, a title, a value and an arrow.
 * setItemType maps a numeric type to an icon and a title string, then applyItemStyle gives the row
 * an enabled or dimmed look. setValueText fills the value, and a tap on the arrow reports the
 * stored itemType to the EditListener. Type 12 is set apart: it uses the avatar and takes its
 * level from the shared profile's healthScores. The constructors set no icon, title or value
 * themselves.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DeviceState;
import app.util.LogUtil;

import com.tortavia.cling.util.imagecache.RecyclingImageView;

import app.util2.ClingCommonUtil;

import app.model2.MemberProfile;
import app.model2.UserProfile;

import app.net.ResponseListener;

public class ClingTodayHealthInfoItemView extends ClingBaseView {
	private static final String TAG = ClingTodayHealthInfoItemView.class.getSimpleName();

	public interface EditListener {
		public void onEditClick(int type);
	}

	private int itemType = 0;

	/**
	 * Last level read for type 12. It starts at 0 and keeps its previous value when healthScores
	 * is null.
	 */
	private int levelIndex = 0;

	private View rootView;
	private ImageView iconView, arrowView;
	private RecyclingImageView avatarView;
	private TextView titleView, valueView;
	private RelativeLayout contentLayout;
	private EditListener editListener;

	public ClingTodayHealthInfoItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LogUtil.enableTag(TAG);


		this.getView();

		this.addView(rootView);

		arrowView.setOnClickListener(clickListener);
	}

	/**
	 * Shows and enables the arrow, or hides and disables it, in one call.
	 */
	public void setArrowEnabled(boolean enabled) {
		arrowView.setEnabled(enabled);
		arrowView.setVisibility(enabled ? VISIBLE : GONE);
	}

	public void setArrowVisible(boolean visible) {
		arrowView.setVisibility(visible ? VISIBLE : GONE);
	}

	// type 12 is the health level item, shown with the avatar
	public void applyItemStyle(int type, boolean en) {
		// Enabled: other types get one value color and a fully opaque icon, while type 12 takes
		// its value color from the level index. Disabled: the value gets a second color, the icon
		// or avatar drops to alpha 60 of 255, and the whole row to half opacity.
		if (en) {
			if (type != 12) {
				valueView.setTextColor(getResources().getColor(2131099856));
				iconView.setImageAlpha(255);
			} else {
				UserProfile.HealthScores hs = DeviceState.getInstance().getSharedHelper().healthScores;
				if (hs != null) {
					levelIndex = hs.cLevel;
				}
				valueView.setTextColor(ClingCommonUtil.getColorByIndex(levelIndex));
				avatarView.setImageAlpha(255);
			}
			arrowView.setImageDrawable(getResources().getDrawable(2131231276));
			rootView.setAlpha(1f);
		} else {
			valueView.setTextColor(getResources().getColor(2131099849));
			arrowView.setImageDrawable(getResources().getDrawable(2131231275));
			if (type != 12) {
				iconView.setImageAlpha(60);
			} else {
				avatarView.setImageAlpha(60);
			}
			rootView.setAlpha(0.5f);
		}
	}

	/**
	 * Only the types with a case below have resources; any other type leaves both icon and title
	 * at 0. Type 1 keeps the same icon and changes only its title when the custom brand check
	 * passes.
	 */
	public void setItemType(int type, boolean en) {
		int icon = 0;
		int title = 0;

		itemType = type;
		switch (type) {
			case 0:
				icon = 2131231263;
				title = 2131824513;
				break;
			case 1:
				if (ClingCommonUtil.isCustomBrandPackage()) {
					title = 2131824508;
					icon = 2131231289;
				} else {
					title = 2131824517;
					icon = 2131231289;
				}
				break;
			case 2:
				icon = 2131231282;
				title = 2131824519;
				break;
			case 3:
				icon = 2131231285;
				title = 2131824521;
				break;
			case 4:
				icon = 2131231252;
				title = 2131824509;
				break;
			case 5:
				icon = 2131231260;
				title = 2131824511;
				break;
			case 6:
				icon = 2131231292;
				title = 2131824523;
				break;
			case 9:
				icon = 2131231293;
				title = 2131824524;
				break;
			case 11:
				icon = 2131231278;
				title = 2131824515;
				break;
			case 15:
				icon = 2131231250;
				title = 2131824140;
				break;
			case 16:
				icon = 2131231294;
				title = 2131824160;
				break;
			case 20:
				icon = 2131231284;
				title = 2131824196;
				break;
			case 22:
				icon = 2131231288;
				title = 2131824109;
				break;
		}

		iconView.setImageResource(icon);
		titleView.setText(this.getResources().getString(title));
		applyItemStyle(type, en);
	}

	/**
	 * Type 12 ignores str: it sets its own title and shows the level's text at size 25. Types 15,
	 * 16, 20 and 22 show str as given. Every other type passes it through the shared spannable
	 * formatter with 12 and gray.
	 */
	public void setValueText(int type, String str) {
		SpannableStringBuilder ssb;
		switch (type) {
			case 12:
				titleView.setText(this.context.getResources().getString(2131824516));
				UserProfile.HealthScores hs = DeviceState.getInstance().getSharedHelper().healthScores;
				if (hs != null) {
					levelIndex = hs.cLevel;
				}
				valueView.setText(ClingCommonUtil.getStringByIndex(levelIndex));
				valueView.setTextSize(25);
				break;
			case 15:
			case 16:
			case 20:
			case 22:
				valueView.setText(str);
				break;
			 default:
				ssb = ClingCommonUtil.formatSpannableString(str, 12, Color.GRAY);
				valueView.setText(ssb);
				break;
		}
	}

	/**
	 * setMeItem passes this to the avatar load, so it has to be set before that call.
	 */
	private ResponseListener networkResponse = null;

	/**
	 * Reads itemType at click time, so a later setItemType changes the type that gets reported.
	 */
	private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (editListener != null) {
				editListener.onEditClick(itemType);
			}
		}
	};

	private boolean avatarLoaded = false;

	public void setNetworkResponse(ResponseListener networkResponse) {
		this.networkResponse = networkResponse;
	}

	/**
	 * Stores type before inflating but does not apply that type's icon, title or style.
	 */
	public ClingTodayHealthInfoItemView(Context context, AttributeSet attrs, int type) {
		super(context, attrs);
		LogUtil.enableTag(TAG);


		this.itemType = type;

		this.getView();

		this.addView(rootView);

		arrowView.setOnClickListener(clickListener);
	}

	/**
	 * Inflated without a parent, so the root's layout_ attributes are dropped. Every child this
	 * class uses is looked up here.
	 */
	private void getView() {
		rootView = LayoutInflater.from(context).inflate(2131493512, null);
		contentLayout = (RelativeLayout) rootView.findViewById(2131300404);
		iconView = (ImageView) rootView.findViewById(2131304432);
		titleView = (TextView) rootView.findViewById(2131305233);
		valueView = (TextView) rootView.findViewById(2131303509);
		arrowView = (ImageView) rootView.findViewById(2131304431);
		avatarView = (RecyclingImageView) rootView.findViewById(2131304433);
	}

	public void setEditListener(EditListener editL) {
		editListener = editL;
	}

	/**
	 * Shows the avatar in place of the icon. The image loads through the inherited presenter only
	 * when both the presenter and the shared profile exist, with the profile's signature field as
	 * the source. The row then takes the type 12 style.
	 */
	public void setMeItem(boolean enabled) {
		this.avatarView.setVisibility(VISIBLE);
		this.iconView.setVisibility(GONE);
		MemberProfile upm = DeviceState.getInstance().getSharedHelper();
		if (presenter != null && upm != null && avatarLoaded == false) {
			LogUtil.logInfo(TAG, "upm.mAvatar is " + upm.signature);
			presenter.loadImageWithFlags(this.avatarView, upm.signature, networkResponse, true, true);
		}
		applyItemStyle(12, enabled);
	}
}
