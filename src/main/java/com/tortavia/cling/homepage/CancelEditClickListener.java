/*
 * Returns the reminder screen to its kept main view when the edit popup's cancel button is
 * pressed, storing nothing.
 */
package com.tortavia.cling.homepage;

import android.view.View;

class CancelEditClickListener implements View.OnClickListener {
    final ReminderItemClickListener item;

    CancelEditClickListener(ReminderItemClickListener item) {
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        item.activity.setContentView(item.activity.mainView);
    }
}
