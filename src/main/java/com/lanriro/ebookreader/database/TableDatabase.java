/*
 * Gives each subclass one SQLite table in a file named after the table, with an autoincrementing
 * _id placed before the subclass's columns. Reads go through query, which rewrites the suggestion
 * id columns as aliases of _id, runs the select and turns an empty result into null. The name and
 * id lookups build their selections on top of it. Writes go straight to the writable database and
 * return the new row's Uri or the count of rows touched.
 */
package com.lanriro.ebookreader.database;

import android.app.SearchManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * One SQLite table with an _id key behind a content provider. A query answers null when no row
 * matches, otherwise a cursor already on its first row.
 */
abstract class TableDatabase extends SQLiteOpenHelper {

	private final String table;
	private final String nameColumn;
	private final String columnDefinitions;

	TableDatabase(Context context, String table, String nameColumn, String columnDefinitions) {
		// With version 1 and one file name per table, onCreate runs once, when that file does not
		// yet exist.
		super(context, table + ".db", null, 1);
		this.table = table;
		this.nameColumn = nameColumn;
		this.columnDefinitions = columnDefinitions;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ columnDefinitions + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** A null text gives every row, other text the rows whose name contains it, ignoring case. */
	Cursor queryByName(String text, String[] columns) {
		if (text == null)
			return query(null, null, columns);
		// The text is bound as an argument, so it stays out of the SQL. instr gives a 1-based
		// position: for the name Green Apple and the text APPLE, instr('green apple','apple') is
		// 7, so the row matches.
		return query("instr(lower(" + nameColumn + "), lower(?)) > 0", new String[] { text }, columns);
	}

	Cursor queryById(String rowId, String[] columns) {
		return query(BaseColumns._ID + "=?", new String[] { rowId }, columns);
	}

	Cursor query(String selection, String[] selectionArgs, String[] columns) {
		// Cloned so the aliasing below never changes the caller's array.
		String[] projection = columns.clone();
		// The suggestion's intent data and shortcut name the row itself.
		for (int i = 0; i < projection.length; i++) {
			if (projection[i].equals(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)
					|| projection[i].equals(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID))
				projection[i] = BaseColumns._ID + " AS " + projection[i];
		}
		Cursor cursor = getReadableDatabase().query(table, projection, selection, selectionArgs,
				null, null, null);
		// The empty cursor is closed here so it does not leak. Callers own, and must close, only
		// the non-null cursors.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		return cursor;
	}

	Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value becomes
		// the last path segment.
		return ContentUris.withAppendedId(uri, getWritableDatabase().insert(table, null, values));
	}

	int update(ContentValues values, String selection, String[] selectionArgs) {
		return getWritableDatabase().update(table, values, selection, selectionArgs);
	}

	int delete(String selection, String[] selectionArgs) {
		return getWritableDatabase().delete(table, selection, selectionArgs);
	}
}
