/*
 * Clears the current image off the screen in ten horizontal strips, one at a time and alternately
 * to the right and left, exposing the next image drawn beneath them. The constructor cuts the
 * strips from the image at the shared imageIndex and loads the following image into nextBitmap.
 * update walks a chain of flags so that only one strip moves at a time. When the last strip is
 * gone, update advances imageIndex, recuts the strips from nextBitmap, loads a new nextBitmap, and
 * restarts both the chain and the interval timer. draw paints nextBitmap, then the strips, then
 * the offsetAlpha darkening, and in shuffle mode advances transitionType.
 */
package com.evvemex.lift.lwp.wonder.beauty.transition;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.evvemex.lift.lwp.wonder.beauty.LiveWallpaperService;

public class StripSlide {
	/**
	 * These are screen positions. Each Y stays at the strip's index times stripHeight, and only X
	 * moves.
	 */
	private float strip1X, strip1Y;
	private float strip2X, strip2Y;
	private float strip3X, strip3Y;
	private float strip4X, strip4Y;
	private float strip5X, strip5Y;
	private float strip6X, strip6Y;
	private float strip7X, strip7Y;
	private float strip8X, strip8Y;
	private float strip9X, strip9Y;
	private float strip10X, strip10Y;

	private int width, height;
	/**
	 * This is height / 10 rounded down. On a 1285-high screen the strips are 128 high and the
	 * bottom 5 rows are never covered, so nextBitmap shows there throughout.
	 */
	private int stripHeight;
	private float aspectRatio;
	/**
	 * starting, the nine phase flags and cycleDone form a chain. Between update calls exactly one
	 * of starting and the phase flags is true, and cycleDone is true only inside update.
	 */
	private boolean starting = true;

	private boolean firstPhase;
	private boolean secondPhase;
	private boolean thirdPhase;
	private boolean fourthPhase;
	private boolean fifthPhase;
	private boolean sixthPhase;
	private boolean seventhPhase;
	private boolean eighthPhase;
	private boolean ninthPhase;

	private Resources resources;
	private long lastUpdate = System.currentTimeMillis();

	boolean cycleDone;

	private Bitmap strip1Bitmap, strip2Bitmap, strip3Bitmap;
	private Bitmap strip4Bitmap, strip5Bitmap, strip6Bitmap;
	private Bitmap strip7Bitmap, strip8Bitmap, strip9Bitmap;
	private Bitmap strip10Bitmap;
	/**
	 * This is the full-screen image beneath the strips. It is also the source the strips are recut
	 * from at the end of each cycle.
	 */
	Bitmap nextBitmap;

	/**
	 * update sets this at cycle end in shuffle mode, and draw clears it once it has advanced
	 * transitionType.
	 */
	private boolean drawPending;

	private boolean useCrop;

