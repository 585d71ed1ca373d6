package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.InstallStateUpdatedListener;

/** Stand-in for Play Core's AppUpdateManager: the Play Store never has an update here. */
public final class AppUpdateManager {
    AppUpdateManager() {}

    public Task<AppUpdateInfo> getAppUpdateInfo() { return Task.done(new AppUpdateInfo()); }

    public void registerListener(InstallStateUpdatedListener listener) {}

    public void unregisterListener(InstallStateUpdatedListener listener) {}

    public Task<Void> completeUpdate() {
        return Task.failed(new IllegalStateException("No update was downloaded."));
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, Activity activity,
            AppUpdateOptions options, int requestCode) {
        return false;
    }
}
