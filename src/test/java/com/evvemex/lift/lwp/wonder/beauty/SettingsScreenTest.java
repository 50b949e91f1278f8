/*
 * Exercises the PreferenceActivity screen: its list preferences stored in the "lwp" file, the link
 * rows, the brightness and speed bars with their text and live preview, the back press, and the
 * effect preview that runs while the screen is open. open builds the activity with or without the
 * notBackpress extra that marks a launch from home, then finds the list and the bar row. Rows are
 * clicked through the list adapter and choices made through the latest AlertDialog, so the real
 * preference code handles them. Many checks read LiveWallpaperService statics, which resetShared
 * restores before each test.
 */
package com.evvemex.lift.lwp.wonder.beauty;

import static android.os.Looper.getMainLooper;
import static com.evvemex.lift.lwp.wonder.beauty.HomeScreenTest.assertView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 8 on the settings screen: preferences, links, the brightness and speed row, the preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenTest {

	private ActivityController<PreferenceActivity> controller;
	private PreferenceActivity settings;
	private ListView list;
	private SeekBar brightness, speed;
	private TextView speedText;

	@Before
	public void resetShared() {
		LiveWallpaperServiceTest.resetStatics();
	}

	private void open(boolean fromHome) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferenceActivity.class);
		if (fromHome) {
			intent.putExtra("notBackpress", true);
		}
		// setup runs create, start and resume; idling the looper before the bar lookups lets
		// posted work finish first.
		controller = Robolectric.buildActivity(PreferenceActivity.class, intent).setup();
		settings = controller.get();
		list = settings.findViewById(android.R.id.list);
		shadowOf(getMainLooper()).idle();
		brightness = settings.findViewById(R.id.seek_brightness);
		speed = settings.findViewById(R.id.seek_speed);
		speedText = settings.findViewById(R.id.txt_speed_progress);
	}

	private void assertBars(int brightnessProgress, int speedProgress, String speedWord) {
		assertEquals(brightnessProgress, brightness.getProgress());
		assertEquals(speedProgress, speed.getProgress());
		assertEquals(speedWord, speedText.getText().toString());
	}

	private SharedPreferences lwp() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("lwp", 0);
	}

	/** Clicks a row of the list as a finger would, and returns what it started. */
	private Intent click(String key) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches rows by preference key, so a missing key fails with "no row" instead of
			// clicking some other row.
			if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
				// A null view is enough for the list to pass the click on to the preference at
				// that position.
				list.performItemClick(null, i, i);
				shadowOf(getMainLooper()).idle();
				return shadowOf(settings).getNextStartedActivity();
			}
		}
		throw new AssertionError("no row " + key);
	}

	private void choose(String key, int item) {
		click(key);
		// The latest dialog is the one this list preference just opened; item is a position in its
		// list, not a stored value.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, item, item);
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void listsStoreTheirStringValuesInLwpAndARunningEngineFollows() {
		open(true);
		ListPreference transitions = (ListPreference) settings.findPreference("transitions");
		assertEquals("lwp", settings.getPreferenceManager().getSharedPreferencesName());
		// Opening the screen has already stored defaults as strings: "5" for transitions and
		// "5000" for the timer.
		assertArrayEquals(new CharSequence[] { "0", "1", "2", "3", "4", "5", "6" }, transitions.getEntryValues());
		assertEquals("5", lwp().getString("transitions", null));
		assertEquals("5000", lwp().getString("timer", null));

		LiveWallpaperService.WallpaperEngine engine = (LiveWallpaperService.WallpaperEngine) Robolectric
				.setupService(LiveWallpaperService.class).onCreateEngine();
		// A created engine is enough to follow the change: choosing position 3 sets the static
		// transitionType to 3 without any frame running.
		engine.onCreate(engine.getSurfaceHolder());
		choose("transitions", 3);
		assertEquals("3", lwp().getString("transitions", null));
		assertEquals(3, LiveWallpaperService.transitionType);
		// Position 0 of the timer list stores "1000".
		choose("timer", 0);
		assertEquals("1000", lwp().getString("timer", null));
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
	}

	@Test
	public void linkRowsDoWhatTheHomeButtonsDo() {
		open(true);
		String pkg = settings.getPackageName();
		assertView("market://details?id=" + settings.getString(R.string.recommend1_package), click("recommend1"));
		assertView("market://details?id=" + settings.getString(R.string.recommend2_package), click("recommend2"));
		assertView("market://details?id=" + pkg, click("rating"));
		assertView("market://search?q=pub:" + settings.getString(R.string.developer_package), click("moreapps"));
		// Only the shared text is checked here; HomeScreenTest covers the chooser's action and
		// type.
		Intent chooser = click("sharing");
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(pkg));

		ConnectivityManager cm = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network, each row must start nothing and show the same toast as the home
		// buttons.
		shadowOf(cm).setActiveNetworkInfo(null);
		for (String key : new String[] { "recommend1", "recommend2", "rating", "sharing", "moreapps" }) {
			ShadowToast.reset();
			assertNull(click(key));
			assertEquals("Internet connection not available!!!", ShadowToast.getTextOfLatestToast());
		}
	}

	/** Drags a bar from its middle by dx pixels; up ends the drag when release is true. */
	private static void drag(SeekBar bar, int dx, boolean release) {
		// All three events share the down time t, with the move and the up each 10 ms later than
		// the event before.
		long t = SystemClock.uptimeMillis();
		// The drag starts from the bar's middle, so the resulting progress depends on the bar's
		// width and padding; the test reads the progress back rather than predicting it.
		float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		if (release) {
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y, 0));
		}
	}

	/** The middle of the preview, as the window draws it. */
	private int previewPixel() {
		// Draws the whole decor view, so the pixel includes every layer over the preview, then
		// maps the preview's window position into that bitmap.
		View root = settings.getWindow().getDecorView(), preview = settings.findViewById(R.id.brightness_view);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		int[] at = new int[2];
		preview.getLocationInWindow(at);
		return bitmap.getPixel(at[0] + preview.getWidth() / 2, at[1] + preview.getHeight() / 2);
	}

	private static int sum(int colour) {
		// The sum of the three channels serves as a rough lightness for comparing the preview
		// before and after.
		return Color.red(colour) + Color.green(colour) + Color.blue(colour);
	}

	@Test
	public void barsPreviewBrightnessLiveAndReachTheServiceOnRelease() {
		// Stored speed "3" opens at progress 20, since (20 + 10) / 10 = 3. Static brightness 60
		// opens at progress 60, since (100 - 60) * 1.5 = 60.
		lwp().edit().putString("speed", "3").commit();
		LiveWallpaperService.brightness = 60;
		open(true);
		assertBars(60, 20, "3X");

		// a tap that does not move a bar, and a nudge within the same speed, change nothing
		SeekBar.OnSeekBarChangeListener row = shadowOf(speed).getOnSeekBarChangeListener();
		// The listener receives the bar as its argument, so the one taken from speed is also
		// called with brightness.
		row.onStopTrackingTouch(brightness);
		row.onStopTrackingTouch(speed);
		// Progress 21 still gives (21 + 10) / 10 = 3, so the stop must leave speed at 3 and the
		// text at "3X".
		speed.setProgress(21);
		row.onStopTrackingTouch(speed);
		assertEquals(60, LiveWallpaperService.brightness);
		assertEquals(3, LiveWallpaperService.speed);
		assertEquals("3X", speedText.getText().toString());

		int before = previewPixel();
		// An unreleased drag to the left lowers the progress, and the preview darkens at once
		// while the static stays 60 until release.
		drag(brightness, -brightness.getWidth() / 4, false);
		assertTrue(sum(previewPixel()) < sum(before));
		assertEquals(60, LiveWallpaperService.brightness);
		drag(brightness, -brightness.getWidth() / 4, true);
		// On release the static becomes (100 - progress) * 1.5, truncated; for example, progress
		// 33 gives 100.5, which is stored as 100.
		assertEquals((int) ((100 - brightness.getProgress()) * 1.5), LiveWallpaperService.brightness);

		drag(speed, speed.getWidth() / 4, true);
		// Speed is (progress + 10) / 10 in integer division; for example, progress 35 gives 45 /
		// 10 = 4.
		int chosen = (speed.getProgress() + 10) / 10;
		assertEquals(chosen + "X", speedText.getText().toString());
		assertEquals(chosen, LiveWallpaperService.speed);
	}

	@Test
	public void barMappings() {
		// 150 opens at brightness progress 0, since (100 - 0) * 1.5 = 150.
		LiveWallpaperService.brightness = 150;
		open(true);
		assertBars(0, 0, "1X");

		brightness.setProgress(40);
		speed.setProgress(35);
		// The speed text follows setProgress at once, before any stop event: 35 gives "4X", and
		// later 5 gives (5 + 10) / 10 = 1, shown as "1X".
		assertEquals("4X", speedText.getText().toString());
		SeekBar.OnSeekBarChangeListener row = shadowOf(brightness).getOnSeekBarChangeListener();
		row.onStopTrackingTouch(brightness);
		row.onStopTrackingTouch(speed);
		// Progress 40 gives (100 - 40) * 1.5 = 90.
		assertEquals(90, LiveWallpaperService.brightness);
		assertEquals(4, LiveWallpaperService.speed);
		speed.setProgress(5);
		assertEquals("1X", speedText.getText().toString());
	}

	@Test
	public void backStoresTheValuesAndRunsTheAdHookOnlyWhenNotOpenedFromHome() {
		open(true);
		// The statics set while the screen is open are what back writes to "lwp", as strings.
		LiveWallpaperService.speed = 4;
		LiveWallpaperService.brightness = 90;
		assertTrue(LiveWallpaperService.settingsOpen);
		settings.onBackPressed();
		assertFalse(LiveWallpaperService.settingsOpen);
		assertEquals("4", lwp().getString("speed", null));
		assertEquals("90", lwp().getString("brightness", null));
		assertTrue(settings.isFinishing());
		assertFalse(adBackHookRan());

		// Opened without notBackpress, back logs "onBackPressed" under the AdManager tag, which
		// adBackHookRan detects.
		open(false);
		settings.onBackPressed();
		assertTrue(adBackHookRan());
	}

	private static boolean adBackHookRan() {
		return ShadowLog.getLogsForTag("AdManager").stream().anyMatch(log -> log.msg.equals("onBackPressed"));
	}

	@Test
	public void previewDrawsTheSelectedEffectUnderTheFilmWhileOpen() {
		// Shuffle type 5 must become type 0 with shuffleMode on within 100 ms of the preview
		// running.
		LiveWallpaperService.transitionType = 5;
		LiveWallpaperService.brightness = 120;
		open(true);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, LiveWallpaperService.transitionType);
		assertTrue(LiveWallpaperService.shuffleMode);

		int image = BitmapFactory.decodeResource(settings.getResources(),
				LiveWallpaperService.shuffledImages[0]).getPixel(0, 0);
		// Expected pixel: the first shuffled image dimmed by black at alpha 120, with the film
		// composited over it at the film's own alpha. For example, a channel of 200 dims to 200 *
		// 135 / 255, about 105.9, and a film at half alpha with channel 0 brings it to about 52.9.
		// Each channel is allowed a difference of 3.
		int film = BitmapFactory.decodeResource(settings.getResources(), R.drawable.transparentfilm)
				.getPixel(0, 0);
		int shown = previewPixel();
		for (int channel = 0; channel < 3; channel++) {
			// Shifts of 16, 8 and 0 pick red, green and blue.
			int shift = 16 - 8 * channel;
			float dimmed = ((image >> shift) & 0xff) * (255 - 120) / 255f;
			float alpha = Color.alpha(film) / 255f;
			float want = dimmed * (1 - alpha) + ((film >> shift) & 0xff) * alpha;
			assertEquals(want, (shown >> shift) & 0xff, 3f);
		}

		settings.onBackPressed();
		// After back the preview has stopped, so a type of 5 set afterwards stays unchanged
		// through 200 ms.
		LiveWallpaperService.transitionType = 5;
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(5, LiveWallpaperService.transitionType);

		// left without back: the preview stops with its window
		open(true);
		// Leaving through pause, stop and destroy without back must also stop the preview, checked
		// the same way.
		controller.pause().stop().destroy();
		LiveWallpaperService.transitionType = 5;
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(5, LiveWallpaperService.transitionType);
	}
}
