package com.tortavia.cling.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.cling.sdk.ClingSdk;
import app.util.LogUtil;

import com.tortavia.cling.harness.AppHarness;

import org.android.agoo.control.BaseIntentService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Job: a push message, handed on by Umeng's message receiver, is handled by the app's service. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.umeng", "com.taobao", "org.android"}, shadows = {DbgShadow.class, DbgShadow2.class})
public class ClingPushIntentServiceTest {
    @Test
    public void pushMessageReachesOnMessage() {
        String tag = ClingPushIntentService.class.getCanonicalName();
        LogUtil.enableTag(tag); ShadowLog.stream = System.out;
        ClingSdk.debugMode = true;
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("org.agoo.android.intent.action.RECEIVE").putExtra("id", "m1")
                .putExtra("body", "{\"display_type\":\"custom\",\"custom\":\"sync now\",\"body\":{}}");
        // What Umeng's MessageReceiverService does with a message from the push channel.
        BaseIntentService.runIntentInService(app, push, ClingPushIntentService.class.getName());
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(ClingPushIntentService.class.getName()));
        ClingPushIntentService svc = Robolectric.buildService(ClingPushIntentService.class, started).create().get();
        try { Thread.sleep(2000); java.lang.reflect.Method m = BaseIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class); m.setAccessible(true); m.invoke(svc, started); for (java.lang.reflect.Field f : BaseIntentService.class.getDeclaredFields()) { f.setAccessible(true); if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) System.out.println(f.getName()+"="+f.get(svc)); } com.taobao.accs.utl.ALog.setPrintLog(true); com.taobao.accs.utl.ALog.setUseTlog(false); m.invoke(svc, started);} catch (Throwable t) { t.printStackTrace(System.out); }
        AppHarness.waitFor(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals("custom=sync now")));
    }
}