	public StripSlide(Resources resources, int width, int height,
			boolean useCrop) {
		this.resources = resources;
		this.width = width;
		this.height = height;

		this.stripHeight = height / 10;

		strip1X = 0;
		strip1Y = 0;
		strip2X = 0;
		strip2Y = stripHeight;
		strip3X = 0;
		strip3Y = stripHeight * 2;
		strip4X = 0;
		strip4Y = stripHeight * 3;
		strip5X = 0;
		strip5Y = stripHeight * 4;
		strip6X = 0;
		strip6Y = stripHeight * 5;
		strip7X = 0;
		strip7Y = stripHeight * 6;
		strip8X = 0;
		strip8Y = stripHeight * 7;
		strip9X = 0;
		strip9Y = stripHeight * 8;
		strip10X = 0;
		strip10Y = stripHeight * 9;
		this.useCrop = useCrop;

		Bitmap bitmap;

		if (this.useCrop) {
			Bitmap tempBitmap = BitmapFactory.decodeResource(resources,
					LiveWallpaperService.shuffledImages[LiveWallpaperService.imageIndex]);
			aspectRatio = (float) tempBitmap.getHeight() / tempBitmap.getWidth();
			bitmap = Bitmap.createScaledBitmap(tempBitmap, width,
					(int) (width * aspectRatio), true);
			bitmap = Bitmap.createBitmap(bitmap, 0, 20, width, height);
		} else
			bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
					resources,
					LiveWallpaperService.shuffledImages[LiveWallpaperService.imageIndex]), width,
					height, true);

		// The ten strips lie edge to edge, so together they rebuild rows 0 up to 10 * stripHeight
		// of the image.
		strip1Bitmap = Bitmap.createBitmap(bitmap, (int) strip1X,
				(int) strip1Y, width, stripHeight);
		strip2Bitmap = Bitmap.createBitmap(bitmap, (int) strip2X,
				(int) strip2Y, width, stripHeight);
		strip3Bitmap = Bitmap.createBitmap(bitmap, (int) strip3X,
				(int) strip3Y, width, stripHeight);
		strip4Bitmap = Bitmap.createBitmap(bitmap, (int) strip4X,
				(int) strip4Y, width, stripHeight);
		strip5Bitmap = Bitmap.createBitmap(bitmap, (int) strip5X,
				(int) strip5Y, width, stripHeight);
		strip6Bitmap = Bitmap.createBitmap(bitmap, (int) strip6X,
				(int) strip6Y, width, stripHeight);
		strip7Bitmap = Bitmap.createBitmap(bitmap, (int) strip7X,
				(int) strip7Y, width, stripHeight);
		strip8Bitmap = Bitmap.createBitmap(bitmap, (int) strip8X,
				(int) strip8Y, width, stripHeight);
		strip9Bitmap = Bitmap.createBitmap(bitmap, (int) strip9X,
				(int) strip9Y, width, stripHeight);
		strip10Bitmap = Bitmap.createBitmap(bitmap, (int) strip10X,
				(int) strip10Y, width, stripHeight);

		// After this, imageIndex points at nextBitmap's image. A wrap starts a fresh order at 0.
		LiveWallpaperService.imageIndex++;
		if (LiveWallpaperService.imageIndex >= LiveWallpaperService.shuffledImages.length) {
			LiveWallpaperService.imageIndex = 0;
			shuffleOrder();
		}
		if (this.useCrop) {
			Bitmap tempBitmap = BitmapFactory.decodeResource(resources,
					LiveWallpaperService.shuffledImages[LiveWallpaperService.imageIndex]);
			aspectRatio = (float) tempBitmap.getHeight() / tempBitmap.getWidth();
			nextBitmap = Bitmap.createScaledBitmap(tempBitmap, width,
					(int) (width * aspectRatio), true);
			nextBitmap = Bitmap.createBitmap(nextBitmap, 0, 20, width,
					height);
		} else
			nextBitmap = Bitmap.createScaledBitmap(BitmapFactory
					.decodeResource(resources,
							LiveWallpaperService.shuffledImages[LiveWallpaperService.imageIndex]), width,
							height, true);
	}

	public void update(int interval, int speed, boolean shuffle) {
		// lastUpdate is reset only at cycle end, so interval is the pause between cycles. Once it
		// has passed, every call moves a strip.
		if (System.currentTimeMillis() - this.lastUpdate > interval) {
			if (starting == true) {
				// Odd strips move right and even strips move left, by speed * 12 per step. With
				// width 720 and speed 5 the step is 60, so a strip takes 12 steps to reach 720 or
				// -720.
				strip1X += speed * 12;
				if (strip1X >= width) {
					starting = false;
					firstPhase = true;
				}
			}

			// The flag checks run in order within one call, so when a strip finishes, the next
			// strip takes its first step in the same call.
			if (firstPhase) {
				strip2X -= speed * 12;
				if (strip2X <= -width) {
					firstPhase = false;
					secondPhase = true;
				}
			}

			if (secondPhase) {
				strip3X += speed * 12;

				if (strip3X >= width) {
					secondPhase = false;
					thirdPhase = true;
				}
			}

			if (thirdPhase) {
				strip4X -= speed * 12;

				if (strip4X <= -width) {
					thirdPhase = false;
					fourthPhase = true;
				}
			}

			if (fourthPhase) {
				strip5X += speed * 12;

				if (strip5X >= width) {
					fourthPhase = false;
					fifthPhase = true;
				}
			}

			if (fifthPhase) {
				strip6X -= speed * 12;

				if (strip6X <= -width) {
					fifthPhase = false;
					sixthPhase = true;
				}
			}

			if (sixthPhase) {
				strip7X += speed * 12;

				if (strip7X >= width) {
					sixthPhase = false;
					seventhPhase = true;
				}
			}

			if (seventhPhase) {
				strip8X -= speed * 12;

				if (strip8X <= -width) {
					seventhPhase = false;
					eighthPhase = true;
				}
			}

			if (eighthPhase) {
				strip9X += speed * 12;

				if (strip9X >= width) {
					eighthPhase = false;
					ninthPhase = true;
				}
			}

			if (ninthPhase) {
				strip10X -= speed * 12;

				// The test is strictly below -width, so with the numbers above strip 10 needs a
				// 13th step, to -780.
				if (strip10X < -width) {
					ninthPhase = false;
					cycleDone = true;
				}
			}

			// The increment and, with shuffle, the step back leave imageIndex on the image just
			// uncovered. A step outside the range restarts at 0 with a fresh order.
			if (cycleDone) {
				LiveWallpaperService.imageIndex++;
				if (LiveWallpaperService.imageIndex >= LiveWallpaperService.shuffledImages.length) {
					LiveWallpaperService.imageIndex = 0;
					shuffleOrder();
				}

				// Restarting the timer holds the uncovered image still for interval ms before the
				// next cycle.
				lastUpdate = System.currentTimeMillis();

				if (shuffle) {
					drawPending = true;
					LiveWallpaperService.imageIndex -= 1;
					if (LiveWallpaperService.imageIndex >= LiveWallpaperService.shuffledImages.length
							|| LiveWallpaperService.imageIndex < 0) {
						LiveWallpaperService.imageIndex = 0;
						shuffleOrder();
					}
				}

				// The strips go back to their home rows at x = 0 so the new strips cover the
				// screen again.
				strip1X = 0;
				strip1Y = 0;
				strip2X = 0;
				strip2Y = stripHeight;
				strip3X = 0;
				strip3Y = stripHeight * 2;
				strip4X = 0;
				strip4Y = stripHeight * 3;
				strip5X = 0;
				strip5Y = stripHeight * 4;
				strip6X = 0;
				strip6Y = stripHeight * 5;
				strip7X = 0;
				strip7Y = stripHeight * 6;
				strip8X = 0;
				strip8Y = stripHeight * 7;
				strip9X = 0;
				strip9Y = stripHeight * 8;
				strip10X = 0;
				strip10Y = stripHeight * 9;

				// The new strips show the image just uncovered, so putting them back does not
				// change the frame. They must be cut before nextBitmap is recycled below.
				strip1Bitmap = Bitmap.createBitmap(nextBitmap, (int) strip1X,
						(int) strip1Y, width, stripHeight);
				strip2Bitmap = Bitmap.createBitmap(nextBitmap, (int) strip2X,
						(int) strip2Y, width, stripHeight);
				strip3Bitmap = Bitmap.createBitmap(nextBitmap, (int) strip3X,
						(int) strip3Y, width, stripHeight);
				strip4Bitmap = Bitmap.createBitmap(nextBitmap, (int) strip4X,
						(int) strip4Y, width, stripHeight);
				strip5Bitmap = Bitmap.createBitmap(nextBitmap, (int) strip5X,
						(int) strip5Y, width, stripHeight);
				strip6Bitmap = Bitmap.createBitmap(nextBitmap, (int) strip6X,
						(int) strip6Y, width, stripHeight);
				strip7Bitmap = Bitmap.createBitmap(nextBitmap, (int) strip7X,
						(int) strip7Y, width, stripHeight);
				strip8Bitmap = Bitmap.createBitmap(nextBitmap, (int) strip8X,
						(int) strip8Y, width, stripHeight);
				strip9Bitmap = Bitmap.createBitmap(nextBitmap, (int) strip9X,
						(int) strip9Y, width, stripHeight);
				strip10Bitmap = Bitmap.createBitmap(nextBitmap,
						(int) strip10X, (int) strip10Y, width, stripHeight);

				// nextBitmap stays null only until the reload below, within this same call.
				nextBitmap.recycle();
				nextBitmap = null;

				if (this.useCrop) {
					// Each image is scaled by its own ratio.
					Bitmap tempBitmap = BitmapFactory.decodeResource(resources,
							LiveWallpaperService.shuffledImages[LiveWallpaperService.imageIndex]);
					aspectRatio = (float) tempBitmap.getHeight() / tempBitmap.getWidth();
					nextBitmap = Bitmap.createScaledBitmap(tempBitmap,
							width, (int) (width * aspectRatio), true);
					nextBitmap = Bitmap.createBitmap(nextBitmap, 0, 20,
							width, height);
				} else
					nextBitmap = Bitmap.createScaledBitmap(
							Bitmap.createBitmap(BitmapFactory.decodeResource(
									resources,
									LiveWallpaperService.shuffledImages[LiveWallpaperService.imageIndex])),
							width, height, true);

				// Restarting at strip 1 and clearing cycleDone makes this block run once per
				// cycle.
				starting = true;
				cycleDone = false;
			}
		}
	}

	/**
	 * This releases all eleven bitmaps, after which draw would be painting recycled bitmaps.
	 */
	public void recycle() {
		if (strip1Bitmap != null)
			strip1Bitmap.recycle();
		if (strip2Bitmap != null)
			strip2Bitmap.recycle();
		if (strip3Bitmap != null)
			strip3Bitmap.recycle();
		if (strip4Bitmap != null)
			strip4Bitmap.recycle();
		if (strip5Bitmap != null)
			strip5Bitmap.recycle();
		if (strip6Bitmap != null)
			strip6Bitmap.recycle();
		if (strip7Bitmap != null)
			strip7Bitmap.recycle();
		if (strip8Bitmap != null)
			strip8Bitmap.recycle();
		if (strip9Bitmap != null)
			strip9Bitmap.recycle();
		if (strip10Bitmap != null)
			strip10Bitmap.recycle();
		if (nextBitmap != null)
			nextBitmap.recycle();
	}

	public void draw(Canvas canvas, int offsetAlpha) {
		// nextBitmap goes first so the strips drawn over it hide it until they slide away.
		canvas.drawBitmap(nextBitmap, 0, 0, null);
		canvas.drawBitmap(strip1Bitmap, strip1X, strip1Y, null);
		canvas.drawBitmap(strip2Bitmap, strip2X, strip2Y, null);
		canvas.drawBitmap(strip3Bitmap, strip3X, strip3Y, null);
		canvas.drawBitmap(strip4Bitmap, strip4X, strip4Y, null);
		canvas.drawBitmap(strip5Bitmap, strip5X, strip5Y, null);
		canvas.drawBitmap(strip6Bitmap, strip6X, strip6Y, null);
		canvas.drawBitmap(strip7Bitmap, strip7X, strip7Y, null);
		canvas.drawBitmap(strip8Bitmap, strip8X, strip8Y, null);
		canvas.drawBitmap(strip9Bitmap, strip9X, strip9Y, null);
		canvas.drawBitmap(strip10Bitmap, strip10X, strip10Y, null);

		// offsetAlpha 0 leaves the frame as it is, and 255 paints it fully black.
		canvas.drawARGB(offsetAlpha, 0, 0, 0);

		// update sets this only in shuffle mode, so transitionType advances once per cycle,
		// cycling 0 through 4.
		if (drawPending) {
			LiveWallpaperService.transitionType += 1;
			if (LiveWallpaperService.transitionType == 5)
				LiveWallpaperService.transitionType = 0;
			drawPending = false;
		}
	}

	// Refills the order with a new random permutation, not starting with the previous last image
	public void shuffleOrder() {
		int images = LiveWallpaperService.images.length;
		boolean[] added = new boolean[images];
		boolean running = true;
		int addPos = 0;

		while (running) {
			// Rejection sampling: a pick is retried if it is already placed, or, for slot 0, if it
			// matches the last slot, which still holds the previous order's final image.
			int rand = (int) (Math.random() * LiveWallpaperService.images.length);

			if (added[rand])
				continue;

			if (addPos == 0
					&& LiveWallpaperService.shuffledImages[images - 1] == LiveWallpaperService.images[rand])
				continue;

			LiveWallpaperService.shuffledImages[addPos] = LiveWallpaperService.images[rand];
			added[rand] = true;
			addPos++;

			if (addPos == images)
				running = false;
		}
	}
}
