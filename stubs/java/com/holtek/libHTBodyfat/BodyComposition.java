/*
 * A small stand-in for the Holtek body-fat library (not served), written from the app's call:
 * body composition from weight, height, age, sex and the scale's impedance. Fat-free mass follows
 * the published bioelectrical impedance equations of Sun et al. (Am J Clin Nutr 2003;77:331-340):
 * men FFM = -10.68 + 0.65 H2/R + 0.26 W + 0.02 R, women FFM = -9.53 + 0.69 H2/R + 0.17 W + 0.02 R
 * (W in kg, H in cm, R in ohm).
 */
package com.holtek.libHTBodyfat;

public class BodyComposition {
    public static final int OK = 0;
    public static final int ERROR_AGE = 1;
    public static final int ERROR_HEIGHT = 2;
    public static final int ERROR_WEIGHT = 3;
    public static final int ERROR_SEX = 4;
    public static final int ERROR_IMPEDANCE = 5;

    private final double weight;
    private final int height;
    private final int age;
    private final int sex;
    private final int impedance;

    public double bmi;
    public double fatFreeMass;
    public double fatMass;
    public double bodyFatPercentage;

    /** sex is 1 for a man and 0 for a woman. */
    public BodyComposition(double weightKg, int heightCm, int age, int sex, int impedanceOhm) {
        this.weight = weightKg;
        this.height = heightCm;
        this.age = age;
        this.sex = sex;
        this.impedance = impedanceOhm;
    }

    /**
     * Fills the figures and returns OK, or the error of the first input out of range; the BMI is
     * filled whenever weight and height are valid.
     */
    public int calculate() {
        if (weight < 10 || weight > 200) return ERROR_WEIGHT;
        if (height < 90 || height > 220) return ERROR_HEIGHT;
        bmi = weight / Math.pow(height / 100.0, 2);
        if (age < 12 || age > 99) return ERROR_AGE;
        if (sex != 0 && sex != 1) return ERROR_SEX;
        if (impedance < 200 || impedance > 1200) return ERROR_IMPEDANCE;
        double index = (double) height * height / impedance;
        fatFreeMass = sex == 1
                ? -10.68 + 0.65 * index + 0.26 * weight + 0.02 * impedance
                : -9.53 + 0.69 * index + 0.17 * weight + 0.02 * impedance;
        fatFreeMass = Math.max(0, Math.min(weight, fatFreeMass));
        fatMass = weight - fatFreeMass;
        bodyFatPercentage = fatMass / weight * 100;
        return OK;
    }
}
