/*
 * Shows workout records from maps. SimpleAdapter first binds its from/to columns, then getView
 * rewrites the date, distance and duration texts from the row's map. It formats the start time as
 * a date, the distance as white spannable text, and the end time minus the start time as a
 * duration.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import com.tortavia.cling.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RecordAdapter extends SimpleAdapter {
    private final static String logTag = "RecordAdapter";
    /**
     * Keeps the list passed to the constructor; getView reads items through getItem instead.
     */
    private List items;

    public RecordAdapter(Context context, List data, int resource, String[] from,
            int[] to) {
        super(context, data, resource, from, to);
        LogUtil.enableTag(logTag);
        this.items = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // Any failure is printed and the bound view is returned with unformatted fields left
        // empty; a null item returns the bound view. Failures include a missing lStartTime or
        // lEndTime (null toString) or a non-numeric value.
        View view = convertView;
        try {

            // If this call throws, the catch returns the original convertView, which may be null.
            view = super.getView(position, convertView, parent);
            @SuppressWarnings("unchecked")
            Map<String, Object> item = (Map<String, Object>)DisplayUtils.toMap(getItem(position));

            if (item != null) {
                TextView dateText = (TextView) view.findViewById(R.id.dateTextView);
                TextView distanceText = (TextView) view.findViewById(R.id.distanceTextView);
                TextView durationText = (TextView) view.findViewById(R.id.durationTextView);
                // Cleared first so a failure further down leaves the later fields empty rather
                // than showing SimpleAdapter's raw values.
                dateText.setText("");
                distanceText.setText("");
                durationText.setText("");


                // lStartTime is taken as seconds and multiplied by 1000 because Date takes
                // milliseconds.
                long recordTs = Long.valueOf(item.get("lStartTime").toString());
                String dateString = DateUtils.formatDateWith(new Date(recordTs * 1000),
                        new SimpleDateFormat("yyyy/MM/dd - HH:mm", Locale.US));
                dateText.setText(String.format(Locale.US, "%s", dateString));

                String distanceStr = ClingCommonUtil.formatDistance(DisplayUtils.getFloat(item,
                        "fDistance"));

                LogUtil.logInfo(logTag, "sDistance is " + distanceStr);

                SpannableStringBuilder builder = ClingCommonUtil.formatSpannableString(
                        distanceStr, 10, Color.WHITE);
                distanceText.setText(builder);

                // Duration is the difference in the same units as the stored times; start 1000 and
                // end 4600 give 3600 for formatDuration.
                long duration = Long.valueOf(item.get("lEndTime").toString()) - recordTs; 
                durationText.setText(TimeFormat.formatDuration(duration));
                
                return view;
            }
        
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }
}
