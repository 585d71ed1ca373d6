package com.raldetia.agency;

import android.content.Intent;
import android.net.Uri;

import com.raldetia.portal.Portal;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each test gets a fresh portal stand-in and a phone running MainActivity against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    ActivityController<MainActivity> phone;
    MainActivity app;

    @Before
    public void portal() throws Exception { Portal.start(); }

    @After
    public void stop() throws Exception {
        if (phone != null) phone.pause().stop().destroy();
        Portal.stop();
    }

    MainActivity launch() {
        phone = Robolectric.buildActivity(MainActivity.class).setup();
        return app = phone.get();
    }

    /** Signs in as a person does: asks for the link, opens it from the outbox, waits for home. */
    MainActivity signIn(String email) throws Exception {
        if (app == null) launch();
        Host.type(app, "Email", email);
        Host.press(app, "Email me a sign-in link");
        Host.until(() -> Host.shows(app, "Check your email: a sign-in link is on its way."));
        open(Portal.lastLink(email));
        Host.until(() -> Host.shows(app, "This week"));
        return app;
    }

    void open(String link) {
        phone.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
