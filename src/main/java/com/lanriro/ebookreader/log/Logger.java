/*
 * Holds one process-wide flag, true by default, that getEnabled reports.
 */
package com.lanriro.ebookreader.log;

public class Logger {
	private static boolean isEnabled = true;
	
	public static boolean getEnabled() {
		return isEnabled;
	}
}
