/*
 * Holds air-quality readings, per-pollutant levels and a location, packed into shorts and bytes,
 * with defaults that themselves pass checkData. checkData tests every field against fixed
 * inclusive bounds, and toString lists every field for logging.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_VOC_AIRINFO {
    public short air_aqi = 60; 	//AQI，取值范围为 0~500
    public short air_pm25 = 1; 	//PM25，取值范围为 0~999
    public short air_pm10 = 1;	//PM10，取值范围为 0~999
    public short air_so2 = 1; 	//二氧化硫，取值范围为 0~999
    public short air_no2 = 1; 	//二氧化氮， 取值范围为 0~999
    public short air_o3 = 1; 	//臭氧，取值范围为 0~999
    public short air_co = 1; 	//一氧化碳，取值范围为 0~990
    public byte level_aqi = 2; 	//AQI 空气质量等级
    public byte level_pm25 = 2;	//PM25 空气质量等级
    public byte level_pm10 = 1; 	//PM10 空气质量等级
    public byte level_so2 = 1; 	//二氧化硫 空气质量等级
    public byte level_no2 = 1; 	//二氧化氮 空气质量等级
    public byte level_o3 = 1; 	//臭氧 空气质量等级
    public byte level_co = 1; 	  //一氧化碳 空气质量等级
    public short latitude = 0; 	//纬度，范围为-90.00到＋90.00，单位x100
    public short longitude = 0; 	//经度，范围为-180.00到＋180.00，单位x100

    /**
     * Returns true only if every field is in range; once one check fails, && short-circuits the
     * remaining ones and false is kept.
     */
    public boolean checkData(){
         boolean bOk = true;

         // These bounds are inclusive and match the field comments; air_co tops out at 990, not
         // 999, and a negative reading fails.
         bOk = bOk && (air_aqi >= 0 && air_aqi <= 500);
         bOk = bOk && (air_pm25 >= 0 && air_pm25 <= 999);
         bOk = bOk && (air_pm10 >= 0 && air_pm10 <= 999);
         bOk = bOk && (air_so2 >= 0 && air_so2 <= 999);
         bOk = bOk && (air_no2 >= 0 && air_no2 <= 999);
         bOk = bOk && (air_o3 >= 0 && air_o3 <= 999);
         bOk = bOk && (air_co >= 0 && air_co <= 990);

         // Level bounds differ: the AQI and PM2.5 levels allow 1 to 6, the rest only 1 to 2, so
         // the default 2s pass but a level_pm10 of 3 or any level of 0 fails.
         bOk = bOk && (level_aqi >= 1 && level_aqi <= 6);
         bOk = bOk && (level_pm25 >= 1 && level_pm25 <= 6);
         bOk = bOk && (level_pm10 >= 1 && level_pm10 <= 2);
         bOk = bOk && (level_so2 >= 1 && level_so2 <= 2);
         bOk = bOk && (level_no2 >= 1 && level_no2 <= 2);
         bOk = bOk && (level_o3 >= 1 && level_o3 <= 2);
         bOk = bOk && (level_co >= 1 && level_co <= 2);

         // Coordinates are hundredths of a degree, so 31.23 is stored as 3123; the bounds of ±9000
         // and ±18000 both fit in a short, whose maximum is 32767.
         bOk = bOk && (latitude >= -9000 && latitude <= 9000);
         bOk = bOk && (longitude >= -18000 && longitude <= 18000);

         return  bOk;
     }

    @Override
    public String toString() {
        return "PERIPHERAL_VOC_AIRINFO{" +
                "air_aqi=" + air_aqi +
                ", air_pm25=" + air_pm25 +
                ", air_pm10=" + air_pm10 +
                ", air_so2=" + air_so2 +
                ", air_no2=" + air_no2 +
                ", air_o3=" + air_o3 +
                ", air_co=" + air_co +
                ", level_aqi=" + level_aqi +
                ", level_pm25=" + level_pm25 +
                ", level_pm10=" + level_pm10 +
                ", level_so2=" + level_so2 +
                ", level_no2=" + level_no2 +
                ", level_o3=" + level_o3 +
                ", level_co=" + level_co +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
