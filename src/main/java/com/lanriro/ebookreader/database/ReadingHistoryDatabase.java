/*
 * Binds the reading history table, in history.db, to TableDatabase. Records here are searched by
 * book name, added and deleted, but never updated.
 */
package com.lanriro.ebookreader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** The reading history behind HistoryProvider: one row each time a book is left. */
public class ReadingHistoryDatabase extends TableDatabase {

	public ReadingHistoryDatabase(Context context) {
		// Several rows may share one book name, one per visit, and a search by name returns all of
		// them.
		super(context, "history", "KEY_BOOK_NAME", "KEY_BOOK_NAME TEXT, KEY_BOOK_ICON TEXT, "
				+ "KEY_DATE_TIME TEXT, KEY_PAGE INTEGER, KEY_BOOK_PATH TEXT");
	}

	public Cursor getRecordMatches(String query, String[] columns) {
		return queryByName(query, columns);
	}

	public Cursor getRecord(String rowId, String[] columns) {
		return queryById(rowId, columns);
	}

	public Uri addRecord(Uri uri, ContentValues values) {
		return insert(uri, values);
	}

	public int deleteRecord(Uri uri, String selection, String[] selectionArgs) {
		return delete(selection, selectionArgs);
	}
}
