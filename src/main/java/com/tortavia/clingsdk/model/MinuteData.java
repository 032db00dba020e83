/*
 * Holds one minute of band readings and converts it between the device stream record, a short-key
 * Map, an Android Parcel, a TSV row and a debug string. The stream constructor turns raw integer
 * fields into display units, while the field and map paths store values as given. loadFromMap and
 * toMap share one key schema, and writeToParcel and CREATOR must write and read fields in the same
 * order. compareTo orders minutes by timestamp, and RunStepComparator orders them by how close
 * runSteps is to 172.
 */
package com.tortavia.clingsdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.DateUtils;
import app.util.DisplayUtils;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/*
 * MinuteData is the minute level of data sent by the band, it contains walking/running/sleep/HR data.
 * 
 */
public class MinuteData implements Parcelable, Comparable<MinuteData> {
    /**
     * Set to "v2.0" by the stream and field constructors, and read from the "dv" key when loaded
     * from a map.
     */
    public String dataVersion;
    public long minuteTimestamp;
    public int walkSteps;
    public int runSteps;
    public int distance;
    public int sleepSeconds;
    public int sleepState;
    public int count = 0;
    public double calories = 0;
    public double skinTemperature;
    public int heartRate;
    public int isWear;
    /**
     * Holds the raw touch value from the stream; when loaded from a map it is rebuilt from isWear
     * instead.
     */
    public int skinTouch;
    public int actType;
    public int uvIndex;
    public int voc;
    public int alcohol;
    public int activityData;
    public int bpHp;
    public int bpLp;
    public double bodyTemp;
    public int spo2;
    public double hrv;
    public double stress;
    public double atm;
    public double sweatSugar;
    public double lacticAcid;
    public double glucose;

    /**
     * Filled only by loadFromMap and written only by toMap; the other constructors and the parcel
     * path leave both at 0.
     */
    public long activityTime;
    public long syncTime;

    /**
     * A null stream leaves every field at its Java default, with count and calories at 0 and
     * dataVersion at null.
     */
    public MinuteData(PERIPHERAL_STREAMING_DATA stream) {
        if (stream != null) {
            dataVersion = "v2.0";
            minuteTimestamp = stream.epoch;
            walkSteps = stream.walking;
            runSteps = stream.running;
            distance = (int) stream.distance;
            sleepSeconds = stream.sleepSeconds;
            sleepState = stream.sleepState;
            count = 0;
            calories = stream.calories;
            skinTemperature = stream.skinTemperature;
            // When either wrist-temperature mode is on, the wrist reading replaces the skin
            // reading assigned just above.
            if (DisplayUtils.isWristTempModeA() || DisplayUtils.isWristTempModeB()) {
                skinTemperature = stream.wristtemp;
            }
            heartRate = stream.heartRate;
            int touch = stream.skinTouch;
            // Any positive touch value counts as worn, so a touch of 2 gives isWear 1 and
            // skinTouch 2, while 0 or a negative value gives isWear 0.
            isWear = touch > 0 ? 1 : 0;
            skinTouch = touch;
            actType = stream.acttype;
            uvIndex = stream.uv;
            activityData = stream.activity_data;
            // Masking keeps only the low 8 bits, which puts both pressure values in 0..255; for
            // example, a raw -100 becomes 156.
            bpHp = stream.bphp & 0xff;
            bpLp = stream.bplp & 0xff;
            bodyTemp = stream.bodytemp;
            spo2 = stream.spo2;
            // Dividing by 2.0 forces floating-point division and keeps the half step, so a raw 85
            // becomes 42.5 rather than 42.
            hrv = stream.hrv / 2.0;
            stress = stream.stress / 2.0;
            // Glucose, sweat sugar and lactic acid are all divided by 10, so a raw 57 becomes 5.7.
            glucose = ((stream.glucose) / 10.0);
            // In scaled mode the raw pressure is divided by 16, so 16200 becomes 1012.5; otherwise
            // the raw value is kept unchanged.
            atm = (DisplayUtils.isAtmScaled()) ? (stream.atm / 16.0) : stream.atm;
            sweatSugar = ((stream.sweatsugar) / 10.0);
            lacticAcid = ((stream.lacticacid) / 10.0);

            // VOC and alcohol are taken from the stream only when the feature is on, and are
            // forced to 0 otherwise.
            if (DisplayUtils.hasVocAlcohol()) {
                voc = stream.voc;
                alcohol = stream.alcohol;
            } else {
                voc = 0;
                alcohol = 0;
            }

            // This overwrites the stream's sleepSeconds assigned earlier: a minute in sleep state
            // 2 or 3 counts as a full 60 seconds, and any other state counts as 0.
            if ((sleepState == 2) || (sleepState == 3)) { // 1 minute sleep
                                                          // data.
                sleepSeconds = 60;
            } else {
                sleepSeconds = 0;
            }
        }
    }

