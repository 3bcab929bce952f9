/*
 * Stand-in for Google Mobile Ads (an ad service that can't be had here): AdListener, AdRequest,
 * AdSize, InterstitialAd and the doubleclick banner show a plain placeholder in place of an ad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	/**
	 * The only callback here; the library has more.
	 */
	public void onAdClosed() {
	}
}
