/*
 * Drives the home activity, opened through the package's launch intent, by clicking its buttons
 * and reading the intents each click starts from Robolectric's shadow. The tests cover the
 * first-launch flag, the live wallpaper change screen and the declared service, and the settings,
 * share and store intents. They also check that without a network the online buttons start nothing
 * and show one toast. assertView is shared with SettingsScreenTest, so the settings link rows are
 * held to the same targets.
 */
package com.evvemex.lift.lwp.wonder.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.service.wallpaper.WallpaperService;
import android.widget.Button;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 5, through the home screen as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	/**
	 * The launch intent is looked up by this name, and the store URIs and the service component
	 * are expected to carry it.
	 */
	private static final String PACKAGE = "com.evvemex.lift.lwp.wonder.beauty";
	private LiveWallpaperMain home;

	@Before
	public void launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(PACKAGE);
		// setup runs create, start and resume, so the layout and any first-launch work are
		// finished before each test.
		home = Robolectric.buildActivity(LiveWallpaperMain.class, launcher).setup().get();
	}

	private Intent click(int id) {
		home.findViewById(id).performClick();
		// Returns null when the click started nothing, which the no-network test relies on.
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void firstLaunchOpensTheLayoutAndClearsFirst() {
		for (int id : new int[] { R.id.btn_more_apps, R.id.btn_set_wallpaper, R.id.btn_settings,
				R.id.btn_share, R.id.btn_rate_us }) {
			assertFalse(((Button) home.findViewById(id)).getText().toString().isEmpty());
		}
		// With a default of true, the assertion fails both when "first" was never written and when
		// it was left true.
		assertFalse(home.getSharedPreferences("lwp", 0).getBoolean("first", true));
	}

	@Test
	public void setWallpaperOpensTheChangeScreenForThisWallpaper() throws Exception {
		home.findViewById(R.id.btn_set_wallpaper).performClick();
		// This button starts its activity for result, so the intent is read from the for-result
		// queue rather than from getNextStartedActivity.
		Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		ComponentName service = intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
		assertEquals(new ComponentName(PACKAGE, LiveWallpaperService.class.getName()), service);

		PackageManager pm = home.getPackageManager();
		// Exactly one wallpaper service must resolve, guarded by the bind permission. Its metadata
		// must name PreferenceActivity as the settings activity; the WallpaperInfo constructor
		// parses that metadata and throws if it is invalid.
		List<ResolveInfo> found = pm.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE),
				PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		assertEquals(service.getClassName(), found.get(0).serviceInfo.name);
		assertEquals(android.Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
		WallpaperInfo info = new WallpaperInfo(home, found.get(0));
		assertEquals(PreferenceActivity.class.getName(), info.getSettingsActivity());
	}

	@Test
	public void settingsOpensThePreferenceScreenFromHome() {
		Intent intent = click(R.id.btn_settings);
		assertEquals(PreferenceActivity.class.getName(), intent.getComponent().getClassName());
		// notBackpress marks the settings screen as opened from home; SettingsScreenTest shows
		// that this decides whether a back press runs the ad hook.
		assertTrue(intent.getBooleanExtra("notBackpress", false));
	}

	@Test
	public void shareOpensAChooserOverPlainText() {
		Intent chooser = click(R.id.btn_share);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains(home.getString(R.string.app_name)));
		// The shared text must name the app and carry the store details query for this package.
		assertTrue(text.contains("details?id=" + PACKAGE));
	}

	@Test
	public void storeLinksOpenMarketPages() {
		assertView("market://details?id=" + PACKAGE, click(R.id.btn_rate_us));
		assertView("market://search?q=pub:" + home.getString(R.string.developer_package),
				click(R.id.btn_more_apps));
		assertView("market://details?id=" + home.getString(R.string.recommend1_package),
				click(R.id.rel_recommend_1));
		assertView("market://details?id=" + home.getString(R.string.recommend2_package),
				click(R.id.rel_recommend_2));
	}

	/**
	 * Package-private so that SettingsScreenTest can import it statically.
	 */
	static void assertView(String uri, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(uri, intent.getData().toString());
	}

	@Test
	public void withoutNetworkEveryOnlineButtonOnlyToasts() {
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports that there is no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		for (int id : new int[] { R.id.btn_share, R.id.btn_rate_us, R.id.btn_more_apps,
				R.id.rel_recommend_1, R.id.rel_recommend_2 }) {
			// Reset before each click so that the checked toast belongs to that button.
			ShadowToast.reset();
			assertNull(click(id));
			assertEquals("Internet connection not available!!!", ShadowToast.getTextOfLatestToast());
		}
	}
}
