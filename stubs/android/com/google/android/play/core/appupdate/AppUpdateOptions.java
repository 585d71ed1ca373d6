/*
 * Unlike Play Core's builder, this one has no asset-pack deletion setting.
 */
package com.google.android.play.core.appupdate;

/** Stand-in for Play Core's AppUpdateOptions: only the update type. */
public final class AppUpdateOptions {
    private final int type;

    private AppUpdateOptions(int type) { this.type = type; }

    public static Builder newBuilder(int type) { return new Builder(type); }

    public int appUpdateType() { return type; }

    public static final class Builder {
        private final int type;
        Builder(int type) { this.type = type; }
        public AppUpdateOptions build() { return new AppUpdateOptions(type); }
    }
}
