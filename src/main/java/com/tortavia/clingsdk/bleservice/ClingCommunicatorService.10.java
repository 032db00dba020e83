package com.tortavia.clingsdk.bleservice;

import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_RRI_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_STREAM_RRI_PARAM;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_BODYNEW;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_BODY_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2;
import com.tortavia.clingsdk.model.MinuteData;
import app.gps.db.GpsDataDao;
import data.ActivityRecord;
import data.GpsProgressListener;
import db.DatabaseHelper;
import java.util.ArrayList;
import app.util.ClingSharedPreferenceUtil;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;

public final class ClingCommunicatorService extends ClingBleService {
    public interface DeviceEventListener {
        public void onDataSyncStarted();
        public void onMinuteDataReceived(MinuteData data);
        public void onStatusChanged();
        public void onSyncCompleted();
        public void onFirmwareUpgradeFinished();
        public void onDeviceInfoReceived(PERIPHERAL_DEVICE_INFO_CONTEXT info);
        public void onFirmwareUpgradeRejected();
        public void onDeviceNotFound();
        public void onConnectionResult(boolean isSuccess,boolean isDiscovered);
        public void onReconnectResult(boolean isDiscovered,boolean isSuccess);
        public void onFirmwareUpgradeProgress(int nProgress);
        public void onCaloriesUpdated(double calories);
        public void onSearchStopped();
        public void onConnectionStateUpdated();
        public void onDeviceReady();
    }
    private static final String TAG;
    private static String foundDeviceName;
    private static float trailCalories;

    private static DeviceEventListener deviceEventListener;

    private static Runnable delayedTask;
    private static int firmwareProgress;
    private static GpsProgressListener gpsProgressListener;
    
    private static ClingBleControl bleControl;
    private static ArrayList pendingList;

    private static ActivityRecord activityRecord;
    private static long lastSyncTime;

    private static Handler mainHandler;

    private static int pendingCount;
    private static PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 gogpsHeader;
    private static int entryCount;
    private static long lastEntrySecIndex; //sec index
    private static int lastSecIndex; //sec index
    private static float sessionDistance; // distance within one session of v2
    private static float trailRunDistance;
    static private long lastCheckTime;
    private static long trailStartTime;
    private static long trailEndTime;
    private static boolean isNewSession;
    private static int lastSwimLapIndex;
    private static long swimLapStartTime;
    private static double lastLatitude; //latitude
    private static double lastLongitude; //longitude
    private static int streamState;
    private static boolean streamActive;
    private static int connectRetryCount;

    final int writeBufferSize;
    private final int packetLength;
    private Runnable connectRunnable;
    private Thread workerThread;
    private long lastUpdateTime;

