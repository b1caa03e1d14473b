package com.lanriro.ebookreader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanriro.ebookreader.contentprovider.HistoryProvider;
import com.lanriro.ebookreader.handler.GUIEventHandlerTemplate;
import com.lanriro.ebookreader.image.ImageManager;
import com.lanriro.ebookreader.menu.MenuOperator;
import com.lanriro.ebookreader.window.WindowParamsManager;

/**
 * Lists reading history from HistoryProvider. A single tap opens the book at its stored page, and
 * the menu can delete all history rows.
 */
public class EBookHistoryActivity extends Activity {
	// ---------Value Attributes-------------------
	public static final int ACT_RESULT_SEND_SUBSCRIBE = 0;
	public static final int ACT_RESULT_PREFERENCES = 1;
	public static final int ACT_RESULT_RECOMMEND = 2;

	private final int MENU_ITEM_CLEAR_HISTORY = 0;
	private final String TAG = "EBookHistoryActivity";

	// ---------Object Attributes---------------------
	Dialog dialog;
	ProgressDialog pgDialog;
	Activity mainActivity;
	/**
	 * The handler is static so other code can post to the live screen. It is replaced in each
	 * onCreate and set to null in onDestroy, so senders have to check for null.
	 */
	public static GUIEventHandler handler;

	SharedPreferences settings;

	// ---------GUI Attributes---------------------
	private ListView lst_history;
	private View space_adview;

	// ---------Object Attributes---------------------
	private Cursor cursor;
	private SimpleCursorAdapter dataAdapter;

	// ---------------------------------------------------------
	// LIFECYCLE FUNCTIONS
	// ---------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initGUI must run before initLst, which needs lst_history from the inflated layout.
		initGUI();

		cursor = getContentResolver().query(HistoryProvider.CONTENT_URI, null,
				null, null, null);

