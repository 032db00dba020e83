/*
 * Keeps a rolling list of duration and distance samples and returns their average pace as total
 * duration divided by total distance, skipping samples at both ends once enough are stored. Each
 * call stores a sample, averages, then retunes the capacity and trim size from the lowest pace
 * seen so far. All state is static and shared, and reset clears it back to the first table row.
 */
package com.tortavia.cling.map;

import app.util.LogUtil;

import java.util.ArrayList;

abstract class PaceAverager {
    private static final String TAG = "PaceAverager";
    // {sample capacity, samples skipped at each end}, picked by the best pace so far
    private static final int PACE_TABLE[][] = {{30, 5}, {10, 2}, {7, 1}};
    private static int maxSamples = 30;
    private static int windowSize = 5;
    private static ArrayList cache = null;
    private static ArrayList samples = null;
    private static long bestPace = Long.MAX_VALUE;

    static long addSampleAndGetPace(long time, float distance)
    {
        // Samples under 500 duration or 0.4 distance are not stored, yet the average is still
        // recomputed from the existing list and returned.
        if (time >= 500L && !(distance < 0.4))
        {
            if (samples == null)
                samples = new ArrayList();
            samples.add(new PaceSample(time, distance));
            // Oldest samples go first; when updateWindow shrinks the capacity, the extra samples
            // are only dropped here on the next stored sample.
            while (samples.size() > maxSamples)
                samples.remove(0);

        }
        long paceValue = averagePace(samples);
        updateWindow(paceValue);


        return paceValue;
    }

    private static long averagePace(ArrayList paceSamples)
    {
        long avgPace = 0L;
        int startIndex = 0;

        if (paceSamples == null || paceSamples.size() <= 0) return  avgPace;
        int endIndex = -1 + paceSamples.size();

        // With capacity 30 and window 5, trimming starts at 20 samples, which then average indices
        // 5 to 14.
        if (paceSamples.size() >= 4 * windowSize || paceSamples.size() >= maxSamples)
        {
            startIndex = windowSize;
            endIndex = paceSamples.size() - windowSize - 1;
        }
        if (endIndex >= startIndex) {
            long totalDuration = 0L;
            float totalDistance = 0.0f;
            for (int k = startIndex; k <= endIndex; k++)
            {
                PaceSample sample = (PaceSample) paceSamples.get(k);
                totalDuration += sample.duration;
                totalDistance += sample.distance;
            }
            // Zero total distance leaves the result at 0; otherwise the quotient is truncated to a
            // long.
            if (totalDistance > 0f)
                avgPace = (long)(totalDuration / totalDistance);
            LogUtil.logInfo(TAG, "avg pace=%d, start index=%d, end=%d", avgPace, startIndex, endIndex);
        }
        return avgPace;
    }

    static void reset(){
        LogUtil.enableTag(TAG);
        if (cache != null) cache.clear();
        if (samples != null) samples.clear();
        bestPace = Long.MAX_VALUE;
        int entry[] = PACE_TABLE[0];
        maxSamples = entry[0];
        windowSize = entry[1];
    }

    private static void updateWindow(long pace)
    {
        // A 0 result never counts as a best pace, and the best only falls until reset, so the
        // chosen row can only move toward smaller windows.
        if (pace > 1L && pace < bestPace)
            bestPace = pace;
        // The lower the best pace, the smaller the capacity and trim: 90 or less gives 7 and 1,
        // under 150 gives 10 and 2. This runs after averaging, so new sizes apply from the next
        // call.
        if (bestPace <= 90L)
        {
            int[] entry = PACE_TABLE[2];
            maxSamples = entry[0];
            windowSize = entry[1];
        }
        else if (bestPace < 150L)
        {
            int[] entry = PACE_TABLE[1];
            maxSamples = entry[0];
            windowSize = entry[1];
        }
        else
        {
            int[] entry = PACE_TABLE[0];
            maxSamples = entry[0];
            windowSize = entry[1];
        }
    }

    static class PaceSample
    {
        long duration;
        float distance;

        PaceSample(long duration, float distance)
        {
            this.duration = duration;
            this.distance = distance;
        }
    }
}
