/*
 * Receives push messages, parses the intent's "body" extra as JSON into a UMessage and logs the
 * raw body and its custom field; nothing else is done with the message.
 */
package com.tortavia.cling.push;

import android.content.Context;
import android.content.Intent;

import app.util.LogUtil;
import com.umeng.message.UmengBaseIntentService;

import org.json.JSONObject;

public class ClingPushIntentService extends UmengBaseIntentService {

    private static final String logTag = ClingPushIntentService.class.getCanonicalName();

    @Override
    protected void onMessage(Context context, Intent intent) {
        super.onMessage(context, intent);
        LogUtil.trace(logTag);

        // Any failure reading or parsing the body is caught, logged by its message alone and
        // swallowed, so onMessage returns normally.
        try {
            String msgBody = intent.getStringExtra("body");
            com.umeng.message.entity.UMessage message = new com.umeng.message.entity.UMessage(new JSONObject(msgBody));

            LogUtil.info(logTag, "message="+msgBody);
            LogUtil.info(logTag, "custom="+message.custom);


        } catch (Exception e) {
            LogUtil.error(logTag, e.getMessage());

        }

    }

}
