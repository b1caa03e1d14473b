/*
 * Drives the Books tab and the EBookSelectActivity screen under Robolectric, using books made by
 * the TestBooks rule. Helpers find a book's row by rendering each adapter view and reading its
 * name, tap a row and then let the main looper run, and check the newest alert dialog's title and
 * message against string resources. The tests cover the list's layout over the ad banner, the
 * licence dialogs a tap raises, the empty-library warning, search results and the search
 * suggestions served by EBookProvider.
 */
package com.lanriro.ebookreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.lanriro.ebookreader.checktools.LicenseManager;
import com.lanriro.ebookreader.contentprovider.EBookProvider;
import com.lanriro.ebookreader.node.Node;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Books tab's list, its licence check and dialogs, and search. */
@RunWith(RobolectricTestRunner.class)
public class BooksTabTest {
	@Rule public TestBooks books = new TestBooks();
	private final Context app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();

	/**
	 * Renders every row anew, so it also finds rows scrolled off screen. The AssertionError makes
	 * a bare call an assertion that the name is listed.
	 */
	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.txt_bookname)).getText().toString()))
				return i;
		}
		throw new AssertionError(name + " not listed");
	}

	private static View tap(ListView list, String name) {
		int i = position(list, name);
		View row = list.getAdapter().getView(i, null, list);
		// The click passes the adapter's item id, as a real tap would. Idling lets dialogs and
		// started activities appear before the caller checks them.
		list.performItemClick(row, i, list.getAdapter().getItemId(i));
		TestBooks.idle();
		return row;
	}

	private static void assertDialog(int title, int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(title), shadowOf(dialog).getTitle().toString());
		assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void booksTabListsTheBooksAndTapWithoutLicenceShowsNotFound() throws Exception {
		// Folder names use underscores, and the list shows them with spaces, as List One.
		books.book("List_One", "<p>one</p>");
		books.book("List_Two", "<p>two</p>");
		for (int i = 3; i <= 10; i++)
			books.book("List_" + i, "<p>" + i + "</p>");
		TestBooks.notFirstStart();
		ActivityController<EBookTabActivity> tabs = Robolectric.buildActivity(EBookTabActivity.class,
				TestBooks.splash(new Intent(Intent.ACTION_MAIN))).setup();
		ListView list = tabs.get().getLocalActivityManager().getCurrentActivity().findViewById(R.id.lst_ebooks);

		// Scrolled to its end, the list's last row ends above the ad banner laid over the tab screen's bottom.
		ViewGroup host = tabs.get().getTabHost();
		// The tab host's last child holds the banner as its first child.
		View ad = ((ViewGroup) host.getChildAt(host.getChildCount() - 1)).getChildAt(0);
		list.setSelection(list.getCount() - 1);
		TestBooks.idle();
		// Confirms the selection really brought the final row on screen before the two positions
		// are compared.
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
		View last = list.getChildAt(list.getChildCount() - 1);
		int[] lastAt = new int[2], adAt = new int[2];
		last.getLocationInWindow(lastAt);
		ad.getLocationInWindow(adAt);
		assertTrue(adAt[1] + " > " + lastAt[1] + " + " + last.getHeight(), lastAt[1] + last.getHeight() <= adAt[1]);

		View row = tap(list, "List One");
		position(list, "List Two");

		assertEquals("Progress: 0%", ((TextView) row.findViewById(R.id.txt_progress)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.img_ebook)).getDrawable());
		assertDialog(R.string.DIALOG_LICENSE, R.string.DIALOG_LICENSE_NOT_FOUND);
		// Without a licence file, the tap stops at the dialog and starts nothing.
		assertNull(TestBooks.nextStarted());

		// A search results screen opens over the tab screen and closes (Back): the Books tab keeps its handler.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		tabs.pause().stop();
		ActivityController<EBookSelectActivity> found = Robolectric.buildActivity(EBookSelectActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "List")).setup().pause();
		tabs.restart().resume();
		found.stop().destroy();
		tap(list, "List One");
		assertDialog(R.string.DIALOG_LICENSE, R.string.DIALOG_LICENSE_NOT_FOUND);

		// So does a picked suggestion's screen, which opens the book and finishes.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The adapter's item id is the book's row id, so this is the same Uri a picked suggestion
		// would carry.
		Uri two = Uri.parse(EBookProvider.CONTENT_URI + "/" + list.getAdapter().getItemId(position(list, "List Two")));
		tabs.pause().stop();
		Robolectric.buildActivity(EBookSelectActivity.class, new Intent(Intent.ACTION_VIEW, two)).create().destroy();
		tabs.restart().resume();
		tap(list, "List Two");
		assertDialog(R.string.DIALOG_LICENSE, R.string.DIALOG_LICENSE_NOT_FOUND);
	}

	@Test
	public void licenceOfAnotherDeviceShowsTheFailedDialogThatLeadsToTheMarket() throws Exception {
		String path = books.book("Other_Device", "<p>x</p>");
		resolver.insert(EBookProvider.CONTENT_URI, Node.getBookNode("Other Device", "app", 0,
				TestBooks.STORE + "Other_Device/icon.png", 0, path, 1));
		EBookSelectActivity select = Robolectric.buildActivity(EBookSelectActivity.class).setup().get();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The licence is written under one device id and checked under another, so the check fails
		// rather than finding no file.
		shadowOf(phone).setDeviceId("358240051111110");
		new LicenseManager(select).create(TestBooks.STORE + "Other_Device/Other_Device.license", "Other_Device");
		shadowOf(phone).setDeviceId("358240052222220");

		tap((ListView) select.findViewById(R.id.lst_ebooks), "Other Device");

		assertDialog(R.string.DIALOG_LICENSE, R.string.DIALOG_LICENSE_FAILED);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog is not cancelable, so Back does not close it. Its positive button opens the
		// app's market page, and nothing else is started.
		assertFalse(shadowOf(dialog).isCancelable());
		TestBooks.click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=com.lanriro.ebookreader"), TestBooks.nextStarted().getData());
		assertNull(TestBooks.nextStarted());
	}

	@Test
	public void emptyLibraryOffersTheMarketSearch() {
		// No books were added, so the screen warns on start. The neutral button then searches the
		// market.
		Robolectric.buildActivity(EBookSelectActivity.class).setup();

		assertDialog(R.string.DIALOG_WARNING, R.string.DIALOG_NO_EBOOK_WARNING);
		TestBooks.click(DialogInterface.BUTTON_NEUTRAL);
		Intent market = TestBooks.nextStarted();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=examplepub ebook", market.getData().toString());
	}

	private EBookSelectActivity search(String query) {
		return Robolectric.buildActivity(EBookSelectActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)).setup().get();
	}

	@Test
	public void searchShowsOnlyTheMatchingBooksWithTheirCount() {
		// The manifest must route the package's search intent to EBookSelectActivity.
		assertEquals(EBookSelectActivity.class.getName(), app.getPackageManager().resolveActivity(
				new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()), 0).activityInfo.name);
		resolver.insert(EBookProvider.CONTENT_URI, Node.getBookNode("Green Apple", "app", 0, "i", 0, "p", 1));
		resolver.insert(EBookProvider.CONTENT_URI, Node.getBookNode("Red apple", "app", 0, "i", 0, "p", 1));
		resolver.insert(EBookProvider.CONTENT_URI, Node.getBookNode("Pear", "app", 0, "i", 0, "p", 1));

		// Upper-case APPLE still finds Green Apple and Red apple while Pear is left out. The
		// status line repeats the query as it was typed.
		EBookSelectActivity found = search("APPLE");
		ListView list = found.findViewById(R.id.lst_ebooks);
		TextView status = found.findViewById(R.id.txt_status);
		assertEquals(2, list.getAdapter().getCount());
		position(list, "Red apple");
		assertEquals("2 books found for \"APPLE\"", status.getText().toString());
		assertEquals(View.VISIBLE, status.getVisibility());

		status = search("plum").findViewById(R.id.txt_status);
		// With no match, the status switches to the not-found text.
		assertEquals("No e-books found for \"plum\".", status.getText().toString());
	}

	@Test
	public void suggestionsComeFromEBookProviderAndPickingOneOpensTheBook() throws Exception {
		Uri mango = resolver.insert(EBookProvider.CONTENT_URI, Node.getBookNode("Mango", "app", 0, "i", 0, "/b/Mango.ebook", 4));
		resolver.insert(EBookProvider.CONTENT_URI, Node.getBookNode("Kiwi", "app", 0, "i", 0, "/b/Kiwi.ebook", 1));

		XmlResourceParser searchable = app.getResources().getXml(R.xml.searchable);
		// Skips the document start and any outer tags until the searchable element's attributes
		// can be read.
		while (!"searchable".equals(searchable.getName()))
			searchable.next();
		String android = "http://schemas.android.com/apk/res/android";
		assertEquals(EBookProvider.AUTHORITY, searchable.getAttributeValue(android, "searchSuggestAuthority"));
		assertEquals(EBookProvider.CONTENT_URI.toString(), searchable.getAttributeValue(android, "searchSuggestIntentData"));
		// The activity's android.app.searchable meta-data must point at this same XML, or the
		// search framework would not use these settings.
		assertEquals(R.xml.searchable, app.getPackageManager().getActivityInfo(new ComponentName(app, EBookSelectActivity.class),
				PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable"));

		// The suggestion Uri ends in the typed text. Only Mango contains man, so one row comes
		// back.
		Cursor suggestions = resolver.query(Uri.parse("content://" + EBookProvider.AUTHORITY + "/"
				+ SearchManager.SUGGEST_URI_PATH_QUERY + "/man?limit=50"), null, " ?", new String[] { "man" }, null);
		assertEquals(1, suggestions.getCount());
		// The intent data id is the row's _id, so it equals the last segment of the Uri that the
		// insert returned.
		String id = suggestions.getString(suggestions.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
		assertEquals(mango.getLastPathSegment(), id);

		EBookSelectActivity select = Robolectric.buildActivity(EBookSelectActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(EBookProvider.CONTENT_URI + "/" + id))).create().get();
		Intent reading = TestBooks.nextStarted();
		assertEquals(EBookReadingActivity.class.getName(), reading.getComponent().getClassName());
		assertEquals("/b/Mango.ebook", reading.getStringExtra("zipPath"));
		// The screen hands the book's stored path to the reader and finishes, leaving nothing of
		// its own behind.
		assertTrue(select.isFinishing());
	}
}
