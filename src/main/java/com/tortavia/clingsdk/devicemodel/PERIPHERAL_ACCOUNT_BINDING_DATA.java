/*
 * A plain holder with public fields and no checks. Any field may be null, and toString shows
 * deviceID and version as they are.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * Binding data the band hands over while it is being bound to an account: its device id, the
 * token to answer with and its firmware version.
 */
public class PERIPHERAL_ACCOUNT_BINDING_DATA {
    public String deviceID;
    public String token;
    public String version;

    @Override
    public String toString() {
        // The token is a secret, so only whether it is set is shown.
        return "PERIPHERAL_ACCOUNT_BINDING_DATA{deviceID=" + deviceID + ", token="
                + (token == null ? "null" : "***") + ", version=" + version + "}";
    }
}
