/*
 * Static helpers that turn activity readings into 0 to 100 scores and test bits of a feature mask.
 * Most scores divide a reading by a reference looked up in four-dimensional tables indexed by
 * category, age band, gender and column, or by a hard-coded divisor per category and age. Several
 * scoring methods also write a derived goal into DeviceState.getInstance().pendingGoal, so calling
 * them changes shared state. The FromState variants pass healthScores.cLevel as the category,
 * gender, and age2 as the age. getTableValue picks between two tables through checkLegacyVersion,
 * which reads the device software version and stores its verdict in ClingSharedPreferenceUtil.
 */
package app.util;

import app.model2.UserProfile;

public abstract class StatCalculator {
    /**
     * Returns 0 when there is no shared profile or its status is zero or negative, so every flag
     * test on the result then reads false.
     */
    public static long getCurrentFeatureMask() {
        UserProfile sharedHelper = DeviceState.getInstance().getSharedHelper();
        if (sharedHelper == null || sharedHelper.status <= 0) {
            return 0;
        }
        return sharedHelper.featureMask;
    }

    /**
     * Each flag test masks one bit and checks for a nonzero result; none of the tested bits is the
     * sign bit, so "> 0" is the same as "!= 0" here.
     */
    public static boolean hasStepsFlag(long j) {
        return (1 & j) > 0;
    }

    public static boolean hasCaloriesFlag(long j) {
        return (2 & j) > 0;
    }

    public static boolean hasSleepFlag(long j) {
        return (4 & j) > 0;
    }

    public static boolean hasHeartRateFlag(long j) {
        return (8 & j) > 0;
    }

    public static boolean hasTemperatureFlag(long j) {
        return (16 & j) > 0;
    }

    /**
     * Tests the bit of value 32, the sixth bit.
     */
    public static boolean hasBit20(long j) {
        return (32 & j) > 0;
    }

    public static boolean hasUvFlag(long j) {
        return (64 & j) > 0;
    }

    public static boolean hasVocFlag(long j) {
        return (128 & j) > 0;
    }

    public static boolean hasBloodPressureFlag(long j) {
        return (1024 & j) > 0;
    }

    public static boolean hasWeightFlag(long j) {
        return (2048 & j) > 0;
    }

    public static boolean hasSpo2Flag(long j) {
        return (4096 & j) > 0;
    }

    public static boolean hasStressFlag(long j) {
        return (8192 & j) > 0;
    }

    /**
     * The divisor depends only on category and whether age is under 18; gender is ignored, and any
     * category other than 0, 1 or 2 takes the last branch. Example: category 1, age 30, f = 10
     * gives 10 * 100 / 25 = 40. Only the top is clamped, so a negative f gives a negative result.
     */
    public static float percentByAgeGroup(int category, int gender, int age, float f) {
        float f2;
        if (category == 0) {
            f2 = age < 18 ? 20.0f : 15.0f;
        } else if (category == 1) {
            f2 = age < 18 ? 40.0f : 25.0f;
        } else if (category != 2) {
            f2 = age < 18 ? 75.0f : 60.0f;
        } else {
            f2 = age < 18 ? 55.0f : 40.0f;
        }
        float f3 = (f * 100.0f) / f2;
        if (f3 > 100.0f) {
            return 100.0f;
        }
        return f3;
    }

    /**
     * Scores against column 2 and stores the truncated reference as caloriesGoal. Example:
     * category 1, gender 0, age 30 with the new standard reads 485, so f = 242.5 scores 50; with
     * the other table it reads 1400. For out-of-range indices the reference is 1.0, so any f of at
     * least 1 scores 100.
     */
    public static float percentOfTable(int category, int gender, int age, float f) {
        float tableValue = getTableValue(category, gender, age, 2);
        getTableRate(category, gender, age, 2);
        DeviceState.getInstance().pendingGoal.caloriesGoal = (int) tableValue;
        float f2 = (f * 100.0f) / tableValue;
        return f2 > 100.0f ? 100.0f : f2;
    }

    public static float percentFromState(UserProfile userProfile, float f) {
        return percentOfTable(userProfile.healthScores.cLevel, userProfile.gender, userProfile.age2, f);
    }

