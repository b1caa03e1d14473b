/*
 * Exposes the bookmark database through content URIs. A static UriMatcher turns each request URI
 * into an integer code; query switches on that code to a private helper that fixes the column list
 * and delegates the lookup to BookmarkDatabase, while insert, update and delete forward straight
 * to the matching database call. The database object is created in onCreate, which the platform
 * runs before any request, and all operations share it. getType reports a dir or item MIME type
 * for the same codes, so resolvers can tell a bookmark list from a single bookmark.
 */
package com.lanriro.ebookreader.contentprovider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.lanriro.ebookreader.config.AppConfig;
import com.lanriro.ebookreader.database.BookmarkDatabase;

public class BookmarkProvider extends ContentProvider
{
    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of bookmarks.
     */
    public static final String BOOKMARKS_MIME_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.s4bb." + AppConfig.appName.toLowerCase();

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single bookmark.
     */
    public static final String BOOKMARK_MIME_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.s4bb." + AppConfig.appName.toLowerCase();
    /**
     * Not final, so its initializer runs in textual order; it must stay above CONTENT_URI and
     * sURIMatcher, which read it during class initialization and would otherwise see null.
     */
    public static String AUTHORITY = "com.lanriro.ebookreader.contentprovider.BookmarkProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/bookmark");

    // UriMatcher stuff
    private static final int SEARCH_BOOKMARK = 0;
    private static final int GET_BOOKMARK = 1;
    private static final int SEARCH_SUGGEST = 2;
    private static final int REFRESH_SHORTCUT = 3;
    private static final UriMatcher sURIMatcher = buildUriMatcher();
    /**
     * Zero is also SEARCH_BOOKMARK's code, so insert, update and delete accept only the bare
     * .../bookmark URI; .../bookmark/5 matches GET_BOOKMARK (1) and is rejected.
     */
    private static final int INSERT_BOOKMARK = 0;
    private static final int UPDATE_BOOKMARK = 0;
    
    private static final int DELETE_BOOKMARK= 0;

    private BookmarkDatabase mBookmark;
    String TAG = "BookmarkProvider";

    /**
     * Builds up a UriMatcher for search suggestion and shortcut refresh queries.
     */
    private static UriMatcher buildUriMatcher()
    {
        // NO_MATCH makes the root and any unregistered path return -1, which every switch routes
        // to its throwing default.
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        // to get bookmarks...
        matcher.addURI(AUTHORITY, "bookmark", SEARCH_BOOKMARK);
        // The # wildcard matches only a numeric segment, so .../bookmark/abc falls through to
        // NO_MATCH.
        matcher.addURI(AUTHORITY, "bookmark/#", GET_BOOKMARK);
        // to get suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // Registered both bare and with a trailing segment, so suggestion URIs with or without the
        // typed text reach the same code.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        // to refresh shortcuts...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);
        return matcher;
    }

    @Override
    public boolean onCreate()
    {
        mBookmark = new BookmarkDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder)
    {
        Cursor cursor;
        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                // The typed text is read from selectionArgs[0], not from the URI, so a missing
                // array is rejected here.
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "selectionArgs must be provided for the Uri: " + uri);
                }
                cursor = getSuggestions(selectionArgs[0]);
                break;
            case SEARCH_BOOKMARK:
            	// Selection wins over selectionArgs: selection "Moby" calls
            	// searchByBookName("Moby"); selection null with args {"whale"} calls
            	// search("whale"); both null calls search(null).
            	if (selection != null) {
            		cursor = searchByBookName(selection);
            	} else if (selectionArgs != null) {
            		cursor = search(selectionArgs[0]);
            	} else {
            		cursor = search(null);
            	}
                break;
            case REFRESH_SHORTCUT:
                cursor = refreshShortcut(uri);
                break;
            case GET_BOOKMARK:
            	cursor = getBookmark(uri);
            	break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return cursor;
    }

    /**
     * Returns a Cursor over all bookmarks that match the given query
     *
     * @param query The string to search for
     * @return Cursor over all bookmarks that match
     */
    private Cursor getSuggestions(String query)
    {
        // Lowercased before it reaches the database, unlike searchByBookName, which passes the
        // name unchanged.
        query = query.toLowerCase();
        // The same columns as search, plus the suggestion intent-data-id column.
        String[] columns = new String[] {
                BaseColumns._ID,
                "KEY_BOOK_NAME",
                "KEY_BOOK_ICON",
                "KEY_TITLE",
                "KEY_PAGE",
                "KEY_KEY_PATH",
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
        };
        return  mBookmark.getBookmarkMatches(query, columns);
    }

    /**
     * Performs a database query.
     * @param query The string to search for, or null
     * @return A Cursor over all rows matching the query
     */
    private Cursor search(String query)
    {
        // Null is kept as null and passed on, as query does when no selectionArgs are given.
        if (query != null) query = query.toLowerCase();
        String[] columns = new String[] {
                BaseColumns._ID,
                "KEY_BOOK_NAME",
                "KEY_BOOK_ICON",
                "KEY_TITLE",
                "KEY_PAGE",
                "KEY_KEY_PATH"
        };
        return mBookmark.getBookmarkMatches(query, columns);
    }

    /**
     * Performs a database query by book name.
     * @param query The book name to search for
     * @return A Cursor over all rows matching the query
     */
    private Cursor searchByBookName(String query)
    {
        String[] columns = new String[] {
                BaseColumns._ID,
                "KEY_BOOK_NAME",
                "KEY_BOOK_ICON",
                "KEY_TITLE",
                "KEY_PAGE",
                "KEY_KEY_PATH"
        };
        return mBookmark.getBookmarkMatchesByBookName(query, columns);
    }

    /**
     * Return a Cursor over the bookmark that matches the row ID of the given Uri
     *
     * @param rowId The Uri whose last path segment is the row ID of the bookmark
     * @return Cursor positioned to matching bookmark
     */
    private Cursor getBookmark(Uri rowId)
    {
        String rowID = rowId.getLastPathSegment();
        // Unlike the search helpers, this list leaves out _ID.
        String[] columns = new String[] {
                "KEY_BOOK_NAME",
                "KEY_BOOK_ICON",
                "KEY_TITLE",
                "KEY_PAGE",
                "KEY_KEY_PATH",
        };
        return mBookmark.getBookmark(rowID, columns);
    }

    /**
     * This method is required in order to query the supported types.
     */
    @Override
    public String getType(Uri uri)
    {
        // Both custom types end in "/vnd.s4bb.ebookreader"; the list type starts with
        // "vnd.android.cursor.dir" and the single-bookmark type with "vnd.android.cursor.item".
        switch (sURIMatcher.match(uri)) {
            case SEARCH_BOOKMARK:
                return BOOKMARKS_MIME_TYPE;
            case GET_BOOKMARK:
                return BOOKMARK_MIME_TYPE;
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
        // Adds the shortcut-id and intent-data-id columns to the search columns and looks the row
        // up by the URI's last path segment.
        String[] columns = new String[] {
                BaseColumns._ID,
                "KEY_BOOK_NAME",
                "KEY_BOOK_ICON",
                "KEY_TITLE",
                "KEY_PAGE",
                "KEY_KEY_PATH",
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
        };
        return mBookmark.getBookmark(rowId, columns);
    }

    @Override
	public Uri insert(Uri uri, ContentValues values) {

        switch (sURIMatcher.match(uri)) {
            case INSERT_BOOKMARK:
                // Only the bare bookmark URI reaches this; it returns whatever Uri addBookmark
                // produces from the URI and values.
                return mBookmark.addBookmark(uri, values);
 
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);

        }
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		switch (sURIMatcher.match(uri)) {
		case UPDATE_BOOKMARK:
			// The selection and its arguments pass through untouched; the returned count comes
			// from updateBookmark.
			return mBookmark.updateBookmark(uri, values, selection, selectionArgs);
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		switch (sURIMatcher.match(uri)) {
		case DELETE_BOOKMARK:
			// Routed the same way as update: only code 0 reaches deleteBookmark, which receives
			// the raw selection.
			return mBookmark.deleteBookmark(uri, selection, selectionArgs);
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}
}
