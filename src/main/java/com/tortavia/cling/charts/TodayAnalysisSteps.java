/*
 * Draws a line chart comparing today's and yesterday's cumulative step counts over the day, with
 * labelled frame views around it. The constructor adds the static frame (a header, guide lines
 * with 10000 and 5000 labels, AM/NOON/PM axis labels and a legend) as extra children of a
 * RelativeLayout found in the hosting activity. Each onDraw re-reads minute records from
 * DatabaseHelper and sums them into running totals, one point per 10 records. It draws each day's
 * points as a polyline, then positions reused badge views in the same RelativeLayout showing each
 * day's final total. The view's Context must be an Activity whose layout already holds
 * today_steps_chart_cl when the view is constructed.
 */
package com.tortavia.cling.charts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DateUtils;
import app.util.DisplayUtils;

import com.tortavia.cling.R;
import com.tortavia.clingsdk.model.MinuteData;

import java.util.ArrayList;

import view.curve.FloatPoint;

import cling.db.DatabaseHelper;

/**
 * The lint suppression covers the Paint, lists, points and LayoutParams that onDraw allocates on
 * every pass.
 */
@SuppressLint("DrawAllocation")
public class TodayAnalysisSteps extends View {
    /**
     * Both point lists are replaced at the start of every onDraw and hold FloatPoint entries in
     * increasing x order.
     */
    ArrayList todayPoints;
    ArrayList yesterdayPoints;
    Activity activity;
    /**
     * The four badge views are created on the first draw and kept, so later draws move or update
     * the same views instead of adding new ones to the parent.
     */
    private ImageView yesterdayBadgeIv;
    private TextView yesterdayBadgeTv;
    private ImageView todayBadgeIv;
    private TextView todayBadgeTv;

    /**
     * Adds the badge with lp the first time; afterwards replaces its params only when the left or
     * top margin changed, because setLayoutParams requests a new layout and doing that on every
     * draw would keep scheduling layout passes. Width and height are not compared; every caller
     * passes 65dp by 25dp.
     */
    private void placeBadge(RelativeLayout parent, View badge, RelativeLayout.LayoutParams lp) {
        if (badge.getParent() == null) {
            parent.addView(badge, lp);
            return;
        }
        RelativeLayout.LayoutParams old = (RelativeLayout.LayoutParams) badge.getLayoutParams();
        if (old.leftMargin != lp.leftMargin || old.topMargin != lp.topMargin) {
            badge.setLayoutParams(lp);
        }
    }

    /**
     * Skips setText when the content is unchanged, for the same reason as placeBadge: avoiding
     * needless layout work during drawing.
     */
    private void setBadgeText(TextView tv, String text) {
        if (!text.contentEquals(tv.getText())) {
            tv.setText(text);
        }
    }
    
