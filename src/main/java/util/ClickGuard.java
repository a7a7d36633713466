package util;

import android.os.SystemClock;

/**
 * One app-wide guard against double taps. A tap handler first notes the tap (record, or reset,
 * mark, tick, as callers name it), then asks isBlocked (or isFastClick): true when the tap before
 * it came less than a second earlier. Every tap counts, the blocked ones too.
 */
public final class ClickGuard {

    private static final long INTERVAL_MILLIS = 1000;

    // far in the past, so the first tap is never blocked
    private static long lastTapTime = Long.MIN_VALUE / 2;
    private static long sinceLastTap = Long.MAX_VALUE;

    private ClickGuard() {
    }

    public static void record() {
        long now = SystemClock.elapsedRealtime();
        sinceLastTap = now - lastTapTime;
        lastTapTime = now;
    }

    public static void reset() {
        record();
    }

    public static void mark() {
        record();
    }

    public static void tick() {
        record();
    }

    public static boolean isBlocked() {
        return sinceLastTap < INTERVAL_MILLIS;
    }

    public static boolean isFastClick() {
        return isBlocked();
    }
}
