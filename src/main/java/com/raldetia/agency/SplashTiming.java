/*
 * Adds up visible time while running and freezes it while paused, so remaining counts only visible
 * periods. Both the live interval and the total are capped at MAX_MS.
 */
package com.raldetia.agency;

/** Tracks how long the splash has been visible, across pauses and resumes. */
final class SplashTiming {
    static final int DEFAULT_MS = 3000;
    static final int MAX_MS = 10000;

    private int duration = DEFAULT_MS;
    private long visible = 0;
    private long since = 0;
    private boolean running = false;

    void reset(long durationMillis, long nowMillis, boolean resumed) {
        duration = validDuration(durationMillis);
        visible = 0;
        since = nowMillis;
        running = resumed;
    }

    void setDuration(long durationMillis) {
        duration = validDuration(durationMillis);
    }

    void resume(long nowMillis) {
        if (running) return;
        since = nowMillis;
        running = true;
    }

    void pause(long nowMillis) {
        if (!running) return;
        // Stores the live interval in visible before clearing running, because elapsed adds live
        // time only while running is true.
        visible = elapsed(nowMillis);
        running = false;
    }

    private long elapsed(long nowMillis) {
        // A clock that moves backward gives 0 live time instead of a negative value.
        long live = running ? Math.min(MAX_MS, Math.max(0, nowMillis - since)) : 0;
        return Math.min(MAX_MS, visible + live);
    }

    long remaining(long nowMillis) { return Math.max(0, duration - elapsed(nowMillis)); }

    static int validDuration(long requested) {
        // For example, both 12000 and -1 fall back to the 3000 ms DEFAULT_MS.
        if (requested < 0 || requested > MAX_MS) return DEFAULT_MS;
        return (int) requested;
    }
}