    /**
     * Both tables are laid out as [category][ageBand][gender][column] and differ only in column 2.
     * They are rebuilt on every call. Age is not range-checked, so a negative age falls into band
     * 0.
     */
    public static float getTableValue(int category, int gender, int age, int column) {
        float[][][][] fArr = {new float[][][]{new float[][]{new float[]{9000.0f, 480.0f, 1100.0f, 72.0f}, new float[]{7000.0f, 480.0f, 1100.0f, 77.0f}}, new float[][]{new float[]{7500.0f, 420.0f, 1000.0f, 73.0f}, new float[]{7500.0f, 420.0f, 900.0f, 78.0f}}, new float[][]{new float[]{7500.0f, 400.0f, 900.0f, 75.0f}, new float[]{7500.0f, 400.0f, 800.0f, 78.0f}}, new float[][]{new float[]{6000.0f, 380.0f, 800.0f, 76.0f}, new float[]{5000.0f, 380.0f, 700.0f, 79.0f}}}, new float[][][]{new float[][]{new float[]{13000.0f, 490.0f, 1500.0f, 64.0f}, new float[]{11000.0f, 490.0f, 1500.0f, 68.0f}}, new float[][]{new float[]{10000.0f, 450.0f, 1400.0f, 65.0f}, new float[]{10000.0f, 450.0f, 1400.0f, 69.0f}}, new float[][]{new float[]{10000.0f, 430.0f, 1300.0f, 66.0f}, new float[]{10000.0f, 430.0f, 1300.0f, 69.0f}}, new float[][]{new float[]{9000.0f, 400.0f, 1300.0f, 67.0f}, new float[]{8000.0f, 400.0f, 1100.0f, 69.0f}}}, new float[][][]{new float[][]{new float[]{17000.0f, 510.0f, 2100.0f, 60.0f}, new float[]{15000.0f, 510.0f, 2000.0f, 65.0f}}, new float[][]{new float[]{14000.0f, 465.0f, 1800.0f, 61.0f}, new float[]{12000.0f, 465.0f, 1700.0f, 65.0f}}, new float[][]{new float[]{14000.0f, 450.0f, 1700.0f, 62.0f}, new float[]{12000.0f, 450.0f, 1600.0f, 64.0f}}, new float[][]{new float[]{12000.0f, 430.0f, 1500.0f, 63.0f}, new float[]{10000.0f, 430.0f, 1400.0f, 65.0f}}}, new float[][][]{new float[][]{new float[]{23000.0f, 525.0f, 2800.0f, 54.0f}, new float[]{21000.0f, 525.0f, 2700.0f, 59.0f}}, new float[][]{new float[]{21000.0f, 500.0f, 2600.0f, 55.0f}, new float[]{20000.0f, 500.0f, 2500.0f, 60.0f}}, new float[][]{new float[]{21000.0f, 480.0f, 2400.0f, 56.0f}, new float[]{20000.0f, 480.0f, 2200.0f, 59.0f}}, new float[][]{new float[]{18000.0f, 450.0f, 2200.0f, 57.0f}, new float[]{16000.0f, 450.0f, 2100.0f, 60.0f}}}};
        float[][][][] fArr2 = {new float[][][]{new float[][]{new float[]{9000.0f, 480.0f, 428.0f, 72.0f}, new float[]{7000.0f, 480.0f, 428.0f, 77.0f}}, new float[][]{new float[]{7500.0f, 420.0f, 389.0f, 73.0f}, new float[]{7500.0f, 420.0f, 350.0f, 78.0f}}, new float[][]{new float[]{7500.0f, 400.0f, 350.0f, 75.0f}, new float[]{7500.0f, 400.0f, 311.0f, 78.0f}}, new float[][]{new float[]{6000.0f, 380.0f, 311.0f, 76.0f}, new float[]{5000.0f, 380.0f, 272.0f, 79.0f}}}, new float[][][]{new float[][]{new float[]{13000.0f, 490.0f, 519.0f, 64.0f}, new float[]{11000.0f, 490.0f, 519.0f, 68.0f}}, new float[][]{new float[]{10000.0f, 450.0f, 485.0f, 65.0f}, new float[]{10000.0f, 450.0f, 485.0f, 69.0f}}, new float[][]{new float[]{10000.0f, 430.0f, 450.0f, 66.0f}, new float[]{10000.0f, 430.0f, 450.0f, 69.0f}}, new float[][]{new float[]{9000.0f, 400.0f, 450.0f, 67.0f}, new float[]{8000.0f, 400.0f, 381.0f, 69.0f}}}, new float[][][]{new float[][]{new float[]{17000.0f, 510.0f, 778.0f, 60.0f}, new float[]{15000.0f, 510.0f, 741.0f, 65.0f}}, new float[][]{new float[]{14000.0f, 465.0f, 667.0f, 61.0f}, new float[]{12000.0f, 465.0f, 630.0f, 65.0f}}, new float[][]{new float[]{14000.0f, 450.0f, 630.0f, 62.0f}, new float[]{12000.0f, 450.0f, 593.0f, 64.0f}}, new float[][]{new float[]{12000.0f, 430.0f, 556.0f, 63.0f}, new float[]{10000.0f, 430.0f, 519.0f, 65.0f}}}, new float[][][]{new float[][]{new float[]{23000.0f, 525.0f, 1108.0f, 54.0f}, new float[]{21000.0f, 525.0f, 1069.0f, 59.0f}}, new float[][]{new float[]{21000.0f, 500.0f, 1029.0f, 55.0f}, new float[]{20000.0f, 500.0f, 990.0f, 60.0f}}, new float[][]{new float[]{21000.0f, 480.0f, 950.0f, 56.0f}, new float[]{20000.0f, 480.0f, 871.0f, 59.0f}}, new float[][]{new float[]{18000.0f, 450.0f, 871.0f, 57.0f}, new float[]{16000.0f, 450.0f, 831.0f, 60.0f}}}};
        // The fallback 1.0 keeps callers that divide by this value away from a zero divisor.
        if (category < 0 || category >= 4 || gender < 0 || gender >= 2 || column < 0 || column >= 4) {
            return 1.0f;
        }
        // Age band index: under 18 is 0, 18 to 34 is 1, 35 to 49 is 2, 50 and over is 3. The band
        // is the second index and gender the third.
        int ageBand = 0;
        if (age >= 18) {
            ageBand = age < 35 ? 1 : age >= 50 ? 3 : 2;
        }
        // A true result from checkLegacyVersion selects fArr2, whose column 2 holds the smaller
        // values.
        return checkLegacyVersion() ? fArr2[category][ageBand][gender][column] : fArr[category][ageBand][gender][column];
    }

