/*
 * Base for linear barcode readers that work with finder patterns. Each instance keeps scratch
 * arrays, eight counts plus four-entry odd and even counts, sums and rounding errors, and hands
 * them out through the getters. Static helpers screen the count ratios, pick the first matching
 * pattern and nudge one count according to its error.
 */
package decode.finder;

import barcode.LinearBarcodeReader;

import scanning.PatternNotFoundException;

/**
 * finder模式读取的基类
 */
public abstract class AbstractPatternReader extends LinearBarcodeReader {

    private final int[] oddCounts = new int[4];
    private final int[] counts = new int[8];
    private final float[] oddRoundingErrors = new float[4];
    private final float[] evenRoundingErrors = new float[4];
    private final int[] evenCounts = new int[counts.length / 2];
    private final int[] oddSums = new int[counts.length / 2];

    protected AbstractPatternReader() {
    }

    /**
     * Decrements the count with the smallest error, taking the first on ties because the test is
     * strict; errors {0.3, -0.2, 0.1, -0.2} pick index 1. patternErrors must be non-empty and no
     * shorter than patternCounts.
     */
    protected static void decrementMinErrorCount(int[] patternCounts, float[] patternErrors) {
        int minErrorCount = 0;
        float minErrorValue = patternErrors[0];
        for (int i = 1; i < patternCounts.length; i++) {
            if (patternErrors[i] < minErrorValue) {
                minErrorCount = i;
                minErrorValue = patternErrors[i];
            }
        }
        patternCounts[minErrorCount]--;
    }

    /**
     * Same scan for the largest error, incrementing that count instead.
     */
    protected static void incrementMaxErrorCount(int[] patternCounts, float[] patternErrors) {
        int maxErrorCount = 0;
        float maxErrorValue = patternErrors[0];
        for (int i = 1; i < patternCounts.length; i++) {
            if (patternErrors[i] > maxErrorValue) {
                maxErrorCount = i;
                maxErrorValue = patternErrors[i];
            }
        }
        patternCounts[maxErrorCount]++;
    }

    /**
     * 判断前两个元素占总宽度的比例是否在范围内，且最大宽度小于最小宽度的10倍
     */
    protected static boolean isFinderRatio(int[] counts) {
        // Only the first four entries form the ratio, but all entries feed the max/min test.
        // Example: {6, 6, 2, 1} gives 12 / 15 = 0.8, in range, and max 6 < 10 × min 1, so true;
        // {5, 6, 2, 1} gives about 0.786 and fails.
        int firstTwoSum = counts[0] + counts[1];
        float fistStartRatio = (float) firstTwoSum / (firstTwoSum + counts[2] + counts[3]);
        if (fistStartRatio >= 0.7916667f && fistStartRatio <= 0.89285713f){
            int maxCount = Integer.MIN_VALUE;
            int minCount = Integer.MAX_VALUE;
            for (int count : counts) {
                if (count > maxCount) {
                    maxCount = count;
                }
                if (count < minCount) {
                    minCount = count;
                }
            }
            return maxCount < 10 * minCount;
        }
        return false;
    }

    /**
     * Returns the index of the first pattern in array order whose variance is below 0.2, not the
     * closest one.
     */
    protected static int findBestPattern(int[] counts,
                                         int[][] patterns) throws PatternNotFoundException {
        for (int i = 0; i < patterns.length; i++) {
            int[] pattern = patterns[i];
            if (LinearBarcodeReader.patternMatchVariance(counts, pattern, 0.45f) < 0.2f) {
                return i;
            }
        }
        throw PatternNotFoundException.getInstance();
    }

    /**
     * The getters return the same arrays on every call, so callers share their contents and
     * overwrite them.
     */
    protected final int[] getCounts() {
        return counts;
    }

    protected final int[] getOddCounts() {
        return oddCounts;
    }

    protected final int[] getOddSums() {
        return oddSums;
    }

    protected final float[] getEvenRoundingErrors() {
        return evenRoundingErrors;
    }

    protected final int[] getEvenCounts() {
        return evenCounts;
    }

    protected final float[] getOddRoundingErrors() {
        return oddRoundingErrors;
    }


}
