/*
 * Stand-in for Google Mobile Ads' InterstitialAd (see AdListener): loadAd makes a placeholder ad
 * ready, show puts it up as a dialog, and dismissing the dialog closes the ad.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class InterstitialAd {

	private final Context context;
	private String adUnitId;
	private AdListener adListener = null;
	private boolean loaded = false;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		// Ready at once, with no network load and no onAdLoaded call.
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setTitle(adUnitId);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (adListener != null) {
					adListener.onAdClosed();
				}
			}
		});
		dialog.show();
	}
}
