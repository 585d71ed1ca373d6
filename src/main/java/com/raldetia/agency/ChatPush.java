/*
 * Registers this installation for chat push messages and turns incoming pushes into per-peer
 * notifications. A binding (owner, key, base, registration time) and per-peer seen/notified
 * message ids live in private preferences. sync obtains an FCM token and registers it with the
 * server, and tokenChanged plus a persisted job later refresh it through refreshToken. receive
 * checks each push's binding_ref against a SHA-256 of the stored key, broadcasts a change event
 * and posts a notification, and for private messages it schedules an avatar job; refreshContact
 * then stores the contact's name and avatar and reposts that notification quietly. A shared serial
 * counter, bumped by clear and by each sync, lets late callbacks detect that their result is stale
 * and drop it.
 */
package com.raldetia.agency;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;

final class ChatPush {
    static final String EVENT = "com.raldetia.agency.CHAT_CHANGED";
    static final String EXTRA = "chat_notification_account";
    static final String PEER = "chat_notification_peer";
    private static final String PREFS = "agency-chat-push";
    private static final String CHANNEL = "agency_chat";
    /**
     * Every chat notification uses this one id; the tag from tag(peerId) tells peers apart, so tag
     * plus id names one peer's notification.
     */
    private static final int NOTIFICATION = 3301;
    /**
     * A fixed job id means each scheduleToken call replaces any pending refresh job instead of
     * queueing another.
     */
    private static final int TOKEN_JOB = 3312;
    /**
     * Bumped by clear and by every sync start; async callbacks capture the value and drop their
     * result once it no longer matches.
     */
    private static int serial;
    /**
     * User whose registration request is in flight, 0 when none; stops a second sync for the same
     * user from starting another request.
     */
    private static int registeringUid;
    /**
     * Written by foreground and read by receive, which can run on another thread, hence volatile.
     */
    private static volatile int foregroundUid, foregroundPeer;
    private static volatile boolean chatVisible;

    interface Result { void message(String value); }

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /**
     * Created lazily as a 32-character hex id (random UUID with dashes removed) and persisted;
     * clear does not remove it, so it survives sign-out.
     */
    static String installation(Context c) {
        String value = prefs(c).getString("installation", "");
        if (value.isEmpty()) {
            value = UUID.randomUUID().toString().replace("-", "");
            prefs(c).edit().putString("installation", value).apply();
        }
        return value;
    }

    /**
     * Needs a positive user that equals the stored owner and a key of exactly 64 lowercase hex
     * characters, the shape hash produces.
     */
    static boolean registered(Context c, int user) {
        return user > 0 && prefs(c).getInt("owner", 0) == user && prefs(c).getString("key", "").matches("[a-f0-9]{64}");
    }

    /**
     * Defaults to true, so the user is opted in until want(c, false) is called.
     */
    static boolean wanted(Context c) { return prefs(c).getBoolean("wanted", true); }

    /**
     * Turning off disables FCM auto-init (only when Firebase initializes) and wipes the binding;
     * turning on only stores the flag, and registration waits for the next sync.
     */
    static void want(Context c, boolean on) {
        prefs(c).edit().putBoolean("wanted", on).apply();
        if (!on) {
            if (configured(c)) com.google.firebase.messaging.FirebaseMessaging.getInstance().setAutoInitEnabled(false);
            clear(c);
        }
    }

    /**
     * Below API 33 only the app-level enabled switch counts; from 33 the runtime
     * POST_NOTIFICATIONS grant is also required.
     */
    static boolean permission(Context c) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        return m != null && m.areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33 ||
                c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Any exception or a null app counts as not configured, which sync reports as a missing
     * google-services.json.
     */
    static boolean configured(Context c) {
        try { return com.google.firebase.FirebaseApp.initializeApp(c) != null; }
        catch (Exception e) { return false; }
    }

    static void foreground(int accountId, boolean chatOpen, int peerId) {
        foregroundUid = accountId;
        chatVisible = chatOpen;
        foregroundPeer = peerId;
    }

    /**
     * A true result is used up: the flag is stored before returning, so later calls return false.
     * It also returns false while opted out or unconfigured, without using up the flag.
     */
    static boolean askPermissionOnce(Context c) {
        SharedPreferences store = prefs(c);
        if (!wanted(c) || store.getBoolean("permission_asked", false) || !configured(c)) return false;
        store.edit().putBoolean("permission_asked", true).apply();
        return true;
    }

