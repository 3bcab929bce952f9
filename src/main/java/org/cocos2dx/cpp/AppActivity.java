/*
 * Serves as the one Android activity of a cocos2d-x game and as the Java side of its native calls.
 * Static methods called from C++ run banner and interstitial ads, analytics hits, share intents,
 * alarm-based local notifications, Facebook login and cloud save, mostly by posting work to the UI
 * thread through getContext(). onCreate stores the instance in the static field me and sets up
 * Firebase, the reward-video bridge, the Facebook SDK, its CallbackManager and the Cognito sync
 * client, so every static entry point needs onCreate to have run first. The cloud methods require
 * a Facebook access token, register it with Cognito as a login, synchronize the "saveData" dataset
 * and report back through native callbacks, with mode 0 for success and 1 for failure. Share flows
 * started for a result use request code 10, which onActivityResult turns into callbackShare.
 */
package org.cocos2dx.cpp;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.DefaultSyncCallback;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.gr.java.conf.sod.R;
import jp.tjkapp.adfurikun.moviereward.cocos2dx.AdfurikunRewardActivityBridge;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity {

	/**
	 * Created only by initAdmobBanner; showAdmobBanner and hideAdmobBanner dereference it without
	 * a null check, so the banner must be initialized first.
	 */
	private static PublisherAdView adView = null;
	/**
	 * Null until initAdmobInterstitial runs on the UI thread; showAdmobInterstitial covers the
	 * null case by initializing instead of showing.
	 */
	private static InterstitialAd interstitial = null;

	/**
	 * Keys for the tracker map in getTracker; sendScreen, the only caller shown, uses APP_TRACKER.
	 */
	public enum TrackerName{
		APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
	}

	/* Callbacks implemented on the C++ side */
	private static native void callbackShare();

	/**
	 * Native receiver for cloudSave: mode 0 passes the savetime read back after sync, mode 1
	 * passes an empty string.
	 */
	private static native void callbackCloudSave(final int mode, final String savetime);

	/**
	 * Set in onCreate; the static cloud and Facebook entry points reach their instance methods
	 * through it, so they fail before onCreate has run.
	 */
	private static AppActivity me;
	public static FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Created in onCreate; onActivityResult forwards every result to it, which is how the login
	 * callback registered in facebookLogin gets its result.
	 */
	private static CallbackManager callbackManager = null;
	CognitoCachingCredentialsProvider credentialsProvider = null;
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	/**
	 * Builds at most one tracker per key on first request and caches it, with advertising ID
	 * collection on; synchronized so two threads asking for the same key cannot both create one.
	 */
	synchronized Tracker getTracker(TrackerName trackerId){
		if( !mTrackers.containsKey(trackerId) ){
			Tracker t = GoogleAnalytics.getInstance(this).newTracker("YOUR_GA_TRACKING_ID");
			t.enableAdvertisingIdCollection(true);
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}

	// Reward video ad bridge
	private static AdfurikunRewardActivityBridge mAdfurikunRewardBridge;

	/**
	 * Set only by restart(); onDestroy reads it to launch a fresh AppActivity as this one is torn
	 * down.
	 */
	private boolean	restartFlg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// The bridge is driven by every lifecycle override below: it is called after super in
		// onStart and onResume, and before super in onPause, onStop and onDestroy.
		mAdfurikunRewardBridge = new AdfurikunRewardActivityBridge(this);

		FacebookSdk.sdkInitialize(me);

		callbackManager = CallbackManager.Factory.create();

		// Must precede any cloud method, since they all reach the client through
		// CognitoSyncClientManager.getInstance().
		CognitoSyncClientManager.init(me);

	}

	@Override
	protected void onStart() {
		super.onStart();
		mAdfurikunRewardBridge.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdfurikunRewardBridge.onResume();
	}

	@Override
	protected void onPause() {
		mAdfurikunRewardBridge.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		mAdfurikunRewardBridge.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mAdfurikunRewardBridge.onDestroy();
		// When restart() set the flag, the new activity is started before super.onDestroy, so the
		// app comes back without user action.
		if (restartFlg) {
			startActivity(new Intent(this, AppActivity.class));
		}
		super.onDestroy();
	}

	public static void initAdmobBanner(){
		((AppActivity)getContext()).runOnUiThread(new Runnable() {
			@Override public void run() {

				// Each call creates a new banner and adds it on top of the content view, anchored
				// bottom centre; calling this twice stacks two banners and keeps only the second
				// in adView.
				adView = new PublisherAdView(getContext());
				adView.setAdSizes(AdSize.BANNER);
				adView.setAdUnitId(getContext().getString(R.string.adx_banner));
				FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
				adParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
				((AppActivity)getContext()).addContentView(adView,adParams);
				PublisherAdRequest req = new PublisherAdRequest.Builder().build();
				adView.loadAd(req);
			}
		});
	}

	public static void showAdmobBanner() {
		((AppActivity)getContext()).runOnUiThread(new Runnable() {
			@Override public void run() {
				adView.setVisibility(View.VISIBLE);
			}
		});
	}

	public static void hideAdmobBanner() {
		((AppActivity)getContext()).runOnUiThread(new Runnable() {
			@Override public void run() {
				// INVISIBLE hides the banner but keeps its layout space, and showAdmobBanner can
				// make it visible again without reloading.
				adView.setVisibility(View.INVISIBLE);
			}
		});
	}

	public static void initAdmobInterstitial(){
		((AppActivity)getContext()).runOnUiThread(new Runnable() {
			@Override public void run() {
				// Each call replaces any earlier interstitial with a new instance that starts
				// loading at once.
				interstitial = new InterstitialAd(getContext());

				interstitial.setAdUnitId(getContext().getString(R.string.admob_inter));

				interstitial.loadAd(new AdRequest.Builder().build());
				// The listener reloads after every close, so the next showAdmobInterstitial
				// normally finds a loaded ad.
				interstitial.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						interstitial.loadAd(new AdRequest.Builder().build());
					}
				});
			}
		});
	}

	public static void showAdmobInterstitial() {
		((AppActivity)getContext()).runOnUiThread(new Runnable() {
			@Override public void run() {
				if (interstitial != null && interstitial.isLoaded()) {
					interstitial.show();
				}else{
					// When the ad is missing or not yet loaded, this call only starts a new load
					// and shows nothing; the caller has to ask again later.
					initAdmobInterstitial();
				}
			}
		});
	}


	public static void sendEvent(String screen){
		// The event name is the string passed from native code, sent with an empty parameter
		// bundle.
		Bundle bundle = new Bundle();
		mFirebaseAnalytics.logEvent(screen, bundle);
	}

	public static void sendScreen(String str){
		Tracker t = ((AppActivity)getContext()).getTracker(TrackerName.APP_TRACKER);
		t.setScreenName(str);
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Builds an ACTION_SEND intent aimed at an installed activity whose class name contains
	 * "twitter"; it returns null when the asset copy fails or no such activity exists.
	 */
	private static Intent getTwitterIntent(final String tweet, final String filePath){
		String path = null;
		// Removes every "assets/" in the path so AssetManager sees a path relative to its root,
		// e.g. "assets/img/a.jpg" becomes "img/a.jpg".
		if(filePath != null)
			path = filePath.replaceAll("assets/", "");
		AssetManager assetManager = getContext().getAssets();
		Uri uri = null;
		if(filePath != null){
			try {

				// The asset is copied to a public pictures file because the receiving app can only
				// read a file URI, not this app's assets.
				File file = createFileFromInputStream(assetManager.open(path));
				if(file == null){
					return null;
				}
				uri = Uri.fromFile(file);
			} catch (IOException e) {
				Log.i("====Debug",e.getMessage());
				return null;
			}
		}

		final Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_SUBJECT,"");
		it.putExtra(Intent.EXTRA_TEXT, tweet);
		if(filePath != null){
			it.putExtra(Intent.EXTRA_STREAM, uri);
			// The MIME type is always image/jpeg when a file is given, whatever the asset actually
			// holds.
			it.setType("image/jpeg");
		}else{
			it.setType("text/plain");
		}
		PackageManager pm = getContext().getPackageManager();

		// The query uses the same type as the intent, so the candidate list differs between
		// text-only and image shares.
		List<ResolveInfo> list = pm.queryIntentActivities(it,0);
		int len = list.size();
		Log.e("===", "aa "+len);

		// Route the share intent to the first activity whose name contains "twitter"
		boolean isHit = false;
		for(int i=0;i<len;i++){
			ResolveInfo r = list.get(i);
			Log.e("===",r.activityInfo.name);
			// Case-sensitive match on the activity class name; the first hit gets an explicit
			// component and the loop stops.
			if(r.activityInfo.name.contains("twitter")){
				isHit=true;
				ActivityInfo a = r.activityInfo;
				ComponentName name = new ComponentName(a.applicationInfo.packageName, a.name);
				it.setComponent(name);
				break;
			}
		}
		// With no match, a short toast is shown and null is returned, so neither caller starts
		// anything.
		if(isHit==false){
			Log.i("aaa","\u30af\u30e9\u30a4\u30a2\u30f3\u30c8\u30ca\u30b7");
			Toast.makeText(getContext(), "\u30a2\u30d7\u30ea\u304c\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002", Toast.LENGTH_SHORT).show();
			return null;
		}else{
			return it;
		}
	}

	public static  void openTweetDialogCallback(final String tweet,final  String filePath) {
		((AppActivity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Same as openTweetDialog, but started for result with code 10, so
				// onActivityResult calls callbackShare when the user comes back.
				final Intent it = getTwitterIntent(tweet,filePath);
				if(it != null){
					((AppActivity)getContext()).startActivityForResult(it,10);
				}
			}
		});
	}

	public static  void openTweetDialog(final String tweet,final  String filePath) {
		((AppActivity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {

				final Intent it = getTwitterIntent(tweet,filePath);
				if(it != null){
					getContext().startActivity(it);
				}
			}
		});
	}

	public static  void openLineDialog(final String msg) {
		((AppActivity)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				String appId = "jp.naver.line.android";
				try {
					PackageManager pm = getContext().getPackageManager();
					// Used only as an installed check: it throws NameNotFoundException when the
					// package is absent, which jumps to the toast branch.
					pm.getApplicationInfo(appId, PackageManager.GET_META_DATA);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);

					// Uri.encode percent-encodes the message for the URI path, e.g. "a b" becomes
					// "a%20b".
					intent.setData(Uri.parse("line://msg/text/" + Uri.encode(msg)));
					getContext().startActivity(intent);

				} catch (PackageManager.NameNotFoundException e) {

					Toast toast = Toast.makeText(getContext(), "\u30a2\u30d7\u30ea\u304c\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
	}

	public static  void openLineDialogCallback(final String msg) {
		((AppActivity)getContext()).runOnUiThread(new Runnable() {
			public void run() {

				String appId = "jp.naver.line.android";
				try {

					PackageManager pm = getContext().getPackageManager();
					pm.getApplicationInfo(appId, PackageManager.GET_META_DATA);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);

					intent.setData(Uri.parse("line://msg/text/" + Uri.encode(msg)));
					((AppActivity)getContext()).startActivityForResult(intent, 10);

				} catch (PackageManager.NameNotFoundException e) {

					Toast toast = Toast.makeText(getContext(), "\u30a2\u30d7\u30ea\u304c\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
	}

	/**
	 * Returns an intent aimed at a fixed composer component of the installed app, or null after a
	 * toast when getApplicationInfo says the package is missing.
	 */
	private static Intent getFacebookIntent(final String url) {
		Intent intent = null;
		String appId = "com.facebook.katana";
		try {
			PackageManager pm = getContext().getPackageManager();
			pm.getApplicationInfo( appId, PackageManager.GET_META_DATA );
			intent = new Intent();
			intent.setClassName(
					"com.facebook.katana",
					"com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias"
			);
			intent.setAction( Intent.ACTION_SEND );
			intent.setType( "text/plain" );
			intent.putExtra( Intent.EXTRA_TEXT, url );

		} catch ( PackageManager.NameNotFoundException e ) {
			Toast.makeText( getContext(), "\u30a2\u30d7\u30ea\u304c\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002", Toast.LENGTH_SHORT ).show();
		}
		return intent;
	}

	public static void openFacebookDialog( final String url ) {
		( (AppActivity) getContext() ).runOnUiThread( new Runnable() {
			public void run() {
				final Intent intent = getFacebookIntent( url );
				if( intent != null )
					getContext().startActivity( intent );
			}
		} );
	}

	public static void openFacebookDialogCallback( final String url ) {
		( (AppActivity) getContext() ).runOnUiThread( new Runnable() {
			public void run() {
				final Intent intent = getFacebookIntent( url );
				// Started for result with code 10, like the other callback share variants, so
				// callbackShare fires on return.
				if(intent!=null)
					( (AppActivity) getContext() ).startActivityForResult( intent, 10 );
			}
		} );
	}

	/**
	 * Copies the stream into share.jpg in the public pictures directory, overwriting any earlier
	 * copy, and returns that file, or null on any IOException.
	 */
	private static File createFileFromInputStream(final InputStream inputStream) {
		File f;
		try {
			File savePath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );

			if(!savePath.exists()){
				savePath.mkdirs();
			}

			f = new File(savePath, "share.jpg");

			// Both the given input stream and the output stream are closed when this block exits,
			// even when a read or write throws.
			try (inputStream; OutputStream outputStream = new FileOutputStream(f)) {
				byte buffer[] = new byte[1024];
				int length = 0;

				// Copies in 1024-byte chunks until read returns -1 or 0.
				while((length=inputStream.read(buffer)) > 0) {
					outputStream.write(buffer,0,length);
				}
			}

			return f;
		}catch (IOException e) {
		}

		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result goes to the Facebook manager first, so login results arrive even when the
		// code is not 10.
		callbackManager.onActivityResult(requestCode, resultCode, data);

		// Request code 10 marks a returning share flow
		if(requestCode==10){
			callbackShare();
		}
	}

	public static void showLocalNotification(final String text,final int sec,final int tag) {
		// The alarm fires sec seconds from now, e.g. sec = 3600 fires one hour later; RTC_WAKEUP
		// wakes the device if it is asleep.
		PendingIntent sender = getPendingIntent(text,tag);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, sec);

		AlarmManager am = (AlarmManager) (getContext().getSystemService(ALARM_SERVICE));
		// Because the PendingIntent for a tag matches on component, type and request code 0,
		// scheduling the same tag again replaces the earlier alarm instead of adding one.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);

	}

	/**
	 * Rebuilds an intent with the same component and type as getPendingIntent, so the
	 * PendingIntent matches the scheduled one even though the extras are absent; both the alarm
	 * and the PendingIntent are then cancelled.
	 */
	public static void cancelLocalNotification(final int tag) {
		AlarmManager am = (AlarmManager) (getContext().getSystemService(ALARM_SERVICE));
		Intent intent = new Intent(getContext() , LocalNotificationReceiver.class);
		intent.setType(String.valueOf(tag));
		PendingIntent p = PendingIntent.getBroadcast(getContext() , 0, intent, 0);
		am.cancel(p);
		p.cancel();
	}
	private static PendingIntent getPendingIntent(String text,int id) {
		Intent i = new Intent(getContext(), LocalNotificationReceiver.class );
		i.putExtra("notification_id", id);
		i.putExtra("message", text);

		// The type keeps intents with different tags distinct
		i.setType(String.valueOf(id));

		// FLAG_UPDATE_CURRENT puts this text into an existing PendingIntent for the same tag.
		return PendingIntent.getBroadcast( getContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT );
	}

	/*
		Opens the store page for review
	*/
	public static void showReview(String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
		getContext().startActivity(intent);
	}

	/*
		Returns the version name
	*/
	public static String getVersionName() {
		PackageManager pm = getContext().getPackageManager();
		// Stays empty when the package lookup fails.
		String versionName = "";
		try {
			PackageInfo packageInfo = pm.getPackageInfo(getContext().getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		getContext().startActivity(intent);
	}
	/**
	 * The argument is a package name; the result is true only when getPackageInfo finds it.
	 */
	public static boolean isInstalled(String uri) {
		PackageManager pm = getContext().getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}catch (PackageManager.NameNotFoundException e){
			app_installed = false;
		}
		return app_installed;
	}


	/// <summary>
	/// Checks the network state
	/// </summary>
	/// <returns> [true]: connected (or state unknown) [false]: not connected </returns>
	public static boolean isNetworkConnected()
	{
		ConnectivityManager conMan = (ConnectivityManager) (getContext().getSystemService(CONNECTIVITY_SERVICE));
		NetworkInfo.State mobile = NetworkInfo.State.UNKNOWN;
		NetworkInfo.State wifi = NetworkInfo.State.UNKNOWN;
		try
		{

			// Any exception here, such as a null NetworkInfo for a missing network type, sends the
			// method to the catch, which reports connected.
			mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		}
		catch (Exception e)
		{
			return true;
		}

		// States other than CONNECTED, including CONNECTING, count as not connected.
		return (mobile == NetworkInfo.State.CONNECTED) || (wifi == NetworkInfo.State.CONNECTED);
	}

	/// <summary>
	/// Shows an alert dialog
	/// </summary>
	/// <param name="msg"> [string]: message text </param>
	public static void showAlertView(final String msg)
	{
		((AppActivity) getContext()).runOnUiThread( new Runnable() {
			public void run() {
				// Built on the UI thread; the OK button has no listener and just dismisses the
				// dialog.
				new AlertDialog.Builder(getContext())
						.setMessage(msg)
						.setPositiveButton("OK", null)
						.show();
			}
		});

	}

	//////////////////////// Cloud save //////////////////////

	public static void staticCloudSave(String data) {
		// Relies on me from onCreate, because cloudSave is an instance method.
		me.cloudSave(data);
	}

	/**
	 * Without a Facebook token nothing happens and no callback reaches native code; otherwise it
	 * writes the data and the save time, then syncs.
	 */
	public void cloudSave(final String base64) {
		final AccessToken fbAccessToken = AccessToken.getCurrentAccessToken();
		if (fbAccessToken != null) {

			me.setFacebookSession(fbAccessToken);
			Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset("saveData");

			dataset.put("data",base64);
			
			// Save time in whole seconds, e.g. 1700000000123 ms is stored as "1700000000".
			dataset.put("savetime", String.valueOf(System.currentTimeMillis() / 1000L));

			dataset.synchronize(new DefaultSyncCallback(){
				@Override
				public void onSuccess(Dataset dataset, List newRecords) {
					Log.i("dataset","onScccess");
					String savetime = dataset.get("savetime");
					callbackCloudSave(0,savetime);
				}

				@Override
				public void onFailure(DataStorageException exception){
					Log.d("dataset","onFailure "+exception.getMessage());
					callbackCloudSave(1,"");
				}

				@Override
				public boolean onConflict(final Dataset dataset, final List<SyncConflict> conflicts) {
					Log.i("Sync", "conflict: " + conflicts);

					// On save, local values win
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.i("dataset", String.format("%s records in conflict", conflicts.size()));
							List<Record> resolvedRecords = new ArrayList<Record>();

							for (SyncConflict conflict : conflicts) {

								// Keeping the local record preserves the values just put before
								// synchronize.
								resolvedRecords.add(conflict.resolveWithLocalRecord());
							}

							// Resolution runs on the UI thread, while returning true lets the sync
							// continue.
							dataset.resolve(resolvedRecords);
						}
					});
					return true;
				}
				@Override
				public boolean onDatasetsMerged(final Dataset dataset, final List<String> datasetNames) {
					Log.i("dataset", "merged");
					// A dataset merge is reported to native code as a failure, the same as
					// onFailure.
					callbackCloudSave(1,"");
					return true;
				}

			});
		}
	}

	/// <summary>
	/// Fetches the cloud save time
	/// </summary>
	public static void staticCloudSaveTime(){
		me.cloudSaveTime();
	}

	private native static void callbackCloudSaveTime(final int mode, final String savetime,final String loadCount);

	/**
	 * Syncs without writing anything so native code learns the last save time and today's load
	 * count; on conflict, remote records win.
	 */
	private void cloudSaveTime(){
		final AccessToken fbAccessToken = AccessToken.getCurrentAccessToken();
		if(fbAccessToken!=null){

			Log.d("dataset","Already Logged in Facebook2");

			setFacebookSession(fbAccessToken);

			Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset("saveData");
			dataset.synchronize(new DefaultSyncCallback() {
				@Override
				public void onSuccess(Dataset dataset, List newRecords) {
					Log.d("dataset","cocos onSuccess");

					String savetime = dataset.get("savetime");

					if(savetime == null) {
						// A dataset never saved has no savetime; it is sent as an empty string.
						savetime = "";
					}

					// Refreshes the static loadCount, resetting it to "0" when the stored day is
					// not today, before it is passed on.
					calcLoadCount(dataset);

					callbackCloudSaveTime(0,savetime,loadCount);
				}

				@Override
				public void onFailure(DataStorageException exception) {
					Log.d("dataset","cocos onFailure");
					callbackCloudSaveTime(1,"","");
				}

				@Override
				public boolean onConflict(final Dataset dataset, final List<SyncConflict> conflicts) {
					Log.d("dataset","cocos onConflict");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.i("dataset", String.format("%s records in conflict", conflicts.size()));
							List<Record> resolvedRecords = new ArrayList<Record>();

							for (SyncConflict conflict : conflicts) {
								Log.i("dataset", String.format("remote: %s; local: %s", conflict.getRemoteRecord(), conflict.getLocalRecord()));
								resolvedRecords.add(conflict.resolveWithRemoteRecord());
							}

							dataset.resolve(resolvedRecords);
						}
					});
					return true;
				}
				@Override
				public boolean onDatasetsMerged(final Dataset dataset, final List<String> datasetNames) {
					Log.d("dataset","cocos onDatasetsMerged");
					callbackCloudSaveTime(1,"","");
					return true;
				}
			});



		}

	}

	/// <summary>
	/// Loads the cloud save
	/// </summary>
	public static void staticCloudLoad(){
		me.cloudLoad();
	}
	/**
	 * Native receiver for cloudLoad: mode 0 with save time, load count and data; mode 1 with all
	 * strings empty.
	 */
	private native static void callbackCloudLoad(final int mode, final String savetime,final String loadCount,final String data);

	/**
	 * Counts a load before syncing: a stored count of "2" for today is written as "3", and a count
	 * from an earlier day resets to "0" and is written as "1".
	 */
	private void cloudLoad(){
		final AccessToken fbAccessToken = AccessToken.getCurrentAccessToken();
		if(fbAccessToken!=null){

			Log.d("dataset","Already Logged in Facebook");

			setFacebookSession(fbAccessToken);


			Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset("saveData");

			calcLoadCount(dataset);
			dataset.put("loadDate",loadDate);
			// Integer.parseInt needs calcLoadCount to have left a numeric string in loadCount.
			dataset.put("loadCount",String.valueOf(Integer.parseInt(loadCount)+1));

			dataset.synchronize(new DefaultSyncCallback(){
				@Override
				public void onSuccess(Dataset dataset, List newRecords){
					String data = dataset.get("data");
					String savetime = dataset.get("savetime");
					// The static count takes the value read after sync, which conflict resolution
					// in favour of remote records may have replaced.
					loadCount = dataset.get("loadCount");
					callbackCloudLoad(0,savetime,loadCount,data);
				}

				@Override
				public void onFailure(DataStorageException exception){
					callbackCloudLoad(1,"","","");
				}

				@Override
				public boolean onConflict(final Dataset dataset, final List<SyncConflict> conflicts) {
					Log.i("Sync", "conflict: " + conflicts);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.i("dataset", String.format("%s records in conflict", conflicts.size()));
							List<Record> resolvedRecords = new ArrayList<Record>();

							for (SyncConflict conflict : conflicts) {
								Log.i("dataset", String.format("remote: %s; local: %s", conflict.getRemoteRecord(), conflict.getLocalRecord()));
								resolvedRecords.add(conflict.resolveWithRemoteRecord());
							}

							dataset.resolve(resolvedRecords);
						}
					});
					return true;
				}
				@Override
				public boolean onDatasetsMerged(final Dataset dataset, final List<String> datasetNames) {
					callbackCloudLoad(1,"","","");
					return true;
				}
			});



		}

	}

	/**
	 * Shared by calcLoadCount, cloudLoad and cloudSaveTime; it holds the values from the most
	 * recent calculation or sync.
	 */
	private static String loadDate = "";
	private static String loadCount = "";
	/**
	 * Reads loadDate and loadCount from the dataset and keeps them only when loadDate equals
	 * today; otherwise it sets today's date and count "0".
	 */
	private void calcLoadCount(Dataset dataset) {
		// Reset the daily load count when the stored date is not today
		Calendar c = Calendar.getInstance();
		// An eight-digit day string in the default time zone, so the count resets at local
		// midnight.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String currentDate = sdf.format(c.getTime());

		loadDate = dataset.get("loadDate");
		loadCount = dataset.get("loadCount");
		if(loadDate != null&&currentDate.equals(loadDate)) {
			Log.d("dataset","cocos currentDate=1");
		}else {
			Log.d("dataset","cocos currentDate=2");
			loadDate = currentDate;
			loadCount= "0";
		}

		Log.d("dataset","cocos2 currentDate="+currentDate+",loadDate=" + loadDate+",loadCount="+loadCount);
	}


	//////////////////////// Facebook ///////////////////////

	public static boolean isFacebookLoggedIn() {
		final AccessToken fbAccessToken = AccessToken.getCurrentAccessToken();
		if(fbAccessToken!=null){
			me.setFacebookSession(fbAccessToken);
			Log.d("dataset","Already Logged in Facebook");
			return true;

		}else{
			return false;
		}

	}

	/**
	 * Filled by GetFbName after login, or on demand by setFbProfile when a getter finds it empty.
	 */
	private static String fbId = "";
	private static String fbName = "";
	private void setFacebookSession(AccessToken accessToken) {
		Log.i("datasaet", "facebook token set");
		// The Cognito login map entry is keyed by the Facebook provider name and holds the raw
		// token string.
		CognitoSyncClientManager.addLogins("graph.facebook.com", accessToken.getToken());
	}

	public static void staticFacebookLogin() {
		me.facebookLogin();
	}

	/**
	 * Clears the cached profile, starts the login screen and registers the result callback; the
	 * result arrives later through onActivityResult and callbackManager.
	 */
	public void facebookLogin() {
		// Clear any previous profile
		fbId = "";
		fbName = "";

		LoginManager.getInstance().logInWithReadPermissions( me, Arrays.asList("public_profile"));
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				Log.d("dataset","dataset onSuccess");

				showToast("Facebook login successed");
				// The name fetch runs in the background, so fbId and fbName may still be empty
				// right after this callback and the getters then fetch them themselves.
				new GetFbName(loginResult).execute();

				setFacebookSession(loginResult.getAccessToken());
				// callbackShare also tells native code that the login state has changed.
				callbackShare();
			}

			@Override
			public void onCancel() {
				Log.d("dataset","dataset oncancel");

				showToast("Facebook login cancelled");
			}

			@Override
			public void onError(FacebookException error) {
				Log.d("dataset","dataset onerror");

				showToast("Error in Facebook login " + error.getMessage());
			}
		});
	}

	public static void facebookLogout() {
		Log.i("dataset", "logout");
		LoginManager.getInstance().logOut();
		// Notifies native code after logout the same way a successful login does.
		callbackShare();
	}
	
	/**
	 * Ends this activity with no transition animation; onDestroy sees the flag and starts a new
	 * instance.
	 */
	public static void restart() {
		me.restartFlg = true;

		me.overridePendingTransition(0, 0);
		me.finish();
	}

	/**
	 * Runs a blocking Graph "me" request for id and name off the UI thread and stores the result
	 * in the static profile fields on the UI thread.
	 */
	private class GetFbName extends AsyncTask<Void, Void, String> {

		private final LoginResult loginResult;
		public GetFbName(LoginResult loginResult) {
			this.loginResult = loginResult;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Void... params) {

			GraphRequest request = GraphRequest.newMeRequest(
					loginResult.getAccessToken(),
					new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject object, GraphResponse response) {
							Log.v("LoginActivity", response.toString());
						}
					});
			Bundle parameters = new Bundle();
			parameters.putString("fields", "id,name");
			request.setParameters(parameters);

			GraphResponse response = request.executeAndWait();
			String res = null;
			// A response with no JSON, or a JSONException, yields null, so onPostExecute changes
			// nothing.
			if(response.getJSONObject() == null) return null;
			try {
				// The two values are joined with a comma and split again below at the first comma
				// only, so a name holding a comma stays whole: "1,Ann, B" gives fbName "Ann, B".
				res = response.getJSONObject().getString("id") + "," + response.getJSONObject().getString("name");
			} catch (JSONException e) { }

			return res;
		}

		@Override
		protected void onPostExecute(String response) {
			if(response != null){
				Log.d("dataset","onPostExecute"+response);
				String[] res = response.split(",", 2);
				// The background string always contains the comma it was joined with, so the split
				// gives two elements and res[1] exists.
				fbId = res[0];
				fbName = res[1];
			}
		}
	}

	/**
	 * Blocks the calling thread until the Graph request finishes; when no JSON comes back, the
	 * fields keep their empty values.
	 */
	private static void setFbProfile() {
		final AccessToken fbAccessToken = AccessToken.getCurrentAccessToken();
		GraphRequest request = GraphRequest.newMeRequest(
				fbAccessToken,
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {
					}
				});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name");
		request.setParameters(parameters);
		request.executeAsync();
		GraphResponse response = request.executeAndWait();
		if(response.getJSONObject() == null) return;
		try {
			fbId = response.getJSONObject().getString("id");
			fbName = response.getJSONObject().getString("name");
		} catch (JSONException e) {
		}
	}

	public static String getFbId() {
		// Fetches the profile only while the cached id is empty; when the fetch fails, the empty
		// string is returned.
		if(fbId.isEmpty()) {
			setFbProfile();
		}

		return fbId;
	}

	public static String getFbNm() {
		if(fbName.isEmpty()) {
			setFbProfile();
		}
		return fbName;
	}

	/**
	 * Posts a long toast to the UI thread, so it can be called from the native thread or from SDK
	 * callbacks.
	 */
	public static void showToast( final String msg ) {
		((AppActivity) getContext()).runOnUiThread( new Runnable() {
			public void run() {
				Toast.makeText( getContext(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}

}
