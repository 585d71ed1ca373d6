package com.google.android.play.core.install;

/** Stand-in for Play Core's InstallState: only its status. */
public abstract class InstallState {
    public abstract int installStatus();
}
