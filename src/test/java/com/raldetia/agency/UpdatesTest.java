/*
 * Robolectric tests of app updates from the portal and from Play. An admin's ApiClient publishes
 * the APK named by the update.apk property, a member checks from the updates screen, and dialog
 * buttons are pressed through Robolectric's latest alert dialog. Because the package manager can't
 * read the download, downloadHolds fixes what it reports for updates/download.part before the
 * check. The Play test sets the static report of AppUpdateManager and must reset it, since it
 * outlives a test.
 */
package com.raldetia.agency;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdatesTest extends PhoneTest {
    /**
     * Read when the class loads; without the property File gets null and no test here can start.
     */
    private static final File APK = new File(System.getProperty("update.apk"));

    private void publish(String minimum) throws Exception {
        // Publishes latest version code 38 with the given minimum, through a separately signed-in
        // admin.
        JSONObject reply = upload(someone("admin@agency.example"), "publish_release", "apk", APK,
                "application/vnd.android.package-archive", "latest_version", "1.0.0-beta.38",
                "latest_version_code", "38", "min_version_code", minimum, "release_notes", "Brighter badges");
        assertTrue(reply.toString(), reply.optBoolean("ok"));
    }

    /**
     * Robolectric's package manager can't read APK signatures, so the host tells it what Android's
     * parser finds in the download: this package at that version, signed by that key. The
     * installed app is signed by the release key.
     */
    private void downloadHolds(String packageName, int version, byte[] key) {
        // The installed app's key; downloads signed with these same bytes pass, and ending in 8
        // instead of 7 makes another key.
        Signature release = new Signature(new byte[]{48, 3, 2, 1, 7}), signer = new Signature(key);
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signingInfo = signedBy(release);
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.setLongVersionCode(version);
        archive.signingInfo = signedBy(signer);
        // Keyed by the path of cacheDir/updates/download.part, so this info applies only if the
        // app parses the download there.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getCacheDir(), "updates/download.part").getAbsolutePath(), archive);
        // Lets the app hand an APK to the installer without being stopped at the
        // install-permission check.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{signer});
        return info;
    }

    /** Waits for the app's dialog to show. */
    private static AlertDialog dialog() throws Exception {
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(String button) throws Exception {
        AlertDialog dialog = dialog();
        // Only the positive and negative buttons are tried; a name on neither clicks nothing.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE})
            if (button.contentEquals(dialog.getButton(which).getText())) dialog.getButton(which).performClick();
    }

    /** A member checks for updates after version 38 is published and downloads it. */
    private void downloadSignedBy(byte[] key) throws Exception {
        signIn("member@agency.example");
        // Set before publishing and checking, so the archive info is in place when the download is
        // parsed.
        downloadHolds(app.getPackageName(), 38, key);
        publish("37");
        Host.press(app, "updates");
        Host.press(app, "Check for updates");
        press("Download update");
    }

    @Test
    public void noApkPublishedSaysSo() throws Exception {
        signIn("member@agency.example");
        Host.press(app, "updates");
        Host.press(app, "Check for updates");
        Host.until(() -> Host.shows(app, "Update delivery is ready. The agency has not published a newer signed APK yet."));
    }

    @Test
    public void verifiedApkGoesToTheInstallerThroughTheProvider() throws Exception {
        downloadSignedBy(new byte[]{48, 3, 2, 1, 7});
        Intent[] started = new Intent[1];
        // The notification prompt from sign-in was started first; the installer comes after it.
        Host.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(started[0].getAction()));
        Intent install = started[0];
        assertEquals(Uri.parse("content://com.raldetia.agency.updates/update.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        try (InputStream served = app.getContentResolver().openInputStream(install.getData())) {
            // The bytes served through the provider must equal the published APK byte for byte.
            assertArrayEquals(Files.readAllBytes(APK.toPath()), served.readAllBytes());
        }
    }

    @Test
    public void apkSignedByAnotherKeyIsRefused() throws Exception {
        downloadSignedBy(new byte[]{48, 3, 2, 1, 8});
        Host.until(() -> Host.shows(app, "This APK uses a different signing key. Ask the administrator for a matching signed update."));
        // A refused download must leave no update.apk in the cache.
        assertFalse(new File(app.getCacheDir(), "updates/update.apk").exists());
    }

    @Test
    public void wrongPublishedSizeIsRefused() throws Exception {
        signIn("member@agency.example");
        publish("37");
        JSONObject release = page(app.api, "meta").getJSONObject("release");
        // One byte more than the file, so the download can't match the published size.
        release.put("size_bytes", release.getLong("size_bytes") + 1);
        // A separate WebsiteUpdates, with its notices sent to the activity, lets the test offer
        // the altered release directly.
        WebsiteUpdates updates = new WebsiteUpdates(app, new WebsiteUpdates.Notices() {
            public void message(String text) { app.message(text); }
            public AlertDialog.Builder dialog() { return new AlertDialog.Builder(app); }
        });
        updates.offer(app.api.base(), release, false, false);
        press("Download update");
        Host.until(() -> Host.shows(app, "The APK size does not match the published release."));
        assertFalse(new File(app.getCacheDir(), "updates/update.apk").exists());
    }

    /** A flexible Play update finished downloading while the app was away: back in it, a restart is offered. */
    @Test
    public void flexiblePlayUpdateDownloadedIsOfferedOnReturn() throws Exception {
        signIn("member@agency.example");
        // reported and launched are static and outlive this test, hence the reset in finally.
        AppUpdateManager.reported = new AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, InstallStatus.UNKNOWN, AppUpdateType.FLEXIBLE);
        try {
            Host.press(app, "updates");
            Host.press(app, "Check for updates");
            Host.until(() -> !AppUpdateManager.launched.isEmpty());
            AppUpdateManager.reported = new AppUpdateInfo(UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS,
                    InstallStatus.DOWNLOADED, AppUpdateType.FLEXIBLE);
            // Only a pause and resume come between the new report and the expected restart dialog.
            phone.pause().resume();
            assertEquals("Restart the app to finish the update.", shadowOf(dialog()).getMessage().toString());
            // Still a single flexible flow: coming back showed the dialog without launching
            // another.
            assertEquals(List.of(AppUpdateType.FLEXIBLE), AppUpdateManager.launched);
        } finally {
            AppUpdateManager.reported = AppUpdateManager.NONE;
            AppUpdateManager.launched.clear();
        }
    }

    @Test
    public void requiredUpdateBlocksTheApp() throws Exception {
        // Published before launch, so the very first start already sees minimum version code 38.
        publish("38");
        launch();
        Host.until(() -> Host.shows(app, "Update required"));
        assertFalse(Host.shows(app, "Email me a sign-in link"));
        Host.press(app, "Update now");
        // Declining in the dialog leaves the block in place.
        press("Later");
        assertTrue(Host.shows(app, "Update required"));
    }

    @Test
    public void publishedSpecMustBeNewerAndOnThePortal() {
        String sha = "a".repeat(64);
        WebsiteUpdateSpec spec = new WebsiteUpdateSpec("https://v3.portal.example/", "app-download.php?file=" + sha, sha, 10, 38, "b38", 37);
        assertEquals("https://v3.portal.example/app-download.php?file=" + sha, spec.url);
        // A match needs both the same digest bytes and the same size.
        assertTrue(spec.matches(hex(sha), 10));
        assertFalse(spec.matches(hex("b".repeat(64)), 10));
        assertFalse(spec.matches(hex(sha), 11));
        // Lower-case, two digits per byte: 0 gives 00 and -1 (0xFF) gives ff.
        assertEquals("00ff", WebsiteUpdateSpec.hex(new byte[]{0, -1}));
        // Each row must be refused: version 37 not above the 37 passed last, an upper-case hash,
        // size 0, one byte over MAX_BYTES, plain http, and user info in the base.
        for (Object[] bad : new Object[][]{{"https://v3.portal.example/", sha, 10L, 37}, {"https://v3.portal.example/", "A".repeat(64), 10L, 38},
                {"https://v3.portal.example/", sha, 0L, 38}, {"https://v3.portal.example/", sha, WebsiteUpdateSpec.MAX_BYTES + 1, 38},
                {"http://v3.portal.example/", sha, 10L, 38}, {"https://u@v3.portal.example/", sha, 10L, 38}})
            assertThrows(IllegalArgumentException.class, () -> new WebsiteUpdateSpec((String) bad[0], "app-download.php?file=" + bad[1],
                    (String) bad[1], (Long) bad[2], (Integer) bad[3], "b", 37));
        // A path starting with // would resolve to another host, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> new WebsiteUpdateSpec("https://v3.portal.example/", "//elsewhere.example/x", sha, 10, 38, "b", 37));
    }

    private static byte[] hex(String text) {
        byte[] out = new byte[text.length() / 2];
        // Two characters per byte; "ff" parses to 255 and the cast makes it -1, and an odd last
        // character is dropped.
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
