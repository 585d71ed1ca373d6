/*
 * Start-up through the screen: reaching sign-in, and recovering with Try again once a stopped
 * portal is back.
 */
package com.raldetia.agency;

import static org.junit.Assert.assertEquals;

import com.raldetia.portal.Portal;

import org.junit.Test;

public class StartTest extends PhoneTest {
    @Test
    public void startReachesSignInThroughThePortal() throws Exception {
        launch();
        Host.until(() -> Host.shows(app, "Email me a sign-in link"));
        assertEquals(1200L, app.getPreferences(0).getLong("splash_ms", 0));
    }

    @Test
    public void withoutThePortalTheSplashOffersTryAgain() throws Exception {
        // Stopped before launch so the first start can't reach it; the base class stops it again
        // afterwards.
        Portal.stop();
        launch();
        Host.until(() -> Host.shows(app, "Connection unavailable. Check your internet and retry."));
        Portal.start();
        Host.press(app, "Try again");
        Host.until(() -> Host.shows(app, "Email me a sign-in link"));
    }
}
