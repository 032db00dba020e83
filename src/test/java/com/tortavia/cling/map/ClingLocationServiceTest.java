package com.tortavia.cling.map;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import app.model2.ContactInfo;
import app.util.ClingSharedPreferenceUtil;
import app.util2.ClingCommonUtil;

import cling.db.DatabaseHelper;

import com.tortavia.cling.harness.AppHarness;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The location service (job 46): the band's SOS goes to the server with the last place and the contacts to call. */
@RunWith(RobolectricTestRunner.class)
public class ClingLocationServiceTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void anSosFromTheBandIsSentWithTheLastPlace() {
        app.signIn("sos@example.com", "secret1");
        ClingCommonUtil.resetDatabase(RuntimeEnvironment.getApplication());
        Robolectric.buildService(ClingLocationService.class).create().startCommand(0, 1);
        ContactInfo contact = new ContactInfo();
        contact.id = 1;
        contact.name = "Ann";
        contact.number = "5550100";
        contact.onOff = true;
        DatabaseHelper.getInstance().addContactModel(contact);
        ClingSharedPreferenceUtil.getInstance().setLastUserLocation(31.2f, 121.4f);
        ClingSharedPreferenceUtil.getInstance().setLastAddress("1 Harbour Road");

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tortavia.cling.bleservice.ACTION_CLING_SOS_MESSAGE_RECEIVED"));
        AppHarness.waitFor(() -> app.server.records("sosmessages").size() == 1);
        Map<String, Object> sos = app.server.records("sosmessages").get(0);
        assertEquals("1 Harbour Road", sos.get("address"));
        assertEquals(1, ((List<?>) sos.get("contact")).size());
    }
}
