/*
 * Turns one day's health summary, held as nested maps, into public fields: six top-level index
 * values plus five inner detail objects. populate reads 'userid' from the outer map and everything
 * else from its 'detail' sub-map, whose own sub-maps feed each detail's populate. The no-arg
 * constructor creates all five details up front, while the Map constructor leaves them to
 * populate, so which details exist afterwards depends on which sub-maps were present. The detail
 * classes are non-static inner classes, so each instance is tied to the record that created it.
 */
package app.model2;

import app.util.DisplayUtils;

import java.util.Map;

//  每日健康数据
public class DailyHealthRecord {

    //用户id
    public int userId;

    //时间
    public long time;

    //指数等级
    public int level;

    //性别
    public int gender;

    //年龄
    public int age;

    //当前健康指数值
    public int healthIndex;

    //当前平均心率指数
    public int heartRate;

    //当前温度指数
    public int temperature;

    //当前睡眠指数
    public int sleep;

    //当前运动指数
    public int step;

    //当前热量指数
    public int calories;

    //心率指数细节
    public HeartRateDetail heartRateDetail = null;

    //温度指数细节
    public TemperatureDetail temperatureDetail = null;

    //睡眠指数细节
    public SleepDetail sleepDetail = null;

    //运动指数细节
    public SportDetail sportDetail = null;

    //热量指数细节
    public CalorieDetail calorieDetail = null;

    /**
     * Every detail starts as an empty instance, so code reading a fresh record can use each one
     * without a null check; all numbers start at zero.
     */
    public DailyHealthRecord() {
        heartRateDetail = new HeartRateDetail();
        temperatureDetail = new TemperatureDetail();
        sleepDetail = new SleepDetail();
        sportDetail = new SportDetail();
        calorieDetail = new CalorieDetail();
    }

    /**
     * Field initializers run before this body, so all five details are null when populate starts;
     * it creates only those whose sub-map is present, plus temperatureDetail in every case.
     */
    public DailyHealthRecord(Map map) {
        populate(map);
    }

    /**
     * The 'detail' entry must be a Map: it is cast and later dereferenced with get, so a missing
     * or non-map entry throws. Calling this again on an existing record refills the same detail
     * objects in place.
     */
    public void populate(Map map) {
        userId = DisplayUtils.getInt(map, "userid");
        Map detailMap = (Map) map.get("detail");
        time = DisplayUtils.getLong(detailMap, "Time");
        level = DisplayUtils.getInt(detailMap, "Level");
        gender = DisplayUtils.getInt(detailMap, "Gender");
        age = DisplayUtils.getInt(detailMap, "Age");
        // Index3 is preferred, with Index2 and then Index as fallbacks whenever the value read is
        // zero or negative; e.g. Index3 = 0, Index2 = 0, Index = 65 gives 65, while Index3 = 80
        // stops at 80.
        healthIndex = DisplayUtils.getInt(detailMap, "Index3");
        if (healthIndex <= 0) {
            healthIndex = DisplayUtils.getInt(detailMap, "Index2");
            if (healthIndex <= 0) {
                healthIndex = DisplayUtils.getInt(detailMap, "Index");
            }
        }
        heartRate = DisplayUtils.getInt(detailMap, "Heart");
        // Temp is used only when Temp2 reads as zero or negative, e.g. Temp2 = 0 and Temp = 36
        // gives 36.
        temperature = DisplayUtils.getInt(detailMap, "Temp2");
        if (temperature <= 0) {
            temperature = DisplayUtils.getInt(detailMap, "Temp");
        }
        sleep = DisplayUtils.getInt(detailMap, "Sleep");
        step = DisplayUtils.getInt(detailMap, "Step");
        calories = DisplayUtils.getInt(detailMap, "Cal");
        // The cast throws ClassCastException if HRD holds a non-map value. When HRD is absent, an
        // existing heartRateDetail keeps its old values, and after the Map constructor it stays
        // null.
        Map heartDetailMap = (Map) (detailMap.get("HRD"));
        if (heartDetailMap != null) {
            if (heartRateDetail == null) {

                heartRateDetail = new HeartRateDetail(heartDetailMap);
            } else {
                heartRateDetail.populate(heartDetailMap);
            }
        }
        // Unlike the other sub-maps, TD2 is type-checked before the cast; when it is missing or
        // not a map, the detail is replaced by a new one holding zeros instead of keeping values
        // from an earlier call.
        Object temperatureObject = detailMap.get("TD2");
        if (temperatureObject != null && temperatureObject instanceof Map) {
            Map temperatureDetailMap = (Map) temperatureObject;
            if (temperatureDetail == null) {
                temperatureDetail = new TemperatureDetail(temperatureDetailMap);
            } else {
                temperatureDetail.populate(temperatureDetailMap);
            }
        } else {
            temperatureDetail = new TemperatureDetail();
        }
        // SLD, SPD and CD follow the HRD pattern: a direct cast, a new detail on first sight, an
        // in-place refill afterwards, and no change (or null) when absent.
        Map sleepDetailMap = (Map) (detailMap.get("SLD"));
        if (sleepDetailMap != null) {
            if (sleepDetail == null) {
                sleepDetail = new SleepDetail(sleepDetailMap);
            } else {
                sleepDetail.populate(sleepDetailMap);
            }
        }
        Map sportDetailMap = (Map) (detailMap.get("SPD"));
        if (sportDetailMap != null) {
            if (sportDetail == null) {
                sportDetail = new SportDetail(sportDetailMap);
            } else {
                sportDetail.populate(sportDetailMap);
            }
        }
        Map calorieDetailMap = (Map) (detailMap.get("CD"));
        if (calorieDetailMap != null) {
            if (calorieDetail == null) {
                calorieDetail = new CalorieDetail(calorieDetailMap);
            } else {
                calorieDetail.populate(calorieDetailMap);
            }
        }
    }

