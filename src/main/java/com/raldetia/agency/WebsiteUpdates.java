/*
 * Offers a newer release described by a JSON state, downloads the APK on a single background
 * thread, checks it, and hands it to the Android installer. offer shows the prompt, download
 * streams the file while hashing it, and validatePackage compares package name, version code and
 * signing certificates with the installed app. The active, closed, foreground and readyToInstall
 * flags are read and written on the main thread, while the worker posts results back through the
 * main Handler. The host activity must forward resume, pause, permissionResult and close so that
 * deferred installs and teardown work.
 */
package com.raldetia.agency;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Offers a published release and verifies the downloaded APK before system installation. */
final class WebsiteUpdates {
    private static final int HTTP_OK = 200;
    private final Activity activity;
    private final Notices notices;
    /**
     * A single thread means only one download runs at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by the progress Cancel button or by close, and polled by the worker between reads.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Volatile so the main thread can disconnect the socket the worker is blocked on.
     */
    private volatile HttpURLConnection connection;
    private ProgressDialog progress;
    private WebsiteUpdateSpec verified;
    /**
     * active blocks new offers while a prompt or download is showing, and closed is permanent
     * after close.
     */
    private boolean active, closed, pendingInstall, foreground, readyToInstall;

    /**
     * Callbacks into the host for toast-style messages and for themed dialog builders.
     */
    interface Notices {
        void message(String message);
        AlertDialog.Builder dialog();
    }

    WebsiteUpdates(Activity activity, Notices notices) {
        this.activity = activity;
        this.notices = notices;
    }

    void offer(String baseUrl, JSONObject state, boolean automatic, boolean installedLatest) {
        // Ignored while another offer or download is in progress or after teardown.
        if (active || closed || activity.isFinishing()) return;

        WebsiteUpdateSpec update;
        // Any failure to build the spec from the state counts as no update being published; only a
        // manual check tells the user so.
        try {
            update = new WebsiteUpdateSpec(baseUrl, state.optString("update_path"), state.optString("sha256"),
                    state.optLong("size_bytes"), state.optInt("latest_version_code"), state.optString("latest_version"), BuildConfig.VERSION_CODE);
        } catch (Exception unavailable) {
            if (!automatic) notices.message("Update delivery is ready. The agency has not published a newer signed APK yet.");
            return;
        }

        SharedPreferences memory = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
        // An automatic check offers each version code only once, unless the caller reports the
        // latest is already installed.
        if (automatic && !installedLatest && memory.getInt("offered-code", 0) == update.code) return;
        active = true;
        AlertDialog dialog = notices.dialog().setTitle("A new chapter is ready")
                .setMessage("Android " + update.name + "\n\n" + state.optString("release_notes") + "\n\nDownload "
                        + String.format(Locale.ROOT, "%.1f", update.bytes / 1_048_576.0)
                        + " MB from your agency. Android asks you to approve installation.")
                .setPositiveButton("Download update", (d, w) -> download(update))
                .setNegativeButton(installedLatest ? "Close" : "Later", null).create();
        // Choosing Download creates the progress dialog before this dialog is dismissed, so active
        // stays true through the download.
        dialog.setOnDismissListener(d -> { if (progress == null) active = false; });
        dialog.show();
        // The version code is recorded when shown, not when accepted, so Later still suppresses
        // the next automatic offer.
        memory.edit().putInt("offered-code", update.code).apply();
    }

