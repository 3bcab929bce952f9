/*
 * Launches AppActivity under Robolectric before each test and calls its static helpers, checking
 * what they leave on the device. That covers the banner view added to the content view,
 * interstitial dialogs, analytics log lines, started view intents and package manager answers. It
 * also covers network state, alerts and toasts.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import jp.gr.java.conf.sod.R;

/** Ads, analytics and the device helpers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

	private AppActivity activity;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	@Test
	public void bannerIsLoadedAtTheBottomAndShownOrHidden() {
		AppActivity.initAdmobBanner();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The banner is taken as the content view's last child, so initAdmobBanner must add it
		// after every other view there.
		PublisherAdView banner = (PublisherAdView) content.getChildAt(content.getChildCount() - 1);
		assertEquals(activity.getString(R.string.adx_banner), banner.getAdUnitId());
		// BOTTOM | CENTER gravity places the banner centred along the bottom edge.
		assertEquals(Gravity.BOTTOM | Gravity.CENTER, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
		assertEquals("Ad", banner.getText().toString());
		AppActivity.hideAdmobBanner();
		assertEquals(View.INVISIBLE, banner.getVisibility());
		AppActivity.showAdmobBanner();
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void interstitialShowsOnlyWhenLoadedAndReloadsAfterClosing() {
		AppActivity.showAdmobInterstitial();
		// The first call finds no ad ready and only starts a load, so no dialog exists. The second
		// call shows the loaded ad as a dialog whose title is the admob_inter string.
		assertNull("nothing loaded yet: only a load starts", ShadowDialog.getLatestDialog());
		AppActivity.showAdmobInterstitial();
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		assertEquals(activity.getString(R.string.admob_inter), shadowOf(ad).getTitle());

		ad.dismiss();
		// Idling the main looper runs what the dismissal posted, after which the third call shows
		// a dialog other than the first.
		shadowOf(Looper.getMainLooper()).idle();
		AppActivity.showAdmobInterstitial();
		assertNotSame(ad, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void eventsAndScreensAreSent() {
		AppActivity.sendEvent("stage_clear");
		// Events are checked by the log lines under tag FA, and screens by the GAv4 hit, which
		// carries the screen name.
		assertTrue(ShadowLog.getLogsForTag("FA").get(0).msg.startsWith("event stage_clear "));
		AppActivity.sendScreen("Title");
		String hit = ShadowLog.getLogsForTag("GAv4").get(0).msg;
		assertTrue(hit, hit.contains("{&t=screenview} screen=Title"));
	}

	@Test
	public void reviewAndPagesOpenAsViewIntents() {
		AppActivity.showReview("jp.gr.java.conf.sod");
		// The review opens the market details URI built from the package name, and openUrl passes
		// its URL through unchanged.
		assertEquals("market://details?id=jp.gr.java.conf.sod", shadowOf(activity).getNextStartedActivity().getDataString());
		AppActivity.openUrl("https://example.com/");
		assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void versionAndInstalledPackagesComeFromThePackageManager() {
		// The version name and the installed check come from Robolectric's package manager, which
		// knows the app's own package but not jp.naver.line.android unless a test installs it.
		assertEquals("1.0", AppActivity.getVersionName());
		assertTrue(AppActivity.isInstalled("jp.gr.java.conf.sod"));
		assertFalse(AppActivity.isInstalled("jp.naver.line.android"));
	}

	private void setNetwork(int type, NetworkInfo.State state) {
		ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
		// Each call sets one network type as available with the given state; the other type keeps
		// whatever it was last set to.
		shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true, state));
	}

	@Test
	public void networkIsConnectedWithMobileOrWifi() {
		// Connected when either mobile or Wi-Fi is connected: Wi-Fi alone gives true, neither
		// gives false, and mobile alone gives true again.
		setNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		assertTrue(AppActivity.isNetworkConnected());
		setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		assertFalse(AppActivity.isNetworkConnected());
		setNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		assertTrue(AppActivity.isNetworkConnected());
	}

	@Test
	public void alertAndToastShowTheMessage() {
		AppActivity.showAlertView("msg");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("msg", shadowOf(alert).getMessage());
		// The alert has one positive button labelled OK, and the toast uses the long duration.
		assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		AppActivity.showToast("toast");
		assertEquals("toast", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}
}
