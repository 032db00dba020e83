/*
 * Builds a skin-temperature summary for the current day and adds it, as child views, to the
 * hosting activity's RelativeLayout found by today_data_layout; onDraw is not overridden. Both
 * constructors call initLayout once, which reads the day's average temperature and three band
 * record counts from the DatabaseHelper singleton, then creates every view with absolute pixel
 * margins. The three bands (30–35, 25–30 and 35–40) each get a marker square, a label, an
 * hours:minutes duration and a progress bar. Each bar is scaled against the longest of the three
 * durations.
 */
package com.tortavia.cling.charts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortavia.cling.R;

import app.util.DateUtils;
import app.util.DisplayUtils;

import cling.db.DatabaseHelper;

public class TodayAnalysisTemperature extends View {
    /**
     * Set from the constructor context and used only to look up the target layout in initLayout.
     */
    Activity activity;

    public TodayAnalysisTemperature(Context context) {
        super(context);
        // The context must be an Activity; a plain or application context makes this cast throw
        // ClassCastException before any layout is built.
        activity=(Activity)context;
        initLayout();
    }

    /**
     * Inflation constructor. It builds the panel immediately, exactly like the one above.
     */
    public TodayAnalysisTemperature(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity=(Activity)context;
        initLayout();
    }

    /**
     * Multiplies by screen density and adds 0.5 before truncating, so values round half up, e.g.
     * 25dp at density 2.75 gives 68.75 + 0.5 = 69.25, which becomes 69px.
     */
    public int dpToPx(Context ctx, float dpValue) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public void initLayout(){
        // Pixel width of the whole display, used to place items relative to the right edge and to
        // size the divider and bars.
        int w_ds = DisplayUtils.getDisplayMetrics().widthPixels;
        // Seconds since the epoch; the query window runs from the start of this day to 86400
        // seconds later.
        long timeStm = System.currentTimeMillis()/1000;

        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        long begin_stm= DateUtils.getDayBeginSeconds(timeStm);
        long end_stm=begin_stm+86400;
        double avail_temp=dbHelper.getAverageSkinTemp(begin_stm,end_stm);

        // durations in seconds; max_length is the longest one and scales the progress bars
        int medium_length=dbHelper.countSkinTempRecords(begin_stm,end_stm,30,35)*60;
        // Each record is counted as one minute, so 90 records become 5400 seconds. max_length
        // starts from the medium band and is raised by the other two, ending as the largest of the
        // three, or 0 when all are empty.
        int max_length = medium_length>0 ? medium_length : 0;
        int low_length=dbHelper.countSkinTempRecords(begin_stm,end_stm,25,30)*60;
        if (low_length>max_length)
            max_length=low_length;
        int high_length=dbHelper.countSkinTempRecords(begin_stm,end_stm,35,40)*60;
        if (high_length>max_length)
            max_length=high_length;

        // The layout must exist in the activity's current content view; if the lookup returns
        // null, the first addView below throws.
        RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.today_data_layout);

