/*
 * A small stand-in for the AigeStudio WheelDatePicker (not served), written from the app's calls:
 * year, month and day wheels side by side, starting at today. Each choice tells the listener the
 * date that the three wheels show; the day wheel follows the length of the month.
 */
package com.aigestudio.wheelpicker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.aigestudio.wheelpicker.WheelPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The year wheel is fixed here at 1900 through 50 years after the current one, and nothing changes
 * that span, unlike the library's picker, whose year range can be set with setYearFrame.
 */
public class WheelDatePicker extends LinearLayout implements WheelPicker.OnItemSelectedListener {

    public interface OnDateSelectedListener {
        void onDateSelected(WheelDatePicker picker, Date date);
    }

    private static final int FIRST_YEAR = 1900;

    private final WheelPicker yearPicker;
    private final WheelPicker monthPicker;
    private final WheelPicker dayPicker;
    private OnDateSelectedListener listener;

    public WheelDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        Calendar today = Calendar.getInstance();
        yearPicker = addWheel(range(FIRST_YEAR, today.get(Calendar.YEAR) + 50));
        monthPicker = addWheel(range(1, 12));
        dayPicker = addWheel(range(1, today.getActualMaximum(Calendar.DAY_OF_MONTH)));
        yearPicker.setSelectedItemPosition(today.get(Calendar.YEAR) - FIRST_YEAR);
        monthPicker.setSelectedItemPosition(today.get(Calendar.MONTH));
        dayPicker.setSelectedItemPosition(today.get(Calendar.DAY_OF_MONTH) - 1);
    }

    private WheelPicker addWheel(List items) {
        WheelPicker wheel = new WheelPicker(getContext());
        wheel.setData(items);
        wheel.setOnItemSelectedListener(this);
        addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return wheel;
    }

    private static List range(int from, int to) {
        List items = new ArrayList();
        for (int i = from; i <= to; i++) items.add(i);
        return items;
    }

    public void setCurved(boolean curved) {
        yearPicker.setCurved(curved);
        monthPicker.setCurved(curved);
        dayPicker.setCurved(curved);
    }

    public void setItemTextSize(int size) {
        yearPicker.setItemTextSize(size);
        monthPicker.setItemTextSize(size);
        dayPicker.setItemTextSize(size);
    }

    public void setItemTextColor(int color) {
        yearPicker.setItemTextColor(color);
        monthPicker.setItemTextColor(color);
        dayPicker.setItemTextColor(color);
    }

    public void setSelectedItemTextColor(int color) {
        yearPicker.setSelectedItemTextColor(color);
        monthPicker.setSelectedItemTextColor(color);
        dayPicker.setSelectedItemTextColor(color);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    public Date getCurrentDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(FIRST_YEAR + yearPicker.getCurrentItemPosition(), monthPicker.getCurrentItemPosition(),
                dayPicker.getCurrentItemPosition() + 1);
        return c.getTime();
    }

    @Override
    public void onItemSelected(WheelPicker picker, Object data, int position) {
        if (picker != dayPicker) {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(FIRST_YEAR + yearPicker.getCurrentItemPosition(), monthPicker.getCurrentItemPosition(), 1);
            int day = dayPicker.getCurrentItemPosition();
            dayPicker.setData(range(1, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
            dayPicker.setSelectedItemPosition(day);
        }
        if (listener != null) listener.onDateSelected(this, getCurrentDate());
    }
}
