/*
 * Runs the app's launcher screen, whose buttons and two recommendation panels all route through
 * one click handler that dispatches on the clicked view's id. The set-wallpaper button opens the
 * system live wallpaper screen for LiveWallpaperService, and the settings button opens
 * PreferenceActivity. Share, rate, more apps and the two recommendations first check the network
 * through AppHelper and show a toast when offline. The ad manager is created in onCreate from the
 * saved state, and the resume, pause, start and back events are forwarded to it afterwards, so it
 * must exist before any of them fire.
 */
package com.evvemex.lift.lwp.wonder.beauty;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.apptomaniac.adlibrary.AdManager;
import com.evvemex.lift.lwp.wonder.beauty.utils.AppHelper;

public class LiveWallpaperMain extends AppCompatActivity implements View.OnClickListener {

	private AdManager adManager;
	private SharedPreferences prefs;
	private AppHelper networkUtils;
	/**
	 * Every id here must exist in activity_live_wallpaper_main, because onCreate casts each lookup
	 * to Button and attaches the listener without a null check.
	 */
	private int[] buttonIds = new int[] { R.id.btn_more_apps,
			R.id.btn_set_wallpaper, R.id.btn_settings, R.id.btn_share,
			R.id.btn_rate_us };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// "lwp" is the same preferences file that the wallpaper service and the settings screen
		// read.
		prefs = getSharedPreferences("lwp", MODE_PRIVATE);
		networkUtils = new AppHelper(this);
		// startapp ad
		adManager = new AdManager(getString(R.string.startapp_dev_id),
				getString(R.string.startapp_app_id), this,
				savedInstanceState, true);

		setContentView(R.layout.activity_live_wallpaper_main);
		// The "first" flag defaults to true, so only the first launch writes it;
		// PreferenceActivity clears the same flag in the same file, so whichever screen opens
		// first resets it.
		if (prefs.getBoolean("first", true)) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("first", false);
			edit.commit();
		}

		// Runs after setContentView, since findViewById can only find views once the layout is
		// inflated.
		for (int id : buttonIds) {
			Button button = (Button) findViewById(id);
			button.setOnClickListener(this);
		}
		RelativeLayout rel_recommend1 = (RelativeLayout) findViewById(R.id.rel_recommend_1);
		rel_recommend1.setOnClickListener(this);
		RelativeLayout rel_recommend2 = (RelativeLayout) findViewById(R.id.rel_recommend_2);
		rel_recommend2.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Each case matches a view id wired in onCreate; any other id falls through the switch and
		// nothing happens.
		switch (v.getId()) {

		case R.id.btn_set_wallpaper:
			Intent intent = new Intent();
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) { // for APIs above 15,
															// open the change
															// screen for this
															// wallpaper
				intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
				// The component is built from the service's package and its canonical name, which
				// for this top-level class is its fully qualified class name.
				String pkg = LiveWallpaperService.class.getPackage().getName();
				String cls = LiveWallpaperService.class.getCanonicalName();
				intent.putExtra(
						WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
						new ComponentName(pkg, cls));
			} else { // otherwise show the live wallpaper chooser
				intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
			}
			startActivityForResult(intent, 0);

			break;

		case R.id.btn_settings:
			// The "notBackpress" extra set to true makes PreferenceActivity skip its back-press ad
			// when it is opened from this screen.
			startActivity(new Intent(LiveWallpaperMain.this,
					PreferenceActivity.class).putExtra("notBackpress", true)); // Starting
																				// Settings
																				// Activity
			break;

		case R.id.btn_share:
			if (networkUtils.isNetworkAvailable())
			{
				networkUtils.shareApp();
			} else
			{
				Toast.makeText(this, "Internet connection not available!!!", Toast.LENGTH_LONG)
						.show();
			}
			break;

		case R.id.btn_rate_us:
			if (networkUtils.isNetworkAvailable())
			{
				// The market scheme with this app's own package id opens its store listing, so the
				// user can rate it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + getPackageName())));
			} else {
				Toast.makeText(this, "Internet connection not available!!!",
						Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.btn_more_apps:
			if (networkUtils.isNetworkAvailable())
			{
				// A "pub:" search lists every app published under the developer name held in the
				// string resources.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://search?q=pub:"
								+ getString(R.string.developer_package))));
			} else
			{
				Toast.makeText(this, "Internet connection not available!!!", Toast.LENGTH_LONG)
						.show();
			}
			break;
		case R.id.rel_recommend_1:
			if (networkUtils.isNetworkAvailable())
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id="
								+ getString(R.string.recommend1_package))));
			} else
			{
				Toast.makeText(this, "Internet connection not available!!!", Toast.LENGTH_LONG)
						.show();
			}
			break;
		case R.id.rel_recommend_2:
			if (networkUtils.isNetworkAvailable())
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id="
								+ getString(R.string.recommend2_package))));
			} else
			{
				Toast.makeText(this, "Internet connection not available!!!", Toast.LENGTH_LONG)
						.show();
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each lifecycle hook calls the superclass first and then the ad manager, keeping the ad
		// SDK in step with the activity.
		adManager.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		adManager.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		adManager.onStart();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		adManager.onBackPressed();
	}
}
