/*
 * Stand-in for the provider of the watch's settings app, another app that is not had here. For
 * each of SettingsContract's URIs it keeps rows of key and value in memory: update stores each
 * value under its key, query returns the URI's rows with the key in column 0 and the value in
 * column 1. It is not in the app's manifest; the host registers it for SettingsContract's
 * authority.
 */
package com.google.android.clockwork.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SettingsProvider extends ContentProvider {
    private final Map<Uri, Map<String, Object>> mRows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final MatrixCursor cursor = new MatrixCursor(new String[] {"key", "value"});
        final Map<String, Object> rows = mRows.get(uri);
        if (rows != null) {
            for (Map.Entry<String, Object> row : rows.entrySet()) {
                cursor.addRow(new Object[] {row.getKey(), row.getValue()});
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Map<String, Object> rows = mRows.get(uri);
        if (rows == null) {
            rows = new LinkedHashMap<>();
            mRows.put(uri, rows);
        }
        for (String key : values.keySet()) {
            rows.put(key, values.get(key));
        }
        return values.size();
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
    public String getType(Uri uri) {
        return null;
    }
}
