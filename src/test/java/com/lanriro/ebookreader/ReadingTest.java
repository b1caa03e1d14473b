/*
 * Drives the reading activity under Robolectric, with the test calling the WebView's callbacks by
 * hand. open builds the activity and fires the client's page-started and page-finished callbacks.
 * It then reports a content height and a new picture, after which the page count and the loading
 * dialog settle. The helpers read the page label, click menu items, fill the bookmark dialog and
 * query the bookmark provider, and each idles the main looper so that assertions see finished
 * work. The tests cover page turning, bookmark checks and listing, the progress and history stored
 * on stop, and the timer and brightness dialogs.
 */
package com.lanriro.ebookreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.lanriro.ebookreader.contentprovider.BookmarkProvider;
import com.lanriro.ebookreader.contentprovider.EBookProvider;
import com.lanriro.ebookreader.contentprovider.HistoryProvider;
import com.lanriro.ebookreader.file.ZipFileManager;
import com.lanriro.ebookreader.menu.MenuOperator;
import com.lanriro.ebookreader.node.Node;
import host.SizedWebViewShadow;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The reading screen, with the renderer's callbacks played by the test. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	/**
	 * Builds each test's book archive with book(name, html); the cache and icon paths asserted
	 * below sit under its STORE root.
	 */
	@Rule public TestBooks books = new TestBooks();
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	private ActivityController<EBookReadingActivity> controller;
	private EBookReadingActivity reading;
	private WebView web;
	/**
	 * The page number the bookmark dialog offered, saved by addBookmark before it overwrites that
	 * field.
	 */
	private String shownPage;

	/** Opens the book at a page; the renderer reports content of the given number of view heights. */
	private void open(String zipPath, int page, float viewHeights) {
		// setup runs create, start and resume, so the activity has already asked the WebView to
		// load the chapter when this returns.
		controller = Robolectric.buildActivity(EBookReadingActivity.class,
				new Intent().putExtra("zipPath", zipPath).putExtra("page", page)).setup();
		reading = controller.get();
		TestBooks.idle();
		// The WebView is the first child of layout_main, so the activity must be set up and idle
		// before this lookup.
		web = (WebView) ((LinearLayout) reading.findViewById(R.id.layout_main)).getChildAt(0);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String url = shadowOf(web).getLastLoadedUrl();
		// The loading dialog must be showing once page loading starts; it is checked before any
		// content size is reported.
		client.onPageStarted(web, url, null);
		TestBooks.idle();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		assertEquals(reading.getString(R.string.DIALOG_LOADING), shadowOf((ProgressDialog) loading).getMessage().toString());
		client.onPageFinished(web, url);
		SizedWebViewShadow renderer = Shadow.extract(web);
		// Content height is the view height times viewHeights, rounded; 3 gives three view heights
		// and three pages, and 0.4 still gives one page.
		renderer.contentHeight = Math.round(web.getHeight() * viewHeights);
		// Only after this picture callback, with the height already set, is the loading dialog
		// expected to be gone.
		renderer.pictureListener.onNewPicture(web, null);
		TestBooks.idle();
		assertFalse(loading.isShowing());
	}

	/**
	 * Idles first so a page turn that was just triggered has updated the label, which reads like
	 * "Page 2".
	 */
	private String page() {
		TestBooks.idle();
		return ((TextView) reading.findViewById(R.id.txt_page)).getText().toString();
	}

	/**
	 * Clicks the options menu item with this id and lets the resulting dialog or page change
	 * finish.
	 */
	private void menu(int item) {
		shadowOf(reading).clickMenuItem(item);
		TestBooks.idle();
	}

	private AlertDialog addBookmark(String title, String page) {
		menu(MenuOperator.MENU_ITEM_ADDBOOKMARK);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Read before the field is overwritten, so tests can check which page the dialog offered;
		// it is the current page.
		shownPage = ((EditText) dialog.findViewById(R.id.edt_page)).getText().toString();
		((EditText) dialog.findViewById(R.id.edt_bookmark_title)).setText(title);
		((EditText) dialog.findViewById(R.id.edt_page)).setText(page);
		TestBooks.click(DialogInterface.BUTTON_POSITIVE);
		return dialog;
	}

	private Cursor bookmarks(String name) {
		// The book name is put into the selection inside double quotes; the tests expect a null
		// cursor when no bookmark matches.
		return resolver.query(BookmarkProvider.CONTENT_URI, null, "KEY_BOOK_NAME=\"" + name + "\"", null, null);
	}

	@Test
	public void readingOpensTheBookAtItsPageStoresABookmarkAndLeavingStoresProgress() throws Exception {
		// Opening extracts the chapter into the Cache folder under STORE, and leaving removes it
		// again, as the last assertion checks.
		String path = books.book("Long_Read", "<p>text</p>");
		// The stored book row already says page 2; the list screen is built now, before reading,
		// and its row is only read after progress changes.
		resolver.insert(EBookProvider.CONTENT_URI, Node.getBookNode("Long Read", "app", 0, "i", 0, path, 2));
		ListView booksList = Robolectric.buildActivity(EBookSelectActivity.class).setup().get().findViewById(R.id.lst_ebooks);

		open(path, 2, 3);

		File html = new File(TestBooks.STORE + "Cache/Long_Read/1.html");
		assertTrue(html.exists());
		assertEquals("<p>text</p>", new String(ZipFileManager.getByteArrayFromZip("Long_Read/1.html", path)));
		// The archive has no 2.html, so page 2 is a position within the one extracted document,
		// not a second file.
		assertNull(ZipFileManager.getByteArrayFromZip("Long_Read/2.html", path));
		assertEquals("file://" + html.getPath(), shadowOf(web).getLastLoadedUrl());
		assertEquals("Page 2", page());

		AlertDialog dialog = addBookmark("Chapter two", "3");
		// The dialog shows the book's stored display name "Long Read", not the archive folder
		// name.
		assertEquals("Long Read", ((EditText) dialog.findViewById(R.id.edt_bookname)).getText().toString());
		assertEquals("2", shownPage);
		assertEquals(reading.getString(R.string.DIALOG_BOOKMARK_MADE), ShadowToast.getTextOfLatestToast());
		Cursor mark = bookmarks("Long Read");
		assertEquals("Chapter two", mark.getString(mark.getColumnIndexOrThrow("KEY_TITLE")));
		assertEquals(3, mark.getInt(mark.getColumnIndexOrThrow("KEY_PAGE")));
		assertEquals(path, mark.getString(mark.getColumnIndexOrThrow("KEY_KEY_PATH")));
		// The bookmark also records the book's path and an icon URI built under STORE from the
		// folder name.
		assertEquals("file://" + TestBooks.STORE + "Long_Read/icon.png", mark.getString(mark.getColumnIndexOrThrow("KEY_BOOK_ICON")));

		// Stopping the activity is what writes the progress, the book's page and a history row.
		controller.pause().stop();
		TestBooks.idle();
		View row = booksList.getAdapter().getView(0, null, booksList);
		// Page 2 of 3 gives 33, which matches (2 − 1) / 3 as a whole percent; the adapter created
		// earlier shows it without being rebuilt.
		assertEquals("Progress: 33%", ((TextView) row.findViewById(R.id.txt_progress)).getText().toString());

		// The book is looked up by its name, passed as the only selection argument with no
		// selection string.
		Cursor book = resolver.query(EBookProvider.CONTENT_URI, null, null, new String[] { "Long Read" }, null);
		assertEquals(33, book.getInt(book.getColumnIndexOrThrow("KEY_PROGRESS")));
		assertEquals(2, book.getInt(book.getColumnIndexOrThrow("KEY_BOOK_PAGE")));
		Cursor history = resolver.query(HistoryProvider.CONTENT_URI, null, null, null, null);
		assertEquals("Long Read", history.getString(history.getColumnIndexOrThrow("KEY_BOOK_NAME")));
		assertEquals(2, history.getInt(history.getColumnIndexOrThrow("KEY_PAGE")));
		assertEquals(path, history.getString(history.getColumnIndexOrThrow("KEY_BOOK_PATH")));
		assertNotNull(history.getString(history.getColumnIndexOrThrow("KEY_DATE_TIME")));
		assertFalse(html.exists());
	}

	@Test
	public void buttonsVolumeKeysAndMenuTurnPagesWithinTheBook() throws Exception {
		open(books.book("Paged", "<p>p</p>"), 1, 3);
		View next = reading.findViewById(R.id.btn_next), back = reading.findViewById(R.id.btn_back);

		assertEquals("Page 1", page());
		next.performClick();
		assertEquals("Page 2", page());
		// Volume down acts like the next button and volume up like back.
		reading.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals("Page 3", page());
		// At the last page next does nothing, just as back does nothing at page 1.
		next.performClick();
		assertEquals("Page 3", page());
		reading.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals("Page 2", page());
		menu(MenuOperator.MENU_ITEM_PAGETOP);
		assertEquals("Page 1", page());
		back.performClick();
		assertEquals("Page 1", page());
		menu(MenuOperator.MENU_ITEM_PAGEBOTTOM);
		assertEquals("Page 3", page());
	}

	@Test
	public void thePageCountRoundsTheContentHeightInViewsUp() throws Exception {
		// 0.4 view heights still counts as one page, so short content never yields zero pages.
		open(books.book("Tiny_Read", "<p>t</p>"), 1, 0.4f);
		assertEquals("Page 1", page());
		controller.pause().stop().destroy();

		// 2.3 view heights rounds up to three pages, so two next clicks reach page 3 and a
		// bookmark on page 4 is refused.
		open(books.book("Short_Read", "<p>s</p>"), 1, 2.3f);
		reading.findViewById(R.id.btn_next).performClick();
		reading.findViewById(R.id.btn_next).performClick();
		assertEquals("Page 3", page());
		addBookmark("Last", "4");
		assertEquals(reading.getString(R.string.DIALOG_WARNING_PAGE_INVALID), ShadowToast.getTextOfLatestToast());
		addBookmark("Last", "3");
		assertEquals(reading.getString(R.string.DIALOG_BOOKMARK_MADE), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void invalidBookmarkPagesAreRefused() throws Exception {
		open(books.book("Refuse", "<p>r</p>"), 1, 3);

		// Zero, one past the last page, empty text and non-numeric text must all be refused; the
		// toast is reset each round so the assertion sees only this round's toast.
		for (String page : new String[] { "0", "4", "", "two" }) {
			ShadowToast.reset();
			addBookmark("Bad", page);
			assertEquals(reading.getString(R.string.DIALOG_WARNING_PAGE_INVALID), ShadowToast.getTextOfLatestToast());
		}
		// No bookmark was stored, so the provider query yields null rather than an empty cursor.
		assertNull(bookmarks("Refuse"));
	}

	@Test
	public void goToBookmarkListsThisBooksBookmarksOnly() throws Exception {
		String path = books.book("Marked", "<p>m</p>");
		// A bookmark for another book must not appear in this book's list.
		resolver.insert(BookmarkProvider.CONTENT_URI, Node.getBookmarkNode("Other", "i", "Elsewhere", 1, "p"));
		open(path, 1, 3);
		menu(MenuOperator.MENU_ITEM_GOTOBOOKMARK);
		// With no bookmark for this book, the dialog's view is a single TextView holding the
		// no-bookmark message.
		assertEquals(reading.getString(R.string.DIALOG_NO_BOOKMARK),
				((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		addBookmark("Middle", "2");
		addBookmark("End", "3");

		menu(MenuOperator.MENU_ITEM_GOTOBOOKMARK);
		// Once bookmarks exist, the dialog's view is a LinearLayout whose first child is the list.
		ListView list = (ListView) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
		assertEquals(2, list.getAdapter().getCount());
		// Rows keep insertion order, so position 1 is the "End" bookmark on page 3.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("End", ((TextView) row.findViewById(R.id.txt_bookmark_title)).getText().toString());
		assertEquals("Page 3", ((TextView) row.findViewById(R.id.txt_page)).getText().toString());
		// Clicking a row jumps the reader to that bookmark's page.
		list.performItemClick(row, 1, list.getAdapter().getItemId(1));
		assertEquals("Page 3", page());
	}

	@Test
	public void timerAndBrightnessDialogs() throws Exception {
		open(books.book("Dialogs", "<p>d</p>"), 1, 2);
		// A full stop and resume runs first, so the timer is tested after a lifecycle round trip.
		controller.pause().stop().restart().resume();

		menu(MenuOperator.MENU_ITEM_TIMER);
		AlertDialog timer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(reading.getString(R.string.DIALOG_READING_TIME), shadowOf(timer).getTitle().toString());
		TextView time = (TextView) ((android.view.ViewGroup) shadowOf(timer).getView()).getChildAt(0);
		// The label is filled asynchronously; idleUntil waits for its first text, then for a
		// change that shows the clock ticking.
		TestBooks.idleUntil(() -> time.getText().length() > 0);
		String first = time.getText().toString();
		// The format is two digits each for hours, minutes and seconds, with hours still at 00.
		assertTrue(first, first.matches("00:\\d\\d:\\d\\d"));
		TestBooks.idleUntil(() -> !time.getText().toString().equals(first));
		timer.dismiss();
		TestBooks.idle();
		// After dismissal and more than a second of waiting, the activity's handler must hold no
		// message with what equal to 1, so the ticking ends with the dialog.
		Thread.sleep(1100);
		assertFalse(((android.os.Handler) org.robolectric.util.ReflectionHelpers.getField(reading, "handler")).hasMessages(1));

		menu(MenuOperator.MENU_ITEM_BRIGHTNESS);
		AlertDialog brightness = ShadowAlertDialog.getLatestAlertDialog();
		TextView label = brightness.findViewById(R.id.txt_data_brightness);
		SeekBar bar = brightness.findViewById(R.id.skb_brightness);
		assertEquals("50%", label.getText().toString());
		// The label and window brightness follow the progress plus ten: progress 0 shows 10% and
		// sets 0.10, and progress 90 shows 100% and sets 1.0.
		bar.setProgress(0);
		assertEquals("10%", label.getText().toString());
		assertEquals(0.10f, reading.getWindow().getAttributes().screenBrightness, 0.001f);
		bar.setProgress(90);
		assertEquals("100%", label.getText().toString());
		assertEquals(1.0f, reading.getWindow().getAttributes().screenBrightness, 0.001f);
	}
}
