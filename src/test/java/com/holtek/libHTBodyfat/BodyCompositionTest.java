package com.holtek.libHTBodyfat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The body-fat stand-in that SearchSmartScaleActivity calls when a weighing ends. */
public class BodyCompositionTest {

    @Test
    public void figuresForAKnownMan() {
        BodyComposition man = new BodyComposition(80, 180, 30, 1, 500);
        assertEquals(BodyComposition.OK, man.calculate());
        // FFM = -10.68 + 0.65 * 32400 / 500 + 0.26 * 80 + 0.02 * 500 = 62.24 kg.
        assertEquals(62.24, man.fatFreeMass, 0.001);
        assertEquals(22.2, man.bodyFatPercentage, 0.001);
        assertEquals(24.69, man.bmi, 0.01);
    }

    @Test
    public void noImpedanceGivesOnlyTheBmi() {
        // The screen computes at disconnect with the impedance still 0 when none was measured.
        BodyComposition woman = new BodyComposition(60, 165, 40, 0, 0);
        assertEquals(BodyComposition.ERROR_IMPEDANCE, woman.calculate());
        assertEquals(22.04, woman.bmi, 0.01);
        assertEquals(0, woman.bodyFatPercentage, 0);
    }
}
