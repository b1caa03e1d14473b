/*
 * Three integer codes for update frequency, numbered 0 to 2: weekly, monthly and off.
 */
package com.lanriro.ebookreader.preference;

public class EBookReaderPreferenceConfig {
	
	// Update frequency: week, month, off
	public static final int UPDATE_FREQUENCY_WEEKLY = 0;
	public static final int UPDATE_FREQUENCY_MONTHLY = 1;
	public static final int UPDATE_FREQUENCY_OFF = 2;
}