    private long lastActiveTime = 0;
    /**
     * Uses deviceAddress if it is set. Otherwise it looks up the address saved for the found
     * device name. With no address it marks a search as running and posts message 1013 instead of
     * reconnecting.
     */
    public void tryToConnectDevice(){

        if (deviceAddress != null) {
            LogUtil.log(TAG, "Connect device directly: " + deviceAddress);
            LogUtil.log(TAG, "startReconnectingThread 2");
        } else {
            if (foundDeviceName != null) {
                String key = DisplayUtils.getUserKeyPrefix() +" "+ foundDeviceName;
                deviceAddress = getSavedDeviceAddress(key);

                // The looked-up address is saved back only when it is longer than 12 characters.
                if((deviceAddress != null) && deviceAddress.length()>12) {
                    ClingSharedPreferenceUtil.getInstance().putString(key, deviceAddress);
                }
                LogUtil.log(TAG,"regdevid: "+key );
            }
            if (deviceAddress == null) {
                synchronized (isSearching) {
                    isSearching = true;
                }
                mainHandler.sendMessage(mainHandler.obtainMessage(1013));
                return;
            }
            LogUtil.log(TAG, "connect device from found list: " + foundDeviceName);
            LogUtil.log(TAG, "startReconnectingThread 3");
        }
        startReconnecting();
    }
    /**
     * In local mode the binding is removed only on this side.
     */
    public void unbindDevice(){
        if(!DisplayUtils.isLocalMode) {
            unbindFromServer();
        } else {
            handleDeregister();
        }
    }
    public void updateGoGPSUpBodyEntry(final PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 gogpsUpBody) {
        reconnectIfIdle();
        gogpsUpBody.check();
        // The first body of a session resets the per-session accumulators. lastEntrySecIndex and
        // the last position are not reset here.
        if (isNewSession) {
            isNewSession = false;
            sessionDistance = 0;
            trailStartTime = gogpsUpBody.timestamp;
            trailEndTime = 0;
            lastSecIndex = 0;    // secIndex begins from 0
        }
        entryCount++;

        // Only the first slot is compared. entryCount has already been incremented, so duplicates
        // are still counted.
        if (gogpsUpBody.gpsdata[0].secIndex == lastEntrySecIndex) {
            LogUtil.log(TAG, "updateGoGPSUpBodyEntry duplicated entry: " + gogpsUpBody.toString());
            return;
        }
        LogUtil.log(TAG, "updateGoGPSUpBodyEntry update: " + gogpsUpBody.toString());

        lastEntrySecIndex = gogpsUpBody.gpsdata[0].secIndex;

        for (int i = 0; i < 2; i++) {
            // A secIndex of 0xffff marks an empty slot. It is skipped without moving the position
            // or the distance.
            if (gogpsUpBody.gpsdata[i].secIndex != (int) 0xffff) {
                // Samples carry latitude and longitude as deltas on the previous point, in
                // millionths of a degree, so the position only stays right if every non-empty
                // sample is applied in order. For example, 31230000 plus a delta of 150 gives
                // 31230150, stored as 31.23015.
                double lat = lastLatitude + gogpsUpBody.gpsdata[i].latDelta;
                double lon = lastLongitude + gogpsUpBody.gpsdata[i].lonDelta;

                // The distance must be measured from the previous point before lastLatitude and
                // lastLongitude are overwritten below.
                float dis = DisplayUtils.calcDistance(lastLatitude / 1000000.0d, lastLongitude / 1000000.0d, lat / 1000000.0d, lon / 1000000.0d);
                LogUtil.log(TAG, "updateGoGPSUpBodyEntry: dis=" + dis);
                lastLatitude = lat;
                lastLongitude = lon;
                PERIPHERAL_GOGPS_UPSTREAMDATA pgu = new PERIPHERAL_GOGPS_UPSTREAMDATA();
                pgu.mSport_type=gogpsHeader.workoutType;
				// Defaults to the coordinate-based running total. For the device and sport
				// combinations below, the device's own cumulative distance replaces it.
				float distance_km = sessionDistance + dis;
                // some devices report the distance themselves for these sport types
                if((DisplayUtils.isTrailDevice() || DisplayUtils.isProTDevice()|| DisplayUtils.isProgramDevice())&& (pgu.mSport_type>=13 && pgu.mSport_type <=15))
                {
                    distance_km =gogpsUpBody.gpsdata[i].distance;
                }
                else if (DisplayUtils.isBikeDevice() && (pgu.mSport_type>=13 && pgu.mSport_type <=15)){
                    distance_km =gogpsUpBody.gpsdata[i].distance;
                }
                else if (DisplayUtils.isFitnessDevice()&&(pgu.mSport_type == 3))
                {
                    distance_km =gogpsUpBody.gpsdata[i].distance;
                }


                pgu.timestamp = gogpsUpBody.timestamp;
                pgu.secondindex = gogpsUpBody.gpsdata[i].secIndex;
                pgu.heartrate = (short) gogpsUpBody.gpsdata[i].heartrate;
                pgu.latitude = lastLatitude / 1000000.0d;
                pgu.longitude = lastLongitude / 1000000.0d;
                // Truncated to int here; sessionDistance keeps the fractional part.
                pgu.distance_km = (int) (distance_km);
                // Speed is distance per elapsed second since the previous sample, and 0 when
                // secIndex did not advance, so there is no division by zero. For example, dis 12
                // going from second 30 to 33 gives 4.
                pgu.speed = (pgu.secondindex - lastSecIndex) > 0 ? dis / (pgu.secondindex - lastSecIndex) : 0;
                if (((DisplayUtils.isTrailDevice() || DisplayUtils.isProTDevice()|| DisplayUtils.isProgramDevice()|| DisplayUtils.isBikeDevice())&& pgu.mSport_type == 13)
                        || (DisplayUtils.isFitnessDevice() && pgu.mSport_type == 3)) {
                    // When the device reports a cumulative distance, speed comes from the increase
                    // over sessionDistance, not from the coordinates.
                    pgu.speed  = (pgu.secondindex - lastSecIndex) > 0 ? (distance_km-sessionDistance) /(pgu.secondindex - lastSecIndex) : 0;
                }
                // Updated only after both speed formulas have read the previous index.
                lastSecIndex = pgu.secondindex;

                if(((DisplayUtils.isTrailDevice() || DisplayUtils.isProTDevice()||DisplayUtils.isProgramDevice())&& (pgu.mSport_type>=13 && pgu.mSport_type <=15))
                ) {
                    pgu.deltadis = distance_km-sessionDistance;
                    pgu.steps = gogpsUpBody.gpsdata[i].steps;
                }
                else if (DisplayUtils.isBikeDevice() && (pgu.mSport_type>=13 && pgu.mSport_type <=15))
                {
                    pgu.deltadis = distance_km-sessionDistance;
                    pgu.steps = gogpsUpBody.gpsdata[i].steps;
                }
                else if (DisplayUtils.isFitnessDevice() && (pgu.mSport_type==3)){
                    pgu.deltadis = distance_km-sessionDistance;
                    pgu.steps = gogpsUpBody.gpsdata[i].steps;
                }
                else
                    pgu.deltadis = dis;
                // Altitude is copied only outside sport types 13 to 15 on these devices. Otherwise
                // it keeps its default.
                if((DisplayUtils.isTrailDevice() || DisplayUtils.isProTDevice()|| DisplayUtils.isProgramDevice())&&(pgu.mSport_type<13 || pgu.mSport_type >15)){
                    pgu.altitude = gogpsUpBody.gpsdata[i].altitude;
                } else if (DisplayUtils.isBikeDevice()&&(pgu.mSport_type<13 || pgu.mSport_type >15))
                {
                    pgu.altitude=gogpsUpBody.gpsdata[i].altitude;
                }

                LogUtil.log(TAG, "updateGoGPSUpBodyEntry: pgu is " + pgu.toString());
                LogUtil.log(TAG, "updateGoGPSUpBodyEntry: pgu.distance_km=" + distance_km + ", pre: " + sessionDistance);
                // Receives sessionDistance as it was before this sample, so it has to run before
                // sessionDistance is advanced.
                saveGogpsUpstreamData(pgu, sessionDistance);

                sessionDistance = distance_km;
                trailRunDistance=distance_km;

                // Keeps the latest absolute second seen, timestamp plus secIndex, so samples that
                // arrive out of order never shorten the trail.
                if (trailEndTime < pgu.timestamp + pgu.secondindex)
                    trailEndTime = pgu.timestamp + pgu.secondindex;

            } else {
                LogUtil.log(TAG, "gogpsUpBody.gpsdata[i].secIndex == 0xffff");

            }
        }
    }
    /**
     * Coordinates are absolute here, not deltas, and distance always comes from them. Bodies are
     * ignored before any state changes unless the device is trail, ProT, program or bike and the
     * workout type is not 13.
     */
    public void updateGoGPSUpBodyEntryNewProtocol(final PERIPHERAL_GOGPS_UP_STREAM_BODYNEW gogpsUpBody) {
        int tmpSportType = gogpsHeader.workoutType;
        boolean isTrail = DisplayUtils.isTrailDevice() && (tmpSportType != 13);
        boolean isProT = DisplayUtils.isProTDevice() && (tmpSportType != 13);
        boolean isprogram = DisplayUtils.isProgramDevice() && (tmpSportType != 13);
        boolean isBike = DisplayUtils.isBikeDevice() && tmpSportType != 13;
        if (!isTrail && !isProT && !isBike && !isprogram)
        {
            return ;
        }

        reconnectIfIdle();
        gogpsUpBody.check();
        if (isNewSession) {
            isNewSession = false;
            sessionDistance = 0;
            trailStartTime = gogpsUpBody.timestamp;
            trailEndTime = 0;
            lastSecIndex = 0;    // secIndex begins from 0
        }
        entryCount++;

        if (gogpsUpBody.secIndex == lastEntrySecIndex) {
            LogUtil.log(TAG, "updateGoGPSUpBodyEntry duplicated entry: " + gogpsUpBody.toString());
            return;
        }
        LogUtil.log(TAG, "updateGoGPSUpBodyEntry update: " + gogpsUpBody.toString());

        lastEntrySecIndex = gogpsUpBody.secIndex;


        if (gogpsUpBody.secIndex != 0xffff) {
            double lat = gogpsUpBody.lat;
            double lon = gogpsUpBody.lon;

            float dis = DisplayUtils.calcDistance(lastLatitude / 1000000.0d, lastLongitude / 1000000.0d, lat / 1000000.0d, lon / 1000000.0d);
            LogUtil.log(TAG, "updateGoGPSUpBodyEntry: dis=" + dis);
            lastLatitude = lat;
            lastLongitude = lon;
            PERIPHERAL_GOGPS_UPSTREAMDATA pgu = new PERIPHERAL_GOGPS_UPSTREAMDATA();
            pgu.mSport_type=gogpsHeader.workoutType;
            float distance_km = sessionDistance + dis;

            pgu.timestamp = gogpsUpBody.timestamp;
            pgu.secondindex = gogpsUpBody.secIndex;
            pgu.heartrate = (short) gogpsUpBody.heartrate;
            pgu.latitude = lastLatitude / 1000000.0d;
            pgu.longitude = lastLongitude / 1000000.0d;
            pgu.distance_km = (int) (distance_km);
            pgu.speed = (pgu.secondindex - lastSecIndex) > 0 ? dis / (pgu.secondindex - lastSecIndex) : 0;
            lastSecIndex = pgu.secondindex;

            pgu.deltadis = dis;
            pgu.altitude = gogpsUpBody.altitude;
            pgu.accuracy=gogpsUpBody.accuracy;

            LogUtil.log(TAG, "updateGoGPSUpBodyEntry: pgu is " + pgu.toString());
            LogUtil.log(TAG, "updateGoGPSUpBodyEntry: pgu.distance_km=" + distance_km + ", pre: " + sessionDistance);
            saveGogpsUpstreamData(pgu, sessionDistance);

            sessionDistance = distance_km;
            trailRunDistance=distance_km;

            if (trailEndTime < pgu.timestamp + pgu.secondindex)
                trailEndTime = pgu.timestamp + pgu.secondindex;

        } else {
            LogUtil.log(TAG, "gogpsUpBody.gpsdata[i].secIndex == 0xffff");
        }
    }
    /**
     * Each swim lap is stored once. Its timestamp is chained from the session start plus the times
     * of the earlier laps.
     */
    public void updateGoGPSUpBodyEntrySwim(final PERIPHERAL_GOGPS_UP_STREAM_BODY_SWIM swimBody) {
        if (isNewSession) {
            isNewSession = false;
            sessionDistance = 0;
            trailStartTime = swimBody.timestamp;
            trailEndTime = 0;
            lastSwimLapIndex = 0;
            swimLapStartTime = swimBody.timestamp;
        }
        entryCount++;

        // Lap index 0 and a repeat of the last lap are dropped. lastSwimLapIndex starts at 0 for
        // each session.
        if (swimBody.swimlapindex == lastSwimLapIndex || swimBody.swimlapindex == 0) {
            LogUtil.log(TAG, "updateGoGPSUpBodyEntrySwim Filter same and 0" + swimBody.toString());
            return;
        }
        LogUtil.log(TAG, "updateGoGPSUpBodyEntrySwim update: " + swimBody.toString());

        PERIPHERAL_GOGPS_UPSTREAMDATA pgu = new PERIPHERAL_GOGPS_UPSTREAMDATA();
        pgu.heartrate = (short) swimBody.heartrate;
        pgu.swimtimeonelap = swimBody.swimtime;
        pgu.swimstrokeonelap = swimBody.swimstrokes;
        pgu.swimtype = swimBody.swimtype;
        pgu.swimavgstrokefreqonelap = swimBody.swimavgstrokefreq;
        pgu.swimmaxstrokefreqonelap = swimBody.swimmaxstrokefreq;
        pgu.swimswolfonelap = swimBody.swimswolf;
        pgu.swimavgpaceonelap = swimBody.swimavgpace;
        pgu.speed = 3600f / pgu.swimavgpaceonelap;
        pgu.swimlapindex = swimBody.swimlapindex;
        // Cumulative distance. For example, a lap distance of 25 at lap 4 gives 100.
        pgu.distance_km = gogpsHeader.lapdistance * pgu.swimlapindex;
        pgu.kcal = (int) (gogpsHeader.calories);
        lastSwimLapIndex = pgu.swimlapindex;
        // each lap starts where the previous one ended
        pgu.timestamp = swimLapStartTime;
        // For example, a start of 1000 with laps of 40 and 45 stamps the laps at 1000 and 1040,
        // and the next lap starts at 1085.
        swimLapStartTime += pgu.swimtimeonelap;

        LogUtil.log(TAG, "swim gpsdata is " + pgu.toString());
        saveUpstreamData(pgu, trailStartTime);
    }
    /**
     * Writes the summary only when at least one sample is stored for sportStartTime, which is also
     * used as the activity id.
     */
    public void updateGogpsTrailRecord(long sportStartTime) {

        LogUtil.log(TAG, "mlGOGPSTrailStartTime: %d, mlGOGPSTrailEndTime: %d, mfGOGPSTrailRunDis: %.1f,mfGOGPSTrailCal: %.1f"
                , trailStartTime, trailEndTime, trailRunDistance, trailCalories);
        GpsDataDao gpsDataDao = GpsDataDao.getInstance();
        SQLiteDatabase sqLiteDatabase = DatabaseHelper.getInstance().getReadableDatabase();

        PERIPHERAL_GOGPS_UPSTREAMDATA lastUpstreamData = gpsDataDao.queryLatestUpstreamData(sqLiteDatabase, sportStartTime);

        if (lastUpstreamData != null) {
            float distance = 0;
            long activityId = sportStartTime;
            long duration;
            float calories;

            // Workout type 13, or 3 on fitness devices or 1 on others, reads the trail table up to
            // the last sample time. Any other type sums the stored GPS distances.
            if (DisplayUtils.isTrailDevice() || DisplayUtils.isProTDevice()|| DisplayUtils.isProgramDevice()) {
                if (gogpsHeader.workoutType == 13) {
                    //fetch from trail db
                    distance = DatabaseHelper.getInstance().queryTrailDistance(activityId, (lastUpstreamData.timestamp / 1000));
                } else {
                    //fetch from gogps db
                    distance = gpsDataDao.queryTotalDistance(sqLiteDatabase, activityId);
                }
            } else if (DisplayUtils.isBikeDevice()) {
                if (gogpsHeader.workoutType == 13) {
                    //fetch from trail db
                    distance = DatabaseHelper.getInstance().queryTrailDistance(activityId, (lastUpstreamData.timestamp / 1000));
                } else {
                    //fetch from gogps db
                    distance = gpsDataDao.queryTotalDistance(sqLiteDatabase, activityId);
                }
            } else if (DisplayUtils.isFitnessDevice()) {
                if (gogpsHeader.workoutType == 3) {
                    //fetch from trail db
                    distance = DatabaseHelper.getInstance().queryTrailDistance(activityId, (lastUpstreamData.timestamp / 1000));
                } else {
                    //fetch from gogps db
                    distance = gpsDataDao.queryTotalDistance(sqLiteDatabase, activityId);
                }
            } else {
                if (gogpsHeader.workoutType == 1) {
                    //fetch from trail db
                    distance = DatabaseHelper.getInstance().queryTrailDistance(activityId, (lastUpstreamData.timestamp / 1000));
                } else {
                    //fetch from gogps db
                    distance = gpsDataDao.queryTotalDistance(sqLiteDatabase, activityId);
                }
            }

            // Listed device types take calories from the stream header. Other devices use
            // trailCalories.
            if ((DisplayUtils.isTrailDevice() || DisplayUtils.isProTDevice()|| DisplayUtils.isProgramDevice()|| DisplayUtils.isBikeDevice()|| DisplayUtils.isFitnessDevice())) {
                // Sample timestamps are in milliseconds and activityId is in seconds. For example,
                // 1000060000 ms against 1000000 gives 60.
                duration = (lastUpstreamData.timestamp / 1000) - activityId;
                calories = (float) gogpsHeader.calories;
            } else {
                duration = (lastUpstreamData.timestamp / 1000) - activityId;
                calories = trailCalories;
            }
            updateGogpsTrailRecord2(activityId, duration, distance, calories);
        }
    }
    public void updateLanguageType(final int langCode) {
        if (DisplayUtils.supportsLanguageSetting()) {
            if (bleControl != null) {
                // Code 0 is logged as en, 1 as zh_cn, and anything else as zh_tw.
                LogUtil.log(TAG, "updateLanguageType: %s", langCode == 0 ? "en" : (langCode == 1 ? "zh_cn" : "zh_tw"));
                bleControl.cwsSetLanguageType(langCode);
                // The stored setting changes only after the command is sent, and never when
                // language setting is unsupported or no control exists.
                DeviceState.getInstance().getDeviceSettings().languageConfig.languageType = langCode;
            }
        }
    }



