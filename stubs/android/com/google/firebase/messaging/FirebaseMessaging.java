package com.google.firebase.messaging;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's client. No push service can be reached here, so the
 * token is a random value made once per install and kept in the app's own preferences.
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private volatile boolean autoInit = true;

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }

    public Task<String> getToken() {
        try {
            SharedPreferences store = FirebaseApp.getInstance().getApplicationContext()
                    .getSharedPreferences("firebase-messaging-stand-in", 0);
            String token = store.getString("token", "");
            if (token.isEmpty()) {
                token = "stand-in:" + UUID.randomUUID();
                store.edit().putString("token", token).apply();
            }
            return Task.done(token);
        } catch (RuntimeException unset) {
            return Task.failed(unset);
        }
    }
}
