/*
 * Holds one day's health summary: activity totals, sleep, heart rate and temperatures, and for
 * several measurements a last, high and low reading with its time and a count. It converts between
 * this object and the nested maps used for storage or upload. load parses such a map, while the
 * long constructor and assign fill the record from separate values. toMap builds the outgoing map,
 * and toUploadMap wraps it with the user id from DeviceState. Records sort ascending by beginTime
 * through compareTo or descending through BeginTimeComparator, and hasData tells whether a chosen
 * set of totals and readings adds up to more than zero.
 */
package app.model2;

import app.util.DateUtils;
import app.util.DeviceState;
import app.util.DisplayUtils;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HealthRecord implements Comparable{
    /**
     * After load this holds DateUtils.getDayBeginSeconds applied to the map's beginTime, not the
     * raw value. compareTo and BeginTimeComparator both order records by it.
     */
    public long beginTime = 0;
    /**
     * load copies this from the map as is, with no day rounding; toMap does not write it.
     */
    public long zoneBeginTime = 0;
    /**
     * This is a double, but load fills it through getInt, so loaded values are whole numbers;
     * assign takes an int and widens it.
     */
    public double caloriesTotal = 0;
    public int distanceTotal = 0;
    public int heartRate = 0;
    public int restStepTotal = 0;
    public int sleepTotal = 0;
    public int wearStepTotal = 0;
    public int stepTotal = 0;
    public float skinTemperature = 0;
    public int wakeupTimes = 0;
    public float sleepEfficiency = 0;
    public double caloriesSport = 0;
    public double caloriesMetabolism = 0;
    public int sportsTimeTotal = 0;
    public int uv = 0;
    public int activityName = 0;
    // the home page's health score and goal progress
    public int score = 0;
    public int totalCount = 0;
    public int doneCount = 0;

    public int sampleIndex = -1;

    /**
     * The five blood pressure fields correspond to the "BP" section keys lbp, hbp, hr, time and
     * count.
     */
    public int bpLowPressure = 0;
    public int bpHighPressure = 0;
    public int bpHeartRate = 0;
    public long bpTime = 0;
    public int bpCount = 0;

    /**
     * The five body statistics fields correspond to the "BS" section keys weight, bodyfat,
     * ismanual, time and count.
     */
    public double weight = 0;
    public double bodyFat = 0;
    public int manualFlag = 0;
    public long bsTime = 0;
    public int bsCount = 0;

    /**
     * Set by load from "clingid" and by assign; toMap ignores it and writes the id held by
     * DeviceState instead.
     */
    public String clingId;

    public double bodyTemperature = 0;
    /**
     * Only assign sets this; load and toMap do not use it.
     */
    public double bloodSugar = 0;
    /**
     * load sets this twice: first from the "BO2" section's last value, then from the top-level
     * "o2" key, which runs later and wins.
     */
    public int spo2Last = 0;
    public long spo2LastTime;
    public int spo2High = 0;
    public long spo2HighTime;
    public int spo2Low = 0;
    public long spo2LowTime;
    public int spo2Count;

    /**
     * Each measurement group shares one layout: last, high and low values, each with its time,
     * plus a count. load fills a group from a nested section with that shape.
     */
    public double atmLast = 0;
    public long atmLastTime;
    public double atmHigh = 0;
    public long atmHighTime;
    public double atmLow = 0;
    public long atmLowTime;
    public int atmCount;

    public double glucoseLast = 0;
    public long glucoseLastTime;
    public double glucoseHigh = 0;
    public long glucoseHighTime;
    public double glucoseLow = 0;
    public long glucoseLowTime;
    public int glucoseCount;

    public double sweatSugarLast = 0;
    public long sweatSugarLastTime;
    public double sweatSugarHigh = 0;
    public long sweatSugarHighTime;
    public double sweatSugarLow = 0;
    public long sweatSugarLowTime;
    public int sweatSugarCount;

    public double lacticAcidLast = 0;
    public long lacticAcidLastTime;
    public double lacticAcidHigh = 0;
    public long lacticAcidHighTime;
    public double lacticAcidLow = 0;
    public long lacticAcidLowTime;
    public int lacticAcidCount;

    public double hrvLast = 0;
    public long hrvLastTime;
    public double hrvHigh = 0;
    public long hrvHighTime;
    public double hrvLow = 0;
    public long hrvLowTime;
    public int hrvCount;

    public double stressLast = 0;
    public long stressLastTime;
    public double stressHigh = 0;
    public long stressHighTime;
    public double stressLow = 0;
    public long stressLowTime;
    public int stressCount;

    public HealthRecord() {
    }

    /**
     * Builds a new map of the day's totals plus the nested maps "BP", "BS", "LA", "SS" and "APS".
     * Spo2, stress and HRV go out only as their last values, under the top-level keys "o2",
     * "stress" and "sdnn". Glucose, bloodSugar, zoneBeginTime and the high and low readings of
     * those three groups are not written.
     */
    public Map toMap() {
        Map item = new HashMap();
        item.put("beginTime", this.beginTime);
        item.put("caloriesTotal", this.caloriesTotal);
        item.put("distanceTotal", this.distanceTotal);
        item.put("wstepTotal", this.wearStepTotal);
        item.put("rstepTotal", this.restStepTotal);
        item.put("stepTotal", this.stepTotal);
        item.put("heartRate", this.heartRate);
        item.put("skinTemperature", this.skinTemperature);
        item.put("wristTemperature", this.bodyTemperature);
        item.put("sleepTotal", this.sleepTotal);
        // Both keys are written as the string "0" whatever wakeupTimes and sleepEfficiency hold,
        // while load reads them back as numbers.
        item.put("wakeupTimes", "0");
        item.put("sleepEfficent", "0");
        item.put("caloriesSport", this.caloriesSport);
        item.put("caloriesMetablism", this.caloriesMetabolism);
        item.put("sportsTimeTotal", this.sportsTimeTotal);
        item.put("actnm", this.activityName);
        item.put("uv", this.uv);
        // Stamped at call time, so two calls on the same record can yield different maps; "tz"
        // comes from DateUtils.getOffsetFromEast8.
        item.put("updatetime", String.format("%d", DateUtils.getNowSeconds()));
        item.put("tz", DateUtils.getOffsetFromEast8());

        item.put("o2", spo2Last);
        item.put("stress", stressLast);
        item.put("sdnn", hrvLast);
        // Taken from the DeviceState singleton rather than this record. getDeviceInfo must return
        // non-null here, or reading clingId throws NullPointerException.
        item.put("clingid", DeviceState.getInstance().getDeviceInfo().clingId);

        // The capacity of 5 matches the five keys put into each of the "BP" and "BS" maps.
        Map bp = new HashMap(5);
        bp.put("lbp", bpLowPressure);
        bp.put("hbp", bpHighPressure);
        bp.put("hr", bpHeartRate);
        bp.put("time", bpTime);
        bp.put("count", bpCount);
        item.put("BP", bp);

        Map bodyStat = new HashMap(5);
        bodyStat.put("weight", weight);
        bodyStat.put("bodyfat", bodyFat);
        bodyStat.put("ismanual", manualFlag);
        bodyStat.put("time", bsTime);
        bodyStat.put("count", bsCount);
        item.put("BS", bodyStat);

        // "LA", "SS" and "APS" repeat one shape: last, high and low, each as a map of val and
        // time, plus count. load reads the same shape back under the same keys.
        Map laabs = new HashMap();
        Map lalast = new HashMap();
        lalast.put("val", lacticAcidLast);
        lalast.put("time", lacticAcidLastTime);
        laabs.put("last", lalast);

        Map lahigh = new HashMap();
        lahigh.put("val", lacticAcidHigh);
        lahigh.put("time", lacticAcidHighTime);
        laabs.put("high", lahigh);

        Map lalow = new HashMap();
        lalow.put("val", lacticAcidLow);
        lalow.put("time", lacticAcidLowTime);
        laabs.put("low", lalow);

        laabs.put("count", lacticAcidCount);

        item.put("LA", laabs);

        Map ssabs = new HashMap();
        Map sslast = new HashMap();
        sslast.put("val", sweatSugarLast);
        sslast.put("time", sweatSugarLastTime);
        ssabs.put("last", sslast);

        Map sshigh = new HashMap();
        sshigh.put("val", sweatSugarHigh);
        sshigh.put("time", sweatSugarHighTime);
        ssabs.put("high", sshigh);

        Map sslow = new HashMap();
        sslow.put("val", sweatSugarLow);
        sslow.put("time", sweatSugarLowTime);
        ssabs.put("low", sslow);

        ssabs.put("count", sweatSugarCount);

        item.put("SS", ssabs);

        Map apsabs = new HashMap();
        Map aplast = new HashMap();
        aplast.put("val", atmLast);
        aplast.put("time", atmLastTime);
        apsabs.put("last", aplast);

        Map aphigh = new HashMap();
        aphigh.put("val", atmHigh);
        aphigh.put("time", atmHighTime);
        apsabs.put("high", aphigh);

        Map aplow = new HashMap();
        aplow.put("val", atmLow);
        aplow.put("time", atmLowTime);
        apsabs.put("low", aplow);

        apsabs.put("count", atmCount);

        item.put("APS", apsabs);

        return item;
    }

    /**
     * Returns null, not an empty map, when DeviceState reports a user id of 0 or below, so callers
     * must check the result before use. Otherwise it wraps toMap under "data", with "type" set to
     * "day".
     */
    public Map toUploadMap() {
        Map items = null;

        int userId = DeviceState.getInstance().getUserId();
        if(userId > 0) {
            items = new HashMap();
            items.put("userid", userId);
            items.put("type", "day");
            items.put("data", toMap());
        }

        return items;
    }

    /**
     * Sums the main totals and last readings and compares the sum with 0.01 rather than 0.
     * Example: stepTotal 1 alone gives 1 > 0.01, so true; skinTemperature 0.005 alone gives false.
     * A record holding only weight, blood pressure or glucose also gives false, because those
     * fields are not in the sum.
     */
    public boolean hasData() {
        double totaltemp = 0;

        boolean result = ( totaltemp +  caloriesTotal + distanceTotal +
                heartRate + restStepTotal + sleepTotal + wearStepTotal + stepTotal +
                skinTemperature + bodyTemperature + wakeupTimes + caloriesSport +
                caloriesMetabolism + sportsTimeTotal + uv + spo2Last + hrvLast + stressLast + atmLast > 0.01);

        return result;
    }

    /**
     * The natural order is ascending by beginTime, and equal times give 0. The argument must be a
     * HealthRecord, or the cast throws ClassCastException.
     */
    public int compareTo(Object obj) {
        int result = 0;

        HealthRecord rec = (HealthRecord) obj;

        if(this.beginTime > rec.beginTime) {
            result = 1;
        } else if (this.beginTime < rec.beginTime) {
            result = -1;
        } else {
            result = 0;
        }

        return result;
    }

    /**
     * Orders records by descending beginTime, the reverse of compareTo. Example: m1 at 100 and m2
     * at 200 gives 200 - 100 = 100, which is positive, so m1 sorts after m2.
     */
    public static class BeginTimeComparator implements Comparator
    {
        public int compareBeginTime(HealthRecord m1, HealthRecord m2)
        {
            return (int)(m2.beginTime - m1.beginTime);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareBeginTime((HealthRecord)o1, (HealthRecord)o2);
        }
    }

    /**
     * Replaces fields from a record map: top-level values first, then each nested section, applied
     * only when it is present as a Map. A missing section leaves its fields as they were. items
     * must not be null, because items.get is called on it directly.
     */
    public void load(Map items) {
        this.beginTime = DateUtils.getDayBeginSeconds(DisplayUtils.getLong(items,"beginTime"));
        this.caloriesTotal = DisplayUtils.getInt(items, "caloriesTotal");
        this.distanceTotal = DisplayUtils.getInt(items, "distanceTotal");
        this.heartRate = DisplayUtils.getInt(items, "heartRate");
        this.restStepTotal = DisplayUtils.getInt(items, "rstepTotal");
        this.sleepTotal = DisplayUtils.getInt(items, "sleepTotal");
        this.wearStepTotal = DisplayUtils.getInt(items, "wstepTotal");
        this.stepTotal = DisplayUtils.getInt(items, "stepTotal");
        this.skinTemperature = DisplayUtils.getFloat(items, "skinTemperature");
        this.wakeupTimes = DisplayUtils.getInt(items, "wakeupTimes");
        this.sleepEfficiency = DisplayUtils.getFloat(items, "sleepEfficent");
        // Both calorie parts are read with getInt, although the fields are doubles.
        this.caloriesSport = DisplayUtils.getInt(items, "caloriesSport");
        this.caloriesMetabolism = DisplayUtils.getInt(items, "caloriesMetablism");
        this.sportsTimeTotal = DisplayUtils.getInt(items, "sportsTimeTotal");
        this.uv = DisplayUtils.getInt(items, "uv");
        this.activityName = DisplayUtils.getInt(items, "actnm");
        this.zoneBeginTime = DisplayUtils.getLong(items, "zoneBeginTime");

        // "BP" and "BS" are flat maps; a section that is present overwrites all five of its
        // fields.
        Object temp = items.get("BP");
        if(temp instanceof Map) {
            Map ymodem_events = (Map)temp;
            this.bpLowPressure = DisplayUtils.getInt(ymodem_events, "lbp");
            this.bpHighPressure = DisplayUtils.getInt(ymodem_events, "hbp");
            this.bpHeartRate = DisplayUtils.getInt(ymodem_events, "hr");
            this.bpTime = DisplayUtils.getLong(ymodem_events, "time");
            this.bpCount = DisplayUtils.getInt(ymodem_events, "count");
        }

        temp = items.get("BS");
        if(temp instanceof Map) {
            Map bodyStat_events = (Map)temp;
            this.weight = DisplayUtils.getDouble(bodyStat_events, "weight");
            this.bodyFat = DisplayUtils.getDouble(bodyStat_events, "bodyfat");
            this.manualFlag = DisplayUtils.getInt(bodyStat_events, "ismanual");
            this.bsTime = DisplayUtils.getLong(bodyStat_events, "time");
            this.bsCount = DisplayUtils.getInt(bodyStat_events, "count");
        }

        Object temp2 = items.get("LA");
        // instanceof is already false for null. Within a section, last, high and low are each
        // applied only when that entry is a Map, but count is read whenever the section itself is
        // a Map.
        if(temp2 != null && temp2 instanceof Map) {
            Map lactic = (Map)temp2;

            Object temp3 = lactic.get("last");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                this.lacticAcidLast = DisplayUtils.getDouble(events, "val");
                this.lacticAcidLastTime = DisplayUtils.getLong(events, "time");
            }
            temp3 = lactic.get("high");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                this.lacticAcidHigh = DisplayUtils.getDouble(events, "val");
                this.lacticAcidHighTime = DisplayUtils.getLong(events, "time");
            }
            temp3 = lactic.get("low");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                this.lacticAcidLow = DisplayUtils.getDouble(events, "val");
                this.lacticAcidLowTime = DisplayUtils.getLong(events, "time");
            }

            this.lacticAcidCount = DisplayUtils.getInt(lactic, "count");
        }

        temp2 = items.get("SS");
        if(temp2 != null && temp2 instanceof Map) {
            Map sweatsugar = (Map)temp2;

            Object temp3 = sweatsugar.get("last");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                this.sweatSugarLast = DisplayUtils.getDouble(events, "val");
                this.sweatSugarLastTime = DisplayUtils.getLong(events, "time");
            }
            temp3 = sweatsugar.get("high");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                this.sweatSugarHigh = DisplayUtils.getDouble(events, "val");
                this.sweatSugarHighTime = DisplayUtils.getLong(events, "time");
            }
            temp3 = sweatsugar.get("low");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                this.sweatSugarLow = DisplayUtils.getDouble(events, "val");
                this.sweatSugarLowTime = DisplayUtils.getLong(events, "time");
            }

            this.sweatSugarCount = DisplayUtils.getInt(sweatsugar, "count");
        }

        temp2 = items.get("APS");
        if(temp2 != null && temp2 instanceof Map) {
            Map atmwateratts = (Map)temp2;

            Object temp3 = atmwateratts.get("last");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                this.atmLast = DisplayUtils.getDouble(events, "val");
                this.atmLastTime = DisplayUtils.getLong(events, "time");
            }
            temp3 = atmwateratts.get("high");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                this.atmHigh = DisplayUtils.getDouble(events, "val");
                this.atmHighTime = DisplayUtils.getLong(events, "time");
            }
            temp3 = atmwateratts.get("low");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                this.atmLow = DisplayUtils.getDouble(events, "val");
                this.atmLowTime = DisplayUtils.getLong(events, "time");
            }

            this.atmCount = DisplayUtils.getInt(atmwateratts, "count");
        }

        // Section keys differ from toMap's: spo2, stress and HRV are read from "BO2", "STR" and
        // "SDN", whereas toMap writes only "o2", "stress" and "sdnn" at the top level. Glucose
        // comes from "GLU".
        temp2 = items.get("BO2");
        if(temp2 != null && temp2 instanceof Map) {
            Map bo2 = (Map)temp2;

            Object temp3 = bo2.get("last");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                // Spo2 values are read as ints, unlike the doubles of the other groups.
                this.spo2Last = DisplayUtils.getInt(events, "val");
                this.spo2LastTime = DisplayUtils.getLong(events, "time");
            }
            temp3 = bo2.get("high");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                this.spo2High = DisplayUtils.getInt(events, "val");
                this.spo2HighTime = DisplayUtils.getLong(events, "time");
            }
            temp3 = bo2.get("low");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                this.spo2Low = DisplayUtils.getInt(events, "val");
                this.spo2LowTime = DisplayUtils.getLong(events, "time");
            }

            this.spo2Count = DisplayUtils.getInt(bo2, "count");
        }

        temp2 = items.get("STR");
        if(temp2 != null && temp2 instanceof Map) {
            Map stress = (Map)temp2;

            Object temp3 = stress.get("last");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                this.stressLast = DisplayUtils.getDouble(events, "val");
                this.stressLastTime = DisplayUtils.getLong(events, "time");
            }
            temp3 = stress.get("high");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                this.stressHigh = DisplayUtils.getDouble(events, "val");
                this.stressHighTime = DisplayUtils.getLong(events, "time");
            }
            temp3 = stress.get("low");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                this.stressLow = DisplayUtils.getDouble(events, "val");
                this.stressLowTime = DisplayUtils.getLong(events, "time");
            }

            this.stressCount = DisplayUtils.getInt(stress, "count");
        }

        temp2 = items.get("SDN");
        if(temp2 != null && temp2 instanceof Map) {
            Map sdn = (Map)temp2;

            Object temp3 = sdn.get("last");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                this.hrvLast = DisplayUtils.getDouble(events, "val");
                this.hrvLastTime = DisplayUtils.getLong(events, "time");
            }
            temp3 = sdn.get("high");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                this.hrvHigh = DisplayUtils.getDouble(events, "val");
                this.hrvHighTime = DisplayUtils.getLong(events, "time");
            }
            temp3 = sdn.get("low");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                this.hrvLow = DisplayUtils.getDouble(events, "val");
                this.hrvLowTime = DisplayUtils.getLong(events, "time");
            }

            this.hrvCount = DisplayUtils.getInt(sdn, "count");
        }

        temp2 = items.get("GLU");
        if(temp2 != null && temp2 instanceof Map) {
            Map glucose = (Map)temp2;

            Object temp3 = glucose.get("last");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                this.glucoseLast = DisplayUtils.getDouble(events, "val");
                this.glucoseLastTime = DisplayUtils.getLong(events, "time");
            }
            temp3 = glucose.get("high");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                this.glucoseHigh = DisplayUtils.getDouble(events, "val");
                this.glucoseHighTime = DisplayUtils.getLong(events, "time");
            }
            temp3 = glucose.get("low");
            if(temp3 instanceof Map) {
                Map events = (Map)temp3;

                this.glucoseLow = DisplayUtils.getDouble(events, "val");
                this.glucoseLowTime = DisplayUtils.getLong(events, "time");
            }

            this.glucoseCount = DisplayUtils.getInt(glucose, "count");
        }

        // These three keys are read last, so the top-level "o2" value replaces any spo2Last taken
        // from "BO2" above.
        this.clingId = DisplayUtils.getString(items, "clingid");
        this.bodyTemperature = DisplayUtils.getDouble(items, "wristTemperature");
        this.spo2Last = DisplayUtils.getInt(items, "o2");
    }

    /**
     * Copies the given values into the record. Skin temperature, both blood pressures, sdnn and
     * stress replace the current value only when positive, so passing 0 keeps what the record
     * already held; every other argument overwrites. Example: lbp 0 on a record holding 80 leaves
     * bpLowPressure at 80. zoneBeginTime, glucose, the high and low readings, and the counts other
     * than bpCount and bsCount are not touched.
     */
    public void assign(long beginTime, int caloriesTotal, int distanceTotal, int heartRate, int restStepTotal,
                       int sleepTotal, int wearStepTotal, int stepTotal, float skinTemperature,
                       int wakeupTimes, float sleepEfficiency, double caloriesSport, double calMetablism,
                       int sportsTimeTotal, int actnm, int uvTotal, int lbp, int hbp, int hr, long sectime, int symmary,
                       double weight, double bodyFat, int manIsManual, long mlTime, int mnCount,
                       String clingId, double bodytemp, double sweatsugar, double bloodsugar, double lactid,
                       int spo2, double sdnn, double stress, double atm) {
        this.beginTime = beginTime;
        this.caloriesTotal = caloriesTotal;
        this.distanceTotal = distanceTotal;
        this.heartRate = heartRate;
        this.restStepTotal = restStepTotal;
        this.sleepTotal = sleepTotal;
        this.wearStepTotal = wearStepTotal;
        this.stepTotal = stepTotal;

        if(skinTemperature > 0)
            this.skinTemperature = skinTemperature;

        this.wakeupTimes = wakeupTimes;
        this.sleepEfficiency = sleepEfficiency;
        this.caloriesSport = caloriesSport;
        this.caloriesMetabolism = calMetablism;
        this.sportsTimeTotal = sportsTimeTotal;
        this.uv = uvTotal;
        this.activityName = actnm;

        if(lbp > 0)
            bpLowPressure = lbp;

        if(hbp > 0)
            bpHighPressure = hbp;

        bpHeartRate = hr;
        bpTime = sectime;
        bpCount = symmary;

        this.weight = weight;
        this.bodyFat = bodyFat;
        this.manualFlag = manIsManual;
        this.bsTime = mlTime;
        this.bsCount = mnCount;

        this.clingId = clingId;
        this.bodyTemperature = bodytemp;
        this.sweatSugarLast = sweatsugar;
        this.bloodSugar = bloodsugar;
        this.lacticAcidLast = lactid;
        this.spo2Last = spo2;
        this.atmLast = atm;
        if(sdnn > 0)
            this.hrvLast = sdnn;

        if(stress > 0)
            this.stressLast = stress;
    }

    /**
     * Delegates to assign on a fresh object, so any positive-only argument passed as 0 leaves that
     * field at its initializer value of 0.
     */
    public HealthRecord(long beginTime, int caloriesTotal, int distanceTotal, int heartRate, int restStepTotal, int sleepTotal, int wearStepTotal, int stepTotal, float skinTemperature, int wakeupTimes, float sleepEfficiency,
                        double caloriesSport, double caloriesMetabolism, int sportsTimeTotal, int activityName, int uv,
                        int bplp, int bphp, int bphr, long bptime, int bpcount,
                        double mdweight, double mdbodyfat, int mnIsmanual, long mlBstime, int mnBscount,
                        String clingId, double bodyTemperature, double sweatSugarLast, double bloodSugar, double lacticAcidLast,
                        int spo2Last, double hrvLast, double stressLast, double atmLast) {
        assign(beginTime, caloriesTotal, distanceTotal, heartRate, restStepTotal, sleepTotal, wearStepTotal, stepTotal, skinTemperature,
                wakeupTimes, sleepEfficiency, caloriesSport, caloriesMetabolism, sportsTimeTotal, activityName, uv,
                bplp, bphp, bphr, bptime, bpcount, mdweight, mdbodyfat, mnIsmanual, mlBstime, mnBscount, clingId, bodyTemperature, sweatSugarLast,
                bloodSugar, lacticAcidLast, spo2Last, hrvLast, stressLast, atmLast);
    }

    /**
     * Locale.US fixes the decimal point to '.' whatever the device locale is. The bracketed part
     * is beginTime formatted by DateUtils.formatDateTimeMinutes.
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "day=%d, (%s), cal=%.3f, dist=%d, sleep=%d, step=%d, hr =%d, temp=%f, uv=%d, bphp=%d, bplp=%d, bphr=%d, bptime=%d, bpcount=%d, " +
                        "mdWeight=%.3f, mdBodyFat=%.3f, mnIsmanual=%d, mlTime=%d, mnCount=%d, mBodyTemp=%f," +
                        "mdSweatSugar=%f, mdBloodSugar=%f,mdLacticAcid=%f, mnSpo2=%d,mdHrv=%f,mdStress=%f," +
                        " mdAtm=%f, mdGlucose=%f",
                beginTime, DateUtils.formatDateTimeMinutes(beginTime), caloriesTotal, distanceTotal, sleepTotal, stepTotal, heartRate, skinTemperature, uv, bpHighPressure, bpLowPressure, bpHeartRate, bpTime, bpCount,
                weight, bodyFat, manualFlag, bsTime, bsCount, bodyTemperature, sweatSugarLast, bloodSugar, lacticAcidLast,
                spo2Last, hrvLast, stressLast, atmLast, glucoseLast);
    }

    /**
     * Delegates to load, so items must not be null here either.
     */
    public HealthRecord(Map items) {
        load(items);
    }
}
