/*
 * Every query returns the same single row of 1s, whatever URI, projection, selection or sort it
 * gets, and the write methods change nothing.
 */
package com.getpebble.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in for the Pebble phone app, which this project can't ship: the state provider that
 * PebbleKit queries at content://com.getpebble.android.provider/state. It answers one connected
 * watch that supports app messages and data logging. Messages to and from the watch are the
 * broadcasts PebbleKit sends and registers for; tests and tries register this provider under
 * AUTHORITY and play the watch with those broadcasts.
 */
public class PebbleStateProvider extends ContentProvider {
    public static final String AUTHORITY = "com.getpebble.android.provider";

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Columns as PebbleKit reads them: connected, app messages supported, data logging supported. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"connected", "app_msg_supported", "datalogging_supported"});
        cursor.addRow(new Object[]{1, 1, 1});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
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
