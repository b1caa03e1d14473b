/*
 * Static helpers create, place, load and stop a banner ad view from the Google Ads SDK, and the
 * class also acts as that view's ad listener. The usual order is create with an activity, then
 * attachAdView into a layout, then loadAd. forceGC installs a new listener that does nothing
 * except request garbage collection each time an ad arrives.
 */
package com.lanriro.ebookreader.admob;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * AdmobManager Class
 */

public class AdmobManager implements AdListener {
	
	/**My Admob ID*/
	public static String MY_AD_UNIT_ID ="YOUR_AD_UNIT_ID";
	/**Admob Refresh Rate*/
	public static int refreshRate = 15;	
	
	public static AdView create(Activity parent){
        return new AdView(parent, AdSize.BANNER, MY_AD_UNIT_ID);
	}
	
	
	public static void attachAdView(Context context, ViewGroup layout, AdView adView){
		RelativeLayout rlLayout = new RelativeLayout(context);
        
        // The wrapper fills the available width and wraps the banner's height, and the
        // ALIGN_PARENT_BOTTOM rule pins the ad to the wrapper's bottom edge.
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        
        
        rlLayout.addView(adView, rlParams);
        // The wrapper is added as the last child of the given layout.
        layout.addView(rlLayout);
	}
	
	public static void loadAd(AdView adView){
		adView.loadAd(new AdRequest());
	}
	
	public static void stopLoadAd(AdView adView){
		adView.stopLoading();
	}
	
	/**Force GC to collect ads*/
	public static AdView forceGC(AdView adView){
		adView.setAdListener(new AdmobManager());
		return adView;
	}

	public void onDismissScreen(Ad adView) {

	}

	public void onFailedToReceiveAd(Ad adView, AdRequest.ErrorCode errorCode) {

	}

	public void onLeaveApplication(Ad adView) {

		
	}

	public void onPresentScreen(Ad adView) {

		
	}

	public void onReceiveAd(Ad adView) {
		// System.gc only asks the runtime to collect and may have no effect.
		System.gc();
	}
}