    /**
     * Returns 1 without touching upgrade state when no device is connected.
     */
    public int updatePeripheralFirmware(byte[] newFW,int nFWVersion) {
        return  bleControl != null && isBleConnected() ?
                updatePeripheralFirmwareNow(newFW,nFWVersion):1;
    }

    // Returns 1 when no device is connected, otherwise the result of the firmware update.
    public int updatePeripheralFirmwareNow(byte[] newFW,int nFWVersion) {
        int result = 1;
        if (bleControl != null && isBleConnected()) {
            LogUtil.log(TAG, "start firmware upgrade");
            if (DisplayUtils.isWatchDevice() || DisplayUtils.isTrailDevice()|| DisplayUtils.isProTDevice()||DisplayUtils.isBikeDevice()||DisplayUtils.isProgramDevice())
            {
                prepareFirmwareUpgrade();
            }
            // Upgrade state and progress are reset before the transfer starts.
            upgradeState = 0;
            isUpgrading = true;
            firmwareProgress = 0;

            result = bleControl.cwsUpdatePeripheralFirmware(newFW,nFWVersion);
            LogUtil.log(TAG, "updatePeripheralFirmware result is: " + result);
            // Any nonzero result requests a low-power connection. A result of 3 is reported as a
            // rejection, and any other failure as progress 1.
            if (result != 0) {
                LogUtil.log(TAG, "updatePeripheralFirmwareNow postConnectionRequest low power.");
                postConnectionRequest(1L);
                if (3 == result) {
                    if (deviceEventListener != null)
                        deviceEventListener.onFirmwareUpgradeRejected();
                } else {
                    if (deviceEventListener != null)
                        deviceEventListener.onFirmwareUpgradeProgress(1);
                }
            }
        }
        return result;
    }




