/*
 * Base class for services that use the communicator and network services. Each bind method first
 * reuses an instance already held by the DeviceState singleton and calls the matching connected
 * hook at once. Otherwise it binds through Android, and the hook runs later from the
 * ServiceConnection callback. Subclasses override the four empty hooks, and the bound flags record
 * whether bindService was really called so the unbind methods know what to undo.
 */
package com.tortavia.clingsdk.util;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.util.DeviceState;
import app.util.LogUtil;

import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.network.ClingNetWorkService;

public class ClingBaseService extends Service {
    private String tag = "ClingBaseService";

    protected ClingNetWorkService networkService = null;
    protected ClingCommunicatorService communicatorService = null;
    private boolean communicatorBound = false;
    private boolean networkBound = false;

    /**
     * Blocks the calling thread for val milliseconds; if interrupted it prints the stack trace and
     * returns early.
     */
    protected void pause(long val) {
        try {
            Thread.sleep(val);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding unless a subclass overrides this.
        return null;
    }

    protected void bindCommunicatorService() {
        LogUtil.enableTag(tag);

        if(DeviceState.getInstance().communicatorService!= null)
        {
            LogUtil.logInfo(tag, "bindClingCommService ClingData.getInstance().mBleCommService != null");
            communicatorService = DeviceState.getInstance().communicatorService;
            onCommunicatorConnected();
        }
        else{
            LogUtil.logInfo(tag, "bindClingCommService ClingData.getInstance().mBleCommService == null");
            Intent intent = new Intent(this, ClingCommunicatorService.class);
            // Without BIND_AUTO_CREATE the connection callback arrives only once the communicator
            // service has been created by other means.
            bindService(intent, communicatorConnection, Context.BIND_NOT_FOREGROUND);
            // Set as soon as the request is made, before any callback has delivered the service.
            communicatorBound = true;
        }
    }

    protected void bindNetworkService() {

        if(DeviceState.getInstance().networkService != null)
        {
            networkService = DeviceState.getInstance().networkService;
            onNetworkConnected();
        }else{
            Intent intent = new Intent(this, ClingNetWorkService.class);
            bindService(intent, networkConnection, Context.BIND_AUTO_CREATE);
            networkBound = true;
        }
    }

    // Code to manage Service lifecycle.
    protected final ServiceConnection communicatorConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LogUtil.logInfo(tag, "onServiceConnected() mBleServiceConnection entered.");
            // The cast requires the communicator service's onBind to return its LocalBinder.
            communicatorService =  ((ClingCommunicatorService.LocalBinder) service).getService();
            onCommunicatorConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtil.logInfo(tag, "onServiceDisconnected().");
            communicatorService = null;
            onCommunicatorDisconnected();
        }
    };

    protected final ServiceConnection networkConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LogUtil.logInfo(tag, "onServiceConnected() network entered.");
            networkService = ((ClingNetWorkService.ClingBinder) service).getService();
            // When Init returns false the connected hook is skipped, though networkService stays
            // set and the binding remains.
            if (!networkService.Init()) {
                LogUtil.logError(tag, "Unable to initialize mClingNetWorkService");
                return;
            }

            onNetworkConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            networkService = null;
            onNetworkDisconnected();
        }
    };

    protected void onCommunicatorConnected() {
    }

    protected void onCommunicatorDisconnected() {
    }

    protected void onNetworkConnected() {
    }

    protected void onNetworkDisconnected() {
    }

    /**
     * Unbinds only when bindService was called and a service has been delivered; an instance
     * reused from DeviceState is not unbound, and only the disconnected hook runs.
     */
    protected void unbindCommunicatorService() {
        if (communicatorBound) {
            if (communicatorService != null) {
                unbindService(communicatorConnection);
                communicatorBound = false;
            }
        } else
            onCommunicatorDisconnected();
    }

    /**
     * Follows the same rules as unbindCommunicatorService, using the network flag and connection.
     */
    protected void unbindNetworkService() {
        if (networkBound) {
            if (networkService != null) {
                unbindService(networkConnection);
                networkBound = false;
            }
        } else
            onNetworkDisconnected();
    }
}
