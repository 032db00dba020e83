/*
 * Binds contact rows for a list whose row count and items come from the base section adapter. Each
 * row inflates or reuses the contact layout, keeps its subviews in a holder stored as the view's
 * tag, and fills the avatar, name, gender icon and a second line from the UserProfile at that
 * position. The mode set through setMode decides whether the second line shows the info text plus
 * a level banner, or the province.
 */
package app.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingBaseView;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.util.List;

import app.model2.UserProfile;

public class ContactAdapter extends BaseSectionAdapter {
	/**
	 * setMode stores only values below 2, so a negative value can be stored; it matches neither
	 * branch in getView, and the second line is then left as the reused view had it.
	 */
	private int mode = 0; // 0 - info text and level, 1 - region

	/**
	 * The subviews are looked up once, when a row is inflated, so rebinding a reused row needs no
	 * findViewById calls.
	 */
	private class ContactViewHolder extends ClingBaseView {
		public RecyclingImageView avatar = null;
		public TextView name = null;
		public ImageView genderIcon = null;
		public TextView info = null;
		public RelativeLayout container = null;

		public ContactViewHolder(View view, Context context, AttributeSet attrs) {
			super(view, context, attrs);
			this.avatar = view.findViewById(R.id.contact_item_avatar);
			this.name = view.findViewById(R.id.contact_item_name);
			this.genderIcon = view.findViewById(R.id.contact_item_gender);
			this.info = view.findViewById(R.id.contact_item_info);
			this.container = view.findViewById(R.id.contact_level_banner_container);
		}
	}

	public ContactAdapter(Context context, List<?> data) {
		super(context, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		Object obj = null;

		if (null == convertView) {
			v = inflater.inflate(R.layout.contact_item, null);
			// The holder rides on the view's tag, so a recycled convertView hands it back at the
			// getTag call below.
			v.setTag(new ContactViewHolder(v, this.context, null));
		} else {
			v = convertView;
		}

		obj = getItem(position);
		ContactViewHolder holder = (ContactViewHolder) v.getTag();
		// A null item leaves the view untouched, so a reused row keeps the previous contact's
		// content.
		if (null != obj) {
			UserProfile contact = (UserProfile) obj;

			// The avatar is decoded and rounded; nothing loads if the base adapter has no image
			// loader.
			loadImage(holder.avatar, contact.avatar, true, true);

			// Set user's name
			String name = contact.nickname;
			if (name == null) {
				name = contact.nickname;
				if (name == null) {
					name = contact.nickname;
				}
			}
			if (name != null) {
				holder.name.setText(name);
			}

			// Set user's gender icon
			int genderIconResId = R.drawable.icon_male_active;
			// Only gender 1 picks the female icon; 0 or any other value shows the male icon.
			if (contact.gender == 1)
				genderIconResId = R.drawable.icon_female_active;
			holder.genderIcon.setImageResource(genderIconResId);

			if (mode == 0) {
				// An infoText equal to the string "null", in any letter case, is treated like a
				// missing one and shows the None string in the muted color.
				if (contact.infoText != null && contact.infoText.compareToIgnoreCase("null") != 0) {
					holder.info.setTextColor(context.getResources().getColor(R.color.color_sub_title));
					holder.info.setText(contact.infoText);
				} else {
					holder.info.setTextColor(context.getResources().getColor(R.color.color_level_none));
					holder.info.setText(R.string.None);
				}

				// The level banner is filled only in mode 0; in mode 1 the container keeps
				// whatever a reused row put there.
				holder.addSubView(contact.level, holder.container, 2, 8);
			} else if (mode == 1) {
				if (contact.province != null) {
					holder.info.setTextColor(context.getResources().getColor(R.color.color_sub_title));
					holder.info.setText(contact.province);
				} else {
					holder.info.setTextColor(context.getResources().getColor(R.color.color_level_none));
					holder.info.setText(R.string.No_location);
				}
			}
		}

		return v;
	}

	/**
	 * Show info text or location information: 0 - info text, 1 - regions.
	 * Other values are ignored.
	 */
	public void setMode(int mode) {
		if (mode < 2) {
			this.mode = mode;
		}
	}
}