    /**
     * Rounds to the nearest pixel for positive values, e.g. 44dp at density 2.75 gives 121.0 +
     * 0.5, truncated to 121.
     */
    public int dpToPx(Context context, float f)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (f * scale + 0.5f);
    }
    
    /**
     * Builds the chart's fixed frame as siblings inside today_steps_chart_cl, positioned by
     * margins from its top-left corner. Every call adds a full new set of views; nothing removes
     * earlier ones.
     */
    public void addChartViews()
    {
        int screenWidth = DisplayUtils.getDisplayMetrics().widthPixels;
        RelativeLayout relativeLayout;
        // The layout must already contain this id; otherwise relativeLayout is null and the first
        // addView throws.
        relativeLayout = activity.findViewById(R.id.today_steps_chart_cl);
        
        LinearLayout ll = new LinearLayout(getContext());
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, dpToPx(getContext(), 44));
        
        LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(dpToPx(getContext(), 25), dpToPx(getContext(), 25));
        // Places the 25dp icon 60dp left of the screen centre, with the 100dp label 20dp after it,
        // inside a 44dp-high header row.
        llp1.setMarginStart(screenWidth/2 - dpToPx(getContext(), 60));
        llp1.gravity = Gravity.CENTER_VERTICAL;
        
        ImageView ivIcon = new ImageView(this.getContext());
        ivIcon.setImageResource(R.drawable.cling_icon_daily_walk_grey_color);
        ll.addView(ivIcon, llp1);
        
        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(dpToPx(getContext(), 100), dpToPx(getContext(), 25));
        llp2.leftMargin = dpToPx(getContext(), 20);
        llp2.gravity = Gravity.CENTER_VERTICAL;
        
        TextView tv = new TextView(getContext());
        tv.setText(getContext().getString(R.string.str_steps));
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(15);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        ll.addView(tv, llp2);
        
        relativeLayout.addView(ll, llp);

        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(screenWidth - dpToPx(getContext(), 20), dpToPx(getContext(), 1));
        rlp1.leftMargin = dpToPx(getContext(), 10);
        // The first guide line sits directly under the 44dp header. It is close to the 45dp y that
        // onDraw uses for 15000 or more steps.
        rlp1.topMargin = dpToPx(getContext(), 44);
        
        ImageView imageView = new ImageView(getContext());
        imageView.setBackgroundColor(Color.argb(0xFF, 0xCC, 0xCC, 0xCC));
        relativeLayout.addView(imageView, rlp1);
        
        RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(screenWidth - dpToPx(getContext(), 20), dpToPx(getContext(), 1));
        rlp2.leftMargin = dpToPx(getContext(), 10);
        rlp2.topMargin = dpToPx(getContext(), 105);
        
        ImageView imageView1 = new ImageView(getContext());
        imageView1.setBackgroundColor(Color.argb(0xFF, 0xCC, 0xCC, 0xCC));
        relativeLayout.addView(imageView1, rlp2);
        
        RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(dpToPx(getContext(), 100), dpToPx(getContext(), 15));
        rlp3.leftMargin = dpToPx(getContext(), 10);
        // The label spans 85dp to 100dp, just above the 105dp guide line. That line matches
        // onDraw's y for 10000 steps: 225 - 180 * 10000 / 15000 = 105dp.
        rlp3.topMargin = dpToPx(getContext(), 85);
        
        TextView steps10000Tv = new TextView(getContext());
        steps10000Tv.setText("10000");
        steps10000Tv.setTextColor(Color.argb(0xFF, 0xCC, 0xCC, 0xCC));
        steps10000Tv.setTextSize(10);
        steps10000Tv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        relativeLayout.addView(steps10000Tv, rlp3);

        RelativeLayout.LayoutParams rlp5 = new RelativeLayout.LayoutParams(screenWidth - dpToPx(getContext(), 20), dpToPx(getContext(), 1));
        rlp5.leftMargin = dpToPx(getContext(), 10);
        rlp5.topMargin = dpToPx(getContext(), 165);
        
        ImageView imageView2 = new ImageView(getContext());
        imageView2.setBackgroundColor(Color.argb(0xFF, 0xCC, 0xCC, 0xCC));
        relativeLayout.addView(imageView2, rlp5);
        
        RelativeLayout.LayoutParams rlp6 = new RelativeLayout.LayoutParams(dpToPx(getContext(), 100), dpToPx(getContext(), 15));
        rlp6.leftMargin = dpToPx(getContext(), 10);
        // Likewise 5000 steps plot at 225 - 60 = 165dp, the next guide line, with this label just
        // above it.
        rlp6.topMargin = dpToPx(getContext(), 145);
        
        TextView steps5000Tv = new TextView(getContext());
        steps5000Tv.setText("5000");
        steps5000Tv.setTextColor(Color.argb(0xFF, 0xCC, 0xCC, 0xCC));
        steps5000Tv.setTextSize(10);
        steps5000Tv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        relativeLayout.addView(steps5000Tv, rlp6);

        RelativeLayout.LayoutParams rlp7 = new RelativeLayout.LayoutParams(screenWidth - dpToPx(getContext(), 20), dpToPx(getContext(), 1));
        rlp7.leftMargin = dpToPx(getContext(), 10);
        // The 225dp line is the baseline: onDraw places zero steps at y = 225dp.
        rlp7.topMargin = dpToPx(getContext(), 225);
        
        ImageView imageView3 = new ImageView(getContext());
        imageView3.setBackgroundColor(Color.argb(0xFF, 0xCC, 0xCC, 0xCC));
        relativeLayout.addView(imageView3, rlp7);

        RelativeLayout.LayoutParams rlp8 = new RelativeLayout.LayoutParams(dpToPx(getContext(), 100), dpToPx(getContext(), 15));
        rlp8.leftMargin = dpToPx(getContext(), 10);
        rlp8.topMargin = dpToPx(getContext(), 235);
                
        TextView am_tv = new TextView(getContext());
        am_tv.setText("AM");
        am_tv.setTextColor(Color.argb(0xFF, 0xCC, 0xCC, 0xCC));
        am_tv.setTextSize(10);
        am_tv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        relativeLayout.addView(am_tv, rlp8);
        
        RelativeLayout.LayoutParams rlp9 = new RelativeLayout.LayoutParams(dpToPx(getContext(), 100), dpToPx(getContext(), 15));
        // A 100dp label shifted 50dp left of centre, with centred gravity, puts NOON at the
        // screen's horizontal middle.
        rlp9.leftMargin = screenWidth / 2 - dpToPx(getContext(), 50);
        rlp9.topMargin = dpToPx(getContext(), 235);
        
        TextView noon_tv = new TextView(getContext());
        noon_tv.setText("NOON");
        noon_tv.setTextColor(Color.argb(0xFF, 0xCC, 0xCC, 0xCC));
        noon_tv.setTextSize(10);
        noon_tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        relativeLayout.addView(noon_tv, rlp9);

        RelativeLayout.LayoutParams rlp10 = new RelativeLayout.LayoutParams(dpToPx(getContext(), 100), dpToPx(getContext(), 15));
        // The PM label's right edge ends 10dp from the screen's right edge, matching the guide
        // lines' 10dp inset.
        rlp10.leftMargin = screenWidth - dpToPx(getContext(), 110);
        rlp10.topMargin = dpToPx(getContext(), 235);
                
        TextView pm_tv = new TextView(getContext());
        pm_tv.setText("PM");
        pm_tv.setTextColor(Color.argb(0xFF, 0xCC, 0xCC, 0xCC));
        pm_tv.setTextSize(10);
        pm_tv.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        relativeLayout.addView(pm_tv, rlp10);

        
        RelativeLayout.LayoutParams rlp11 = new RelativeLayout.LayoutParams(dpToPx(getContext(), 20), dpToPx(getContext(), 1));
        // The legend swatches use the same green as today's line; the yesterday swatch is at 90dp
        // from the right, 80dp further along.
        rlp11.leftMargin = screenWidth - dpToPx(getContext(), 170);
        rlp11.topMargin = dpToPx(getContext(), 277);
        
        ImageView imageView4 = new ImageView(getContext());
        imageView4.setBackgroundColor(Color.argb(0xFF, 0x9E, 0xD3, 0x42));
        relativeLayout.addView(imageView4, rlp11);
        
        RelativeLayout.LayoutParams rlp12 = new RelativeLayout.LayoutParams(dpToPx(getContext(), 50), dpToPx(getContext(), 25));
        rlp12.leftMargin = screenWidth - dpToPx(getContext(), 150);
        rlp12.topMargin = dpToPx(getContext(), 265);
        
        TextView todayTv = new TextView(getContext());
        todayTv.setText(R.string.str_today);
        todayTv.setTextColor(Color.BLACK);
        todayTv.setTextSize(10);
        todayTv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        relativeLayout.addView(todayTv, rlp12);

        RelativeLayout.LayoutParams rlp13 = new RelativeLayout.LayoutParams(dpToPx(getContext(), 20), dpToPx(getContext(), 1));
        rlp13.leftMargin = screenWidth - dpToPx(getContext(), 90);
        rlp13.topMargin = dpToPx(getContext(), 277);
        
        ImageView imageView5 = new ImageView(getContext());
        imageView5.setBackgroundColor(Color.argb(0xFF, 0x7F, 0x7F, 0x7F));
        relativeLayout.addView(imageView5, rlp13);

        RelativeLayout.LayoutParams rlp14 = new RelativeLayout.LayoutParams(dpToPx(getContext(), 50), dpToPx(getContext(), 25));
        rlp14.leftMargin = screenWidth - dpToPx(getContext(), 70);
        rlp14.topMargin = dpToPx(getContext(), 265);
        
        TextView yesterdayTv = new TextView(getContext());
        yesterdayTv.setText(R.string.str_yesterday);
        yesterdayTv.setTextColor(Color.BLACK);
        yesterdayTv.setTextSize(10);
        yesterdayTv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        relativeLayout.addView(yesterdayTv, rlp14);
       
    }
    
    /**
     * The cast throws ClassCastException unless the view is inflated with an Activity context.
     * Building the frame here means each new instance adds another frame set.
     */
    public TodayAnalysisSteps(Context context, AttributeSet attrs) {
        super(context, attrs);
     
        activity = (Activity)context;
        addChartViews();
    }

    @Override
    public void onDraw(Canvas canvas) 
    {
        todayPoints = new ArrayList();
        yesterdayPoints = new ArrayList();

        int screenWidth = DisplayUtils.getDisplayMetrics().widthPixels;
        // chartHeight is the vertical span from the 225dp baseline up to 45dp, the cap used for
        // totals above 15000.
        int chartHeight = dpToPx(getContext(), 180);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);

        // running step totals of today and yesterday, one chart point per 10 minutes
        int totalSteps = 0;
        int steps = 0;
        
        DatabaseHelper helper = DatabaseHelper.getInstance();
        // Both queries take the day start returned by DateUtils for the current time in seconds:
        // today covers the 86400 seconds after it, yesterday the 86400 seconds before it.
        ArrayList list = helper.getMinuteDataBetween(DateUtils.getDayBeginSeconds(System.currentTimeMillis() / 1000), DateUtils.getDayBeginSeconds(System.currentTimeMillis() / 1000) + 3600*24);
        ArrayList ax_y_yisterday = helper.getMinuteDataBetween(DateUtils.getDayBeginSeconds(System.currentTimeMillis() / 1000) - 3600 * 24, DateUtils.getDayBeginSeconds(System.currentTimeMillis() / 1000));
        // Walks the records in chunks of 10. totalSteps is never reset, so each point is the
        // running total at the end of its chunk. X comes from the record's position in the list,
        // not its timestamp.
        for (int i = 0; i < list.size(); i+= 10)
        {
            for (int j = 0; (i + j) < list.size() && j < 10; j++)
            {
                MinuteData minuteData = (MinuteData)list.get(i+j);
                totalSteps += minuteData.getWalkSteps() + minuteData.getRunSteps();
            }
            
           // Totals above 15000 are pinned at the top, 225dp - 180dp, so the line never rises past
           // the 44dp guide line.
           float y;
           if(totalSteps > 15000) {
             y = dpToPx(getContext(), 225) - chartHeight * 1.0f ;
           }
           else {
             y = dpToPx(getContext(), 225) - chartHeight * 1.0f * totalSteps / 15000;
           }
           // X scales the chunk's first index into the 10dp-inset width. For example, with i =
           // 1430, a 1080px screen and density 3: 1430 / 1444 * 1020 + 30 ≈ 1040.1px.
           FloatPoint fp = new FloatPoint((i * 1.0f / 1444) * (screenWidth - dpToPx(getContext(), 20)) + dpToPx(getContext(), 10), y);
            todayPoints.add(todayPoints.size(),fp);
        }
        
        for (int i=0; i < ax_y_yisterday.size(); )
        {
            for (int j = 0; (i + j) < ax_y_yisterday.size() && j < 10; j++)
            {
                MinuteData minuteData = (MinuteData)ax_y_yisterday.get(i+j);
                steps += minuteData.getWalkSteps() + minuteData.getRunSteps();
            }

            i+= 10;
            float y;
            if(steps > 15000) {
              y = dpToPx(getContext(), 225) - chartHeight * 1.0f ;
            }
            else {
              y = dpToPx(getContext(), 225) - chartHeight * 1.0f * steps / 15000;
            }
            FloatPoint fp = new FloatPoint((i * 1.0f / 1444) * (screenWidth - dpToPx(getContext(), 20)) + dpToPx(getContext(), 10), y);
            yesterdayPoints.add(yesterdayPoints.size(),fp);
        }

        // Connects consecutive points with 2px segments. Yesterday's line is drawn first, so
        // today's green line is painted over it where they cross.
        if (yesterdayPoints.size() > 0)
        {
            paint.setColor(Color.argb(0xFF, 0x00, 0x00, 0x00));
            paint.setStrokeWidth(2);

            int i = 0;
            while( i < yesterdayPoints.size() )
            {
                // The last index has no successor and draws nothing, so a single point produces no
                // line at all.
                int k = i + 1;;
                if (k < yesterdayPoints.size())  
                {
                    FloatPoint p1 = (FloatPoint) yesterdayPoints.get(i);
                    FloatPoint p2 = (FloatPoint) yesterdayPoints.get(k);
                    canvas.drawLine(p1.x,p1.y,p2.x,p2.y,paint);
                }

                i++;
            }
        }
        
        if (todayPoints.size() > 0)
        {
            paint.setColor(Color.argb(0xFF, 0x9E, 0xD3, 0x42));
            paint.setStrokeWidth(2);
            
            int i = 0;;
            while( i < todayPoints.size() )
            {
                int k = i + 1 ;;
                if ( k < todayPoints.size() )   
                {
                    FloatPoint p1 = (FloatPoint) todayPoints.get(i);
                    FloatPoint p2 = (FloatPoint) todayPoints.get(k);
                    canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
                }

                i++;
            }
        }
    
        super.onDraw(canvas);
        // The parent is looked up again on each draw; the same null precondition as in
        // addChartViews applies.
        RelativeLayout relativeLayout = activity.findViewById(R.id.today_steps_chart_cl);
    
        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(dpToPx(getContext(), 65), dpToPx(getContext(), 25));
        // The yesterday badge is 65dp wide at screenWidth - 75dp, so its right edge is 10dp from
        // the screen edge, at the end of the guide lines.
        rlp1.leftMargin = screenWidth - dpToPx(getContext(), 75);
        
        // steps now holds yesterday's full-list total. Top = 200dp - 180dp * steps / 15000,
        // exactly 25dp (the badge height) above the line's y for that total. For example, at
        // density 3, 7500 steps give 540 - 270 + 60 = 330px.
        if (steps > 15000)
        {
            rlp1.topMargin = dpToPx(getContext(), 20);  
        }
        else
        {
            rlp1.topMargin = (int) (dpToPx(getContext(), 180) - chartHeight * steps * 1.0f / 15000 + dpToPx(getContext(), 20));
        }

        // Created once and cached in the field; placeBadge then adds it only on the first draw.
        if (yesterdayBadgeIv == null) {
            yesterdayBadgeIv = new ImageView(getContext());
        }
        ImageView imageView = yesterdayBadgeIv;
        imageView.setBackgroundResource(R.drawable.cling_daily_yesterday_steps_bar_bg_);
        placeBadge(relativeLayout, imageView, rlp1);
        
        RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(dpToPx(getContext(), 65), dpToPx(getContext(), 25));
        rlp2.leftMargin = screenWidth - dpToPx(getContext(), 75);
        if (steps > 15000)
        {
            rlp2.topMargin = dpToPx(getContext(), 20);  
        }
        else
        {
            // The text view gets the same position as the background image, so the white count
            // overlays it.
            rlp2.topMargin = (int) (dpToPx(getContext(), 180) - chartHeight * steps * 1.0f / 15000 + dpToPx(getContext(), 20));
        }

        if (yesterdayBadgeTv == null) {
            yesterdayBadgeTv = new TextView(getContext());
        }
        TextView ave_tv = yesterdayBadgeTv;
        // Only sets the text when it differs from the shown count.
        setBadgeText(ave_tv, String.format("%d", steps));
        ave_tv.setTextColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
        ave_tv.setTextSize(13);
        ave_tv.setGravity(Gravity.CENTER_HORIZONTAL);
        placeBadge(relativeLayout, ave_tv, rlp2);
  
   
        RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(dpToPx(getContext(), 65), dpToPx(getContext(), 25));
        // x uses the minute index of today's last point on the same 1/1444 scale as the line.
        // The trailing 65 is in dp, the badge width.
        rlp3.leftMargin = (int) ((Math.max(todayPoints.size() - 1, 0) * 10.0f / 1444) * (screenWidth - dpToPx(getContext(), 20)) + dpToPx(getContext(), 10)) - dpToPx(getContext(), 65);
        // Uses today's latest running total, with the same cap and 25dp offset as the yesterday
        // badge.
        if(totalSteps > 15000)
        {
            rlp3.topMargin = dpToPx(getContext(), 20);  
        }
        else
        {
            // Gives today's badge the same top as its background image, as with the yesterday
            // pair.
            rlp3.topMargin = (int) (dpToPx(getContext(), 180) - chartHeight * totalSteps * 1.0f / 15000 + dpToPx(getContext(), 20));
        }
        
        if (todayBadgeIv == null) {
            todayBadgeIv = new ImageView(getContext());
        }
        ImageView imageView1 = todayBadgeIv;
        imageView1.setBackgroundResource(R.drawable.cling_daily_today_steps_bar_bg_);
        placeBadge(relativeLayout, imageView1, rlp3);
        
        RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(dpToPx(getContext(), 65), dpToPx(getContext(), 25));
        // Shares rlp3's left margin so the count sits exactly on today's badge image.
        rlp4.leftMargin = rlp3.leftMargin;
        if (totalSteps > 15000)
        {
            rlp4.topMargin = dpToPx(getContext(), 20);  
        }
        else
        {
            rlp4.topMargin = (int) (dpToPx(getContext(), 180) - chartHeight * totalSteps * 1.0f / 15000 + dpToPx(getContext(), 20));
        }

        if (todayBadgeTv == null) {
            todayBadgeTv = new TextView(getContext());
        }
        TextView today_tv = todayBadgeTv;
        setBadgeText(today_tv, String.format("%d", totalSteps));
        today_tv.setTextColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
        today_tv.setTextSize(13);
        today_tv.setGravity(Gravity.CENTER_HORIZONTAL);
        placeBadge(relativeLayout, today_tv, rlp4);
    
    }

   
}
