/*
 * Drives the app as an admin through each admin page and checks that what is done there reaches
 * members through the member API. Most tests open a page with admin(label), act with Host, wait
 * with Host.until, then read a member's view with page or call. The last test signs in as a member
 * instead and expects every admin route to be refused.
 */
package com.raldetia.agency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldetia.portal.Portal;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class AdminTest extends PhoneTest {
    /**
     * Signs in only when no screen is up yet, so later calls in the same test reuse the admin
     * session.
     */
    private void admin(String label) throws Exception {
        if (app == null) signIn("admin@agency.example");
        Host.press(app, "Admin");
        // Waits for every menu label, so the press below cannot land on a half-built list.
        Host.until(() -> Arrays.stream(AdminMenu.LABELS).allMatch(row -> Host.shows(app, row)));
        Host.press(app, label);
        // The page counts as open once its label shows and the menu row "Members" is gone. On the
        // Members page that label stays on screen, so "Admin overview" serves as the marker
        // instead.
        Host.until(() -> Host.shows(app, label) && !Host.shows(app, label.equals("Members") ? "Admin overview" : "Members"));
    }

    @Test
    public void everyAdminPageOpensUnderItsLabel() throws Exception {
        for (String label : AdminMenu.LABELS) {
            admin(label);
            // This walks the content root to its first child, then that child's first child, then
            // a TextView inside it. Any change to the page layout must keep the title at that
            // spot.
            View title = ((ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            assertEquals(label, ((TextView) ((ViewGroup) title).getChildAt(0)).getText().toString());
        }
    }

    @Test
    public void assignedTaskIsReviewedForTheMember() throws Exception {
        ApiClient mia = someone("member@agency.example");
        admin("Assign tasks");
        Host.choose(app, "2");
        Host.type(app, "Title", "Share the poster");
        Host.press(app, "Assign task");
        Host.until(() -> Host.shows(app, "Task assigned."));
        // The greedy leading ".*" makes the capture the last task_id in the home JSON, not the
        // first. If there were no match, the whole string would come back unchanged.
        String task = page(mia, "home").toString().replaceAll(".*\"task_id\":(\\d+).*", "$1");
        JSONObject sent = upload(mia, "submit_proof", "proof", image(Bitmap.CompressFormat.PNG), "image/png", "kind", "weekly", "task_id", task);
        assertTrue(sent.toString(), sent.optBoolean("ok"));
        admin("Weekly proof review");
        Host.press(app, "Approve");
        Host.until(() -> Host.shows(app, "Proof approved."));
        assertTrue(page(mia, "home").toString().contains("Proof approved."));
    }

    @Test
    public void birthdayFilterNarrowsAndKeepsItsPlace() throws Exception {
        call(someone("member@agency.example"), "set_birthday", "month", "5", "day", "14");
        call(someone("second@agency.example"), "set_birthday", "month", "5", "day", "20");
        admin("Birthday claims");
        // The row carries the current year, so the expected text is built with Year.now rather
        // than a fixed number.
        Host.until(() -> Host.shows(app, "Noah North · " + java.time.Year.now().getValue()));
        Host.choose(app, "unclaimed");
        Host.type(app, "Month", "5");
        Host.type(app, "Search name", "mia");
        Host.press(app, "Apply filter");
        // Both members have May birthdays, on the 14th and the 20th, so only the name search "mia"
        // can tell them apart.
        Host.until(() -> Host.shows(app, "5/14 · unclaimed") && !Host.shows(app, "5/20 · unclaimed"));
        // Page 5 is asked while only one page exists, and the screen must clamp it to "Page 1 of
        // 1".
        Host.type(app, "Page", "5");
        Host.press(app, "Apply filter");
        Host.until(() -> Host.shows(app, "Page 1 of 1") && Host.shows(app, "5/14 · unclaimed"));
        Host.press(app, "Record claim");
        Host.until(() -> Host.shows(app, "Claim recorded.") && !Host.shows(app, "5/14 · unclaimed"));
        // After recording the claim, the filter keeps the search and status it had.
        assertEquals("mia", app.birthdays.query());
        assertEquals("unclaimed", app.birthdays.status());
    }

    @Test
    public void finishedAvatarBecomesHerPicture() throws Exception {
        ApiClient mia = someone("member@agency.example");
        call(mia, "request_avatar", "note", "A fox");
        admin("Avatar requests");
        Host.press(app, "Upload finished avatar");
        Host.pick(app, image(Bitmap.CompressFormat.PNG), "image/png");
        Host.until(() -> Host.shows(app, "Avatar delivered."));
        // The profile must point at image id 1, the only image this test uploads through the
        // admin.
        assertTrue(page(mia, "profile").toString().contains("image.php?id=1"));
    }

    @Test
    public void publishedReleaseAndAnnouncementReachMembers() throws Exception {
        admin("App update center");
        Host.type(app, "Version name", "1.0.0-beta.38");
        Host.type(app, "Version code", "38");
        Host.type(app, "Minimum version code", "37");
        Host.press(app, "Publish release");
        File apk = File.createTempFile("release", ".apk");
        // The file begins with the ZIP local-file header signature that APK archives share, then
        // three filler bytes: 7 bytes in all, which size_bytes must echo below.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4, 1, 2, 3});
        Host.pick(app, apk, "application/vnd.android.package-archive");
        Host.until(() -> Host.shows(app, "Release published."));
        JSONObject release = page(app.api, "meta").getJSONObject("release");
        assertEquals(7, release.getInt("size_bytes"));
        // The download path is keyed by the file's sha256, so the test reads the hash back rather
        // than computing it.
        assertEquals("app-download.php?file=" + release.getString("sha256"), release.getString("update_path"));

        admin("Announcements");
        Host.type(app, "Title", "Team dinner");
        Host.type(app, "Text", "Friday at eight");
        Host.press(app, "Post announcement");
        Host.until(() -> Host.shows(app, "Announcement posted."));
        assertTrue(page(someone("member@agency.example"), "home").toString().contains("Team dinner"));
    }

    @Test
    public void membersGetNoAdminEntryAnd403() throws Exception {
        signIn("member@agency.example");
        assertFalse(Host.shows(app, "Admin"));
        // The route is the assertion message, so a failure names which admin route was not refused
        // with 403.
        for (String route : AdminMenu.ROUTES) assertEquals(route, 403, page(app.api, route).getInt("http_status"));
        assertEquals(403, call(app.api, "assign_task", "member", "all", "title", "x").getInt("http_status"));
        // Exactly one mail is expected in the outbox, so the refused calls add none.
        assertEquals(1, Portal.outbox().getJSONArray("mail").length());
    }
}
