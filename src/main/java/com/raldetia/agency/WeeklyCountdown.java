/*
 * Holds a server-reported weekly allowance minus usage, and derives the remaining whole seconds
 * from elapsed realtime so wall-clock changes do not affect it.
 */
package com.raldetia.agency;

import java.util.Locale;

/** Counts a weekly time budget down locally using monotonic elapsed time. */
public final class WeeklyCountdown {
    private final long budgetMillis;
    private final long receivedElapsedMillis;

    public WeeklyCountdown(long reportedMillis, long usedMillis, long elapsedRealtimeMillis) {
        // Usage above the allowance clamps to zero.
        budgetMillis = Math.max(0L, reportedMillis - usedMillis);
        receivedElapsedMillis = elapsedRealtimeMillis;
    }

    public long remainingSeconds(long currentElapsedMillis) {
        long delta = Math.max(0L, currentElapsedMillis - receivedElapsedMillis);
        long remaining = Math.max(0L, budgetMillis - delta);
        // Rounds up, so 1500 ms left shows 2 seconds and the display reaches zero only when time
        // is fully spent.
        return remaining / 1_000L + (remaining % 1_000L == 0L ? 0L : 1L);
    }

    public static String format(long seconds) {
        // For example, 90061 seconds formats as "1d 01:01:01".
        long s = Math.max(0L, seconds), days = s / 86_400L;
        return (days > 0 ? days + "d " : "") + String.format(
                Locale.US, "%02d:%02d:%02d", (s % 86_400L) / 3_600L, (s % 3_600L) / 60L, s % 60L);
    }
}
