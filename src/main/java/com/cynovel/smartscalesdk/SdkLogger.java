/*
 * Sends the smart-scale SDK's messages to LogUtil at info level under one fixed tag.
 */
package com.cynovel.smartscalesdk;

import app.util.LogUtil;

/** The smart-scale SDK's log line, under the SDK's tag. */
public final class SdkLogger {
    private static final String TAG = "SmartScaleSdk";

    private SdkLogger() {
    }

    public static void log(String message) {
        LogUtil.logInfo(TAG, message);
    }
}
