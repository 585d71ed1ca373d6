/*
 * Base for the Robolectric tests that run MainActivity against a local portal: the portal starts
 * before each test, and afterwards any launched activity is wound down and the portal stopped.
 * launch fills the shared phone and app fields that signIn and open rely on, so a test must launch
 * or sign in before opening a link. signIn drives the screen as a person would, while someone,
 * call, upload and page give a second ApiClient session whose callbacks become blocking calls by
 * polling Host.until.
 */
package com.raldetia.agency;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.raldetia.portal.Portal;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Each test gets a fresh portal stand-in and a phone running MainActivity against it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PhoneTest {
    /**
     * Null until launch runs; stop uses that to skip the teardown in tests that never start an
     * activity.
     */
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
        // setup() takes the activity through create, start and resume until it is visible, so its
        // first screen can be read at once.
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

    /** Another person on the portal, signed in through ApiClient with their own mailed link. */
    static ApiClient someone(String email) throws Exception {
        ApiClient client = new ApiClient("https://v3.portal.example/");
        page(client, "meta");
        call(client, "email_login", "email", email);
        AppEmailLink link = AppEmailLink.parse(Portal.lastLink(email), client.base());
        call(client, "email_link", "kind", link.kind, "token", link.token);
        return client;
    }

    /** Posts an action and waits for its reply. */
    static JSONObject call(ApiClient client, String action, String... fields) throws Exception {
        // A one-element array lets the callback, which can only capture effectively final locals,
        // hand the reply back; Host.until polls up to 600 rounds of 50 ms looper time before
        // failing.
        JSONObject[] reply = new JSONObject[1];
        client.post(action, form(fields), waitFor(reply));
        Host.until(() -> reply[0] != null);
        return reply[0];
    }

    /** Uploads a file with an action, as another person's phone would. */
    static JSONObject upload(ApiClient client, String action, String name, File file, String type, String... fields) throws Exception {
        JSONObject[] reply = new JSONObject[1];
        client.upload(RuntimeEnvironment.getApplication(), action, form(fields), name, Host.file(file, type), waitFor(reply));
        Host.until(() -> reply[0] != null);
        return reply[0];
    }

    private static Map<String, String> form(String... fields) {
        Map<String, String> form = new LinkedHashMap<>();
        // Fields alternate name and value: ("kind", "login", "token", "t") gives {kind=login,
        // token=t} in that order; a repeated name keeps the later value, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) form.put(fields[i], fields[i + 1]);
        return form;
    }

    static JSONObject page(ApiClient client, String route) throws Exception {
        JSONObject[] reply = new JSONObject[1];
        client.get(route, waitFor(reply));
        Host.until(() -> reply[0] != null);
        return reply[0];
    }

    private static ApiClient.Result waitFor(JSONObject[] reply) {
        return new ApiClient.Result() {
            public void done(JSONObject json) { reply[0] = json; }
            // A failure reply throws instead of filling the array, so a failed request never
            // passes for an answer.
            public void failed(String message) { throw new AssertionError(message); }
        };
    }

    /** A small real image in that format. */
    static File image(Bitmap.CompressFormat format) throws Exception {
        // 24 by 24 pixels of one opaque colour; the .image suffix never changes, so only the bytes
        // tell the format, and quality 90 has no effect for PNG.
        File file = File.createTempFile("picked", ".image");
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFC2410C);
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(format, 90, out); }
        return file;
    }

    void open(String link) {
        // newIntent hands the link to the activity already running, as a tapped link would reach
        // it; phone must already be set.
        phone.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
