/*
 * Splits the current image into four quarter tiles and moves each one diagonally outward toward
 * its own corner, exposing the next image, held in base, underneath. The constructor cuts the
 * tiles from the image at the shared imageIndex and loads the following image into base. Once
 * interval ms have passed since the last cycle, update moves the tiles by speed * 2 on both axes.
 * When tile0 has left horizontally, update advances imageIndex, recuts the tiles from base, loads
 * a new base and restarts the timer. draw paints base, then the tiles, then the offsetAlpha
 * darkening, and in shuffle mode may advance transitionType.
 */
package com.evvemex.lift.lwp.wonder.beauty.transition;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.evvemex.lift.lwp.wonder.beauty.LiveWallpaperService;

public class TileScroll {
	/**
	 * These are the top-left corners of the tiles: 0 is the top-left quadrant, 1 top-right, 2
	 * bottom-left and 3 bottom-right.
	 */
	private float offsetX0, offsetY0;
	private float offsetX1, offsetY1;
	private float offsetX2, offsetY2;
	private float offsetX3, offsetY3;

	private int width, height;
	/**
	 * Both are rounded down, so on a 721-wide screen the tiles span 720 columns and the last
	 * column shows base throughout.
	 */
	private int halfWidth, halfHeight;
	private float aspectRatio;
	/**
	 * update sets this at cycle end in shuffle mode, and draw clears it once it has advanced
	 * transitionType.
	 */
	private boolean wrapped;
	private boolean useCrop;

	private Resources resources;
	private long lastUpdate = System.currentTimeMillis();

	private Bitmap tile0, tile1, tile2, tile3;
	/**
	 * This is the full-screen next image drawn beneath the tiles, and the source of the new tiles
	 * at the end of each cycle.
	 */
	private Bitmap base;

