/*
 * Offers to recommend the app. showDialog asks yes or no, and recommendDialogListener routes the
 * press. On yes, recommend fills placeholder tokens in the subject and body string resources, then
 * starts a plain-text share chooser for a result. The calling activity receives that result under
 * EBookSelectActivity.ACT_RESULT_RECOMMEND.
 */
package com.lanriro.ebookreader.recommend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.lanriro.ebookreader.EBookSelectActivity;
import com.lanriro.ebookreader.R;
import com.lanriro.ebookreader.androidmarket.MarketManager;

import java.io.UnsupportedEncodingException;

public class Recommend {
	public static final String TAG = "Recommend";
	
	/**
	 * These placeholders are swapped out of the resource strings by recommend(). String.replace
	 * swaps every occurrence, so a token may appear more than once in a resource.
	 */
	public static final String TOKEN_APPLICATION_NAME  = "[TOKEN_APPLICATION_NAME]";
	private static final String TOKEN_COLON_FOOTSTOP   = "[TOKEN_COLON_FOOTSTOP]";
	private static final String TOKEN_APPSTORE_NAME    = "[TOKEN_APPSTORE_NAME]";
	private static final String TOKEN_APPLICATION_LINK = "[TOKEN_APPLICATION_LINK]";
	
	private static final String ENCODING_RESOURCE = "UTF-8";
	private static final String ENCODING_EMAIL = "UTF-8";
	
	
	public static void showDialog (Activity parent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		
		builder.setTitle(parent.getString(R.string.RECOMMEND))
			.setMessage(parent.getString(R.string.RECOMMEND_MESSAGE_DO_YOU_WANT_TO_RECOMMEND))
			.setPositiveButton(parent.getString(R.string.MESSAGE_YES), new recommendDialogListener(parent))
			.setNegativeButton(parent.getString(R.string.MESSAGE_NO), new recommendDialogListener(parent))
			.show();
		
	}
	
	
	@SuppressWarnings("unused")
	public static void recommend (Activity parent) {
		// The user-visible app label fills TOKEN_APPLICATION_NAME in both subject and body. For
		// example, a subject resource "Try [TOKEN_APPLICATION_NAME]" with the label "Reader"
		// becomes "Try Reader".
		String appName = 
			parent.getPackageManager().
			getApplicationLabel(parent.getApplicationInfo())
			.toString();
		
		String pkg = parent.getPackageName();
		
		
		String message_subject = 
			parent.getString(R.string.RECOMMEND_MESSAGE_SUBJECT)
			.replace(TOKEN_APPLICATION_NAME, appName);
		
		String message_content = 
			parent.getString(R.string.RECOMMEND_MESSAGE_CONTENT)
			.replace(TOKEN_APPLICATION_NAME, appName);
		
			// The link, store name and closing text all come from MarketManager, so the body
			// follows whatever market it reports. A token absent from the resource leaves the text
			// unchanged.
			message_content = message_content.replace(TOKEN_APPLICATION_LINK, MarketManager.getHTTPLink(parent));
			message_content = message_content.replace(TOKEN_APPSTORE_NAME, MarketManager.getAppMarketName());
			message_content = message_content.replace(TOKEN_COLON_FOOTSTOP, MarketManager.getRecommendEnd());
			
	

		try {
			// Re-encode the text for the e-mail client in the resources' own encoding, so that
			// non-ASCII names and messages stay readable
			message_subject = 
				new String(message_subject.getBytes(ENCODING_RESOURCE), ENCODING_EMAIL);
			message_content = 
				new String(message_content.getBytes(ENCODING_RESOURCE),  ENCODING_EMAIL);
		} catch (UnsupportedEncodingException e) {
			// If the charset is refused, only a toast reports it. The strings keep their
			// substituted form and the share still goes ahead.
			Toast.makeText(parent, "Exception 1: " + e.toString(), Toast.LENGTH_SHORT).show();
		}
		

		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, message_subject);
			sendIntent.putExtra(Intent.EXTRA_TEXT, message_content);
			sendIntent.setType("text/plain");
			// The activity's result callback receives this request code for the chooser.
			parent.startActivityForResult(
					Intent.createChooser(sendIntent, 
					parent.getString(R.string.RECOMMEND)),
					EBookSelectActivity.ACT_RESULT_RECOMMEND);
		}catch (Exception e) {
			// Any exception from building or starting the chooser ends in a toast instead of
			// propagating to the caller.
			Toast.makeText(parent, "Exception 2: " + e.toString(), Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * One instance is made per button, and each tells Yes from No by the which code.
	 */
	public static class recommendDialogListener implements DialogInterface.OnClickListener {
		Activity parent;
		public recommendDialogListener (Activity parent) {
			this.parent = parent;
		}
		
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					recommend(parent); 
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// No only records RESULT_CANCELED, which the activity returns whenever it
					// finishes; the dialog itself closes as usual.
					parent.setResult(Activity.RESULT_CANCELED);
					break;	
			}
		}
	}
}
