/*
 * Stand-in for the reward-video ad SDK's activity bridge (an ad service that can't be had here):
 * made with the activity, it logs each lifecycle step that it is handed.
 */
package jp.tjkapp.adfurikun.moviereward.cocos2dx;

import android.app.Activity;
import android.util.Log;

public class AdfurikunRewardActivityBridge {

	private static final String TAG = "AdfurikunReward";

	public AdfurikunRewardActivityBridge(Activity activity) {
		Log.d(TAG, "bridge for " + activity.getClass().getName());
	}

	public void onStart() { Log.d(TAG, "onStart"); }

	public void onResume() { Log.d(TAG, "onResume"); }

	public void onPause() { Log.d(TAG, "onPause"); }

	public void onStop() { Log.d(TAG, "onStop"); }

	public void onDestroy() { Log.d(TAG, "onDestroy"); }
}