    /**
     * Delegates to loadFromMap, so a null map leaves every field at its default.
     */
    public MinuteData(Map map) {
        loadFromMap(map);
    }

    /**
     * Stores every argument exactly as given, with none of the scaling the stream constructor
     * applies; activityTime and syncTime stay at 0.
     */
    public MinuteData(long _minuteTimestamp
            , int _walkSteps
            , int _runSteps
            , int _distance
            , int _sleepSeconds
            , int _sleepState
            , int _count
            , double _calories
            , double _skinTemperature
            , int _heartRate
            , int _isWear
            , int _skinTouch
            , int _actType
            , int _uvIndex
            , int _voc
            , int _alcohol
            , int _activityData
            , int _bpHp
            , int _bpLp
            , double _bodyTemp
            , int _spo2
            , double _hrv
            , double _stress
            , double _atm
            , double _sweatSugar
            , double _lacticAcid
            , double _glucose
    ) {

        dataVersion = "v2.0";

        minuteTimestamp = _minuteTimestamp;
        walkSteps = _walkSteps;
        runSteps = _runSteps;
        distance = _distance;
        sleepSeconds = _sleepSeconds;
        sleepState = _sleepState;
        count = _count;
        calories = _calories;
        skinTemperature = _skinTemperature;
        heartRate = _heartRate;
        isWear = _isWear;
        skinTouch = _skinTouch;
        actType = _actType;
        uvIndex = _uvIndex;
        voc = _voc;
        alcohol = _alcohol;
        activityData = _activityData;
        bpHp = _bpHp;
        bpLp = _bpLp;
        bodyTemp = _bodyTemp;
        spo2 = _spo2;
        hrv = _hrv;
        stress = _stress;
        atm = _atm;
        sweatSugar = _sweatSugar;
        lacticAcid = _lacticAcid;
        glucose = _glucose;
    }

    /**
     * Used by CREATOR, which then fills the fields one at a time.
     */
    public MinuteData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getSleepState() {
        return sleepState;
    }

    public int getRunSteps() {
        return runSteps;
    }

    public int getWalkSteps() {
        return walkSteps;
    }

