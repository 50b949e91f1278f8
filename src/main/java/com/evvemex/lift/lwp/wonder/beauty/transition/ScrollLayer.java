/*
 * Animates a vertical slide between two wallpaper images: the next image sits one screen height
 * above the current one, and both move down together until the next one fills the screen. At that
 * point the next image becomes the current one and a new next image is decoded. The constructor
 * and scroll read and advance static state held in LiveWallpaperService, namely the shuffled image
 * list and imageIndex, and draw advances transitionType. scroll must be called repeatedly to move
 * the images and draw to paint them.
 */
package com.evvemex.lift.lwp.wonder.beauty.transition;

import static com.evvemex.lift.lwp.wonder.beauty.LiveWallpaperService.imageIndex;
import static com.evvemex.lift.lwp.wonder.beauty.LiveWallpaperService.images;
import static com.evvemex.lift.lwp.wonder.beauty.LiveWallpaperService.shuffledImages;
import static com.evvemex.lift.lwp.wonder.beauty.LiveWallpaperService.transitionType;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class ScrollLayer {

	private int width, height;
	private float aspectRatio;
	private boolean cropped;

	private Bitmap currentBitmap;
	private int currentOffsetY;
	private Bitmap nextBitmap;
	private int nextOffsetY;
	/**
	 * Set by scroll when shuffle is on, and cleared by the next draw, which then advances
	 * transitionType once.
	 */
	private boolean wrapped;

	private Resources resources;

	/**
	 * Reset only when a new image takes over, so transitionDelay in scroll acts as a pause on each
	 * image before its slide starts.
	 */
	private long lastUpdateTime = System.currentTimeMillis();

	public ScrollLayer(Resources resources, int width, int height, boolean cropped) {
		this.resources = resources;
		this.width = width;
		this.height = height;

		this.nextOffsetY = -height;
		this.cropped = cropped;

		if (!cropped) {
			Bitmap decodeResource = BitmapFactory.decodeResource(resources,
					shuffledImages[imageIndex]);
			this.currentBitmap = Bitmap.createScaledBitmap(decodeResource, width,
					height, true);
		} else {
			Bitmap first = BitmapFactory.decodeResource(resources, shuffledImages[imageIndex]);
			// Each image is scaled by its own ratio.
			aspectRatio = ((float)first.getHeight()/(float)first.getWidth());
			
			// Cropped mode keeps the aspect ratio and cuts a width by height window starting 20
			// pixels down. A 1000x1500 image on a 720-wide screen scales to 720x1080, so height
			// must be at most 1060 or createBitmap throws.
			currentBitmap = Bitmap.createScaledBitmap(first, width , (int) (width*aspectRatio), true);
			currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 20, width, height);
		}

		imageIndex = imageIndex + 1;
		if (imageIndex >= shuffledImages.length) {
			imageIndex = 0;
			shuffleOrder();
		}
		if (cropped) {

			Bitmap first = BitmapFactory.decodeResource(resources, shuffledImages[imageIndex]);
			aspectRatio = ((float)first.getHeight()/(float)first.getWidth());
			nextBitmap = Bitmap.createScaledBitmap(first, width, (int) (width*aspectRatio), true);
			nextBitmap = Bitmap.createBitmap(nextBitmap, 0, 20, width, height);
		} else {
			Bitmap decodeResource = BitmapFactory.decodeResource(resources,
					shuffledImages[imageIndex]);

			nextBitmap = Bitmap.createScaledBitmap(decodeResource, width, height, true);
		}
	}

	public void scroll(int transitionDelay, int speed, boolean shuffle) {
		if ((System.currentTimeMillis() - this.lastUpdateTime) > transitionDelay) {
			// Both offsets move by the same step, so they stay height apart. With height 800 and
			// speed 5, each call adds 10, and nextOffsetY reaches 0 after 80 calls and passes it
			// on the 81st.
			this.nextOffsetY = (this.nextOffsetY + (speed * 2));
			this.currentOffsetY = (this.currentOffsetY + (speed * 2));

			// The next image has fully scrolled in: it becomes the current one
			if (this.nextOffsetY > 0) {

				imageIndex = imageIndex + 1;
				if (imageIndex >= shuffledImages.length) {
					imageIndex = 0;
					shuffleOrder();
				}
				this.lastUpdateTime = System.currentTimeMillis();

				// With shuffle, the index is stepped back to its value before the advance. If the
				// advance wrapped from the last entry to 0, the step back gives -1, which resets
				// to 0 with a second reshuffle.
				if (shuffle) {
					this.wrapped = true;
					imageIndex = imageIndex - 1;
					if (imageIndex >= shuffledImages.length || imageIndex < 0) {
						imageIndex = 0;
						shuffleOrder();
					}
				}

				this.nextOffsetY = -this.height;
				this.currentOffsetY = 0;

				this.currentBitmap = this.nextBitmap;

				if (!cropped) {
					Bitmap decodeResource = BitmapFactory.decodeResource(resources,
							shuffledImages[imageIndex]);

					this.nextBitmap = Bitmap.createScaledBitmap(decodeResource,
							this.width, this.height, true);
				} else {
					Bitmap first = BitmapFactory.decodeResource(resources, shuffledImages[imageIndex]);
					aspectRatio = ((float)first.getHeight()/(float)first.getWidth());
					nextBitmap = Bitmap.createScaledBitmap(first, width,
							(int) (width*aspectRatio), true);
					nextBitmap = Bitmap.createBitmap(nextBitmap, 0, 20, width, height);
				}
			}
		}
	}

	public void release() {
		if (this.currentBitmap != null) {
			this.currentBitmap.recycle();
		}
		if (this.nextBitmap != null) {
			this.nextBitmap.recycle();
		}
	}

	public void draw(Canvas canvas, int alpha) {

		// The two images meet edge to edge, and drawARGB then darkens the whole frame with black
		// at the given alpha.
		canvas.drawBitmap(this.nextBitmap, 0, this.nextOffsetY, null);
		canvas.drawBitmap(this.currentBitmap, 0, this.currentOffsetY, null);
		canvas.drawARGB(alpha, 0, 0, 0);

		if (wrapped) {
			transitionType = transitionType + 1;
			if (transitionType == 5) {
				transitionType = 0;
			}
			wrapped = false;
		}
	}

	// Fills the shuffled list with a random order of all images, avoiding
	// starting with the image that ended the previous order
	public void shuffleOrder() {

		boolean shuffling = true;
		int newCount = 0;
		boolean[] shuffledFlags = new boolean[images.length];
		// Random indices already marked in shuffledFlags are skipped, and the loop ends once
		// images.length slots are filled. Until the first pick, the last slot still holds the
		// previous order's final image.
		while (shuffling) {
			int rand = (int) (Math.random() * images.length);

			if (shuffledFlags[rand] == true) {
				continue;
			} else {
				if (newCount == 0
						&& shuffledImages[images.length - 1] == images[rand]) {
					continue;
				}
				shuffledImages[newCount] = images[rand];
				shuffledFlags[rand] = true;
				newCount++;
			}

			if (newCount == images.length) {
				shuffling = false;
			}
		}
	}
}
