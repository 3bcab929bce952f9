/*
 * Calls AppActivity's share helpers for Twitter, LINE and Facebook, after making each app known to
 * Robolectric's package manager or leaving it out, and checks the intents they start. Each share
 * has a plain form started with startActivity and a Callback form started for result with request
 * code 10. The Callback form reports callbackShare once the share returns. Without the app, every
 * form only shows the NOT_INSTALLED toast.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Shares to Twitter, LINE and Facebook, with the apps installed or not. */
@RunWith(RobolectricTestRunner.class)
public class SharesTest {

	private static final String NOT_INSTALLED = "\u30a2\u30d7\u30ea\u304c\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002";
	private Activity activity;
	private ShadowActivity shadow;

	@Before
	public void launch() {
		ShadowAppActivity.callbacks.clear();
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		shadow = shadowOf(activity);
	}

	/**
	 * An installed package is enough for the LINE and Facebook shares, whereas Twitter needs a
	 * registered activity with a matching intent filter.
	 */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/** The Callback form's share, started for result 10, reports back when it returns. */
	private Intent reportsBack() throws Exception {
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(10, started.requestCode);
		// Any result code ends the share; a cancelled one must still report callbackShare.
		shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals("callbackShare", ShadowAppActivity.nextCallback(1));
		return started.intent;
	}

	@Test
	public void tweetGoesToTheTwitterActivityWithTheImage() throws Exception {
		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("image/jpeg");
		filter.addDataType("text/plain");
		// The composer gets an ACTION_SEND filter for both image/jpeg and text/plain, so the share
		// finds it with or without an image.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(twitter);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(twitter, filter);

		AppActivity.openTweetDialog("hello", "assets/share.jpg");
		Intent tweet = shadow.getNextStartedActivity();
		assertEquals(twitter, tweet.getComponent());
		assertEquals("image/jpeg", tweet.getType());
		assertEquals("hello", tweet.getStringExtra(Intent.EXTRA_TEXT));
		Uri image = tweet.getParcelableExtra(Intent.EXTRA_STREAM);
		// The path "assets/share.jpg" names the asset share.jpg. The share sends a Uri to a file
		// whose bytes equal that asset's.
		assertEquals("share.jpg", image.getLastPathSegment());
		try (InputStream asset = activity.getAssets().open("share.jpg")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(Paths.get(image.getPath())));
		}

		AppActivity.openTweetDialogCallback("hello", null);
		// Without an image the tweet goes out as text/plain.
		assertEquals("text/plain", reportsBack().getType());
	}

	@Test
	public void lineAndFacebookGetTheMessage() throws Exception {
		install("jp.naver.line.android");
		install("com.facebook.katana");
		AppActivity.openLineDialog("100% #1?");
		// The message is percent-encoded into the path: "%" becomes %25, the space %20, "#" %23
		// and "?" %3F.
		assertEquals("line://msg/text/100%25%20%231%3F", shadow.getNextStartedActivity().getDataString());
		AppActivity.openLineDialogCallback("100% #1?");
		assertEquals("line://msg/text/100%25%20%231%3F", reportsBack().getDataString());

		AppActivity.openFacebookDialog("https://example.com/");
		Intent share = shadow.getNextStartedActivity();
		assertEquals("com.facebook.katana", share.getComponent().getPackageName());
		assertEquals("https://example.com/", share.getStringExtra(Intent.EXTRA_TEXT));
		AppActivity.openFacebookDialogCallback("https://example.com/");
		// The Facebook share is an ACTION_SEND to the com.facebook.katana package with the URL as
		// its text.
		assertEquals(Intent.ACTION_SEND, reportsBack().getAction());
	}

	@Test
	public void withoutTheAppEachShareOnlyToasts() throws Exception {
		AppActivity.openTweetDialog("hello", null);
		AppActivity.openLineDialogCallback("hi");
		AppActivity.openFacebookDialog("https://example.com/");
		// Three toasts, one per share, and neither form started any activity.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(NOT_INSTALLED, ShadowToast.getTextOfLatestToast());
		assertNull(shadow.getNextStartedActivity());
		assertNull(shadow.getNextStartedActivityForResult());
	}
}
