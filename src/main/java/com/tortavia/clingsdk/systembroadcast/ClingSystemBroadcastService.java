/*
 * Listens for phone-state system broadcasts while the service runs and turns call transitions,
 * plus SMS PDUs when such an intent arrives, into CallNotice objects. Each notice is stored as the
 * current session in the DeviceState singleton and rebroadcast under one of the action strings
 * declared here. The receiver is registered in onCreate and unregistered in onDestroy. The
 * callPending and incomingNumber fields carry state between broadcasts: a ringing broadcast sets
 * them, and a later idle or offhook broadcast decides whether the call was missed or answered.
 */
package com.tortavia.clingsdk.systembroadcast;

import broadcast.MessageBroadcaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import app.audio.RingerMode;
import app.model2.CallNotice;
import app.util.DeviceState;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util.VersionUtil;

import com.tortavia.clingsdk.util.ClingBaseService;

public final class ClingSystemBroadcastService extends ClingBaseService {

    /**
     * Compared against each received intent's action to pick the SMS or the phone-state branch.
     */
    private String smsReceivedAction = "android.provider.Telephony.SMS_RECEIVED";
    private String phoneStateAction = "android.intent.action.PHONE_STATE";
    /**
     * True from a ringing broadcast that carried a number until the next idle or offhook
     * broadcast; incomingNumber then holds the resolved sender name, not the raw number.
     */
    private boolean callPending = false;
    private String incomingNumber=null;
    private static String LOG_TAG = "ClingSystemBroadcastService";

    /**
     * Action names that receivers of MessageBroadcaster listen for; within this class only the
     * SMS, incoming-call, offhook and missed-call names are broadcast.
     */
    public static String ACTION_CLING_SN_MSG_FITNESS_HEALTH=
            "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_FITNESS_HEALTH";
    public static String ACTION_CLING_SN_MSG_NEWS=
            "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_NEWS";
    public static String ACTION_CLING_SN_MSG_CALENDAR=
            "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_CALENDAR";
    public static String ACTION_CLING_SN_MSG_BUSSNESS_FINANCE=
            "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_BUSSNESS_FINANCE";
    public static String ACTION_CLING_SN_MSG_INCOMING_CALL=
            "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL";
    public static String ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK=
            "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK";
    public static String ACTION_CLING_SN_MSG_MISSED_CALL=
            "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_MISSED_CALL";
    public static String ACTION_CLING_SN_MSG_VOICE_MAIL=
            "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_VOICE_MAIL";
    public static String ACTION_CLING_SN_MSG_EMAIL=
            "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_EMAIL";
    public static String ACTION_CLING_SN_MSG_ENTERTAINMENT=
            "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_ENTERTAINMENT";
    public static String ACTION_CLING_SN_MSG_SMS=
            "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS";
    public static String ACTION_CLING_SN_MSG_LOCATION=
            "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_LOCATION";

    /**
     * Sends a notice built like the SMS branch's, with a fixed sender and text, so receivers can
     * be exercised without a real message; it also replaces the current session.
     */
    public static void testSmsNotification() {
        CallNotice callNotice = new CallNotice();
        callNotice.type = 4;
        callNotice.title = resolveSender("15550100000");
        callNotice.text = "SOS";
        DeviceState.getInstance().setCurrentSession(callNotice);

        LogUtil.logInfo(LOG_TAG, "SNS Test: from(%s): %s", callNotice.title, callNotice.text);
        MessageBroadcaster.broadcast(ACTION_CLING_SN_MSG_SMS, callNotice);
    }

    /**
     * Same as the no-argument version, but uses the caller's text as the message body.
     */
    public static void testSmsNotification(String message) {
        CallNotice callNotice = new CallNotice();
        callNotice.type = 4;
        callNotice.title = resolveSender("15550100000");
        callNotice.text = message;
        DeviceState.getInstance().setCurrentSession(callNotice);

        LogUtil.logInfo(LOG_TAG, "SNS Test: from(%s): %s", callNotice.title, callNotice.text);
        MessageBroadcaster.broadcast(ACTION_CLING_SN_MSG_SMS, callNotice);
    }

    /**
     * Prefers the contact name and falls back to the raw number when the lookup gives null or
     * empty text, so a number with no contact returns itself; a null number yields "unknown".
     */
    private static String resolveSender(String fromNumber) {
        String from;

        if (fromNumber != null) {
            from = DisplayUtils.resolveContactName(fromNumber);

            if (from == null || from.length() <= 0) {
                from = fromNumber;
            }
        } else
            from = "unknown";

        return from;
    }

    /**
     * Runs on the main thread for every registered broadcast and reads and writes callPending and
     * incomingNumber, so call handling depends on the order the broadcasts arrive in.
     */
    protected final BroadcastReceiver systemReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
             if (intent == null)
                 return;

            String action = intent.getAction();
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            if (state != null)
                LogUtil.logInfo(LOG_TAG, "got state: " + state);

            LogUtil.logInfo(LOG_TAG, "got system broadcast: " + action);

