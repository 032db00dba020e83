/*
 * Keeps the notification listener component alive. On creation it scans the running services for
 * the listener in this app's process. If the listener is not found there, it disables and then
 * re-enables the listener component through PackageManager. The check runs only in onCreate, so it
 * runs once each time the system creates this service.
 */
package com.tortavia.cling.notification;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Process;

import java.util.List;

/**
 * Simple service to restart the notification listener service if it has
 * stopped.
 *
 */
public class NotificationCollectorMonitorService extends Service {

    /**
     * Binding is not offered; clients can only start this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Not used
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and the listener check again.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        restartListenerIfStopped();
    }

    private void restartListenerIfStopped() {
        ComponentName componentName =
                new ComponentName(this, ClingNotificationListenerService.class);
        ActivityManager manager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices =
                manager.getRunningServices(Integer.MAX_VALUE);
        // A null list counts as unknown state, and the component is left as it is.
        if (runningServices == null) {
            return;
        }
        boolean isServiceStopped = true;
        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (service.service.equals(componentName)) {
                // A matching component counts as running only when it lives in this process's pid.
                if (service.pid == Process.myPid()) {
                    isServiceStopped = false;
                }
            }
        }
        if (!isServiceStopped) {
            return;
        }
        toggleListenerComponent();
    }

    private void toggleListenerComponent() {
        // Disable and re-enable the listener component
        ComponentName componentName =
                new ComponentName(this, ClingNotificationListenerService.class);
        PackageManager pm = getPackageManager();
        // The component is disabled first and then enabled; DONT_KILL_APP keeps the app process
        // alive across both changes.
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
}
