package com.tortavia.cling.social.scratch;

import android.content.Intent;
import android.widget.EditText;

import app.util.DeviceState;

import com.tortavia.cling.R;
import com.tortavia.cling.harness.AppHarness;
import com.tortavia.cling.social.PostActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostScratch {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void post() {
        java.util.Map<String, Object> event = new java.util.HashMap<>();
        event.put("name", "Spring 10k");
        event.put("supertype", 1);
        event.put("type", "new");
        int sid = ((Number) app.server.seed("supers", event).get("id")).intValue();
        app.signIn("ann@example.com", "secret1");
        DeviceState.getInstance().networkService = app.network;
        PostActivity post = Robolectric.buildActivity(PostActivity.class, new Intent().putExtra("PostOriginType", 2).putExtra("superid", sid).putExtra("supertype", 1)).setup().get();
        ((EditText) post.findViewById(R.id.post_activity_body_input)).setText("x y");
        post.findViewById(R.id.navRightText).performClick();
        try { AppHarness.waitFor(() -> app.server.records("articles").size() == 1); } catch (AssertionError e) {
            System.out.println("DBG toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " fin=" + post.isFinishing() + " en=" + post.findViewById(R.id.navRightText).isEnabled() + " net=" + DeviceState.getInstance().networkService);
            throw e;
        }
    }
}
