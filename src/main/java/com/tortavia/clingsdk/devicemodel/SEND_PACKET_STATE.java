/*
 * A plain mutable holder with three public fields and no behaviour of its own.
 */
package com.tortavia.clingsdk.devicemodel;

/** The packet being written to the band: its bytes, when it was written and whether it went out. */
public class SEND_PACKET_STATE {
    public byte[] data;
    public long sendTime;
    public boolean sent;
}
