/*
 * Checks ShredMode's pattern bytes and labels, and ProgressTimer's arithmetic, as plain JUnit
 * without Android.
 */
package com.galmelin.android.shredit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import common.ProgressSource;

import java.util.Arrays;

import org.junit.Test;

public class ShredRulesTest {

    @Test
    public void patternLabelsShowTheLastHexByteOrNothingForRandom() {
        // A label is the last pattern byte in lower-case hex without padding, so zero reads 0x0,
        // and Random has no fixed byte and an empty label.
        assertEquals("0x0", ShredMode.Zeros.getPatternLabel(0));
        assertEquals("0x55", ShredMode.ZerosAndOnes.getPatternLabel(0));
        assertEquals("0xaa", ShredMode.OnesAndZeros.getPatternLabel(0));
        assertEquals("", ShredMode.Random.getPatternLabel(0));
    }

    @Test
    public void randomMarkedPatternsAreFreshOnEveryCall() {
        // Mireth returns a new 256-byte array on every call, so two calls differ, while fixed
        // modes give the same byte for any pass number.
        byte[] first = ShredMode.Mireth.getPattern(0);
        assertEquals(256, first.length);
        assertFalse(Arrays.equals(first, ShredMode.Mireth.getPattern(0)));
        assertArrayEquals(new byte[] {(byte) 170}, ShredMode.OnesAndZeros.getPattern(0));
        assertArrayEquals(new byte[] {(byte) 170}, ShredMode.OnesAndZeros.getPattern(5));
    }

    @Test
    public void timeLeftIsElapsedSecondsPerUnitTimesUnitsLeft() {
        ProgressTimer timer = new ProgressTimer(new ProgressSource() {
            public long getCurrentSize() { return 20000; }
            public long getTotalSize() { return 100000; }
        }, 200);
        // Setting elapsedSeconds directly means no time has to pass. Worked example: 60 s over
        // 20000 of 100000 units is 0.003 s per unit, and the 80000 units left give 240 s.
        timer.elapsedSeconds = 60;
        assertEquals(240.0, timer.estimateRemainingTime(), 1e-9);
    }
}
