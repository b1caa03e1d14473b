/*
 * Runs the app update check, the per-book license check and the external storage check.
 * startCheckAppUpdateThread drives the update path on a new thread. It shows a spinner via the
 * handler, reads the installed version code, then calls checkAppUpdates to download, parse,
 * compare and delete the remote manifest. It then posts either the update-available or no-update
 * dialog and records the check time. The static pgDialog and dlManager are shared between that
 * thread and the dialog callbacks, and failures during the check are reported through the
 * DownloadListener.
 */
package com.lanriro.ebookreader.checktools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanriro.ebookreader.R;
import com.lanriro.ebookreader.androidmarket.MarketManager;
import com.lanriro.ebookreader.config.AppConfig;
import com.lanriro.ebookreader.download.DownloadListener;
import com.lanriro.ebookreader.download.DownloadManager;
import com.lanriro.ebookreader.log.Logger;
import com.lanriro.ebookreader.preference.EBookReaderPreferences;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import org.xml.sax.SAXParseException;

/**
 * CheckTools Class
 * Update, license and SD card checks for this ebook.
 */
public class  CheckTools{
	
	/**
	 * Created on the handler's thread by showCheckingUpdateDialog and dismissed by
	 * dismissCheckingUpdateDialog; it holds only the most recent spinner.
	 */
	private static ProgressDialog pgDialog;
	/**
	 * Replaced on every manifest download, so the spinner's cancel action reaches whichever
	 * download is current.
	 */
	private static DownloadManager dlManager;
	private static final boolean debugging = Logger.getEnabled();
	private static final String TAG = "CheckTools";
	
	
	/**
	 *@checkUpdatesOfApp
	 *<p>
	 *Downloads the manifest from the server, compares its version code with
	 *the installed version code and removes the downloaded manifest again.
	 *Returns true if the installed application is up to date.
	 *</p>
	 */
	public static boolean checkAppUpdates(Context context, 
			DownloadListener dlListener, 
			int currentVersionCode) 
					throws MalformedURLException, IOException, NumberFormatException{

		// When the ebookreader.update.url system property is set, it overrides the default
		// manifest address.
		String downloadManifestPath = System.getProperty("ebookreader.update.url",
				"http://updates.example/ebookreader/android/AndroidManifest.xml");
		String localManifestPath = AppConfig.getLocalManifestURL(context);
		
		// The steps run in order: download, read version, compare, delete. If the download or
		// parsing throws, removeManifest is skipped and the exception passes to the caller.
		downloadManifestFileFromServer(dlListener, downloadManifestPath, localManifestPath);
		int downloadXMLVersionCode = getVersionCodeFromManifest(localManifestPath);
		boolean result = isAppUpdated(currentVersionCode, downloadXMLVersionCode);
		removeManifest(localManifestPath);

		return result;
	}
	
	/**
	 *@checkLicense
	 */
	public static boolean checkLicense(Activity parent,String bookName, Handler handler){
		LicenseManager licenseManager = new LicenseManager(parent);
		// For a book named abc the path is /sdcard/eBooksStore/abc/abc.license.
		String licensePath = "/sdcard/eBooksStore/" + bookName + "/" + bookName + ".license";
		Bundle bundle = new Bundle();
		bundle.putString("title", parent.getString(R.string.DIALOG_LICENSE));
		// Only PASS returns true. FAILED sends empty message 3 and returns at once; the other
		// codes pick a message text and continue to the message below.
		switch(licenseManager.check(licensePath, bookName)){
		case LicenseManager.FILE_NOT_FOUND:
			bundle.putString("content", parent.getString(R.string.DIALOG_LICENSE_NOT_FOUND));
			break;
		case LicenseManager.FAILED:
			handler.sendEmptyMessage(3);
			return false;
		case LicenseManager.IO_EXCEPTION:
			bundle.putString("content", parent.getString(R.string.DIALOG_LICENSE_CANNOT_READ));
			break;
		case LicenseManager.ALGORITHM_NOT_SUPPORTED:
			bundle.putString("content", parent.getString(R.string.DIALOG_LICENSE_ALGORITHM));
			break;
		case LicenseManager.PASS:
			return true;
		default:
			break;
		}
		
        // Message what -1 carries the title and content in its bundle; for an unknown result code
        // the bundle holds only the title.
        Message msg = Message.obtain(handler, -1);
        msg.setData(bundle);
        msg.sendToTarget(); 
		return false;
	}
	

