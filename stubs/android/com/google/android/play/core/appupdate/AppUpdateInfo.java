package com.google.android.play.core.appupdate;

/** Stand-in for Play Core's AppUpdateInfo: what the Play Store reports, and the one type it allows. */
public final class AppUpdateInfo {
    private final int availability, status, allowed;

    public AppUpdateInfo(int availability, int status, int allowed) {
        this.availability = availability;
        this.status = status;
        this.allowed = allowed;
    }

    public int updateAvailability() { return availability; }

    public boolean isUpdateTypeAllowed(int type) { return type == allowed; }

    public int installStatus() { return status; }
}
