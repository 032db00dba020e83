/*
 * Binds UserProfile items to grid cells inflated from cling_imagegrid. A holder, a ClingBaseView
 * subclass, is built for each new cell and keeps its views. getView fills those views from the
 * profile and lets the holder add level views into a container.
 */
package app.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.baseview.ClingBaseView;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.util.List;
import java.util.Locale;

import app.model2.UserProfile;
import app.util.LogUtil;

/***
 * grid view adapter showing user profiles
 *
 */
public class ImageGridAdapter extends BaseSectionAdapter {
	/**
	 * Context kept by this class for inflating cells and reading string resources.
	 */
	protected Context context4;
	private static final String logTag = "ImageGridAdapter";
	private class ImageGridViewHolder extends ClingBaseView {
		RecyclingImageView image;
		ImageView checkIcon;
		RelativeLayout container;
		TextView  countText;
		TextView distanceText;
		public ImageGridViewHolder(View view, Context context, AttributeSet attrs) {
			super(view, context, attrs);
			image = (RecyclingImageView)view.findViewById(R.id.subtitle_imagegrid_icon);
			checkIcon = (ImageView)view.findViewById(R.id.subtitle_imagegrid_check);
			container = (RelativeLayout)view.findViewById(R.id.subtitle_imagegrid_levelcontainer);
			countText = (TextView)view.findViewById(R.id.subtitle_imagegrid_countext);
			distanceText = (TextView)view.findViewById(R.id.subtitle_imagegrid_distance);
		}
	}

	public ImageGridAdapter(Context context, List items, int resource, String[] from, int[] to) {
		super(context, items, resource, from, to);
		LogUtil.enableTag(logTag);
		context4 = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			final LayoutInflater li = LayoutInflater.from(context4);
			view = li.inflate(R.layout.cling_imagegrid, null);
			view.setTag(new ImageGridViewHolder(view, context4, null));
		}
		// Items that are not UserProfile, null included, leave a recycled cell showing its
		// previous content.
		Object obj = this.getItem(position);
		if (obj instanceof UserProfile) {

			UserProfile userProfile = (UserProfile) obj;

			ImageGridViewHolder holder = (ImageGridViewHolder) view.getTag();
            // The profile's signature field is passed as the image key to the base loadImage.
            loadImage(holder.image, userProfile.signature, true, true);
			// checkFlag 1 shows the checked icon; any other value shows the unchecked one.
			holder.checkIcon.setImageResource(userProfile.checkFlag == 1 ? R.drawable.imagegridcheck_yes : R.drawable.imagegridcheck_nocheck);
			holder.countText.setText(String.format(Locale.US, "%d", userProfile.age2));
			String pad = context4.getResources().getString(R.string.friendgird_distance);
			// The distance string resource is the format pattern, and steps fills it.
			holder.distanceText.setText(String.format(pad, userProfile.steps));
			// Passes level, the container and the numbers 2 and 8 to the holder's addSubView.
			holder.addSubView(userProfile.level, holder.container, 2, 8);
		}
		return view;
	}

}