    /**
     * Reads the same short keys that toMap writes, and does nothing for a null map. skinTouch has
     * no key of its own.
     */
    public void loadFromMap(Map curMap) {
        if (curMap != null) {
            dataVersion = DisplayUtils.getString(curMap, "dv");

            minuteTimestamp = DisplayUtils.getLong(curMap, "u");
            activityTime = DisplayUtils.getLong(curMap, "at");
            syncTime = DisplayUtils.getLong(curMap, "yt");
            walkSteps = DisplayUtils.getInt(curMap, "ws");
            runSteps = DisplayUtils.getInt(curMap, "rs");
            distance = DisplayUtils.getInt(curMap, "d");
            sleepSeconds = DisplayUtils.getInt(curMap, "pt");
            sleepState = DisplayUtils.getInt(curMap, "ps");
            count = DisplayUtils.getInt(curMap, "c");
            calories = DisplayUtils.getDouble(curMap, "dc");
            skinTemperature = DisplayUtils.getDouble(curMap, "t");
            bodyTemp = DisplayUtils.getDouble(curMap, "wt");
            heartRate = DisplayUtils.getInt(curMap, "h");
            isWear = DisplayUtils.getInt(curMap, "iw");
            actType = DisplayUtils.getInt(curMap, "an");
            uvIndex = DisplayUtils.getInt(curMap, "uv");
            voc = DisplayUtils.getInt(curMap, "v");
            alcohol = DisplayUtils.getInt(curMap, "al");
            // Because only the wear flag is stored, a skinTouch of 1 that goes through toMap comes
            // back from this method as 2.
            skinTouch = isWear > 0 ? 2 : 0; // derived from the wear flag
            activityData = DisplayUtils.getInt(curMap, "ad");
            bpHp = DisplayUtils.getInt(curMap, "hp");
            bpLp = DisplayUtils.getInt(curMap, "lp");
            spo2 = DisplayUtils.getInt(curMap, "o2");
            stress = DisplayUtils.getDouble(curMap, "stress");
            atm = DisplayUtils.getDouble(curMap, "aps");
            sweatSugar = DisplayUtils.getDouble(curMap, "ss");
            glucose = DisplayUtils.getDouble(curMap, "glucose");
            hrv = DisplayUtils.getDouble(curMap, "sdnn");
            lacticAcid = DisplayUtils.getDouble(curMap, "la");
        }
    }

    /**
     * The column order must match the field order in toTsvLine. Neither the header nor the row
     * includes count, activityTime or syncTime.
     */
    static public String getTsvHeader(){
        String headerStr = "Year/Month/Day"+"\t"+ "Hour/Minute"+"\t"+
        "minuteTimeStamp"+ "\t"+
        "wSteps"+ "\t"+
        "rSteps"+ "\t"+
        "distance"+ "\t"+
        "sleepSecond"+ "\t"+
        "sleepState"+ "\t"+
        "calories"+ "\t"+
        "skinTemperature"+ "\t"+
        "heartRate" + "\t"+
        "isWear" + "\t"+
        "skin_touch" + "\t"+
        "acttype" + "\t"+
        "uv" + "\t"+
        "voc" + "\t"+
        "alcohol" + "\t"+
        "activity_data" + "\t"+
        "bphp" + "\t"+
        "bplp" + "\t"+
        "bodytemp" + "\t"+
        "spo2" + "\t"+
        "hrv" + "\t"+
        "stress" + "\t"+
        "atm" + "\t"+
        "sweatsugar" + "\t"+
        "lacticacid" + "\t"+
        "glucose" ;

        return headerStr;
    }

    /**
     * The map is untyped, so numbers are autoboxed as Long, Integer or Double according to each
     * field's type.
     */
    public Map toMap() {
        Map curMap = new HashMap();

        curMap.put("dv", dataVersion);
        curMap.put("u", minuteTimestamp);
        curMap.put("at", activityTime);
        curMap.put("yt", syncTime);
        curMap.put("pt", sleepSeconds);
        curMap.put("iw", isWear);
        curMap.put("ps", sleepState);
        curMap.put("ws", walkSteps);
        curMap.put("rs", runSteps);
        curMap.put("c", 0);
        curMap.put("dc", calories);
        curMap.put("d", distance);
        curMap.put("h", heartRate);
        curMap.put("t", skinTemperature);
        curMap.put("wt", bodyTemp);
        curMap.put("an", actType);
        curMap.put("uv", uvIndex);
        curMap.put("v", voc);
        curMap.put("al", alcohol);
        curMap.put("ad", activityData);
        curMap.put("lp", bpLp);
        curMap.put("hp", bpHp);
        curMap.put("o2", spo2);
        curMap.put("aps", atm);
        curMap.put("ss", sweatSugar);
        curMap.put("stress", stress);
        curMap.put("sdnn", hrv);
        curMap.put("glucose", glucose);
        curMap.put("la", lacticAcid);

        return curMap;
    }

