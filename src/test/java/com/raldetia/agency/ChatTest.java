/*
 * End-to-end chat tests. Noah acts through an ApiClient on the portal, and the phone app is signed
 * in as Mia, account 2. Noah's messages and pushes reach the app through the room and private
 * views, a bubble activity and notifications. Pushes are read back from Portal.outbox and handed
 * to ChatMessagingService as if they came from Firebase. A later push is changed to check that a
 * mismatched binding shows nothing, and tokens are followed from refresh through sign-out.
 */
package com.raldetia.agency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;

import com.google.firebase.messaging.RemoteMessage;
import com.raldetia.portal.Portal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ChatTest extends PhoneTest {
    @Test
    public void twoMembersChatInTheRoomAndPrivately() throws Exception {
        ApiClient noah = someone("second@agency.example");
        // Peer 0 posts to the shared room; peer 2 sends privately to Mia.
        call(noah, "chat_send", "peer", "0", "text", "Hello room");
        call(noah, "chat_send", "peer", "2", "text", "Hi Mia");
        signIn("member@agency.example");
        Host.press(app, "chat");
        // The room view shows the room message and must not leak the private one.
        Host.until(() -> Host.shows(app, "Hello room") && !Host.shows(app, "Hi Mia"));
        Host.press(app, "Noah North");
        Host.until(() -> Host.shows(app, "Hi Mia"));
        Host.press(app, "Send");
        Host.type(app, "Message", "Hi Noah");
        // A plain Enter key press sends, following the ChatComposer.sendKey rule.
        Host.find(app, "Message").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Host.until(() -> Host.shows(app, "Sent."));
        // Mia's reply lands in Noah's private conversation with account 2 and not in the room.
        assertTrue(page(noah, "chat&peer=2").toString().contains("Hi Noah"));
        assertFalse(page(noah, "chat").toString().contains("Hi Noah"));
    }

    @Test
    public void bubbleOpensTheConversationInTheAppsSession() throws Exception {
        call(someone("second@agency.example"), "chat_send", "peer", "2", "text", "Bubble hello");
        signIn("member@agency.example");
        ActivityController<ChatBubbleActivity> bubble = Robolectric.buildActivity(ChatBubbleActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("dauntless-chat://conversation/2/3"))).setup();
        Host.until(() -> Host.shows(bubble.get(), "Bubble hello"));
        // Tearing down the bubble must leave the main app's session working, as the chat list
        // still loads afterwards.
        bubble.pause().stop().destroy();
        Host.press(app, "chat");
        Host.until(() -> Host.shows(app, "Noah North"));
    }

    @Test
    public void pushShowsTheSenderAndOpensTheConversation() throws Exception {
        ApiClient noah = registeredWithNoah();
        upload(noah, "upload_picture", "picture", image(Bitmap.CompressFormat.PNG), "image/png");
        call(noah, "chat_send", "peer", "2", "text", "Are you there?");
        Map<String, String> data = lastPush();
        // Delivers the portal's latest push to a fresh service instance, as Firebase would.
        Robolectric.buildService(ChatMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Runs the avatar job, and waits until contact data for the pair is fresh before checking
        // the notification title.
        Host.runJob(app, ChatAvatarJobService.class);
        Host.until(() -> ChatContacts.fresh(app, 2, 3));
        Host.until(() -> "Noah North".equals(notification().extras.getString(Notification.EXTRA_TITLE)));
        // Fires the notification's own content intent into the running activity to open the
        // conversation.
        phone.newIntent(shadowOf(notification().contentIntent).getSavedIntent());
        Host.until(() -> Host.shows(app, "Are you there?") && Host.shows(app, "Noah North"));

        // Only the binding reference is wrong here, and the message id is bumped so this is a new
        // message rather than the one already shown.
        data.put("binding_ref", ChatPush.hash("another binding"));
        data.put("message_id", String.valueOf(Long.parseLong(data.get("message_id")) + 1));
        app.getSystemService(NotificationManager.class).cancelAll();
        Robolectric.buildService(ChatMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // A push bound elsewhere must post no notification at all.
        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    @Test
    public void newTokenIsRefreshedByItsJob() throws Exception {
        ApiClient noah = registeredWithNoah();
        // A new token is handed to a job, and the test runs that job.
        Robolectric.buildService(ChatMessagingService.class).create().get().onNewToken("token-2");
        ChatTokenJobService job = Host.runJob(app, ChatTokenJobService.class);
        Host.until(() -> shadowOf(job).getIsJobFinished());
        // Finishing without a reschedule request means the token reached the portal.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        call(noah, "chat_send", "peer", "2", "text", "New phone?");
        JSONArray push = Portal.outbox().getJSONArray("push");
        // The next push for Mia is addressed to the new token.
        assertEquals("token-2", push.getJSONObject(push.length() - 1).getString("token"));

        Host.press(app, "profile");
        Host.press(app, "Sign out");
        Host.until(() -> Host.shows(app, "Email me a sign-in link"));
        call(noah, "chat_send", "peer", "2", "text", "Gone?");
        // After sign-out the outbox gains no push for Mia.
        assertEquals(push.length(), Portal.outbox().getJSONArray("push").length());
    }

    /** Mia signs in on the phone with notifications allowed, which registers it; Noah is on the portal. */
    private ApiClient registeredWithNoah() throws Exception {
        // Without this permission the sign-in would not register the phone for pushes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ApiClient noah = someone("second@agency.example");
        signIn("member@agency.example");
        Host.until(() -> ChatPush.registered(app, 2));
        return noah;
    }

    /**
     * Copies the data object of the newest outbox push into the string map that RemoteMessage is
     * built from.
     */
    private static Map<String, String> lastPush() throws Exception {
        JSONArray push = Portal.outbox().getJSONArray("push");
        JSONObject data = push.getJSONObject(push.length() - 1).getJSONObject("data");
        Map<String, String> out = new HashMap<>();
        for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.put(key, data.getString(key));
        }
        return out;
    }

    private Notification notification() {
        // Takes the first active notification, so callers expect exactly the one chat
        // notification.
        return app.getSystemService(NotificationManager.class).getActiveNotifications()[0].getNotification();
    }
}
