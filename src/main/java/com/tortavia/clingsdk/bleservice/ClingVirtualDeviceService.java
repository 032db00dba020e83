/*
 * Builds a synthetic 24-hour record of per-minute activity and broadcasts it.
 * generateVirtualActivityDay, reached through Start, fills totalMinuteList with 1440 MinuteData
 * entries from createMinuteData, following a fixed schedule of activity codes. It then sends the
 * list in an ACTION_DAILY_DATA_READY broadcast under the TOTAL_MIN_DATA extra. The list is shared
 * state that is cleared on each new run and when the last client unbinds.
 */
package com.tortavia.clingsdk.bleservice;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.util.LogUtil;

import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.util.ClingBaseService;

import java.util.ArrayList;
import java.util.Random;

// Service that generates a simulated day of minute data for a virtual device.

public class ClingVirtualDeviceService extends ClingBaseService {

    public static final String ACTION_DAILY_DATA_READY = "com.tortavia.cling.bleservice.ClingVirtualDeviceService.ACTION_DAILY_DATA_READY";

    public static final String TOTAL_MIN_DATA = "com.tortavia.cling.bleservice.ClingVirtualDeviceService.TOTAL_MIN_DATA";

    private final String TAG = ClingVirtualDeviceService.class.getSimpleName();
    //List to store generated minute data.
    ArrayList totalMinuteList = new ArrayList();

    public int nSimulationSpeed = 0;

    private final IBinder binder = new LocalBinder();


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        totalMinuteList.clear();
        return super.onUnbind(intent);
    }

    /**
     * Starts from idle, not-worn values and overwrites them per activity code; codes 0 to 3 also
     * set isWear to 1, while any other code returns early with isWear 0.
     */
    MinuteData createMinuteData(long nStartSeconds, int nActivityType) {

        MinuteData newMinuteData = new MinuteData();

        newMinuteData.minuteTimestamp = nStartSeconds ;
        newMinuteData.count = 0;
        newMinuteData.distance = 0;
        newMinuteData.heartRate = 0;
        newMinuteData.isWear = 0;
        newMinuteData.runSteps = 0;
        newMinuteData.skinTouch = 0;
        newMinuteData.skinTemperature = 0.0;
        newMinuteData.sleepSeconds = 0;
        newMinuteData.sleepState = 1;
        newMinuteData.walkSteps = 0;

        switch (nActivityType) {
            case 0: { // Walking
                newMinuteData.walkSteps = 120;
                // 120 steps at 0.75 per step gives 90; running's 210 gives 157.5, truncated to
                // 157.
                newMinuteData.distance = (int) (newMinuteData.walkSteps * 0.75);
                newMinuteData.count = 7;
                Random generator = new Random();
                // nextInt() can be negative, so the remainder spans -19 to 19 and heart rate falls
                // between 61 and 99. The same applies to 110 +/- 44 for running and to 65 +/- 12
                // for the other two codes.
                newMinuteData.heartRate = 80 + generator.nextInt() % 20;
                newMinuteData.skinTemperature = 32.0;
            }
            break;
            case 1: { // Running
                newMinuteData.runSteps = 210;
                newMinuteData.distance = (int) (newMinuteData.runSteps * 0.75);
                newMinuteData.count = 12;
                Random generator = new Random();
                newMinuteData.heartRate = 110 + generator.nextInt() % 45;
                newMinuteData.skinTemperature = 32.0;
            }
            break;
            case 2: { // Active
                newMinuteData.count = 1;
                Random generator = new Random();
                newMinuteData.heartRate = 65 + generator.nextInt() % 13;
                newMinuteData.skinTemperature = 31.0;
            }
            break;
            case 3: { // Sleep
                newMinuteData.sleepSeconds = 60;
                newMinuteData.sleepState = 3;
                newMinuteData.count = 1;
                Random generator = new Random();
                newMinuteData.heartRate = 65 + generator.nextInt() % 13;
                newMinuteData.skinTemperature = 31.0;
            }
            break;
            default: { // Idle: left as not worn
                return newMinuteData;
            }
        }
        newMinuteData.isWear = 1;
        return newMinuteData;
    }

    public boolean Init() {

        return true;
    }

    public void Start() {
        generateVirtualActivityDay();
    }

    public void generateVirtualActivityDay() {
        LogUtil.logInfo(TAG, "generateVirtualActivityDay() Entered." );
        totalMinuteList.clear();

        // One day before now in epoch seconds, rounded down to a whole minute: a current time of
        // 86500 seconds gives 100, kept as 60.
        long nDateOffset = (System.currentTimeMillis() / 1000L - 24 * 3600) / 60L * 60L;

        for (int i = 0; i < 24*60; i++) {
            int nActivityType = 0;
            // Later checks override earlier ones, giving minutes 0-34 walking, 35-99 active,
            // 100-114 running, 115-294 active, 295-789 sleep, 790-819 active, 820-839 walking,
            // 840-1019 active, 1020-1059 walking, 1060-1179 active, 1180-1189 walking and
            // 1190-1439 active.
            if (i >= 35) nActivityType = 2;
            if (i >= 100) {
                if (i < 115) nActivityType = 1;
                if (i >= 295) {
                    if (i < 790) nActivityType = 3;
                    if (i >= 820) nActivityType = 0;
                    if (i >= 840) nActivityType = 2;
                    if (i >= 1020) nActivityType = 0;
                    if (i >= 1060) nActivityType = 2;
                    if (i >= 1180) nActivityType = 0;
                    if (i >= 1190) nActivityType = 2;
                }
            }

            MinuteData minuteDataItem = createMinuteData(nDateOffset + 60 * i, nActivityType);
            totalMinuteList.add(minuteDataItem);
        }
        Intent intent = new Intent(ACTION_DAILY_DATA_READY);
        intent.putParcelableArrayListExtra(TOTAL_MIN_DATA, totalMinuteList);
        sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {

    }


}
