/*
 * Stand-in for the ad service's SDK (not rebuilt here): a plain banner-sized view that fetches nothing.
 * loadAd shows the word "Ad" and marks the banner as loading until stopLoading.
 */
package com.google.ads;

import android.app.Activity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
	private boolean loading;

	/**
	 * The ad unit id is ignored here, while the SDK's view loads ads for it.
	 */
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		setHeight((int) (size.height * activity.getResources().getDisplayMetrics().density));
	}

	/** Nothing is fetched, so the listener is never called. */
	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
		loading = true;
		setText("Ad");
	}

	public void stopLoading() {
		loading = false;
	}

	public boolean isLoading() {
		return loading;
	}
}
