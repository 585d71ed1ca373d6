package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Core's AppUpdateManager. No Play Store runs here, so it has no update unless a
 * test sets what it reports; each flow it launches is kept by type in launched.
 */
public final class AppUpdateManager {
    public static final AppUpdateInfo NONE = new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, InstallStatus.UNKNOWN, -1);
    public static AppUpdateInfo reported = NONE;
    public static final List<Integer> launched = new ArrayList<>();

    AppUpdateManager() {}

    public Task<AppUpdateInfo> getAppUpdateInfo() { return Task.done(reported); }

    public void registerListener(InstallStateUpdatedListener listener) {}

    public void unregisterListener(InstallStateUpdatedListener listener) {}

    public Task<Void> completeUpdate() {
        return Task.failed(new IllegalStateException("No update was downloaded."));
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, Activity activity,
            AppUpdateOptions options, int requestCode) {
        if (info.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE) return false;
        launched.add(options.appUpdateType());
        return true;
    }
}
