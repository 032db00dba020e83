/*
 * Ten int constants, 0 through 9, label firmware-update stages from idle through disk format, file
 * transfer, verification, file-list load, execution and reboot to complete. The class holds no
 * state or transition logic.
 */
package com.tortavia.clingsdk.devicemodel;

public final	class UPDATE_FIRMWARE_STATE {

    public static final int UPDATE_FIRMWARE_STATE_IDLE = 0;
    public static final int UPDATE_FIRMWARE_STATE_DISK_FORMAT = 1;
    public static final int UPDATE_FIRMWARE_STATE_START = 2;
    public static final int UPDATE_FIRMWARE_STATE_FAST_BLE = 3;
    public static final int UPDATE_FIRMWARE_STATE_APP_FILE = 4;
    public static final int UPDATE_FIRMWARE_STATE_APP_FILE_VERIFY = 5;
    public static final int UPDATE_FIRMWARE_STATE_LOAD_FILE_LIST = 6;
    public static final int UPDATE_FIRMWARE_STATE_EXECUTE_UPDATE = 7;
    public static final int UPDATE_FIRMWARE_STATE_REBOOT = 8;
    public static final int UPDATE_FIRMWARE_STATE_COMPLETE = 9;
}
