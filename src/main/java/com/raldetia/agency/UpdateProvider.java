/*
 * Maps the single content path /update.apk to one fixed file under the app cache and answers reads
 * of it. getType gives its type, query gives its name and size, and openFile gives a read-only
 * descriptor. Each call checks the path again through apk or the same comparison. Insert, delete
 * and update all throw.
 */
package com.raldetia.agency;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the verified cache/updates/update.apk, read-only, as
 * content://com.raldetia.agency.updates/update.apk so the system installer can read it through
 * the grant WebsiteUpdates.install gives. Nothing else in the cache is reachable.
 */
public final class UpdateProvider extends ContentProvider {
    /**
     * Returned by getType only for the one accepted path, so a reader sees the file as an Android
     * package.
     */
    private static final String APK = "application/vnd.android.package-archive";

    /**
     * The path must equal "/update.apk" exactly, so "/update.apk/" or "/other" throws. The path is
     * only compared, never joined into the File, so the result is the same cache file every time.
     */
    private File apk(Uri uri) throws FileNotFoundException {
        if (!"/update.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        return new File(new File(getContext().getCacheDir(), "updates"), "update.apk");
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) { return "/update.apk".equals(uri.getPath()) ? APK : null; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode must be exactly "r". Any other mode, such as "w" or "rw", is refused before the
        // file is looked at.
        if (!"r".equals(mode)) throw new SecurityException("The update is read-only.");
        // If the file is not there, ParcelFileDescriptor.open throws FileNotFoundException, which
        // passes straight to the caller.
        return ParcelFileDescriptor.open(apk(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** The installer asks for the name and size before it reads. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file;
        // An unknown path yields a null cursor, not an exception.
        try { file = apk(uri); } catch (FileNotFoundException missing) { return null; }
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // The projection is ignored, so both columns are always present. A missing file leaves the
        // cursor with those columns and zero rows, and the size is the file length in bytes.
        if (file.isFile()) cursor.addRow(new Object[]{"update.apk", file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override
    public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
