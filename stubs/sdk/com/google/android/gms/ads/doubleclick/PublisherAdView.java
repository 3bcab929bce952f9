/*
 * Stand-in for Google Mobile Ads' PublisherAdView (see com.google.android.gms.ads.AdListener): a
 * banner-sized view that shows the word "Ad" on grey once loadAd has run.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends TextView {

	private String adUnitId;

	public PublisherAdView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
	}

	public void setAdSizes(AdSize... adSizes) {
		float density = getResources().getDisplayMetrics().density;
		// Only the first size is used here, where the library may serve any listed size.
		setMinWidth((int) (adSizes[0].getWidth() * density));
		setMinHeight((int) (adSizes[0].getHeight() * density));
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void loadAd(PublisherAdRequest request) {
		setBackgroundColor(Color.LTGRAY);
		setText("Ad");
	}
}
