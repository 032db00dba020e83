/*
 * One year's month grid: twelve tappable month labels under a year heading. A tap becomes a (year,
 * month) pair that is passed to the registered listener. The highlight changes only through
 * selectMonth, which clears all months and then marks one. The public constructor sets the year
 * and heading after the private one has inflated the layout and wired every label to one shared
 * click handler, so a listener should be registered before the user can tap.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.tortavia.cling.R;

import app.util.LogUtil;

public class YearUnitView extends ClingBaseView {
    private static final String TAG = "YearUnitView";
    private View rootView = null;
    /**
     * Heading that shows the year number; only the three-argument constructor writes it.
     */
    private TextView yearText;
    private GridLayout monthGrid;
    /**
     * The twelve month labels, each bound to its own id in the inflated layout and to
     * monthClickListener.
     */
    private TextView month12View;
    private TextView month11View;
    private TextView month10View;
    private TextView month9View;
    private TextView month8View;
    private TextView month7View;
    private TextView month6View;
    private TextView month5View;
    private TextView month4View;
    private TextView month3View;
    private TextView month2View;
    private TextView month1View;
    /**
     * Receives taps; null until setOnMonthSelectedListener is called.
     */
    private OnMonthSelectedListener monthListener;
    /**
     * Reported with every tap; replaced by the constructor's yearInput.
     */
    private int year = 2021;

    /**
     * Puts every month back to the unselected background and grey text; the year heading is not
     * touched.
     */
    public void resetMonthStyles() {
        month12View.setBackground(getResources().getDrawable(R.drawable.fig_background));  //resId=2131231038
        month11View.setBackground(getResources().getDrawable(R.drawable.fig_background));
        month10View.setBackground(getResources().getDrawable(R.drawable.fig_background));
        month9View.setBackground(getResources().getDrawable(R.drawable.fig_background));
        month8View.setBackground(getResources().getDrawable(R.drawable.fig_background));
        month7View.setBackground(getResources().getDrawable(R.drawable.fig_background));
        month6View.setBackground(getResources().getDrawable(R.drawable.fig_background));
        month5View.setBackground(getResources().getDrawable(R.drawable.fig_background));
        month4View.setBackground(getResources().getDrawable(R.drawable.fig_background));
        month3View.setBackground(getResources().getDrawable(R.drawable.fig_background));
        month2View.setBackground(getResources().getDrawable(R.drawable.fig_background));
        month1View.setBackground(getResources().getDrawable(R.drawable.fig_background));

        month12View.setTextColor(getResources().getColor(R.color.colorDimGrey));  //resId=2131099733
        month11View.setTextColor(getResources().getColor(R.color.colorDimGrey));
        month10View.setTextColor(getResources().getColor(R.color.colorDimGrey));
        month9View.setTextColor(getResources().getColor(R.color.colorDimGrey));
        month8View.setTextColor(getResources().getColor(R.color.colorDimGrey));
        month7View.setTextColor(getResources().getColor(R.color.colorDimGrey));
        month6View.setTextColor(getResources().getColor(R.color.colorDimGrey));
        month5View.setTextColor(getResources().getColor(R.color.colorDimGrey));
        month4View.setTextColor(getResources().getColor(R.color.colorDimGrey));
        month3View.setTextColor(getResources().getColor(R.color.colorDimGrey));
        month2View.setTextColor(getResources().getColor(R.color.colorDimGrey));
        month1View.setTextColor(getResources().getColor(R.color.colorDimGrey));
    }

    /**
     * Valid months are 1 to 12; any other value leaves tv null and returns without styling. Other
     * months keep their current look, so callers who want a single highlight go through
     * selectMonth.
     */
    public void highlightMonth(int month) {
        TextView tv = null;
        switch (month) {
            case 1: {
                tv = month1View;
            }
            break;
            case 2: {
                tv = month2View;
            }
            break;
            case 3: {
                tv = month3View;
            }
            break;
            case 4: {
                tv = month4View;
            }
            break;
            case 5: {
                tv = month5View;
            }
            break;
            case 6: {
                tv = month6View;
            }
            break;
            case 7: {
                tv = month7View;
            }
            break;
            case 8: {
                tv = month8View;
            }
            break;
            case 9: {
                tv = month9View;
            }
            break;
            case 10: {
                tv = month10View;
            }
            break;
            case 11: {
                tv = month11View;
            }
            break;
            case 12: {
                tv = month12View;
            }
            break;
        }

        if (tv == null) {
            return;
        }

        // Applies the selected background and text colour resources.
        tv.setBackground(getResources().getDrawable(R.drawable.btn_link_bg_shape)); //resId=2131231033
        tv.setTextColor(getResources().getColor(R.color.colorWhiteColorBg2)); //resId=2131100235
    }

    /**
     * Clears first, so exactly one month or none is marked. selectMonth(0) only clears,
     * selectMonth(4) clears and then marks April, and selectMonth(13) clears and marks nothing.
     */
    public void selectMonth(int month) {
        resetMonthStyles();
        if (month != 0) {
            highlightMonth(month);
        }
    }

    /**
     * Shared by all twelve labels; the view id picks the month, which starts at 1 in case no id
     * matches. The handler only reports the choice and does not restyle, so the listener has to
     * call selectMonth to move the highlight. Tapping the fifth label sends (year, 5).
     */
    private View.OnClickListener monthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int vid = view.getId();
            int month = 1;
            switch (vid) {
                case R.id.tv_ep_sleep_month_1:
                    month = 1;
                    break;
                case R.id.tv_ep_sleep_month_2:
                    month = 2;
                    break;
                case R.id.tv_ep_sleep_month_3:
                    month = 3;
                    break;
                case R.id.tv_ep_sleep_month_4:
                    month = 4;
                    break;
                case R.id.tv_ep_sleep_month_5:
                    month = 5;
                    break;
                case R.id.tv_ep_sleep_month_6:
                    month = 6;
                    break;
                case R.id.tv_ep_sleep_month_7:
                    month = 7;
                    break;
                case R.id.tv_ep_sleep_month_8:
                    month = 8;
                    break;
                case R.id.tv_ep_sleep_month_9:
                    month = 9;
                    break;
                case R.id.tv_ep_sleep_month_10:
                    month = 10;
                    break;
                case R.id.tv_ep_sleep_month_11:
                    month = 11;
                    break;
                case R.id.tv_ep_sleep_month_12:
                    month = 12;
                    break;
            }
            // The listener is called without a null check, so it must be set before the first tap.
            monthListener.onMonthSelected(year, month);
        }
    };

    /**
     * Private, so it runs only through the three-argument constructor below; it inflates and adds
     * the layout, finds the views and wires the click handler.
     */
    private YearUnitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.enableTag(TAG);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.layout_ep_sleep_year_unit_view, null, true);
        addView(rootView);

        yearText = (TextView)rootView.findViewById(R.id.tv_ep_sleep_year);
        monthGrid = (GridLayout)rootView.findViewById(R.id.gl_month_box);
        month12View = (TextView)rootView.findViewById(R.id.tv_ep_sleep_month_12);
        month11View = (TextView)rootView.findViewById(R.id.tv_ep_sleep_month_11);
        month10View = (TextView)rootView.findViewById(R.id.tv_ep_sleep_month_10);
        month9View = (TextView)rootView.findViewById(R.id.tv_ep_sleep_month_9);
        month8View = (TextView)rootView.findViewById(R.id.tv_ep_sleep_month_8);
        month7View = (TextView)rootView.findViewById(R.id.tv_ep_sleep_month_7);
        month6View = (TextView)rootView.findViewById(R.id.tv_ep_sleep_month_6);
        month5View = (TextView)rootView.findViewById(R.id.tv_ep_sleep_month_5);
        month4View = (TextView)rootView.findViewById(R.id.tv_ep_sleep_month_4);
        month3View = (TextView)rootView.findViewById(R.id.tv_ep_sleep_month_3);
        month2View = (TextView)rootView.findViewById(R.id.tv_ep_sleep_month_2);
        month1View = (TextView)rootView.findViewById(R.id.tv_ep_sleep_month_1);

        // Every label shares the single handler, which tells the labels apart by view id.
        month12View.setOnClickListener(monthClickListener);
        month11View.setOnClickListener(monthClickListener);
        month10View.setOnClickListener(monthClickListener);
        month9View.setOnClickListener(monthClickListener);
        month8View.setOnClickListener(monthClickListener);
        month7View.setOnClickListener(monthClickListener);
        month6View.setOnClickListener(monthClickListener);
        month5View.setOnClickListener(monthClickListener);
        month4View.setOnClickListener(monthClickListener);
        month3View.setOnClickListener(monthClickListener);
        month2View.setOnClickListener(monthClickListener);
        month1View.setOnClickListener(monthClickListener);

    }

    /**
     * Delegates to the private constructor, so the views exist before the heading is written from
     * yearInput.
     */
    public YearUnitView(Context context, AttributeSet attrs, int yearInput) {
        this(context, attrs);
        year = yearInput;
        // The heading is the year number followed by the format's fixed suffix.
        yearText.setText(String.format("%d年", year));
    }

    public void setOnMonthSelectedListener(OnMonthSelectedListener listener) {
        monthListener = listener;
    }

    /**
     * Callback for month taps; month is 1 to 12, and year is the value this view was built with.
     */
    public interface OnMonthSelectedListener {
        void onMonthSelected(int year, int month);
    }
}
