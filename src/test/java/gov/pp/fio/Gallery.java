package gov.pp.fio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Map;

/**
 * The phone's media store in a test (authority "media"): the gallery items the test adds,
 * each answering its file path in the DATA column, as Android's media provider does.
 */
public class Gallery extends ContentProvider {

    private static final Map<Uri, String> items = new HashMap<>();

    /** Adds a picture the user can pick; returns the content URI the gallery hands back. */
    public static Uri add(String path) {
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(items.size() + 1));
        items.put(uri, path);
        return uri;
    }

    @Override
    public boolean onCreate() {
        items.clear();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        if (items.containsKey(uri)) {
            cursor.addRow(new Object[]{items.get(uri)});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