		initLst(cursor);

	}

	@Override
	public void onStart() {
		super.onStart();

		refreshGUI();
		setTextViewSize();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		if (cursor != null)
			cursor.deactivate();
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onRestart() {
		// called when returned from another activity
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cursor is closed here, so no REQUERY_CURSOR message may reach it afterwards.
		deReferenceResources();
		this.finish();
	}

	// ---------------------------------------------------------
	// END LIFECYCLE FUNCTIONS
	// ---------------------------------------------------------

	private void initLst(Cursor cursor) {
		// using the cursor to initialize the ListView
		String[] from = new String[] { "KEY_BOOK_NAME",
				"KEY_BOOK_ICON", "KEY_DATE_TIME",
				"KEY_PAGE" };
		int[] to = new int[] { R.id.txt_bookname, R.id.img_ebook,
				R.id.txt_last_read, R.id.txt_current_page };
		dataAdapter = new SimpleCursorAdapter(this, R.layout.ebookhistory_node,
				cursor, from, to);
		dataAdapter
				.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

					// The icon, last-read and page views are bound here. Returning false leaves
					// the book name to SimpleCursorAdapter's default binding.
					public boolean setViewValue(View myView, Cursor myCursor,
							int myColumnIndex) {
						boolean dataSet = true;

						// The stored icon value must be at least 7 characters long, or
						// substring(7, ...) throws StringIndexOutOfBoundsException.
						if (myView.getId() == R.id.img_ebook) {
							// set book icon
							String bookIcon = myCursor
									.getString(myCursor
											.getColumnIndexOrThrow("KEY_BOOK_ICON"));
							// get the filename from impath (skip the 7-character prefix)
							bookIcon = bookIcon
									.substring(
											7,
											bookIcon.length());
							// set ImageView
							((ImageView) myView).setImageBitmap(ImageManager
									.getImageFromSDCard(bookIcon));
						} else if (myView.getId() == R.id.txt_last_read) {
							// set last read date
							String last_read = myCursor
									.getString(myCursor
											.getColumnIndexOrThrow("KEY_DATE_TIME"));
							// set TextView
							((TextView) myView).setText(EBookHistoryActivity.this
									.getString(R.string.LST_EBOOK_LAST_READ)
									+ ": " + last_read);
						} else if (myView.getId() == R.id.txt_current_page) {
							// set current page
							int page = myCursor
									.getInt(myCursor
											.getColumnIndexOrThrow("KEY_PAGE"));
							// set TextView
							((TextView) myView).setText(EBookHistoryActivity.this
									.getString(R.string.LST_EBOOK_PAGE)
									+ ": "
									+ page);
						} else {
							// let the adapter bind the other views
							dataSet = false;
						}

						return dataSet;
					}// END function setViewValue

				});// END dataAdapter.setViewBinder

		lst_history.setAdapter(dataAdapter);

		/**
		 * open the clicked book in the reading activity at the stored page
		 */
		lst_history
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The click id is the row's _id, which is used to fetch that history row.
						// There is no selection step, so the first tap opens the book.
						Uri historyItem = Uri.withAppendedPath(
								HistoryProvider.CONTENT_URI,
								String.valueOf(id));
						Cursor item_cursor = managedQuery(historyItem, null,
								null, null, null);

						int columnIndex = item_cursor
								.getColumnIndexOrThrow("KEY_BOOK_PATH");
						String zipPath = item_cursor.getString(columnIndex);
						columnIndex = item_cursor
								.getColumnIndexOrThrow("KEY_PAGE");
						int page = item_cursor.getInt(columnIndex);

						Intent history_to_reading = new Intent(mainActivity,
								EBookReadingActivity.class);

						// This screen sends the same two extras, zipPath and page, as the bookmark
						// screen.
						history_to_reading.putExtra("zipPath", zipPath);
						history_to_reading.putExtra("page", page);
						startActivity(history_to_reading);
					}// end onItemClick
				});// end setOnItemClickListener
	}// end initLst method

	// ---------------------------------------------------------
	// INITIALIZATION FUNCTIONS
	// ---------------------------------------------------------
	private void initGUI() {
		setContentView(R.layout.ebookhistoryscreen);

		mainActivity = this;

		// set the initial parameters
		// Get the preferences for this activity
		settings = PreferenceManager.getDefaultSharedPreferences(this);

		// The handler receives dialog and pgDialog as they are now, both null, and never sees
		// later assignments.
		handler = new GUIEventHandler(this, dialog, pgDialog);

		// Find the ListView resource.
		lst_history = (ListView) findViewById(R.id.lst_history);

		// AdView space
		space_adview = findViewById(R.id.space_adview);
		space_adview.setMinimumHeight(WindowParamsManager.getAdViewHeight());
	}

	private void refreshGUI() {
		// requery the cursor to update its changes in GUI; an empty table gave no cursor, so ask again
		if (cursor == null) {
			cursor = getContentResolver().query(HistoryProvider.CONTENT_URI, null, null, null, null);
			dataAdapter.changeCursor(cursor);
		} else {
			cursor.requery();
		}
		dataAdapter.notifyDataSetChanged();

		// update the locale from the preferences
		MenuOperator.updateLocale(mainActivity, settings);
	}

	private void setTextViewSize() {

	}

	private void deReferenceResources() {
		mainActivity = null;
		lst_history = null;
		settings = null;
		handler = null;
		space_adview = null;

		if (cursor != null)
			cursor.close();
	}

	// ---------------------------------------------------------
	// MENU FUNCTIONS
	// ---------------------------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		// Clearing before re-adding keeps the item from appearing twice. If super returns false,
		// nothing is added and the menu is not shown.
		menu.clear();
		return result && addMenuItems(menu);
	}

	/**
	 * Invoked when the user selects the Menu Softkey. Creates a new Options
	 * Menu and fills it with the activity specific items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return addMenuItems(menu);
	}

	/**
	 * Invoked when user selects on an Options Menu Item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle activity specific menu items.
		switch (item.getItemId()) {
		case MENU_ITEM_CLEAR_HISTORY: {
			// With no selection this deletes every history row. The requery and notify that follow
			// make the list show empty.
			getContentResolver()
					.delete(HistoryProvider.CONTENT_URI, null, null);
			if (cursor != null)
				cursor.requery();
			dataAdapter.notifyDataSetChanged();

			Toast.makeText(this,
					getString(R.string.TOAST_DELETE_ALL_RECORDS),
					Toast.LENGTH_SHORT).show();
			break;
		}
		}
		// Handle default Menu Options.
		super.onOptionsItemSelected(item);
		// The result of super is ignored; the return value is whatever MenuOperator returns.
		return MenuOperator.onOptionsItemSelected(item, this);
	}

	private boolean refreshMenuItems(Menu menu) {
		menu.clear();
		addMenuItems(menu);

		return true;
	}

	/**
	 * Adds the activity specific menu items.
	 */
	private boolean addMenuItems(Menu menu) {
		menu.add(0, MENU_ITEM_CLEAR_HISTORY, 0,
				"" + getString(R.string.MENU_CLEAR_HISTORY)).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		MenuOperator.updateLocale(mainActivity, settings);
	}

	// ---------------------------------------------------------
	// END MENU FUNCTIONS
	// ---------------------------------------------------------

	/**
	 * 
	 * Handles all incoming messages from threads and internal calls.
	 * 
	 */
	public class GUIEventHandler extends GUIEventHandlerTemplate {
		public static final int SHOW_NOT_UPTODATE_DIALOG = 1;
		public static final int REQUERY_CURSOR = SHOW_NOT_UPTODATE_DIALOG + 1;

		Activity parent;

		Dialog dialog;

		ProgressDialog pgDialog;

		public GUIEventHandler(Activity parent, Dialog dialog,
				ProgressDialog pgDialog) {
			super(parent, dialog, pgDialog);
			this.parent = parent;
			this.dialog = dialog;
			this.pgDialog = pgDialog;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case REQUERY_CURSOR: {
				if (cursor != null) {
					cursor.requery();
				}
				if (dataAdapter != null) {
					dataAdapter.notifyDataSetChanged();
				}
				break;
			}
			}// end switch

		}// end handleMessage
	}// end of Class GUIEventHandler

}// end of Class EBookHistoryActivity
