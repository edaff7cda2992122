/*
 * Stand-in for the phone's media store (Robolectric has none): the audio rows that the app inserts,
 * updates and reads, in an internal and an external table of an in-memory SQLite database, served
 * for the "media" authority. Robolectric's content resolver alone answers every update with 1 and
 * getType with null, so no ringtone could be set on it. Host.startMediaStoreAndDecoder registers it.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MediaStoreHost extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String volume : new String[]{"internal", "external"}) {
            db.execSQL("CREATE TABLE " + volume + " (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT,"
                    + " _size INTEGER, artist TEXT, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
        }
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().size() > 3) {
            selection = "_id=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        return db.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor row = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
    }
}