    /**
     * Sixteen ints from the HRD sub-map: one sleep peak value and five value, index and grade
     * triples.
     */
    public class HeartRateDetail {
        public int sleepPeakHr;

        public int restingHr;

        public int restingHrIndex;

        public int restingHrGrade;

        public int fatBurnHr;

        public int fatBurnHrIndex;

        public int fatBurnHrGrade;

        public int cardioHr;

        public int cardioHrIndex;

        public int cardioHrGrade;

        public int sportHr;

        public int sportHrIndex;

        public int sportHrGrade;

        public int maxHr;

        public int maxHrIndex;

        public int maxHrGrade;

        public HeartRateDetail(Map map) {
            populate(map);
        }

        public HeartRateDetail() {

        }

        /**
         * A null map is ignored and every field keeps its current value.
         */
        public void populate(Map map) {
            if (map != null) {
                sleepPeakHr = DisplayUtils.getInt(map, "SPHRI");
                restingHr = DisplayUtils.getInt(map, "RHR");
                restingHrIndex = DisplayUtils.getInt(map, "RHRI");
                restingHrGrade = DisplayUtils.getInt(map, "RHRG");
                fatBurnHr = DisplayUtils.getInt(map, "FHRM");
                fatBurnHrIndex = DisplayUtils.getInt(map, "FHRI");
                fatBurnHrGrade = DisplayUtils.getInt(map, "FHRG");
                cardioHr = DisplayUtils.getInt(map, "BHRM");
                cardioHrIndex = DisplayUtils.getInt(map, "BHRI");
                cardioHrGrade = DisplayUtils.getInt(map, "BHRG");
                sportHr = DisplayUtils.getInt(map, "SHRM");
                sportHrIndex = DisplayUtils.getInt(map, "SHRI");
                sportHrGrade = DisplayUtils.getInt(map, "SHRG");
                maxHr = DisplayUtils.getInt(map, "MHRM");
                maxHrIndex = DisplayUtils.getInt(map, "MHRI");
                maxHrGrade = DisplayUtils.getInt(map, "MHRG");
            }
        }
    }

    /**
     * tempBuckets[i] is always read from the key bucketLabels[i], giving 11 entries.
     */
    public class TemperatureDetail {
        //平均温度
        public float avgTemp;

        //各温度区间的键
        public final String[] bucketLabels = {"TLt27H", "T27_28H", "T28_29H", "T29_30H", "T30_31H",
                "T31_34H", "T34_35H", "T35_36H", "T36_37H", "T37_38H", "TGt38H"};

        //各温度区间的值
        public float tempBuckets[];

        //区间数量
        public final int bucketCount = bucketLabels.length;

        /**
         * bucketCount is already 11 here even when called from the Map constructor, because field
         * initializers run in textual order before any constructor body. The array is allocated
         * only while null, so later calls reuse it; a null map leaves it null.
         */
        public void populate(Map map) {
            if (map != null) {
                avgTemp = DisplayUtils.getFloat(map, "AVGT");
                if (tempBuckets == null) {
                    tempBuckets = new float[bucketCount];
                }
                for (int i = 0; i < bucketCount; i++) {
                    tempBuckets[i] = DisplayUtils.getFloat(map, bucketLabels[i]);
                }
            }
        }

        public TemperatureDetail(Map map) {
            populate(map);
        }

        /**
         * Allocates all 11 buckets as zeros, so tempBuckets is never null on this path.
         */
        public TemperatureDetail() {
            tempBuckets = new float[bucketCount];
        }

    }

    public class SleepDetail {

        public long sleepTime;

        public long sleepGoal;

        public long lightSleep;

        public long deepSleep;

        /**
         * A null map leaves all four values unchanged.
         */
        public void populate(Map map) {
            if (map != null) {
                sleepTime = DisplayUtils.getLong(map, "SLT");
                sleepGoal = DisplayUtils.getLong(map, "SLG");
                lightSleep = DisplayUtils.getLong(map, "LSL");
                deepSleep = DisplayUtils.getLong(map, "DSL");
            }
        }

        public SleepDetail(Map map) {
            populate(map);
        }

        public SleepDetail() {

        }
    }

    public class SportDetail {
        public int sportValue;

        public int sportGoal;

        public void populate(Map map) {
            if (map != null) {
                sportValue = DisplayUtils.getInt(map, "SP");
                sportGoal = DisplayUtils.getInt(map, "SPG");
            }
        }

        public SportDetail(Map map) {
            populate(map);
        }

        public SportDetail() {
        }
    }

    public class CalorieDetail {

        public int calorieTotal;

        public int calorieConsumed;

        public int calorieGoal;

        public void populate(Map map) {
            if (map != null) {
                calorieTotal = DisplayUtils.getInt(map, "CM");
                calorieConsumed = DisplayUtils.getInt(map, "CS");
                calorieGoal = DisplayUtils.getInt(map, "CSG");
            }
        }

        public CalorieDetail(Map map) {
            populate(map);
        }

        public CalorieDetail() {

        }
    }

    /**
     * Only the six index values are printed; userId, time, level, gender, age and the details are
     * left out.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("mnHealthIndex: " + healthIndex);
        builder.append(",mnIndexHeartrate: " + heartRate);
        builder.append(",mnIndexTemp: " + temperature);
        builder.append(",mnIndexSleep: " + sleep);
        builder.append(",mnIndexStep: " + step);
        builder.append(",mnIndexCalories: " + calories);
        return builder.toString();
    }
}
