/*
 * Serves the e-book catalogue through content URIs with the same layout as the bookmark provider.
 * A static UriMatcher maps each URI to a code. query hands list, suggestion, shortcut and
 * single-book requests to helpers that fix their columns and call EBookDatabase, while insert,
 * update and delete forward to it. Its columns reuse SearchManager's suggestion text and icon
 * names, the names the search framework reads from suggestion rows.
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
import com.lanriro.ebookreader.database.EBookDatabase;

public class EBookProvider extends ContentProvider
{
    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of books.
     */
    public static final String EBOOKS_MIME_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.s4bb." + AppConfig.appName.toLowerCase();

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single book.
     */
    public static final String EBOOK_MIME_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.s4bb." + AppConfig.appName.toLowerCase();
    /**
     * Left non-final, so it is initialized in declaration order and must stay above CONTENT_URI
     * and sURIMatcher, which use it.
     */
    public static String AUTHORITY = "com.lanriro.ebookreader.contentprovider.EBookProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/ebook");

    // UriMatcher stuff
    private static final int SEARCH_EBOOK = 0;
    private static final int GET_EBOOK = 1;
    private static final int SEARCH_SUGGEST = 2;
    private static final int REFRESH_SHORTCUT = 3;
    private static final UriMatcher sURIMatcher = buildUriMatcher();
    // UriMatcher stuff
    private static final int INSERT_EBOOK = 0;
    /**
     * INSERT_EBOOK, UPDATE_EBOOK and DELETE_EBOOK all equal 0, SEARCH_EBOOK's code, so writes are
     * accepted only on the bare .../ebook URI, and an id URI such as .../ebook/7 throws.
     */
    private static final int UPDATE_EBOOK = 0;
	private static final int DELETE_EBOOK = 0;

    private EBookDatabase dbEBook;
    
    String TAG = "EBookProvider";
    ProgressDialog pgDialog;
    Dialog dialog;

    /**
     * Builds up a UriMatcher for search suggestion and shortcut refresh queries.
     */
    private static UriMatcher buildUriMatcher()
    {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        // to get books...
        matcher.addURI(AUTHORITY, "ebook", SEARCH_EBOOK);
        // Numeric ids only: .../ebook/7 maps to GET_EBOOK, while .../ebook/seven has no match.
        matcher.addURI(AUTHORITY, "ebook/#", GET_EBOOK);
        // to get suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // The wildcard variant lets typed text appear in the URI, but the text actually used comes
        // from selectionArgs.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        // to refresh shortcuts...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);
        return matcher;
    }

    @Override
    public boolean onCreate()
    {
        // Created once per provider instance; every query, insert, update and delete uses this
        // object.
        dbEBook = new EBookDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder)
    {
        Cursor cursor;
        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                // A null selectionArgs is rejected because element 0 carries the query text.
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "selectionArgs must be provided for the Uri: " + uri);
                }
                cursor = getSuggestions(selectionArgs[0]);
                break;
            case SEARCH_EBOOK:
                // Only selectionArgs decides the filter here: args {"dune"} gives search("dune"),
                // and null gives search(null).
                if (selectionArgs == null) {
                    cursor = search(null);
                } else {
                    cursor = search(selectionArgs[0]);
                }
                break;
            case REFRESH_SHORTCUT:
                cursor = refreshShortcut(uri);
                break;
            case GET_EBOOK:
            	cursor = getBook(uri);
            	break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return cursor;
    }

    /**
     * Returns a Cursor over all books that match the given query
     *
     * @param query The string to search for
     * @return Cursor over all books that match
     */
    private Cursor getSuggestions(String query)
    {
        // Lowercased before the lookup, as search also does for a non-null query.
        query = query.toLowerCase();
        // The search columns, plus the suggestion intent-data-id column.
        String[] columns = new String[] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_ICON_1,
                SearchManager.SUGGEST_COLUMN_ICON_2,
                "KEY_PROGRESS",
                "KEY_BOOK_PATH",
                "KEY_BOOK_PAGE",
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
        };
        return  dbEBook.getBookMatches(query, columns);
    }

    /**
     * Performs a database query.
     * @param query The string to search for, or null
     * @return A Cursor over all rows matching the query
     */
    private Cursor search(String query)
    {
        // The null check lets a null query reach getBookMatches unchanged.
        if (query != null) query = query.toLowerCase();
        String[] columns = new String[] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_ICON_1,
                SearchManager.SUGGEST_COLUMN_ICON_2,
                "KEY_PROGRESS",
                "KEY_BOOK_PATH",
                "KEY_BOOK_PAGE",
        };
        // The same getBookMatches call as getSuggestions; only the column list differs.
        return dbEBook.getBookMatches(query, columns);
    }

    /**
     * Return a Cursor over the book that matches the row ID of the given Uri
     *
     * @param rowId The Uri whose last path segment is the row ID of the book
     * @return Cursor positioned to matching book
     */
    private Cursor getBook(Uri rowId)
    {
        // The row id is the final path segment, such as "7" for .../ebook/7.
        String rowID = rowId.getLastPathSegment();
        // This single-book projection has no _ID column.
        String[] columns = new String[] {
        		SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_ICON_1,
                SearchManager.SUGGEST_COLUMN_ICON_2,
                "KEY_PROGRESS",
                "KEY_BOOK_PATH",
                "KEY_BOOK_PAGE",
        };
        return dbEBook.getBook(rowID, columns);
    }

    /**
     * This method is required in order to query the supported types.
     */
    @Override
    public String getType(Uri uri)
    {
        // Codes map to the same MIME strings as the bookmark provider:
        // "vnd.android.cursor.dir/vnd.s4bb.ebookreader" for the list and the ".item" variant for
        // one book.
        switch (sURIMatcher.match(uri)) {
            case SEARCH_EBOOK:
                return EBOOKS_MIME_TYPE;
            case GET_EBOOK:
                return EBOOK_MIME_TYPE;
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
        // The widest projection here: the search columns plus shortcut id and intent-data id,
        // looked up by the last path segment as in getBook.
        String[] columns = new String[] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_ICON_1,
                SearchManager.SUGGEST_COLUMN_ICON_2,
                "KEY_PROGRESS",
                "KEY_BOOK_PATH",
                "KEY_BOOK_PAGE",
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
        };
        return dbEBook.getBook(rowId, columns);
    }
    
    @Override
	public Uri insert(Uri uri, ContentValues values) {

        switch (sURIMatcher.match(uri)) {
            case INSERT_EBOOK:
                // Returns whatever Uri addBook produces for the bare ebook URI.
                return dbEBook.addBook(uri, values);
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);

        }
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		switch (sURIMatcher.match(uri)) {
		case UPDATE_EBOOK:
			// Updates go to updateRecord with the caller's selection and arguments as given.
			return dbEBook.updateRecord(uri, values, selection, selectionArgs);
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (sURIMatcher.match(uri)) {
		case DELETE_EBOOK:
			// Only code 0 gets here; deleteBook receives the URI and the raw selection.
			return dbEBook.deleteBook(uri, selection, selectionArgs);
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}
}
