/*
 * Holds one body-composition measurement: weight, height, age, impedance and a set of derived
 * values, most of them paired with an int category. loadFromMap fills every field from a map in
 * one pass, taking the upload flag from its second argument rather than from the map. Getters and
 * setters give field-by-field access, and toString prints every value on one line. A new instance
 * starts with every field zero or null.
 */
package app.model2;

import app.util.DisplayUtils;

import java.util.Map;

public class WeightData {
    /**
     * Starts at 0 and is changed only by the setter or by loadFromMap's second argument, never by
     * a map key.
     */
    private int hasUploaded = 0;
    /**
     * Read from the time key.
     */
    private long timestamp;             //时间戳
    private double weightKg;            //体重
    private int  age;                  //年龄
    private double heightCm;            //身高
    private int  isManual;             //是否手动录入
    private String version;            //版本号
    private int impedance;             //阻抗
    private double bmi;                 //bmi值
    /**
     * Each *Type int pairs with the value above it and comes from the same key with _type
     * appended, as with bmi and bmi_type; bodyAge, nofatWeight and health have no such pair.
     */
    private int bmiType;               //bmi类别
    private double bodyfat;             //体脂值
    private int bodyfatType;
    private double visceralfat;         //内脏脂肪
    private int visceralfatType;
    private double skinfat;             //皮下脂肪
    private int skinfatType;
    private double calorie;             //卡路里
    private int calorieType;
    private double water;               //含水量
    private int waterType;
    private double skeletalMuscle;      //骨骼肌
    private int skeletalMuscleType;
    private double bone;                //骨量
    private int boneType;
    private double protein;             //蛋白质
    private int proteinType;
    private double bodyAge;             //身体年龄
    private double muscle;              //肌肉
    private int muscleType;
    private double nofatWeight;         //去脂体重
    /**
     * Read from body_type on its own; it is not a pair for bodyAge.
     */
    private int bodyType;              //身型
    private double heart;               //心率
    private int heartType;             //心率类别
    private double health;              //健康分

    public int getSkinfatType() {
        return skinfatType;
    }

