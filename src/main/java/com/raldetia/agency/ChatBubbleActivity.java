package com.raldetia.agency;

import android.content.SharedPreferences;

/** Bubble activity that reads and writes the same preferences as MainActivity. */
public final class ChatBubbleActivity extends MainActivity {
    /**
     * This points at MainActivity's preferences file instead of the default file named after this
     * class.
     */
    @Override
    public SharedPreferences getPreferences(int mode) {
        return getSharedPreferences("MainActivity", mode);
    }
}
