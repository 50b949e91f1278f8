/*
 * Supplies the live wallpaper engine, which draws one of six image transition effects chosen by
 * the "transitions" preference in the shared "lwp" file. Settings are held in static fields, so
 * PreferenceActivity can read and write them directly. A Handler loops frameRunnable about every
 * 16 ms while the wallpaper is visible. Each tick builds the selected effect if it is missing,
 * freeing any other effect first, then advances it and draws it on the surface canvas. A surface
 * resize or destroy frees all effects, so the next tick rebuilds them at the new size and
 * orientation.
 */
package com.evvemex.lift.lwp.wonder.beauty;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.evvemex.lift.lwp.wonder.beauty.transition.FadeTransition;
import com.evvemex.lift.lwp.wonder.beauty.transition.PanelSlide;
import com.evvemex.lift.lwp.wonder.beauty.transition.ScrollLayer;
import com.evvemex.lift.lwp.wonder.beauty.transition.SliceLayer;
import com.evvemex.lift.lwp.wonder.beauty.transition.StripSlide;
import com.evvemex.lift.lwp.wonder.beauty.transition.TileScroll;
import com.evvemex.lift.lwp.wonder.beauty.utils.AppHelper;

public class LiveWallpaperService extends WallpaperService {
	private AppHelper networkUtils;
	// preferences
	public static boolean settingsOpen = false;
	public static int transitionType = 0; // 5 selects transition 0 with
											// shuffleMode set
	public static int speed;
	public static int brightness;
	public static boolean shuffleMode = false;

	// images to show
	public static int imageIndex = 0;
	/**
	 * Image resources shown in the fixed order; shuffleImages draws from this array to refill
	 * shuffledImages.
	 */
	public static int images[] = { R.drawable.image_0, R.drawable.image_1,
			R.drawable.image_2, R.drawable.image_3, R.drawable.image_4,
			R.drawable.image_5, R.drawable.image_6 };
	
	// array to hold images when shuffled
	public static int shuffledImages[] = { R.drawable.image_0, R.drawable.image_1,
			R.drawable.image_2, R.drawable.image_3, R.drawable.image_4,
			R.drawable.image_5, R.drawable.image_6 };

	/**
	 * At most one effect field is non-null after any tick, because each effect is only created
	 * after releaseEffects has cleared the others.
	 */
	class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		// preferences
		private SharedPreferences prefs;

		// if the wallpaper is currently visible or not
		private boolean visible;

		// bitmap variables & effect variables
		private int surfaceWidth;
		private int surfaceHeight;
		private boolean landscape;
		private FadeTransition fadeTransition;
		private StripSlide stripSlide;
		private PanelSlide panelSlide;
		private SliceLayer sliceLayer;
		private TileScroll tileScroll;
		private ScrollLayer scrollLayer;

