/*
 * Shows the settings screen, backed by the same "lwp" preferences file the wallpaper engine
 * listens to, so edits made here reach the running wallpaper. Besides the preference XML, it wires
 * the recommend, rating, sharing and more-apps entries to store links or a share action, and each
 * of these is blocked with a toast when the network is down. On creation it copies the stored
 * speed into LiveWallpaperService's static field and flags settings as open. On back it writes the
 * static speed and brightness back into the file before closing. Lifecycle events and the back
 * press are forwarded to an ad manager.
 */
package com.evvemex.lift.lwp.wonder.beauty;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.apptomaniac.adlibrary.AdManager;
import com.evvemex.lift.lwp.wonder.beauty.utils.AppHelper;

public class PreferenceActivity extends android.preference.PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences prefs;
	private AdManager adManager;
	private SharedPreferences.Editor prefsEditor;
	private AppHelper networkUtils;

	public void logEmpty() {
		System.out.println("");
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//startapp ad
		adManager = new AdManager(getString(R.string.startapp_dev_id), getString(R.string.startapp_app_id), this, savedInstanceState, false);

		// Must run before addPreferencesFromResource, so the inflated preferences read and save
		// their values in "lwp" rather than in the default preferences file.
		getPreferenceManager().setSharedPreferencesName("lwp");
		addPreferencesFromResource(R.xml.preference);
		networkUtils = new AppHelper(
				this);
		logEmpty();
		// The same file the engine registered on, so each saved change fires the engine's
		// listener, which re-reads every setting.
		prefs = getPreferenceManager().getSharedPreferences();
		prefs.registerOnSharedPreferenceChangeListener(this);
		LiveWallpaperService.speed = Integer
				.parseInt(prefs.getString("speed", "1"));
		LiveWallpaperService.settingsOpen = true;
		setContentView(R.layout.ad_view);
		// Same first-run flag the launcher screen clears; whichever screen opens first resets it.
		if (prefs.getBoolean("first", true)) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("first", false);
			edit.commit();
		}
		// Each key looked up here must be defined in R.xml.preference, since findPreference's
		// result is used without a null check.
		getPreferenceScreen()
		.findPreference("recommend1")
		.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						if (networkUtils
								.isNetworkAvailable()) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id="+getString(R.string.recommend1_package))));
						} else {
							Toast.makeText(
									PreferenceActivity.this,
									"Internet connection not available!!!",
									Toast.LENGTH_LONG).show();
						}

						// Returning true reports the click as handled, whether the store opened or
						// the offline toast was shown.
						return true;
					}
				});
		getPreferenceScreen()
		.findPreference("recommend2")
		.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						if (networkUtils
								.isNetworkAvailable()) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id="+getString(R.string.recommend2_package))));
						} else {
							Toast.makeText(
									PreferenceActivity.this,
									"Internet connection not available!!!",
									Toast.LENGTH_LONG).show();
						}

						return true;
					}
				});
		getPreferenceScreen()
		.findPreference("rating")
		.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						if (networkUtils
								.isNetworkAvailable()) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id="+ getPackageName())));
						} else {
							Toast.makeText(
									PreferenceActivity.this,
									"Internet connection not available!!!",
									Toast.LENGTH_LONG).show();
						}

						return true;
					}
				});
		getPreferenceScreen()
		.findPreference("sharing")
		.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						if (networkUtils
								.isNetworkAvailable()) {
							networkUtils.shareApp();
						} else {
							Toast.makeText(
									PreferenceActivity.this,
									"Internet connection not available!!!",
									Toast.LENGTH_LONG).show();
						}

						return true;
					}
				});
		getPreferenceScreen()
		.findPreference("moreapps")
		.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						if (networkUtils
								.isNetworkAvailable()) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://search?q=pub:"+getString(R.string.developer_package))));
						} else {
							Toast.makeText(
									PreferenceActivity.this,
									"Internet connection not available!!!",
									Toast.LENGTH_LONG).show();
						}

						return true;
					}
				});
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

	}
	@Override
	public void onBackPressed() {
		// The extra defaults to false, so the ad shows on back unless the launcher screen opened
		// this activity with the extra set to true.
		if (!getIntent().getBooleanExtra("notBackpress", false)) { // show ad
																	// on
																	// backpressed
			adManager.onBackPressed();
		}
		LiveWallpaperService.settingsOpen = false;
		// commit writes synchronously, so the engine's listener sees the saved speed and
		// brightness before super.onBackPressed finishes this activity.
		prefsEditor = prefs.edit();
		prefsEditor.putString("speed",
				String.valueOf(LiveWallpaperService.speed));
		prefsEditor.putString("brightness",
				String.valueOf(LiveWallpaperService.brightness));
		prefsEditor.commit();
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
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
	protected void onDestroy() {
		// Fetches the same shared "lwp" preferences again to unregister, matching the registration
		// made in onCreate.
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
}
