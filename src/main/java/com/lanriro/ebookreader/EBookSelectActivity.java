package com.lanriro.ebookreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lanriro.ebookreader.androidmarket.MarketManager;
import com.lanriro.ebookreader.checktools.CheckTools;
import com.lanriro.ebookreader.contentprovider.EBookProvider;
import com.lanriro.ebookreader.file.FileManager;
import com.lanriro.ebookreader.handler.GUIEventHandlerTemplate;
import com.lanriro.ebookreader.image.ImageManager;
import com.lanriro.ebookreader.log.Logger;
import com.lanriro.ebookreader.menu.MenuOperator;

/**
 * Lists the books from EBookProvider and opens the chosen one in EBookReadingActivity. VIEW
 * intents skip the list and open the book directly, and SEARCH intents show a filtered list with a
 * result count.
 */
public class EBookSelectActivity extends Activity implements SimpleCursorAdapter.ViewBinder
{
	/**
	 * Our GUI event handler
	 */
	public static GUIEventHandler handler;

	/**
	 * Data required to display GUI
	 * Our activity's instance
	 */
	private Activity mainActivity;
	/**
	 * GUI variables
	 */
	private ListView lst_ebooks;
	private TextView txt_status;
	/**
	 * Cursor/Adapter needed by listView
	 */
	private SimpleCursorAdapter dataAdapter;
	private Cursor cursor;
	/**
	 * Application settings
	 */
	private SharedPreferences settings;

	/**
	 * Dialogs
	 */
	private Dialog dialog;
	private ProgressDialog pgDialog;

	/**
	 * Public Options Value Here
	 */
	public static final int ACT_RESULT_SEND_SUBSCRIBE = 0;
	public static final int ACT_RESULT_PREFERENCES = 1;
	public static final int ACT_RESULT_RECOMMEND = 2;

	/**
	 * Debugging related variables
	 */
	final boolean debugging = Logger.getEnabled();
	private final String TAG = "EBookSelectionActivity";

	// // // // // // // // // // // // // // // // // // // // // // // // // // // //
	// Activity Lifecycle Handler
	// // // // // // // // // // // // // // // // // // // // // // // // // // // //

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		initGUI();

		// Check the keyword "android.intent.action.VIEW", which is called
		// when user opens the book file.
		Intent it = getIntent();
		if (Intent.ACTION_VIEW.equals(it.getAction()))
		{
			Uri data = getIntent().getData();
			// Get all field
			cursor = managedQuery(data, null, null, null, null);

			// Get zipPath and Open the book
			int index = cursor.getColumnIndexOrThrow("KEY_BOOK_PATH");
			Intent intent = new Intent(this, EBookReadingActivity.class);
			intent.putExtra("zipPath", cursor.getString(index));
			startActivity(intent);
			finish();
			return;
		}

		// Check the keyword "android.intent.action.SEARCH", which is called
		// when user search some thing. Ex: Keep pressing back key
		if (Intent.ACTION_SEARCH.equals(it.getAction()))
		{
			String query = it.getStringExtra(SearchManager.QUERY);
			showResults(query);
			txt_status.setVisibility(View.VISIBLE);
			return;
		}

		// Else, we're building the main GUI interface
		// Use the Book content provider to populate the ListView
        cursor = getContentResolver().query(
				EBookProvider.CONTENT_URI,			// The URI to the information
				null,								// Default fields
				null,								// No Selection criteria
				null, 								// No selection args
				null);

        // With no cursor the user is pointed to the market. initLst still runs, leaving an empty
        // list whose adapter holds a null cursor.
        if (cursor == null)
        {
			showDownloadBookDialog();
        }

        // Initialize the ListView
        initLst(cursor);
        
