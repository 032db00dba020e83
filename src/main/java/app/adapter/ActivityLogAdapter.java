/*
 * Binds each point record in the list to a row showing its time, description and points. A view
 * holder kept in the row's tag avoids repeated view lookups when rows are recycled.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortavia.cling.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.model.PointsHistory;
import app.util.DateUtils;

/***
 * list adapter showing point records
 *
 */
public class ActivityLogAdapter extends BaseSectionAdapter {
	private class ActivityLogViewHolder {
		TextView dateText;
		TextView titleText;
		TextView valueText;

		public ActivityLogViewHolder(View view) {
			dateText = (TextView)view.findViewById(R.id.activitylog_date);
			titleText = (TextView) view.findViewById(R.id.activitylog_title);
			valueText = (TextView) view.findViewById(R.id.activity_points_value);
		}
	}

	public ActivityLogAdapter(Context context, List items) {
		super(context, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.cling_activitylog, null);
			// The holder is stored only when a row is first inflated; recycled rows get it back
			// through getTag.
			view.setTag(new ActivityLogViewHolder(view));
		}
		Object obj = this.getItem(position);
		if (obj != null) {

			PointsHistory.PointRecord record = (PointsHistory.PointRecord) obj;
			ActivityLogViewHolder holder = (ActivityLogViewHolder) view
					.getTag();
			// record.time goes to DateUtils.formatSeconds with a new US-locale HH:mm pattern, so
			// only hour and minute are shown.
			holder.dateText.setText(DateUtils.formatSeconds(record.time, new SimpleDateFormat("HH:mm", Locale.US)));
			holder.titleText.setText(record.desc);
			// A plus sign is prepended to the points, so 20 shows as +20.
			holder.valueText.setText("+" + record.point);
		}
		return view;
	}

}
