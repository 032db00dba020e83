package com.tortavia.cling.util;

import android.net.Uri;

import no.nordicsemi.android.log.localprovider.LocalLogContentProvider;

/**
 * Local log provider exposed under the fixed CONTENT_URI, which getAuthorityUri() returns.
 */
public class NlogContentProvider extends LocalLogContentProvider {
    public static final Uri CONTENT_URI =  Uri.parse("content://com.tortavia.cling");

    @Override
    protected Uri getAuthorityUri() {
        return CONTENT_URI;
    }
}
