/*
 * SimpleAdapter that restyles each row after the base class binds it. Rows at three marked indices
 * and at lastDayIndex get their own border drawable and white text. Other rows before lastDayIndex
 * get a plain border with primary text, and the rest get a grey border with description text.
 * Callers set the public index fields directly, and -1 disables a mark.
 */
package app.util2;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;

import com.tortavia.cling.R;

public class IndexedListAdapter extends SimpleAdapter {
    String tag = "AltAdapter";
    /**
     * -1 means unset. Only unmarked rows below lastDayIndex get the plain style, so with -1 no row
     * gets it.
     */
    public int lastDayIndex = -1;
    public int firstMarkedIndex = -1;
    public int secondMarkedIndex = -1;
    public int thirdMarkedIndex = -1;
    private Context context;

    public IndexedListAdapter(Context context, List data,
                                     int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every branch sets both background and text colours, because convertView may be a
        // recycled row still carrying another row's style.
        View v = super.getView(position, convertView, parent);
        TextView text1 = v.findViewById(R.id.material_identifier);
        TextView text2 = v.findViewById(R.id.exbrate);
        // Marks are checked in order, so when one position matches several marks the first wins.
        // With firstMarkedIndex and lastDayIndex both 3, row 3 gets top_day_border.
        if (position == firstMarkedIndex && firstMarkedIndex != -1) {
            v.setBackground(context.getResources().getDrawable(R.drawable.top_day_border));
            text1.setTextColor(context.getResources().getColor(R.color.colorWhite));
            text2.setTextColor(context.getResources().getColor(R.color.colorWhite));
        }
        else if (position == secondMarkedIndex && secondMarkedIndex != -1) {
            v.setBackground(context.getResources().getDrawable(R.drawable.middle_day_border));
            text1.setTextColor(context.getResources().getColor(R.color.colorWhite));
            text2.setTextColor(context.getResources().getColor(R.color.colorWhite));
        } else if (position == thirdMarkedIndex && thirdMarkedIndex != -1) {
            v.setBackground(context.getResources().getDrawable(R.drawable.bottom_day_border));
            text1.setTextColor(context.getResources().getColor(R.color.colorWhite));
            text2.setTextColor(context.getResources().getColor(R.color.colorWhite));
        } else if (position == lastDayIndex && lastDayIndex != -1) {
            Log.d(tag, "LastdayIndex is " + lastDayIndex);
            v.setBackground(context.getResources().getDrawable(R.drawable.last_day_border));
            text1.setTextColor(context.getResources().getColor(R.color.colorWhite));
            text2.setTextColor(context.getResources().getColor(R.color.colorWhite));
        } else if (position < lastDayIndex) {
            v.setBackground(context.getResources().getDrawable(R.drawable.long_border));
            text1.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
            text2.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
        } else {
            v.setBackground(context.getResources().getDrawable(R.drawable.with_grey_border));
            text1.setTextColor(context.getResources().getColor(R.color.colorTextDescription));
            text2.setTextColor(context.getResources().getColor(R.color.colorTextDescription));
        }
        return v;
    }
}