    /**
     * Every field stays zero or null until the setters or loadFromMap are called.
     */
    public WeightData() {

    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getVersion() {
        return version;
    }

    public double getVisceralfat() {
        return visceralfat;
    }
    public int getVisceralfatType() {
        return visceralfatType;
    }

    public double getWater() {
        return water;
    }

    public int getWaterType() {
        return waterType;
    }

    public double getWeightKg() {
        return weightKg;
    }

    /**
     * Setters store their argument as is, with no range check and no consistency check against the
     * paired Type field.
     */
    public void setAge(int age) {
        this.age = age;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public void setBmiType(int bmiType) {
        this.bmiType = bmiType;
    }

    public void setBodyAge(double bodyAge) {
        this.bodyAge = bodyAge;
    }

    public void setBodyType(int bodyType) {
        this.bodyType = bodyType;
    }

    public void setBodyfat(double bodyfat) {
        this.bodyfat = bodyfat;
    }

    public void setBodyfatType(int bodyfatType) {
        this.bodyfatType = bodyfatType;
    }

    public void setBone(double bone) {
        this.bone = bone;
    }

    public void setBoneType(int boneType) {
        this.boneType = boneType;
    }

    public void setCalorie(double calorie) {
        this.calorie = calorie;
    }

    public void setCalorieType(int calorieType) {
        this.calorieType = calorieType;
    }

    /**
     * A null map changes nothing, not even hasUploaded, because that assignment sits inside the
     * null check. Otherwise every field is overwritten.
     */
    public void loadFromMap(Map map, int hasUploaded){
        if (map != null) {
            this.timestamp = DisplayUtils.getLong(map, "time");
            this.weightKg = DisplayUtils.getDouble(map, "weight");
            this.age = DisplayUtils.getInt(map, "age");
            // Keys are lowercase snake_case, so weightKg comes from weight and heightCm from
            // height.
            this.heightCm = DisplayUtils.getDouble(map, "height");
            this.hasUploaded = hasUploaded;
            this.isManual = DisplayUtils.getInt(map, "ismanual");
            this.version = DisplayUtils.getString(map, "version");
            this.impedance = DisplayUtils.getInt(map, "impedance");
            this.bmi = DisplayUtils.getDouble(map, "bmi");
            this.bmiType = DisplayUtils.getInt(map, "bmi_type");
            this.bodyfat = DisplayUtils.getDouble(map, "bodyfat");
            this.bodyfatType = DisplayUtils.getInt(map, "bodyfat_type");
            this.bodyAge = DisplayUtils.getDouble(map, "body_age");
            this.bodyType = DisplayUtils.getInt(map, "body_type");
            this.bone = DisplayUtils.getDouble(map, "bone");
            this.boneType = DisplayUtils.getInt(map, "bone_type");
            // calorie is read through the int getter and widened to double, so after a load it
            // holds a whole number; for example, 1234 becomes 1234.0.
            this.calorie = DisplayUtils.getInt(map, "calorie").intValue();
            this.calorieType = DisplayUtils.getInt(map, "calorie_type");
            this.heart = DisplayUtils.getDouble(map, "heart");
            this.heartType = DisplayUtils.getInt(map, "heart_type");
            this.health = DisplayUtils.getDouble(map, "health");
            this.muscle = DisplayUtils.getDouble(map, "muscle");
            this.muscleType = DisplayUtils.getInt(map, "muscle_type");
            this.skinfat = DisplayUtils.getDouble(map, "skinfat");
            this.skinfatType = DisplayUtils.getInt(map, "skinfat_type");
            this.nofatWeight = DisplayUtils.getDouble(map, "nofat_weight");
            this.protein = DisplayUtils.getDouble(map, "protein");
            this.proteinType = DisplayUtils.getInt(map, "protein_type");
            this.skeletalMuscle = DisplayUtils.getDouble(map, "skeletal_muscle");
            this.skeletalMuscleType = DisplayUtils.getInt(map, "skeletal_muscle_type");
            this.visceralfat = DisplayUtils.getDouble(map, "visceralfat");
            this.visceralfatType = DisplayUtils.getInt(map, "visceralfat_type");
            this.water = DisplayUtils.getDouble(map, "water");
            this.waterType = DisplayUtils.getInt(map, "water_type");
        }
    }

    /**
     * The same flag that loadFromMap takes as its second argument.
     */
    public void setHasUploaded(int hasUploaded) {
        this.hasUploaded = hasUploaded;
    }

    public void setHealth(double health) {
        this.health = health;
    }

    public void setHeart(double heart) {
        this.heart = heart;

    }

    public void setHeartType(int heartType) {
        this.heartType = heartType;
    }

    public void setHeightCm(double heightCm) {
        this.heightCm = heightCm;
    }

    public void setImpedance(int impedance) {
        this.impedance = impedance;
    }

    public int getAge() {
        return age;
    }

    public void setIsManual(int isManual) {
        this.isManual = isManual;
    }

    public double getBmi() {
        return bmi;
    }

    public void setMuscle(double muscle) {
        this.muscle = muscle;
    }

    public int getBmiType() {
        return bmiType;
    }

    public void setMuscleType(int muscleType) {
        this.muscleType = muscleType;
    }

    public double getBodyAge() {
        return bodyAge;
    }

    public void setNofatWeight(double nofatWeight) {
        this.nofatWeight = nofatWeight;
    }

    public int getBodyType() {
        return bodyType;
    }

    public void setProtein(double protein) {
        this.protein = protein;
    }

    public double getBodyfat() {
        return bodyfat;
    }

    public void setProteinType(int proteinType) {
        this.proteinType = proteinType;
    }

    public int getBodyfatType() {
        return bodyfatType;
    }

    public void setSkeletalMuscle(double skeletalMuscle) {
        this.skeletalMuscle= skeletalMuscle;
    }

    public double getBone() {
        return bone;
    }

    public void setSkeletalMuscleType(int skeletalMuscleType) {
        this.skeletalMuscleType = skeletalMuscleType;
    }

    public int getBoneType() {
        return boneType;
    }

    public void setSkinfat(double skinfat) {
        this.skinfat = skinfat;
    }

    /**
     * Holds a whole number whenever it was filled by loadFromMap, because of the integer read
     * there.
     */
    public double getCalorie() {
        return calorie;
    }

    public void setSkinfatType(int skinfatType) {
        this.skinfatType = skinfatType;
    }

    public int getCalorieType() {
        return calorieType;
    }

    /**
     * Stores any long, with no check against the time key format.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns 0 unless the setter or a non-null loadFromMap call stored another value.
     */
    public int getHasUploaded() {
        return hasUploaded;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public double getHealth() {
        return health;
    }

    public void setVisceralfat(double visceralfat) {
        this.visceralfat = visceralfat;
    }

    public double getHeart() {
        return heart;
    }

    public void setVisceralfatType(int visceralfatType) {
        this.visceralfatType = visceralfatType;
    }

    public int getHeartType() {
        return heartType;
    }

    public void setWater(double water) {
        this.water = water;
    }

    public double getHeightCm() {
        return heightCm;
    }

    public void setWaterType(int waterType) {
        this.waterType = waterType;
    }

    public int getImpedance() {
        return impedance;
    }

    public void setWeightKg(double weightKg) {
        this.weightKg = weightKg;
    }

    /**
     * Returns the ismanual value unchanged; no meaning is applied to it here.
     */
    public int getIsManual() {
        return isManual;
    }

    public double getMuscle() {
        return muscle;
    }

    public int getMuscleType() {
        return muscleType;
    }

    public double getNofatWeight() {
        return nofatWeight;
    }

    public double getProtein() {
        return protein;
    }

    public int getProteinType() {
        return proteinType;
    }

    public double getSkeletalMuscle() {
        return skeletalMuscle;
    }

    public int getSkeletalMuscleType() {
        return skeletalMuscleType;
    }

    public double getSkinfat() {
        return skinfat;
    }

    /**
     * Labels mostly follow the map keys, but heightcm, weightkg and ismanual are printed in
     * lowercase, and version is wrapped in single quotes.
     */
    @Override
    public String toString() {
        return "WeightParaModel{" +
                "hasUploaded=" + hasUploaded +
                ", timestamp=" + timestamp +
                ", heightcm=" + heightCm +
                ", age=" + age +
                ", ismanual=" + isManual +
                ", impedance=" + impedance +
                ", version='" + version + '\'' +
                ", weightkg=" + weightKg +
                ", bmi=" + bmi +
                ", bmi_type=" + bmiType +
                ", bodyfat=" + bodyfat +
                ", bodyfat_type=" + bodyfatType +
                ", visceralfat=" + visceralfat +
                ", visceralfat_type=" + visceralfatType +
                ", skinfat=" + skinfat +
                ", skinfat_type=" + skinfatType +
                ", calorie=" + calorie +
                ", calorie_type=" + calorieType +
                ", water=" + water +
                ", water_type=" + waterType +
                ", skeletal_muscle=" + skeletalMuscle +
                ", skeletal_muscle_type=" + skeletalMuscleType +
                ", bone=" + bone +
                ", bone_type=" + boneType +
                ", protein=" + protein +
                ", protein_type=" + proteinType +
                ", body_age=" + bodyAge +
                ", muscle=" + muscle +
                ", muscle_type=" + muscleType +
                ", nofat_weight=" + nofatWeight +
                ", body_type=" + bodyType +
                ", heart=" + heart +
                ", heart_type=" + heartType +
                ", health=" + health +
                '}';
    }

    /**
     * Delegates to loadFromMap, so a null map yields the same all-zero object as the no-arg
     * constructor, with hasUploaded staying 0 regardless of the argument.
     */
    public WeightData(Map map, int hasUploaded) {
        loadFromMap(map, hasUploaded);
    }

}
