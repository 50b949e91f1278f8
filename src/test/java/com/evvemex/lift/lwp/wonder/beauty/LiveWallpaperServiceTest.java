/*
 * Starts the real wallpaper engine as the system would, advances it by running the main looper in
 * 16 ms steps, and reads its state by reflection. start writes the preferences and creates the
 * engine. It can also swap in a proxy surface holder whose lockCanvas returns a canvas over the
 * frame bitmap, so drawn pixels can be read back. effect finds the single built effect among the
 * engine's fields, and assertBuilt checks that effect's class and size.
 */
package com.evvemex.lift.lwp.wonder.beauty;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import com.evvemex.lift.lwp.wonder.beauty.transition.FadeTransition;
import com.evvemex.lift.lwp.wonder.beauty.transition.PanelSlide;
import com.evvemex.lift.lwp.wonder.beauty.transition.ScrollLayer;
import com.evvemex.lift.lwp.wonder.beauty.transition.SliceLayer;
import com.evvemex.lift.lwp.wonder.beauty.transition.StripSlide;
import com.evvemex.lift.lwp.wonder.beauty.transition.TileScroll;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 9 and 10: the wallpaper engine as the system starts it, frames run by the main looper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperServiceTest {

	/**
	 * Type numbers that have an effect class; 5 is shuffle, which has no class of its own.
	 */
	static final int[] TYPES = { 0, 1, 2, 3, 4, 6 };
	/**
	 * Indexed by type number, so index 5 holds null and FadeTransition stays at 6.
	 */
	static final Class<?>[] EFFECTS = { PanelSlide.class, TileScroll.class, SliceLayer.class,
			StripSlide.class, ScrollLayer.class, null, FadeTransition.class };
	/**
	 * The engine's field names, one per effect; effect() allows at most one of them to be
	 * non-null.
	 */
	private static final String[] SLOTS = { "panelSlide", "tileScroll", "sliceLayer",
			"stripSlide", "scrollLayer", "fadeTransition" };

	private LiveWallpaperService.WallpaperEngine engine;
	private Bitmap frame;

	@Before
	public void resetShared() {
		resetStatics();
	}

	/**
	 * Shared with the other test classes; copying images into shuffledImages restores the
	 * unshuffled order.
	 */
	static void resetStatics() {
		LiveWallpaperService.imageIndex = 0;
		LiveWallpaperService.transitionType = 0;
		LiveWallpaperService.shuffleMode = false;
		LiveWallpaperService.speed = 1;
		LiveWallpaperService.brightness = 0;
		LiveWallpaperService.settingsOpen = false;
		System.arraycopy(LiveWallpaperService.images, 0, LiveWallpaperService.shuffledImages, 0,
				LiveWallpaperService.images.length);
	}

	private static void prefs(String transitions) {
		// Commits synchronously so the engine reads these values when it starts; every value is a
		// string, as the list preferences store them.
		RuntimeEnvironment.getApplication().getSharedPreferences("lwp", 0).edit()
				.putString("transitions", transitions).putString("timer", "0")
				.putString("speed", "20").putString("brightness", "100").commit();
	}

	/** Starts the engine as the system does; with a canvas, frames land in a bitmap. */
	private void start(String transitions, int width, int height, boolean canvas) {
		prefs(transitions);
		LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
		if (canvas) {
			frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Every method other than lockCanvas answers null, so only methods that return void or
			// an object can be called on this holder.
			SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
					SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class },
					(proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(frame) : null);
			// Overriding getSurfaceHolder makes the engine lock its canvas through the proxy.
			engine = service.new WallpaperEngine() {
				@Override
				public SurfaceHolder getSurfaceHolder() {
					return holder;
				}
			};
		} else {
			engine = (LiveWallpaperService.WallpaperEngine) service.onCreateEngine();
		}
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
	}

	private static void frames(int count) {
		// Each frame counts as 16 ms, so frames(10) advances 160 ms and runs whatever the engine
		// posted within that time.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16L * count));
	}

	private static boolean framePosted() {
		// A next scheduled time of zero is read as nothing being queued on the main looper.
		return !shadowOf(getMainLooper()).getNextScheduledTaskTime().equals(Duration.ZERO);
	}

	/** The one effect the engine holds, or null. */
	private Object effect() {
		Object found = null;
		for (String slot : SLOTS) {
			Object effect = ReflectionHelpers.getField(engine, slot);
			if (effect != null) {
				assertNull("two effects at once", found);
				found = effect;
			}
		}
		return found;
	}

	private void assertBuilt(int type, int width, int height) {
		Object effect = effect();
		assertEquals(EFFECTS[type], effect.getClass());
		assertEquals(width, (int) ReflectionHelpers.getField(effect, "width"));
		assertEquals(height, (int) ReflectionHelpers.getField(effect, "height"));
	}

	/** the colour of each image placeholder */
	private static int[] imageColours() {
		int[] colours = new int[LiveWallpaperService.images.length];
		for (int i = 0; i < colours.length; i++) {
			// Only pixel 0,0 is sampled, taken as the colour of the whole placeholder.
			colours[i] = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
					LiveWallpaperService.images[i]).getPixel(0, 0);
		}
		return colours;
	}

	/** true when the pixel is one of the colours under a black fill of alpha dim */
	private static boolean showsAnImage(int[] colours, int pixel, int dim) {
		for (int image : colours) {
			boolean same = true;
			for (int shift = 0; shift <= 16; shift += 8) {
				// Expected channel under a black fill of alpha dim is the channel times (255 -
				// dim) / 255. For example, 200 under a dim of 100 gives about 121.6, so 120 to 123
				// pass. Shifts 0, 8 and 16 cover blue, green and red; alpha is ignored.
				float want = ((image >> shift) & 0xff) * (255 - dim) / 255f;
				same &= Math.abs(want - ((pixel >> shift) & 0xff)) <= 2;
			}
			if (same) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void eachTransitionIsBuiltMovesToTheNextImageAndDrawsItDimmed() {
		int[] colours = imageColours();
		for (int type : TYPES) {
			resetStatics();
			start(String.valueOf(type), 480, 800, true);
			frames(1);
			assertBuilt(type, 480, 800);
			int index = LiveWallpaperService.imageIndex;
			// Allows up to 400 frames for the index to advance by exactly one, wrapping from 6 to
			// 0 over the seven images.
			for (int i = 0; i < 400 && LiveWallpaperService.imageIndex == index; i++) {
				frames(1);
			}
			assertEquals("type " + type, (index + 1) % 7, LiveWallpaperService.imageIndex);
			// the fade shows its image whole only at its peak
			boolean shown = false;
			for (int i = 0; i < 40 && !shown; i++) {
				frames(1);
				// The dim of 100 matches the brightness preference that prefs writes.
				shown = showsAnImage(colours, frame.getPixel(240, 400), 100);
			}
			assertTrue("type " + type, shown);
			// Destroying the surface stops this engine before the next type starts a new one.
			engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		}
	}

	@Test
	public void aPreferenceChangeSwitchesTheEffectOnTheNextFrame() {
		start("0", 480, 800, false);
		frames(1);
		assertBuilt(0, 480, 800);
		// No engine call follows the edit, so the engine must pick up the change by itself within
		// the next frame.
		RuntimeEnvironment.getApplication().getSharedPreferences("lwp", 0).edit()
				.putString("transitions", "3").commit();
		frames(1);
		assertBuilt(3, 480, 800);
	}

	@Test
	public void aSurfaceChangeRebuildsAtTheNewSizeInCropModeForLandscape() {
		start("2", 480, 800, false);
		frames(1);
		assertEquals(false, ReflectionHelpers.getField(effect(), "useCrop"));
		// Turning the surface to 800x480 drops the effect at once; the next frame rebuilds it at
		// the new size with useCrop on.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 800, 480);
		assertNull(effect());
		frames(1);
		assertBuilt(2, 800, 480);
		assertEquals(true, ReflectionHelpers.getField(effect(), "useCrop"));
	}

	@Test
	public void shuffleRunsTheFiveEffectsInTurn() {
		// Transitions "5" turns shuffleMode on and starts at type 0. Each later type must appear
		// within 400 frames in the order 1, 2, 3, 4, 0, 1, and one more frame lets the engine
		// build it before assertBuilt.
		start("5", 480, 800, true);
		frames(1);
		assertTrue(LiveWallpaperService.shuffleMode);
		assertBuilt(0, 480, 800);
		for (int next : new int[] { 1, 2, 3, 4, 0, 1 }) {
			for (int i = 0; i < 400 && LiveWallpaperService.transitionType != next; i++) {
				frames(1);
			}
			assertEquals(next, LiveWallpaperService.transitionType);
			frames(1);
			assertBuilt(next, 480, 800);
		}
	}

	@Test
	public void pollsUntilSizedAndPostsNoFrameWhenHiddenOrDestroyed() {
		prefs("1");
		// Not yet sized or visible: the engine keeps posting frames while it waits for a size, but
		// it builds nothing.
		engine = (LiveWallpaperService.WallpaperEngine) Robolectric
				.setupService(LiveWallpaperService.class).onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		frames(10);
		assertNull(effect());
		assertTrue(framePosted());

		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
		engine.onVisibilityChanged(true);
		frames(2);
		assertNotNull(effect());
		// Hiding must clear the queue at once, without running another frame.
		engine.onVisibilityChanged(false);
		assertFalse(framePosted());

		engine.onVisibilityChanged(true);
		frames(2);
		assertTrue(framePosted());
		// Destroying the surface drops the effect and leaves no frame posted.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		assertNull(effect());
		assertFalse(framePosted());
	}
}
