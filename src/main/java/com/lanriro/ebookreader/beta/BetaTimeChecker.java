/*
 * Decides whether the current time is still before an expiry date kept in static fields, and once
 * it is not, shows a dialog that closes the calling activity. checkBeta is the entry point: it
 * calls isInBetaTime and formats the date as year-month-day with two-digit month and day. The
 * dialog's OK button then finishes the parent through the nested listener.
 */
package com.lanriro.ebookreader.beta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanriro.ebookreader.R;

import java.util.Calendar;
import java.util.ResourceBundle;

public class BetaTimeChecker {
	public ResourceBundle resources;
	
	//Beta expiry date
	private static int day =6;
	private static int month =1;
	private static int year =2009;


	/**
	 *Check if it is still in beta time.
	 */
	public static boolean isInBetaTime(){
		boolean isInBetaTime = false;
		// Starts from the current time, so only day, month and year are replaced and the hour,
		// minute and second stay as they are now.
		Calendar betacal =Calendar.getInstance();
		betacal.set(Calendar.DAY_OF_MONTH, day);
		// Calendar months count from zero, so the one-based month field is lowered by one.
		betacal.set(Calendar.MONTH, month-1);
        betacal.set(Calendar.YEAR, year);

        // Any moment strictly before the expiry counts as beta; equal or later counts as expired.
        if (System.currentTimeMillis()<betacal.getTime().getTime()){
    		isInBetaTime = true;	
        }

		return isInBetaTime;
	}
	
	/**
	 *Shows an expiry dialog when the beta time is over.
	 * @param parent the parent activity
	 */
	public static void checkBeta(Activity parent){
		// The array must hold at least two entries: index 0 goes before the date and index 1 after
		// it.
		String[] ExpiryMsg = parent.getResources().getStringArray(R.array.BETA_EXPIRED);
 			if (!isInBetaTime()){
 				String s_month = Integer.toString(month);
 				String s_day = Integer.toString(day);
		        // Pads to two digits; for example, a month of 7 becomes 07.
		        if (month < 10){
		         s_month="0".concat(s_month);
				} 
		        if (day  < 10){
			        s_day="0".concat(s_day);
		        }
 				AlertDialog.Builder builder = new AlertDialog.Builder(parent);
			    builder.setTitle(parent.getString(R.string.BETA_EXPIRED_TITLE))
			    .setMessage(ExpiryMsg[0]+year+"-"+s_month+"-"+s_day+".\n"+ExpiryMsg[1])
			    .setNeutralButton("OK", new betaTimeCheckerDialogListener(parent))
			    .show();
			}
	}
	
	public static class betaTimeCheckerDialogListener implements DialogInterface.OnClickListener {

	    public betaTimeCheckerDialogListener(Activity parent){
	    	this.parent = parent;
	    }

		public void onClick(DialogInterface dialog, int which) {

	          switch(which){
	          case DialogInterface.BUTTON_NEUTRAL: 
	          // Finishing the parent closes the screen the dialog was shown over.
	          parent.finish();
	          break;
	          }
	        }
		Activity parent;
	}

}
