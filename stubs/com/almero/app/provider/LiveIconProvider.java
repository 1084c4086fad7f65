/*
 * Tables are built on first database access; update and query take the table from the URI's last
 * path segment, while insert and delete always throw.
 */
package com.almero.app.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the launcher's live-icon content provider (authority
 * com.almero.app.provider.liveicon2). The launcher is another app and not part of this project.
 * Each of the five tables holds the calendar's row _id 4 from the start, in an in-memory SQLite
 * database; update stores what the service writes and query reads it back.
 */
public class LiveIconProvider extends ContentProvider {
    public static final String AUTHORITY = "com.almero.app.provider.liveicon2";
    public static final String[] TABLES = {
        "liveicons_unique", "liveicons_modern", "liveicons_limited", "liveicons_miroo", "liveicons_facade"
    };

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, packagename TEXT,"
                            + " badgecount INTEGER, isnew INTEGER, framecount INTEGER, icon01 BLOB)");
                    db.execSQL("INSERT INTO " + table + " (_id) VALUES (?)", new Object[]{4});
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the service only updates row 4");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the service only updates row 4");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
