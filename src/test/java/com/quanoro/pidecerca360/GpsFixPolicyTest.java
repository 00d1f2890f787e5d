/*
 * Pins GpsFixPolicy.accept at its boundaries, one millisecond or metre either side of each limit.
 * The arguments are the fix's age in ms (negative means ahead of now), its timestamp, its
 * accuracy, the last accepted timestamp (0 for none), that fix's accuracy and its age in ms.
 */
package com.quanoro.pidecerca360;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GpsFixPolicyTest {

    /**
     * Only their order matters: NEWER is after LAST.
     */
    private static final long LAST = 1_000_000_000L;
    private static final long NEWER = 2_000_000_000L;

    @Test
    public void acceptsOnlyFreshAccurateNewerFixes() {
        // First fix: no last accepted one.
        assertTrue(GpsFixPolicy.accept(0L, NEWER, 250f, 0L, 0f, Long.MAX_VALUE));
        // Age window: 30 s old and 5 s ahead pass, one step beyond does not.
        assertTrue(GpsFixPolicy.accept(30_000L, NEWER, 10f, 0L, 0f, Long.MAX_VALUE));
        assertFalse(GpsFixPolicy.accept(30_001L, NEWER, 10f, 0L, 0f, Long.MAX_VALUE));
        assertTrue(GpsFixPolicy.accept(-5_000L, NEWER, 10f, 0L, 0f, Long.MAX_VALUE));
        assertFalse(GpsFixPolicy.accept(-5_001L, NEWER, 10f, 0L, 0f, Long.MAX_VALUE));
        // Accuracy bounds.
        assertFalse(GpsFixPolicy.accept(0L, NEWER, 250.5f, 0L, 0f, Long.MAX_VALUE));
        // Zero, NaN and infinite accuracy must all fail; a plain upper cap would let 0 through,
        // and NaN fails every comparison.
        assertFalse(GpsFixPolicy.accept(0L, NEWER, 0f, 0L, 0f, Long.MAX_VALUE));
        assertFalse(GpsFixPolicy.accept(0L, NEWER, Float.NaN, 0L, 0f, Long.MAX_VALUE));
        assertFalse(GpsFixPolicy.accept(0L, NEWER, Float.POSITIVE_INFINITY, 0L, 0f, Long.MAX_VALUE));
        // Not newer than the last accepted fix.
        assertFalse(GpsFixPolicy.accept(0L, LAST, 5f, LAST, 10f, 1_000L));
    }

    @Test
    public void comparesWithTheLastAcceptedAccuracyUnlessItIsOld() {
        // Twice the last accuracy: last 40 m allows 80 m but not 81 m.
        assertTrue(GpsFixPolicy.accept(0L, NEWER, 80f, LAST, 40f, 1_000L));
        // With the last fix 1 s old, 40 × 2 = 80 m is the inclusive limit.
        assertFalse(GpsFixPolicy.accept(0L, NEWER, 81f, LAST, 40f, 1_000L));
        // Floored at 50 m: last 10 m still allows 50 m.
        assertTrue(GpsFixPolicy.accept(0L, NEWER, 50f, LAST, 10f, 1_000L));
        // 2 × 10 m would be only 20 m, so the 50 m floor sets the limit: 50 passes and 51 fails.
        assertFalse(GpsFixPolicy.accept(0L, NEWER, 51f, LAST, 10f, 1_000L));
        // A last fix over 30 s old no longer limits the accuracy.
        assertFalse(GpsFixPolicy.accept(0L, NEWER, 200f, LAST, 10f, 30_000L));
        // At exactly 30 000 ms the last fix still limits (200 > 50 is refused); at 30 001 ms only
        // the 250 m cap applies.
        assertTrue(GpsFixPolicy.accept(0L, NEWER, 200f, LAST, 10f, 30_001L));
    }
}