    private void download(final WebsiteUpdateSpec update) {
        // Clears any cancel from an earlier attempt.
        cancelled.set(false);
        active = true;
        progress = new ProgressDialog(activity);
        progress.setTitle("Preparing your update");
        progress.setMessage("Downloading from the agency…");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100); progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (d, w) -> {
            // Disconnecting unblocks a pending read so cancellation takes effect promptly.
            cancelled.set(true); HttpURLConnection current = connection; if (current != null) current.disconnect();
        });
        progress.show();

        worker.execute(() -> {
            // Bytes go to download.part and become update.apk only after every check passes.
            File folder = new File(activity.getCacheDir(), "updates"), part = new File(folder, "download.part"), apk = new File(folder, "update.apk");
            try {
                if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create download folder.");
                connection = (HttpURLConnection) new URL(update.url).openConnection();
                // With redirects off, any 3xx response fails the HTTP 200 check below.
                connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000);
                // Identity encoding keeps the byte count and hash over the raw APK bytes rather
                // than a compressed stream.
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive"); connection.setRequestProperty("Accept-Encoding", "identity");
                if (connection.getResponseCode() != HTTP_OK) throw new IOException("The APK could not be downloaded. Refresh and try again.");
                // Content length is -1 when unknown, so it is compared only when the server sends
                // a positive value.
                long declared = connection.getContentLengthLong(); if (declared > 0 && declared != update.bytes) throw new IOException("The APK size does not match the published release.");
                long copied = 0; int lastPercent = -1; MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[64 * 1024];
                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(part)) {
                    for (int read; (read = input.read(buffer)) != -1;) {
                        if (cancelled.get()) throw new IOException("Download cancelled.");
                        // Checked before writing, so the file never grows past the published size.
                        copied += read; if (copied > update.bytes) throw new IOException("Unexpected APK size.");
                        output.write(buffer, 0, read); digest.update(buffer, 0, read);
                        // For example, 524288 of 1048576 bytes gives 50.
                        int percent = (int) (copied * 100 / update.bytes);
                        // Posting only when the percent changes limits main-thread messages to
                        // about 101 per download.
                        if (percent != lastPercent) { lastPercent = percent; main.post(() -> { if (!closed && progress != null) progress.setProgress(percent); }); }
                    }
                }
                // Checked again because a cancel can arrive after the last read returns.
                if (cancelled.get()) throw new IOException("Download cancelled.");
                // The spec's matches receives the computed SHA-256 and the byte count.
                if (!update.matches(digest.digest(), copied)) throw new IOException("Download verification failed. Try again.");
                validatePackage(part, update);
                // The rename comes after validatePackage, so update.apk is replaced only by a file
                // that passed both checks.
                if (apk.exists() && !apk.delete()) throw new IOException("Cannot replace update file.");
                if (!part.renameTo(apk)) throw new IOException("Cannot prepare APK.");
                main.post(() -> {
                    // If the app is in the background, the install waits for resume.
                    if (closed) return; dismiss(); verified = update;
                    if (foreground) install(); else { readyToInstall = true; notices.message("Your verified update is ready. Return to the app to install it."); }
                });
            } catch (Exception failure) {
                // Removes the partial file so a later attempt starts clean.
                part.delete(); String message = failure.getMessage() == null ? "Update download failed." : failure.getMessage();
                main.post(() -> { if (!closed) { dismiss(); notices.message(message); } });
            } finally { HttpURLConnection current = connection; if (current != null) current.disconnect(); connection = null; }
        });
    }

    private void validatePackage(File file, WebsiteUpdateSpec expected) throws IOException {
        // From Android P onward, signing certificates replace the older signatures field.
        PackageManager pm = activity.getPackageManager(); final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags), installed;
        try { installed = pm.getPackageInfo(activity.getPackageName(), flags); } catch (PackageManager.NameNotFoundException missing) { throw new IOException("Cannot verify the installed app."); }
        // The archive must parse, use this app's package name and carry exactly the published
        // version code.
        if (archive == null || !activity.getPackageName().equals(archive.packageName)
                || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode) != expected.code))
            throw new IOException("The APK package/version does not match this release. Ask the administrator to check it.");
        Set<String> archiveSigners = certificates(archive), installedSigners = certificates(installed);
        // Both sets are built as hex strings of each certificate and must match exactly; the empty
        // check stops two unsigned sets from counting as equal.
        if (!archiveSigners.equals(installedSigners) || archiveSigners.isEmpty()) throw new IOException("This APK uses a different signing key. Ask the administrator for a matching signed update.");
    }

    private Set<String> certificates(PackageInfo info) {
        // On P and later the current APK content signers are used, and a missing signingInfo gives
        // an empty set.
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()) : info.signatures;
        Set<String> values = new HashSet<>(); if (signatures != null) for (Signature signature : signatures) values.add(WebsiteUpdateSpec.hex(signature.toByteArray()));
        return values;
    }

    private void install() {
        if (verified == null || closed) return;
        // Without the per-app install permission, the user is sent to settings, and pendingInstall
        // lets permissionResult retry when they return.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            notices.dialog().setTitle("Allow this agency update")
                    .setMessage("Android needs permission to install this downloaded APK. Enable Allow from this source, then return here. You can turn it off afterward.")
                    .setPositiveButton("Open Android settings", (d, w) -> {
                        try { pendingInstall = true; activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), MainActivity.INSTALL_SETTINGS); }
                        catch (Exception unavailable) { pendingInstall = false; notices.message("Android install settings could not be opened."); }
                    }).setNegativeButton("Later", (d, w) -> notices.message("Update downloaded. Use Versions & updates to try installation again.")).show();
            return;
        }
        try {
            // The installer reads the cached APK through this content URI under the app's
            // ".updates" authority, using the read grant added below.
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk");
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("Verified agency update", uri));
            activity.startActivity(intent); notices.message("Follow Android's installation prompt, then reopen the app.");
        } catch (Exception unavailable) { notices.message("Android could not open the installer. Try again from Versions & updates."); }
    }

    void resume() {
        foreground = true;
        // Shows the install prompt that was deferred because the download finished while the app
        // was in the background.
        if (readyToInstall && !closed) { readyToInstall = false; notices.dialog().setTitle("Your update is ready").setMessage("The verified APK has downloaded. Install it now?").setPositiveButton("Install", (d, w) -> install()).setNegativeButton("Later", null).show(); }
    }

    void pause() { foreground = false; }
    /**
     * Acts only when install launched the settings screen itself.
     */
    void permissionResult() {
        if (!pendingInstall) return;
        pendingInstall = false;
        if (activity.getPackageManager().canRequestPackageInstalls()) install();
        else notices.message("Installation permission was not enabled. Your current app remains available.");
    }
    private void dismiss() { if (progress != null) { progress.dismiss(); progress = null; } active = false; }
    /**
     * Cancels and disconnects first so the worker stops reading, then dismisses the progress
     * dialog and interrupts the executor; no later posted result runs because closed is set.
     */
    void close() { closed = true; cancelled.set(true); HttpURLConnection current = connection; if (current != null) current.disconnect(); dismiss(); worker.shutdownNow(); }
}
