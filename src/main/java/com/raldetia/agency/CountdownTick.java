package com.raldetia.agency;

import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable that holds nine captured values and forwards them, in constructor order, to a static
 * MainActivity method.
 */
public final class CountdownTick implements Runnable {
    public final MainActivity activity;
    public final int page;
    /**
     * Arrays are held by reference, so writes through stop or time are seen by every other holder of
     * the same array.
     */
    public final boolean[] stop;
    public final long receipt;
    public final String caption;
    public final TextView[] time;
    public final JSONObject countdown;
    public final Runnable reload;
    public final TextView captionView;

    public CountdownTick(MainActivity activity, int page, boolean[] stop, long receipt, String caption, TextView[] time, JSONObject countdown, Runnable reload, TextView captionView) {
        this.activity = activity;
        this.page = page;
        this.stop = stop;
        this.receipt = receipt;
        this.caption = caption;
        this.time = time;
        this.countdown = countdown;
        this.reload = reload;
        this.captionView = captionView;
    }

    @Override
    public final void run() {
        MainActivity.tickCountdown(this.activity, this.page, this.stop, this.receipt, this.caption, this.time, this.countdown, this.reload, this.captionView);
    }
}