    /**
     * Returns at once if the saved channel id still exists. Otherwise, on API 29+, an old channel
     * at default importance that the user never changed is replaced by a new high-importance id
     * that copies its sound and vibration, because an app cannot raise an existing channel's
     * importance. In every other case CHANNEL is created or updated. Example: old channel at
     * DEFAULT and untouched gives agency_chat_alerts_v2; an old channel whose importance the user
     * set keeps CHANNEL.
     */
    static void channels(Context c) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        if (manager == null) return;
        SharedPreferences store = prefs(c);
        String current = store.getString("alert_channel", "");
        if (!current.isEmpty() && manager.getNotificationChannel(current) != null) return;
        NotificationChannel old = manager.getNotificationChannel(CHANNEL);
        String id = old != null && Build.VERSION.SDK_INT >= 29 &&
                old.getImportance() == NotificationManager.IMPORTANCE_DEFAULT &&
                !old.hasUserSetImportance() ? "agency_chat_alerts_v2" : CHANNEL;
        NotificationChannel next = new NotificationChannel(id, "Agency chat",
                NotificationManager.IMPORTANCE_HIGH);
        next.setDescription("Agency room and private message alerts");
        if (old != null && !id.equals(CHANNEL)) {
            next.setSound(old.getSound(), old.getAudioAttributes());
            next.enableVibration(old.shouldVibrate());
        }
        manager.createNotificationChannel(next);
        store.edit().putString("alert_channel", id).apply();
    }

    /**
     * Calls channels first, so the builder always gets an id whose channel has been created.
     */
    private static String channel(Context c) { channels(c); return prefs(c).getString("alert_channel", CHANNEL); }

    /**
     * Records the highest message id read for a peer. With the chat closed it cancels that peer's
     * notification. With it open on API 30+, it rebuilds that peer's bubble notifications with
     * setSuppressNotification(true) and alert-once, so the bubble stays but the shade entry is
     * hidden.
     */
    static void seen(Context c, long messageId, int peerId, boolean chatOpen) {
        SharedPreferences store = prefs(c);
        String key = "seen:" + peerId;
        // The stored value only grows. Example: stored 50 and messageId 42 leaves 50, and receive
        // drops any id not above max(seen, notified).
        if (messageId > store.getLong(key, 0)) store.edit().putLong(key, messageId).apply();
        if (!chatOpen) cancel(c, peerId);
        else if (Build.VERSION.SDK_INT >= 30) {
            NotificationManager manager = c.getSystemService(NotificationManager.class);
            if (manager == null) return;
            // Only this peer's notifications that carry bubble metadata and a shortcut id are
            // rebuilt; the rest are skipped.
            for (StatusBarNotification existing : manager.getActiveNotifications()) {
                if (!tag(peerId).equals(existing.getTag()) ||
                        existing.getNotification().getBubbleMetadata() == null) continue;
                Notification original = existing.getNotification();
                String shortcutId = original.getShortcutId();
                if (shortcutId == null) continue;
                Notification quiet = Notification.Builder.recoverBuilder(c, original)
                        .setOnlyAlertOnce(true)
                        .setBubbleMetadata(new Notification.BubbleMetadata.Builder(shortcutId)
                                .setDesiredHeight(600).setSuppressNotification(true).build())
                        .build();
                manager.notify(tag(peerId), NOTIFICATION, quiet);
            }
        }
    }

    /**
     * Peer 0 is the agency room, since show titles sender 0 as Agency chat, so its tag is
     * agency-chat:0.
     */
    private static String tag(int peerId) { return "agency-chat:" + peerId; }

    static void cancel(Context c, int peerId) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        if (manager == null) return;
        manager.cancel(tag(peerId), NOTIFICATION);
        // For the room it also cancels the untagged notification with the same id.
        if (peerId == 0) manager.cancel(NOTIFICATION);
    }

    /**
     * Cancels the untagged notification and every active one whose tag has the agency-chat:
     * prefix, which covers all peers.
     */
    static void cancel(Context c) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        if (manager == null) return;
        manager.cancel(NOTIFICATION);
        for (StatusBarNotification existing : manager.getActiveNotifications()) {
            if (existing.getTag() != null && existing.getTag().startsWith("agency-chat:"))
                manager.cancel(existing.getTag(), existing.getId());
        }
    }

    /**
     * Shares the class lock with receive, tokenChanged and the commit block in sync. It cancels
     * the token job and all pending avatar jobs, bumps serial so in-flight callbacks give up,
     * removes the binding and the per-peer counters, resets foreground state, cancels
     * notifications and removes conversation shortcuts. The installation id, wanted,
     * permission_asked, alert_channel and dirty are kept.
     */
    static synchronized void clear(Context c) {
        JobScheduler jobs = c.getSystemService(JobScheduler.class);
        if (jobs != null) jobs.cancel(TOKEN_JOB);
        // A null scheduler gives an empty list, so the loop is skipped.
        for (JobInfo job : jobs == null ? java.util.Collections.<JobInfo>emptyList() :
                jobs.getAllPendingJobs()) {
            if (job.getService().getClassName().equals(ChatAvatarJobService.class.getName()))
                jobs.cancel(job.getId());
        }
        ChatContacts.clear(c);
        serial++;
        registeringUid = 0;
        SharedPreferences store = prefs(c);
        SharedPreferences.Editor cleanup = store.edit().remove("owner").remove("key")
                .remove("base").remove("registered").remove("seen")
                .remove("notified").remove("pending_token");
        // Per-peer seen: and notified: keys have no fixed names, so they are found by scanning all
        // stored keys and removed in the same apply.
        for (String stale : store.getAll().keySet()) {
            if (stale.startsWith("seen:") || stale.startsWith("notified:")) cleanup.remove(stale);
        }
        cleanup.apply();
        foregroundUid = 0;
        chatVisible = false;
        cancel(c);
        // Only dynamic shortcuts with the agency-chat- prefix that show created are collected and
        // then removed as long-lived shortcuts.
        if (Build.VERSION.SDK_INT >= 30) {
            ShortcutManager shortcuts = c.getSystemService(ShortcutManager.class);
            if (shortcuts != null) {
                java.util.List<String> stale = new java.util.ArrayList<>();
                for (ShortcutInfo shortcut : shortcuts.getDynamicShortcuts())
                    if (shortcut.getId().startsWith("agency-chat-")) stale.add(shortcut.getId());
                shortcuts.removeLongLivedShortcuts(stale);
            }
        }
    }

    /**
     * The installation id is read first, then local state is cleared before the server call. done
     * runs on success and failure alike, so the caller always continues.
     */
    static void remove(Context c, ApiClient api, int userId, Runnable done) {
        String installationId = installation(c);
        clear(c);
        Map<String, String> assertions = new LinkedHashMap<>();
        assertions.put("op", "remove");
        assertions.put("installation_id", installationId);
        assertions.put("expected_user_id", String.valueOf(userId));
        api.postRoute("chat_push_device", assertions, new ApiClient.Result() {
            public void done(JSONObject response) { done.run(); }
            public void failed(String message) { done.run(); }
        });
    }

    /**
     * Returns with no message for a non-positive uid, when opted out or without permission; the
     * other outcomes report through result.
     */
    static void sync(Activity c, ApiClient api, int uid, java.util.function.IntSupplier active,
                     Result result) {
        if (uid <= 0 || !wanted(c) || !permission(c)) return;
        if (!configured(c)) { result.message("Chat notifications need the Agency google-services.json. Add it and rebuild this app."); return; }
        SharedPreferences store = prefs(c);
        // A different owner's binding is wiped before registering the new user, once: a second
        // sync while that registration is in flight must not cancel it.
        if (store.getInt("owner", 0) != uid && registeringUid != uid) clear(c);
        // Reached after any owner change has been wiped; a request already in flight for this uid
        // is left to finish.
        if (registeringUid == uid) return;
        // Skips the network when the same user, with no dirty token and the same server base,
        // registered within 30 minutes (30 × 60 × 1000 = 1,800,000 ms). Example: registered 10
        // minutes ago, so only the enabled message is shown.
        if (store.getInt("owner", 0) == uid && !store.getBoolean("dirty", false) &&
                store.getString("base", "").equals(api.base()) &&
                System.currentTimeMillis() - store.getLong("registered", 0) < 30L * 60L * 1000L) {
            result.message("Chat notifications are enabled on this phone."); return;
        }
        channels(c);
        // Clears the pending token before asking for one, so a token that tokenChanged stores
        // during the request shows up at commit as a change.
        store.edit().remove("pending_token").apply();
        final int request = ++serial;
        registeringUid = uid;
        com.google.firebase.messaging.FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            // Drops the token if clear or a newer sync ran meanwhile, or if the active account is
            // no longer uid.
            if (request != serial || active.getAsInt() != uid) return;
            Map<String, String> form = new LinkedHashMap<>();
            form.put("op", "register");
            form.put("installation_id", installation(c));
            form.put("fcm_token", token);
            form.put("firebase_project_id", com.google.firebase.FirebaseApp.getInstance().getOptions().getProjectId());
            form.put("expected_user_id", String.valueOf(uid));
            form.put("device_name", Build.MANUFACTURER + " " + Build.MODEL);
            api.postRoute("chat_push_device", form, new ApiClient.Result() {
                public void done(JSONObject response) {
                    if (request != serial || active.getAsInt() != uid) return;
                    registeringUid = 0;
                    // The server must report both ok and registered; otherwise its message, or a
                    // default, is shown and nothing is stored.
                    if (!response.optBoolean("ok") || !response.optBoolean("registered")) {
                        result.message(response.optString("message", "Notifications could not be registered. Reopen the app to retry.")); return;
                    }
                    // Checks again under the lock because clear can run between the check above
                    // and this commit.
                    synchronized (ChatPush.class) {
                        if (request != serial || active.getAsInt() != uid) return;
                        String pending = store.getString("pending_token", "");
                        // Example: token A was sent but tokenChanged stored B meanwhile, so dirty
                        // becomes true and a refresh job is scheduled. An empty pending token, or
                        // one equal to A, leaves dirty false.
                        boolean changedAfterCompletion = !pending.isEmpty() && !pending.equals(token);
                        store.edit().putInt("owner", uid).putString("key", response.optString("binding_key"))
                                .putString("base", api.base()).putBoolean("dirty", changedAfterCompletion)
                                .putLong("registered", System.currentTimeMillis()).apply();
                        if (changedAfterCompletion) scheduleToken(c);
                    }
                    // The server's configured flag chooses between the enabled message and the
                    // administrator hint.
                    result.message(response.optBoolean("configured") ?
                            "Chat notifications enabled." : "Phone registered. Ask the administrator to enable the existing Firebase server setup and push worker.");
                }
                public void failed(String message) {
                    // A failure only resets state and reports when this request is still the
                    // current one.
                    if (request == serial) registeringUid = 0;
                    if (request == serial) result.message("Notification registration was not confirmed. Reopen the app to retry.");
                }
            });
        }).addOnFailureListener(error -> {
            if (request != serial) return;
            registeringUid = 0;
            result.message("Notifications are not ready. Check internet and Google Play services, then try again.");
        });
    }

    /**
     * Returns the 64-character lowercase hex SHA-256 of the UTF-8 bytes, or an empty string if
     * hashing throws.
     */
    static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // b & 255 turns the signed byte into 0..255 so %02x always writes two digits, for
            // example -1 becomes ff.
            for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b & 255));
            return out.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * A push is accepted only for a positive active owner equal to its recipient, with a
     * well-formed stored key whose hash equals the push's binding reference.
     */
    static boolean matches(int active, String key, int accountId, String reference) {
        return active > 0 && active == accountId && key.matches("[a-f0-9]{64}") &&
                hash(key).equals(reference);
    }

    /**
     * The job is persisted, needs any network, and backs off exponentially from 30 seconds; the
     * fixed id replaces any earlier one.
     */
    private static void scheduleToken(Context c) {
        JobScheduler jobs = c.getSystemService(JobScheduler.class);
        if (jobs == null) return;
        jobs.schedule(new JobInfo.Builder(TOKEN_JOB,
                new ComponentName(c, ChatTokenJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                .setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
    }

    /**
     * Always records the token and marks it dirty, even while unregistered, so the next sync
     * re-registers instead of taking its 30-minute shortcut; the job is scheduled only when opted
     * in with an owner.
     */
    static synchronized void tokenChanged(Context c, String token) {
        prefs(c).edit().putBoolean("dirty", true).putString("pending_token", token).apply();
        if (!wanted(c) || prefs(c).getInt("owner", 0) <= 0) return;
        scheduleToken(c);
    }

    /**
     * Returns null when there is nothing to send or the stored binding is incomplete, otherwise
     * the client with the refresh request in flight. finished receives true when the job should
     * retry.
     */
    static ApiClient refreshToken(Context c, Consumer<Boolean> finished) {
        SharedPreferences store = prefs(c);
        String token = store.getString("pending_token", "");
        String key = store.getString("key", "");
        String base = store.getString("base", "");
        int owner = store.getInt("owner", 0);
        if (!wanted(c) || owner <= 0 || token.isEmpty() || !key.matches("[a-f0-9]{64}") ||
                !base.startsWith("https://")) return null;
        ApiClient client;
        try { client = new ApiClient(base); }
        catch (Exception e) { return null; }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("op", "refresh");
        form.put("installation_id", installation(c));
        form.put("binding_key", key);
        form.put("fcm_token", token);
        client.postRoute("chat_push_device", form, new ApiClient.Result() {
            public void done(JSONObject response) {
                boolean permanent;
                synchronized (ChatPush.class) {
                    // A registered reply or HTTP 401 ends retries; anything else retries. Example:
                    // http_status 500 and not registered gives permanent false, so finished gets
                    // true.
                    permanent = response.optBoolean("registered") || response.optInt("http_status") == 401;
                    // Clears dirty only if owner, key and pending token are unchanged since the
                    // request; a newer token keeps dirty and its pending value.
                    if (response.optBoolean("registered") && store.getInt("owner", 0) == owner &&
                            store.getString("key", "").equals(key) &&
                            store.getString("pending_token", "").equals(token)) {
                        store.edit().putBoolean("dirty", false).remove("pending_token").apply();
                    }
                }
                client.close();
                finished.accept(!permanent);
            }
            public void failed(String message) { client.close(); finished.accept(true); }
        });
        return client;
    }

    /**
     * Holds the class lock so it cannot interleave with clear or the registration commit.
     */
    static synchronized void receive(Context c, Map<String, String> data) {
        if (!"agency_chat".equals(data.get("type"))) return;
        SharedPreferences store = prefs(c);
        int recipient, sender;
        long messageId;
        // Missing fields default to 0; a malformed number drops the whole push.
        try {
            recipient = Integer.parseInt(data.getOrDefault("recipient_id", "0"));
            sender = Integer.parseInt(data.getOrDefault("peer_id", "0"));
            messageId = Long.parseLong(data.getOrDefault("message_id", "0"));
        } catch (Exception ignored) { return; }
        // Needs a positive message id and a sender of 0 (the room) or more, and the binding check
        // must pass.
        if (!wanted(c) || messageId <= 0 || sender < 0 || !matches(
                store.getInt("owner", 0), store.getString("key", ""), recipient,
                data.getOrDefault("binding_ref", ""))) return;
        // The broadcast goes out before the suppression checks, so open screens refresh even when
        // no notification is posted; setPackage keeps it inside this app.
        c.sendBroadcast(new Intent(EVENT).setPackage(c.getPackageName())
                .putExtra(EXTRA, recipient));
        // Silent only when exactly this account's chat with this sender is on screen.
        if (foregroundUid == recipient && chatVisible && foregroundPeer == sender) return;
        if (!permission(c)) return;
        long seen = store.getLong("seen:" + sender, 0);
        long notified = store.getLong("notified:" + sender, 0);
        // Example: seen 40 and notified 45, so id 44 is dropped and id 46 is shown.
        if (messageId <= Math.max(seen, notified)) return;

        show(c, data, recipient, sender, messageId, false);
        // Room messages (sender 0) and senders whose contact data ChatContacts.fresh accepts get
        // no avatar job.
        if (sender <= 0 || ChatContacts.fresh(c, recipient, sender)) return;
        JobScheduler jobs = c.getSystemService(JobScheduler.class);
        if (jobs == null) return;
        // Every push field is copied into the job extras so the avatar job receives the same data.
        PersistableBundle extras = new PersistableBundle();
        for (Map.Entry<String, String> entry : data.entrySet())
            extras.putString(entry.getKey(), entry.getValue());
        try {
            java.util.List<JobInfo> pending = new java.util.ArrayList<>();
            for (JobInfo job : jobs.getAllPendingJobs())
                if (job.getService().getClassName().equals(ChatAvatarJobService.class.getName()))
                    pending.add(job);
            // At 20 pending avatar jobs, the first one listed is cancelled to make room.
            if (pending.size() >= 20) jobs.cancel(pending.get(0).getId());
            // The id depends only on the sender, so a new push replaces that sender's pending job.
            // Example: sender 1000123 gives 40000 + 123 = 40123, the same id as sender 123.
            jobs.schedule(new JobInfo.Builder(40000 + sender % 1000000,
                    new ComponentName(c, ChatAvatarJobService.class)).setExtras(extras)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
        } catch (RuntimeException ignored) {}
    }

    /**
     * enrichment is true when refreshContact reposts; setOnlyAlertOnce then stops the update from
     * sounding again.
     */
    private static void show(Context c, Map<String, String> data, int recipient, int sender,
                             long messageId, boolean enrichment) {
        SharedPreferences store = prefs(c);
        // The action differs per sender, so intents for different senders are not equal and
        // FLAG_UPDATE_CURRENT does not overwrite another sender's extras despite the shared
        // request code.
        Intent open = new Intent(c, MainActivity.class).setAction("agency-chat-" + sender)
                .putExtra(EXTRA, recipient).putExtra(PEER, sender)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(c, NOTIFICATION, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder notice = new Notification.Builder(c, channel(c))
                .setSmallIcon(R.drawable.ic_stat_chat)
                .setContentTitle(sender > 0 ? "Private message" : "Agency chat")
                .setContentText(sender > 0 ? "New private message. Tap to open." :
                        "New message in your agency. Tap to open Chat.")
                .setContentIntent(pending).setAutoCancel(sender == 0)
                .setOnlyAlertOnce(enrichment)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setCategory(Notification.CATEGORY_MESSAGE);
        // On API 30+ a private message gets a long-lived conversation shortcut, a messaging style
        // and a bubble. Any runtime failure, including the explicit throw when ShortcutManager is
        // missing, keeps the plain notification built above.
        if (sender > 0 && Build.VERSION.SDK_INT >= 30) try {
            String shortcutId = "agency-chat-" + recipient + "-" + sender;
            Icon avatar = ChatContacts.icon(c, recipient, sender);
            String contact = ChatContacts.name(c, recipient, sender);
            Person author = new Person.Builder().setName(contact)
                    .setKey(String.valueOf(sender)).setIcon(avatar).build();
            Intent bubbleIntent = new Intent(c, ChatBubbleActivity.class)
                    .setAction(Intent.ACTION_VIEW)
                    .setData(android.net.Uri.parse("dauntless-chat://conversation/"
                            + recipient + "/" + sender))
                    .putExtra(EXTRA, recipient).putExtra(PEER, sender);
            ShortcutManager shortcuts = c.getSystemService(ShortcutManager.class);
            if (shortcuts == null) throw new IllegalStateException();
            shortcuts.pushDynamicShortcut(new ShortcutInfo.Builder(c, shortcutId)
                    .setShortLabel(contact).setIcon(avatar).setIntent(bubbleIntent)
                    .setPerson(author).setLongLived(true).build());
            notice.setContentTitle(contact).setLargeIcon(avatar).setShortcutId(shortcutId)
                    .setStyle(new Notification.MessagingStyle(new Person.Builder()
                            .setName("You").build()).addMessage("New private message. Tap to open.",
                            System.currentTimeMillis(), author))
                    .setBubbleMetadata(new Notification.BubbleMetadata.Builder(shortcutId)
                            .setDesiredHeight(600).setAutoExpandBubble(false)
                            .setSuppressNotification(false).build());
        } catch (RuntimeException ignored) {
            // Falls back to the plain notification without a conversation shortcut.
        }
        // The message id goes into the extras so updateContactNotification can find this exact
        // notification later.
        Bundle proof = new Bundle(); proof.putLong("chat_message_id", messageId);
        notice.addExtras(proof);
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        if (manager == null) return;
        manager.notify(tag(sender), NOTIFICATION, notice.build());
        // The notified id is stored only once notify has been called.
        store.edit().putLong("notified:" + sender, messageId).apply();
    }

    /**
     * Fetches the sender's name and avatar for a push already shown. It returns null when the push
     * or binding fails its checks; otherwise it returns the client in use, and finished reports
     * whether the job should retry.
     */
    static ApiClient refreshContact(Context c, Map<String, String> data,
                                    Consumer<Boolean> finished) {
        SharedPreferences store = prefs(c);
        int owner = store.getInt("owner", 0);
        String key = store.getString("key", "");
        String base = store.getString("base", "");
        int recipient, sender; long messageId;
        try {
            recipient = Integer.parseInt(data.getOrDefault("recipient_id", "0"));
            sender = Integer.parseInt(data.getOrDefault("peer_id", "0"));
            messageId = Long.parseLong(data.getOrDefault("message_id", "0"));
        } catch (Exception ignored) { return null; }
        if (sender <= 0 || messageId <= 0 || !wanted(c) || !matches(owner, key, recipient,
                data.getOrDefault("binding_ref", "")) || !base.startsWith("https://")) return null;
        ApiClient client;
        try { client = new ApiClient(base); } catch (Exception e) { return null; }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("op", "contact");
        form.put("installation_id", installation(c));
        form.put("binding_key", key);
        form.put("peer_id", String.valueOf(sender));
        form.put("message_id", String.valueOf(messageId));
        client.postRoute("chat_push_device", form, new ApiClient.Result() {
            // Results are kept only while the owner, key and opt-in that started the request still
            // hold.
            private boolean valid() {
                return store.getInt("owner", 0) == owner && store.getString("key", "").equals(key) && wanted(c);
            }
            private void finish(boolean retry) { client.close(); finished.accept(retry); }
            public void done(JSONObject response) {
                if (!valid()) { finish(false); return; }
                JSONObject contact = response.optJSONObject("contact");
                // With no matching contact, only HTTP 429 or a 5xx status asks for a retry.
                if (contact == null || contact.optInt("id") != sender) {
                    int status = response.optInt("http_status");
                    finish(status == 429 || status >= 500); return;
                }
                String name = contact.optString("name");
                String encoded = contact.optString("avatar_base64");
                String avatarUrl = contact.optString("avatar_thumb");
                ChatContacts.rememberName(c, owner, sender, name);
                // An inline base64 avatar is used first, then a thumbnail URL, and otherwise the
                // name alone is applied. A base64 decode failure ends without retry.
                if (!encoded.isEmpty()) try { store(Base64.decode(encoded, 0), name); }
                catch (Exception e) { finish(false); }
                else if (!avatarUrl.isEmpty()) client.image(avatarUrl, bytes -> {
                    // A null download asks for a retry.
                    if (bytes == null) { finish(true); return; }
                    store(bytes, name);
                }); else {
                    updateContactNotification(c, data, owner, sender, messageId);
                    finish(false);
                }
            }
            private void store(byte[] bytes, String name) {
                if (!valid()) { finish(false); return; }
                // A bounds-only decode rejects empty images and ones over 16,000,000 pixels before
                // any pixels are allocated.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
                        (long) bounds.outWidth * bounds.outHeight > 16_000_000L) {
                    finish(false); return;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                int sample = 1;
                while (bounds.outWidth / sample > 256 || bounds.outHeight / sample > 256) sample *= 2;
                options.inSampleSize = sample;
                Bitmap avatar = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (avatar == null) { updateContactNotification(c, data, owner, sender, messageId); finish(false); return; }
                // Saved under the lock, and only if the binding is still valid, so a concurrent
                // clear cannot be undone.
                synchronized (ChatPush.class) {
                    if (valid()) ChatContacts.save(c, owner, sender, name, avatar);
                }
                updateContactNotification(c, data, owner, sender, messageId);
                finish(false);
            }
            public void failed(String message) { finish(true); }
        });
        return client;
    }

    /**
     * Reposts only while a notification for this sender with the same message id is still active
     * and that message is unread, so a dismissed or replaced notification is not brought back.
     */
    private static synchronized void updateContactNotification(Context c, Map<String, String> data,
            int recipient, int sender, long messageId) {
        SharedPreferences store = prefs(c);
        if (!wanted(c) || !permission(c) || !matches(store.getInt("owner", 0),
                store.getString("key", ""), recipient, data.getOrDefault("binding_ref", "")) ||
                store.getLong("seen:" + sender, 0) >= messageId) return;
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        if (manager == null) return;
        for (StatusBarNotification existing : manager.getActiveNotifications())
            if (tag(sender).equals(existing.getTag()) &&
                    existing.getNotification().extras.getLong("chat_message_id", 0) == messageId) {
                show(c, data, recipient, sender, messageId, true);
                return;
            }
    }
}
