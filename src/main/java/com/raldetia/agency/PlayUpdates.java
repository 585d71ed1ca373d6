/*
 * Wraps the Play in-app update API. start checks for an update and launches an immediate or
 * flexible flow. resume relaunches an immediate flow still in progress or reports a finished
 * download, and close unregisters the install listener the constructor added. Outcomes reach
 * Notices: ready hands over a Runnable that installs the downloaded update, and unavailable
 * reports that no flow started.
 */
package com.raldetia.agency;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

final class PlayUpdates {
    interface Notices {
        void ready(Runnable complete);

        void unavailable();
    }

    private final Activity activity;
    private final Notices notices;
    private final AppUpdateManager manager;
    private final InstallStateUpdatedListener listener;
    /** The type of the last flow launched, so resume() relaunches only an immediate one. */
    private boolean immediateLaunched;

    PlayUpdates(Activity activity, Notices notices) {
        this.activity = activity;
        this.notices = notices;
        manager = AppUpdateManagerFactory.create(activity);
        // Every install state change lands here, but only DOWNLOADED is forwarded. start and
        // resume can also report a downloaded update, so ready may arrive more than once.
        listener = state -> {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                notices.ready(manager::completeUpdate);
            }
        };
        manager.registerListener(listener);
    }

    void start(boolean immediate) {
        // The update type checked for availability is the same one launched. A launch the API
        // declines by returning false, a launch that throws, and a failed info query are all
        // reported as unavailable.
        manager.getAppUpdateInfo().addOnSuccessListener(info -> {
            final boolean available = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && info.isUpdateTypeAllowed(immediate ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE);
            if (available) {
                try {
                    // Set before launching, so resume() follows the requested type even when the
                    // launch then fails.
                    immediateLaunched = immediate;
                    final boolean launched = manager.startUpdateFlowForResult(info, activity,
                        AppUpdateOptions.newBuilder(immediate ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE)
                            .build(), 810);
                    if (!launched) notices.unavailable();
                } catch (Exception ignored) {
                    notices.unavailable();
                }
            } else if (info.installStatus() == InstallStatus.DOWNLOADED) {
                notices.ready(manager::completeUpdate);
            } else {
                notices.unavailable();
            }
        }).addOnFailureListener(error -> notices.unavailable());
    }

    void resume() {
        manager.getAppUpdateInfo().addOnSuccessListener(info -> {
            // Only an immediate flow that the manager reports as still in progress is relaunched.
            // Errors here are dropped, and a failed info query has no listener.
            if (immediateLaunched && info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    manager.startUpdateFlowForResult(info, activity,
                        AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(), 810);
                } catch (Exception ignored) {
                }
            } else if (info.installStatus() == InstallStatus.DOWNLOADED) {
                notices.ready(manager::completeUpdate);
            }
        });
    }

    /**
     * Call this when the owner is done with updates; until then the listener stays registered with
     * the manager.
     */
    void close() {
        manager.unregisterListener(listener);
    }
}