    /**
     * Uses the same index layout as getTableValue but has only one table, so the choice from
     * checkLegacyVersion has no effect here. Column 0 is 0.1 in every cell.
     */
    public static float getTableRate(int category, int gender, int age, int column) {
        float[][][][] fArr = {new float[][][]{new float[][]{new float[]{0.1f, 0.2083f, 0.0625f, 3.571f}, new float[]{0.1f, 0.2083f, 0.0667f, 4.35f}}, new float[][]{new float[]{0.1f, 0.238f, 0.0714f, 3.702f}, new float[]{0.1f, 0.238f, 0.0741f, 4.54f}}, new float[][]{new float[]{0.1f, 0.25f, 0.0769f, 4.001f}, new float[]{0.1f, 0.25f, 0.0833f, 4.54f}}, new float[][]{new float[]{0.1f, 0.2632f, 0.083f, 4.167f}, new float[]{0.1f, 0.2632f, 0.0952f, 4.35f}}}, new float[][][]{new float[][]{new float[]{0.1f, 0.2041f, 0.045f, 2.78f}, new float[]{0.1f, 0.2041f, 0.048f, 3.125f}}, new float[][]{new float[]{0.1f, 0.2222f, 0.05f, 2.86f}, new float[]{0.1f, 0.2222f, 0.051f, 3.23f}}, new float[][]{new float[]{0.1f, 0.2326f, 0.053f, 2.94f}, new float[]{0.1f, 0.2326f, 0.056f, 3.23f}}, new float[][]{new float[]{0.1f, 0.25f, 0.056f, 3.03f}, new float[]{0.1f, 0.25f, 0.067f, 3.23f}}}, new float[][][]{new float[][]{new float[]{0.1f, 0.1961f, 0.033f, 2.5f}, new float[]{0.1f, 0.1961f, 0.034f, 2.86f}}, new float[][]{new float[]{0.1f, 0.2151f, 0.04f, 2.56f}, new float[]{0.1f, 0.2151f, 0.041f, 2.86f}}, new float[][]{new float[]{0.1f, 0.2222f, 0.042f, 2.63f}, new float[]{0.1f, 0.2222f, 0.043f, 2.78f}}, new float[][]{new float[]{0.1f, 0.2326f, 0.048f, 2.7f}, new float[]{0.1f, 0.2326f, 0.05f, 2.86f}}}, new float[][][]{new float[][]{new float[]{0.1f, 0.1905f, 0.025f, 2.17f}, new float[]{0.1f, 0.1905f, 0.0256f, 2.44f}}, new float[][]{new float[]{0.1f, 0.2f, 0.027f, 2.22f}, new float[]{0.1f, 0.2f, 0.0282f, 2.51f}}, new float[][]{new float[]{0.1f, 0.2083f, 0.0294f, 2.27f}, new float[]{0.1f, 0.2083f, 0.0313f, 2.44f}}, new float[][]{new float[]{0.1f, 0.2222f, 0.0323f, 2.33f}, new float[]{0.1f, 0.2222f, 0.0333f, 2.5f}}}};
        if (category < 0 || category >= 4 || gender < 0 || gender >= 2 || column < 0 || column >= 4) {
            return 0.1f;
        }
        int ageBand = 0;
        if (age >= 18) {
            ageBand = age < 35 ? 1 : age >= 50 ? 3 : 2;
        }
        return fArr[category][ageBand][gender][column];
    }

