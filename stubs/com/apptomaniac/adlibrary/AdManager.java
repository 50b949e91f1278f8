package com.apptomaniac.adlibrary;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the ad library's manager, an ad service that is not rebuilt here. It shows no ads;
 * each hook the screens call only writes a log line under the tag "AdManager".
 */
public class AdManager {

	private static final String TAG = "AdManager";

	public AdManager(String developerId, String appId, Activity activity,
			Bundle savedInstanceState, boolean firstScreen) {
		Log.i(TAG, "created for " + activity.getClass().getSimpleName());
	}

	public void onResume() {
		Log.i(TAG, "onResume");
	}

	public void onPause() {
		Log.i(TAG, "onPause");
	}

	public void onStart() {
		Log.i(TAG, "onStart");
	}

	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");
	}
}
