/*
 * Holds one reminder id and its timestamp; toString prints both, with the raw timestamp followed
 * by the text DateUtils.formatDateTimeMinutes returns for it.
 */
package com.tortavia.clingsdk.devicemodel;

import app.util.DateUtils;

public class PERIPHERAL_STREAMING_PILL_ENTRY_DATA
{
    public int reminderId=0;
    public long timestamp=0;

    @Override
    public String toString(){
        String str = "";
        str += "reminderId="+ reminderId;
        str += ", timestamp="+ timestamp + ","
                + DateUtils.formatDateTimeMinutes(timestamp);

        return str;
    }
}
