/*
 * Holds a location alone as hundredths-of-a-degree shorts, checked against the same bounds as the
 * air-info location; for example longitude 121.47 is stored as 12147 and passes checkData.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_VOC_LOCATIONINFO {
    public short latitude = 0; 	//纬度，范围为-90.00到＋90.00，单位x100
    public short longitude = 0; 	//经度，范围为-180.00到＋180.00，单位x100

    public  boolean checkData(){
        boolean bOk = true;
        bOk = bOk && (latitude >= -9000 && latitude <= 9000);
        bOk = bOk && (longitude >= -18000 && longitude <= 18000);

        return  bOk;
    }

    @Override
    public String toString() {
        return "PERIPHERAL_VOC_LOCATIONiNFO{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