             if (action.equals(smsReceivedAction)) {
                 // A multipart message arrives as several PDUs; their bodies are joined in order,
                 // so parts "Hel" and "lo" give "Hello", and the sender comes from the first part
                 // because the title is set only while empty.
                 Object[] pdus = (Object[]) intent.getExtras().get("pdus");
                 if (pdus == null)
                     return;

                 CallNotice callNotice = new CallNotice();
                 callNotice.type = 4;
                 // Starting from an empty string keeps the first concatenation from producing a
                 // "null" prefix.
                 callNotice.text = "";

                 for (Object pdu : pdus) {
                     SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);

                     if (TextUtils.isEmpty(callNotice.title))
                         callNotice.title = resolveSender(message.getOriginatingAddress());

                     callNotice.text = callNotice.text + message.getMessageBody();
                 }

                 LogUtil.logInfo(LOG_TAG, "SNS: from(%s): %s", callNotice.title, callNotice.text);

                 DeviceState.getInstance().setCurrentSession(callNotice);
                 MessageBroadcaster.broadcast(ACTION_CLING_SN_MSG_SMS, callNotice);
             } else if (action.equals(phoneStateAction)) {
                 // The branch is chosen from the telephony manager's current call state; the
                 // EXTRA_STATE value read above is only logged.
                 TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                 CallNotice telephone = new CallNotice();

                 switch (manager.getCallState()) {
                     case TelephonyManager.CALL_STATE_IDLE :
                         LogUtil.logInfo(LOG_TAG, "got phone idle");
                         // Idle after a ringing that was never answered is reported as a missed
                         // call, with the title copied from the resolved name and the ringer mode
                         // restored. Idle with no pending call rebroadcasts the current session
                         // under the offhook action.
                         if (callPending) {
                             if (incomingNumber != null) {
                                 telephone.type = 2;
                                 telephone.text = CallNotice.MISSED_CALL;
                                 telephone.title = new String(incomingNumber); // save a copy

                                 DeviceState.getInstance().setCurrentSession(telephone);
                                 MessageBroadcaster.broadcast(ACTION_CLING_SN_MSG_MISSED_CALL, telephone);

                                 RingerMode.restoreRingerMode(getApplicationContext());
                             }

                             callPending = false;
                         } else {
                             MessageBroadcaster.broadcast(ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK, DeviceState.getInstance().getCurrentSession());
                         }

                         // Cleared on every idle so the next call starts without a stale sender.
                         incomingNumber = null;

                         break;
                     case TelephonyManager.CALL_STATE_RINGING :
                         LogUtil.logInfo(LOG_TAG, "got phone ringing");

                         DisplayUtils.setDeviceMode(3);

                         String strIncomingNum = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                         Log.d(LOG_TAG, "onReceive: strIncomingNum"+strIncomingNum);
                         // A ringing broadcast with a missing or empty number sets no pending
                         // state and sends nothing, so the idle that follows is not reported as
                         // missed. The notice is stored as the session before its title is set;
                         // the same object gets the title afterwards.
                         if (strIncomingNum != null && strIncomingNum.length() > 0) {
                             incomingNumber = strIncomingNum;
                             telephone.type = 1;
                             telephone.text = CallNotice.INCOMING_CALL;

                             DeviceState.getInstance().setCurrentSession(telephone);

                             callPending = true;

                             // incomingNumber is overwritten with the display name, which the
                             // missed-call notice later uses as its title.
                             incomingNumber = resolveSender(incomingNumber);
                             telephone.title = incomingNumber;

                             MessageBroadcaster.broadcast(ACTION_CLING_SN_MSG_INCOMING_CALL, telephone);
                         }

                         break;

                     case TelephonyManager.CALL_STATE_OFFHOOK :
                         LogUtil.logInfo(LOG_TAG, "got phone offhook");

                         // Answering clears the pending flag so the following idle is not reported
                         // as missed; the offhook broadcast carries the current session, which is
                         // the incoming-call notice when a numbered ringing came first.
                         if (callPending) {
                             callPending = false;
                             RingerMode.restoreRingerMode(getApplicationContext());
                         }

                         MessageBroadcaster.broadcast(ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK, DeviceState.getInstance().getCurrentSession());
                         break;

                     default:
                         LogUtil.logInfo(LOG_TAG, "got unknown phone state: " + manager.getCallState());
                 }
             }
        }

    };

    /**
     * Where receiver flags are supported the receiver is registered as not exported; older
     * platforms use the plain overload.
     */
    void registerSystemReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(phoneStateAction);

        if (VersionUtil.supportsReceiverFlags())
            registerReceiver(systemReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(systemReceiver, filter);
    }

    /**
     * Must pair with registerSystemReceiver, because unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    void unregisterSystemReceiver() {
        unregisterReceiver(systemReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // LocalBinder declares no methods, so a bound client gets only the connection.
        return binder;
    }

    private final IBinder binder   = new LocalBinder();

    public class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtil.enableTag(LOG_TAG);
        LogUtil.logInfo(LOG_TAG, "ClingSystemBroadcastService onCreate");

        // Registering here and unregistering in onDestroy ties the receiver's lifetime to this
        // service instance.
        registerSystemReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.logInfo(LOG_TAG, "ClingSystemBroadcastService onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        unregisterSystemReceiver();

        LogUtil.logInfo(LOG_TAG, "ClingSystemBroadcastService onDestroy");
        super.onDestroy();
    }
}
