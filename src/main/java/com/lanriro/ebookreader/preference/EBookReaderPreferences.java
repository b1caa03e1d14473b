/*
 * Keys, constants and typed accessors for the app's shared preferences. List preferences store
 * strings, so the entry arrays hold string forms of the int constants, and getFontSize and
 * getUpdateFrequency parse the stored strings back to int. The preference screen pairs these entry
 * arrays by index with label arrays. Each setter writes through an editor and calls commit, which
 * writes before returning.
 */
package com.lanriro.ebookreader.preference;

import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.Locale;

public class EBookReaderPreferences {
	
	private final static String TAG = "EBookReaderPreferences";
	
	/**
	 * These are the keys under which each value is stored; the preference screen finds its items
	 * by the same strings.
	 */
	public final static String LstPrefLocale = "LstPrefLocale";
	public final static String LstPrefSkinColor = "LstPrefSkinColor";
	public final static String LstPrefFontSizeInt = "LstPrefFontSizeInt";
	public final static String LstPrefUpdateFrequency = "LstPrefUpdateFrequency";
	public final static String PrefUpdateNow = "PrefUpdateNow";
	public final static String PrefBrightness = "PrefBrightness";
	public final static String PrefFirstSubscription = "PrefFirstSubscription";
	
		// lastUpdateTime: use to store the last update time
	public static final String lastUpdateTime = "lastUpdateTime";
	
	// colors
	public static final int COLOR_BG = Color.rgb(0, 0, 0);
	public static final int COLOR_TEXT = Color.rgb(189, 190, 189);
	
	// Skin type
	public static final int BG_COLOR_BLACK = 1;
	public static final int BG_COLOR_RED = 2;
	public static final int BG_COLOR_GREEN = 3;
	public static final int BG_COLOR_BLUE = 4;
	
	// Update frequency: week, month, off
	public static final CharSequence[] UPDATE_FREQUENCY_ENTRIES = 
		{String.valueOf(EBookReaderPreferences.UPDATE_FREQUENCY_MONTHLY),
		String.valueOf(EBookReaderPreferences.UPDATE_FREQUENCY_WEEKLY),
		String.valueOf(EBookReaderPreferences.UPDATE_FREQUENCY_OFF)};
	
	public static final int UPDATE_FREQUENCY_WEEKLY = 1;
	public static final int UPDATE_FREQUENCY_MONTHLY = 2;
	public static final int UPDATE_FREQUENCY_OFF = 3;
	
	// Font size
	public static final int FONT_SIZE_SMALL = 18;
	public static final int FONT_SIZE_MEDIUM = 20;
	public static final int FONT_SIZE_LARGE = 22;
	public static final CharSequence[] FONT_SIZE_ENTRIES = 
		{String.valueOf(FONT_SIZE_SMALL),
		String.valueOf(FONT_SIZE_MEDIUM),
		String.valueOf(FONT_SIZE_LARGE)};
	
	// locale
	public static final String LOCALE_US = "en-US";
	public static final String LOCALE_DE = "de_DE";
	public static final String LOCALE_ZH_TW = "zh_TW";
	public static final String LOCALE_ZH_CN = "zh_CN";
	public static final CharSequence[] LOCALE_ENTRIES = 
		{LOCALE_US,
		LOCALE_DE,
		LOCALE_ZH_TW,
		LOCALE_ZH_CN};
	
	// default values
	private static String defaultValue_LstPrefLocale = "en_US";
	private static String defaultValue_LstPrefSkinColor = String.valueOf(BG_COLOR_BLACK);
	private static int defaultValue_LstPrefFontSize = FONT_SIZE_MEDIUM;
	private static int defaultValue_LstPrefUpdateFrequency = UPDATE_FREQUENCY_MONTHLY;
	
	public static int getFontSize(SharedPreferences settings){
	
		// A stored value that is not an integer string makes parseInt throw NumberFormatException.
		return Integer.parseInt(settings.getString(
				LstPrefFontSizeInt, String.valueOf(defaultValue_LstPrefFontSize)));
	}
	
	public static boolean getFirstSubscription(SharedPreferences settings){
		
		return settings.getBoolean(
				PrefFirstSubscription, false);
	}
	public static void setFirstSubscriptionTrue(SharedPreferences settings){
		
		final SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PrefFirstSubscription, true);
		editor.commit();
	}
	
	public static Locale getAppLocale(SharedPreferences settings){
		
		String appLanguage = "";
		String appCountry = "";
		final String tempLocale = settings.getString(LstPrefLocale, defaultValue_LstPrefLocale);
		// The stored value needs at least five characters; for example "zh_CN" gives language "zh"
		// and country "CN".
		appLanguage = tempLocale.substring(0, 2);
		appCountry = tempLocale.substring(3, 5);
		
		return new Locale(appLanguage, appCountry);
	}
	public static int getBrightness(SharedPreferences settings){
		
		// TODO: to dynamic the value
		return settings.getInt(PrefBrightness, 50);
	}
	public static void setBrightness(SharedPreferences settings, int brightness){
		
		// TODO: to dynamic the value
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PrefBrightness, brightness);
		editor.commit();
	}
	public static int getUpdateFrequency(SharedPreferences settings){
		
		return Integer.parseInt(settings.getString(
				LstPrefUpdateFrequency, String.valueOf(defaultValue_LstPrefUpdateFrequency)));
	}
	public static long getLastUpdateTime(SharedPreferences settings){
		
		// Returns 0, the epoch, when no update time has been stored.
		return settings.getLong(lastUpdateTime, 0);
	}
	public static void setLastUpdateTime(SharedPreferences settings){
		
		final SharedPreferences.Editor editor = settings.edit();
		// Stores the current wall-clock time in milliseconds.
		editor.putLong(lastUpdateTime, System.currentTimeMillis());
		editor.commit();
	}
}
