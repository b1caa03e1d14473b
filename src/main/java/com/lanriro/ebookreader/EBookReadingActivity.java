/*
 * Shows one eBook, a zip whose path arrives in the "zipPath" intent extra, as a paged HTML view.
 * The first size change of the web view unzips the book into the cache folder when no HTML is
 * there yet, then loads the first .html or .htm file it lists. The first picture drawn after that
 * load measures the content, splits it into pages the height of the view, jumps to the "page"
 * extra and sets isShowing, which stops any further setup. Buttons, volume keys and menu items
 * scroll by whole pages, and every label update goes through the GUIEventHandler on the UI thread.
 * Pausing writes progress, a history row and the page number through content providers, and
 * stopping deletes the extracted HTML file and stops the shared stopwatch.
 */
package com.lanriro.ebookreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;
import com.lanriro.ebookreader.admob.AdmobManager;
import com.lanriro.ebookreader.contentprovider.BookmarkProvider;
import com.lanriro.ebookreader.contentprovider.EBookProvider;
import com.lanriro.ebookreader.contentprovider.HistoryProvider;
import com.lanriro.ebookreader.file.FileManager;
import com.lanriro.ebookreader.file.ZipFileManager;
import com.lanriro.ebookreader.handler.GUIEventHandlerTemplate;
import com.lanriro.ebookreader.log.Logger;
import com.lanriro.ebookreader.menu.MenuOperator;
import com.lanriro.ebookreader.node.Node;
import com.lanriro.ebookreader.preference.EBookReaderPreferences;
import com.lanriro.ebookreader.tools.StopWatch;
import com.lanriro.ebookreader.tools.TimeManager;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class EBookReadingActivity extends Activity {

	/**
	 * Log tag, used only when Logger is enabled.
	 */
	private final String TAG = "EBookReadingActivity";

	/* Menu Option */
	final int MENU_VISIBILITY = 0;
	final int MENU_ABOUT = 1;
	final int MENU_EXIT = 2;

	final int MENU_BACKFORD = 3;
	final int MENU_RELOAD = 4;
	final int MENU_FORWARD = 5;

	/* Constant */
	final private String mimeType = "text/html";
	final private String encoding = "utf-8";

	/* Result code */
	public static final int READ_BOOK = 3;

	/* GUI Related */
	private LinearLayout layout_main;
	/**
	 * txt_time exists only after showTimerDialog has built it, and txt_data_brightness only after
	 * showBrightnessDialog has.
	 */
	private TextView txt_page, txt_time;
	private TextView txt_data_brightness;
	private Button btn_back, btn_next;
	/**
	 * Built in code rather than inflated, so it can pass scroll and size events to the activity.
	 */
	private ExtendedWebView browser;
	private ProgressDialog pgDialog;

	/* AdView */
	private AdView adView;

	/* Preferences */
	private SharedPreferences settings;

	/* EBook Related */
	private String zipPath;
	/**
	 * Display name taken from the zip's file name; it is also the key for the provider rows
	 * updated and queried here.
	 */
	private String bookName;
	/**
	 * One-based page from the "page" extra, defaulting to 1.
	 */
	private int initialPage;
	/**
	 * False until the first page layout has been measured; while false, size and picture events
	 * still run setup, and once true they do nothing.
	 */
	private boolean isShowing;

	/* for tracking */
	private int totalPageNumber;
	/**
	 * Pixels of content per page, derived from contentHeight and totalPageNumber; 0 until
	 * measured.
	 */
	private int pageHeight;
	private int contentHeight;
	/**
	 * Measured height of the web view at its first size change, used as the divisor for the page
	 * count.
	 */
	private int initialBrowserHeight;

	/**
	 * Dialog created most recently; every show method overwrites it, and the bookmark click
	 * cancels whatever it holds.
	 */
	private Activity mainActivity;
	private Dialog dialog;

	/* for event handling */
	private Handler handler;

	/* for adjust browser's height */
	private boolean isPageLoaded;
	/**
	 * Guards loadURL so the book is loaded only once, even if the size changes again before
	 * showing.
	 */
	private boolean isURLLoaded;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Volume keys turn pages, and returning true consumes them so the media volume does not
		// change.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			ret = true;
			pageDown();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			ret = true;
			pageUp();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order matters: initGUI creates the handler and browser that initBrowser
		// configures, and layout_main, which initAdmob attaches the ad to.
		super.onCreate(savedInstanceState);
		setShowing(false);
		// Reset and start make the reading timer count from zero for each newly created reader.
		StopWatch.getInstance().reset();
		StopWatch.getInstance().start();
		initGUI();
		initBrowser();
		initButton();
		initAdmob(); // use Admob's ads or banner
	}

	@Override
	public void onStart() {
		super.onStart();
		refreshGUI();
		setTextViewSize();
		AdmobManager.loadAd(adView);
	}

	@Override
	public void onPause() {
		/* update progress of reading the book */
		updateProgress();

		/* insert a new reading history */
		insertReadingHistory();

		/* update reading page number */
		updateBookPageNumber();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// onStop stopped the reading time; it counts on from where it was.
		StopWatch.getInstance().start();
	}

	@Override
	public void onStop() {
		/* delete HTML file in the temporary folder */
		deleteHTMLFile();

		// setResult gives the calling activity the READ_BOOK code.
		StopWatch.getInstance().stop();
		setResult(READ_BOOK);

		/* release resources */
		AdmobManager.stopLoadAd(adView);
		super.onStop();
	}

	public void onDestory() {
		super.onDestroy();
		finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret = super.onPrepareOptionsMenu(menu);
		// The menu is rebuilt on every open, so items are not added twice; the result is true only
		// when the superclass and every item addition return true.
		menu.clear();
		ret = ret && addMenuItems(menu);
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Because of the short-circuit, the superclass is not called when adding an item fails.
		boolean ret = addMenuItems(menu);
		ret = ret && super.onCreateOptionsMenu(menu);
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the reading screen's own items are acted on. Every id, handled or not, is still
		// passed on to the superclass.
		switch (item.getItemId()) {
		case MenuOperator.MENU_ITEM_BRIGHTNESS:
			/* brightness controller */
			showBrightnessDialog();
			break;
		case MenuOperator.MENU_ITEM_TIMER:
			/* timing module */
			showTimerDialog();
			// checkHTMLFileExists only looks up the extracted file's path.
			checkHTMLFileExists();
			break;
		case MenuOperator.MENU_ITEM_PAGETOP:
			/* toggle page top */
			pageTop();
			break;
		case MenuOperator.MENU_ITEM_PAGEBOTTOM:
			/* toggle page bottom */
			pageBottom();
			break;
		case MenuOperator.MENU_ITEM_ADDBOOKMARK:
			/* set bookmark */
			showAddBookmarkDialog();
			break;
		case MenuOperator.MENU_ITEM_GOTOBOOKMARK:
			/* goto bookmark */
			showGotoBookmarkDialog();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private boolean addMenuItems(Menu menu) {
		// Each addition runs only if all earlier ones returned true.
		boolean ret = MenuOperator.addMenuItems_Timer(menu, this);
		ret = ret && MenuOperator.addMenuItems_Brightness(menu, this);
		ret = ret && MenuOperator.addMenuItems_PageTop(menu, this);
		ret = ret && MenuOperator.addMenuItems_PageBottom(menu, this);
		ret = ret && MenuOperator.addMenuItems_AddBookmark(menu, this);
		ret = ret && MenuOperator.addMenuItems_GotoBookmark(menu, this);
		return ret;
	}

	/**
	 * Clears every view, dialog and path reference; any later page method or handler message would
	 * then meet null fields.
	 */
	public void deReferenceResources() {
		layout_main = null;
		browser = null;
		txt_page = null;
		txt_time = null;
		txt_data_brightness = null;
		btn_back = null;
		btn_next = null;
		mainActivity = null;
		settings = null;
		dialog = null;
		pgDialog = null;
		handler = null;
		zipPath = null;
		bookName = null;
		adView = null;
	}

	private void initGUI() {
		// requestFeature has to come before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.ebookreadingscreen);
		setProgressBarVisibility(true);
		// Created on the UI thread, so its messages are handled on that thread even when a Timer
		// thread sends them.
		handler = new GUIEventHandler(this, dialog, pgDialog);
		mainActivity = this;
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		layout_main = (LinearLayout) findViewById(R.id.layout_main);
		txt_page = (TextView) findViewById(R.id.txt_page);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_back = (Button) findViewById(R.id.btn_back);
		browser = new ExtendedWebView(this, handler);
		browser.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		layout_main.addView(browser);
	}

	private void initAdmob() {
		adView = AdmobManager.create(this);
		AdmobManager.attachAdView(this, layout_main, adView);
		adView.setAdListener(new AdmobManager());
	}

	private void initButton() {
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageUp();
			}
		});

		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageDown();
			}
		});
	}

	private void initBrowser() {

		/* Initializing eBook Path */
		zipPath = getIntent().getStringExtra("zipPath");
		// setting bookName (show name)
		bookName = zipPath.substring(zipPath.lastIndexOf("/") + 1, zipPath
				.lastIndexOf(".ebook"));
		bookName = FileManager.processToShowName(bookName);

		// Enable Javascript
		browser.getSettings().setJavaScriptEnabled(true);

		/* Loading Initial Page */
		browser.setWebViewClient(new WebViewClient());
		browser.setWebViewClient(new WebViewClient() {

			/* When HTML Page GUI updated */
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// Only the first load counts as the page being ready; later loads after showing
				// leave the flag unchanged.
				if (!isShowing()) {
					setPageLoaded(true);
				}
			}

			/* When HTML Page starts updating data (loading) */
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A loading spinner is shown here and is dismissed by onNewPicture once the pages
				// have been measured.
				Bundle bundle = new Bundle();
				bundle.putString("content", getString(R.string.DIALOG_LOADING));
				Message msg = Message.obtain(handler, GUIEventHandler.SHOW_SPINNER_PGDIALOG);
				msg.setData(bundle);
				msg.sendToTarget();

			}

			@Override
			public void onScaleChanged(WebView view, float oldScale,
					float newScale) {
				// Zooming changes getScale, and with it the adjusted scroll position, so the page
				// label is refreshed.
				if (isShowing()) {
					updatePageNumber();
				}
			}

		});

		browser.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// WebView reports 0 to 100, while the activity's progress bar runs from 0 to
				// 10000, so 50 becomes 5000.
				mainActivity.setProgress(progress * 100);
			}
		});

		browser.setPictureListener(new WebView.PictureListener() {

			@Override
			public void onNewPicture(WebView view, Picture pic) {

				// Runs once, on the first picture after onPageFinished, when getContentHeight is
				// available.
				if (!isShowing() && isPageLoaded) {

					setContentHeight(browser.getContentHeight());
					setTotalPageNumber(getContentHeight(),
							getInitialBrowserHeight());
					// Page height spreads the content evenly over the page count. Content 2500
					// in an 800 px view gives 4 pages of 625 px, never taller than the view.
					setPageHeight(browser.getContentHeight()
							/ getTotalPageNumber());
					browser.scrollTo(browser.getWidth() / 4, getInitialHeight());
					updatePageNumber();
					handler.sendEmptyMessage(GUIEventHandler.DISMISS_PGDIALOG);
					setShowing(true);
				}
			}

			private int getInitialHeight() {
				initialPage = getIntent().getIntExtra("page", 1);
				if (Logger.getEnabled()) {
					Log.v(TAG, "initialPage: " + initialPage);
				}
				// Page 3 with 625 px pages gives a scroll position of 1250.
				return (initialPage - 1) * getPageHeight();
			}

		});

		browser.setMapTrackballToArrowKeys(true);
		browser.getSettings().setBuiltInZoomControls(true);
		browser.getSettings().setSupportZoom(true);
		browser.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		browser.getSettings().setUseWideViewPort(true);

		// Left false so that the first onSizeChanged calls loadURL.
		setURLLoaded(false);
	}

	public void refreshGUI() {
	}

	public void setTextViewSize() {
	}

	private void pageBottom() {
		// Puts the last page's height of content at the top of the view; for content 2500 and
		// pages of 625 that is 1875.
		browser.scrollTo(0, browser.getContentHeight() - getPageHeight());
		updatePageNumber();
	}

	private void pageTop() {
		browser.scrollTo(0, 0);
		updatePageNumber();
	}

	private void pageUp() {
		// From 300 px with 625 px pages the step would pass 0, so the view goes to the top
		// instead; at 0 nothing happens.
		if ((getAdjustedYPos() - getPageHeight()) > 0) {
			browser.scrollBy(0, -getPageHeight());
			updatePageNumber();
		} else if (getAdjustedYPos() > 0) {
			browser.scrollTo(0, 0);
			updatePageNumber();
		}
	}

	private void pageDown() {
		// With content 2500, pages of 625 and a position of 1900, one more step would reach 2525,
		// so the view jumps to the last page start at 1875.
		if ((getAdjustedYPos() + getPageHeight()) < browser.getContentHeight()) {
			browser.scrollBy(0, getPageHeight());
			updatePageNumber();
		} else if (getAdjustedYPos() < browser.getContentHeight()) {
			int lastPageHeight = browser.getContentHeight() - getPageHeight();
			browser.scrollTo(0, lastPageHeight);
			updatePageNumber();
		}
	}

	private void prepareHTML() {
		// An HTML file already in the cache is reused, and the zip is extracted only when none is
		// found.
		String htmlPath = getHTMLPath();
		if (htmlPath == null) {
			zipPath = getIntent().getStringExtra("zipPath");
			if (Logger.getEnabled()) {
				Log.v(TAG, "zipPath: " + zipPath);
			}
			ZipFileManager.UnzipFile(zipPath, "/sdcard/eBooksStore/Cache/");
		}
	}

	private void loadURL() {
		/* load HTML file during construction */
		String htmlPath = getHTMLPath();
		// On failure an OK dialog is queued through the handler and the activity finishes.
		if (htmlPath == null) {
			/* Fail to load eBook */
			Bundle bundle = new Bundle();
			bundle.putString("title", "Error");
			bundle.putString("content", "eBook loading failed.");
			Message msg = Message.obtain(handler, GUIEventHandler.SHOW_OK_DIALOG);
			msg.setData(bundle);
			msg.sendToTarget();
			finish(); // oops, need to be killed.
		} else {
			browser.loadUrl("file://" + htmlPath);
			setURLLoaded(true);
		}
	}

	/**
	 * Returns the first .html or .htm file found, in listing order, in the book's top-level folder
	 * under the cache; it returns null when that folder is missing or holds no such file.
	 */
	private String getHTMLPath() {
		String htmlPath = null;
		if (Logger.getEnabled()) {
			Log.v(TAG, "ZipPath: " + zipPath);
		}
		/* Locate HTML path */
		String bookFolder = ZipFileManager.getFirstLevelFileName(zipPath);
		File file = new File("/sdcard/eBooksStore/Cache//" + bookFolder);
		if (file.listFiles() != null) {
			File[] fileList = file.listFiles();
			for (File files : fileList) {
				if (files.getName().endsWith(".html")
						|| files.getName().endsWith(".htm")) {
					if (Logger.getEnabled()) {
						Log.v(TAG, "Path: " + files.getAbsolutePath());
					}
					htmlPath = files.getAbsolutePath();
					break;
				}
			}
		}
		return htmlPath;
	}

	/**
	 * Only the HTML file is removed, so the next getHTMLPath returns null and prepareHTML extracts
	 * the zip again.
	 */
	private void deleteHTMLFile() {
		String htmlPath = getHTMLPath();
		if (htmlPath != null) {
			File file = new File(htmlPath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	private void checkHTMLFileExists() {
		// The path is null once onStop has deleted the extracted file.
		String htmlPath = getHTMLPath();
		if (htmlPath != null)
			new File(htmlPath);
	}

	private void updatePageNumber() {
		handler.sendEmptyMessage(GUIEventHandler.UPDATE_PAGE_NUMBER);
	}

	private String getBookIconPath() {
		String tempPath = zipPath.substring(0, zipPath.lastIndexOf("/"));
		return "file://" + tempPath + "/icon.png";
	}

	private void showTimerDialog() {
		RelativeLayout layout = new RelativeLayout(this);
		txt_time = new TextView(this);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		txt_time.setLayoutParams(rlParams);
		txt_time.setTextSize(36);
		txt_time.setTypeface(Typeface.DEFAULT_BOLD);

		layout.addView(txt_time);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.DIALOG_READING_TIME));
		builder.setView(layout);
		dialog = builder.create();
		dialog.show();

		// Fires immediately and then every 1000 ms on the timer thread, until the dialog is
		// dismissed. The label is updated through the handler, because views may only be touched
		// on the UI thread.
		final Timer timer = new Timer();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				timer.cancel();
			}
		});
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(GUIEventHandler.UPDATE_SHOW_TIME);
			}
		}, 0, 1000);

	}

	/**
	 * The seek bar holds the percentage minus 10, so progress 40 shows 50% and sets the window
	 * brightness to 0.5.
	 */
	private void showBrightnessDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				R.layout.dialog_brightness, null);
		TextView txt_lbl_brightness = (TextView) layout
				.findViewById(R.id.txt_lbl_brightness);
		txt_data_brightness = (TextView) layout
				.findViewById(R.id.txt_data_brightness);
		SeekBar skb_brightness = (SeekBar) layout
				.findViewById(R.id.skb_brightness);
		skb_brightness.setProgress(EBookReaderPreferences.getBrightness(
				settings) - 10);
		skb_brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				// screenBrightness takes a value from 0 to 1, hence the division by 100.
				lp.screenBrightness = (progress + 10) / 100.0f;
				getWindow().setAttributes(lp);
				txt_data_brightness.setText((progress + 10) + "%");
			}

		});
		txt_data_brightness.setText(EBookReaderPreferences.getBrightness(
				settings) + "%");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.DIALOG_BRIGHTNESS));
		builder.setView(layout);

		dialog = builder.create();
		dialog.show();

	}

	/**
	 * Progress is the share of content above the view, as a percentage: 1250 of 2500 gives 50.
	 * With both values still 0, the float ratio is NaN, which Math.round turns into 0.
	 */
	private void updateProgress() {
		ContentValues node = new ContentValues();
		float temp = (float) getAdjustedYPos() / getContentHeight();
		node.put("KEY_PROGRESS", Math.round(temp * 100));
		// Double quotes inside the name are doubled to fit the quoted SQL literal, so Say "Hi"
		// becomes "Say ""Hi""".
		String whereClause = SearchManager.SUGGEST_COLUMN_TEXT_1 + "=\""
				+ bookName.replace("\"", "\"\"") + "\"";
		this.getContentResolver().update(EBookProvider.CONTENT_URI, node,
				whereClause, null);

		// The selection list's handler is static and is null when that activity is gone, so it is
		// asked to requery only when it exists.
		if (EBookSelectActivity.handler != null)
			EBookSelectActivity.handler.sendEmptyMessage(EBookSelectActivity.GUIEventHandler.REQUERY_CURSOR);
	}

	/**
	 * Each pause inserts a new history row; no earlier row is updated.
	 */
	private void insertReadingHistory() {
		ContentValues node = Node.getHistoryNode(bookName, getBookIconPath(),
				TimeManager.getCurrentDate(), getCurrentPageNumber(), zipPath);
		this.getContentResolver().insert(HistoryProvider.CONTENT_URI, node);

		if (EBookHistoryActivity.handler != null)
			EBookHistoryActivity.handler.sendEmptyMessage(EBookHistoryActivity.GUIEventHandler.REQUERY_CURSOR);
	}

	private void updateBookPageNumber() {
		String whereClause = SearchManager.SUGGEST_COLUMN_TEXT_1 + "=\""
				+ bookName.replace("\"", "\"\"") + "\"";
		ContentValues node = new ContentValues();
		node.put("KEY_BOOK_PAGE", getCurrentPageNumber());
		this.getContentResolver().update(EBookProvider.CONTENT_URI, node,
				whereClause, null);

		if (EBookSelectActivity.handler != null)
			EBookSelectActivity.handler.sendEmptyMessage(EBookSelectActivity.GUIEventHandler.REQUERY_CURSOR);
	}

	private void addBookmark(String bookName, String bookIconPath,
			String title, int page, String bookPath) {

		/* insert bookmark node into db */
		ContentValues node = Node.getBookmarkNode(bookName, bookIconPath,
				title, page, bookPath);
		this.getContentResolver().insert(BookmarkProvider.CONTENT_URI, node);

		if (EBookBookmarkActivity.handler != null)
			EBookBookmarkActivity.handler.sendEmptyMessage(EBookBookmarkActivity.GUIEventHandler.REQUERY_CURSOR);
	}

	/**
	 * Only logs each book name, and leaves the cursor past its last row; the adapter positions the
	 * cursor itself for each row it binds.
	 */
	private void checkCursor(Cursor cursor) {
		if (cursor != null) {
			while (!cursor.isAfterLast()) {
				int index = cursor.getColumnIndexOrThrow("KEY_BOOK_NAME");
				if (Logger.getEnabled()) {
					Log.v(TAG, "Cursor bookname: " + cursor.getString(index));
				}
				cursor.moveToNext();
			}
		}
	}

	private void showGotoBookmarkDialog() {
		String whereClause = "KEY_BOOK_NAME=\""
				+ bookName.replace("\"", "\"\"") + "\"";
		String[] columnsRequired = { "KEY_TITLE", "KEY_PAGE" };
		Cursor cursor = getContentResolver().query(
				BookmarkProvider.CONTENT_URI, columnsRequired, whereClause,
				null, null);
		checkCursor(cursor);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.MENU_GOTOBOOKMARK));

		if (cursor != null) {

			String[] from = new String[] { "KEY_TITLE", "KEY_PAGE" };
			SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(this,
					R.layout.reading_bookmark_node, cursor, from, new int[] {
							R.id.txt_bookmark_title, R.id.txt_page });

			ListView lst_bookmark = new ListView(this);
			lst_bookmark.setAdapter(dataAdapter);
			lst_bookmark.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					/* go to the suitable page */
					Uri uri = Uri.withAppendedPath(BookmarkProvider.CONTENT_URI,
							String.valueOf(id));
					// The clicked row's id selects its bookmark row, whose KEY_PAGE is turned back
					// into a scroll position with the current page height.
					Cursor cursor = managedQuery(uri, null, null, null, null);
					cursor.moveToFirst();
					int index = cursor.getColumnIndexOrThrow("KEY_PAGE");
					int page = cursor.getInt(index);
					browser.scrollTo(browser.getWidth() / 4,
							(page - 1) * getPageHeight());
					dialog.cancel();
				}

			});

			dataAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor,
						int columnIndex) {
					boolean ret = false;
					// Only the page view gets custom text, the page label followed by the number;
					// returning false lets the adapter bind the title as plain text.
					if (view.getId() == R.id.txt_page) {
						((TextView) view).setText(getString(R.string.DIALOG_PAGE)
								+ " "
								+ cursor.getInt(cursor
										.getColumnIndexOrThrow("KEY_PAGE")));
						ret = true;
					}
					return ret;
				}
			});

			LinearLayout layout = new LinearLayout(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			lst_bookmark.setLayoutParams(params);
			layout.addView(lst_bookmark);

			builder.setView(layout);
		} else {
			TextView txt_none = new TextView(this);
			txt_none.setText(getString(R.string.DIALOG_NO_BOOKMARK));
			txt_none.setTextSize(24);
			txt_none.setGravity(Gravity.CENTER_HORIZONTAL);
			builder.setView(txt_none);
		}

		dialog = builder.create();
		// The query's cursor is closed with the dialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (cursor != null)
					cursor.close();
			}
		});
		dialog.show();
	}

	private void showAddBookmarkDialog() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				R.layout.dialog_add_bookmark, null);
		EditText edt_bookname = (EditText) layout
				.findViewById(R.id.edt_bookname);
		EditText edt_bookmark_title = (EditText) layout
				.findViewById(R.id.edt_bookmark_title);
		EditText edt_page = (EditText) layout.findViewById(R.id.edt_page);

		// The name and current page are filled in, so the user usually only types a title.
		edt_bookname.setText(bookName);
		edt_page.setText(String.valueOf(getCurrentPageNumber()));

		// Keeps the values captured when the dialog opens, so a later scroll does not change the
		// book data that is saved.
		class BookmarkButtonListener implements DialogInterface.OnClickListener {

			String bookName;
			String bookIconPath;
			String bookPath;
			EditText edt_page;
			EditText edt_bookmark_title;

			public int getPage() {
				return Integer.parseInt(edt_page.getText().toString());
			}

			BookmarkButtonListener(EditText edt_page,
					EditText edt_bookmark_title, String bookName,
					String bookIconPath, String bookPath) {
				this.bookName = bookName;
				this.bookIconPath = bookIconPath;
				this.bookPath = bookPath;
				this.edt_page = edt_page;
				this.edt_bookmark_title = edt_bookmark_title;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					int page;
					try {
						page = Integer.parseInt(edt_page.getText().toString());
					} catch (NumberFormatException e) {
						// a missing or malformed number counts as an invalid page
						page = 0;
					}
					String title = edt_bookmark_title.getText().toString();
					// Only pages 1 to totalPageNumber are accepted: with 4 pages, an entry of 5 or
					// 0 shows a warning and adds nothing.
					if ((page > getTotalPageNumber()) || (page < 1)) {
						Toast.makeText(
								mainActivity,
								getString(R.string.DIALOG_WARNING_PAGE_INVALID),
								Toast.LENGTH_SHORT).show();
					} else {

						addBookmark(bookName, bookIconPath, title, page,
								bookPath);
						Toast.makeText(mainActivity,
								getString(R.string.DIALOG_BOOKMARK_MADE),
								Toast.LENGTH_SHORT).show();
						dialog.cancel();
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.cancel();
					break;
				default:
					break;
				}
			}

		}

		BookmarkButtonListener btnListener = new BookmarkButtonListener(
				edt_page, edt_bookmark_title, bookName, getBookIconPath(),
				zipPath);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.DIALOG_BOOKMARK));
		builder.setView(layout);

		builder.setPositiveButton(getString(R.string.DIALOG_ADD), btnListener);
		builder.setNegativeButton(getString(R.string.DIALOG_CANCEL),
				btnListener);

		dialog = builder.create();
		dialog.show();
	}

	private int getCurrentPageNumber() {
		// Before measurement the page height is 0, so page 1 is reported instead of dividing by
		// zero.
		if (getPageHeight() == 0)
			return 1;
		else
			return ((getAdjustedYPos()) / getPageHeight()) + 1;
	}

	private int getTotalPageNumber() {
		return this.totalPageNumber;
	}

	private void setTotalPageNumber(int totalHeight, int webviewHeight) {
		// The quotient is rounded up to a whole page, so no page is taller than the view: content
		// 2500 px tall in an 800 px view gives 4, and content shorter than the view gives 1 page.
		this.totalPageNumber = Math.max(1, (int) Math.ceil((float) totalHeight / webviewHeight));
	}

	/**
	 * The page label string, a space, then the current page number.
	 */
	private String getPageNumberFormat() {
		return getString(R.string.LST_EBOOK_PAGE) + " "
				+ getCurrentPageNumber();
	}

	/**
	 * Runs on the UI thread and is the only place the page and time labels are written.
	 */
	private class GUIEventHandler extends GUIEventHandlerTemplate {

		/* Internal only handler */
		private static final int UPDATE_PAGE_NUMBER = 0;
		private static final int UPDATE_SHOW_TIME = 1;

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
			// The template handles the shared negative codes first. Only UPDATE_PAGE_NUMBER and
			// UPDATE_SHOW_TIME are handled here.
			super.handleMessage(msg);

			switch (msg.what) {
			case UPDATE_PAGE_NUMBER:
				// txt_page is refreshed by scrolls, zooms and page moves alike.
				txt_page.setText(getPageNumberFormat());
				txt_page.invalidate();
				break;
			case UPDATE_SHOW_TIME:
				// Reads the shared stopwatch, so the dialog shows the total reading time for this
				// book.
				txt_time.setText(StopWatch.StopWatchTimerFormat(StopWatch
						.getInstance().getCurrentTime_HourMinSec()));
				txt_time.invalidate();
				break;
			default:
				break;
			}

		}

	}

	public int getContentHeight() {
		return this.contentHeight;
	}

	public void setContentHeight(int contentHeight) {
		this.contentHeight = contentHeight;
	}

	private int getAdjustedYPos() {
		// Converts the scroll offset into unzoomed content pixels: scrollY 1600 at scale 2.0 gives
		// 800, the same units as getContentHeight and the page height.
		return (int) (browser.getScrollY() / browser.getScale());
	}

	public int getPageHeight() {
		return this.pageHeight;
	}

	public void setPageHeight(int pageHeight) {
		this.pageHeight = pageHeight;
	}

	public boolean isShowing() {
		return this.isShowing;
	}

	public void setShowing(boolean isShowing) {
		this.isShowing = isShowing;
	}

	public int getInitialBrowserHeight() {
		return this.initialBrowserHeight;
	}

	public void setInitialBrowserHeight(int initialBrowserHeight) {
		this.initialBrowserHeight = initialBrowserHeight;
	}

	public void setURLLoaded(boolean isURLLoaded) {
		this.isURLLoaded = isURLLoaded;
	}

	public boolean isURLLoaded() {
		return isURLLoaded;
	}

	public void setPageLoaded(boolean isPageLoaded) {
		this.isPageLoaded = isPageLoaded;
	}

	public boolean isPageLoaded() {
		return isPageLoaded;
	}

	/**
	 * Passes each scroll and the first size changes to the activity, and reads the activity's
	 * flags and browser field directly.
	 */
	public class ExtendedWebView extends WebView {
		Handler handler;

		public ExtendedWebView(Context context, Handler handler) {
			super(context);
			this.handler = handler;
		}

		@Override
		public void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			// Every scroll refreshes the page label.
			handler.sendEmptyMessage(GUIEventHandler.UPDATE_PAGE_NUMBER);
		}

		@Override
		public void onSizeChanged(int w, int h, int ow, int oh) {
			super.onSizeChanged(w, h, ow, oh);
			// Only the size changes before the first page is shown record the height and start
			// loading; resizes after that keep the existing page geometry.
			if (!isShowing()) {
				setInitialBrowserHeight(browser.getMeasuredHeight());
				prepareHTML();
				if (!isURLLoaded()) {
					loadURL();
				}
			}
		}

	}

}
