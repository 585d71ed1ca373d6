package com.raldetia.agency;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * The phone's side of the host: Robolectric runs MainActivity, and this drives it the way a person
 * would, by reading the screen, pressing what shows and saving what it looks like.
 */
public final class Host {
    private Host() {}

    /** The activity last looked at, whose texts a failed wait reports. */
    private static Activity seen;

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        String own = view instanceof TextView ? ((TextView) view).getText() + " | " : "";
        if (view.getContentDescription() != null) own += "[" + view.getContentDescription() + "] | ";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) own += texts(((ViewGroup) view).getChildAt(i));
        return own;
    }

    /** Lets the main looper and the network run until the screen meets the condition. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("The screen never got there. It shows: " + (seen == null ? "?" : texts(seen.getWindow().getDecorView())));
    }

    /** The shown view whose text or description is exactly this (a field's hint counts), or null. */
    public static View find(Activity activity, String text) {
        seen = activity;
        return find(activity.getWindow().getDecorView(), text, false);
    }

    private static View find(View view, String text, boolean fieldsOnly) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (!fieldsOnly && text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof EditText && text.contentEquals(String.valueOf(((EditText) view).getHint()))) return view;
        if (!fieldsOnly && view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, fieldsOnly);
                if (found != null) return found;
            }
        return null;
    }

    public static boolean shows(Activity activity, String text) { return find(activity, text) != null; }

    /** Presses the shown view with this text, once it shows. */
    public static void press(Activity activity, String text) throws InterruptedException {
        until(() -> shows(activity, text));
        View view = find(activity, text);
        // A row's label is pressed through the row that listens.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    /** Types into the shown field with this hint. */
    public static void type(Activity activity, String hint, String text) throws InterruptedException {
        View[] field = new View[1];
        until(() -> (field[0] = find(activity.getWindow().getDecorView(), hint, true)) != null);
        ((EditText) field[0]).setText(text);
    }

    /**
     * Plays the phone's file picker: answers the app's ACTION_GET_CONTENT with this file, served
     * under the given type by a small provider of the host's.
     */
    public static void pick(Activity activity, File file, String type) throws InterruptedException {
        // Robolectric forgets providers between tests, so the host's is set up for each pick.
        Robolectric.setupContentProvider(Files.class, "host.files");
        Uri uri = Uri.parse("content://host.files/" + Files.picked.size() + "/" + file.getName());
        Files.picked.put(uri.getPath(), new Object[]{file, type});
        ShadowActivity phone = shadowOf(activity);
        until(() -> phone.peekNextStartedActivityForResult() != null);
        phone.receiveResult(phone.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The host's picked files, read-only. */
    public static final class Files extends ContentProvider {
        static final Map<String, Object[]> picked = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { Object[] file = picked.get(uri.getPath()); return file == null ? null : (String) file[1]; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            Object[] file = picked.get(uri.getPath());
            if (file == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open((File) file[0], ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Draws the window into target/screens/NAME.png. */
    public static File screen(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screens", "target/screens"), name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return file;
    }
}
