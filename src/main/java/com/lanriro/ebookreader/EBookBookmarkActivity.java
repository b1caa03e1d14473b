package com.lanriro.ebookreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanriro.ebookreader.contentprovider.BookmarkProvider;
import com.lanriro.ebookreader.handler.GUIEventHandlerTemplate;
import com.lanriro.ebookreader.image.ImageManager;
import com.lanriro.ebookreader.menu.MenuOperator;
import com.lanriro.ebookreader.window.WindowParamsManager;

/**
 * Lists bookmarks from BookmarkProvider. A first tap on a row selects it and a second tap on the
 * same row opens it. The delete and edit menu items act on the selected row.
 */
public class EBookBookmarkActivity extends Activity {
	// ---------Value Attributes-------------------
	public static final int ACT_RESULT_SEND_SUBSCRIBE = 0;
	public static final int ACT_RESULT_PREFERENCES = 1;
	public static final int ACT_RESULT_RECOMMEND = 2;

	private final int MENU_ITEM_DELETE_BOOKMARK = 0;
	private final int MENU_ITEM_EDIT_BOOKMARK = 1;
	private final String TAG = "EBookBookmarkActivity";

	// ---------Object Attributes---------------------
	Dialog dialog;
	ProgressDialog pgDialog;
	Activity mainActivity;
	/**
	 * The handler is static so other code can post to the live screen. Each onCreate replaces it
	 * and onDestroy sets it to null, so a sender has to check for null.
	 */
	public static GUIEventHandler handler;

	SharedPreferences settings;

	// ---------GUI Attributes---------------------
	private ListView lst_bookmark;
	private View space_adview;

	// ---------Object Attributes---------------------
	private Cursor cursor;
	private SimpleCursorAdapter dataAdapter;
	/**
	 * This is the provider row id of the selected bookmark, or -1 when none is selected. Both menu
	 * dialogs refuse to open while it is negative. Cancelling either dialog resets it to -1, and
	 * each button handler's cancel() call counts as a cancel.
	 */
	private long selectedItem_rowId = -1;
	
	// ---------------------------------------------------------
	// LIFECYCLE FUNCTIONS
	// ---------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");

		// initGUI must run first, because initLst needs lst_bookmark from the inflated layout.
		// initLst also finishes before onStart, so refreshGUI can use dataAdapter without a null
		// check.
		initGUI();

		// Init and register Cursor
		cursor = getContentResolver().query(BookmarkProvider.CONTENT_URI, null,
				null, null, null);

