/*
 * Screen tests for the member pages. Each test signs Mia in on the phone, drives the app through
 * Host, and, where a step needs an admin, acts through a second ApiClient. The tests cover the
 * weekly task ring, level proofs and their approval, profile pictures, file-type refusal and the
 * login-reward calendar.
 */
package com.raldetia.agency;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.YearMonth;

import org.junit.Test;

public class MemberPagesTest extends PhoneTest {
    @Test
    public void weeklyProofMovesTheRing() throws Exception {
        // The admin gives Mia, account 2, one task, so the ring starts at 0 of 1.
        call(someone("admin@agency.example"), "assign_task", "member", "2", "title", "Share the poster", "details", "Three stories");
        signIn("member@agency.example");
        // The weekly page is where sign-in lands, and it shows the ring's count.
        Host.until(() -> Host.shows(app, "0 of 1 tasks submitted"));
        Host.press(app, "Submit proof");
        Host.pick(app, image(Bitmap.CompressFormat.PNG), "image/png");
        Host.until(() -> Host.shows(app, "1 of 1 tasks submitted"));
    }

    @Test
    public void levelProofWaitsAsPendingAndItsApprovalRaisesTheLevel() throws Exception {
        signIn("member@agency.example");
        Host.press(app, "level");
        Host.until(() -> Host.shows(app, "Your level: 1"));
        Host.type(app, "Note", "Hosted the meetup");
        Host.press(app, "Send proof");
        Host.pick(app, image(Bitmap.CompressFormat.JPEG), "image/jpeg");
        Host.until(() -> Host.shows(app, "Hosted the meetup\nStatus: pending"));
        // Pulls the digits after "Proof #" out of the level page JSON to get the id the admin
        // reviews.
        String proof = page(app.api, "level").toString().replaceAll(".*\"Proof #(\\d+)\".*", "$1");
        call(someone("admin@agency.example"), "review_proof", "proof_id", proof, "decision", "approve");
        // The page does not pick up the approval by itself; Refresh reloads it.
        Host.press(app, "Refresh");
        Host.until(() -> Host.shows(app, "Your level: 2") && Host.shows(app, "Hosted the meetup\nStatus: approved"));
    }

    @Test
    public void pictureUploadShowsOnProfile() throws Exception {
        signIn("member@agency.example");
        Host.press(app, "profile");
        Host.press(app, "Change picture");
        Host.pick(app, image(Bitmap.CompressFormat.JPEG), "image/jpeg");
        Host.until(() -> Host.shows(app, "Your picture is updated."));
        Host.until(() -> {
            // The picture is taken as the first child of the name label's grandparent, so this
            // rests on the profile header's layout.
            View picture = ((ViewGroup) Host.find(app, "Mia Member").getParent().getParent()).getChildAt(0);
            return picture instanceof ImageView && ((ImageView) picture).getDrawable() instanceof BitmapDrawable;
        });
    }

    @Test
    public void wrongFileTypeIsRefusedBeforeUpload() throws Exception {
        signIn("member@agency.example");
        Host.press(app, "profile");
        Host.press(app, "Change picture");
        File text = File.createTempFile("notes", ".txt");
        Files.writeString(text.toPath(), "not a picture");
        Host.pick(app, text, "text/plain");
        // The refusal appears with only the picked file as input, and nothing has to be sent
        // first.
        Host.until(() -> Host.shows(app, "Choose JPEG, PNG or WebP."));
    }

    @Test
    public void claimingTodaysRewardRecordsIt() throws Exception {
        // Dates are taken in UTC to match the days the reward calendar labels.
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        signIn("member@agency.example");
        Host.press(app, "Login rewards");
        Host.until(() -> Host.shows(app, today + " today"));
        Host.press(app, "Claim today's reward");
        Host.until(() -> Host.shows(app, today + " recorded"));
        Host.press(app, "›");
        // Moving one month forward must show its first day as upcoming.
        String next = YearMonth.now(ZoneOffset.UTC).plusMonths(1).atDay(1).toString();
        Host.until(() -> Host.shows(app, next + " upcoming"));
    }
}
