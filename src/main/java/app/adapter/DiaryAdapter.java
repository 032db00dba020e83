/*
 * Binds each Message2 row to the list_item_diary layout, showing its sent time as month/day, its
 * title, content and image; a DiaryViewHolder stored in the row's tag caches the child lookups so
 * recycled rows skip findViewById.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.Message2;
import app.util.DateUtils;

import com.tortavia.cling.R;
import com.tortavia.cling.util.imagecache.RecyclingImageView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class DiaryAdapter extends BaseSectionAdapter {

    private class DiaryViewHolder {
        TextView dateText;
        TextView titleText;
        RecyclingImageView imageView;
        TextView subtitleText;

        public DiaryViewHolder(View view) {
            dateText = (TextView) view.findViewById(R.id.diaryDateTextView);
            titleText = (TextView) view.findViewById(R.id.diaryTitleTextView);
            imageView = (RecyclingImageView) view.findViewById(R.id.imageView);
            subtitleText = (TextView) view.findViewById(R.id.diarySubtitleTextView);
        }
    }

    public DiaryAdapter(Context context, List data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh row is inflated and tagged; a recycled convertView already carries its
        // holder.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_diary, null);
            convertView.setTag(new DiaryViewHolder(convertView));
        }

        final Object item = getItem(position);
        // A null item returns the row unchanged, so a recycled row keeps its previous content.
        if (item != null) {
            Message2 message = (Message2) item;
            DiaryViewHolder holder = (DiaryViewHolder) convertView.getTag();

            // The MM/dd pattern renders a sent time as two-digit month and day, for example 03/07.
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd", Locale.US);
            holder.dateText.setText(DateUtils.formatSeconds(message.sentTime, formatter));
            holder.titleText.setText(message.title);
            holder.subtitleText.setText(message.content);
            this.loadAvatar(holder.imageView, message.imgUrl);
        }

        return convertView;
    }
}
