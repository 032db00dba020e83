/*
 * Shows EventInfo items as rows with a name, an optional image and a check icon marking the
 * selected position. Callers set selectedPosition and hideImages directly as public fields, and
 * getView reads them on each bind.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.util.List;

import app.model.EventInfo;

/***
 * list adapter showing selectable events with images
 *
 */
public class SelectableImageAdapter extends BaseSectionAdapter {
	private class SelectableViewHolder {
		RecyclingImageView photo;
		TextView nameText;
		ImageView checkIcon;

		public SelectableViewHolder(View view) {
			photo = (RecyclingImageView)view
					.findViewById(R.id.event_list_photo);
			nameText = (TextView) view
					.findViewById(R.id.title_list_chatgroupdialog);
			checkIcon = (ImageView) view.findViewById(R.id.selected_indicator);
		}
	}
	/**
	 * -1 selects no row, since positions start at 0.
	 */
	public int selectedPosition = -1;
	/**
	 * When true, rows skip loading images and the photo view keeps whatever it held.
	 */
	public boolean hideImages = false;

	public SelectableImageAdapter(Context context, List items) {
		super(context, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.cling_selectable_image_layout,
					null);
			view.setTag(new SelectableViewHolder(view));
		}
		Object obj = this.getItem(position);
		if (obj != null) {

			EventInfo eventInfo = (EventInfo) obj;
			String name = eventInfo.name;
            String imageUrl = eventInfo.imageUrl;
			SelectableViewHolder holder = (SelectableViewHolder) view
					.getTag();
			holder.nameText.setText(name);
			if (!hideImages)
				loadImage(holder.photo, imageUrl, true, false);
			// Each bind first resets the icon to unchecked, so a recycled row does not keep an old
			// check.
			holder.checkIcon.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.friendnocheck));
			// The row is checked only when it is the selected position and the event's status is 0
			// or 1. Other statuses stay unchecked even when selected.
			if ((position == selectedPosition && eventInfo.status == 1) || (position == selectedPosition && eventInfo.status == 0)) {
				holder.checkIcon.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.friendcheck));
			} 
		}
		return view;
	}
}
