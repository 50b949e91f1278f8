/*
 * Fades one full-screen image out to transparent and back in, loading the next image of
 * LiveWallpaperService's shared order each time it reaches fully transparent. Fading only starts
 * once interval ms have passed since construction or since the last fully opaque peak, so interval
 * is how long an opaque image is held. After that, every update call moves alpha by speed. draw
 * paints the image with that alpha and darkens the frame by offsetAlpha. After a peak in shuffle
 * mode, draw also advances the shared transitionType.
 */
package com.evvemex.lift.lwp.wonder.beauty.transition;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.evvemex.lift.lwp.wonder.beauty.LiveWallpaperService;

public class FadeTransition {
	private int alpha;
	private long lastUpdate = System.currentTimeMillis();
	private int width, height;
	private float aspectRatio;

	/**
	 * This is +1 while fading in and -1 while fading out. It starts at 0, so the first step leaves
	 * alpha at 0 and goes straight into the reload branch, which sets it to +1.
	 */
	private int fadeDirection;

	private Resources resources;

	private boolean wrapPending;
	private boolean useCrop;

	private Bitmap current;
	private Paint paint;

	public FadeTransition(Resources resources, int width, int height,
						  boolean useCrop) {
		this.resources = resources;
		this.width = width;
		this.height = height;

		this.paint = new Paint();

		this.useCrop = useCrop;

		// Crop keeps the aspect ratio. A 1000x1500 image on a 720-wide screen gets ratio 1.5 and
		// is scaled to 720x1080, then a region of width by height is cut starting at row 20, which
		// needs 1080 >= height + 20. Without crop the image is stretched to exactly width by
		// height.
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

	}

	public void update(int interval, int speed, boolean shuffle) {
		if (System.currentTimeMillis() - this.lastUpdate > interval) {
			// alpha can pass 0 or 255 by less than speed before the direction flips. With speed
			// 10, 250 becomes 260 and then 250 again; the paint takes it clamped to 0..255.
			alpha += speed * this.fadeDirection;
			paint.setAlpha(Math.max(0, Math.min(255, alpha)));

			// Reaching zero is the only point where the image changes, so the swap is never
			// visible.
			if (alpha <= 0) {
				fadeDirection = 1;

				if (this.useCrop) {
					Bitmap tempBitmap = BitmapFactory.decodeResource(
							resources,
							LiveWallpaperService.shuffledImages[LiveWallpaperService.imageIndex]);
					aspectRatio = (float) tempBitmap.getHeight() / tempBitmap.getWidth();
					current = Bitmap.createScaledBitmap(tempBitmap, width,
							(int) (width * aspectRatio), true);
					current = Bitmap.createBitmap(current, 0, 20,
							width, height);
				} else
					current = Bitmap.createScaledBitmap(BitmapFactory
							.decodeResource(resources,
									LiveWallpaperService.shuffledImages[LiveWallpaperService.imageIndex]),
							width, height, true);

				// current already holds the image at imageIndex, so the increment points at the
				// image for the next fade-out. Running past the end rebuilds the order and
				// restarts at 0.
				LiveWallpaperService.imageIndex++;
				if (LiveWallpaperService.imageIndex >= LiveWallpaperService.shuffledImages.length) {
					LiveWallpaperService.imageIndex = 0;
					this.shuffleOrder();
				}
			} else if (alpha >= 255) {
				fadeDirection = -1;
				lastUpdate = System.currentTimeMillis();

				// Stepping back makes the next reload pick the image shown now. Stepping back from
				// 0 lands below 0, which resets the index to 0 with a fresh order.
				if (shuffle) {
					this.wrapPending = true;
					LiveWallpaperService.imageIndex -= 1;
					if (LiveWallpaperService.imageIndex >= LiveWallpaperService.shuffledImages.length
							|| LiveWallpaperService.imageIndex < 0) {
						LiveWallpaperService.imageIndex = 0;
						this.shuffleOrder();
					}
				}

			}
		}
	}

	public void recycle() {
		if (current != null)
			current.recycle();
	}

	public void draw(Canvas canvas, int offsetAlpha) {
		canvas.drawBitmap(current, 0, 0, paint);

		canvas.drawARGB(offsetAlpha, 0, 0, 0);

		// transitionType advances once, cycling 0 through 4, on the first draw after a shuffle
		// peak.
		if (this.wrapPending) {
			LiveWallpaperService.transitionType += 1;
			if (LiveWallpaperService.transitionType == 5)
				LiveWallpaperService.transitionType = 0;
			this.wrapPending = false;
		}
	}

	// Refills the order with a new random permutation, not starting with the previous last image
	public void shuffleOrder() {
		int images = LiveWallpaperService.images.length;
		boolean[] added = new boolean[images];
		boolean running = true;
		int addPos = 0;

		// Rejection sampling: a pick is retried if it is already placed, or, for slot 0, if it
		// equals the last slot. That slot still holds the previous order's last image because it
		// is written only at the end. With an old order A,B,C, slot 0 can only be A or B.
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
