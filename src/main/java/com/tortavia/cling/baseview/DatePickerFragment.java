/*
 * Dialog fragment that opens a date picker on the day held in selectedTime, passes the chosen date
 * to dateSetListener and blocks dates after now; callers set the public fields before the dialog
 * is created.
 */
package com.tortavia.cling.baseview;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import app.util.DateUtils;
import app.util.LogUtil;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
{
    private String tag = DatePickerFragment.class.getSimpleName();
    public long selectedTime;
    public int theme;
    public DatePickerDialog.OnDateSetListener dateSetListener;

    public DatePickerFragment()
    {
        theme = 3;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LogUtil.enableTag(tag);
        final Calendar c = Calendar.getInstance();
        // selectedTime is in seconds; 0 opens on the epoch day in the device time zone.
        c.setTimeInMillis(selectedTime * 1000L);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        final DatePickerDialog mTimePicker = new DatePickerDialog(getActivity(), theme, dateSetListener, year, month, day);
        long currentTime = DateUtils.getNowMillis();
        // Capping at the current time makes future days unpickable.
        mTimePicker.getDatePicker().setMaxDate(currentTime);

        return mTimePicker;
        }

}
