package com.google.android.play.core.appupdate;

import android.content.Context;

/**
 * Stand-in for Play Core's in-app update factory. No Play Store runs here, so its manager always
 * answers that no update is available.
 */
public final class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {}

    public static AppUpdateManager create(Context context) { return new AppUpdateManager(); }
}