	public TileScroll(Resources resources, int width, int height, boolean useCrop) {
		this.resources = resources;
		this.width = width;
		this.height = height;

		halfWidth = width / 2;
		halfHeight = height / 2;

		offsetX0 = 0;
		offsetY0 = 0;
		offsetX1 = halfWidth;
		offsetY1 = 0;
		offsetX2 = 0;
		offsetY2 = halfHeight;
		offsetX3 = halfWidth;
		offsetY3 = halfHeight;

		this.useCrop = useCrop;

		// Crop scales to the screen width keeping the aspect ratio and cuts width by height from
		// row 20, which needs a scaled height of at least height + 20. Otherwise the image is
		// stretched to width by height.
		if (this.useCrop) {
			Bitmap tempBitmap = BitmapFactory.decodeResource(resources,
					LiveWallpaperService.shuffledImages[LiveWallpaperService.imageIndex]);
			aspectRatio = (float) tempBitmap.getHeight() / tempBitmap.getWidth();
			base = Bitmap.createScaledBitmap(tempBitmap, width,
					(int) (width * aspectRatio), true);
			base = Bitmap.createBitmap(base, 0, 20, width, height);
		} else
			base = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
					resources,
					LiveWallpaperService.shuffledImages[LiveWallpaperService.imageIndex]), width,
					height, true);

		tile0 = Bitmap.createBitmap(base, (int) offsetX0, (int) offsetY0,
				halfWidth, halfHeight);
		tile1 = Bitmap.createBitmap(base, (int) offsetX1, (int) offsetY1,
				halfWidth, halfHeight);
		tile2 = Bitmap.createBitmap(base, (int) offsetX2, (int) offsetY2,
				halfWidth, halfHeight);
		tile3 = Bitmap.createBitmap(base, (int) offsetX3, (int) offsetY3,
				halfWidth, halfHeight);

		// After this, imageIndex points at base's image. A wrap starts a fresh order at 0.
		LiveWallpaperService.imageIndex++;
		if (LiveWallpaperService.imageIndex >= LiveWallpaperService.shuffledImages.length) {
			LiveWallpaperService.imageIndex = 0;
			shuffleOrder();
		}

		if (this.useCrop) {
			Bitmap tempBitmap = BitmapFactory.decodeResource(resources,
					LiveWallpaperService.shuffledImages[LiveWallpaperService.imageIndex]);
			aspectRatio = (float) tempBitmap.getHeight() / tempBitmap.getWidth();
			base = Bitmap.createScaledBitmap(tempBitmap, width,
					(int) (width * aspectRatio), true);
			base = Bitmap.createBitmap(base, 0, 20, width, height);
		} else
			base = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
					resources,
					LiveWallpaperService.shuffledImages[LiveWallpaperService.imageIndex]), width,
					height, true);
	}

	public void update(int interval, int speed, boolean shuffle) {
		// lastUpdate is reset only at cycle end, so interval is the pause between cycles, and
		// every call moves the tiles while a cycle runs.
		if (System.currentTimeMillis() - this.lastUpdate > interval) {
			// Each tile moves away from the centre on both axes: tile 0 up-left, 1 up-right, 2
			// down-left and 3 down-right.
			offsetX0 -= speed * 2;
			offsetY0 -= speed * 2;
			offsetX1 += speed * 2;
			offsetY1 -= speed * 2;
			offsetX2 -= speed * 2;
			offsetY2 += speed * 2;
			offsetX3 += speed * 2;
			offsetY3 += speed * 2;

			// Only tile0's x is tested, but all tiles move by the same amount. With halfWidth 360
			// and speed 5 the cycle ends on the 37th step, when each tile has moved 370 px on each
			// axis.
			if (offsetX0 < -halfWidth) {
				lastUpdate = System.currentTimeMillis();

				// With shuffle the index is stepped back before the increment below, so it stays
				// on the image now shown. A step below 0 restarts at 0 with a fresh order.
				if (shuffle) {
					wrapped = true;
					LiveWallpaperService.imageIndex -= 1;
					if (LiveWallpaperService.imageIndex >= LiveWallpaperService.shuffledImages.length
							|| LiveWallpaperService.imageIndex < 0) {
						LiveWallpaperService.imageIndex = 0;
						this.shuffleOrder();
					}
				}

				LiveWallpaperService.imageIndex++;
				if (LiveWallpaperService.imageIndex >= LiveWallpaperService.shuffledImages.length) {
					LiveWallpaperService.imageIndex = 0;
					this.shuffleOrder();
				}

				// The tiles return to their quadrants, cut from base, which is the image just
				// uncovered, so the frame does not change. base has to be read before it is
				// reloaded below.
				offsetX0 = 0;
				offsetY0 = 0;
				offsetX1 = halfWidth;
				offsetY1 = 0;
				offsetX2 = 0;
				offsetY2 = halfHeight;
				offsetX3 = halfWidth;
				offsetY3 = halfHeight;

				tile0 = Bitmap.createBitmap(base, (int) offsetX0,
						(int) offsetY0, halfWidth, halfHeight);
				tile1 = Bitmap.createBitmap(base, (int) offsetX1,
						(int) offsetY1, halfWidth, halfHeight);
				tile2 = Bitmap.createBitmap(base, (int) offsetX2,
						(int) offsetY2, halfWidth, halfHeight);
				tile3 = Bitmap.createBitmap(base, (int) offsetX3,
						(int) offsetY3, halfWidth, halfHeight);

				// If decoding or scaling runs out of memory, the error is printed and base keeps
				// the last value assigned to it, so draw still has a bitmap to paint.
				try {
					// Each image is scaled by its own ratio.
					if (useCrop) {
						Bitmap tempBitmap = Bitmap
								.createBitmap(BitmapFactory.decodeResource(resources,
										LiveWallpaperService.shuffledImages[LiveWallpaperService.imageIndex]));
						aspectRatio = (float) tempBitmap.getHeight() / tempBitmap.getWidth();
						base = Bitmap.createScaledBitmap(tempBitmap, width,
								(int) (width * aspectRatio), true);
						base = Bitmap.createBitmap(base, 0, 20, width,
								height);
					} else
						base = Bitmap.createScaledBitmap(Bitmap
								.createBitmap(BitmapFactory.decodeResource(
										resources,
										LiveWallpaperService.shuffledImages[LiveWallpaperService.imageIndex])),
								width, height, true);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void recycle() {
		if (tile0 != null)
			tile0.recycle();
		if (tile1 != null)
			tile1.recycle();
		if (tile2 != null)
			tile2.recycle();
		if (tile3 != null)
			tile3.recycle();
		if (base != null)
			base.recycle();
	}

	public void draw(Canvas canvas, int offsetAlpha) {
		// base goes first so the tiles cover it until they move apart.
		canvas.drawBitmap(base, 0, 0, null);
		canvas.drawBitmap(tile0, offsetX0, offsetY0, null);
		canvas.drawBitmap(tile1, offsetX1, offsetY1, null);
		canvas.drawBitmap(tile2, offsetX2, offsetY2, null);
		canvas.drawBitmap(tile3, offsetX3, offsetY3, null);

		canvas.drawARGB(offsetAlpha, 0, 0, 0);

		// update sets this only in shuffle mode, so transitionType advances once per finished
		// cycle, cycling 0 through 4.
		if (wrapped) {
			LiveWallpaperService.transitionType += 1;
			if (LiveWallpaperService.transitionType == 5)
				LiveWallpaperService.transitionType = 0;
			wrapped = false;
		}
	}

	// Refills the order with a new random permutation, not starting with the previous last image
	public void shuffleOrder() {
		// Rejection sampling: a pick is retried if it is already placed, or, for slot 0, if it
		// matches the last slot, which still holds the previous order's final image.
		int images = LiveWallpaperService.images.length;
		boolean[] added = new boolean[images];
		boolean running = true;
		int addPos = 0;

		while (running) {
			int rand = (int) (Math.random() * LiveWallpaperService.images.length);

			if (added[rand])
				continue;

			if (addPos == 0 && LiveWallpaperService.shuffledImages[images - 1] == LiveWallpaperService.images[rand])
				continue;

			LiveWallpaperService.shuffledImages[addPos] = LiveWallpaperService.images[rand];
			added[rand] = true;
			addPos++;

			if (addPos == images)
				running = false;
		}
	}
}
