/*
 * Opens the tab screen on its History or Bookmarks tab, stores rows through HistoryProvider and
 * BookmarkProvider, and checks what the tab's list shows and does. Each test first makes one book
 * on disk, so the stored paths and icons point at real files. Helpers render rows, read on-screen
 * backgrounds, tap children that are laid out and click the tab's menu items, idling the main
 * looper after each step.
 */
package com.lanriro.ebookreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.lanriro.ebookreader.contentprovider.BookmarkProvider;
import com.lanriro.ebookreader.contentprovider.HistoryProvider;
import com.lanriro.ebookreader.node.Node;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The History and Bookmarks tabs as the tab screen's children. */
@RunWith(RobolectricTestRunner.class)
public class HistoryBookmarkTest {
	@Rule public TestBooks books = new TestBooks();
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	private String icon, path;
	private Activity tab;
	private ListView list;
	private ActivityController<EBookTabActivity> tabs;

	@Before
	public void makeBook() throws Exception {
		path = books.book("Tab_Book", "<p>t</p>");
		// Icons are stored as file Uris into the book's folder.
		icon = "file://" + TestBooks.STORE + "Tab_Book/icon.png";
		TestBooks.notFirstStart();
	}

	private void openTab(int index, int listId) {
		tabs = Robolectric.buildActivity(EBookTabActivity.class).setup();
		// Index 1 is History and index 2 is Bookmarks. Idling lets the chosen tab's activity start
		// before it is fetched.
		tabs.get().getTabHost().setCurrentTab(index);
		TestBooks.idle();
		tab = tabs.get().getLocalActivityManager().getCurrentActivity();
		list = tab.findViewById(listId);
	}

	/** The tab screen is stopped and started again (Home and back); its list shows the rows stored now, laid out on screen. */
	private void stopAndStart(int rows) {
		tabs.pause().stop().restart().resume();
		TestBooks.idle();
		assertEquals(rows, list.getChildCount());
		// A positive height on the last child shows the rows were laid out, not only counted. For
		// this, rows must be at least one.
		assertTrue(list.getChildAt(rows - 1).getHeight() > 0);
	}

