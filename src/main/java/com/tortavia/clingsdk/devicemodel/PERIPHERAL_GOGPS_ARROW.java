/*
 * Holds arrow display and shine settings. checkData both normalizes arrow_dir in place and
 * range-checks the other fields.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_ARROW{
    public short arrow_dir = 270;
    public int arrow_bgcolor = 0;
    public int arrow_color = 0xFFFFFF;
    public byte shine_freq = 5;
    public int shine_interval = 30*60;
    public short shine_during = 1;
    public boolean shine_enable = true;


    /**
     * A negative arrow_dir becomes 0, and values above 360 wrap, e.g. 450 gives 90, while 360
     * itself stays. Colors must fit 0 to 0xFFFFFF, shine_freq 1 to 5, shine_interval 1 to 86400
     * and shine_during 1 to 3600. shine_enable is not checked, and arrow_dir is changed even when
     * the result is false.
     */
    public boolean checkData(){
        boolean bRet = true;
        if(arrow_dir < 0){
            arrow_dir = 0;
        }
        if(arrow_dir > 360){
            arrow_dir = (short) (arrow_dir%360);
        }

        bRet = bRet && arrow_bgcolor >= 0 && arrow_bgcolor <= 0xFFFFFF;
        bRet = bRet && arrow_color >= 0 && arrow_color <= 0xFFFFFF;
        bRet = bRet && shine_freq >= 1 && shine_freq <= 5;
        bRet = bRet && shine_interval >=1 && shine_interval <= 24*60*60;
        bRet = bRet && shine_during >=1 && shine_during <= 60*60;

        return bRet;
    }


    @Override
    public String toString(){
        String s = "";
        s += "PERIPHERAL_GOGPS_ARROW{";
        s += "arrow_dir=" + arrow_dir;
        s += ", arrow_bgcolor=" + arrow_bgcolor;
        s += ", arrow_color=" + arrow_color;
        s += ", shine_freq=" + shine_freq;
        s += ", shine_interval=" + shine_interval;
        s += ", shine_during=" + shine_during;
        s += ", shine_enable=" + shine_enable;
        s += "}";
        return s;
    }
}
