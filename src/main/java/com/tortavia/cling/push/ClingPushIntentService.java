package com.tortavia.cling.push;

import android.content.Context;
import android.content.Intent;

import com.tortavia.cling.util.LogUtil;
import com.umeng.message.UmengBaseIntentService;

import org.json.JSONObject;

public class ClingPushIntentService extends UmengBaseIntentService {

    private static final String logTag = ClingPushIntentService.class.getCanonicalName();

    @Override
    protected void a(Context context, Intent intent) {
        // The base class handles the intent before anything here runs, so a parsing failure below
        // cannot stop that handling.
        super.a(context, intent);
        LogUtil.trace(logTag);

        // A missing or malformed "body" extra throws inside this block; the catch only logs it and
        // the message is dropped.
        try {
            String msgBody = intent.getStringExtra("body");
            com.umeng.message.a.a_2 message = new com.umeng.message.a.a_2(new JSONObject(msgBody));

            LogUtil.info(logTag, "message="+msgBody);
            LogUtil.info(logTag, "custom="+message.l);


        } catch (Exception e) {
            LogUtil.error(logTag, e.getMessage());

        }

    }

}
