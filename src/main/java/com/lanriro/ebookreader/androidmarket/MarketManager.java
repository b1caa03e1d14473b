/*
 * Builds store links as plain strings for opening or sharing the app. The HTTP and invocation
 * helpers all return the same details address: a fixed prefix followed by a package name, taken
 * either from the context or from the argument. getEBookLink returns a fixed search query instead.
 */
package com.lanriro.ebookreader.androidmarket;

import android.app.Activity;
import android.content.Context;

/**
 *<b>MarketManager</b><br>
 *<p align="justify">
 *Provides the market links used to publish and update the application.</p>
 **/
public class MarketManager{


	private static final String MOBIHAND_ID = "YOUR_MOBIHAND_ID";
    private static final String VERIZON_KEYWORD = "androidebookreader";

	public static String getEBookLink(Activity parent){
		return "market://search?q=examplepub ebook";
	}
	public static String getHTTPLink(Context context){
			String packageName = context.getPackageName();
			String URL = "http://market.android.com/details?id=";
			// The package name is appended directly after id=; for example,
			// com.lanriro.ebookreader gives a link ending in id=com.lanriro.ebookreader.
			return URL + packageName;
		}
	
    public static String getHTTPLink(Context context, String packageName, String mobiHand_ID, String verizonKeyword) {
            String URL = "http://market.android.com/details?id=";
            // Uses the packageName argument rather than the context's own package.
            return URL + packageName;
        }

    public static String getAppInvocationLink(Context context) {
            String packageName = context.getPackageName();
            String URL = "http://market.android.com/details?id=";
            return URL + packageName;
    }

    public static String getAppInvocationLink(Context context, String packageName, String mobiHand_ID, String verizonKeyword) {
            String URL = "http://market.android.com/details?id=";
            return URL + packageName;
    }
    
	
	public static String getAppMarketName(){
		return "Android Market";
	}
	
	public static CharSequence getRecommendEnd(){
		// The separator is returned as a CharSequence so callers can append it to recommendation
		// text.
		return ":";
	}

}
