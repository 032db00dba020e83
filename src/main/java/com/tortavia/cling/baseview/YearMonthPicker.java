/*
 * Builds the whole picker in its constructor from a year range, and keeps at most one highlighted
 * month. Each month cell carries its year and month in an int array tag, and setSelectedYearMonth
 * walks the view tree to find the cell whose tag matches. Clicks and highlighting are independent:
 * a tap only calls the listener, which must call setSelectedYearMonth to move the highlight.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list of years, newest first, each with its twelve months in two rows. Tapping a month tells
 * the listener the year and the month (1 to 12); setSelectedYearMonth marks one month.
 */
public class YearMonthPicker extends LinearLayout {

    public interface OnYearMonthSelectedListener {
        void onYearMonthSelected(int year, int month);
    }

    private static final int SELECTED_COLOR = 0xFF2196F3;

    private OnYearMonthSelectedListener listener;
    private TextView selectedView;

    public YearMonthPicker(Context context, AttributeSet attrs, int beginYear, int endYear) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Years run from endYear down to beginYear inclusive; when beginYear is above endYear,
        // nothing is built.
        for (int year = endYear; year >= beginYear; year--) {
            TextView yearView = new TextView(context);
            yearView.setText(String.valueOf(year));
            yearView.setTextSize(18);
            addView(yearView);
            for (int row = 0; row < 2; row++) {
                LinearLayout months = new LinearLayout(context);
                // Row 0 holds months 1 to 6, and row 1 holds months 7 to 12.
                for (int m = row * 6 + 1; m <= row * 6 + 6; m++) {
                    months.addView(monthView(year, m), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
                }
                addView(months);
            }
        }
    }

    private TextView monthView(final int year, final int month) {
        TextView view = new TextView(getContext());
        view.setText(String.valueOf(month));
        view.setGravity(Gravity.CENTER);
        // This padding is in raw pixels, not dp.
        view.setPadding(0, 16, 0, 16);
        // findMonth matches on this tag; year labels and row layouts have no tag and are only
        // searched through.
        view.setTag(new int[]{year, month});
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onYearMonthSelected(year, month);
            }
        });
        return view;
    }

    public void setOnYearMonthSelectedListener(OnYearMonthSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedYearMonth(int year, int month) {
        // The previous highlight is cleared first, so at most one month is marked; a month outside
        // the built range leaves none marked.
        if (selectedView != null) {
            selectedView.setBackgroundColor(Color.TRANSPARENT);
            selectedView = null;
        }
        View found = findMonth(this, year, month);
        if (found instanceof TextView) {
            selectedView = (TextView) found;
            selectedView.setBackgroundColor(SELECTED_COLOR);
        }
    }

    private static View findMonth(View view, int year, int month) {
        Object tag = view.getTag();
        // A depth-first search that returns the first matching view, or null when none matches.
        if (tag instanceof int[] && ((int[]) tag)[0] == year && ((int[]) tag)[1] == month) return view;
        if (view instanceof LinearLayout) {
            LinearLayout group = (LinearLayout) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findMonth(group.getChildAt(i), year, month);
                if (found != null) return found;
            }
        }
        return null;
    }
}
