package com.raldetia.agency;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The phone's side of the host: Robolectric runs MainActivity, and this drives it the way a person
 * would, by reading the screen, pressing what shows and saving what it looks like.
 */
public final class Host {
    private Host() {}

    /** Lets the main looper and the network run until the screen meets the condition. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("The screen never got there.");
    }

    /** The shown view whose text or description is exactly this (a field's hint counts), or null. */
    public static View find(Activity activity, String text) {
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
        find(activity, text).performClick();
    }

    /** Types into the shown field with this hint. */
    public static void type(Activity activity, String hint, String text) throws InterruptedException {
        View[] field = new View[1];
        until(() -> (field[0] = find(activity.getWindow().getDecorView(), hint, true)) != null);
        ((EditText) field[0]).setText(text);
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
