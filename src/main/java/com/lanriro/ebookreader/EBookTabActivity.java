/*
 * Hosts three tabs (e-book selection, history, bookmarks) inside a TabActivity, applies the stored
 * language, attaches an ad view and runs start-up checks. onCreate builds the tabs and ads, shows
 * the subscription prompt once, may start an app update check when the configured interval has
 * passed, and warns and finishes when no SD card exists. When the launching intent carries an
 * installer package name, a dialog offers to uninstall that package now or later. Choosing later
 * sets a flag that onDestroy reads to open UninstallDialogActivity with the same two extras.
 */
package com.lanriro.ebookreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TabHost;

import com.google.ads.AdView;
import com.lanriro.ebookreader.admob.AdmobManager;
import com.lanriro.ebookreader.checktools.CheckTools;
import com.lanriro.ebookreader.download.DownloadListener;
import com.lanriro.ebookreader.handler.GUIEventHandlerTemplate;
import com.lanriro.ebookreader.log.Logger;
import com.lanriro.ebookreader.menu.MenuOperator;
import com.lanriro.ebookreader.preference.EBookReaderPreferences;
import com.lanriro.ebookreader.subscribe.SubscribeToUpdates;

public class EBookTabActivity extends TabActivity implements DownloadListener {

	/**
	 * Used only in log calls that are guarded by the debugging flag.
	 */
	private final String TAG = EBookTabActivity.class.getSimpleName();
	
    public static final int ACT_RESULT_SEND_SUBSCRIBE = 0;
    public static final int ACT_RESULT_PREFERENCES = 1;
    public static final int ACT_RESULT_RECOMMEND = 2;

	/**
	 * These extra keys are read from the launching intent and written again into the
	 * UninstallDialogActivity intent, so both sides must use the same strings.
	 */
	public final String TOKEN_EBOOK_NAME = "TOKEN_EBOOK_NAME";
	public final String TOKEN_EBOOK_PACKAGE_NAME = "TOKEN_EBOOK_PACKAGE_NAME";
	
	private final boolean debugging = Logger.getEnabled();

    /**
     * Tab indices follow the order of addTab calls in addTabItems: selection 0, history 1,
     * bookmarks 2.
     */
    private final int TAB_EBOOKSELECT = 0;
    private final int TAB_EBOOKHISTORY = 1;
    private final int TAB_EBOOKBOOKMARK = 2;

	private Activity mainActivity;
	private Handler handler;
	private Dialog dialog;
	private ProgressDialog pgDialog;
	private AdView adView;
	private SharedPreferences settings;

	/**
	 * Set only by the Later button of the first uninstall dialog and read in onDestroy.
	 */
	private boolean isUninstallEBILater = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// settings must be assigned first, because updateLocale and every preference helper called
		// below read it.
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Kept so the anonymous OK listener in the SD-card dialog can finish this activity.
		mainActivity = this;
		// The stored language applies before the tabs are labelled.
		MenuOperator.updateLocale(this, settings);

		// initGUI must run before the update check, which passes the handler created here to the
		// check thread.
		initGUI();
		initAdmob();
		askForFirstSubscription();
		updateEBookReaderIfLastUpdateTimeReached();
		
		if (!CheckTools.checkSDcardExists()) {
			showSDCardWarningDialog();
		}

