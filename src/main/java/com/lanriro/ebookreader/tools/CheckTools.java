/*
 * Static helpers used around opening a book. They test whether external storage is mounted, verify
 * a book's license through LicenseManager and report failures to a caller's Handler, and pause the
 * calling thread.
 */
package com.lanriro.ebookreader.tools;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanriro.ebookreader.R;
import com.lanriro.ebookreader.log.Logger;

public class CheckTools {
	final static String TAG = "CheckTools";
	public static boolean checkSDcardExists() {
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			if (Logger.getEnabled()) Log.v(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!SDCard is not exists!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			return false;
		}
    }
	/**
	 * Returns true only on PASS. A FAILED check sends empty message 3 to logHandler. File, read
	 * and digest errors instead send a message with what -1 whose data holds a loading title and a
	 * content string, so the handler must deal with both codes.
	 */
	public static boolean checkLicense(Activity parent, String s_book_name, Handler logHandler) {
		LicenseManager licenseManager = new LicenseManager(parent);
		// For book "abc" this resolves to /sdcard/eBooksStore/abc/abc.license.
		String licensePath = "/sdcard/eBooksStore/" + s_book_name + "/" + s_book_name + ".license";
		Bundle bundle = new Bundle();
		bundle.putString("title", parent.getString(R.string.DIALOG_LOADING));
		switch (licenseManager.check(licensePath, s_book_name)) {
		case LicenseManager.PASS:
			return true;
		case LicenseManager.FAILED:
			logHandler.sendEmptyMessage(3);
			return false;
		case LicenseManager.FILE_NOT_FOUND:
			bundle.putString("content", parent.getString(R.string.DIALOG_LICENSE_CANNOT_READ));
			break;
		case LicenseManager.IO_EXCEPTION:
			bundle.putString("content", parent.getString(R.string.DIALOG_LICENSE_ALGORITHM));
			break;
		case LicenseManager.ALGORITHM_NOT_SUPPORTED:
			bundle.putString("content", parent.getString(R.string.GET_EBOOK));
			break;
		}
		Message msg = Message.obtain(logHandler, -1);
		msg.setData(bundle);
		msg.sendToTarget();
		return false;
	}
	/**
	 * Blocks the calling thread; an interrupt cuts the wait short and is only logged.
	 */
	public static void pauseForRefreshScreen(int millisecond) {
		try {
			Thread.sleep(millisecond);
		} catch (InterruptedException e) {
			if (Logger.getEnabled()) Log.e(TAG, "Exception: " + e.toString());
			return;
		}
	}
	public static void checkLanguagesUpdates() {
		return;
	}
}