		// updated when preferences are being read
		private int timerDelay = 0;
		/**
		 * Handler created on the engine's thread, so frame ticks, preference reads and surface
		 * callbacks all run on that one thread and share the fields below without locking.
		 */
		private final Handler handler = new Handler();
		private final Runnable frameRunnable = new Runnable() {
			public void run() {
				// Before onSurfaceChanged has given a size, the runnable only re-polls every 16
				// ms, since every effect constructor needs real dimensions.
				if (surfaceHeight == 0 || surfaceWidth == 0) {
					handler.removeCallbacks(frameRunnable);
					handler.postDelayed(frameRunnable, 16);
				} else {
					// Creates the selected effect
					switch (transitionType) {
					case 0:
						if (panelSlide == null) {
							releaseEffects();
							panelSlide = new PanelSlide(getResources(),
									surfaceWidth, surfaceHeight, landscape);
						}
						break;
					case 1:
						if (tileScroll == null) {
							releaseEffects();
							tileScroll = new TileScroll(getResources(),
									surfaceWidth, surfaceHeight, landscape);
						}
						break;
					case 2:
						if (sliceLayer == null) {
							releaseEffects();
							sliceLayer = new SliceLayer(getResources(),
									surfaceWidth, surfaceHeight, landscape);
						}
						break;
					case 3:
						if (stripSlide == null) {
							releaseEffects();
							stripSlide = new StripSlide(getResources(),
									surfaceWidth, surfaceHeight, landscape);
						}
						break;
					case 4:
						if (scrollLayer == null) {
							releaseEffects();
							scrollLayer = new ScrollLayer(getResources(),
									surfaceWidth, surfaceHeight, landscape);
						}
						break;
					// Unlike the other cases, this one has no null check, but it leaves
					// transitionType at 0, so from the next tick on case 0 reuses the panel slide
					// instead of rebuilding it.
					case 5:
						shuffleMode = true;
						transitionType = 0;
						releaseEffects();
						panelSlide = new PanelSlide(getResources(),
								surfaceWidth, surfaceHeight, landscape);
						break;
					case 6:
						if (fadeTransition == null) {
							releaseEffects();
							fadeTransition = new FadeTransition(getResources(),
									surfaceWidth, surfaceHeight, landscape);
						}
						break;
					}
					updateEffect();
					drawFrame();
				}
			}

		};
		// destroys any existing effects
		private void releaseEffects() {

			// check panel slide
			if (panelSlide != null) {
				panelSlide.recycle();
				panelSlide = null;
			}
			// check tile scroll
			if (tileScroll != null) {
				tileScroll.recycle();
				tileScroll = null;
			}
			// check slice layer
			if (sliceLayer != null) {
				sliceLayer.release();
				sliceLayer = null;
			}
			// check fade transition
			if (fadeTransition != null) {
				fadeTransition.recycle();
				fadeTransition = null;
			}
			// check strip slide
			if (stripSlide != null) {
				stripSlide.recycle();
				stripSlide = null;
			}
			// check scroll layer
			if (scrollLayer != null) {
				scrollLayer.release();
				scrollLayer = null;
			}

		}
		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			if (visible) {
				// Posting at once starts the frame loop; hiding removes the pending tick, so no
				// drawing happens while the wallpaper is off screen.
				handler.post(frameRunnable);
			} else {
				handler.removeCallbacks(frameRunnable);
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			this.visible = false;
			
			// recycle effects
			releaseEffects();		
						
			handler.removeCallbacks(frameRunnable); // get handler to stop
													// calling the runnable
		}
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			this.surfaceWidth = width;
			this.surfaceHeight = height;

			// Steps the shared image index back by one on every size change; anything outside 0 to
			// 6 for the seven images resets to 0 with a fresh shuffle, so for example an index of
			// 0 becomes -1 and restarts the order.
			imageIndex--;

			if (height > width) {
				landscape = false;
			} else {
				landscape = true;
			}

			if (imageIndex >= shuffledImages.length || imageIndex < 0) {
				imageIndex = 0;
				shuffleImages();
			}
			
			// Freeing the effects here makes the next tick rebuild the current effect with the new
			// width, height and landscape flag.
			releaseEffects();

