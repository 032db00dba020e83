/*
 * Binds event rows: each row reuses a cached holder, loads the event image with no bitmap decoding
 * or rounding, and fills a date line, a member count line and a red dot badge from the EventInfo
 * at that position.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortavia.cling.R;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.model.EventInfo;
import app.util.DateUtils;

/**
 * Adapter for event list
 * 
 */
public class EventListAdapter extends BaseSectionAdapter {
    private class EventViewHolder {
        RecyclingImageView avatar;
        TextView dateText;
        TextView countText;
        TextView statusText;
        View badge;

        public EventViewHolder(View v) {
            avatar = v.findViewById(R.id.event_avatar_image);
            badge = v.findViewById(R.id.event_red_dot_badge);
            dateText = v.findViewById(R.id.event_date);
            countText = v.findViewById(R.id.event_count);
            statusText = v.findViewById(R.id.event_status);
        }
    }

    public EventListAdapter(Context context, List<?> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        if (null == convertView) {
            v = inflater.inflate(R.layout.event_item, null);
            v.setTag(new EventViewHolder(v));
        } else {
            v = convertView;
        }

        Object item = getItem(position);
        // A missing item or one that is not an EventInfo returns the row unfilled, so a recycled
        // view keeps the last event it showed.
        if (null == item || !(item instanceof EventInfo))
            return v;

        EventInfo event = (EventInfo) item;

        EventViewHolder holder = (EventViewHolder) v.getTag();

        loadImage(holder.avatar, event.imageUrl, false, false);

        String dateStr = context.getString(R.string.Event_date);
        // The localized Event_date format gets the time from DateUtils.formatSeconds with pattern
        // yyyy/MM/dd in Locale.US, so digits and separators don't change with the device locale.
        holder.dateText.setText(String.format(dateStr, DateUtils.formatSeconds(event.eventTime,
                new SimpleDateFormat("yyyy/MM/dd", Locale.US))));

        String countStr = context.getString(R.string.Number_of_member);
        holder.countText.setText(String.format(countStr, event.memberCount));

        // Status 2 or higher shows both the badge and the status text; lower values hide them with
        // GONE so they take no space. Both branches set visibility, so a reused row never carries
        // over the previous state.
        if (event.status >= 2) {
            holder.badge.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.VISIBLE);
        } else {
            holder.badge.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.GONE);
        }

        return v;
    }
}