	private View row(int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private String text(int row, int id) {
		return ((TextView) row(row).findViewById(id)).getText().toString();
	}

	private int background(int row) {
		// The current drawable of the row's background, read as a colour, tells a selected row
		// from the others.
		return ((ColorDrawable) list.getChildAt(row).getBackground().getCurrent()).getColor();
	}

	private void tap(int i) {
		// Clicks the laid-out child, so only rows on screen can be tapped.
		list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
		TestBooks.idle();
	}

	private void menu(int item) {
		shadowOf(tab).clickMenuItem(item);
		TestBooks.idle();
	}

	@Test
	public void historyListsReadsOpensOneAndClears() throws Exception {
		openTab(1, R.id.lst_history);
		// The rows are inserted after the tab is open, so only the restart below can bring them
		// into the list.
		resolver.insert(HistoryProvider.CONTENT_URI, Node.getHistoryNode("Tab Book", icon, "09:30 01-12-2026", 4, path));
		resolver.insert(HistoryProvider.CONTENT_URI, Node.getHistoryNode("Tab Book", icon, "10:00 02-12-2026", 6, path));
		stopAndStart(2);
		// A second restart must not duplicate the rows.
		stopAndStart(2);

		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is the later visit, on page 6, and tapping it reopens the book on that page.
		assertEquals("Tab Book", text(1, R.id.txt_bookname));
		assertEquals("Last read: 10:00 02-12-2026", text(1, R.id.txt_last_read));
		assertEquals("Page: 6", text(1, R.id.txt_current_page));
		assertNotNull(((ImageView) row(1).findViewById(R.id.img_ebook)).getDrawable());
		tap(1);
		Intent reading = TestBooks.nextStarted();
		assertEquals(EBookReadingActivity.class.getName(), reading.getComponent().getClassName());
		assertEquals(path, reading.getStringExtra("zipPath"));
		assertEquals(6, reading.getIntExtra("page", 0));

		// Pausing the reader stores a new history row, which the tab picks up, making three rows.
		Robolectric.buildActivity(EBookReadingActivity.class, reading).setup().pause();
		TestBooks.idle();
		assertEquals(3, list.getAdapter().getCount());

		// Item 0 clears every record.
		menu(0);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(tab.getString(R.string.TOAST_DELETE_ALL_RECORDS), ShadowToast.getTextOfLatestToast());
	}

	private void insertBookmarks() {
		resolver.insert(BookmarkProvider.CONTENT_URI, Node.getBookmarkNode("Tab Book", icon, "Opening", 2, path));
		resolver.insert(BookmarkProvider.CONTENT_URI, Node.getBookmarkNode("Tab Book", icon, "Ending", 9, path));
	}

	private void bookmarks() {
		insertBookmarks();
		openTab(2, R.id.lst_bookmark);
	}

	@Test
	public void aBookmarkIsSelectedByOneTapAndOpenedByASecond() {
		openTab(2, R.id.lst_bookmark);
		// Inserted after the tab opens, unlike in bookmarks().
		insertBookmarks();
		stopAndStart(2);
		stopAndStart(2);

		assertEquals("Opening", text(0, R.id.txt_bookmark_title));
		assertEquals("Page: 9", text(1, R.id.txt_page));
		assertEquals("Tab Book", text(1, R.id.txt_bookname));
		tap(0);
		// The first tap only selects row 0, which shows as its background differing from row 1's.
		assertNotEquals(background(0), background(1));
		tap(1);
		// Tapping a different row moves the selection and starts nothing. A second tap on the
		// selected row opens the book at its page.
		assertNull(TestBooks.nextStarted());
		tap(1);
		Intent reading = TestBooks.nextStarted();
		assertEquals(path, reading.getStringExtra("zipPath"));
		assertEquals(9, reading.getIntExtra("page", 0));
	}

	@Test
	public void deleteRemovesTheSelectedBookmarkAfterConfirming() {
		resolver.insert(BookmarkProvider.CONTENT_URI, Node.getBookmarkNode("Other", icon, "Ending", 1, "p"));
		// Other's bookmark is inserted first, so it becomes row 0 and shares the title Ending with
		// row 2.
		bookmarks();
		tap(0);
		menu(0);
		// The message names the selected bookmark's title. Cancelling keeps all three rows.
		assertEquals("Delete Ending?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		TestBooks.click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, list.getAdapter().getCount());

		tap(2);
		menu(0);
		TestBooks.click(DialogInterface.BUTTON_POSITIVE);

		// Only the selected row is gone, though row 0 has the same title, so deletion follows the
		// row, not the title.
		assertEquals("The bookmark Ending has been deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Other", text(0, R.id.txt_bookname));
		assertEquals("Ending", text(0, R.id.txt_bookmark_title));
		assertEquals("Opening", text(1, R.id.txt_bookmark_title));
	}

	@Test
	public void editUpdatesTheSelectedBookmarksTitleAndPage() {
		// Row 0 shares the title Opening with the row to edit, which shows that the edit touches
		// only the selected row.
		resolver.insert(BookmarkProvider.CONTENT_URI, Node.getBookmarkNode("Other", icon, "Opening", 5, "p"));
		bookmarks();
		tap(1);
		menu(1);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tab Book", ((EditText) edit.findViewById(R.id.edt_bookname)).getText().toString());
		EditText title = edit.findViewById(R.id.edt_bookmark_title), page = edit.findViewById(R.id.edt_page);
		assertEquals("Opening", title.getText().toString());
		// The dialog is filled from the selected row: Tab Book, Opening, page 2.
		assertEquals("2", page.getText().toString());
		title.setText("Prologue");
		page.setText("3");
		TestBooks.click(DialogInterface.BUTTON_POSITIVE);

		assertEquals(tab.getString(R.string.DIALOG_BOOKMARK_UPDATE), ShadowToast.getTextOfLatestToast());
		assertEquals("Prologue", text(1, R.id.txt_bookmark_title));
		assertEquals("Page: 3", text(1, R.id.txt_page));
		assertEquals("Opening", text(0, R.id.txt_bookmark_title));
		assertEquals("Page: 5", text(0, R.id.txt_page));

		tap(1);
		menu(1);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edt_page)).setText("");
		// An empty page is refused with a warning, and the stored page stays 3.
		TestBooks.click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(tab.getString(R.string.DIALOG_WARNING_PAGE_INVALID), ShadowToast.getTextOfLatestToast());
		assertEquals("Page: 3", text(1, R.id.txt_page));
	}

	@Test
	public void withNothingSelectedDeleteAndEditAskToChooseABookmark() {
		bookmarks();
		String choose = tab.getString(R.string.DIALOG_BOOKMARK_CHOOSE_ITEM);
		for (int item : new int[] { 0, 1 }) {
			ShadowToast.reset();
			menu(item);
			assertEquals(choose, ShadowToast.getTextOfLatestToast());
		}
		tap(0);
		menu(1);
		// Cancelling the edit dialog clears the selection, so delete afterwards asks for a
		// bookmark again.
		TestBooks.click(DialogInterface.BUTTON_NEGATIVE);
		menu(0);
		assertEquals(choose, ShadowToast.getTextOfLatestToast());
	}
}
