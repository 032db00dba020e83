/*
 * Saves an edited reminder: removes stored ordinary reminders that match the row's old values,
 * stores one built from the shared picker and name field, then updates the row's values and text
 * and returns to the main view.
 */
package com.tortavia.cling.homepage;

import android.view.View;

import app.util.ClingSharedPreferenceUtil;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;

import java.util.Set;

class SaveReminderClickListener implements View.OnClickListener {
    final ReminderItemClickListener item;

    SaveReminderClickListener(ReminderItemClickListener item) {
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (item.activity.hourPicker != null) {
            ClingSharedPreferenceUtil _pref = ClingSharedPreferenceUtil.getInstance();
            Set<PERIPHERAL_USER_REMINDER_CONTEXT> list2 = _pref.getReminders2(false);
            for(PERIPHERAL_USER_REMINDER_CONTEXT reminderContext: list2){
                // A match needs the same hour, minute and name and must not be an o'clock alarm,
                // so an o'clock entry at the same time is kept.
                if(reminderContext.hour == item.hour && reminderContext.minute == item.minute && reminderContext.name.equals(item.name) && !reminderContext.isOclockAlarm){
                    _pref.removeReminder(reminderContext);
                }
            }

            PERIPHERAL_USER_REMINDER_CONTEXT _reminderContext = new PERIPHERAL_USER_REMINDER_CONTEXT();
            _reminderContext.hour = item.activity.hourPicker.getCurrentHour();
            _reminderContext.minute = item.activity.hourPicker.getCurrentMinute();
            _reminderContext.name = item.activity.reminderNameEdit.getText().toString();
            _reminderContext.isOclockAlarm = false;

            _pref.addReminder2(_reminderContext);
            // The listener's fields take the new values, so after an edit from 7:30 Walk to 8:0
            // Run a later edit presets and matches 8, 0 and Run.
            item.hour = _reminderContext.hour;
            item.minute = _reminderContext.minute;
            item.name = _reminderContext.name;
            // mainView is shown again before its row texts are set; both are the views held since
            // the row was made.
            item.activity.setContentView(item.activity.mainView);
            item.hourView.setText(_reminderContext.hour + ":" + _reminderContext.minute);
            item.nameView.setText(_reminderContext.name);
        }
    }
}
