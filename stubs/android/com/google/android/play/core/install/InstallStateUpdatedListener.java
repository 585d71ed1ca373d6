package com.google.android.play.core.install;

/** Stand-in for Play Core's install progress listener. */
public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
