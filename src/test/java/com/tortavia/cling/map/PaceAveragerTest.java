/*
 * Calls the static PaceAverager with samples of milliseconds and metres and checks the pace it
 * returns. Each test resets its shared state first, because samples carry over between calls.
 */
package com.tortavia.cling.map;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The recorder's running pace (ms per metre, i.e. s per km) over the recent moving samples. */
public class PaceAveragerTest {
    @Test
    public void tooShortOrTooSmallSamplesAreLeftOut() {
        PaceAverager.reset();
        // 3000 ms over 10 m is 300 ms per metre, which is 300 s per km.
        assertEquals(300, PaceAverager.addSampleAndGetPace(3000, 10));
        // The 400 ms sample is left out and the pace stays 300; the 0.3 m sample below is left out
        // the same way.
        assertEquals(300, PaceAverager.addSampleAndGetPace(400, 10));
        assertEquals(300, PaceAverager.addSampleAndGetPace(3000, 0.3f));
    }

    @Test
    public void theOldestAndNewestFiveAreTrimmedOnceTwentyAreHeld() {
        PaceAverager.reset();
        long pace = 0;
        for (int i = 0; i < 19; i++) {
            pace = PaceAverager.addSampleAndGetPace(i < 5 || i >= 15 ? 6000 : 3000, 10);
        }
        // With fewer than twenty samples held, nothing is trimmed. Nine 6000 samples and ten 3000
        // samples give 84000 ms over 190 m, which is 442 after truncation.
        assertEquals(442, pace);
        // The twentieth sample lets the oldest five and the newest five be trimmed, all of them
        // 6000. That leaves ten 3000 samples, for a pace of 300.
        assertEquals(300, PaceAverager.addSampleAndGetPace(6000, 10));
    }
}
