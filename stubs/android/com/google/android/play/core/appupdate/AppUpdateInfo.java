package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/** Stand-in for Play Core's AppUpdateInfo: no update, nothing downloading. */
public final class AppUpdateInfo {
    AppUpdateInfo() {}

    public int updateAvailability() { return UpdateAvailability.UPDATE_NOT_AVAILABLE; }

    public boolean isUpdateTypeAllowed(int type) { return false; }

    public int installStatus() { return InstallStatus.UNKNOWN; }
}