    /**
     * Same scheme as percentByAgeGroup with larger divisors. Example: category 2, age 40, f = 40
     * gives 40 * 100 / 80 = 50.
     */
    public static float percentOfCap(int category, int gender, int age, float f) {
        float f2;
        if (category == 0) {
            f2 = age < 18 ? 40.0f : 30.0f;
        } else if (category == 1) {
            f2 = age < 18 ? 75.0f : 50.0f;
        } else if (category != 2) {
            f2 = age < 18 ? 150.0f : 120.0f;
        } else {
            f2 = age < 18 ? 100.0f : 80.0f;
        }
        float f3 = (f * 100.0f) / f2;
        if (f3 > 100.0f) {
            return 100.0f;
        }
        return f3;
    }

    /**
     * Adds 0.2 times the curve score to combinedScore. Every combinedScore branch has weights
     * totalling 0.8, so with all parts at 100 the sum is exactly 100. f goes to the curve, and f2
     * to f5 go to combinedScore in order. The curve call also sets heartRateGoal.
     */
    public static float weightedScore(int category, int gender, int age, float f, float f2, float f3, float f4, float f5) {
        float calcCurveValue = (float) ((calcCurveValue(category, gender, age, f) * 0.2d) + combinedScore(category, gender, age, f2, f3, f4, f5));
        if (calcCurveValue > 100.0f) {
            return 100.0f;
        }
        return calcCurveValue;
    }

    public static float weightedScoreFromState(UserProfile userProfile, float f, float f2, float f3, float f4, float f5) {
        return weightedScore(userProfile.healthScores.cLevel, userProfile.gender, userProfile.age2, f, f2, f3, f4, f5);
    }

