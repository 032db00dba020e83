/*
 * Broadcast receiver whose onReceive ignores every broadcast it gets.
 */
package com.tortavia.cling.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ClingBaseBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {

    }
}
