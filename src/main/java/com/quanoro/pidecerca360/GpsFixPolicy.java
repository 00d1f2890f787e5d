/*
 * Filters location fixes by rejecting those that are stale, dated in the future, imprecise or out
 * of order, then accepting the first fix or one that arrives after a 30-second gap.
 */
package com.quanoro.pidecerca360;

final class GpsFixPolicy {
    static boolean accept(long ageMs, long fixElapsedNanos, float accuracyMeters,
                          long lastAcceptedElapsedNanos, float lastAcceptedAccuracyMeters, long sinceLastAcceptedMs) {
        if (ageMs < -5_000L || ageMs > 30_000L) return false;
        if (!Float.isFinite(accuracyMeters) || accuracyMeters <= 0f || accuracyMeters > 250f) return false;
        if (lastAcceptedElapsedNanos > 0L && fixElapsedNanos <= lastAcceptedElapsedNanos) return false;
        if (lastAcceptedElapsedNanos <= 0L) return true;
        if (sinceLastAcceptedMs > 30_000L) return true;
        // With last accuracy 40 m the limit is 80 m; with last accuracy 10 m it is the 50 m floor.
        return accuracyMeters <= Math.max(50f, lastAcceptedAccuracyMeters * 2f);
    }
}