	/**
	 *@checkSDcardExists<br>
	 *Check if SDcard exists
	 */
	public static boolean checkSDcardExists(){
		// Only the mounted state counts; read-only or absent storage returns false.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			return true;
		}else{
			if (Logger.getEnabled()){Log.v(TAG,"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"+
					"SDCard is not exists"+
					"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");}
			return false;
		}
	}
	

	
	/**
	 *@pauseForRefreshScreen
	 *Pause for screen to refresh
	 */
	public static void pauseForRefreshScreen(int time){
		// Blocks the calling thread; an interrupt ends the sleep early and is only logged.
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			Log.e(TAG, "Exception: "+e.toString());
		}
	}
	

	/**
	 * Check if the app is updated by comparing the version code.
	 * @isAppUpdated
	 */
	private static boolean isAppUpdated(int currentVersionCode, int downloadXMLVersionCode){
		boolean isAppUpdated = false;
		// An equal or higher installed version counts as up to date. For example, installed 5
		// against server 4 gives true, while installed 4 against server 5 gives false.
		if (currentVersionCode == downloadXMLVersionCode){
			if (debugging){Log.v(TAG, "The app is most updated");}
			isAppUpdated =true;
		}else if(currentVersionCode > downloadXMLVersionCode){
			if (debugging){Log.v(TAG,"web version not update OR local version TOO UPDATE");}
			isAppUpdated =true;
		}else{
			if (debugging){Log.v(TAG, "The app is not updated");}
			isAppUpdated =false;
		}
		return isAppUpdated;
	}
	

	/**
	 * Get version code from the XML manifest; a manifest that can't be parsed fails the check
	 * with an IOException.
	 */
	private static int getVersionCodeFromManifest(String localXMLFilePath) throws IOException {
		// Parse errors are rethrown as IOException, so the update thread reports them as a file
		// missing on the server.
		int serverVersionCode = 0;
		XMLParser xmlParser = new XMLParser(localXMLFilePath);
		 try {
			serverVersionCode = xmlParser.getVersionCode();
		} catch (SAXParseException e) {
			if (debugging){Log.e(TAG , e.toString());}
			throw new IOException(e.toString());
		}

		return serverVersionCode;
	}
	
	/**
	 * Download the manifest file from server.
	 */
	private static void downloadManifestFileFromServer(DownloadListener dlListener,
			String downloadManifestPath, String localManifestPath) 
					throws MalformedURLException, IOException, NumberFormatException {
		dlManager = new DownloadManager();
		dlManager.downloadFile(dlListener, downloadManifestPath, localManifestPath);
	}
	
	
	/**
	 *Remove the Manifest file from the storage after the version code has been recorded 
	 */
	private static void removeManifest(String localManifestPath){
		File file = new File(localManifestPath);
		// File.delete returns false instead of throwing when the file is absent.
		file.delete();
	}
	
	
	/**
	 *Show a dialog that to indicate the check update is starting
	 */
	public static void showCheckingUpdateDialog(final Context context, Handler handler){
		// Posting runs the dialog code on the handler's thread, because the update check itself
		// runs on a background thread.
		handler.post(new Runnable(){
			public void run(){
				pgDialog = new ProgressDialog(context);
				pgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pgDialog.setMessage(context.getString(R.string.DIALOG_CHECKING_FOR_UPDATES));
				pgDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
						dialog.dismiss();
						dlManager.setStoppedByUserTrue();
					}
				});
				pgDialog.show();
			}
		});
	}
	
	/**
	 * Message box to ask the user to download the latest release only if the version is not the most updated one. 
	 */
	public static void showUpdateAvailableDialog(final Context context, Handler handler){
		handler.post(new Runnable(){
			public void run(){
				// One listener serves both buttons and tells them apart by the which argument.
				UpdateAvailableClickListener listener = new UpdateAvailableClickListener(context);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.DIALOG_UPDATE);
				builder.setMessage(R.string.DIALOG_CHECK_UPDATES_AVAILABLE_MSG);
				builder.setPositiveButton(R.string.DIALOG_PROCEED,listener);
		        builder.setNegativeButton(R.string.DIALOG_NO_THANKS,listener);
		        builder.show();	
			}
		});
	}
	
	/**
	 * Click listener of the update available dialog.
	 */
	private static class UpdateAvailableClickListener implements DialogInterface.OnClickListener {

	    Context context;
	    
	    public UpdateAvailableClickListener(Context context){
	    	this.context = context;
	    }

		public void onClick(DialogInterface dialog, int which) {
	          switch(which){
	          case DialogInterface.BUTTON_POSITIVE: {
	        	  // Opens this package's store details page in whichever app handles the link.
	        	  context.startActivity(new Intent(Intent.ACTION_VIEW,
		          Uri.parse(MarketManager.getHTTPLink(context))));
	          }
	          break;
	          case DialogInterface.BUTTON_NEGATIVE:
	        	  dialog.dismiss();
	          break;
	          }
	        }
	}
	
	/**
	 * Show dialog that the version is most updated.
	 */
	public static void showNoUpdateFoundDialog(final Context context, Handler handler){
		handler.post(new Runnable(){
			public void run(){
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.DIALOG_UPDATE);
				builder.setMessage(R.string.DIALOG_NO_UPDATE_MSG);
				builder.setNegativeButton(R.string.MESSAGE_OK,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
	}
	
	

	/**
	 * Because this dismiss goes through the same handler as showCheckingUpdateDialog, it runs
	 * after the posted show.
	 */
	private static void dismissCheckingUpdateDialog(Handler handler){
		handler.post(new Runnable(){
			public void run(){
				pgDialog.dismiss();
			}
		});
	}
	
	public static void startCheckAppUpdateThread(final Context context, 
			final Handler handler,
			final DownloadListener dlListener,
			final int currentVersionCode){
		new Thread(
				new Runnable(){
					public void run(){
						try{
							// Prepares a looper for this new thread; all dialog work is still
							// posted to the handler.
							Looper.prepare();
							showCheckingUpdateDialog(context, handler);
							int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
							boolean isMostUpdated = checkAppUpdates(context, dlListener, versionCode);
							dismissCheckingUpdateDialog(handler);
							
							
							if (!isMostUpdated){
								showUpdateAvailableDialog(context, handler);
							}
							else{
								showNoUpdateFoundDialog(context, handler);
							}
							// The last update time is stored only when the comparison completes,
							// never on any of the caught failures.
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
							EBookReaderPreferences.setLastUpdateTime(settings);
						} catch (PackageManager.NameNotFoundException e) {
							if (debugging){Log.e(TAG, e.toString());}
						} catch (MalformedURLException e) {
							if (debugging){Log.e(TAG, e.toString());}
							dismissCheckingUpdateDialog(handler);
							// A malformed address and a bad number are both reported as a
							// connection error, while other IO failures are reported as the file
							// missing on the server.
							dlListener.setFailMessage(DownloadListener.ERROR_INTERNET_CONNECTION, null);
							dlListener.downloadFailed();
						} catch (IOException e) {
							if (debugging){Log.e(TAG, e.toString());}
							dismissCheckingUpdateDialog(handler);
							dlListener.setFailMessage(DownloadListener.ERROR_FILE_NOT_EXISTS_IN_SERVER, null);
							dlListener.downloadFailed();
						} catch (NumberFormatException e) {
							if (debugging){Log.e(TAG, e.toString());}
							dismissCheckingUpdateDialog(handler);
							dlListener.setFailMessage(DownloadListener.ERROR_INTERNET_CONNECTION, null);
							dlListener.downloadFailed();
						}
					}
				}
		).start();
	}
	
}
