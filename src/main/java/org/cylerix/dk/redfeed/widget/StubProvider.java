/*
 * Content provider that stores and returns nothing. onCreate reports success, query, getType and
 * insert return null, and delete and update report zero affected rows. getEmptyString returns a
 * newly created empty string.
 */
package org.cylerix.dk.redfeed.widget;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class StubProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    public String getEmptyString() {
        return new String();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null;}

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return  0;}

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return  0;}
}
