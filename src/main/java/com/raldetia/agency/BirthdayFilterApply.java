package com.raldetia.agency;

import android.widget.EditText;
import android.widget.Spinner;

/**
 * Runnable that holds an activity, a spinner and four text fields. When run, it passes them in
 * constructor order to a static MainActivity method.
 */
public final class BirthdayFilterApply implements Runnable {
    public final MainActivity activity;
    public final Spinner status;
    public final EditText month;
    public final EditText year;
    public final EditText search;
    public final EditText page;

    public BirthdayFilterApply(MainActivity activity, Spinner status, EditText month, EditText year, EditText search, EditText page) {
        this.activity = activity;
        this.status = status;
        this.month = month;
        this.year = year;
        this.search = search;
        this.page = page;
    }

    @Override
    public final void run() {
        // The argument order must match the constructor order, because the fields are passed
        // positionally.
        MainActivity.applyBirthdayFilter(this.activity, this.status, this.month, this.year, this.search, this.page);
    }
}
