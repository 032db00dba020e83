/*
 * Listens for posted status bar notifications, turns them into CallNotice objects and sends them
 * out through MessageBroadcaster. An ongoing notification from a package whose name contains
 * "incallui" becomes a type 1 incoming-call notice on the incoming-call action. This happens only
 * where call notifications are supported, and only with category "call" where categories exist.
 * Other notifications that are not ongoing become type 4 notices. Their title and text come from
 * the extras or from split ticker text. Each is stored as the current session in DeviceState
 * before it is sent on the message action.
 */
package com.tortavia.cling.notification;

import android.app.Notification;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import app.util.DisplayUtils;
import app.util.DeviceState;
import app.util.LogUtil;
import app.util.VersionUtil;

import com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService;

import app.model2.CallNotice;

import broadcast.MessageBroadcaster;

public class ClingNotificationListenerService extends NotificationListenerService {
    private static String logTag = "ClingNotificationListenerService";

    /**
     * A null name becomes "unknown". Otherwise the name is passed through
     * DisplayUtils.resolveName, and the original is kept when the result is null or empty: if
     * resolveName returns "", the input string is returned unchanged.
     */
    private static String sanitizeName(String name) {
        if (name != null) {
            String newname = DisplayUtils.resolveName(name);
            if (newname != null && newname.length() > 0) {
                name = newname;
            }
        } else {
            name = "unknown";
        }
        return name;
    }
    @Override
    public void onCreate(){
        super.onCreate();
        LogUtil.enableTag(logTag);
        LogUtil.logInfo(logTag, "ClingNotificationListenerService onCreate.");
    }
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        LogUtil.logInfo(logTag, "ClingNotificationListenerService onListenerConnected.");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        LogUtil.logInfo(logTag, "ClingNotificationListenerService onNotificationPosted.");
        if (sbn != null) {
            String packagename = sbn.getPackageName();
            LogUtil.logInfo(logTag, "got notification from sbn: " + sbn.toString());
            CallNotice sms = null;
            //incoming call..
            if (VersionUtil.supportsCallNotification()) {
                //check if it is a call notification...
                if (sbn.getNotification() != null) {
                    // Bit test on the flags: the notification must be ongoing and come from a
                    // package whose name contains "incallui".
                    if (((sbn.getNotification().flags & Notification.FLAG_ONGOING_EVENT) > 0)
                            && sbn.getPackageName().contains("incallui")) {
                        if (VersionUtil.supportsNotificationCategory()) {
                            // Where categories are supported, an ongoing "incallui" notification
                            // that is not in the "call" category ends handling entirely, so it
                            // also skips the general message path below.
                            if (!"call".equals(sbn.getNotification().category)) {
                                LogUtil.logInfo(logTag, "Not a incoming call");
                                return;
                            }
                        }
                        LogUtil.logInfo(logTag, "get Notification.CATEGORY_CALL");
                        Notification notification = sbn.getNotification();
                        sms = new CallNotice();
                        // Type 1 marks a call notice; the general path below uses type 4.
                        sms.type = 1;
                        if (notification.extras != null) {
                            try{
                                CharSequence titleSeq = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
                                String title = titleSeq != null ? titleSeq.toString() : null;
                                CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
                                String body = null;
                                if (text != null)
                                    body = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                                if (title != null) {
                                    LogUtil.logInfo(logTag, "got notification: title(%s)",
                                            title);
                                    // Only the title is resolved through sanitizeName; the text is
                                    // always the INCOMING_CALL constant, whatever the
                                    // notification's own text says.
                                    sms.title = sanitizeName(title);
                                }
                                sms.text = CallNotice.INCOMING_CALL;
                            } catch (Exception e){
                                // An exception while reading extras is printed and handling goes
                                // on with whatever fields were already set.
                                e.printStackTrace();
                            }
                        }
                        String txt = sms.text;
                        // With null extras nothing above sets title or text, so the call broadcast
                        // depends on these fields having been filled in.
                        if (txt != null || sms.title != null) {
                            LogUtil.logInfo(logTag, "INCOMING_CALL: from(%s): %s", sms.title, txt);
                            MessageBroadcaster.send(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL, sms);
                        }
                    }
                }
            }
            //skip ongoing notifications, except those from LINE
            if ((sbn.getNotification().flags & Notification.FLAG_ONGOING_EVENT) > 0
                    && !packagename.contains("jp.naver.line.android")) {
                // Ongoing notifications stop here unless their package matches the one exempt
                // name, so a call notice sent above is not also sent as a message.
                return;
            }
            Notification notification = sbn.getNotification();
            if (notification != null) {
                // A fresh notice replaces any call notice built above.
                sms = new CallNotice();
                sms.type = 4;
                // Newer platforms read title and text from the extras; older ones fall back to
                // parsing the ticker text.
                if (VersionUtil.supportsNotificationExtras()) {
                    if (notification.extras != null) {
                        try{
                            CharSequence titleSeq = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
                            String title = titleSeq != null ? titleSeq.toString() : null;
                            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
                            String body = null;
                            if (text != null)
                                body = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                            // With no title the body doubles as title: title null and text "hi"
                            // gives title "hi" and text "hi".
                            if (title == null) {
                                sms.title = body;
                            } else {
                                sms.title = title;
                            }
                            sms.text = body;
                            LogUtil.logInfo(logTag, "got notification: title(%s), text(%s)", title, body);
                        } catch (Exception e){
                        }
                    }
                } else {
                    CharSequence tickerText = notification.tickerText;
                    if (tickerText != null) {
                        String msg = tickerText.toString();
                        LogUtil.logInfo(logTag, "got notification from: " + packagename + ", msg: " + msg);
                        if (msg != null && msg.length() > 0) {
                            // The ticker is split at the first colon: "Ann: see you" gives title
                            // "Ann" and text " see you", with the leading space kept.
                            int pos = msg.indexOf(':');
                            sms.text = null;
                            // No colon (pos -1) or a colon at index 0 leaves the whole ticker as
                            // the title and the text null.
                            if (pos <= 0) {
                                sms.title = msg;
                            } else {
                                sms.title = msg.substring(0, pos);
                                if (msg.length() > pos) {
                                    sms.text = msg.substring(pos + 1, msg.length());
                                }
                            }
                        }
                    }
                }
                String txt = sms.text;
                if (txt != null || sms.title != null) {
                    // Only notices with non-null text other than exactly "cling" are stored and
                    // sent; a title-only notice, such as a ticker without a colon, is dropped.
                    if (txt != null && !txt.equals("cling")) {
                        //save the current session
                        DeviceState.getInstance().setCurrentSession(sms);

                        LogUtil.logInfo(logTag, "SNS: from(%s): %s", sms.title, sms.text);
                        MessageBroadcaster.send(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS, sms);
                    }
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Removal is only logged; nothing sent earlier is withdrawn.
        LogUtil.logInfo(logTag, "remove notification from: " + sbn.getPackageName());
    }
}
