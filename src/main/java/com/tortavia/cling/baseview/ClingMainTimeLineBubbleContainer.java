/*
 * Lays out a list of timeline bubbles, one per element of a set of sport summaries, and reports
 * taps on its header or on the bubble list through one callback. `setViews` attaches the shared
 * click handler and rebuilds the list. The listener can be set before or after binding, because
 * the handler reads it only when a tap happens.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tortavia.cling.R;

import app.util.LogUtil;

import java.util.Set;

import app.model2.SportSummary;

public class ClingMainTimeLineBubbleContainer extends RelativeLayout {

    private String tag = ClingMainTimeLineBubbleContainer.class.getSimpleName();
    private LinearLayout bubbleList = null;
    private RelativeLayout headerLayout = null;
    private View rootView = null;
    protected Context context;
    protected AttributeSet attrs;

    /**
     * One handler serves both the header and the bubble list. While no listener is set, taps are
     * ignored.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onBubbleClick();
            }
        }
    };

    private BubbleClickListener listener;

    public interface BubbleClickListener {
        void onBubbleClick();
    }

    public ClingMainTimeLineBubbleContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.attrs = attrs;
        LogUtil.enableTag(tag);
        rootView = LayoutInflater.from(context).inflate(R.layout.clingmain_timeline_bubble, null, true);
        getViews();
        addView(rootView);
    }

    private void getViews(){
        bubbleList = (LinearLayout) rootView.findViewById(R.id.bubblelist);
        headerLayout = (RelativeLayout) rootView.findViewById(R.id.headerLayout);
    }

    public void setListener(BubbleClickListener listener) {
        this.listener = listener;
    }

    public void setViews(Set<SportSummary> timelineModel){
        headerLayout.setOnClickListener(clickListener);
        bubbleList.setOnClickListener(clickListener);
        // Clearing first makes each `setViews` call replace the bubbles rather than append to
        // them.
        bubbleList.removeAllViews();
        LogUtil.logInfo(tag, "container timelineModel begin   ");

        // Bubbles appear in the set's iteration order, so the kind of `Set` the caller passes
        // decides the timeline order. A null set throws here.
        for (SportSummary timelineItem : timelineModel) {
            if (timelineItem != null) {
                LogUtil.logInfo(tag, "container timelineModel miSporttype is  " + timelineItem.sportType);
                LogUtil.logInfo(tag, "container timelineModel mlStartTime is  " + timelineItem.startTime);
                LogUtil.logInfo(tag, "container timelineModel mlEndTime is  " + timelineItem.endTime);
            }
            // A null element still adds a bubble. `bind` returns early for null when `isDot` is
            // false, so that bubble keeps its inflated default content.
            ClingMainTimeLineBubbleV2 bubbleItem = new ClingMainTimeLineBubbleV2(context, null);
            bubbleItem.bind(timelineItem, false);
            bubbleList.addView(bubbleItem);
        }
        LogUtil.logInfo(tag, "container timelineModel end   ");
    }

}
