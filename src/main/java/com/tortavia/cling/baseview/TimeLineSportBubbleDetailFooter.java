/*
 * Inflates a layout holding an icon, three texts and a TimeLineExerciseIntensityView, then
 * forwards range, progress and colour calls to that gauge. The child lookups happen once in the
 * constructor, so every forwarding method relies on the inflated layout containing the gauge id.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.LogUtil;

import com.tortavia.cling.R;

public class TimeLineSportBubbleDetailFooter extends RelativeLayout {

    private static String logTag = "TimeLineSportBubbleDetailFooter";
    protected Context context = null;
    protected AttributeSet attrs = null;
    private View inflatedView = null;
    private TimeLineExerciseIntensityView intensityView = null;
    private ImageView imageView;
    private TextView valueText;
    private TextView unitText;
    private TextView labelText;

    public void refresh(){
        // invalidate must be called on the UI thread; this is how a colour change from setColors
        // becomes visible, since the gauge's setColors does not redraw by itself.
        intensityView.invalidate();
    }

    public void setColors(int color0, int color1, int color2){
        intensityView.setColors(color0, color1, color2);
    }

    public TimeLineSportBubbleDetailFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.enableTag(TimeLineSportBubbleDetailFooter.logTag);
        LogUtil.logInfo(logTag, "START");
        this.context = context;
        this.attrs = attrs;
        // Inflated without a parent, so it receives no layout params from this view; addView below
        // attaches it.
        inflatedView = LayoutInflater.from(context).inflate(R.layout.timelinebubbledetailcircleprogressview, null, true);
        imageView = (ImageView)inflatedView.findViewById(R.id.iv);
        valueText = (TextView)inflatedView.findViewById(R.id.value);
        unitText = (TextView)inflatedView.findViewById(R.id.unit);
        labelText = (TextView)inflatedView.findViewById(R.id.label);
        intensityView = (TimeLineExerciseIntensityView)inflatedView.findViewById(R.id.timelinesportbubbledetailcircleprogressview);
        this.addView(inflatedView);
        LogUtil.logInfo(logTag, "inflater timelinebubbledetail circle progress view");
    }

    public void setMaxProgress(float _max){
        // Only relabels the gauge; nothing is redrawn until the next progress change or refresh.
        intensityView.setMaxProgress(_max);
    }

    public void setProgress(float _pro){
        LogUtil.logInfo(logTag, "progress is " + _pro);
        intensityView.setProgress(_pro);
    }
}
