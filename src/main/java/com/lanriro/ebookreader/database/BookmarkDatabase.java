/*
 * Binds the bookmark table, stored in its own bookmark.db file, to TableDatabase and gives its
 * lookups and changes bookmark names. Every method forwards straight to the shared helper.
 */
package com.lanriro.ebookreader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** The bookmarks behind BookmarkProvider; KEY_KEY_PATH holds the book's path. */
public class BookmarkDatabase extends TableDatabase {

	public BookmarkDatabase(Context context) {
		// The _id key is put first by TableDatabase.onCreate. KEY_BOOK_NAME is the column that
		// name searches look in.
		super(context, "bookmark", "KEY_BOOK_NAME", "KEY_BOOK_NAME TEXT, KEY_BOOK_ICON TEXT, "
				+ "KEY_TITLE TEXT, KEY_PAGE INTEGER, KEY_KEY_PATH TEXT");
	}

	/**
	 * A null query gives every bookmark. Otherwise the book name must contain the query, in any
	 * letter case.
	 */
	public Cursor getBookmarkMatches(String query, String[] columns) {
		return queryByName(query, columns);
	}

	/** The selection, such as KEY_BOOK_NAME="My Book", is used as given. */
	public Cursor getBookmarkMatchesByBookName(String selection, String[] columns) {
		return query(selection, null, columns);
	}

	public Cursor getBookmark(String rowId, String[] columns) {
		return queryById(rowId, columns);
	}

	/**
	 * Returns uri with the new bookmark's row id appended.
	 */
	public Uri addBookmark(Uri uri, ContentValues values) {
		return insert(uri, values);
	}

	public int updateBookmark(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return update(values, selection, selectionArgs);
	}

	public int deleteBookmark(Uri uri, String selection, String[] selectionArgs) {
		return delete(selection, selectionArgs);
	}
}