    /**
     * Scores steps-like counts against the column 0 reference. Category 0 is linear. Categories 1
     * and 2 rise slowly below a low threshold, stay flat at 10 up to a second threshold, then
     * climb linearly from 10 to 100 at the reference. Example: category 1, gender 0, age 30 reads
     * 10000, so f = 6250 gives (3750 * 90 / 7500) + 10 = 55.
     */
    public static float calcTierScore(int category, int gender, int age, float f) {
        float tableValue = getTableValue(category, gender, age, 0);
        float f2;
        if (category == 0) {
            f2 = (f * 100.0f) / tableValue;
        } else if (category == 1) {
            if (f < 1000.0f) {
                f2 = (f * 10.0f) / 2500.0f;
            } else if (f < 2500.0f) {
                f2 = 10.0f;
            } else {
                f2 = (((f - 2500.0f) * 90.0f) / (tableValue - 2500.0f)) + 10.0f;
            }
        } else if (category == 2) {
            if (f < 2500.0f) {
                f2 = (f * 10.0f) / 5000.0f;
            } else if (f < 5000.0f) {
                f2 = 10.0f;
            } else {
                f2 = (((f - 5000.0f) * 90.0f) / (tableValue - 5000.0f)) + 10.0f;
            }
        } else if (f < 5000.0f) {
            f2 = (f * 10.0f) / 10000.0f;
        } else if (f < 10000.0f) {
            f2 = (float) (f * 0.003d);
        } else {
            f2 = (((f - 10000.0f) * 70.0f) / (tableValue - 10000.0f)) + 30.0f;
        }
        // This lower bound of 1 is applied after the score is computed, so it affects only the
        // stored stepsGoal.
        if (tableValue < 1.0f) {
            tableValue = 1.0f;
        }
        int i4 = (int) tableValue;
        // Only the top is clamped, so a negative f gives a negative score.
        if (f2 > 100.0f) {
            f2 = 100.0f;
        }
        DeviceState.getInstance().pendingGoal.stepsGoal = i4;
        return f2;
    }

    public static float calcTierScoreFromState(UserProfile userProfile, float f) {
        return calcTierScore(userProfile.healthScores.cLevel, userProfile.gender, userProfile.age2, f);
    }

    /**
     * Stores the column 3 reference as heartRateGoal. Readings under 35 score 0, readings up to
     * the reference score 100, and above it each unit costs the column 3 rate. Example: category
     * 0, gender 0, age 10 reads 72 and 3.571, so f = 80 gives 100 - 8 * 3.571 = 71.43. The result
     * is clamped to 0..100.
     */
    public static float calcCurveValue(int category, int gender, int age, float f) {
        float tableValue = getTableValue(category, gender, age, 3);
        float tableRate = getTableRate(category, gender, age, 3);
        DeviceState.getInstance().pendingGoal.heartRateGoal = (int) tableValue;
        float f3 = f < 35.0f ? 0.0f : f <= tableValue ? 100.0f : 100.0f - ((f - tableValue) * tableRate);
        if (f3 > 100.0f) {
            return 100.0f;
        }
        if (f3 < 0.0f) {
            return 0.0f;
        }
        return f3;
    }

    public static float calcCurveValueFromState(UserProfile userProfile, float f) {
        return calcCurveValue(userProfile.healthScores.cLevel, userProfile.gender, userProfile.age2, f);
    }

    /**
     * Each branch weights the four parts so that they total 0.8. Categories other than 0, 1 and 2
     * take the last branch, matching the divisor branches in the helper methods. The arguments map
     * in order to percentOfCap, percentByAgeGroup, percentOfGroup and percentOfCategory.
     */
    public static float combinedScore(int category, int gender, int age, float f, float f2, float f3, float f4) {
        float percentOfCap = percentOfCap(category, gender, age, f);
        float percentByAgeGroup = percentByAgeGroup(category, gender, age, f2);
        float percentOfGroup = percentOfGroup(category, gender, age, f3);
        float percentOfCategory = percentOfCategory(category, gender, age, f4);
        double d;
        if (category == 0) {
            d = (percentOfCap * 0.5d) + (percentByAgeGroup * 0.1d) + (percentOfGroup * 0.1d) + (percentOfCategory * 0.1d);
        } else if (category == 1) {
            d = (percentOfCap * 0.4d) + (percentByAgeGroup * 0.2d) + (percentOfGroup * 0.1d) + (percentOfCategory * 0.1d);
        } else if (category == 2) {
            d = (percentOfCap * 0.2d) + (percentByAgeGroup * 0.3d) + (percentOfGroup * 0.2d) + (percentOfCategory * 0.1d);
        } else {
            d = (percentOfCap * 0.1d) + (percentByAgeGroup * 0.2d) + (percentOfGroup * 0.3d) + (percentOfCategory * 0.2d);
        }
        return (float) d;
    }

    public static float combinedScoreFromState(UserProfile userProfile, float f, float f2, float f3, float f4) {
        return combinedScore(userProfile.healthScores.cLevel, userProfile.gender, userProfile.age2, f, f2, f3, f4);
    }