		// Init the ListView based on the created cursor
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
		// The cursor is deactivated while the screen is hidden, and refreshGUI requeries it on the
		// next onStart.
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
		// The cursor is closed here, so nothing may requery it after onDestroy.
		deReferenceResources();
		this.finish();
	}

	// ---------------------------------------------------------
	// END LIFECYCLE FUNCTIONS
	// ---------------------------------------------------------

	private void initLst(Cursor cursor) {
		// using the cursor to initialize the ListView
		String[] from = new String[] { "KEY_BOOK_NAME",
				"KEY_BOOK_ICON", "KEY_TITLE",
				"KEY_PAGE" };
		int[] to = new int[] { R.id.txt_bookname, R.id.img_ebook,
				R.id.txt_bookmark_title, R.id.txt_page };
		dataAdapter = new SimpleCursorAdapter(this, R.layout.ebookbookmark_node,
				cursor, from, to);
		dataAdapter
				.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

					// Only the icon and page views are bound here. Returning false sends the name
					// and title text views back to SimpleCursorAdapter's default text binding.
					public boolean setViewValue(View myView, Cursor myCursor,
							int myColumnIndex) {
						boolean dataSet = true;

						// The stored icon value must be at least 7 characters long. A shorter one
						// makes substring(7, ...) throw StringIndexOutOfBoundsException, and a
						// null throws NullPointerException.
						if (myView.getId() == R.id.img_ebook) {
							// set book icon 
							String bookIcon = myCursor.getString(myCursor
									.getColumnIndexOrThrow("KEY_BOOK_ICON"));
							//get the filename from impath (skip the 7-character prefix)
							bookIcon = bookIcon.substring(
									7, bookIcon.length());
							//set ImageView
							((ImageView) myView).setImageBitmap(ImageManager
									.getImageFromSDCard(bookIcon));
						} 
						else if (myView.getId() == R.id.txt_page) {
							// set page 
							int page = myCursor.getInt(myCursor
									.getColumnIndexOrThrow("KEY_PAGE"));
							//set TextView
							((TextView) myView).setText(EBookBookmarkActivity.this
									.getString(R.string.LST_EBOOK_PAGE) + ": " + page);
						} 
						else {
							// let the adapter bind the other views
							dataSet = false;
						}

						return dataSet;
					}// END function setViewValue

				});// END dataAdapter.setViewBinder

		lst_bookmark.setAdapter(dataAdapter);
		lst_bookmark.setItemsCanFocus(true);

		/**
		 * first click selects a bookmark, a second click on the same one opens
		 * it in the reading activity
		 */
		lst_bookmark.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For a cursor adapter the click id is the row's _id column, so it addresses the
				// same row when appended to CONTENT_URI. A repeated tap on the selected id opens
				// the bookmark; a tap on any other row only moves the selection.
				if(id == selectedItem_rowId){
					Uri bookmarkItem = Uri.withAppendedPath(BookmarkProvider.CONTENT_URI,
							String.valueOf(id));
					Cursor item_cursor = managedQuery(bookmarkItem, null, null, null, null);

					int zipPath_column = item_cursor
							.getColumnIndexOrThrow("KEY_KEY_PATH");
					String zipPath = item_cursor
							.getString(zipPath_column);
					int columnIndex = item_cursor
							.getColumnIndexOrThrow("KEY_PAGE");
					int page = item_cursor.getInt(columnIndex);
					columnIndex = item_cursor
							.getColumnIndexOrThrow("KEY_TITLE");

					Intent bookmark_to_reading = new Intent(mainActivity,
							EBookReadingActivity.class);

					// This screen sends the same two extras, zipPath and page, as the history
					// screen.
					bookmark_to_reading.putExtra("zipPath", zipPath);
					bookmark_to_reading.putExtra("page", page);
					startActivity(bookmark_to_reading);
				} else {
					view.requestFocusFromTouch();
					view.setSelected(true);
					selectedItem_rowId = id;
				}
			}// end onItemClick
		});// end setOnItemClickListener
	}// end initLst method

	// ---------------------------------------------------------
	// INITIALIZATION FUNCTIONS
	// ---------------------------------------------------------
	private void initGUI() {
		setContentView(R.layout.ebookbookmarkscreen);

		mainActivity = this;

		// set the initial parameters
		// Get the preferences for this activity
		settings = PreferenceManager.getDefaultSharedPreferences(this);

		// The handler receives dialog and pgDialog as they are at this point, both still null.
		// Later assignments to the activity's dialog field do not change the handler's copies.
		handler = new GUIEventHandler(this, dialog, pgDialog);

		// Find the ListView resource.
		lst_bookmark = (ListView) findViewById(R.id.lst_bookmark);
		
		//AdView space
		space_adview = findViewById(R.id.space_adview);
		space_adview.setMinimumHeight(WindowParamsManager.getAdViewHeight());
		
	}// end initGUI method

	private void refreshGUI() {
		// requery the cursor to update its changes in GUI; an empty table gave no cursor, so ask again
		if (cursor == null) {
			cursor = getContentResolver().query(BookmarkProvider.CONTENT_URI, null, null, null, null);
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
		lst_bookmark = null;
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
		// The menu is cleared and refilled on every showing, so the items never appear twice. If
		// super returns false, the items are not added and the menu is not shown.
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
		case MENU_ITEM_DELETE_BOOKMARK: {
			showDeleteDialog();
			break;
		}
		case MENU_ITEM_EDIT_BOOKMARK: {
			showEditBookmarkDialog();
			break;
		}
		}
		return super.onOptionsItemSelected(item);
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
		// These item ids are the ones onOptionsItemSelected switches on. Order values 0 and 1 put
		// delete before edit.
		menu.add(0, MENU_ITEM_DELETE_BOOKMARK, 0, getString(R.string.MENU_DELETE_BOOKMARK)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, MENU_ITEM_EDIT_BOOKMARK, 1, getString(R.string.MENU_EDIT_BOOKMARK)).setIcon(android.R.drawable.ic_menu_myplaces);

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
	 * Define a DeleteBookmarkButtonListener for handling the press event
	 */
	class DeleteBookmarkButtonListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE: {
				//delete the selected item from the list
				
				//get the row id
			    long rowId = selectedItem_rowId;
			    
				Uri bookmark_uri_item = Uri.withAppendedPath(BookmarkProvider.CONTENT_URI,
						String.valueOf(rowId));
				Cursor item_cursor = managedQuery(bookmark_uri_item, null, null, null, null);

				int title_column = item_cursor
						.getColumnIndexOrThrow("KEY_TITLE");
				String selected_Bookmark_title = item_cursor.getString(title_column);
				
				// only the selected bookmark is deleted, matched by its row id
				String where_id_eq = "_id" + "=?";
				getContentResolver().delete(BookmarkProvider.CONTENT_URI, where_id_eq,
						new String[] { String.valueOf(rowId) });
				
				//show a toast to user that the bookmark was deleted
				String result_msg_p1 = EBookBookmarkActivity.this
						.getString(R.string.DIALOG_BOOKMARK_DELETED_1);
				String result_msg_p2 = EBookBookmarkActivity.this
						.getString(R.string.DIALOG_BOOKMARK_DELETED_2);
				Toast toast_msg = Toast.makeText(mainActivity, result_msg_p1 + " "
						+ selected_Bookmark_title + " " + result_msg_p2, Toast.LENGTH_SHORT);
				toast_msg.show();
				
				// close after deleting the bookmark
				dialog.cancel();
				
				// Requerying makes the list drop the deleted row. The cancel() above has already
				// reset the selection to -1.
				cursor.requery();
				dataAdapter.notifyDataSetChanged();

				break;
			}
			
			case DialogInterface.BUTTON_NEGATIVE: {
				// cancel dialog
				dialog.cancel();
				break;
			}
			}
		}
	}

	/**
	 * method for showing the delete bookmark dialog to the user
	 */
	private void showDeleteDialog() {
		if(selectedItem_rowId < 0) { 
			//show a toast to user that "You have to choose a bookmark for delete"
			Toast toast_msg = Toast.makeText(
					this
					, this.getString(R.string.DIALOG_BOOKMARK_CHOOSE_ITEM), Toast.LENGTH_SHORT);
			toast_msg.show();
		} else {
			//get the name of the selected bookmark item for confirmation
			Uri bookmark_uri_item = Uri.withAppendedPath(BookmarkProvider.CONTENT_URI,
					String.valueOf(selectedItem_rowId));
			Cursor item_cursor = managedQuery(bookmark_uri_item, null, null, null, null);

			int title_column = item_cursor
					.getColumnIndexOrThrow("KEY_TITLE");
			String bookmark_title = item_cursor.getString(title_column);
			
			//build alert dialog 
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(this.getString(R.string.DIALOG_DELETE_BOOKMARK));
			builder.setMessage(this.getString(R.string.DIALOG_DELETE) + " " + bookmark_title + "?"); 
			
			//set buttons and listener
			DeleteBookmarkButtonListener btnListener = new DeleteBookmarkButtonListener();
			builder.setPositiveButton(this.getString(R.string.DIALOG_DELETE), btnListener);
			builder.setNegativeButton(this.getString(R.string.DIALOG_CANCEL), btnListener);
			
			// This also fires on the cancel() that both button handlers call, so after any button
			// the next delete or edit needs a fresh tap.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					selectedItem_rowId = -1;
				}
			});
			
			dialog = builder.create();
			dialog.show();
		}//end else of selectedItem_rowId < 0
	}//end method showDeleteDialog
	
	private void showEditBookmarkDialog() {
		//change bookmark name and page
		if(selectedItem_rowId < 0) { 
			//show a toast to user that "You have to choose a bookmark"
			Toast toast_msg = Toast.makeText(this, this.getString(R.string.DIALOG_BOOKMARK_CHOOSE_ITEM), Toast.LENGTH_SHORT);
			toast_msg.show();
		} else {
			//create dialog
	        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.dialog_add_bookmark,null);
			
			//------------------Initialize Input Views & set the current values-----------------------------------
			//Set input views
			EditText edt_bookname = (EditText) layout.findViewById(R.id.edt_bookname);
			EditText edt_bookmark_title = (EditText) layout.findViewById(R.id.edt_bookmark_title);
			EditText edt_page = (EditText) layout.findViewById(R.id.edt_page);
			
			//get the values of the selected bookmark item
			Uri bookmark_uri_item = Uri.withAppendedPath(BookmarkProvider.CONTENT_URI,
					String.valueOf(selectedItem_rowId));
			Cursor item_cursor = managedQuery(bookmark_uri_item, null, null, null, null);

			int columnIdx = item_cursor
					.getColumnIndexOrThrow("KEY_BOOK_NAME");
			String bookName = item_cursor.getString(columnIdx);
			//get the page
			columnIdx = item_cursor
					.getColumnIndexOrThrow("KEY_PAGE");
			int page = item_cursor.getInt(columnIdx);
			//get the book icon
			columnIdx = item_cursor
					.getColumnIndexOrThrow("KEY_BOOK_ICON");
			item_cursor.getString(columnIdx);
			//get the Bookmark Title
			columnIdx = item_cursor
					.getColumnIndexOrThrow("KEY_TITLE");
			String bookmarkTitle = item_cursor.getString(columnIdx);
			
			edt_bookname.setText(bookName);
			edt_page.setText(String.valueOf(page));
			edt_bookmark_title.setText(bookmarkTitle);
			
			class EditBookmarkButtonListener
			implements DialogInterface.OnClickListener {
				
				EditText edt_page;
				EditText edt_bookmark_title;
				
				public int getPage() {
					return Integer.parseInt(edt_page.getText().toString());
				}
				
				
				EditBookmarkButtonListener(
						EditText edt_page, EditText edt_bookmark_title
						) {
					this.edt_page = edt_page;
					this.edt_bookmark_title = edt_bookmark_title;
				}
				
				
				/**
				 * The where clause matches the selected row id, so only that bookmark gets the new
				 * title and page.
				 */
				private void updateBookmark(String bookmarkTitle, int page) {
					ContentValues bookmark_values = new ContentValues();
					bookmark_values.put("KEY_TITLE", bookmarkTitle);
					bookmark_values.put("KEY_PAGE", page);
					
					//the selected row id is the key for that a bookmark can update
					String where_id_eq = "_id" + "=?";
					EBookBookmarkActivity.this.getContentResolver()
							.update(BookmarkProvider.CONTENT_URI
									, bookmark_values, where_id_eq, new String[] { String.valueOf(selectedItem_rowId) });
				}
				
				
				public void onClick(DialogInterface dialog, int which) {
					int page;
					String bookmarkTitle;
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
							
							// An empty or non-numeric page field is refused with a warning and
							// nothing is updated.
							try {
								page = Integer.parseInt(edt_page.getText().toString());
							} catch (NumberFormatException e) {
								Toast.makeText(EBookBookmarkActivity.this.mainActivity,
										EBookBookmarkActivity.this
										.getString(R.string.DIALOG_WARNING_PAGE_INVALID)
										, Toast.LENGTH_SHORT).show();
								break;
							}
							bookmarkTitle = edt_bookmark_title.getText().toString();
							
							updateBookmark(bookmarkTitle, page);
							Toast.makeText(EBookBookmarkActivity.this.mainActivity,
									EBookBookmarkActivity.this
									.getString(R.string.DIALOG_BOOKMARK_UPDATE)
									, Toast.LENGTH_SHORT).show();
							
							// close after updating the bookmark
							dialog.cancel();
							
							cursor.requery();
							dataAdapter.notifyDataSetChanged();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							// cancel dialog
							dialog.cancel();
							break;
					}

				}
			}//END CLASS EditBookmarkButtonListener
			
			//set buttons and listener
			EditBookmarkButtonListener btnListener = 
				new EditBookmarkButtonListener(edt_page, edt_bookmark_title);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(this.getString(R.string.DIALOG_UPDATE_BOOKMARK));
			builder.setView(layout);
			builder.setPositiveButton(this.getString(R.string.DIALOG_UPDATE), btnListener);
			builder.setNegativeButton(this.getString(R.string.DIALOG_CANCEL), btnListener);

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					selectedItem_rowId = -1;
				}
			});
			
			dialog = builder.create();
			dialog.show();
			
		}
	}
	

	/**
	 * 
	 * Handles all incoming messages from threads and internal calls.
	 * 
	 */
	public class GUIEventHandler extends GUIEventHandlerTemplate {
		public static final int SHOW_NOT_UPTODATE_DIALOG = 1;
		/**
		 * REQUERY_CURSOR works out to 2.
		 */
		public static final int REQUERY_CURSOR = SHOW_NOT_UPTODATE_DIALOG + 1;

		Activity parent;

		Dialog dialog;

		ProgressDialog pgDialog;

		public GUIEventHandler(Activity parent, Dialog dialog, ProgressDialog pgDialog) {
			super(parent, dialog, pgDialog);
			this.parent = parent;
			this.dialog = dialog;
			this.pgDialog = pgDialog;
		}

		@Override
		public void handleMessage(Message msg) {
			// The template handles every message first, then the cases below run.
			super.handleMessage(msg);

			switch (msg.what) {
			case SHOW_NOT_UPTODATE_DIALOG: {

				break;
			}
			
			case REQUERY_CURSOR: {
				if (cursor != null) {
					cursor.requery();
				}
				break;
			}
			}// end switch

		}// end handleMessage
	}// end of Class GUIEventHandler
	
}// end of Class EBookBookmarkActivity
