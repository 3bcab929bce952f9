/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity, which the engine's own library ships: the
 * activity that hosts the game. Only what AppActivity uses: getContext() returns the running one.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

	private static Cocos2dxActivity sContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only records itself; the engine's activity also sets up its GL view.
		sContext = this;
	}

	public static Context getContext() {
		return sContext;
	}
}
