/*
 * Caches chat contacts per user and contact id. Names go in a private preferences file keyed
 * userId:contactId, and avatars go in a cache subfolder as 128-pixel PNGs named
 * userId-contactId.png. save stores both, and fresh reports whether an avatar is under an hour
 * old. icon returns the cached avatar or an initial-letter placeholder, and clear wipes both
 * stores. save and clear are synchronized on the class so their writes, deletes and pruning never
 * interleave.
 */
package com.raldetia.agency;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/** Cached chat contact names and avatar icons. */
final class ChatContacts {
    private static File folder(Context context) {
        File root = new File(context.getCacheDir(), "chat-contacts");
        // Creates the folder on demand, because the system may empty the cache directory.
        if (!root.exists()) root.mkdirs();
        return root;
    }

    private static File file(Context context, int userId, int contactId) {
        return new File(folder(context), userId + "-" + contactId + ".png");
    }

    static void rememberName(Context context, int userId, int contactId, String name) {
        // Non-positive ids and blank names are ignored, so a blank name keeps any earlier stored
        // name.
        if (userId <= 0 || contactId <= 0 || name == null || name.trim().isEmpty()) return;
        context.getSharedPreferences("chat-contact-names", Context.MODE_PRIVATE).edit()
                .putString(userId + ":" + contactId, name.trim()).apply();
    }

    static String name(Context context, int userId, int contactId) {
        return context.getSharedPreferences("chat-contact-names", Context.MODE_PRIVATE)
                .getString(userId + ":" + contactId, "Agency member");
    }

    static synchronized void save(Context context, int userId, int contactId, String name, Bitmap source) {
        if (userId <= 0 || contactId <= 0) return;
        rememberName(context, userId, contactId, name);
        if (source == null) return;
        // Centre-crops the largest square from the source and scales it onto a 128x128 canvas
        // filled with a solid background, so transparent pixels take that colour. For example, a
        // 200x120 source keeps x 40..160 at full height.
        Bitmap square = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(square);
        canvas.drawColor(0xFF1B2A41);
        int edge = Math.min(source.getWidth(), source.getHeight());
        int left = (source.getWidth() - edge) / 2;
        int top = (source.getHeight() - edge) / 2;
        canvas.drawBitmap(source, new Rect(left, top, left + edge, top + edge),
                new Rect(0, 0, 128, 128), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        File target = file(context, userId, contactId);
        try (FileOutputStream output = new FileOutputStream(target)) {
            square.compress(Bitmap.CompressFormat.PNG, 100, output);
        } catch (IOException failed) {
            // Deleting a failed write leaves no partial file that fresh could count as a recent
            // avatar.
            target.delete();
        }
        // Keep only the 128 most recently written avatars.
        File[] files = folder(context).listFiles();
        if (files != null && files.length > 128) {
            // Oldest modification times sort first, so deleting the first length - 128 files keeps
            // the newest; with 130 files, two go.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (int index = 0; index < files.length - 128; index++) files[index].delete();
        }
    }

    static boolean fresh(Context context, int userId, int contactId) {
        File target = file(context, userId, contactId);
        // The limit is one hour in milliseconds, and a missing file is never fresh.
        return target.isFile() && System.currentTimeMillis() - target.lastModified() < 60L * 60L * 1000L;
    }

    static Icon icon(Context context, int userId, int contactId) {
        File target = file(context, userId, contactId);
        Bitmap bitmap = target.isFile() ? BitmapFactory.decodeFile(target.getAbsolutePath()) : null;
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0xFF294875);
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(0xFFF2CB75);
            text.setTextSize(58);
            text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            text.setTextAlign(Paint.Align.CENTER);
            String contactName = name(context, userId, contactId);
            // Takes the first code point rather than the first char, so a leading surrogate pair
            // stays whole; an empty name shows "?".
            String initials = contactName.isEmpty() ? "?" : contactName.substring(0, contactName.offsetByCodePoints(0, 1))
                    .toUpperCase(Locale.ROOT);
            // Shifting the baseline by half of ascent plus descent centres the glyph vertically on
            // 64.
            canvas.drawText(initials, 64, 64 - (text.ascent() + text.descent()) / 2f, text);
        }
        return Icon.createWithAdaptiveBitmap(bitmap);
    }

    static synchronized void clear(Context context) {
        File[] files = folder(context).listFiles();
        if (files != null) for (File file : files) file.delete();
        // apply writes the cleared preferences asynchronously, while the avatar files are deleted
        // immediately.
        context.getSharedPreferences("chat-contact-names", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
