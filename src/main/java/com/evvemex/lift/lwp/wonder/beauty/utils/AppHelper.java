/*
 * Small helpers bound to one Context: sharing the app through a chooser, converting dp to pixels,
 * and checking for an active network connection.
 */
package com.evvemex.lift.lwp.wonder.beauty.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.util.TypedValue;

import com.evvemex.lift.lwp.wonder.beauty.R;

@SuppressWarnings("deprecation")
public class AppHelper {


	private Context context;

	public AppHelper(Context context) {
		this.context = context;
	}



	// ------------------ METHOD TO SHARE APPLICATION
	public void shareApp() {
		String shareBody = "Hey there,\n\n"
				+ "I found this awesome "
				+ context.getString(R.string.app_name)
				+ " app on Google Play Store.\nYou can also download this app from Google Play: https://play.google.com/store/apps/details?id="
				+ context.getPackageName() + "\n Check it out & Enjoy!";
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(
				android.content.Intent.EXTRA_SUBJECT,
				"Awesome Application : " + context.getString(R.string.app_name));
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		// The stored Context must be an Activity; any other Context makes this cast throw
		// ClassCastException.
		Activity activity = (Activity) context;
		activity.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.app_name)));

	}

	public int dpToPx(float dp) {
		Resources r = context.getResources();
		// applyDimension multiplies by the display density and the cast truncates, so 80 dp at
		// density 2.0 gives 160, and 1.5 dp at density 1.0 gives 1.
		int px = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		return px;
	}

	// ------------------ METHOD TO TEST IF CONNECTED TO INTERNET
	public boolean isNetworkAvailable() {
		try {

			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A null active network means no connection, and any exception, such as a null
			// service, also yields false instead of propagating.
			return connectivityManager.getActiveNetworkInfo() != null
					&& connectivityManager.getActiveNetworkInfo()
							.isAvailable()
					&& connectivityManager.getActiveNetworkInfo()
							.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

}
