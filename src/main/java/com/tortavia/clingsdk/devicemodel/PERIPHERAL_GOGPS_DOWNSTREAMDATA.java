/*
 * A bare holder: one public field, no behaviour of its own.
 */
package com.tortavia.clingsdk.devicemodel;

/** Data sent down to a GPS watch; checksumsize is the length of its checked part (at most 64). */
public class PERIPHERAL_GOGPS_DOWNSTREAMDATA {
    public int checksumsize;
}
