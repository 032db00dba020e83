/*
 * Holds a set of periodic detection intervals, calibration values and a screen-touch flag, and
 * copies them from another instance field by field. The only constructor takes another instance
 * and passes it to setByModel, so every instance starts as a copy; a null argument raises
 * NullPointerException.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_STREAM_RRI_PARAM {
    public int bpAutoDetInterval;
    public int spo2AutoDetInterval;
    public int rriAutoDetInterval;
    public int sugarAutoDetInterval;
    /**
     * Unlike the other intervals this is a long, and setByModel narrows it to its low 40 bits.
     */
    public long hrAutoDetInterval;

    public short bphpCalibra;
    public short bplpCalibra;
    public short preSugarCalibra;
    public short postSugarCalibra;

    public byte screenTouchEnable;

    public PERIPHERAL_GOGPS_STREAM_RRI_PARAM(PERIPHERAL_GOGPS_STREAM_RRI_PARAM rhs) {
        setByModel(rhs);
    }

    public void setByModel(PERIPHERAL_GOGPS_STREAM_RRI_PARAM rhs) {
        this.bpAutoDetInterval = rhs.bpAutoDetInterval;
        this.spo2AutoDetInterval = rhs.spo2AutoDetInterval;
        this.rriAutoDetInterval = rhs.rriAutoDetInterval;
        this.sugarAutoDetInterval = rhs.sugarAutoDetInterval;
        // The mask 0xffffffffffL keeps the low 40 bits, so a source of -1 becomes 1099511627775,
        // while any value from 0 to 2^40-1 copies unchanged.
        this.hrAutoDetInterval = rhs.hrAutoDetInterval & 0xffffffffffL;

        // Masking with 0xffff and casting back to short keeps the same 16 bits, so each
        // calibration value, like the byte flag below, ends up equal to its source; for example,
        // -3 stays -3.
        this.bphpCalibra = (short)(rhs.bphpCalibra & 0xffff);
        this.bplpCalibra = (short)(rhs.bplpCalibra & 0xffff);
        this.preSugarCalibra = (short)(rhs.preSugarCalibra & 0xffff);
        this.postSugarCalibra = (short)(rhs.postSugarCalibra & 0xffff);

        this.screenTouchEnable = (byte)(rhs.screenTouchEnable & 0xff);
    }

    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("PERIPHERAL_GOGPS_STREAM_RRI_PARAM{");
        strBuilder.append("bpAutoDetInterval=").append(bpAutoDetInterval);
        strBuilder.append(", spo2AutoDetInterval=").append(spo2AutoDetInterval);
        strBuilder.append(", rriAutoDetInterval=").append(rriAutoDetInterval);
        strBuilder.append(", sugarAutoDetInterval=").append(sugarAutoDetInterval);
        strBuilder.append(", hrAutoDetInterval=").append(hrAutoDetInterval);
        strBuilder.append(", bphpCalibra=").append(bphpCalibra);
        strBuilder.append(", bplpCalibra=").append(bplpCalibra);
        strBuilder.append(", preSugarCalibra=").append(preSugarCalibra);
        strBuilder.append(", postSugarCalibra=").append(postSugarCalibra);
        strBuilder.append(", screenTouchEnable=").append(screenTouchEnable);
        strBuilder.append("}");
        return strBuilder.toString();
    }
}
