/*
 * A plain mutable holder. Only channel, starting at -1, and channelType, starting at 15, begin
 * with values other than Java's defaults.
 */
package com.tortavia.runmoresdk.model;

/**
 * A standard BLE sensor (heart-rate strap, bike sensor) the user picked: where it is, what it is,
 * and the channel slot it takes in the sensor manager.
 */
public class GymDeviceModel {
    public int channel = -1;
    public String address;
    public String name;
    public String deviceKey;
    public int deviceType;
    /** The sensor manager's channel type; one handed in without it is a heart-rate sensor (15), what the HRM scan finds. */
    public int channelType = 15;
    public boolean autoConnect;
}
