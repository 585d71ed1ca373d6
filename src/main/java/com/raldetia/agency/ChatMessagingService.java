/*
 * Forwards Firebase Cloud Messaging callbacks to ChatPush. A new registration token goes to
 * tokenChanged, and each received message's data map goes to receive.
 */
package com.raldetia.agency;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class ChatMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String firebaseToken) {
        ChatPush.tokenChanged(this, firebaseToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        ChatPush.receive(this, message.getData());
    }
}