    public static float calcWeightedMix(int category, long featureMask, float f, float f2, float f3, float f4, float f5) {
        // The slot order follows the bit values 1, 4, 2, 8 and 16, not ascending bits.
        float[] fArr = {hasStepsFlag(featureMask) ? 1.0f : 0.0f, hasSleepFlag(featureMask) ? 1.0f : 0.0f, hasCaloriesFlag(featureMask) ? 1.0f : 0.0f, hasHeartRateFlag(featureMask) ? 1.0f : 0.0f, hasTemperatureFlag(featureMask) ? 1.0f : 0.0f};
        float[] fArr2 = new float[5];
        // Each branch's five base weights total 1. Category 0 and any category outside 1 to 3 use
        // the last set.
        if (category == 1) {
            fArr2[0] = 0.2f;
            fArr2[1] = 0.2f;
            fArr2[2] = 0.2f;
            fArr2[3] = 0.2f;
            fArr2[4] = 0.2f;
        } else if (category == 2) {
            fArr2[0] = 0.25f;
            fArr2[1] = 0.15f;
            fArr2[2] = 0.2f;
            fArr2[3] = 0.25f;
            fArr2[4] = 0.15f;
        } else if (category == 3) {
            fArr2[0] = 0.2f;
            fArr2[1] = 0.1f;
            fArr2[2] = 0.3f;
            fArr2[3] = 0.3f;
            fArr2[4] = 0.1f;
        } else {
            fArr2[0] = 0.2f;
            fArr2[1] = 0.3f;
            fArr2[2] = 0.15f;
            fArr2[3] = 0.15f;
            fArr2[4] = 0.2f;
        }
        float[] fArr3 = new float[5];
        // f7 counts the set flags. With a mask of zero no slot gets a weight, and the result is 0.
        float f7 = 0.0f;
        for (int i2 = 0; i2 < 5; i2++) {
            f7 += fArr[i2];
        }
        // Each set flag takes its own weight plus a share of the weights of unset flags.
        for (int i3 = 0; i3 < 5; i3++) {
            fArr3[i3] = 0.0f;
            if (fArr[i3] > 0.0f) {
                fArr3[i3] = fArr2[i3];
                for (int i4 = 0; i4 < 5; i4++) {
                    if (i4 != i3) {
                        // Splits each unset flag's weight equally among the set flags. The divisor
                        // is then the set-flag count, and for a set neighbour the numerator is 0.
                        // Example with category == 1 and featureMask == 5: flags {1,1,0,0,0}, so slots 0 and 1 each
                        // get 0.2 + 3 * 0.2 / 2 = 0.5, and the shares still total 1.
                        fArr3[i3] = fArr3[i3] + ((fArr2[i4] * (1.0f - fArr[i4])) / (((f7 + 1.0f) - fArr[i3]) - fArr[i4]));
                    }
                }
            }
        }
        // Slot 0 weights f5, slot 1 weights f3, slot 2 weights f4, slot 3 weights f, and slot 4
        // weights f2. Example: category 0 with all five bits set keeps the base weights, giving
        // 0.2*f5 + 0.3*f3 + 0.15*f4 + 0.15*f + 0.2*f2.
        float f8 = (fArr3[0] * f5) + (fArr3[1] * f3) + (fArr3[2] * f4) + (fArr3[3] * f) + (fArr3[4] * f2);
        // Any mix above 99.999 is reported as exactly 100, and no other clamp applies.
        return f8 > 99.999f ? 100.0f : f8;
    }

    public static float calcWeightedMixFromState(UserProfile userProfile, float f, float f2, float f3, float f4, float f5) {
        // Reads featureMask straight from the profile, so unlike getCurrentFeatureMask it does not
        // check status.
        return calcWeightedMix(userProfile.healthScores.cLevel, userProfile.featureMask, f, f2, f3, f4, f5);
    }