		// Started by an e-book installer: offer to uninstall the installer.
		if ((eBookInstallerPackageName = isStartByEBookInstaller()) != null) {
			eBookName = getEBookName();
			showUninstallEBookInstallerDialog(eBookInstallerPackageName, eBookName);
		}
	}

	@Override
    public void onStart() {
		super.onStart();
		
		// The stored locale is reapplied each time the activity becomes visible, not only at
		// creation.
		refreshGUI();
		setTextViewSize();

    	// Paired with stopLoadAd in onStop, so ads load only while the activity is visible.
    	AdmobManager.loadAd(adView);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onStop() {
    	
    	AdmobManager.stopLoadAd(adView);
        super.onStop();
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
    	
    	// Checked before deReferenceResources; the uninstall activity uses eBookName and
    	// eBookInstallerPackageName, which that method leaves untouched.
    	if (isUninstallEBILater()) {
    		startUninstallDialogActivity();
    	}
    	
    	deReferenceResources();
    	
    	super.onDestroy();
    }
    
	private void initGUI() {
		setContentView(R.layout.main);
		// The handler gets copies of dialog and pgDialog, both still null here, and does not see
		// later assignments to the activity's fields.
		handler = new GUIEventHandler(this, dialog, pgDialog);
		addTabItems();
		getTabHost().setCurrentTab(TAB_EBOOKSELECT);
    }

	private void initAdmob() {
    	adView = AdmobManager.create(this);
    	AdmobManager.attachAdView(this, getTabHost(), adView);
    	adView.setAdListener(new AdmobManager());
	}

	private void refreshGUI() {
		// Re-applies the language, then invalidates the tab host so it redraws.
		MenuOperator.updateLocale(this, settings);
		getTabHost().invalidate();
	}
	
	private void addTabItems() {
		// Each tab's tag and indicator label use the same localized string, so the tags depend on
		// the current language.
		Intent intent = new Intent().setClass(this, EBookSelectActivity.class);
		TabHost.TabSpec spec = getTabHost().newTabSpec(getString(R.string.TAB_TITLE_EBOOKS)).setIndicator(getString(
				R.string.TAB_TITLE_EBOOKS),
				getResources().getDrawable(android.R.drawable.ic_menu_edit)).setContent(intent);
		getTabHost().addTab(spec);

		intent = new Intent().setClass(this, EBookHistoryActivity.class);
		spec = getTabHost().newTabSpec(getString(
				R.string.TAB_TITLE_HISTORY)).setIndicator(
						getString(R.string.TAB_TITLE_HISTORY),
						getResources().getDrawable(android.R.drawable.ic_menu_recent_history))
						.setContent(intent);
		getTabHost().addTab(spec);

		intent = new Intent().setClass(this, EBookBookmarkActivity.class);
		spec = getTabHost().newTabSpec(getString(
				R.string.TAB_TITLE_BOOKMARK)).setIndicator(
						getString(R.string.TAB_TITLE_BOOKMARK),
						getResources().getDrawable(android.R.drawable.ic_menu_save))
						.setContent(intent);
		getTabHost().addTab(spec);		
	}
	
	private void setTextViewSize() {
	}

	private void deReferenceResources() {
		mainActivity = null;
		settings = null;
		handler = null;
		dialog = null;
		pgDialog = null;
		adView = null;
	}
			
	private void askForFirstSubscription() {
		
		// The flag is set right after the dialog is shown, so closing it without subscribing still
		// prevents it from appearing again.
		if (!EBookReaderPreferences.getFirstSubscription(settings)) {
			SubscribeToUpdates.showDialog(this);
			EBookReaderPreferences.setFirstSubscriptionTrue(settings);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the stored language in force when the device configuration changes.
		MenuOperator.updateLocale(this, settings);
	}

	private void showSDCardWarningDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.DIALOG_WARNING))
			.setMessage(getString(R.string.WARN_MSG_NO_SDCARD))
			.setNeutralButton(getString(R.string.MESSAGE_OK),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Pressing OK finishes the activity, so the app cannot be used without
							// an SD card.
							mainActivity.finish();
						}
					});
		dialog = builder.create();
		// Not cancelable, so the back key cannot skip the OK button and its finish.
		dialog.setCancelable(false);
		dialog.show();
	}

	private void startUninstallDialogActivity() {
		Intent intent = new Intent(this, UninstallDialogActivity.class);
		intent.putExtra(TOKEN_EBOOK_NAME, eBookName);
		intent.putExtra(TOKEN_EBOOK_PACKAGE_NAME, eBookInstallerPackageName);
		startActivity(intent);
	}
	
	private void updateEBookReaderIfLastUpdateTimeReached() {
		
		// A stored time of 0 means no check was ever recorded: the first run stores a time and
		// skips the check.
		if (EBookReaderPreferences.getLastUpdateTime(settings) == 0) {
			EBookReaderPreferences.setLastUpdateTime(settings);
			return;
		} else {
			int updateFrequencyMode;
			long nextUpdateTime = 0;
			
			updateFrequencyMode = EBookReaderPreferences.getUpdateFrequency(settings);
			
			switch (updateFrequencyMode) {
			case EBookReaderPreferences.UPDATE_FREQUENCY_WEEKLY:
				// 7*24*60*60*1000 is 604,800,000 ms, which fits in an int.
				nextUpdateTime = EBookReaderPreferences.getLastUpdateTime(settings) + 7*24*60*60*1000;
				break;
			case EBookReaderPreferences.UPDATE_FREQUENCY_MONTHLY:
				// Four weeks is 2,419,200,000 ms, which exceeds the int maximum of 2,147,483,647,
				// so the L suffix forces long arithmetic.
				nextUpdateTime = EBookReaderPreferences.getLastUpdateTime(settings) + 4*7*24*60*60*1000L;
				break;
			// Off never checks. Any other mode leaves nextUpdateTime at 0, so the check runs on
			// every start.
			case EBookReaderPreferences.UPDATE_FREQUENCY_OFF:
				return;
			}

			// Example: weekly mode with a stored time T runs the check on the first start later
			// than T + 604,800,000 ms.
			if (System.currentTimeMillis() > nextUpdateTime) {
				PackageInfo pinfo;
				try {
					pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					int versionNumber = pinfo.versionCode;
					// The activity is passed both as context and as the DownloadListener, together
					// with the GUI handler and this build's versionCode.
					CheckTools.startCheckAppUpdateThread(this, handler, this, versionNumber);
				} catch (PackageManager.NameNotFoundException e) {
					// A missing package entry for this app skips the check and is logged only when
					// debugging.
					if (debugging) {
						Log.e(TAG, e.toString());
					}
				}
			}
		}
	}

    private class GUIEventHandler extends GUIEventHandlerTemplate {

   		private static final int SHOW_UNINSTALL_DIALOG = 0;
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
			// The template handles its own messages first; then code 0 shows the uninstall dialog.
			super.handleMessage(msg);
			
			switch (msg.what) {
			case SHOW_UNINSTALL_DIALOG:
				// Reads the activity's fields when the message arrives, not values captured when
				// the handler was built.
				showUninstallEBookDialog(eBookInstallerPackageName, eBookName);
				break;
			default:
				break;
			}
		}
    }
    
	/**
	 * This start-up variant offers Now and Later; only Later sets the flag for onDestroy.
	 */
	private void showUninstallEBookInstallerDialog(String packageName, String eBookName) {
		UninstallEBookInstallerButtonListener listener = new UninstallEBookInstallerButtonListener(packageName);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// eBookName must be non-null, since String.replace throws NullPointerException on a null
		// replacement.
		String msg = getString(R.string.UNINSTALL_REMINDER).replace("[EBOOK]", eBookName);
		builder.setTitle(getString(R.string.UNINSTALL_TITLE))
			.setMessage(msg)
			.setPositiveButton(getString(R.string.DIALOG_UNINSTALL_NOW), listener)
			.setNegativeButton(getString(R.string.DIALOG_UNINSTALL_LATER), listener);
		dialog = builder.create();
		dialog.show();
	}
	
	private String isStartByEBookInstaller() {
		return getIntent().getStringExtra(TOKEN_EBOOK_PACKAGE_NAME);
	}

	private String eBookName = null;
	
	private String getEBookName() {
		return getIntent().getStringExtra(TOKEN_EBOOK_NAME);
    }

	private class UninstallEBookInstallerButtonListener implements DialogInterface.OnClickListener {

		private String packageName;
		
		public UninstallEBookInstallerButtonListener(String packageName) {
			this.packageName = packageName;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The neutral button exists only in showUninstallEBookDialog, where it just closes the
			// dialog.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				uninstallebookApp();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// Later only records the choice; the actual prompt opens from onDestroy.
				setUninstallLater();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				dialog.dismiss();
				break;
			default:
				break;
			}
		}

		private void setUninstallLater() {
			setUninstallEBILater(true);
		}
		
		private void uninstallebookApp() {
			// ACTION_DELETE with a package: URI asks the system to uninstall that package, and the
			// system shows its own confirmation.
			Uri uri = Uri.fromParts("package", packageName, null);
			Intent uninstallAppIntent = new Intent(Intent.ACTION_DELETE, uri);
			startActivity(uninstallAppIntent);
		}
	}

	private String eBookInstallerPackageName = null;

	private void showUninstallEBookDialog(String packageName, String eBookName) {
		UninstallEBookInstallerButtonListener listener = new UninstallEBookInstallerButtonListener(packageName);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = getString(R.string.UNINSTALL_REMINDER).replace("[EBOOK]", eBookName);
		builder.setTitle(getString(R.string.UNINSTALL_TITLE))
			.setMessage(msg)
			.setPositiveButton(getString(R.string.DIALOG_UNINSTALL_NOW), listener)
			.setNeutralButton(getString(R.string.DIALOG_NO_THANKS), listener);
		dialog = builder.create();
		dialog.show();
	}

	private void setUninstallEBILater(boolean b) {
		isUninstallEBILater = b;
	}
	
	private boolean isUninstallEBILater() {
		return isUninstallEBILater;
	}

	/**
	 * The DownloadListener callbacks below all have empty bodies, so events reported to this
	 * activity change nothing here.
	 */
	@Override
	public void setStatusMessage(int status, String filename) {
		
	}

	@Override
	public void setFailMessage(int errorType, String message) {
		
	}

	@Override
	public void setDownloadPercentage(int file, int totalFile) {
		
	}

	@Override
	public void setDownloadPercentage(int percentage) {
	}

	@Override
	public void setDownloadType(int type) {
	}

	@Override
	public void downloadFinished() {
	}

	@Override
	public void downloadCancelled() {
	}

	@Override
	public void downloadFailed() {
	}

	@Override
	public void downloadStarted() {
	}

	@Override
	public void downloadStarted(int fileCount) {
	}

}
