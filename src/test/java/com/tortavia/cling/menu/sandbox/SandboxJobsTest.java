package com.tortavia.cling.menu.sandbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.tortavia.cling.harness.AppHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SandboxJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void explore() throws Exception {
        app.signIn("dev@example.com", "secret1");
        app.pairBand();
        SandboxActivity sandbox = Robolectric.buildActivity(SandboxActivity.class).setup().get();
        StringBuilder out = new StringBuilder();
        for (int i = 1; i <= 13; i++) {
            try {
                java.lang.reflect.Method m = SandboxActivity.class.getDeclaredMethod("onItemClicked", int.class);
                m.setAccessible(true);
                m.invoke(sandbox, i);
                Intent next = shadowOf(sandbox).getNextStartedActivity();
                out.append(i).append(" -> ").append(next == null ? null : next.getComponent().getClassName()).append('\n');
                Class c = Class.forName(next.getComponent().getClassName());
                Activity a = (Activity) Robolectric.buildActivity(c, next).setup().get();
                AppHarness.waitFor(() -> true);
                out.append("   started ok\n");
            } catch (Throwable t) {
                Throwable c = t; while (c.getCause() != null) c = c.getCause();
                java.io.StringWriter sw = new java.io.StringWriter(); c.printStackTrace(new java.io.PrintWriter(sw));
                out.append("   FAIL ").append(sw.toString(), 0, Math.min(1500, sw.toString().length())).append('\n');
            }
        }
        System.out.println("EXPLORE\n" + out);
    }
}
