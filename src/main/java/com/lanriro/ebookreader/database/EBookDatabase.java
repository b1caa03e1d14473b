/*
 * Binds the e-book table, in ebook.db, to TableDatabase, so book searches match against the book
 * name in suggest_text_1. Every method forwards to the shared helper.
 */
package com.lanriro.ebookreader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** The books behind EBookProvider, keyed by the book name in suggest_text_1. */
public class EBookDatabase extends TableDatabase {

	public EBookDatabase(Context context) {
		// The suggest_ column names equal the SearchManager suggestion columns, so a cursor over
		// this table can serve search suggestions without renaming. Only the id columns are
		// aliased, and that happens in TableDatabase.query.
		super(context, "ebook", "suggest_text_1", "suggest_text_1 TEXT, suggest_text_2 TEXT, "
				+ "suggest_icon_1 TEXT, suggest_icon_2 TEXT, KEY_PROGRESS INTEGER, "
				+ "KEY_BOOK_PATH TEXT, KEY_BOOK_PAGE INTEGER");
	}

	public Cursor getBookMatches(String query, String[] columns) {
		return queryByName(query, columns);
	}

	public Cursor getBook(String rowId, String[] columns) {
		return queryById(rowId, columns);
	}

	public Uri addBook(Uri uri, ContentValues values) {
		return insert(uri, values);
	}

	public int updateRecord(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return update(values, selection, selectionArgs);
	}

	public int deleteBook(Uri uri, String selection, String[] selectionArgs) {
		return delete(selection, selectionArgs);
	}
}