			super.onSurfaceChanged(holder, format, width, height);
		}
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {

			// Gets the preferences
			prefs = getSharedPreferences("lwp", MODE_PRIVATE);
			prefs.registerOnSharedPreferenceChangeListener(this);
			// A null key just triggers a full read of every setting, so the static fields are
			// filled before the first frame is posted.
			onSharedPreferenceChanged(prefs, null);

			// Starts the handler
			handler.post(frameRunnable);

			super.onCreate(surfaceHolder);
		}
		@Override
		public void onDestroy() {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}
		protected void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();

			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					// Draws the correct effect
					drawEffect(c);
				}

				// Removing before posting keeps exactly one tick queued, so a frame run from any
				// path never doubles the frame rate.
				handler.removeCallbacks(frameRunnable);
				handler.postDelayed(frameRunnable, 16);
			} finally {
				if (c != null) {
					try {
						holder.unlockCanvasAndPost(c);
					} catch (Exception e) {
						// If posting the canvas fails, the queued delayed tick is swapped for an
						// immediate one, so the loop retries at once.
						handler.removeCallbacks(frameRunnable);
						handler.post(frameRunnable);
					}
				}
			}
		}
		private void drawEffect(Canvas canvas) {
			// There is no case 5, because the frame runnable has already turned 5 into 0 before
			// drawing.
			switch (transitionType) {
			case 0:
				if (panelSlide != null) {
					panelSlide.draw(canvas, brightness);
				}
				break;
			case 1:
				if (tileScroll != null) {
					tileScroll.draw(canvas, brightness);
				}
				break;
			case 2:
				if (sliceLayer != null) {
					sliceLayer.draw(canvas, brightness);
				}
				break;
			case 3:
				if (stripSlide != null) {
					stripSlide.draw(canvas, brightness);
				}
				break;
			case 4:
				if (scrollLayer != null) {
					scrollLayer.draw(canvas, brightness);
				}
				break;
			case 6:
				if (fadeTransition != null) {
					fadeTransition.draw(canvas, brightness);
				}
				break;
			}
		}
		private void updateEffect() {
			logEmpty();

			// timerDelay, speed and shuffleMode go to every effect; slice and scroll layers take
			// them through scroll() rather than update().
			switch (transitionType) {
			case 0:
				if (panelSlide != null) {
					panelSlide.update(timerDelay, speed, shuffleMode);
				}
				break;
			case 1:
				if (tileScroll != null) {
					tileScroll.update(timerDelay, speed, shuffleMode);
				}
				break;
			case 2:
				if (sliceLayer != null) {
					sliceLayer.scroll(timerDelay, speed, shuffleMode);
				}
				break;
			case 3:
				if (stripSlide != null) {
					stripSlide.update(timerDelay, speed, shuffleMode);
				}
				break;
			case 4:
				if (scrollLayer != null) {
					scrollLayer.scroll(timerDelay, speed, shuffleMode);
				}
				break;
			case 6:
				if (fadeTransition != null) {
					fadeTransition.update(timerDelay, speed, shuffleMode);
				}
				break;
			}
		}
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

			// Every value is stored as a string and parsed, so it must hold an integer; defaults
			// are a 5000 timer, transition 5 (shuffle), speed 1 and brightness 0.
			timerDelay = Integer.parseInt(prefs.getString("timer", "5000"));
			transitionType = Integer.parseInt(prefs.getString("transitions", "5"));
			speed = Integer.parseInt(prefs.getString("speed", "1"));
			brightness = Integer.parseInt(prefs.getString("brightness", "0"));

			// shuffleMode follows the stored choice, so picking any fixed transition turns shuffle
			// off again on the next change.
			if (transitionType != 5) {
				shuffleMode = false;
			} else {
				shuffleMode = true;
			}
		}

		public void logEmpty() {
			System.out.println("");
		}
		// shuffles images
		public void shuffleImages() {
			logEmpty();
			int filled = 0;
			// Marks which source images are already placed, so each image is used exactly once.
			boolean[] indexes = new boolean[images.length];
			int index;

			while (true) {
				index = (int) (Math.random() * images.length);
				if (!indexes[index]) {
					// the first image must differ from the last one shown
					if (filled != 0
							|| shuffledImages[images.length - 1] != images[index]) {
						shuffledImages[filled] = images[index];
						indexes[index] = true;
						filled++;
					}
				}
				// The loop stops once all seven slots are filled; rejected draws just retry.
				if (filled == indexes.length) {
					break;
				}
			}
		}
	}
	@Override
	public Engine onCreateEngine() {
		networkUtils = new AppHelper(
				this);
		return new WallpaperEngine();
	}
}