    /**
     * Dropped without notice when message push is unsupported or no control exists.
     */
    public void updateSmsInfo(String number,String content){
        if(DisplayUtils.supportsMessagePush()){
            if (bleControl != null) {
                bleControl.cwsUpdateSmsInfo(number,content);
            }
       }
    }
    /**
     * Dropped without notice when message push is unsupported or no control exists.
     */
    public void updatePhoneCallerInfo(String displayName,String number){
        if(DisplayUtils.supportsMessagePush())
        {
            if (bleControl != null) {
                bleControl.cwsUpdatePhoneCallerInfo(displayName,number);
            }
        }
    }
    private class PendingCommand {
        ActivityRecord activityRecord;
        int length;
        String fileName;
        byte[] payload;
        String address;
        int offset;
    }
    /**
     * Lets bound clients reach this service instance directly.
     */
    public class LocalBinder extends Binder {
        public ClingCommunicatorService getService() {
            return ClingCommunicatorService.this;
        }
    }
    public interface AccDataListener {
        public void onAccData(PERIPHERAL_GOGPS_ACC_DATA_SINGLE_ENTRY accData);
    }
    public interface StreamRriListener {
        public void onStreamRriData(PERIPHERAL_GOGPS_STREAM_RRI_DATA rriData);
        public void onHistoryRriData(PERIPHERAL_GOGPS_STREAM_RRI_DATA rriData);
        public void onStreamRriDataV2(PERIPHERAL_GOGPS_STREAM_RRI_DATA_V2 rriData_v2);
        public void onStreamRriParam(PERIPHERAL_GOGPS_STREAM_RRI_PARAM rriData);
    }

    public interface RriDataListener {
        public void onRriData(PERIPHERAL_GOGPS_RRI_DATA rriData);
    }
    public interface LocationFormatter {
        public String format(double lat, double lon);
    }
}