    /**
     * The score is the column 1 rate times f, capped at 100. The rate is about 100 divided by the
     * reference. Example: category 0, gender 0, age 10 reads 480 and 0.2083, so f = 240 scores
     * 49.99 and f = 480 scores about 100. activeMinutes becomes the truncated reference times 60,
     * which is 28800 here.
     */
    public static float calcRateScore(int category, int gender, int age, float f) {
        float tableValue = getTableValue(category, gender, age, 1);
        float tableRate = getTableRate(category, gender, age, 1);
        // Like the clamp in calcTierScore, this bound only affects the stored goal, since the
        // score uses the rate alone.
        if (tableValue < 1.0f) {
            tableValue = 1.0f;
        }
        float f2 = tableRate * f;
        int i4 = ((int) tableValue) * 60;
        if (f2 > 100.0f) {
            f2 = 100.0f;
        }
        DeviceState.getInstance().pendingGoal.activeMinutes = i4;
        return f2;
    }

    public static float calcRateScoreFromState(UserProfile userProfile, float f) {
        return calcRateScore(userProfile.healthScores.cLevel, userProfile.gender, userProfile.age2, f);
    }

    /**
     * Uses the same divisors as percentOfGroup, so the two methods return equal results for equal
     * arguments. Example: category 0, age 20, f = 5 gives 50.
     */
    public static float percentOfCategory(int category, int gender, int age, float f) {
        float f2;
        if (category == 0) {
            f2 = age < 18 ? 15.0f : 10.0f;
        } else if (category == 1) {
            f2 = age < 18 ? 20.0f : 15.0f;
        } else if (category != 2) {
            f2 = age < 18 ? 40.0f : 30.0f;
        } else {
            f2 = age < 18 ? 30.0f : 20.0f;
        }
        float f3 = (f * 100.0f) / f2;
        if (f3 > 100.0f) {
            return 100.0f;
        }
        return f3;
    }

    public static float percentOfGroup(int category, int gender, int age, float f) {
        float f2;
        if (category == 0) {
            f2 = age < 18 ? 15.0f : 10.0f;
        } else if (category == 1) {
            f2 = age < 18 ? 20.0f : 15.0f;
        } else if (category != 2) {
            f2 = age < 18 ? 40.0f : 30.0f;
        } else {
            f2 = age < 18 ? 30.0f : 20.0f;
        }
        float f3 = (f * 100.0f) / f2;
        if (f3 > 100.0f) {
            return 100.0f;
        }
        return f3;
    }

    public static boolean checkLegacyVersion() {
        // Starts from the stored flag and recomputes it only when the device reports a non-empty
        // software version. In that case the new verdict is written back, so later calls without
        // device info reuse it.
        boolean isNewCaloriesStandard = ClingSharedPreferenceUtil.getInstance().isNewCaloriesStandard();
        if (!(DeviceState.getInstance().getDeviceInfo() == null || DeviceState.getInstance().getDeviceInfo().softwareVersion == null)) {
            String str = DeviceState.getInstance().getDeviceInfo().softwareVersion;
            if (str != null && str.length() > 0) {
                // The version is parsed as a float, so "1.2" compares as 1.2. A non-numeric string
                // makes Float.valueOf throw NumberFormatException to the caller.
                float floatValue = Float.valueOf(DeviceState.getInstance().getDeviceInfo().softwareVersion).floatValue();
                // The flag is true for the first two upgradable models at version 1.11 or above,
                // for the third at 1.282 or above, and for any of the eight new-standard models at
                // any version.
                if ((DisplayUtils.isFirstUpgradableModel() && floatValue >= 1.11f) || ((DisplayUtils.isSecondUpgradableModel() && floatValue >= 1.11f) || (((DisplayUtils.isThirdUpgradableModel() && floatValue >= 1.282f) || DisplayUtils.isFirstNewStandardModel()) || DisplayUtils.isSecondNewStandardModel() || DisplayUtils.isThirdNewStandardModel() || DisplayUtils.isFourthNewStandardModel() || DisplayUtils.isFifthNewStandardModel() || DisplayUtils.isSixthNewStandardModel()))
                        || DisplayUtils.isSeventhNewStandardModel() || DisplayUtils.isEighthNewStandardModel()) {
                    isNewCaloriesStandard = true;
                } else {
                    isNewCaloriesStandard = false;
                }
                ClingSharedPreferenceUtil.getInstance().setNewCaloriesStandard(isNewCaloriesStandard);
            }
        }
        return isNewCaloriesStandard;
    }
}
