package com.lanriro.ebookreader;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.lanriro.ebookreader.contentprovider.EBookProvider;
import com.lanriro.ebookreader.file.FileManager;
import com.lanriro.ebookreader.interfaces.DBCreateListener;
import com.lanriro.ebookreader.log.Logger;
import com.lanriro.ebookreader.node.Node;

import java.util.ArrayList;

/**
 * Startup screen. It syncs the book table in EBookProvider with the folders under
 * /sdcard/eBooksStore/, then after two seconds opens EBookTabActivity and finishes itself.
 */
public class SplashScreenActivity extends Activity implements DBCreateListener {

	/** All constant */
	final String TAG = "SplashScreenActivity";
	final boolean debugging = Logger.getEnabled();
	/** Initial value of the start-up progress. */
	final int INIT_PROGRESS = 0;

	private String ebookName = null, ebookPackageName = null;
	/** Activity's parent */
	private Activity mainActivity;
	/**
	 * Holds the most recently created splash instance. It is set in initGUI, stays null until
	 * the first onCreate, and is cleared when that instance is destroyed.
	 */
	static DBCreateListener dbListener;

	/** This Action indicates that the Application has receive new eBook Package.
	 * Once Application receive this action, it should rebuild its own database. */
	public final String ACTION_NEW_EBOOK_INSTALLED = "com.lanriro.ebookreader.NEW_BOOK_INSTALLED";

	/**
	 * These extra keys are also put on the Intent to EBookTabActivity in splashScreenShown, so the
	 * receiving side must read the same strings.
	 */
	public final String TOKEN_EBOOK_NAME = "TOKEN_EBOOK_NAME";
	
	public final String TOKEN_EBOOK_PACKAGE_NAME = "TOKEN_EBOOK_PACKAGE_NAME";

	public static DBCreateListener getDBLoaderInstance() {
		return dbListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initGUI();
		
		// Must run before splashScreenShown, because the splash thread forwards ebookName and
		// ebookPackageName. For any other action both stay null and are forwarded as null.
		if (this.getIntent().getAction().equals(ACTION_NEW_EBOOK_INSTALLED)) {
			prepareParametersForNewBook();
		}

		// Runs synchronously before the delay thread starts, so the provider is already updated
		// when the tab screen opens.
		updateBookDatabase();
		
		splashScreenShown();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		this.deReferenceResources();
		super.onDestroy();
	}

	/* #####################################################################################################
	 * ################# All methods goes below here, are responsible for the user interface ###############
	 * #####################################################################################################
	 * #####################################################################################################
	 * #####################################################################################################
	 * #####################################################################################################
	 * #####################################################################################################
	 * #####################################################################################################
	 * #################################################################################################### */

	public void initGUI() {
		dbListener = this;
		this.mainActivity = this;
		// requestFeature must come before setContentView, otherwise the platform throws.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.splashscreen);
	}

	public void deReferenceResources() {
		this.mainActivity = null;
		if (dbListener == this)
			dbListener = null;
	}

	/* #####################################################################################################
	 * ################# All methods goes below here, are responsible for the logic ########################
	 * #####################################################################################################
	 * #####################################################################################################
	 * #####################################################################################################
	 * #####################################################################################################
	 * #####################################################################################################
	 * #####################################################################################################
	 * #################################################################################################### */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	private void prepareParametersForNewBook() {
		this.ebookName = this.getIntent().getStringExtra(TOKEN_EBOOK_NAME);
		this.ebookPackageName = this.getIntent().getStringExtra(TOKEN_EBOOK_PACKAGE_NAME);
	}
	
