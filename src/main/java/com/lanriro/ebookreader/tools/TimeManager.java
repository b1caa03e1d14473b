/*
 * Returns the current local time as "HH:mm dd-MM-yyyy" and logs it first. The Calendar is read
 * once, so the logged and returned strings match.
 */
package com.lanriro.ebookreader.tools;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeManager {
	private static String TAG = "TimeManager";

	public static String getCurrentDate() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd-MM-yyyy");

		Log.v(TAG, "Current time: " + sdf.format(cal.getTime()));

		return sdf.format(cal.getTime());
	}
}
