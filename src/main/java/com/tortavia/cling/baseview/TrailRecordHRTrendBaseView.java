/*
 * Builds the background of a trend chart by adding plain views into an inflated container once its
 * size is known. It adds eight horizontal dividers at tenths of the height, heart-rate values on
 * the left and percentages on the right for each divider, numbered zone boxes, unit labels and
 * five elapsed-time labels along the bottom. setupLayout waits for a one-shot global layout
 * callback because every position comes from the container's width and height. The scale starts at
 * a base percentage of hrZones[5] chosen from the average heart rate, and the three getZone
 * lookups map that base to which zone boxes to draw and where.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DisplayUtils;
import app.util.LogUtil;

import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import com.tortavia.cling.R;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;

import java.util.ArrayList;

public class TrailRecordHRTrendBaseView extends RelativeLayout {
    private static final String logTag = "TrailRecordHRTrendBaseView";
    Context context;
    private View inflatedView = null;
    private RelativeLayout container = null;

    public TrailRecordHRTrendBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LogUtil.enableTag(logTag);
        inflatedView = LayoutInflater.from(context).inflate(R.layout.trailrecordhrtrendbaseview_layout, null, true);
        this.addView(inflatedView);

        // Every generated view is added to this inner layout, whose measured size drives all
        // positions.
        container = (RelativeLayout)(inflatedView.findViewById(R.id.trailrecordruntrendview));

    }

    /**
     * Spans the container width; the left and right margins are the side column widths minus 5dp,
     * so each line reaches 5dp into both columns. Height is in pixels and color is a resource id.
     */
    private void addDivider(int left, int right, int top, int height, int color){

        View divider = new View(context);
        divider.setBackgroundColor(getResources().getColor(color));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.leftMargin = left - DisplayUtils.dpToPx(5);
        layoutParams.rightMargin = right - DisplayUtils.dpToPx(5);
        layoutParams.topMargin = top;
        container.addView(divider, layoutParams);

    }

    /**
     * Value in the left column; pulling the top margin up by half of dpToPxOffset(15) roughly
     * centres the text on the divider at top.
     */
    private void addMarker(int width, int top, int text){

        TextView textView = new TextView(context);
        RelativeLayout.LayoutParams headTextViewLayoutParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        headTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headTextViewLayoutParams.topMargin = top - DisplayUtils.dpToPxOffset(15)/2;
        textView.setText(String.valueOf(text));
        textView.setTextSize(11);
        textView.setTextColor(getResources().getColor(2131100235));
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        container.addView(textView, headTextViewLayoutParams);

    }

    /**
     * A coloured box of the given pixel size at an absolute offset, showing a zone number; color
     * is a resource id.
     */
    private void addLabel(int left, int width, int top, int height, int color, int text){

        TextView textView = new TextView(context);
        textView.setBackgroundColor(getResources().getColor(color));
        RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(width, height);
        labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        labelLayoutParams.leftMargin = left;
        labelLayoutParams.topMargin = top;
        textView.setText(String.valueOf(text));
        textView.setTextSize(12);
        textView.setTextColor(getResources().getColor(2131100235));
        textView.setGravity(Gravity.CENTER);
        container.addView(textView, labelLayoutParams);
    }

    /**
     * Same as addMarker but pinned to the right column, used for the percentage scale.
     */
    private void addRightMarker(int width, int top, int text){
        TextView textView = new TextView(context);
        RelativeLayout.LayoutParams rightTextViewLayoutParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rightTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rightTextViewLayoutParams.topMargin = top - DisplayUtils.dpToPxOffset(15)/2;
        textView.setText(String.valueOf(text));
        textView.setTextSize(11);
        textView.setTextColor(getResources().getColor(2131100235));
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        container.addView(textView, rightTextViewLayoutParams);
    }

    /**
     * Puts "bpm" over the left value column and "%" over the right percentage column, both at the
     * same height.
     */
    private void addUnitLabels(int width, int top){
        TextView textView = new TextView(context);
        RelativeLayout.LayoutParams headTextViewLayoutParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        headTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headTextViewLayoutParams.topMargin = top - DisplayUtils.dpToPxOffset(15)/2;
        textView.setText("bpm");
        textView.setTextSize(12);
        textView.setTextColor(getResources().getColor(2131100235));
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        container.addView(textView, headTextViewLayoutParams);

        textView = new TextView(context);
        headTextViewLayoutParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        headTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headTextViewLayoutParams.topMargin = top - DisplayUtils.dpToPxOffset(15)/2;
        textView.setText("%");
        textView.setTextSize(15);
        textView.setTextColor(getResources().getColor(2131100235));
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        container.addView(textView, headTextViewLayoutParams);
    }

    private void addTimeLabels(int viewWidth, int top, ArrayList samples) {
        long[] time = new long[5];
        // Fewer than five samples produce no time labels. The picks are first, n/4, n/2, (n/4)*3
        // and last; e.g. 10 samples give indices 0, 2, 5, 6, 9.
        if(samples.size() >= 5) {
            time[0] = ((PERIPHERAL_GOGPS_UPSTREAMDATA)samples.get(0)).timestamp / 1000;
            time[1] = ((PERIPHERAL_GOGPS_UPSTREAMDATA)samples.get(samples.size()/4)).timestamp / 1000;
            time[2] = ((PERIPHERAL_GOGPS_UPSTREAMDATA)samples.get(samples.size()/2)).timestamp / 1000;
            time[3] = ((PERIPHERAL_GOGPS_UPSTREAMDATA)samples.get(samples.size()/4*3)).timestamp / 1000;
            time[4] = ((PERIPHERAL_GOGPS_UPSTREAMDATA)samples.get(samples.size()-1)).timestamp / 1000;

            // The area between the two side columns is split into four equal steps; the width is
            // valid only because this runs after layout.
            int baseWidth = (container.getWidth() - viewWidth*2)/4;

            for(int i=0; i < 5; i++) {
                TextView textView = new TextView(context);
                RelativeLayout.LayoutParams markerLayoutParams = new RelativeLayout.LayoutParams(150, RelativeLayout.LayoutParams.WRAP_CONTENT);
                markerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                markerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                markerLayoutParams.topMargin = top;
                // Each label is 150 px wide, so subtracting 75 centres it on x = viewWidth +
                // baseWidth*i; e.g. a 1000 px container and viewWidth 100 give centres at 100,
                // 300, 500, 700 and 900.
                markerLayoutParams.leftMargin = viewWidth - 75 +  baseWidth * i;
                // Shows the time elapsed since the first pick, using timestamps already divided by
                // 1000.
                textView.setText(TimeFormat.formatDuration((time[i]-time[0])));
                textView.setTextSize(11);
                textView.setTextColor(getResources().getColor(2131100235));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setSingleLine();
                container.addView(textView, markerLayoutParams);
            }
        }
    }

    /**
     * Number of zone boxes for a given base percentage; any value not listed yields 0, which makes
     * setupLayout skip the boxes.
     */
    private int getZoneLevel(int i){
        switch(i){
            case 10: return 3;
            case 20: return 4;
            case 30:
            case 40:
            case 50: return 5;
            case 60: return 4;
            case 70: return 3;
            case 80: return 2;
            case 90: return 1;
        }
        return 0;
    }

    /**
     * Zone number of the topmost box; the numbers count down from it one per row.
     */
    private int getZoneStart(int i){
        switch(i){
            case 10: return 3;
            case 20: return 4;
            case 30:
            case 40:
            case 50:
            case 60:
            case 70:
            case 80:
            case 90: return 5;
        }
        return 0;
    }

    /**
     * Row, in belts from the top, of the topmost box; e.g. base 50 gives level 5, start 5 and
     * index 3, so boxes 5 to 1 sit in rows 3 to 7, and row 3 lies between the 100% and 90% lines.
     */
    private int getZoneIndex(int i){
        switch(i){
            case 10:
            case 20:
            case 30: return 1;
            case 40: return 2;
            case 50: return 3;
            case 60: return 4;
            case 70: return 5;
            case 80: return 6;
            case 90: return 7;
        }
        return 0;
    }


    /**
     * Precondition: hrZones has at least six entries, and hrZones[5] is the 100% reference;
     * viewWidth and viewMargin are the left and right column widths in pixels. Calling before
     * layout works because the work waits for the listener.
     */
    public void setupLayout(final int averageHR, final int viewWidth, final int viewMargin, final ArrayList samples, final int[] hrZones){
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LogUtil.logInfo(logTag, "baseview width: %d, height: %d", container.getWidth(), container.getHeight());
                int beltHeight = container.getHeight() / 10;
                LogUtil.logInfo(logTag, "BeltHeight: %d", beltHeight);

                //set unit label
                addUnitLabels(viewWidth, DisplayUtils.dpToPx(15));

                //set green divider
                addDivider(viewWidth, viewMargin, beltHeight, 1, R.color.kAccentGreen);
                addDivider(viewWidth, viewMargin, beltHeight*2, 1, R.color.kAccentGreen);
                addDivider(viewWidth, viewMargin, beltHeight*3, 1, R.color.kAccentGreen);
                addDivider(viewWidth, viewMargin, beltHeight*4, 1, R.color.kAccentGreen);
                addDivider(viewWidth, viewMargin, beltHeight*5, 1, R.color.kAccentGreen);
                addDivider(viewWidth, viewMargin, beltHeight*6, 1, R.color.kAccentGreen);
                addDivider(viewWidth, viewMargin, beltHeight*7, 1, R.color.kAccentGreen);
                addDivider(viewWidth, viewMargin, beltHeight*8, 1, R.color.kAccentGreen);

                // set gray divider
                addDivider(viewWidth, viewMargin, DisplayUtils.dpToPx(19), DisplayUtils.dpToPx(2), R.color.lightGrey);

                // set head marker

                int gran = 10;
                int base = averageHR;
                int max = hrZones[5];
                // base becomes the average as a percentage of hrZones[5], then rounds down to a
                // multiple of 10; e.g. 120 bpm of 190 gives 63, then 60.
                base = (int) ( (float)base / max * 100);
                base = base / gran * gran;
                // Averages under 30% of the maximum fix the bottom of the scale at 30%.
                if(averageHR < 0.3f*max){
                    base = 30;
                }
                int[] corridor = new int[8];
                // corridor[k] is the heart rate at (base + 10k)% of the maximum; with max 190 and
                // base 60 this gives 114, 133, 152, 171, 190, 209, 228, 247.
                corridor[0] = (int)(max * base/100.0f);
                corridor[1] = (int)(max * (base+gran) / 100.f);
                corridor[2] = (int)(max * (base+gran*2) / 100.f);
                corridor[3] = (int)(max * (base+gran*3) / 100.f);
                corridor[4] = (int)(max * (base+gran*4) / 100.f);
                corridor[5] = (int)(max * (base+gran*5) / 100.f);
                corridor[6] = (int)(max * (base+gran*6) / 100.f);
                corridor[7] = (int)(max * (base+gran*7) / 100.f);

                addMarker(viewWidth, beltHeight, corridor[7]);
                addMarker(viewWidth, beltHeight*2, corridor[6]);
                addMarker(viewWidth, beltHeight*3, corridor[5]);
                addMarker(viewWidth, beltHeight*4, corridor[4]);
                addMarker(viewWidth, beltHeight*5, corridor[3]);
                addMarker(viewWidth, beltHeight*6, corridor[2]);
                addMarker(viewWidth, beltHeight*7, corridor[1]);
                addMarker(viewWidth, beltHeight*8, corridor[0]);


                // set right marker
                addRightMarker(viewMargin, beltHeight, base+gran*7);
                addRightMarker(viewMargin, beltHeight*2, base+gran*6);
                addRightMarker(viewMargin, beltHeight*3, base+gran*5);
                addRightMarker(viewMargin, beltHeight*4, base+gran*4);
                addRightMarker(viewMargin, beltHeight*5, base+gran*3);
                addRightMarker(viewMargin, beltHeight*6, base+gran*2);
                addRightMarker(viewMargin, beltHeight*7, base+gran);
                addRightMarker(viewMargin, beltHeight*8, base);

                //set label
                if(base >= 10 && base <= 90){
                    int level = getZoneLevel(base);
                    int index = getZoneIndex(base);
                    int start = getZoneStart(base);
                    if(level > 0) {
                        for (int i = 0; i < level; i++) {
                            // Box i sits in row index + i, one belt tall and 50 px wide, and is
                            // labelled and coloured by zone number start - i; e.g. base 60 draws
                            // zones 5, 4, 3, 2 in rows 4 to 7.
                            addLabel(viewWidth, 50, beltHeight*(index + i), beltHeight, ClingCommonUtil.getColorIdX(start - i), start - i);
                        }
                    }
                }

                // Time labels go in the belt below the last divider.
                addTimeLabels(viewWidth, beltHeight*9, samples);

                // Removing the listener makes this a one-shot; otherwise every later layout pass,
                // including those caused by the views added here, would add another full set.
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }
}
