/*
 * Exposes the reading-history database through content URIs. A static UriMatcher turns each URI
 * into a code. query routes list, suggestion, shortcut and single-record requests to helpers that
 * choose their columns and call ReadingHistoryDatabase, while insert and delete forward to it.
 * History rows carry a date-time column instead of a title. update always throws
 * UnsupportedOperationException, so records can only be added or removed through this provider.
 */
package com.lanriro.ebookreader.contentprovider;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.lanriro.ebookreader.config.AppConfig;
import com.lanriro.ebookreader.database.ReadingHistoryDatabase;

public class HistoryProvider extends ContentProvider
{
    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of history records.
     */
    public static final String HISTORY_RECORDS_MIME_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.s4bb." + AppConfig.appName.toLowerCase();

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single history record.
     */
    public static final String HISTORY_RECORD_MIME_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.s4bb." + AppConfig.appName.toLowerCase();
    /**
     * Non-final, so it must keep its place above CONTENT_URI and sURIMatcher, both of which read
     * it while the class initializes.
     */
    public static String AUTHORITY = "com.lanriro.ebookreader.contentprovider.HistoryProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/history");

    // UriMatcher stuff
    private static final int SEARCH_HISTORY = 0;
    private static final int GET_HISTORY = 1;
    private static final int SEARCH_SUGGEST = 2;
    private static final int REFRESH_SHORTCUT = 3;
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    /**
     * Both write codes equal SEARCH_HISTORY's 0: only .../history itself is accepted for insert
     * and delete, while .../history/3 matches GET_HISTORY and throws.
     */
    private static final int INSERT_HISTORY = 0;
	private static final int DELETE_HISTORY = 0;
    
    /**
     * Built in onCreate and shared by every request afterwards.
     */
    private ReadingHistoryDatabase mHistory;
    
    String TAG = "HistoryProvider";
    ProgressDialog pgDialog;
    Dialog dialog;

    /**
     * Builds up a UriMatcher for search suggestion and shortcut refresh queries.
     */
    private static UriMatcher buildUriMatcher()
    {
        // Unregistered paths return NO_MATCH (-1), which each switch sends to its
        // IllegalArgumentException default.
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        // to get history records...
        matcher.addURI(AUTHORITY, "history", SEARCH_HISTORY);
        matcher.addURI(AUTHORITY, "history/#", GET_HISTORY);
        // to get suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // Suggestion URIs match with or without an extra segment, but the query text always comes
        // from selectionArgs[0].
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        // to refresh shortcuts...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);
        return matcher;
    }

    @Override
    public boolean onCreate()
    {
        mHistory = new ReadingHistoryDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder)
    {
        Cursor cursor;
        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                // The suggestion text is read from selectionArgs[0], so a null array is refused
                // before that read.
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "selectionArgs must be provided for the Uri: " + uri);
                }
                cursor = getSuggestions(selectionArgs[0]);
                break;
            case SEARCH_HISTORY:
                // Filtering depends only on selectionArgs: {"tolkien"} runs search("tolkien"), and
                // a null array runs search(null).
                if (selectionArgs == null) {
                    cursor = search(null);
                } else {
                    cursor = search(selectionArgs[0]);
                }
                break;
            case REFRESH_SHORTCUT:
                cursor = refreshShortcut(uri);
                break;
            case GET_HISTORY:
            	cursor = getRecord(uri);
            	break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return cursor;
    }

    /**
     * Returns a Cursor over all history records that match the given query
     *
     * @param query The string to search for
     * @return Cursor over all history records that match
     */
    private Cursor getSuggestions(String query)
    {
        // Lowercased before getRecordMatches, as search does for non-null text.
        query = query.toLowerCase();
        // The same columns as search, with the intent-data-id column appended.
        String[] columns = new String[] {
                BaseColumns._ID,
                "KEY_BOOK_NAME",
                "KEY_BOOK_ICON",
                "KEY_DATE_TIME",
                "KEY_PAGE",
                "KEY_BOOK_PATH",
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
        };
        return  mHistory.getRecordMatches(query, columns);
    }

    /**
     * Performs a database query.
     * @param query The string to search for, or null
     * @return A Cursor over all rows matching the query
     */
    private Cursor search(String query)
    {
        // Null passes through unchanged to getRecordMatches.
        if (query != null) query = query.toLowerCase();
        String[] columns = new String[] {
                BaseColumns._ID,
                "KEY_BOOK_NAME",
                "KEY_BOOK_ICON",
                "KEY_DATE_TIME",
                "KEY_PAGE",
                "KEY_BOOK_PATH"
        };
        return mHistory.getRecordMatches(query, columns);
    }

    /**
     * Return a Cursor over the history record that matches the row ID of the given Uri
     *
     * @param rowId The Uri whose last path segment is the row ID of the record
     * @return Cursor positioned to matching record
     */
    private Cursor getRecord(Uri rowId)
    {
        // For .../history/3 the id passed on is "3".
        String rowID = rowId.getLastPathSegment();
        // This projection drops _ID and keeps the five record columns.
        String[] columns = new String[] {
        		"KEY_BOOK_NAME",
                "KEY_BOOK_ICON",
                "KEY_DATE_TIME",
                "KEY_PAGE",
                "KEY_BOOK_PATH",
        };
        return mHistory.getRecord(rowID, columns);
    }

    /**
     * This method is required in order to query the supported types.
     */
    @Override
    public String getType(Uri uri)
    {
        // Maps codes to MIME types; the history types are the same strings the other providers
        // use, differing only between ".dir" for lists and ".item" for one record.
        switch (sURIMatcher.match(uri)) {
            case SEARCH_HISTORY:
                return HISTORY_RECORDS_MIME_TYPE;
            case GET_HISTORY:
                return HISTORY_RECORD_MIME_TYPE;
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case REFRESH_SHORTCUT:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }
    
    private Cursor refreshShortcut(Uri uri)
    {
        // Returns the suggestion whose row ID is the last path segment of the Uri.
        String rowId = uri.getLastPathSegment();
        // Shortcut refresh adds the shortcut-id and intent-data-id columns and looks up the record
        // by the URI's last segment, as getRecord does.
        String[] columns = new String[] {
                BaseColumns._ID,
                "KEY_BOOK_NAME",
                "KEY_BOOK_ICON",
                "KEY_DATE_TIME",
                "KEY_PAGE",
                "KEY_BOOK_PATH",
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
        };
        return mHistory.getRecord(rowId, columns);
    }
    
	@Override
	public Uri insert(Uri uri, ContentValues values) {

        switch (sURIMatcher.match(uri)) {
            case INSERT_HISTORY:
                // Returns whatever Uri addRecord yields for the bare history URI.
                return mHistory.addRecord(uri, values);
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);

        }
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		// Thrown for every URI, so history records cannot be changed through update.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (sURIMatcher.match(uri)) {
		case DELETE_HISTORY:
			// deleteRecord gets the URI, selection and arguments exactly as the caller supplied
			// them.
			return mHistory.deleteRecord(uri, selection, selectionArgs);
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}
}
