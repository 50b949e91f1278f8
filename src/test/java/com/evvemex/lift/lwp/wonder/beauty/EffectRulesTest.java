/*
 * Checks the rules that every transition effect shares, driving the effects directly through
 * reflection rather than through the engine. Each test resets the static image index, transition
 * type and shuffled order held on LiveWallpaperService, and builds an effect from its type number.
 * It then runs frames through frame, which calls the effect's update or scroll and then draw, as a
 * running engine would. runUntilChange repeats frames until the shared index or type moves, so the
 * tests see the effect's own decision at the end of a cycle. Shuffling, the index wrap, the
 * shuffle-mode type rotation and crop scaling are all judged from those statics.
 */
package com.evvemex.lift.lwp.wonder.beauty;

import static com.evvemex.lift.lwp.wonder.beauty.LiveWallpaperService.images;
import static com.evvemex.lift.lwp.wonder.beauty.LiveWallpaperService.shuffledImages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The rules under the transitions: the shuffled order, the index wrap and each effect's cycle end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectRulesTest {

	/**
	 * Every frame draws onto this 100x200 bitmap canvas; this class checks only the statics, never
	 * the pixels drawn here.
	 */
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));

	@Before
	public void resetShared() {
		// The statics live across tests in the same JVM, so each test must start from index 0,
		// type 0 and the unshuffled order.
		LiveWallpaperServiceTest.resetStatics();
	}

	private static Object build(int type) throws Exception {
		return build(type, 200, false);
	}

	/**
	 * Takes the class at EFFECTS[type] and calls its (Resources, width, height, crop) constructor
	 * with a width of 100. Type 5 holds no class, so passing it ends in a NullPointerException.
	 */
	private static Object build(int type, int height, boolean crop) throws Exception {
		return LiveWallpaperServiceTest.EFFECTS[type]
				.getConstructor(Resources.class, int.class, int.class, boolean.class)
				.newInstance(RuntimeEnvironment.getApplication().getResources(), 100, height, crop);
	}

	/** One frame as the engine makes it: the effect's update (scroll for the layers), then draw. */
	private void frame(Object effect, int interval, boolean shuffle) throws Exception {
		// Classes whose simple name ends in "Layer" expose scroll instead of update; both take
		// (interval, 10, shuffle), with the 10 fixed for every call here.
		effect.getClass().getMethod(effect.getClass().getSimpleName().endsWith("Layer") ? "scroll" : "update",
				int.class, int.class, boolean.class).invoke(effect, interval, 10, shuffle);
		effect.getClass().getMethod("draw", Canvas.class, int.class).invoke(effect, canvas, 0);
	}

	/** Runs frames with no pause until the shared index or type moves. */
	private void runUntilChange(Object effect, boolean shuffle) throws Exception {
		// Snapshots both statics and then runs at most 1000 frames with interval -1. If neither
		// static moves, the method returns quietly and the caller's assertion reports the failure.
		int index = LiveWallpaperService.imageIndex, type = LiveWallpaperService.transitionType;
		for (int i = 0; i < 1000 && index == LiveWallpaperService.imageIndex
				&& type == LiveWallpaperService.transitionType; i++) {
			frame(effect, -1, shuffle);
		}
	}

	@Test
	public void everyShuffleIsAFullOrderThatDoesNotStartWithTheLastImage() throws Exception {
		// The engine takes part as type -1 because its shuffle method is named shuffleImages, not
		// shuffleOrder.
		LiveWallpaperService.WallpaperEngine engine = (LiveWallpaperService.WallpaperEngine) Robolectric
				.setupService(LiveWallpaperService.class).onCreateEngine();
		// Type 5 is skipped because it has no effect class; every other effect and the engine get
		// 60 shuffles each.
		for (int type : new int[] { 0, 1, 2, 3, 4, 6, -1 }) {
			Object effect = type < 0 ? engine : build(type);
			Method shuffle = effect.getClass().getMethod(type < 0 ? "shuffleImages" : "shuffleOrder");
			for (int run = 0; run < 60; run++) {
				// shuffledImages[6] is the last image of the current order, so the new order must
				// not begin with it. Sorting the result and comparing it with images proves it is
				// a permutation of all seven, which also requires images to be in ascending order.
				int last = shuffledImages[6];
				shuffle.invoke(effect);
				assertNotEquals("type " + type, last, shuffledImages[0]);
				int[] sorted = shuffledImages.clone();
				Arrays.sort(sorted);
				assertArrayEquals(images, sorted);
			}
		}
	}

	@Test
	public void pastTheLastImageTheIndexRestartsAtZeroWithAFreshOrder() throws Exception {
		for (int type : LiveWallpaperServiceTest.TYPES) {
			LiveWallpaperServiceTest.resetStatics();
			// From index 5 the wrap takes two moves, 5 to 6 and then 6 to 0, so three runs leave
			// one spare; the loop stops as soon as the index reads 0.
			LiveWallpaperService.imageIndex = 5;
			Object effect = build(type);
			for (int i = 0; i < 3 && LiveWallpaperService.imageIndex != 0; i++) {
				runUntilChange(effect, false);
			}
			assertEquals("type " + type, 0, LiveWallpaperService.imageIndex);
			// The order started as images itself, so a first element other than images[6] shows
			// that the wrap reshuffled it.
			assertNotEquals("type " + type, images[6], shuffledImages[0]);
		}
	}

	@Test
	public void inShuffleACycleEndsOnTheImageItBroughtInAndMovesToTheNextEffectOnce() throws Exception {
		// Only types 0 to 4 rotate in shuffle mode; FadeTransition at 6 is outside the rotation.
		for (int type = 0; type < 5; type++) {
			LiveWallpaperServiceTest.resetStatics();
			LiveWallpaperService.imageIndex = 2;
			LiveWallpaperService.transitionType = type;
			Object effect = build(type);
			// Read after construction, so any index move made by the constructor counts as the
			// image this cycle brought in. The run must then change the type, not the index.
			int broughtIn = LiveWallpaperService.imageIndex;
			runUntilChange(effect, true);
			assertEquals((type + 1) % 5, LiveWallpaperService.transitionType);
			assertEquals("type " + type, broughtIn, LiveWallpaperService.imageIndex);
			// Five more frames with an interval of 60000 must not move the type again, so each
			// effect hands over only once per cycle.
			for (int i = 0; i < 5; i++) {
				frame(effect, 60000, true);
			}
			assertEquals((type + 1) % 5, LiveWallpaperService.transitionType);
		}
	}

	/** A square picture among the tall ones: crop mode scales it by its own ratio, then cuts from row 20. */
	@Test
	public void inCropModeEachImageIsScaledByItsOwnRatio() throws Exception {
		// A square system drawable sits among the tall images so that scaling by the wrong ratio
		// would show.
		int square = android.R.drawable.star_big_on;
		Bitmap source = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), square);
		// The expected bitmap scales the source to width 100, keeping its own ratio, and then cuts
		// the 100x50 window starting at row 20. For example, any square source becomes 100x100,
		// and the window covers rows 20 to 69.
		Bitmap want = Bitmap.createBitmap(Bitmap.createScaledBitmap(source, 100,
				(int) (100 * ((float) source.getHeight() / source.getWidth())), true), 0, 20, 100, 50);
		// The field that holds the incoming image, for each type from 0 to 4, read by reflection;
		// these names must match the effect classes.
		String[] next = { "next", "base", "sourceBitmap", "nextBitmap", "nextBitmap" };
		for (int type = 0; type < 5; type++) {
			// Slot 1 is checked straight after construction and slot 2 after one change, which
			// covers both the first load and a later load.
			for (int at = 1; at <= 2; at++) {
				LiveWallpaperServiceTest.resetStatics();
				shuffledImages[at] = square;
				Object effect = build(type, 50, true);
				if (at == 2) {
					runUntilChange(effect, false);
				}
				Bitmap shown = ReflectionHelpers.getField(effect, next[type]);
				assertTrue("type " + type + " image " + at, want.sameAs(shown));
			}
		}
	}
}
