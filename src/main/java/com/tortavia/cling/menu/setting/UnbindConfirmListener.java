/*
 * Confirm handler for the unbind message box. It closes the dialog and clears today's stored
 * health info. When the owner has a communicator, it also requests the unbind, shows the owner's
 * progress and drops the cached update info.
 */
package com.tortavia.cling.menu.setting;

import android.app.AlertDialog;
import android.view.View;

import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.LogUtil;

class UnbindConfirmListener implements View.OnClickListener {
    final DeviceInfoTeraActivity owner;
    final AlertDialog dialog;

    UnbindConfirmListener(DeviceInfoTeraActivity owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // This runs before the communicator check, so the health info is cleared even when no
        // unbind is sent.
        ClingSharedPreferenceUtil.getInstance().removeTodayHealthInfo();
        if (owner.communicator != null) {
            owner.communicator.unbindDevice();
            owner.showDefaultProgress();
            DeviceState.getInstance().updateInfo = null;
        } else {
            LogUtil.logInfo(owner.logTag, "cling communicator is not existing now");
        }
    }
}
