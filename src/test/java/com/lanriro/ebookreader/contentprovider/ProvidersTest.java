/*
 * Exercises the book, history and bookmark content providers through the application's
 * ContentResolver under Robolectric. Each test inserts rows built by Node, reads columns back by
 * name, searches with a term passed as selection arguments, and updates and deletes by selection.
 * The last test checks the MIME type for each kind of URI, and that unknown paths and incomplete
 * requests raise IllegalArgumentException.
 */
package com.lanriro.ebookreader.contentprovider;

import static org.junit.Assert.*;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import com.lanriro.ebookreader.node.Node;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The three providers as a caller uses them through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private static Uri uri(String authority, String path) {
		return Uri.parse("content://" + authority + "/" + path);
	}

	private static String string(Cursor cursor, String column) {
		// getColumnIndexOrThrow raises IllegalArgumentException for a missing column rather than
		// giving -1. No move is made, so the value comes from whatever row the provider left the
		// cursor on.
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	@Test
	public void theBookProviderListsFindsSuggestsUpdatesAndDeletes() {
		Uri first = resolver.insert(EBookProvider.CONTENT_URI, Node.getBookNode("First Book", "app", 7, "/f/icon.png", 0, "/f.ebook", 1));
		Uri second = resolver.insert(EBookProvider.CONTENT_URI, Node.getBookNode("Second Volume", "app", 7, "/s/icon.png", 0, "/s.ebook", 1));
		// insert returns the collection URI with the new row id appended, so stripping a trailing
		// "/2" from the item URI leaves exactly CONTENT_URI.
		assertEquals(EBookProvider.CONTENT_URI, Uri.parse(second.toString().replaceAll("/\\d+$", "")));

		Cursor all = resolver.query(EBookProvider.CONTENT_URI, null, null, null, null);
		assertEquals(2, all.getCount());
		assertEquals("First Book", string(all, "suggest_text_1"));
		assertEquals("Second Volume", string(resolver.query(second, null, null, null, null), "suggest_text_1"));
		// Selection arguments without a selection act as a search term matched regardless of case:
		// "VOLUME" finds only "Second Volume".
		assertEquals(1, resolver.query(EBookProvider.CONTENT_URI, null, null, new String[] { "VOLUME" }, null).getCount());
		// A search with no match gives a null cursor, not an empty one.
		assertNull(resolver.query(EBookProvider.CONTENT_URI, null, null, new String[] { "atlas" }, null));

		// The term "boo" is in both the path and the arguments. It matches "First Book" only, and
		// the suggestion's intent data id is the row id from that book's insert URI.
		Cursor suggestions = resolver.query(uri(EBookProvider.AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/boo"),
				null, " ?", new String[] { "boo" }, null);
		assertEquals(1, suggestions.getCount());
		assertEquals(first.getLastPathSegment(), string(suggestions, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
		// A shortcut URI carries a row id as its last segment and returns that row, with the same
		// id as its shortcut id.
		Cursor shortcut = resolver.query(uri(EBookProvider.AUTHORITY,
				SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/" + second.getLastPathSegment()), null, null, null, null);
		assertEquals(second.getLastPathSegment(), string(shortcut, SearchManager.SUGGEST_COLUMN_SHORTCUT_ID));

		ContentValues progress = new ContentValues();
		progress.put("KEY_PROGRESS", 60);
		// A raw selection that matches one name updates one row, and the integer progress reads
		// back as the string "60".
		assertEquals(1, resolver.update(EBookProvider.CONTENT_URI, progress, "suggest_text_1=\"First Book\"", null));
		assertEquals("60", string(resolver.query(first, null, null, null, null), "KEY_PROGRESS"));
		assertEquals(1, resolver.delete(EBookProvider.CONTENT_URI, "suggest_text_1=?", new String[] { "First Book" }));
		assertNull(resolver.query(first, null, null, null, null));
	}

	@Test
	public void historyAddsFindsAndDeletesButRefusesUpdates() {
		Uri read = resolver.insert(HistoryProvider.CONTENT_URI, Node.getHistoryNode("Novel", "file:///n.png", "08:00 01-12-2026", 3, "/n.ebook"));
		resolver.insert(HistoryProvider.CONTENT_URI, Node.getHistoryNode("Poems", "file:///p.png", "09:00 01-12-2026", 5, "/p.ebook"));

		assertEquals(2, resolver.query(HistoryProvider.CONTENT_URI, null, null, null, null).getCount());
		assertEquals("3", string(resolver.query(read, null, null, null, null), "KEY_PAGE"));
		assertEquals("Poems", string(resolver.query(HistoryProvider.CONTENT_URI, null, null, new String[] { "poe" }, null), "KEY_BOOK_NAME"));
		// Here the suggestion URI ends at the query path, and the term is given only as a
		// selection argument.
		Cursor suggestions = resolver.query(uri(HistoryProvider.AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY),
				null, null, new String[] { "nov" }, null);
		assertEquals(read.getLastPathSegment(), string(suggestions, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
		assertEquals(read.getLastPathSegment(), string(resolver.query(uri(HistoryProvider.AUTHORITY,
				SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/" + read.getLastPathSegment()), null, null, null, null),
				SearchManager.SUGGEST_COLUMN_SHORTCUT_ID));

		// History rows cannot be changed: update raises UnsupportedOperationException, not the
		// IllegalArgumentException used for the other refused requests.
		try {
			resolver.update(HistoryProvider.CONTENT_URI, new ContentValues(), null, null);
			fail();
		} catch (UnsupportedOperationException refused) {
		}
		// A null selection deletes every row, two here, after which the collection query gives
		// null.
		assertEquals(2, resolver.delete(HistoryProvider.CONTENT_URI, null, null));
		assertNull(resolver.query(HistoryProvider.CONTENT_URI, null, null, null, null));
	}

	@Test
	public void bookmarksAreFoundByBookNameTextOrIdAndUpdatedAndDeleted() {
		Uri mark = resolver.insert(BookmarkProvider.CONTENT_URI, Node.getBookmarkNode("Novel", "file:///n.png", "Start", 1, "/n.ebook"));
		resolver.insert(BookmarkProvider.CONTENT_URI, Node.getBookmarkNode("Novel", "file:///n.png", "Middle", 9, "/n.ebook"));
		resolver.insert(BookmarkProvider.CONTENT_URI, Node.getBookmarkNode("Poems", "file:///p.png", "Start", 2, "/p.ebook"));

		assertEquals(3, resolver.query(BookmarkProvider.CONTENT_URI, null, null, null, null).getCount());
		// A raw selection on the book name finds both bookmarks of "Novel"; "POEM" on the next
		// line finds the Poems bookmark regardless of case.
		assertEquals(2, resolver.query(BookmarkProvider.CONTENT_URI, null, "KEY_BOOK_NAME=\"Novel\"", null, null).getCount());
		assertEquals(1, resolver.query(BookmarkProvider.CONTENT_URI, null, null, new String[] { "POEM" }, null).getCount());
		Cursor one = resolver.query(mark, null, null, null, null);
		assertEquals("/n.ebook", string(one, "KEY_KEY_PATH"));
		assertEquals(2, resolver.query(uri(BookmarkProvider.AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY),
				null, null, new String[] { "novel" }, null).getCount());

		ContentValues renamed = new ContentValues();
		renamed.put("KEY_TITLE", "Opening");
		// The title "Start" belongs to bookmarks of two different books, so both are renamed.
		assertEquals(2, resolver.update(BookmarkProvider.CONTENT_URI, renamed, "KEY_TITLE=?", new String[] { "Start" }));
		assertEquals("Opening", string(resolver.query(mark, null, null, null, null), "KEY_TITLE"));
		// Deleting by _id with the insert URI's last segment removes just that bookmark, leaving
		// two of the three.
		assertEquals(1, resolver.delete(BookmarkProvider.CONTENT_URI, "_id=?", new String[] { mark.getLastPathSegment() }));
		assertEquals(2, resolver.query(BookmarkProvider.CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void typesForEachKindOfUriAndUnknownOrIncompleteRequestsAreRefused() {
		String[] authorities = { EBookProvider.AUTHORITY, HistoryProvider.AUTHORITY, BookmarkProvider.AUTHORITY };
		String[] paths = { "ebook", "history", "bookmark" };
		for (int k = 0; k < 3; k++) {
			// k is copied to a final variable because the lambdas below capture it.
			final int i = k;
			// A bare collection path gives the dir type and a path with an id gives the item type,
			// the same strings for all three providers.
			assertEquals("vnd.android.cursor.dir/vnd.s4bb.ebookreader", resolver.getType(uri(authorities[i], paths[i])));
			assertEquals("vnd.android.cursor.item/vnd.s4bb.ebookreader", resolver.getType(uri(authorities[i], paths[i] + "/4")));
			assertEquals(SearchManager.SUGGEST_MIME_TYPE, resolver.getType(uri(authorities[i], SearchManager.SUGGEST_URI_PATH_QUERY)));
			assertEquals(SearchManager.SHORTCUT_MIME_TYPE, resolver.getType(uri(authorities[i], SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/4")));
			assertRefused(() -> resolver.getType(uri(authorities[i], "shelf")));
			assertRefused(() -> resolver.query(uri(authorities[i], "shelf"), null, null, null, null));
			// A suggestion query without selection arguments carries no term and is refused.
			assertRefused(() -> resolver.query(uri(authorities[i], SearchManager.SUGGEST_URI_PATH_QUERY), null, null, null, null));
			// Inserting into an item URI, one that ends in an id, is refused.
			assertRefused(() -> resolver.insert(uri(authorities[i], paths[i] + "/4"), new ContentValues()));
			assertRefused(() -> resolver.delete(uri(authorities[i], "shelf"), null, null));
		}
		// Update is checked only on the book and bookmark providers, since history's update raises
		// a different exception.
		assertRefused(() -> resolver.update(uri(EBookProvider.AUTHORITY, "ebook/4"), new ContentValues(), null, null));
		assertRefused(() -> resolver.update(uri(BookmarkProvider.AUTHORITY, "shelf"), new ContentValues(), null, null));
	}

	/**
	 * Only IllegalArgumentException counts as a refusal. Any other exception escapes and fails the
	 * test, and the AssertionError thrown by fail is not caught here.
	 */
	private static void assertRefused(Runnable request) {
		try {
			request.run();
			fail("not refused");
		} catch (IllegalArgumentException refused) {
		}
	}
}
