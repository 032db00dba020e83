/*
 * Opens the add/edit popup for one table row, preset with that row's hour, minute and name, and
 * wires cancel to CancelEditClickListener and confirm to SaveReminderClickListener. It holds the
 * row's current values and its two text views, which the save listener updates after an edit.
 */
package com.tortavia.cling.homepage;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

class ReminderItemClickListener implements View.OnClickListener {
    final ReminderActivity activity;
    /**
     * hour, minute and name are not final because SaveReminderClickListener overwrites them after
     * a save, so the next edit presets and matches the new values.
     */
    int hour;
    int minute;
    String name;
    final TextView hourView;
    final TextView nameView;

    ReminderItemClickListener(
            ReminderActivity activity,
            int hour,
            int minute,
            String name,
            TextView hourView,
            TextView nameView) {
        super();

        this.activity = activity;
        this.hour = hour;
        this.minute = minute;
        this.name = name;
        this.hourView = hourView;
        this.nameView = nameView;
    }

    @Override
    public void onClick(final View v) {
        //set edit view
        activity.selectLayoutIds(2);
        // Type 2 sets a layout, so this holds; the edit popup reuses the add popup's layout and
        // ids.
        if (activity.layoutId != 0) {

            View editView = activity.getLayoutInflater().inflate(activity.layoutId, null);
            activity.setContentView(editView);

            if (activity.cancelButtonId != 0) {
                View cancelView = editView.findViewById(activity.cancelButtonId);
                if (cancelView != null) {
                    // Cancel stores nothing and only shows mainView again.
                    cancelView.setOnClickListener(new CancelEditClickListener(this));
                }
            }

            if (activity.confirmButtonId != 0 && activity.timePickerId != 0) {
                View confirmView = editView.findViewById(activity.confirmButtonId);
                // These are written into the activity's shared fields, which
                // SaveReminderClickListener reads. The picker and name field are preset to the
                // reminder's values here.
                activity.hourPicker = (TimePicker)editView.findViewById(activity.timePickerId);
                activity.reminderNameEdit = (EditText)editView.findViewById(activity.nameEditId);
                // Missing views are skipped, so an absent picker or name field leaves the popup at
                // its defaults.
                if (activity.hourPicker != null) {
                    activity.hourPicker.setCurrentHour(hour);
                    activity.hourPicker.setCurrentMinute(minute);
                }
                if (activity.reminderNameEdit != null) {
                    activity.reminderNameEdit.setText(name);
                }
                if (confirmView != null) {
                    confirmView.setOnClickListener(new SaveReminderClickListener(this));
                }
            }
        }
    }

}
