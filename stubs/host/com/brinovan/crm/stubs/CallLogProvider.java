/*
 * Stand-in for the phone's call log, a device part that Robolectric lacks: a ContentProvider for
 * CallLog.Calls (authority call_log) over an in-memory SQLite table with the columns the app
 * reads. As on a phone, a query without READ_CALL_LOG granted to the app throws SecurityException.
 */
package com.brinovan.crm.stubs;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CallLogProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
            + " duration INTEGER NOT NULL DEFAULT 0, date INTEGER NOT NULL, type INTEGER NOT NULL,"
            + " subscription_id TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: reading the call log requires " + Manifest.permission.READ_CALL_LOG);
        }
        return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Android's call log provider requires WRITE_CALL_LOG for an insert, but this stub does
        // not check it.
        return ContentUris.withAppendedId(uri, db.insertOrThrow("calls", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update and delete here change nothing and return 0, unlike Android's call log provider.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