	/**
	 * Two-way sync keyed on the book name in SUGGEST_COLUMN_TEXT_1. DB rows with no matching SD
	 * folder are deleted, and SD folders with no row are inserted. A null cursor skips the delete
	 * pass, and a null folder list skips the insert pass.
	 */
	private void updateBookDatabase() {
		/* Obtaining the list of eBook from database*/
		Cursor resultForDBBooks = this
				.getContentResolver()
				.query(EBookProvider.CONTENT_URI,
						new String[] {SearchManager.SUGGEST_COLUMN_TEXT_1}, null, null, null);
		String[] dbBookNameList = null;
		
		if (resultForDBBooks != null) {
			dbBookNameList = new String[resultForDBBooks.getCount()];
			int i = 0;
			while (!resultForDBBooks.isAfterLast()) {
				int columnIndex = resultForDBBooks
						.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
				
				dbBookNameList[i] = resultForDBBooks.getString(columnIndex);
				
				resultForDBBooks.moveToNext();
				i++;
			}
		}
		
		/* Obtaining the list of eBook from the SDCARD */
		String[] sdCardBookNameList = FileManager.getDescendantFileName("/sdcard/eBooksStore/");
		
		/* Comparing the list of eBook from Database with the ones from the SDCARD. If the book is stored
		 * into two distinct datasource, it will be ignored. If whether a book in the database is 
		 * disappeared from SDCARD, it will be removed from the database. */
		ArrayList<String> listOfInexistBooks = new ArrayList<String>();
		
		if (resultForDBBooks != null) {
			for (int i = 0; i < dbBookNameList.length; i ++) {
				boolean isExists = false;
				
				// With a null folder listing no name can match, so every DB row is queued for
				// deletion. A row named "Cache" breaks out before any match and is likewise always
				// queued.
				if (sdCardBookNameList != null)
					for (int j = 0; j < sdCardBookNameList.length; j ++) {
						if (dbBookNameList[i].equals("Cache"))
							break;
						else {
							if (dbBookNameList[i].equals(sdCardBookNameList[j])) {
								isExists = true;
							}
						}
					}
				
				if (isExists == false) {
					listOfInexistBooks.add(dbBookNameList[i]);
				}
			}
			
			/* In case there are some eBooks not existed on SDCard (means eBooks'name in the DB is not 
			 * existing in sdCardBookNameList, the eBook's record in content provider will be cleared too. */
			for (String aBook : listOfInexistBooks) {
				// The name is bound as a selection argument, so quotes in a book name need no
				// escaping.
				this.getContentResolver().delete(
						EBookProvider.CONTENT_URI, 
						SearchManager.SUGGEST_COLUMN_TEXT_1 + "=?", 
						new String[] {aBook});
			}
		}
		
		/* Compared list of new eBook, whose book is not contained in the db but exists in the SDCARD.
		 * In case of this list is not empty, we will insert new book into the content provider here */
		ArrayList<String> listOfNewBooks = new ArrayList<String>();
		
		if (sdCardBookNameList != null) {
			for (int i = 0; i < sdCardBookNameList.length; i ++) {
				// A "Cache" folder on the card is never treated as a book and is never inserted,
				// also while the table is still empty.
				boolean isExists = sdCardBookNameList[i].equals("Cache");
				
				if (dbBookNameList != null)
					for (int j = 0; j < dbBookNameList.length; j ++) {
						if (sdCardBookNameList[i].equals(dbBookNameList[j])) {
							isExists = true;
						}
					}
				
				if (isExists == false) {
					listOfNewBooks.add(sdCardBookNameList[i]);
				}
			}

			for (String aBook : listOfNewBooks) {
				String bookNamePath = aBook;
				// The raw folder name stays the DB key, while paths use the processed name. A book
				// named N lives at /sdcard/eBooksStore/<processed N>/<processed N>.ebook with
				// icon.png beside it.
				String processedFileName = FileManager.processToFileName(bookNamePath);
				
				// Initiate a book
				String bookIconPath = "/sdcard/eBooksStore/" 
									+ processedFileName 
									+ "/icon.png";
				String bookPath = "/sdcard/eBooksStore/" 
								+ processedFileName
								+ "/" + processedFileName 
								+ ".ebook";

				// Newly found books start at page 1.
				int bookPageIndex = 1;
				
				// The application label is stored as the provider name of every inserted book.
				String contentProviderName = this.getPackageManager().getApplicationLabel(this.getApplicationInfo()).toString();

				// Insert newly added book to inner database
				ContentValues bookNode = Node.getBookNode(
									bookNamePath, contentProviderName, 
									R.drawable.ebookreader_icon, bookIconPath, 0, 
									bookPath, bookPageIndex);

				this.getContentResolver().insert(EBookProvider.CONTENT_URI, bookNode);
			}
		}
		
		if (resultForDBBooks != null)
			resultForDBBooks.close();
	}

	public void askForFirstSubscription() {
	}
	
	public void finishLoading() {
	}

	public void refreshGUI() {
	}

	public void setTextViewSize() {
	}
	
	public void startLoading() {
	}
	
	/**
	 * The delay runs on a worker thread so the UI thread can draw the splash layout. After 2000 ms
	 * it starts the tab activity with the two book extras, then finishes this one so Back does not
	 * return here.
	 */
	private void splashScreenShown() {
		Thread splashThread = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					// An interrupted sleep only shortens the delay; navigation still happens.
					if (debugging)
						Log.e("SplashScreenActivity", e.toString());
				}

				Intent i = new Intent(getApplicationContext(), EBookTabActivity.class);
				i.putExtra(TOKEN_EBOOK_NAME, ebookName);
				i.putExtra(TOKEN_EBOOK_PACKAGE_NAME, ebookPackageName);
				startActivity(i);

				finish();
			}
		});
		
		splashThread.start();
	}
}
