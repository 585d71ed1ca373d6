package com.raldetia.agency;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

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

    /** The first shown view, depth first, that matches. */
    private static View first(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }

    /** Waits for the first shown view that matches on the activity's screen. */
    private static View waitFor(Activity activity, Predicate<View> match) throws InterruptedException {
        View[] found = new View[1];
        seen = activity;
        until(() -> (found[0] = first(activity.getWindow().getDecorView(), match)) != null);
        return found[0];
    }

    private static boolean named(View view, String text) {
        return text.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.contentEquals(((TextView) view).getText());
    }

    private static boolean field(View view, String hint) {
        return view instanceof EditText && hint.contentEquals(String.valueOf(((EditText) view).getHint()));
    }

    /** The view itself, or the row it sits in, listens for clicks. */
    private static View listener(View view) {
        while (view != null && !view.hasOnClickListeners()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view;
    }

    /** The shown view whose text or description is exactly this (a field's hint counts), or null. */
    public static View find(Activity activity, String text) {
        seen = activity;
        return first(activity.getWindow().getDecorView(), view -> named(view, text) || field(view, text));
    }

    public static boolean shows(Activity activity, String text) { return find(activity, text) != null; }

    /** Presses the shown view with this text, through the row that listens when it is a row's label. */
    public static void press(Activity activity, String text) throws InterruptedException {
        listener(waitFor(activity, view -> named(view, text) && listener(view) != null)).performClick();
    }

    /** Types into the shown field with this hint. */
    public static void type(Activity activity, String hint, String text) throws InterruptedException {
        ((EditText) waitFor(activity, view -> field(view, hint))).setText(text);
    }

    /** Chooses this value in the first shown list that offers it. */
    public static void choose(Activity activity, String value) throws InterruptedException {
        Spinner list = (Spinner) waitFor(activity, view -> view instanceof Spinner && position((Spinner) view, value) >= 0);
        list.setSelection(position(list, value));
    }

    private static int position(Spinner list, String value) {
        for (int i = 0; i < list.getCount(); i++) if (value.equals(list.getItemAtPosition(i))) return i;
        return -1;
    }

    /**
     * Plays the phone's file picker: answers the app's ACTION_GET_CONTENT with this file, served
     * under the given type by a small provider of the host's.
     */
    public static void pick(Activity activity, File file, String type) throws InterruptedException {
        Uri uri = file(file, type);
        ShadowActivity phone = shadowOf(activity);
        until(() -> phone.peekNextStartedActivityForResult() != null);
        phone.receiveResult(phone.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** A content Uri the phone can read this file through, as a picker app would hand it over. */
    public static Uri file(File file, String type) {
        // Robolectric forgets providers between tests, so the host's is set up each time.
        Robolectric.setupContentProvider(Files.class, "host.files");
        Uri uri = Uri.parse("content://host.files/" + Files.picked.size() + "/" + file.getName());
        Files.picked.put(uri.getPath(), new Object[]{file, type});
        return uri;
    }

    /** Plays the system's job scheduler: starts the pending job of that service, as the system would. */
    public static <T extends JobService> T runJob(Context context, Class<T> service) {
        JobInfo job = context.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
                .filter(info -> info.getService().getClassName().equals(service.getName())).findFirst()
                .orElseThrow(() -> new AssertionError("No " + service.getSimpleName() + " job is scheduled."));
        T running = Robolectric.buildService(service).create().get();
        running.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        return running;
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
