package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.tortavia.cling.R;

import java.util.List;
import java.util.Map;

import app.util.DisplayUtils;

// a simple list adapter implementation that takes user selection input on the icon view
public class SelectableSimpleAdapter extends SimpleAdapter {
	private int selectedIndex = -1;
	private int selectedIcon = R.drawable.friendcheck;
	private int unselectedIcon = R.drawable.friendnocheck;
	private SelectInterceptor selectInterceptor = null;
	// to be called -- onInterceptClick(). Parameter "position" is used
	// to identify the clicked row item
	public interface SelectInterceptor {
		boolean onInterceptClick(int position);
	}
	public SelectableSimpleAdapter(Context context, List<? extends Map<String, ?>> data,
								   int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
	public void setSelectInterceptor(SelectInterceptor i) {
		selectInterceptor = i;
	}
	// To set the id of the select icon
	public void SetSelectedIndex(int keyId) {
		selectedIndex = keyId;
	}
	// implemented as to intercept on item view creation, so dont put item layout within a layout 
	// that already creates a handler over the entire layout in order to handle icon view click.
	// such view will eat the event.
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View ret = super.getView(position, convertView, parent);
		// selectedIndex holds a view id; 0 or -1 turns off icon selection entirely.
		if (selectedIndex > 0) {
			Object itemObj = getItem(position);
			if (itemObj != null && itemObj instanceof Map<?, ?>) {
				ImageView iconView = (ImageView)ret.findViewById(selectedIndex);
				if (iconView != null) {
					@SuppressWarnings("unchecked")
					final Map<String, Object> itemMap = (Map<String, Object>)itemObj;
					// Selection lives in the item map under "cling_select_key", so it survives
					// view recycling; the icon is redrawn from it on every bind.
					iconView.setImageResource(DisplayUtils.getBoolean(itemMap, "cling_select_key") ? selectedIcon : unselectedIcon);
					final ImageView dstIconView = iconView;
					// The listener is replaced on every bind and captures this row's position and
					// map, so a recycled view acts on its current row.
					iconView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// An interceptor returning true consumes the click, and the state and
							// icon stay unchanged.
							if (selectInterceptor == null || !selectInterceptor.onInterceptClick(position)) {
								// update selection item
								boolean checked = !DisplayUtils.getBoolean(itemMap, "cling_select_key");
								// This writes straight into the caller's data map. Only this icon
								// is refreshed; no data-change notification is sent.
								itemMap.put("cling_select_key", checked);
								int iconid = checked ? selectedIcon : unselectedIcon;
								dstIconView.setImageResource(iconid);
							}
						}
					});
				}
			}
		}
		return ret;
	}
}
