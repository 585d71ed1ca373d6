/*
 * Sign-in through the screen: a mailed link reaching home with a running clock, a link for another
 * host refused, and sign-out back to the start.
 */
package com.raldetia.agency;

import static org.junit.Assert.assertNotEquals;

import android.widget.TextView;

import org.junit.Test;

public class SignInTest extends PhoneTest {
    @Test
    public void mailedLinkSignsInToHomeWithRingAndTickingCountdown() throws Exception {
        signIn("member@agency.example");
        Host.until(() -> Host.shows(app, "0 of 0 tasks submitted") && Host.shows(app, "This week ends in"));
        // The clock is taken as the second child of the label's parent row, so this breaks if that
        // layout changes.
        TextView clock = (TextView) ((android.view.ViewGroup) Host.find(app, "This week ends in").getParent()).getChildAt(1);
        String before = clock.getText().toString();
        // Waiting for a different text proves the clock ticks; a frozen one makes Host.until fail.
        Host.until(() -> !clock.getText().toString().equals(before));
        assertNotEquals("00:00:00", clock.getText().toString());
    }

    @Test
    public void linkForAnotherHostIsRefused() throws Exception {
        launch();
        Host.until(() -> Host.shows(app, "Email me a sign-in link"));
        // Right page, kind and 46-character token, so only the host makes this link foreign.
        open("https://elsewhere.example/verify-app.php?kind=login&token=" + "A".repeat(46));
        Host.until(() -> Host.shows(app, "This link is not for this agency. Ask for a new one from the app."));
        Host.press(app, "Email me a sign-in link");
        Host.until(() -> Host.shows(app, "Enter the email address the agency has for you."));
    }

    @Test
    public void signOutReturnsToSignIn() throws Exception {
        signIn("member@agency.example");
        Host.press(app, "profile");
        Host.press(app, "Sign out");
        // The new session's home request got 401, which is what shows sign-in again.
        Host.until(() -> Host.shows(app, "Email me a sign-in link"));
    }
}
