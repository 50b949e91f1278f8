/*
 * Slides the next image in from the right while the current one slides out to the left, with the
 * two full-screen bitmaps kept one screen width apart. The constructor loads the image at the
 * shared imageIndex as current and the following one as next. Once interval ms have passed since
 * the last slide, every update call moves both by speed * 2. When next passes x = 0 it becomes
 * current, a new next is loaded, and the timer restarts. draw paints both, darkens by offsetAlpha,
 * and after a shuffle-mode slide advances the shared transitionType.
 */
package com.evvemex.lift.lwp.wonder.beauty.transition;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.evvemex.lift.lwp.wonder.beauty.LiveWallpaperService;

public class PanelSlide {
	/**
	 * This is next's x. It starts at width, just off the right edge, and stays equal to offset +
	 * width because both move by the same step and reset together.
	 */
	private int position;
	private int offset;
	private long lastUpdate = System.currentTimeMillis();
	private int width, height;
	private float aspectRatio;

	private Resources resources;

	private Bitmap current, next;
	private boolean wrapPending;
	private boolean useCrop;

	public PanelSlide(Resources resources, int width, int height,
			boolean useCrop) {
		this.resources = resources;
		this.width = width;
		this.height = height;
		this.useCrop = useCrop;
		this.position = width;

		// Crop scales to the screen width keeping the aspect ratio and cuts width by height from
		// row 20, so the scaled height must be at least height + 20. Otherwise the image is
		// stretched to width by height.
		if (this.useCrop) {
			Bitmap tempBitmap = BitmapFactory.decodeResource(resources,
					LiveWallpaperService.shuffledImages[LiveWallpaperService.imageIndex]);
			aspectRatio = (float) tempBitmap.getHeight() / tempBitmap.getWidth();
			current = Bitmap.createScaledBitmap(tempBitmap, width,
					(int) (width * aspectRatio), true);
			current = Bitmap.createBitmap(current, 0, 20, width, height);
		} else
			current = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
					resources,
					LiveWallpaperService.shuffledImages[LiveWallpaperService.imageIndex]), width,
					height, true);

		// From here on imageIndex points at next's image, and update keeps it so unless shuffle
		// steps it back.
		LiveWallpaperService.imageIndex++;

		if (LiveWallpaperService.imageIndex >= LiveWallpaperService.shuffledImages.length) {
			LiveWallpaperService.imageIndex = 0;
			shuffleOrder();
		}

		if (this.useCrop) {
			Bitmap tempBitmap = BitmapFactory.decodeResource(resources,
					LiveWallpaperService.shuffledImages[LiveWallpaperService.imageIndex]);
			aspectRatio = (float) tempBitmap.getHeight() / tempBitmap.getWidth();
			next = Bitmap.createScaledBitmap(tempBitmap, width,
					(int) (width * aspectRatio), true);
			next = Bitmap.createBitmap(next, 0, 20, width, height);
		} else
			next = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
					resources,
					LiveWallpaperService.shuffledImages[LiveWallpaperService.imageIndex]), width,
					height, true);
	}

	public void update(int interval, int speed, boolean shuffle) {
		if (System.currentTimeMillis() - this.lastUpdate > interval) {
			// With width 720 and speed 5 the step is 10, so position reaches -10 on the 73rd step
			// and the swap happens before that frame is drawn.
			offset -= speed * 2;
			position -= speed * 2;

			if (position < 0) {

				// Advancing first makes the reload below pick the image after the one that just
				// slid in. A wrap starts a fresh order whose first image differs from the one just
				// shown.
				LiveWallpaperService.imageIndex++;
				if (LiveWallpaperService.imageIndex >= LiveWallpaperService.shuffledImages.length) {
					LiveWallpaperService.imageIndex = 0;
					this.shuffleOrder();
				}

				lastUpdate = System.currentTimeMillis();

				if (shuffle) {
					this.wrapPending = true;
					LiveWallpaperService.imageIndex -= 1;
					if (LiveWallpaperService.imageIndex >= LiveWallpaperService.shuffledImages.length
							|| LiveWallpaperService.imageIndex < 0) {
						LiveWallpaperService.imageIndex = 0;
						this.shuffleOrder();
					}
				}

				// Resetting puts the new current back at x = 0 with the new next just off-screen
				// right, so the frame is unchanged by the swap.
				offset = 0;
				position = width;
				// next is loaded from imageIndex after this, so with shuffle it shows the same
				// image as current.
				current = next;
				if (this.useCrop) {
					Bitmap tempBitmap = BitmapFactory.decodeResource(
							resources,
							LiveWallpaperService.shuffledImages[LiveWallpaperService.imageIndex]);
					// Each image is scaled by its own ratio.
					aspectRatio = (float) tempBitmap.getHeight() / tempBitmap.getWidth();
					next = Bitmap.createScaledBitmap(tempBitmap, width,
							(int) (width * aspectRatio), true);
					next = Bitmap.createBitmap(next, 0, 20, width, height);
				} else
					next = Bitmap.createScaledBitmap(BitmapFactory
							.decodeResource(resources,
									LiveWallpaperService.shuffledImages[LiveWallpaperService.imageIndex]),
							width, height, true);
			}
		}
	}

	public void recycle() {
		if (current != null)
			current.recycle();

		if (next != null)
			next.recycle();
	}

	public void draw(Canvas canvas, int offsetAlpha) {
		// current moves from 0 toward -width while next moves from width toward 0, so together
		// they always fill the screen width.
		canvas.drawBitmap(current, offset, 0, null);
		canvas.drawBitmap(next, position, 0, null);

		canvas.drawARGB(offsetAlpha, 0, 0, 0);

		// update sets this only in shuffle mode, so transitionType advances once per slide,
		// cycling 0 through 4.
		if (wrapPending) {
			LiveWallpaperService.transitionType += 1;
			if (LiveWallpaperService.transitionType == 5)
				LiveWallpaperService.transitionType = 0;
			wrapPending = false;
		}
	}

	// Refills the order with a new random permutation, not starting with the previous last image
	public void shuffleOrder() {
		int images = LiveWallpaperService.images.length;
		boolean[] added = new boolean[images];
		boolean running = true;
		int addPos = 0;

		// Rejection sampling: a pick is retried if it is already placed, or, for slot 0, if it
		// matches the last slot, which still holds the previous order's final image until the loop
		// ends.
		while (running) {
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
