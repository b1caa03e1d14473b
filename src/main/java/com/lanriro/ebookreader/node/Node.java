/*
 * Builds ContentValues rows for history, book and bookmark records, putting each argument under a
 * fixed column key. Every call returns a new object that the caller owns.
 */
package com.lanriro.ebookreader.node;

import android.content.ContentValues;

public class Node {
	public static ContentValues getHistoryNode(
			String bookName,
			String bookIconPath,
			String dateTime,
			int page,
			String bookPath
			){
		ContentValues initialValues = new ContentValues();		
		initialValues.put("KEY_BOOK_NAME", bookName);
		initialValues.put("KEY_BOOK_ICON", bookIconPath);
		initialValues.put("KEY_DATE_TIME", dateTime);
		initialValues.put("KEY_PAGE", page);
		initialValues.put("KEY_BOOK_PATH", bookPath);
		
		return initialValues;
	}
	public static ContentValues getBookNode(
			String bookName,
			String appName,
			int appIcon,
			String bookIconPath,
			int progress,
			String bookPath,
			int page
			){
		ContentValues initialValues = new ContentValues();		
		// Book rows use the search-suggestion column names suggest_text_1, suggest_text_2,
		// suggest_icon_1 and suggest_icon_2 for the book name, app name and the two icons.
		initialValues.put("suggest_text_1", bookName);
		initialValues.put("suggest_text_2", appName);
		initialValues.put("suggest_icon_1", appIcon);
		initialValues.put("suggest_icon_2", "file://"+bookIconPath);
		initialValues.put("KEY_PROGRESS", progress);
		initialValues.put("KEY_BOOK_PATH", bookPath);
		initialValues.put("KEY_BOOK_PAGE", page);
		
		return initialValues;
	}
	public static ContentValues getBookmarkNode(
			String bookName,
			String bookIconPath,
			String title,
			int page,
			String bookPath
			){
		ContentValues initialValues = new ContentValues();		
		initialValues.put("KEY_BOOK_NAME", bookName);
		initialValues.put("KEY_BOOK_ICON", bookIconPath);
		initialValues.put("KEY_TITLE", title);
		initialValues.put("KEY_PAGE", page);
		initialValues.put("KEY_KEY_PATH", bookPath);
		
		return initialValues;
	}
}
