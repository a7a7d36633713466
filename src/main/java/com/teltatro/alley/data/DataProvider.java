/*
 * Content provider whose only real work is opening the database when it starts: onCreate builds a
 * DBHelper with the shared file name and version and requests a readable database, which makes
 * SQLiteOpenHelper create or upgrade the schema. Query and insert return null, delete and update
 * return 0, and getType returns an empty string.
 */
package com.teltatro.alley.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import util.Logger;

public class DataProvider extends ContentProvider {
	final String TAG = "DataProvider";

	@Override
	public boolean onCreate() {
		Logger.debug(TAG, "onCreate()...");
		return new DBHelper(getContext(), DBHelper.DATABASE_NAME, null,
				DBHelper._DBVersion).getReadableDatabase() != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		return null;
	}

	@Override
	public String getType(Uri uri) {

		return "";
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
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
