/*
 * Cancel handler for the unbind message box; it dismisses the dialog it was built with and does
 * nothing else.
 */
package com.tortavia.cling.menu.setting;

import android.app.AlertDialog;
import android.view.View;

class DismissDialogListener implements View.OnClickListener {
    final DeviceInfoTeraActivity owner;
    final AlertDialog dialog;

    DismissDialogListener(DeviceInfoTeraActivity owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
