/*
 * Shows seven day labels and an all-days radio button for choosing reminder weekdays, keeping the
 * choice in dayStates with one entry per label in order, and exposing it as a 7-bit mask where bit
 * i means label i. The constructor inflates the layout, looks up the views, selects every day and
 * attaches the click handlers. A day tap toggles one entry and a tap on the radio button toggles
 * all of them; each tap restyles the affected labels, keeps allSelected and the radio button in
 * step, then notifies the WeekdayListener if one is set.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import app.util.LogUtil;

import com.tortavia.cling.R;

import java.util.ArrayList;

public class ReminderSelectWeekdayView extends ClingBaseView {
    private static final String TAG = "ReminderSelectWeekdayView";

    private TableRow weekdayRow = null;
    private TextView dayLabel0 = null;
    private TextView dayLabel1 = null;
    private TextView dayLabel2 = null;
    private TextView dayLabel3 = null;
    private TextView dayLabel4 = null;
    private TextView dayLabel5 = null;
    private TextView dayLabel6 = null;
    private RadioButton allDaysCheck = null;
    private ArrayList dayViews;
    /**
     * The boxed Booleans start as null; the constructor's setAllDays(true) fills all seven before
     * anything reads them.
     */
    private Boolean[] dayStates = new Boolean[7];
    private WeekdayListener weekdayListener;

    /**
     * Background for selected labels; setTextBg changes it, but labels already styled keep their
     * old background until they are restyled.
     */
    private int selectedBg = R.drawable.shape_rect_whitesmoke;

    /**
     * Returns the label's position in dayViews, which is also its bit index; a view not in the
     * list yields 0.
     */
    private int indexOfDayView(View v)
    {
        int idx = 0;
        for ( int i = 0; i < this.dayViews.size(); i++ )
        {
            if ( ((TextView)this.dayViews.get(i)).equals(v) )
            {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Only restyles the label and leaves dayStates for the caller to update; indexes outside 0 to
     * 6 are ignored.
     */
    private void setDayChecked(int idx, boolean b)
    {
        TextView v;
        switch ( idx )
        {
            case 0:
                v = this.dayLabel0;
                break;
            case 1:
                v = this.dayLabel1;
                break;
            case 2:
                v = this.dayLabel2;
                break;
            case 3:
                v = this.dayLabel3;
                break;
            case 4:
                v = this.dayLabel4;
                break;
            case 5:
                v = this.dayLabel5;
                break;
            case 6:
                v = this.dayLabel6;
                break;
            default:
                return;
        }

        styleDayView(v, b);
    }

    /**
     * Sets the radio button, every label's style and every state together, so they agree after a
     * bulk change; allSelected is left to the caller.
     */
    private void setAllDays(boolean b)
    {
        this.allDaysCheck.setChecked(b);
        for ( int i = 0; i < this.dayStates.length; i++ ) {
            setDayChecked(i, b);
            this.dayStates[i] = b;
        }
    }

    private void styleDayView(TextView view, boolean selected) {
        if (selected) {
            view.setTextColor(Color.WHITE);
            view.setBackgroundResource(this.selectedBg);
        } else {
            view.setTextColor(getResources().getColor(R.color.forest_green));
            view.setBackgroundResource(R.drawable.shape_rect_01);
        }
    }

    public void setWeekdaysEnabled(boolean isEnabled) {
        this.allDaysCheck.setEnabled(isEnabled);
        this.dayLabel0.setEnabled(isEnabled);
        this.dayLabel1.setEnabled(isEnabled);
        this.dayLabel2.setEnabled(isEnabled);
        this.dayLabel3.setEnabled(isEnabled);
        this.dayLabel4.setEnabled(isEnabled);
        this.dayLabel5.setEnabled(isEnabled);
        this.dayLabel6.setEnabled(isEnabled);
    }

    /**
     * Builds the mask bit by bit; for example days 0, 1 and 4 selected give 1 + 2 + 16 = 19, and
     * all seven give 127.
     */
    public int getWeekdayBits() {
        int b = 0;
        for ( int i = 0; i < this.dayStates.length; i++ )
        {
            if ( this.dayStates[i] )
                b |= 1 << i;
        }
        return b;
    }

    /**
     * For example 5 selects days 0 and 2 and clears the rest; bits above 6 are ignored, any
     * cleared bit turns the all-days flag and radio button off, and with every bit set the
     * all-days state is left as it was. The listener is not notified.
     */
    public void setWeekdayBits(int b)
    {
        for ( int i = 0; i < this.dayStates.length; i++ )
        {
            int m = 0x1 << i;
            this.dayStates[i] = (m & b) > 0 ? true : false;
            this.setDayChecked(i, this.dayStates[i]);

            if ( !this.dayStates[i] )
            {
                this.allSelected = false;
                this.allDaysCheck.setChecked(false);
            }
        }
    }

    public ReminderSelectWeekdayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LogUtil.enableTag(TAG);

        View weekdayView = LayoutInflater.from(context).inflate(R.layout.view_reminder_weekdays_selector, null, true);
        // The views must be found before setAllDays runs, since it writes to the radio button and
        // every label.
        setViewFromLayout(weekdayView);
        this.allSelected = true;
        this.setAllDays(true);
        dayLabel0.setOnClickListener(this.dayClickListener);
        dayLabel1.setOnClickListener(this.dayClickListener);
        dayLabel2.setOnClickListener(this.dayClickListener);
        dayLabel3.setOnClickListener(this.dayClickListener);
        dayLabel4.setOnClickListener(this.dayClickListener);
        dayLabel5.setOnClickListener(this.dayClickListener);
        dayLabel6.setOnClickListener(this.dayClickListener);
        this.allDaysCheck.setOnClickListener(this.allCheckClickListener);
        // Index 0 places the selector before any existing children.
        this.addView(weekdayView, 0);
    }

    public int getReminderWeekdays() {
        return this.getWeekdayBits();
    }

    public void setTextBg(int bgResid)
    {
        this.selectedBg = bgResid;
    }

    /**
     * Looks up the day labels and the all-days button in the inflated layout.
     * @param view The inflated weekday selector view
     */
    protected void setViewFromLayout(View view)
    {
        this.dayLabel0 = (TextView)view.findViewById(R.id.dayLabel0);
        this.dayLabel1 = (TextView)view.findViewById(R.id.dayLabel1);
        this.dayLabel2 = (TextView)view.findViewById(R.id.dayLabel2);
        this.dayLabel3 = (TextView)view.findViewById(R.id.dayLabel3);
        this.dayLabel4 = (TextView)view.findViewById(R.id.dayLabel4);
        this.dayLabel5 = (TextView)view.findViewById(R.id.dayLabel5);
        this.dayLabel6 = (TextView)view.findViewById(R.id.dayLabel6);

        this.allDaysCheck = (RadioButton)view.findViewById(R.id.allDaysCheck);

        this.dayViews = new ArrayList();
        this.dayViews.add(this.dayLabel0);
        this.dayViews.add(this.dayLabel1);
        this.dayViews.add(this.dayLabel2);
        this.dayViews.add(this.dayLabel3);
        this.dayViews.add(this.dayLabel4);
        this.dayViews.add(this.dayLabel5);
        this.dayViews.add(this.dayLabel6);
    }

    /**
     * Only TextViews are handled; the index comes from dayViews, so the toggled entry matches the
     * tapped label.
     */
    private View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof TextView) {
                TextView dayView = (TextView) v;
                int idx = indexOfDayView(dayView);
                dayStates[idx] = !dayStates[idx];
                styleDayView(dayView, dayStates[idx]);
                // Selecting a day may complete the set, so all seven are checked; deselecting any
                // day always clears the all-days state.
                if ( dayStates[idx] ) {
                    boolean allChecked = true;
                    for ( int i = 0; i < dayStates.length; i++ ) {
                        if (!dayStates[i]) {
                            allChecked = false;
                            break;
                        }
                    }
                    // the all-days state only changes once every day is selected
                    if ( allChecked ) {
                        allSelected = true;
                        allDaysCheck.setChecked(allSelected);
                    }
                } else {
                    allSelected = false;
                    allDaysCheck.setChecked(allSelected);
                }
                if ( weekdayListener != null )
                {
                    weekdayListener.onWeekdaysChanged();
                }
            }
        }
    };

    private boolean allSelected = true;
    private View.OnClickListener allCheckClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles from the stored flag rather than the radio's own checked state; setAllDays
            // then writes the checked state explicitly.
            allSelected = !allSelected;
            setAllDays(allSelected);
            if ( weekdayListener != null )
            {
                weekdayListener.onWeekdaysChanged();
            }
        }
    };

    /**
     * Only one listener is kept; a new call replaces it and null stops notifications.
     */
    public void setWeekdayCtrlOnClickListener(WeekdayListener wl)
    {
        this.weekdayListener = wl;
    }

    public interface WeekdayListener {
        void onWeekdaysChanged();
    }
}