    /**
     * Each row follows the column order of getTsvHeader, with one tab between fields.
     */
    public String toTsvLine(){

        // Clearing bit 15 (0x8000) from activityData means a stored 0x8005 prints as 5, while
        // toString shows the full value in hex.
        String line = DateUtils.formatDateTimeMinutes(minuteTimestamp)  + "\t" +
                String.format("%d", minuteTimestamp)  + "\t" +
                String.format("%3d", walkSteps)  + "\t" +
                String.format("%3d", runSteps)  + "\t" +
                String.format("%3d", distance)  + "\t" +
                String.format("%2d", sleepSeconds)  + "\t" +
                String.format("%d", sleepState)  + "\t" +
                String.format("%.2f", calories)  + "\t" +
                String.format("%2.1f", skinTemperature) + "\t" +
                String.format("%3d", heartRate)  + "\t" +
                String.format("%d", isWear) + "\t" +
                String.format("%d", skinTouch) + "\t" +
                String.format("%2d", actType) + "\t" +
                String.format("%2d", uvIndex) + "\t" +
                String.format("%2d", voc) + "\t" +
                String.format("%2d", alcohol) + "\t" +
                String.format("%2d", activityData & ~0x8000) + "\t" +
                String.format("%d", bpHp) + "\t" +
                String.format("%d", bpLp) + "\t" +
                String.format("%2.1f", bodyTemp) + "\t" +
                String.format("%d", spo2) + "\t" +
                String.format("%f", hrv) + "\t" +
                String.format("%f", stress) + "\t" +
                String.format("%f", atm) + "\t" +
                String.format("%f", sweatSugar) + "\t" +
                String.format("%f", lacticAcid) + "\t" +
                String.format("%f", glucose);
        return line;
    }

    @Override
    public String toString() {
        // Builds a single comma-separated line, and every field's text ends with a comma,
        // including the last one.
        String s = new String("Minute Data: ");

        s += (DateUtils.formatDate(minuteTimestamp) + "," + DateUtils
                .formatHourMinuteShort(minuteTimestamp));
        s += String.format(",minuteTimeStamp:%d,", minuteTimestamp);
        s += String.format("wSteps:%3d,", walkSteps);
        s += String.format("rSteps:%3d,", runSteps);
        s += String.format("distance:%3d,", distance);
        s += String.format("sleepSecond:%2d,", sleepSeconds);
        s += String.format("sleepState:%d,", sleepState);
        s += String.format("calories:%.2f,", calories);
        s += String.format("skinTemperature:%2.1f,", skinTemperature);
        s += String.format("heartRate:%3d,", heartRate);
        s += String.format("isWear:%d,", isWear);
        s += String.format("skin_touch:%d,", skinTouch);
        s += String.format("acttype:%2d,", actType);
        s += String.format("uv:%2d,", uvIndex);
        s += String.format("voc:%2d,", voc);
        s += String.format("alcohol:%2d,", alcohol);
        s += String.format("activity_data:0x%x,", activityData);
        s += String.format("bphp: %d,", bpHp);
        s += String.format("bplp: %d,", bpLp);
        s += String.format("bodytemp:%2.1f,", bodyTemp);
        s += String.format("spo2:%d,", spo2);
        s += String.format("hrv:%f,", hrv);
        s += String.format("stress:%f,", stress);
        s += String.format("atm:%f,", atm);
        s += String.format("sweatsugar:%f,", sweatSugar);
        s += String.format("lacticacid:%f,", lacticAcid);
        s += String.format("glucose:%f,", glucose);
        return s;
    }