        // Hide the status bar
        txt_status.setTextSize(1.0f);
    	txt_status.setVisibility(View.INVISIBLE);
	}

	private void showResults(String query)
	{
		// Only the search text goes in, as the single selection argument with a null selection.
		// How it filters is up to EBookProvider.
		Cursor cursor = managedQuery(
				EBookProvider.CONTENT_URI, 	// The content URI of the books
				null, 						// The columns to return for each row
				null, 						// Selection criteria
				new String[] { query }, 	// Use the query entered by the user for selection
				null); 						// No sort order
		txt_status.setTextSize(20.0f);

		if (cursor == null)
			txt_status.setText(getString(R.string.SEARCH_NO_RESULTS, query));
		else
		{
			int count = cursor.getCount();
			// The count picks the plural form and is also the first format argument, followed by
			// the query.
			String searchStr = getResources().getQuantityString(R.plurals.search_results, count, count, query);
			txt_status.setText(searchStr);
			
			// Initialize the ListView
	        initLst(cursor);
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();

		// Update the GUI as requirements
		refreshGUI();
		setTextViewSize();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		// Deactivated while stopped. onStart calls refreshGUI, which requeries it before the list
		// is shown again.
		if (cursor != null)
		{
            cursor.deactivate();
        }
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
	}

	@Override
	public void onDestroy()
	{
		// Drops references before super.onDestroy. The static handler becomes null, unless another
		// screen has taken it, until the next onCreate or onStart creates a new one.
		deReferenceResources();
		super.onDestroy();
	}

	// // // // // // // // // // // // // // // // // // // // // // // // // // // //
	// Internal methods
	// // // // // // // // // // // // // // // // // // // // // // // // // // // //
	
	/**
     * UI Initialization
     */
	private void initLst(Cursor cursor)
	{
    	// Array of the column names, used to define which items to take from the cursor.
        String[] from =
        {
        	"suggest_text_1",		// Book name
			"suggest_icon_2",		// The URI to the information's icon
			"KEY_PROGRESS"
        };
        
        // Array of the IDs of the items in our list item layout, used to define where the above items should go.
        int[] to =
        {
        	R.id.txt_bookname,		// Name of the book
        	R.id.img_ebook,			// Icon of the book
        	R.id.txt_progress		// Book's progress
        };

        // Create a new cursor adapter and set the ViewBinder to process values
     	dataAdapter = new SimpleCursorAdapter(
     			this,					//	Context
     			R.layout.ebookselection_node,
     			cursor,
     			from,
     			to);

     	dataAdapter.setViewBinder(this);

     	// Show the values
     	lst_ebooks.setAdapter(dataAdapter);
     	lst_ebooks.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		    {
		    	// The id passed in is the row's _id from the adapter, appended to the content URI
		    	// to fetch that one book.
		    	Uri data = Uri.withAppendedPath(EBookProvider.CONTENT_URI, String.valueOf(id));
		    	Cursor cursor = managedQuery(data, null, null, null, null);

	        	// Check the book's license before opening it.
	        	int index = cursor.getColumnIndexOrThrow("suggest_text_1");
                // The licence check takes a file name derived from the displayed book name. The
                // book opens only if the check passes.
                String zipPath = FileManager.processToFileName(cursor.getString(index));
	        	if (CheckTools.checkLicense(mainActivity, zipPath, handler))
	        	{
		        	// Get zipPath and open the book
		        	int index2 = cursor.getColumnIndexOrThrow("KEY_BOOK_PATH");
		        	Intent intent = new Intent(mainActivity, EBookReadingActivity.class);
		        	intent.putExtra("zipPath", cursor.getString(index2));
		    		
		    		// See if we have bookmark there
		    		index2 = cursor.getColumnIndexOrThrow("KEY_BOOK_PAGE");
		    		if (Logger.getEnabled())
			    		Log.v(TAG, "getPage: " + cursor.getInt(index2));
		    		intent.putExtra("page", cursor.getInt(index2));
		    		
		    		// Close cursor we got in this method; the activity stops managing it first, so it
		    		// does not requery a closed cursor on restart
		    		stopManagingCursor(cursor);
		    		cursor.close();
		        	
		    		// Start the intention
		        	startActivityForResult(intent, -1);
	        	}
		    }
		});
	}
	
	/**
     * GUI related initialization
     */
	private void initGUI()
	{
		// GUI rendering, our screen
		setContentView(R.layout.ebookselectionscreen);

		// Data types
		mainActivity = this;
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Drawables, or instances
		handler = new GUIEventHandler(this, dialog, pgDialog);
		lst_ebooks = (ListView) findViewById(R.id.lst_ebooks);
		txt_status = (TextView) findViewById(R.id.txt_status);
	}

	/**
	 * Updates GUI when the activity starts
	 */
	private void refreshGUI()
	{
		// A search or suggestion screen may have taken the static handler; this screen takes it back.
		if (handler == null || handler.parent != this)
			handler = new GUIEventHandler(this, dialog, pgDialog);
		if (cursor != null)
			cursor.requery();

        if (dataAdapter != null)
	        dataAdapter.notifyDataSetChanged();
        
        // Runs on every start so a language change made in preferences shows up when returning
        // here.
        MenuOperator.updateLocale(mainActivity, settings);
	}

	/**
	 * Just a simple progress bar
	 */
	@SuppressWarnings("unused")
	private void showLoadingDialog()
	{
		Bundle b = new Bundle();
		b.putString("content", "Loading");

		// GUIEventHandler's switch has no case for the template's codes, so only
		// super.handleMessage acts on this one.
		Message msg = Message.obtain(handler, GUIEventHandler.SHOW_PROGRESS_PGDIALOG);
		msg.setData(b);
		msg.sendToTarget();
	}

	/**
	 * Show dialog that warn and lead user to AndroidMarket market to get
	 * free book
	 */
	private void showDownloadBookDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.DIALOG_WARNING));
		builder.setMessage(getString(R.string.DIALOG_NO_EBOOK_WARNING));
		builder.setNeutralButton(getString(R.string.DIALOG_GET_IT_NOW), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				// Lead user to a free book
				String searchEBookQuery = MarketManager.getEBookLink(mainActivity);
				Uri uri = Uri.parse(searchEBookQuery);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				mainActivity.startActivity(it);
				dialog.dismiss();
			}
		});

		dialog = builder.create();
		dialog.show();
	}

	private void setTextViewSize()
	{
		// Do nothing here
	}
		
	/**
	 * DeReference all resources
	 */
	private void deReferenceResources()
	{
		mainActivity = null;
		
		// List/Adapter
		lst_ebooks = null;
		
		// Data types
		settings = null;
		
		// Drawables; the static handler is cleared only while it is still this screen's own
		if (handler != null && handler.parent == this)
			handler = null;
		txt_status = null;
		
		// Close cursor
		if (cursor != null)
		{
			cursor.close();
		}
	}

	// // // // // // // // // // // // // // // // // // // // // // // // // // // //
	// Menu Handler
	// // // // // // // // // // // // // // // // // // // // // // // // // // // //
	
	/**
	 * Add menu items to screen menu
	 */
	private boolean addMenuItems(Menu menu)
	{
		// Short-circuit &&: after the first failing add, the remaining groups are not added and
		// false is returned.
		boolean result;

		// Add SubMenu
		result = MenuOperator.addMenuItems_SubMenu(menu, this);

		// Add Preference
		result = result && MenuOperator.addMenuItems_Preference(menu, this);

		// Get New EBooks
		result = result && MenuOperator.addMenuItems_GetNewEBooks(menu, this);

		// Add Search buton
		result = result && MenuOperator.addMenuItems_Search(menu, this);

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);
		// The menu is rebuilt from scratch on every preparation, so items never duplicate and pick
		// up the current locale.
		menu.clear();
		return result && addMenuItems(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		return addMenuItems(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		return MenuOperator.onOptionsItemSelected(item, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request codes 0, 2 and 3 reach the list step below. Every other code, including
		// ACT_RESULT_PREFERENCES, returns early.
		String message_content;
        switch(requestCode)
        {
            case ACT_RESULT_SEND_SUBSCRIBE:
            {
               switch(resultCode)
               {
                   case Activity.RESULT_CANCELED:
                       // User clicked "send" or "cancel"
                       message_content = getString(R.string.SUBSCRIBE_MESSAGE_REMINDER);
                       Bundle b = new Bundle();
              		   b.putString("content", message_content);
              		   // SHOW_TOAST is handled only by super.handleMessage in GUIEventHandler. The
              		   // static handler is set to null in onDestroy, so this message relies on the
              		   // activity still being alive.
              		   Message msg = Message.obtain(handler, GUIEventHandler.SHOW_TOAST);
              		   msg.setData(b);
              		   msg.sendToTarget();
                       break;
                   default:
                       break;
               	}
               break;
            }

            case ACT_RESULT_RECOMMEND:
            {
                switch(resultCode)
                {
                    case Activity.RESULT_CANCELED:
                        // User clicked "send" or "cancel"
                        String appName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
                        message_content = getString(R.string.RECOMMEND_MESSAGE_REMINDER);
                        // Puts the application's display label in place of the placeholder token
                        // in the reminder text.
                        message_content = message_content.replace("[TOKEN_APPLICATION_NAME]", appName);
                        Bundle b = new Bundle();
                        b.putString("content", message_content);
                        Message msg = Message.obtain(handler, GUIEventHandler.SHOW_TOAST);
                        msg.setData(b);
                        msg.sendToTarget();
                        break;
                    default:
                        break;
                }
                break;
            }
            // Code 3 does nothing here but still falls through to the list step.
            case 3:
                break;
            default:
                // Other requests need no list refresh
                return;
		}

		// There must be DB modifications?
		if (dataAdapter == null)
		{
			// This is for downloaded something by reading some book
			cursor = getContentResolver().query(EBookProvider.CONTENT_URI, null, null, null, null);
			initLst(cursor);
			txt_status.setTextSize(1.0f);
	    	txt_status.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		MenuOperator.updateLocale(mainActivity, settings);
	}

	@Override
	public boolean setViewValue(View v, Cursor c, int columnIndex)
	{
		// Setup the return flag
		boolean b = true;

		// Returning true means the view was bound here. Returning false lets SimpleCursorAdapter
		// bind it itself, which is what happens for txt_bookname.
		if (v.getId() == R.id.img_ebook)
		{
			// Take cursor info
			int index;
			String icon_path;
			index = c.getColumnIndexOrThrow("suggest_icon_2");
			icon_path = c.getString(index);

			// The path may be "file://path". We need to skip the "file://" string.
			icon_path = icon_path.substring(7, icon_path.length());

			// Do some debugging
			if (debugging)
			{
				Log.v(TAG, "Book icon path: " + icon_path);
			}

			((ImageView) v).setImageBitmap(ImageManager.getImageFromSDCard(icon_path));
		}
		else if (v.getId() == R.id.txt_progress)
		{
			// Setup the path
			int index;
			int progress_percent;
			index = c.getColumnIndexOrThrow("KEY_PROGRESS");
			// A stored 42 is shown as the progress label followed by ": 42%".
			progress_percent = c.getInt(index);
			((TextView) v).setText(getString(R.string.LST_EBOOK_PROGRESS) + ": " + progress_percent + "%");
		}
		else
			b = false;

		return b;
	}

	// // // // // // // // // // // // // // // // // // // // // // // // // // // //
	// GUI Event Helper
	// // // // // // // // // // // // // // // // // // // // // // // // // // // //
	
	public class GUIEventHandler extends GUIEventHandlerTemplate
	{
		Activity parent;
		Dialog dialog;
		ProgressDialog pgDialog;
		
		/**
		 * Message codes handled here. Keep these with "unique" value
		 */
		public static final int SHOW_NOT_UPTODATE_DIALOG = 1;
		/**
		 * Requeries the list's cursor and redraws, for use when the book data changes while this
		 * screen is showing.
		 */
		public static final int REQUERY_CURSOR = 2;
		public static final int SHOW_CHECK_LICENSE_FAIL_DIALOG = 3;
		
		public GUIEventHandler(Activity parentAct, Dialog dialog, ProgressDialog pgDialog)
		{
			super(parentAct, dialog, pgDialog);
			this.parent = parentAct;
			this.dialog = dialog;
			this.pgDialog = pgDialog;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// The base handler sees every message first, including codes this switch ignores.
			super.handleMessage(msg);
			switch(msg.what)
			{
				case REQUERY_CURSOR:
					if (cursor != null)
						cursor.requery();

					if (dataAdapter != null)
						dataAdapter.notifyDataSetChanged();
					break;
					
				case SHOW_CHECK_LICENSE_FAIL_DIALOG:
					showLicenseFailedDialog();
					break;
					
				default:
					break;
			}
		}

		//
		// Internal methods
		//
		
		/**
		 * Showing dialog that warns user the license check of the book failed
		 */
		private void showLicenseFailedDialog()
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(parent);
			// Not cancelable, so the dialog closes only through its button, which leads to the
			// market page.
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.DIALOG_LICENSE));
			builder.setMessage(getString(R.string.DIALOG_LICENSE_FAILED));
			builder.setPositiveButton(getString(R.string.GET_EBOOK), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showMarketPage();
				}
			});
			
			dialog = builder.create();
			dialog.show();
		}
		
		/**
		 * Launch Android market page
		 */
		private void showMarketPage()
		{
			// Opens the market entry for this application's own package.
			Intent it = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + getPackageName()));
			startActivity(it);
			// Dismisses the dialog that showLicenseFailedDialog stored in this handler's field.
			dialog.dismiss();
		}
	}
}
