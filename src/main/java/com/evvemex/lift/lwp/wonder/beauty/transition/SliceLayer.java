/*
 * Cuts the current wallpaper image into ten vertical strips and slides them off the screen one at
 * a time, alternating down and up, revealing the next image drawn full size behind them. A cycle
 * is a chain of phase flags: each strip moves until it is a full screen height away, then hands
 * over to the next flag. After the tenth strip, the strips are re-cut from the revealed image and
 * a new image is decoded behind them. Like ScrollLayer, it reads and advances imageIndex,
 * shuffledImages and transitionType, held statically in LiveWallpaperService. scroll drives the
 * motion, draw paints it, and release frees the bitmaps.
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

public class SliceLayer {
	
	
	private int width, height;
	private float aspectRatio;
	private Bitmap slice0Bitmap;
	private Bitmap slice1Bitmap;
	private Bitmap slice2Bitmap;
	private Bitmap slice3Bitmap;
	private Bitmap slice4Bitmap;
	private Bitmap slice5Bitmap;
	private Bitmap slice6Bitmap;
	private Bitmap slice7Bitmap;
	private Bitmap slice8Bitmap;
	private Bitmap slice9Bitmap;
	private boolean useCrop;

	private float slice0X;
	private float slice0Y;
	private int sliceWidth;
	private float slice1Y;
	private float slice1X;
	private float slice2Y;
	private float slice2X;
	private float slice3Y;
	private float slice3X;
	private float slice4Y;
	private float slice4X;
	private float slice5Y;
	private float slice5X;
	private float slice6Y;
	private float slice6X;
	private float slice7Y;
	private float slice7X;
	private float slice8Y;
	private float slice8X;
	private float slice9Y;
	private float slice9X;
	
	private Resources resources;

	private long lastUpdateTime = System.currentTimeMillis();
	/**
	 * Between calls to scroll, exactly one of the ten phase flags is true; phaseOne starts true,
	 * so the first move after the delay is strip 0.
	 */
	private boolean phaseOne = true;
	private boolean phaseTwo;
	private boolean phaseThree;
	private boolean phaseFour;
	private boolean phaseFive;
	private boolean phaseSix;
	private boolean phaseSeven;
	private boolean phaseEight;
	private boolean phaseNine;
	private boolean phaseTen;
	private boolean pendingTick;
	
	/**
	 * Holds the next image, already sized to the screen; draw paints it behind the strips so it
	 * shows as they leave.
	 */
	Bitmap sourceBitmap;
	boolean cycleDone;
	
	public SliceLayer(Resources resources, int width, int height, boolean useCrop) {

		this.resources = resources;
		this.width = width;
		this.height = height;
		
		// This uses integer division, so for widths that are not a multiple of 10 the rightmost
		// columns get no strip. Width 1085 gives 108, and the last 5 columns always show
		// sourceBitmap.
		sliceWidth = width/10;

		slice0X = 0;
		slice0Y = 0;

		slice1X = sliceWidth;
		slice1Y = 0;
		
		slice2X = sliceWidth*2;
		slice2Y = 0;
		
		slice3X = sliceWidth*3;
		slice3Y = 0;
		
		slice4X = sliceWidth*4;
		slice4Y = 0;
		
		slice5X = sliceWidth*5;
		slice5Y = 0;
		
		slice6X = sliceWidth*6;
		slice6Y = 0;
		
		slice7X = sliceWidth*7;
		slice7Y = 0;
		
		slice8X = sliceWidth*8;
		slice8Y = 0;
		
		slice9X = sliceWidth*9;
		slice9Y = 0;
		
		this.useCrop = useCrop;
		
		Bitmap bitmap;

		if (useCrop) {
			Bitmap first = BitmapFactory.decodeResource(resources, shuffledImages[imageIndex]);
			// Each image is scaled by its own ratio.
			aspectRatio = ((float)first.getHeight()/(float)first.getWidth());
			
			bitmap = Bitmap.createScaledBitmap(first, width , (int) (width*aspectRatio), true);
			// Same crop as in ScrollLayer: the image is scaled to the screen width keeping its
			// ratio, then a width by height window is cut 20 pixels from the top, so the scaled
			// height must be at least height plus 20.
			bitmap = Bitmap.createBitmap(bitmap, 0, 20, width, height);
		} else {
		
			Bitmap decodeResource = BitmapFactory.decodeResource(resources,
					shuffledImages[imageIndex]);
	
			bitmap = Bitmap.createScaledBitmap(decodeResource, width, height, true);
		}
				
		// Each strip is cut at its starting X with Y 0, so the ten strips laid side by side
		// reproduce the image.
		slice0Bitmap = Bitmap.createBitmap(bitmap, (int)slice0X, (int)slice0Y, sliceWidth, height);
		slice1Bitmap = Bitmap.createBitmap(bitmap, (int)slice1X, (int)slice1Y, sliceWidth, height);
		slice2Bitmap = Bitmap.createBitmap(bitmap, (int)slice2X, (int)slice2Y, sliceWidth, height);
		slice3Bitmap = Bitmap.createBitmap(bitmap, (int)slice3X, (int)slice3Y, sliceWidth, height);
		slice4Bitmap = Bitmap.createBitmap(bitmap, (int)slice4X, (int)slice4Y, sliceWidth, height);
		slice5Bitmap = Bitmap.createBitmap(bitmap, (int)slice5X, (int)slice5Y, sliceWidth, height);
		slice6Bitmap = Bitmap.createBitmap(bitmap, (int)slice6X, (int)slice6Y, sliceWidth, height);
		slice7Bitmap = Bitmap.createBitmap(bitmap, (int)slice7X, (int)slice7Y, sliceWidth, height);
		slice8Bitmap = Bitmap.createBitmap(bitmap, (int)slice8X, (int)slice8Y, sliceWidth, height);
		slice9Bitmap = Bitmap.createBitmap(bitmap, (int)slice9X, (int)slice9Y, sliceWidth, height);
		
		// Moves to the following entry so that sourceBitmap holds the image after the one in the
		// strips; reaching the end wraps to 0 and reshuffles.
		imageIndex = imageIndex + 1;
		if (imageIndex >= shuffledImages.length) {
			imageIndex = 0;
			shuffleOrder();
		}

		if (useCrop) {
			Bitmap first = BitmapFactory.decodeResource(resources, shuffledImages[imageIndex]);
			aspectRatio = ((float)first.getHeight()/(float)first.getWidth());
			sourceBitmap = Bitmap.createScaledBitmap(first, width, (int) (width*aspectRatio), true);
			sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 20, width, height);
		} else {
			Bitmap decodeResource = BitmapFactory.decodeResource(resources, shuffledImages[imageIndex]);
			sourceBitmap = Bitmap.createScaledBitmap(decodeResource, width, height, true);
		}
	}

	// Slides the slices out one after another, alternating down and up
	public void scroll(int transitionDelay, int speed, boolean shuffle) {
		
		// lastUpdateTime is reset only when a cycle ends, so the delay is a pause between cycles;
		// once it has passed, every call moves a strip.
		if (System.currentTimeMillis() - lastUpdateTime > transitionDelay) {
			if (phaseOne) {
				// Strips move 12 times speed per call. With speed 5 and height 1280, strip 0
				// reaches 1320 and ends its phase on the 22nd call.
				this.slice0Y += (speed * 12);
				if (this.slice0Y >= height) {
					phaseOne = false;
					phaseTwo = true;
				}
			}		
			
			// The phase blocks run in order within one call, so when a phase ends, the next strip
			// already moves in that same call.
			if (phaseTwo) {
				this.slice1Y -= (speed * 12);
				if (this.slice1Y <= -height) {
					phaseTwo = false;
					phaseThree = true;
				}
			}
			
			if (phaseThree) {
				this.slice2Y += (speed * 12);
				if (this.slice2Y >= height) {
					phaseThree = false;
					phaseFour = true;
				}
			}
			
			if (phaseFour) {
				this.slice3Y -= (speed * 12);
				if (this.slice3Y <= -height) {
					phaseFour = false;
					phaseFive = true;
				}
			}
			
			if (phaseFive) {
				this.slice4Y += (speed * 12);
				if (this.slice4Y >= height) {
					phaseFive = false;
					phaseSix = true;
				}
			}
			
			if (phaseSix) {
				this.slice5Y -= (speed * 12);
				if (this.slice5Y <= -height) {
					phaseSix = false;
					phaseSeven = true;
				}
			}
			
			if (phaseSeven) {
				this.slice6Y += (speed * 12);
				if (this.slice6Y >= height) {
					phaseSeven = false;
					phaseEight = true;
				}
			}
			
			if (phaseEight) {
				this.slice7Y -= (speed * 12);
				if (this.slice7Y <= -height) {
					phaseEight = false;
					phaseNine = true;
				}
			}
			
			if (phaseNine) {
				this.slice8Y += (speed * 12);
				if (this.slice8Y >= height) {
					phaseNine = false;
					phaseTen = true;
				}
			}
			
			if (phaseTen) {
				this.slice9Y -= (speed * 12);
				// This phase uses strict less-than, unlike the other upward phases, so a strip
				// landing exactly on -height needs one more call before cycleDone is set.
				if (this.slice9Y < -height) {
					phaseTen = false;
					cycleDone = true;
				}
			}

			if (cycleDone) {
	
				imageIndex = imageIndex + 1;
				if (imageIndex >= shuffledImages.length) {
					imageIndex = 0;
					shuffleOrder();
				}
	
				lastUpdateTime = System.currentTimeMillis();
	
				// With shuffle, the index is stepped back to its value before the advance, and
				// pendingTick tells draw to advance transitionType. If the advance wrapped to 0,
				// the step back gives -1, which resets to 0 with another reshuffle.
				if (shuffle) {
					pendingTick = true;
					imageIndex = imageIndex - 1;
					if (imageIndex >= shuffledImages.length || imageIndex < 0) {
						imageIndex = 0;
						shuffleOrder();
					}
				}
						
				// Positions are reset before cutting because they double as the crop origin; the
				// moved Y values would lie outside the source.
				this.slice0X = 0;
				this.slice0Y = 0;
				
				this.slice1Y = 0;
				this.slice1X = sliceWidth;
	
				this.slice2Y = 0;
				this.slice2X = sliceWidth*2;
				
				this.slice3Y = 0;
				this.slice3X = sliceWidth*3;
				
				this.slice4Y = 0;
				this.slice4X = sliceWidth*4;
				
				this.slice5Y = 0;
				this.slice5X = sliceWidth*5;
				
				this.slice6Y = 0;
				this.slice6X = sliceWidth*6;

				this.slice7Y = 0;
				this.slice7X = sliceWidth*7;
				
				this.slice8Y = 0;
				this.slice8X = sliceWidth*8;
				
				this.slice9Y = 0;
				this.slice9X = sliceWidth*9;
				
				// The strips now come from the image that was revealed behind them, so the screen
				// looks the same as just before the reset.
				Bitmap bitmap = sourceBitmap;
	
				slice0Bitmap = Bitmap.createBitmap(bitmap, (int)slice0X, (int)slice0Y, sliceWidth, height);
				slice1Bitmap = Bitmap.createBitmap(bitmap, (int)slice1X, (int)slice1Y, sliceWidth, height);
				slice2Bitmap = Bitmap.createBitmap(bitmap, (int)slice2X, (int)slice2Y, sliceWidth, height);
				slice3Bitmap = Bitmap.createBitmap(bitmap, (int)slice3X, (int)slice3Y, sliceWidth, height);
				slice4Bitmap = Bitmap.createBitmap(bitmap, (int)slice4X, (int)slice4Y, sliceWidth, height);
				slice5Bitmap = Bitmap.createBitmap(bitmap, (int)slice5X, (int)slice5Y, sliceWidth, height);
				slice6Bitmap = Bitmap.createBitmap(bitmap, (int)slice6X, (int)slice6Y, sliceWidth, height);
				slice7Bitmap = Bitmap.createBitmap(bitmap, (int)slice7X, (int)slice7Y, sliceWidth, height);
				slice8Bitmap = Bitmap.createBitmap(bitmap, (int)slice8X, (int)slice8Y, sliceWidth, height);
				slice9Bitmap = Bitmap.createBitmap(bitmap, (int)slice9X, (int)slice9Y, sliceWidth, height);
				
				// Recycled only after all ten strips are cut, since createBitmap reads its pixels.
				sourceBitmap.recycle();
				sourceBitmap = null;
	
				// Loaded from imageIndex, which the step above has already advanced, or stepped
				// back for shuffle.
				if (useCrop) {
					
					// A new image is decoded into sourceBitmap to sit behind the fresh strips for
					// the next cycle.
					Bitmap decodeResource2 = BitmapFactory.decodeResource(resources, shuffledImages[imageIndex]);
					aspectRatio = ((float)decodeResource2.getHeight()/(float)decodeResource2.getWidth());
					sourceBitmap = Bitmap.createScaledBitmap(decodeResource2, width, (int) (width*aspectRatio), true);
					sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 20, width, height);
					
				} else {
					Bitmap sourceBitmap2 = BitmapFactory.decodeResource(resources, shuffledImages[imageIndex]);
					sourceBitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(sourceBitmap2), width, height, true);
				}
				
				// Restarting at phaseOne begins the next cycle once transitionDelay has passed
				// again.
				phaseOne = true;
				cycleDone = false;
			}
		}
	}
	
	/**
	 * draw must not be called afterwards, since the fields still point to the recycled bitmaps.
	 */
	public void release() {
		if (slice0Bitmap != null) {
			slice0Bitmap.recycle();
		}
		if (slice1Bitmap != null) {
			slice1Bitmap.recycle();
		}
		if (slice2Bitmap != null) {
			slice2Bitmap.recycle();
		}
		if (slice3Bitmap != null) {
			slice3Bitmap.recycle();
		}
		if (slice4Bitmap != null) {
			slice4Bitmap.recycle();
		}
		if (slice5Bitmap != null) {
			slice5Bitmap.recycle();
		}
		if (slice6Bitmap != null) {
			slice6Bitmap.recycle();
		}
		if (slice7Bitmap != null) {
			slice7Bitmap.recycle();
		}
		if (slice8Bitmap != null) {
			slice8Bitmap.recycle();
		}
		if (slice9Bitmap != null) {
			slice9Bitmap.recycle();
		}
		if (sourceBitmap != null) {
			sourceBitmap.recycle();
		}
	}

	public void draw(Canvas canvas, int alpha) {
		// The background is drawn first, then each strip at its position; a strip that has moved a
		// full height away lands off the canvas. drawARGB then darkens the frame with black at the
		// given alpha.
		canvas.drawBitmap(sourceBitmap, 0, 0, null);
		canvas.drawBitmap(slice0Bitmap, slice0X, slice0Y, null);
		canvas.drawBitmap(slice1Bitmap, slice1X, slice1Y, null);
		canvas.drawBitmap(slice2Bitmap, slice2X, slice2Y, null);
		canvas.drawBitmap(slice3Bitmap, slice3X, slice3Y, null);
		canvas.drawBitmap(slice4Bitmap, slice4X, slice4Y, null);
		canvas.drawBitmap(slice5Bitmap, slice5X, slice5Y, null);
		canvas.drawBitmap(slice6Bitmap, slice6X, slice6Y, null);
		canvas.drawBitmap(slice7Bitmap, slice7X, slice7Y, null);
		canvas.drawBitmap(slice8Bitmap, slice8X, slice8Y, null);
		canvas.drawBitmap(slice9Bitmap, slice9X, slice9Y, null);
		canvas.drawARGB(alpha, 0, 0, 0);
		
		if (pendingTick) {
			// Cycles transitionType through 0 to 4, once per pendingTick.
			transitionType = transitionType + 1;
			if (transitionType == 5) {
				transitionType = 0;
			}
			pendingTick = false;
		}
	}

	// Fills the shuffled list with a random order of all images, avoiding
	// starting with the image that ended the previous order
	public void shuffleOrder() {
		
		boolean shuffling = true;
		int newCount = 0;
		boolean[] shuffledFlags = new boolean[images.length]; 
		// Random indices already marked in shuffledFlags are drawn again. The first pick also
		// rejects the image in the last slot, which still holds the end of the previous order. The
		// loop stops after images.length entries are written.
		while (shuffling) {
			int rand = (int) (Math.random()*images.length);
			
			if (shuffledFlags[rand] == true) {
				continue;
			} else {
				if (newCount == 0 && shuffledImages[images.length - 1] == images[rand]) {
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