    /**
     * The write order here is the read order in CREATOR, so adding or moving a field needs the
     * same change in both places. dataVersion, activityData, activityTime and syncTime are not
     * written, so they come back at their defaults.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(minuteTimestamp);
        dest.writeInt(walkSteps);
        dest.writeInt(runSteps);
        dest.writeInt(distance);
        dest.writeInt(sleepSeconds);
        dest.writeInt(sleepState);
        dest.writeInt(count);
        dest.writeDouble(calories);
        dest.writeDouble(skinTemperature);
        dest.writeInt(heartRate);
        dest.writeInt(isWear);
        dest.writeInt(skinTouch);
        dest.writeInt(actType);
        dest.writeInt(uvIndex);
        dest.writeInt(voc);
        dest.writeInt(alcohol);
        dest.writeInt(bpHp);
        dest.writeInt(bpLp);
        dest.writeDouble(bodyTemp);
        dest.writeInt(spo2);
        dest.writeDouble(hrv);
        dest.writeDouble(stress);
        dest.writeDouble(atm);
        dest.writeDouble(sweatSugar);
        dest.writeDouble(lacticAcid);
        dest.writeDouble(glucose);
    }

    /**
     * Reads the values back in exactly the order writeToParcel wrote them, since a Parcel holds no
     * field names.
     */
    public static final Parcelable.Creator<MinuteData> CREATOR = new Parcelable.Creator<MinuteData>() {
        @Override
        public MinuteData createFromParcel(Parcel in) {
            MinuteData minuteData = new MinuteData();
            minuteData.minuteTimestamp = in.readLong();
            minuteData.walkSteps = in.readInt();
            minuteData.runSteps = in.readInt();
            minuteData.distance = in.readInt();
            minuteData.sleepSeconds = in.readInt();
            minuteData.sleepState = in.readInt();
            minuteData.count = in.readInt();
            minuteData.calories = in.readDouble();
            minuteData.skinTemperature = in.readDouble();
            minuteData.heartRate = in.readInt();
            minuteData.isWear = in.readInt();
            minuteData.skinTouch = in.readInt();
            minuteData.actType = in.readInt();
            minuteData.uvIndex = in.readInt();
            minuteData.voc = in.readInt();
            minuteData.alcohol = in.readInt();
            minuteData.bpHp = in.readInt();
            minuteData.bpLp = in.readInt();
            minuteData.bodyTemp = in.readDouble();
            minuteData.spo2 = in.readInt();
            minuteData.hrv = in.readDouble();
            minuteData.stress = in.readDouble();
            minuteData.atm = in.readDouble();
            minuteData.sweatSugar = in.readDouble();
            minuteData.lacticAcid = in.readDouble();
            minuteData.glucose = in.readDouble();
            return minuteData;
        }

        @Override
        public MinuteData[] newArray(int size) {
            return new MinuteData[size];
        }
    };

    /* Orders minutes by how far their run steps are from 172 */
    public static class RunStepComparator implements Comparator {
        /**
         * Gives a negative result when the first minute is closer to 172. For example, 170 against
         * 180 gives 2 - 8 = -6, so 170 sorts first, and equal distances such as 170 and 174 give
         * 0.
         */
        public int compareByRunSteps(MinuteData minuteData1, MinuteData minuteData2) {
            return Math.abs(minuteData1.runSteps - 172) - Math.abs(minuteData2.runSteps - 172);
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            // The Comparator is untyped, so passing any object that is not a MinuteData throws
            // ClassCastException.
            return compareByRunSteps((MinuteData) obj1, (MinuteData) obj2);
        }
    }

    /**
     * Any instance compares as greater than null.
     */
    @Override
    public int compareTo(MinuteData minuteData) {
        if (minuteData == null)
            return 1;

        // The sign of the timestamp difference sets the order, so a minute at 120 compared with
        // one at 60 returns 60 and sorts later.
        return (int) (this.minuteTimestamp - minuteData.minuteTimestamp);
    }
};