        // Header row, 44dp tall, holding the icon and the title side by side.
        LinearLayout ll = new LinearLayout(getContext());


        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(getContext(), 44));


        LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(dpToPx(getContext(), 25),dpToPx(getContext(), 25));
        // Offsets the 25dp icon by half the screen width minus 60dp.
        ivParams.setMarginStart((w_ds/2)-dpToPx(getContext(), 60));
        ivParams.gravity = Gravity.CENTER_VERTICAL;

        ImageView ivItem = new ImageView(getContext());
        ivItem.setImageResource(R.drawable.ic_temperature_main_dark);
        ll.addView(ivItem,ivParams);

        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(dpToPx(getContext(), 100), dpToPx(getContext(), 25));
        tvParams.leftMargin = dpToPx(getContext(), 20);
        tvParams.gravity = Gravity.CENTER_VERTICAL;

        TextView tvValue = new TextView(getContext());
        tvValue.setText(getContext().getString(R.string.feature_title_temperature));
        tvValue.setTextColor(Color.BLACK);
        tvValue.setTextSize(15);
        tvValue.setGravity(Gravity.CENTER_VERTICAL);
        ll.addView(tvValue,tvParams);
        // Added without position rules, so the header sits at the top-left of the RelativeLayout,
        // and later views are placed by margins below it.
        layout.addView(ll,llParams);

        // A 1dp divider at 44dp, directly under the header. It is the screen width minus 20dp
        // wide, with a 10dp left margin, leaving 10dp on each side.
        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(w_ds-dpToPx(getContext(), 20), dpToPx(getContext(), 1));
        dividerParams.leftMargin = dpToPx(getContext(), 10);
        dividerParams.topMargin = dpToPx(getContext(), 44);

        ImageView divider=new ImageView(getContext());
        divider.setBackgroundColor(Color.argb(255,204, 204, 204));
        layout.addView(divider,dividerParams);

        RelativeLayout.LayoutParams tempParams = new RelativeLayout.LayoutParams(dpToPx(getContext(), 120), dpToPx(getContext(), 35));
        tempParams.leftMargin = dpToPx(getContext(), 20);
        tempParams.topMargin = dpToPx(getContext(), 60);

        TextView tempValue=new TextView(getContext());
        // One decimal place, e.g. an average of 33.46 shows as "33.5 ˚c". String.format uses the
        // default locale, so the decimal separator can be a comma.
        tempValue.setText(String.format("%.1f \u02dac",avail_temp));
        tempValue.setTextColor(Color.BLACK);
        tempValue.setTextSize(20);
        tempValue.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(tempValue,tempParams);

        RelativeLayout.LayoutParams ivParams2 = new RelativeLayout.LayoutParams(dpToPx(getContext(), 30), dpToPx(getContext(), 30));
        // The 30dp icon's left edge sits 50dp from the right edge, leaving 20dp of space after it.
        ivParams2.leftMargin=w_ds-dpToPx(getContext(), 50);
        ivParams2.topMargin=dpToPx(getContext(), 60);

        ImageView ivItem2 = new ImageView(getContext());
        ivItem2.setImageResource(R.drawable.ic_temperature);
        layout.addView(ivItem2,ivParams2);


        //第一条横线定义
        RelativeLayout.LayoutParams third1_line11Params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 5), dpToPx(getContext(), 5));
        // Rows repeat every 70dp: marker tops at 128, 198 and 268, labels at 120, 190 and 260,
        // bars at 150, 220 and 290. The 5dp square at 128 sits near the middle of the 20dp label
        // that starts at 120.
        third1_line11Params.leftMargin=dpToPx(getContext(), 20);
        third1_line11Params.topMargin=dpToPx(getContext(), 128);

        ImageView third1_line01=new ImageView(getContext());
        third1_line01.setBackgroundColor(Color.argb(255,204, 204, 204));
        layout.addView(third1_line01,third1_line11Params);

        RelativeLayout.LayoutParams third1_line02Params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 200), dpToPx(getContext(), 20));
        third1_line02Params.leftMargin=dpToPx(getContext(), 35);
        third1_line02Params.topMargin=dpToPx(getContext(), 120);

        TextView third1_line02Value=new TextView(getContext());
        third1_line02Value.setText(getContext().getString(R.string.temperature_medium)+" (30\u02dac ~ 35\u02dac)");
        third1_line02Value.setTextColor(Color.BLACK);
        third1_line02Value.setTextSize(10);
        third1_line02Value.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        third1_line02Value.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(third1_line02Value,third1_line02Params);

        RelativeLayout.LayoutParams third1_line03Params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 80), dpToPx(getContext(), 20));
        // An 80dp duration box starting 100dp from the right edge, with right-aligned text, so the
        // text ends 20dp from the edge.
        third1_line03Params.leftMargin=w_ds-dpToPx(getContext(), 100);
        third1_line03Params.topMargin=dpToPx(getContext(), 120);

        TextView third1_line03Value=new TextView(getContext());
        // Splits seconds into hours and leftover minutes, e.g. 5400 gives hour 1 and min (5400 −
        // 3600) / 60 = 30, shown as "1:30". Minutes are not zero-padded, so 3900 seconds shows as
        // "1:5".
        int hour=(int)Math.floor(medium_length/3600.0f);
        int min=(medium_length-hour*3600)/60;
        // The duration is followed by the localized hour and minute unit strings, in the form "h:m
        // (hour:minute)".
        third1_line03Value.setText(String.format("%d:%d (",hour,min)+getContext().getString(R.string.sleep_hour) +":"+ getContext().getString(R.string.sleep_minute) +")");
        third1_line03Value.setTextColor(Color.BLACK);
        third1_line03Value.setTextSize(10);
        third1_line03Value.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
        layout.addView(third1_line03Value,third1_line03Params);

        // Bar width is the screen width minus 40dp, with a 20dp left margin, so it matches the
        // label column and ends 20dp from the right edge.
        RelativeLayout.LayoutParams third1_line2Params = new RelativeLayout.LayoutParams(w_ds - dpToPx(getContext(), 40), dpToPx(getContext(), 15));
        third1_line2Params.leftMargin = dpToPx(getContext(), 20);
        third1_line2Params.topMargin = dpToPx(getContext(), 150);

        ProgressBar third1_line2=new ProgressBar(getContext(),null, android.R.attr.progressBarStyleHorizontal);
        third1_line2.setMax(100);
        Drawable drawable = getContext().getResources().getDrawable(R.drawable.third_temperature_progress_style);
        third1_line2.setProgressDrawable(drawable);
        // Percentage of the longest band, truncated, e.g. medium 5400 and max 7200 give 75. The
        // longest band always shows 100. The zero check avoids dividing by zero when no records
        // exist.
        if (max_length==0)
            third1_line2.setProgress(0);
        else
            third1_line2.setProgress((int) (medium_length*1.0f/max_length*100f));
        layout.addView(third1_line2,third1_line2Params);


        //第二条横线定义
        RelativeLayout.LayoutParams third2_line11Params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 5), dpToPx(getContext(), 5));
        // The second row repeats the first row's layout 70dp lower, for the 25–30 count.
        third2_line11Params.leftMargin=dpToPx(getContext(), 20);
        third2_line11Params.topMargin=dpToPx(getContext(), 198);

        ImageView third2_line01=new ImageView(getContext());
        third2_line01.setBackgroundColor(Color.argb(255,204, 204, 204));
        layout.addView(third2_line01,third2_line11Params);

        RelativeLayout.LayoutParams third2_line02Params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 200), dpToPx(getContext(), 20));
        third2_line02Params.leftMargin=dpToPx(getContext(), 35);
        third2_line02Params.topMargin=dpToPx(getContext(), 190);

        TextView third2_line02Value=new TextView(getContext());
        third2_line02Value.setText(getContext().getString(R.string.temperature_low)+" (<30\u02dac)");
        third2_line02Value.setTextColor(Color.BLACK);
        third2_line02Value.setTextSize(10);
        third2_line02Value.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        third2_line02Value.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(third2_line02Value,third2_line02Params);

        RelativeLayout.LayoutParams third2_line03Params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 80), dpToPx(getContext(), 20));
        third2_line03Params.leftMargin=w_ds-dpToPx(getContext(), 100);
        third2_line03Params.topMargin=dpToPx(getContext(), 190);

        TextView third2_line03Value=new TextView(getContext());
        // Same hour and minute split as the first row, applied to the low-band seconds.
        int hour2=(int)Math.floor(low_length/3600.0f);
        int min2=(low_length-hour2*3600)/60;
        third2_line03Value.setText(String.format("%d:%d (",hour2,min2)+getContext().getString(R.string.sleep_hour) +":"+ getContext().getString(R.string.sleep_minute) +")");
        third2_line03Value.setTextColor(Color.BLACK);
        third2_line03Value.setTextSize(10);
        third2_line03Value.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
        layout.addView(third2_line03Value,third2_line03Params);

        RelativeLayout.LayoutParams third2_line2Params = new RelativeLayout.LayoutParams(w_ds - dpToPx(getContext(), 40), dpToPx(getContext(), 15));
        third2_line2Params.leftMargin = dpToPx(getContext(), 20);
        third2_line2Params.topMargin = dpToPx(getContext(), 220);

        ProgressBar third2_line2=new ProgressBar(getContext(),null, android.R.attr.progressBarStyleHorizontal);
        third2_line2.setMax(100);
        // A separate progress drawable gives this bar its own look. Each bar loads its own
        // drawable instance, so settings on one do not reach the others.
        Drawable drawable2 = getContext().getResources().getDrawable(R.drawable.third_low_temperature_progress_style);
        third2_line2.setProgressDrawable(drawable2);
        // Same scaling against max_length; when the low band is the longest, this bar is the full
        // one.
        if (max_length==0)
            third2_line2.setProgress(0);
        else
            third2_line2.setProgress((int) (low_length*1.0f/max_length*100f));
        layout.addView(third2_line2,third2_line2Params);


        //第三条横线定义
        RelativeLayout.LayoutParams third3_line11Params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 5), dpToPx(getContext(), 5));
        // The third row, another 70dp lower, shows the 35–40 count.
        third3_line11Params.leftMargin=dpToPx(getContext(), 20);
        third3_line11Params.topMargin=dpToPx(getContext(), 268);

        ImageView third3_line01=new ImageView(getContext());
        third3_line01.setBackgroundColor(Color.argb(255,204, 204, 204));
        layout.addView(third3_line01,third3_line11Params);

        RelativeLayout.LayoutParams third3_line02Params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 200), dpToPx(getContext(), 20));
        third3_line02Params.leftMargin=dpToPx(getContext(), 35);
        third3_line02Params.topMargin=dpToPx(getContext(), 260);

        TextView third3_line02Value=new TextView(getContext());
        third3_line02Value.setText(getContext().getString(R.string.temperature_high)+" (>35\u02dac)");
        third3_line02Value.setTextColor(Color.BLACK);
        third3_line02Value.setTextSize(10);
        third3_line02Value.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        third3_line02Value.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(third3_line02Value,third3_line02Params);

        RelativeLayout.LayoutParams third3_line03Params = new RelativeLayout.LayoutParams(dpToPx(getContext(), 80), dpToPx(getContext(), 20));
        third3_line03Params.leftMargin=w_ds-dpToPx(getContext(), 100);
        third3_line03Params.topMargin=dpToPx(getContext(), 260);

        TextView third3_line03Value=new TextView(getContext());
        // Same split for the high band, e.g. 600 seconds gives hour 0 and min 10, shown as "0:10".
        int hour3=(int)Math.floor(high_length/3600.0f);
        int min3=(high_length-hour3*3600)/60;
        third3_line03Value.setText(String.format("%d:%d (",hour3,min3)+getContext().getString(R.string.sleep_hour) +":"+ getContext().getString(R.string.sleep_minute) +")");
        third3_line03Value.setTextColor(Color.BLACK);
        third3_line03Value.setTextSize(10);
        third3_line03Value.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
        layout.addView(third3_line03Value,third3_line03Params);

        RelativeLayout.LayoutParams third3_line2Params = new RelativeLayout.LayoutParams(w_ds - dpToPx(getContext(), 40), dpToPx(getContext(), 15));
        third3_line2Params.leftMargin = dpToPx(getContext(), 20);
        third3_line2Params.topMargin = dpToPx(getContext(), 290);

        ProgressBar third3_line2=new ProgressBar(getContext(),null, android.R.attr.progressBarStyleHorizontal);
        third3_line2.setMax(100);
        // The high-band bar uses its own progress drawable, kept separate from the two above.
        Drawable drawable3 = getContext().getResources().getDrawable(R.drawable.third_high_temperature_progress_style);
        third3_line2.setProgressDrawable(drawable3);
        // Final bar, using the same zero guard and ratio; if only high readings exist, this is the
        // only bar at 100 and the others stay at 0.
        if (max_length==0)
            third3_line2.setProgress(0);
        else
            third3_line2.setProgress((int) (high_length*1.0f/max_length*100f));
        layout.addView(third3_line2,third3_line2Params);
    }
}
