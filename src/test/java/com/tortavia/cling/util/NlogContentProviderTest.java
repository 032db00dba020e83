/*
 * Registers NlogContentProvider under the app's authority, opens a local log session on it, writes
 * one entry, and queries that session's entries back through the content resolver.
 */
package com.tortavia.cling.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import no.nordicsemi.android.log.LocalLogSession;
import no.nordicsemi.android.log.LogContract;
import no.nordicsemi.android.log.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: the nRF log provider keeps a session's entries under the app's authority and answers a query. */
@RunWith(RobolectricTestRunner.class)
public class NlogContentProviderTest {
    @Test
    public void logEntriesAnswerAQuery() {
        // The provider must be registered before the session is created, because the session and
        // its entries are written through the resolver under this authority.
        Robolectric.setupContentProvider(NlogContentProvider.class, "com.tortavia.cling");
        Context context = RuntimeEnvironment.getApplication();
        LocalLogSession session = LocalLogSession.newSession(context, NlogContentProvider.CONTENT_URI, "D4:36:39:00:00:07", "Cling 7A");
        Logger.i(session, "band connected");
        // try-with-resources closes the cursor even if an assertion fails.
        try (Cursor c = context.getContentResolver().query(session.getSessionEntriesUri(), null, null, null, null)) {
            // Only the single Logger.i call writes to this new session, so exactly one entry is
            // expected.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("band connected", c.getString(c.getColumnIndex(LogContract.Log.DATA)));
        }
    }
}
