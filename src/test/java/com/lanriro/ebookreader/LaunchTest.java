/*
 * Lays out book folders and stored rows, runs the launcher's splash screen and reads EBookProvider
 * to see which books it added, kept or removed.
 */
package com.lanriro.ebookreader;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import com.lanriro.ebookreader.contentprovider.EBookProvider;
import com.lanriro.ebookreader.node.Node;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher's book sync and hand-over to the tab screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Rule public TestBooks books = new TestBooks();
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private Cursor row(String name) {
		// Passes a null selection with the name as its only argument. A null result means no row
		// has that name.
		return resolver.query(EBookProvider.CONTENT_URI, null, null, new String[] { name }, null);
	}

	@Test
	public void launchAddsTheFoldersAsBooksAndOpensTheTabScreen() throws Exception {
		books.folder("Launch_Alpha");
		books.folder("LaunchBeta");
		books.folder("Cache");
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.lanriro.ebookreader");

		// The intent that splash returns names the screen shown next.
		Intent next = TestBooks.splash(launch);

		assertEquals(EBookTabActivity.class.getName(), next.getComponent().getClassName());
		// Launch_Alpha becomes the book Launch Alpha, on page 1 with no progress, with its path
		// and icon built from the folder name. LaunchBeta has no underscore and keeps its name.
		Cursor alpha = row("Launch Alpha");
		assertEquals(1, alpha.getCount());
		assertEquals(1, alpha.getInt(alpha.getColumnIndexOrThrow("KEY_BOOK_PAGE")));
		assertEquals(0, alpha.getInt(alpha.getColumnIndexOrThrow("KEY_PROGRESS")));
		assertEquals(TestBooks.STORE + "Launch_Alpha/Launch_Alpha.ebook",
				alpha.getString(alpha.getColumnIndexOrThrow("KEY_BOOK_PATH")));
		assertEquals("file://" + TestBooks.STORE + "Launch_Alpha/icon.png",
				alpha.getString(alpha.getColumnIndexOrThrow("suggest_icon_2")));
		assertNotNull(row("LaunchBeta"));
		// A folder named Cache is never taken for a book.
		assertNull(row("Cache"));
	}

	@Test
	public void syncRemovesBooksWhoseFolderIsGoneAndNeverAddsCache() throws Exception {
		books.folder("Cache");
		books.folder("Kept_Book");
		resolver.insert(EBookProvider.CONTENT_URI, Node.getBookNode("Kept Book", "app", 0, "i", 40, "p", 7));
		resolver.insert(EBookProvider.CONTENT_URI, Node.getBookNode("Gone Book", "app", 0, "i", 0, "p", 1));

		// Creating the splash screen is enough to run the sync.
		Robolectric.buildActivity(SplashScreenActivity.class,
				new Intent(Intent.ACTION_MAIN)).create();

		assertNull(row("Gone Book"));
		assertNull(row("Cache"));
		Cursor kept = row("Kept Book");
		assertEquals(1, kept.getCount());
		// The existing row keeps its progress of 40, so the sync leaves known books unchanged.
		assertEquals(40, kept.getInt(kept.getColumnIndexOrThrow("KEY_PROGRESS")));
	}
}
