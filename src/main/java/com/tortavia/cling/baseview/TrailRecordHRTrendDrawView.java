/*
 * Heart-rate trend chart with a draggable readout. setData stores the samples and waits for the
 * inner container's first layout. It then derives the y scale, adds a line plot, a flag label and
 * a dot, and centres the flag. Touches move the flag and dot to the sample under the finger,
 * showing its heart rate and the time since the first sample. Rates under 40 are drawn at 40.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Point;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tortavia.cling.R;

import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;

import app.util2.ClingCommonUtil;
import app.util2.TimeFormat;

import java.util.ArrayList;

public class TrailRecordHRTrendDrawView extends RelativeLayout
{
    private static final String TAG = "TrailRecordHRTrendDrawView";
    Context context;
    private View rootView = null;
    private RelativeLayout baseLayout = null;
    /**
     * Flag, dot and plot stay null until the layout callback in setData creates them; moveFlagTo
     * checks plotView and flagView for this.
     */
    private SportChartFlagView flagView = null;
    private ImageView dotImage = null;
    private TrailHRPlotView plotView = null;
    /**
     * Holds PERIPHERAL_GOGPS_UPSTREAMDATA items, cast at each read.
     */
    private ArrayList dataList;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int sidePadding;
    /**
     * Heart-rate values at the top and bottom edges of the container, set in setData's layout
     * callback and read by moveFlagTo to place the dot.
     */
    private int yMax, yMin;
    
    /**
     * Samples are spread evenly by index, not by timestamp: x = i / n * width, and y grows
     * downward from the bottom. With width 300, height 100, range 60–180 and three samples, x is
     * 0, 100 and 200, and a rate of 120 gives y = 100 - 60/120*100 = 50. A null or empty list
     * returns null.
     */
    private ArrayList buildPoints(int width, int totalHeight, int yMetricMax, int yMetricMin,
                                  ArrayList info)
    {
        if (info == null)
        {
            return null;
        }
        
        if (info.size() <= 0)
        {
            return null;
        }
        
        ArrayList arrPoint = new ArrayList();
        int totalItemSize = info.size();
        for (int i = 0; i < totalItemSize; i++)
        {
            Point p = new Point();
            p.x = (int)(((float)i / totalItemSize) * width);
            // Any value below 40 sits at the same height as 40.
            float encodeHeartRate = ((PERIPHERAL_GOGPS_UPSTREAMDATA)info.get(i)).heartrate >= 40
                    ? ((PERIPHERAL_GOGPS_UPSTREAMDATA)info.get(i)).heartrate - yMetricMin
                    : 40 - yMetricMin;
            p.y = totalHeight - (int)(((encodeHeartRate) / (yMetricMax - yMetricMin)) * totalHeight);
            
            arrPoint.add(p);
        }
        
        // Repeats the last y at x = width so the line reaches the right edge; in the example a
        // point (300, last y) is added.
        if (width - ((Point)arrPoint.get(arrPoint.size() - 1)).x > 0)
        {
            Point p = new Point();
            p.x = width;
            p.y = ((Point)arrPoint.get(arrPoint.size() - 1)).y;
            arrPoint.add(p);
        }
        
        return arrPoint;
    }
    
    /**
     * Inverse of the point spread: (x - padding) * n / (width - 2 * padding). Width 340, padding
     * 20, 100 samples and x 170 give 150 * 100 / 300 = 50. The right edge gives 100, one past the
     * end, which moveFlagTo clamps.
     */
    private int xToIndex(float xPos)
    {
        int startingX = sidePadding;
        float endingX = baseLayout.getWidth() - sidePadding;
        float nOffset_x = xPos - startingX;
        float widthx = endingX - startingX;
        int ptIndex = (int)((nOffset_x * dataList.size()) / widthx);
        return ptIndex;
    }
    
    /**
     * Returning true claims the gesture so later MOVE events keep arriving; lifting the finger
     * leaves the flag where it was.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            final int action = event.getAction();
            switch(action)
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                {
                    float xpos = event.getX();
                    moveFlagTo(xpos);
                }
                break;
            }
            
            return true;
        }
    };
    
    private void moveFlagTo(float xpos)
    {
        // Before the layout callback has built the views there is nothing to point at, so the flag
        // is hidden if it exists.
        if ((plotView == null) || (flagView == null))
        {
            if (flagView != null)
            {
                flagView.setVisibility(GONE);
            }
            return;
        }
        flagView.setVisibility(VISIBLE);
        LogUtil.logInfo(TAG, "xpos: %f, mRlayBase.getWidth(): %d", xpos, baseLayout.getWidth());
        if (xpos > baseLayout.getWidth() - sidePadding)
        {
            xpos = baseLayout.getWidth() - sidePadding;
        }
        
        if (xpos < sidePadding)
        {
            xpos = sidePadding;
        }
        LogUtil.logInfo(TAG, "xpos: %f, mRlayBase.getWidth(): %d", xpos, baseLayout.getWidth());
        LayoutParams lp = (LayoutParams)flagView.getLayoutParams();
        int flagSpace = flagView.getFlagSpaceLeft();
        lp.leftMargin = (int)xpos - flagSpace;
        LogUtil.logInfo(TAG, "flagSpace : %d,   lp.leftMargin:  %d", flagSpace, lp.leftMargin);
        flagView.setLayoutParams(lp);
        
        if (xpos >= baseLayout.getWidth() / 2)
        {
            flagView.setPos(false);
        }
        else
        {
            flagView.setPos(true);
        }
        
        int index = xToIndex(xpos);
        // Clamps the one-past-end index that xToIndex returns at the right edge.
        if (index >= dataList.size() - 1)
        {
            index = dataList.size() - 1;
        }
        
        // Both timestamps are divided by 1000 before subtracting, so the duration is the time
        // since the first sample in those units.
        long ts = ((PERIPHERAL_GOGPS_UPSTREAMDATA)dataList.get(index)).timestamp / 1000;
        short hr = ((PERIPHERAL_GOGPS_UPSTREAMDATA)dataList.get(index)).heartrate;
        long tsStart = ((PERIPHERAL_GOGPS_UPSTREAMDATA)dataList.get(0)).timestamp / 1000;
        String equalTime = TimeFormat.formatDuration(ts - tsStart);
        SpannableString ss = ClingCommonUtil.formatSpannableDigits(
                    getResources().getString(R.string.string_heart_rate) + ": " + (int)hr + " " +
                            "bpm" + "\n" + getResources().getString(R.string.string_duration) + ": " +
                            equalTime, 13);
        flagView.setTextAlign(1);
        flagView.setTextLeftPadding(DisplayUtils.dpToPx(3), 0, 0, 0);
        flagView.setTextRightPadding(DisplayUtils.dpToPx(3), 0, 0, 0);
        flagView.setTextSize(9);
        flagView.setText(ss);
        
        short value = ((PERIPHERAL_GOGPS_UPSTREAMDATA)dataList.get(index)).heartrate;
        int yPos = 0;
        if (value >= 40)
        {
            // Same mapping as buildPoints, measured from the top: range 60–180, height 100 and a
            // rate of 120 give (180 - 120) / 120 * 100 = 50.
            yPos = (int)(((float)(yMax - value) / (yMax - yMin)) * baseLayout.getHeight());
        }
        else
        {
            yPos = (int)(((float)(yMax - 40) / (yMax - yMin)) * baseLayout.getHeight());
        }
        
        LayoutParams lp4 = (LayoutParams)dotImage.getLayoutParams();
        // Subtracting half the dot's width centres it on the point; width serves for both axes
        // because the dot is square.
        lp4.leftMargin = (int)xpos - dotImage.getWidth() / 2;
        lp4.topMargin = yPos - dotImage.getWidth() / 2;
        dotImage.setLayoutParams(lp4);
        
    }
    /**
     * width and height are only stored; the plot size comes from the container's own layout.
     * yAutoParams needs at least six entries, because index 5 is read.
     */
    public void setData(final int max, final int width, final int height, final int side_padding, final ArrayList infoList, final int[] yAutoParams)
    {
        dataList = infoList;
        viewWidth = width;
        viewHeight = height;
        sidePadding = side_padding;
        LogUtil.logInfo(TAG, "ClingData.getInstance().mDisplayMetrics.widthPixels is " +
                DeviceState.getInstance().displayMetrics.widthPixels);
        baseLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Fewer than five samples draws nothing and leaves this listener registered, so
                // the check repeats on later layout passes.
                if (infoList.size() < 5)
                {
                    return;
                }
                LogUtil.logInfo(TAG, "mRlayBase width: %d, height: %d",
                        baseLayout.getWidth(), baseLayout.getHeight());
    
                final int segmentHeight = baseLayout.getHeight() / 10;
                final int encodeYMax = yAutoParams[5];
                int originalValue = max;
                
                {
                    // The peak is taken as a percentage of encodeYMax and rounded down to a
                    // multiple of 10, and a peak under 30 percent is raised to 30; the range runs
                    // from 20 percent of encodeYMax below that mark. With encodeYMax 200 and max
                    // 150, 75 becomes 70, yMax = 140 + 160 = 300 and yMin = 140 - 40 = 100.
                    int initMarkerYValue = (int)((originalValue / (float)encodeYMax * 100)) / 10 * 10;
                    if (originalValue < encodeYMax * 0.3f)
                    {
                        initMarkerYValue = 30;
                    }
                    // scale top: marker percentage of encodeYMax plus eight tenths of encodeYMax
                    yMax = (int)(encodeYMax * (float)initMarkerYValue / 100.0f) + encodeYMax / 10 * 8;
                    yMin = (int)(encodeYMax * (float)initMarkerYValue / 100.0f) - encodeYMax / 10 * 2;
                }
    
                LogUtil.logInfo(TAG, "Draw YMetricMax: %d, YMetricMin: %d", yMax, yMin);
                plotView = new TrailHRPlotView(context, null);
                LayoutParams lp = new LayoutParams(-1, -1); //-1 is LayoutParams.MATCH_PARENT
                lp.leftMargin = lp.rightMargin = side_padding;
                baseLayout.addView(plotView, lp);
                
                // The plot is inset by side_padding on each side, so points are built for that
                // narrower width.
                int drawWidth = baseLayout.getWidth() - (side_padding * 2);
                int drawHeight = baseLayout.getHeight();
                ArrayList arPoint = buildPoints(drawWidth, drawHeight, yMax, yMin, infoList);
                LogUtil.logInfo(TAG, "arrPoint.size : %d, info.size: %d", arPoint.size(), infoList.size());
                plotView.setPoints(arPoint);
                plotView.setLineColor(R.color.colorHeartBlue);
                plotView.invalidate();
                
                flagView = new SportChartFlagView(context, null);
                flagView.setImgvFlagRes(R.drawable.heartflag);
                LayoutParams lp3 = new LayoutParams(-2, -1); //-2 is LayoutParams.WRAP_CONTENT, -1 is LayoutParams.MATCH_PARENT
                lp3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The flag spans the full height from the top, and the dot is 10dp square at the
                // top; moveFlagTo then places both by their margins.
                baseLayout.addView(flagView, lp3);
                
                dotImage = new ImageView(context);
                dotImage.setImageResource(R.drawable.reddot);
                LayoutParams lp4 = new LayoutParams(DisplayUtils.dpToPx(10), DisplayUtils.dpToPx(10));
                lp4.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                baseLayout.addView(dotImage, lp4);
                
                // Waits for the flag's own layout before the first centring, then unregisters so
                // the centring runs once.
                flagView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        moveFlagTo(baseLayout.getWidth() / 2);
                        flagView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
                
                baseLayout.setOnTouchListener(touchListener);
                // Unregistering here keeps later layout passes from adding another plot, flag and
                // dot.
                baseLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }
    
    public TrailRecordHRTrendDrawView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        LogUtil.enableTag(TAG);
        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.view_trailrecord_heart_rate_trend_graph, null, true);
        addView(rootView);
        baseLayout = (RelativeLayout)rootView.findViewById(R.id.rl_trail_view);
    }
}
