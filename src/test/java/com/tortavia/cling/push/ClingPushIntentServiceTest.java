/*
 * Checks that the push service's onMessage parses a message body. Debug logging is enabled for the
 * service's tag, and the "body" extra holds JSON with a custom display type and a nested "custom"
 * string. The test calls onMessage directly and expects a log line "custom=sync now". The Config
 * lists the packages Robolectric must instrument for the service's base classes to load.
 */
package com.tortavia.cling.push;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.cling.sdk.ClingSdk;
import app.util.LogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Job: a push message handled by the app's service. Umeng's BaseIntentService.onHandleIntent takes the
 * message (action org.agoo.android.intent.action.RECEIVE), decrypts its body with Alibaba's native security
 * guard (not here) and calls onMessage with the id and plain body: the test starts there. Umeng's classes
 * lack stack map frames, so Robolectric rewrites them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.umeng", "com.taobao", "org.android"})
public class ClingPushIntentServiceTest {
    @Test
    public void pushMessageIsParsed() {
        // The log tag is the service's canonical class name, matching the tag the assertion reads
        // from ShadowLog.
        String tag = ClingPushIntentService.class.getCanonicalName();
        // Both the tag switch and ClingSdk.debugMode are set before the call, so the parse result
        // is written to the log.
        LogUtil.enableTag(tag);
        ClingSdk.debugMode = true;
        Intent push = new Intent("org.agoo.android.intent.action.RECEIVE").putExtra("id", "m1")
                .putExtra("body", "{\"msg_id\":\"m1\",\"display_type\":\"custom\",\"body\":{\"custom\":\"sync now\"}}");
        ClingPushIntentService service = Robolectric.buildService(ClingPushIntentService.class, push).create().get();
        // The service passes itself as the context, and the same intent it was built with is the
        // message.
        service.onMessage(service, push);
        // Succeeds only if some entry under the tag equals the line exactly.
        assertTrue(ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals("custom=sync now")));
    }
}
