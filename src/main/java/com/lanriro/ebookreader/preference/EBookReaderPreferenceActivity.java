/*
 * Settings screen for locale, font size and update frequency, plus an item that starts an app
 * update check. onCreate loads the preference layout, finds the four preferences by key and sets
 * their display labels; each onStart sets the entry values and rebuilds the summaries from the
 * stored settings. Changing the locale clears reset, so on the next focus gain the activity
 * restarts itself to redraw in the new language; other changes post a summary refresh to the
 * handler. Failures reported through the download callbacks become an error dialog message sent to
 * that same handler.
 */
package com.lanriro.ebookreader.preference;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.lanriro.ebookreader.R;
import com.lanriro.ebookreader.checktools.CheckTools;
import com.lanriro.ebookreader.download.DownloadListener;
import com.lanriro.ebookreader.handler.GUIEventHandlerTemplate;
import com.lanriro.ebookreader.log.Logger;
import com.lanriro.ebookreader.menu.MenuOperator;

import java.util.Locale;

public class EBookReaderPreferenceActivity extends PreferenceActivity
					implements 
					Preference.OnPreferenceChangeListener,
					Preference.OnPreferenceClickListener,
					DownloadListener{

	// criteria
	final String TAG = "EBookReaderPreferenceActivity";
	private final boolean debugging = Logger.getEnabled();
	/**
	 * Guards the self-restart in onWindowFocusChanged. refreshGUI sets it true on every onStart,
	 * and only a locale change sets it false, so the activity restarts once per locale change.
	 */
	private boolean reset;
	
	// Basic
	private Handler handler;
	private SharedPreferences settings;
	
	// GUI
	private PreferenceActivity prefActivity;
	private ListPreference lstPrefLocale;
	private ListPreference lstPrefFontSize;
	private ListPreference lstPrefUpdateFrequency;
	private Preference prefUpdateNow;
		private ProgressDialog pgDialog;
		private Dialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		init();
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		refreshGUI();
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
		deReferencesResources();
		super.onDestroy();
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		super.onWindowFocusChanged(hasFocus);
		
		// The stored locale is applied again on every focus change, before the restart check
		// below.
		MenuOperator.updateLocale(prefActivity, settings);
		
		// The new instance started from the same intent runs onStart, which sets its own reset to
		// true, so it does not restart again.
		if (hasFocus && !reset) {
			Intent intent = getIntent();
	        startActivity(intent);
	        finish();
	        reset = true;
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Initialization
	 */
	private void init() {
		
		// Get basic settings
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		prefActivity = this;
		// dialog and pgDialog have not been assigned at this point, so the handler receives null
		// for both.
		handler = new GUIEventHandler(this, dialog, pgDialog);
		
		// The layout must be loaded before setLayoutComponent, because findPreference looks up
		// keys in what this adds.
		addPreferencesFromResource(R.layout.ebookreaderoptions);

		setLayoutComponent();
		// A key missing from the layout leaves its field null, and the calls made here then throw.
		initLayoutComponent();
	}
	
	private void refreshGUI() {
		
		reset = true;
		setSummary();
		setEntries();
		
	}
	/**
	 * Entry values are reset on every onStart, while the matching display labels are set once in
	 * initLayoutComponent. Labels and values pair up by index.
	 */
	private void setEntries(){
		setLstPrefLocaleEntries();
		setLstPrefFontSizeEntries();
		setLstPrefUpdateFrequencyEntries();
	}
	private void setLstPrefUpdateFrequencyEntries(){
		lstPrefUpdateFrequency.setEntryValues(
				EBookReaderPreferences.UPDATE_FREQUENCY_ENTRIES);
	}
	private void setLstPrefFontSizeEntries(){
		lstPrefFontSize.setEntryValues(
				EBookReaderPreferences.FONT_SIZE_ENTRIES);
	}
	private void setLstPrefLocaleEntries(){
		lstPrefLocale.setEntryValues(
				EBookReaderPreferences.LOCALE_ENTRIES);
	}
	/**
	 * Dereferences the resources
	 */
	private void deReferencesResources() {
		
		lstPrefLocale = null;
		lstPrefFontSize = null;
		lstPrefUpdateFrequency = null;
		prefUpdateNow = null;
			
		prefActivity = null;
		handler = null;
		pgDialog = null;
		dialog = null;
		settings = null;
	}
	/**
	 * Linked up the attributes of the GUI components with variants 
	 */
	private void initLayoutComponent() {
			
		// Set the 'Entries' of the list preferences
		lstPrefLocale.setEntries(getLocaleLabels());
		lstPrefFontSize.setEntries(getFontSizeLabels());
		lstPrefUpdateFrequency.setEntries(getUpdateFrequencyLabels());
		
		// Set Listeners
		lstPrefLocale.setOnPreferenceChangeListener(this);
		lstPrefFontSize.setOnPreferenceChangeListener(this);
		lstPrefUpdateFrequency.setOnPreferenceChangeListener(this);
		prefUpdateNow.setOnPreferenceClickListener(this);
	}
	private void setLayoutComponent(){
		lstPrefLocale = (ListPreference)findPreference(
				EBookReaderPreferences.LstPrefLocale);
		lstPrefFontSize = (ListPreference)findPreference(
				EBookReaderPreferences.LstPrefFontSizeInt);
		lstPrefUpdateFrequency = (ListPreference)findPreference(
				EBookReaderPreferences.LstPrefUpdateFrequency);
		prefUpdateNow = findPreference(
				EBookReaderPreferences.PrefUpdateNow);
	}
	private String[] getLocaleLabels(){
		// Characters 0-1 give the language and 3-4 the country, and index 2 is skipped, so both
		// "en-US" and "zh_TW" parse. An entry shorter than five characters throws. getDisplayName
		// names each locale in the current default locale, which updateLocale sets.
		final CharSequence[] localeValue = EBookReaderPreferences.LOCALE_ENTRIES;
		final String[] tempLocale = new String[localeValue.length];
		Locale locale;
		for (int i = 0; i < localeValue.length; i++){
			// Get the substring of the value
			locale = 
					new Locale(
							localeValue[i].toString().substring(0, 2), 
							localeValue[i].toString().substring(3, 5));
			// Exchange
			tempLocale[i] = locale.getDisplayName();
		}
		return tempLocale;
	}
	private CharSequence[] getFontSizeLabels(){
		return getResources().getStringArray(R.array.OPTIONS_FONT_SIZE);
	}
	private CharSequence[] getUpdateFrequencyLabels(){
		return getResources().getStringArray(R.array.OPTIONS_UPDATE_FREQUENCY);
	}
	private void setSummary(){
		setFontSizeSummary();
		setLocaleSummary();
		setUpdateFrequencySummary();
	}
	private void setUpdateFrequencySummary(){
		final String[] updateFrequencyLabel = 
				getResources().getStringArray(R.array.OPTIONS_UPDATE_FREQUENCY);
		final CharSequence[] updateFrequencyValue = 
				EBookReaderPreferences.UPDATE_FREQUENCY_ENTRIES;
		
		for (int i = 0; i < updateFrequencyLabel.length; i++){
			// The label at index i is shown for value i, so the label array must not be longer
			// than the value array. With values {"2","1","3"} and a stored frequency of 1, index 1
			// matches and label 1 becomes the summary; with no match the old summary stays.
			if (Integer.parseInt(updateFrequencyValue[i].toString()) == 
					EBookReaderPreferences.getUpdateFrequency(settings)){			
				lstPrefUpdateFrequency.setSummary(updateFrequencyLabel[i]);
			}
		}
	}
	private void setFontSizeSummary(){
		final String[] fontSizeLabel = 
				getResources().getStringArray(R.array.OPTIONS_FONT_SIZE);
		final CharSequence[] fontSizeValue = 
				EBookReaderPreferences.FONT_SIZE_ENTRIES;
		
		for (int i = 0; i < fontSizeLabel.length; i++){
			// The same index pairing applies here: a stored size of 20 matches entry "20" at index
			// 1, and label 1 is shown.
			if (Integer.parseInt(fontSizeValue[i].toString()) == 
					EBookReaderPreferences.getFontSize(settings)){			
				lstPrefFontSize.setSummary(fontSizeLabel[i]);
			}
		}
	}
	private void setLocaleSummary(){
		final String[] localeLabel = getLocaleLabels();
		final CharSequence[] localeValue = 
				EBookReaderPreferences.LOCALE_ENTRIES;
		
		Locale locale = null;
		for (int i = 0; i < localeLabel.length; i++){
			locale = new Locale(
					localeValue[i].toString().substring(0, 2), 
					localeValue[i].toString().substring(3, 5));
			
			// Locale equality compares language and country, so a stored "en_US" matches the entry
			// "en-US".
			if (locale.equals(EBookReaderPreferences.getAppLocale(settings))){			
				lstPrefLocale.setSummary(localeLabel[i]);
			}
		}
	}
	private Runnable updateSummaryRunnable = new Runnable(){

		@Override
		public void run() {
			setSummary();
		}
		
	};
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.equals(
				lstPrefLocale)){
			// reset is cleared so that the next focus gain restarts the screen in the new
			// language.
			MenuOperator.updateLocale(this, settings);
			reset = false;
		} else {
			// The summary is rebuilt later through the handler, not here, so that setSummary can
			// read the value the preference stores once this method returns true.
			handler.post(updateSummaryRunnable);
		}
		return true;
	}
	@Override
	public boolean onPreferenceClick(Preference preference) {
		
		if (preference.equals(prefUpdateNow)){
			
			// Get the current version code
			int versionCode = 0;
			// If the package lookup fails, the check still starts, with version code 0.
			try {
				versionCode = 
					getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// This activity is passed twice along with the handler; it is also the class that
			// implements the download callbacks below.
			CheckTools.startCheckAppUpdateThread(
					this, handler, this, versionCode);
			
		}
		// Returning false leaves the click to the default preference handling.
		return false;
	}
	@Override
	public void downloadFinished() {
	}
	@Override
	public void downloadStarted() {
	}
	@Override
	public void downloadStarted(int fileCount) {
	}
	@Override
	public void downloadCancelled() {		
	}
	@Override
	public void setFailMessage(int errorType, String message) {
		// Only the error type is kept, for downloadFailed to choose the dialog text; the message
		// string is not stored.
		errorCode = errorType;		
	}
	private int errorCode;
	@Override
	public void downloadFailed() {
		
		final Bundle bundle = new Bundle();

		// The title is always the generic error string; only the content depends on errorCode.
		bundle.putString(GUIEventHandler.TOKEN_TITLE,
				getString(R.string.ERROR));
		// Other codes, including 0 when setFailMessage was never called, leave the content unset.
		switch (errorCode) {
		case ERROR_FILE_NOT_EXISTS_IN_SERVER:
			bundle.putString(GUIEventHandler.TOKEN_CONTENT,
					getString(R.string.ERROR_MSG_IO_EXCEPTION));
			break;
		case ERROR_INTERNET_CONNECTION:
			bundle.putString(GUIEventHandler.TOKEN_CONTENT,
					getString(R.string.ERROR_MSG_NO_INTERNET));
			break;

		default:
			break;
		}
		// Handled on the handler's thread.
		final Message msg = handler.obtainMessage(GUIEventHandler.SHOW_OK_DIALOG);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	@Override
	public void setDownloadPercentage(int percentage) {
	}
	@Override
	public void setDownloadType(int type) {		
	}
	@Override
	public void setDownloadPercentage(int file, int totalFile) {
	}
	@Override
	public void setStatusMessage(int status, String filename) {
	}
	
	/**
	 * Handles messages exactly as the template does, and also keeps its own references to the
	 * activity and the two dialogs.
	 */
	public class GUIEventHandler extends GUIEventHandlerTemplate{

		Activity parent;
		Dialog dialog;
		ProgressDialog pgDialog;
		
		public GUIEventHandler(
				Activity parent, 
				Dialog dialog, 
				ProgressDialog pgDialog) {
			
			super(
					parent, 
					dialog, 
					pgDialog);

			this.parent = parent;
			this.dialog = dialog;
			this.pgDialog = pgDialog;
			
		}

		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
		}
	}
}
