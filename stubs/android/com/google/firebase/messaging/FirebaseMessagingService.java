package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's messaging service. The push service would call these two methods; here
 * the host (a test or a person's harness) calls them with what the portal stand-in queued.
 */
public abstract class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
