/*
 * Previews the wallpaper's current transition effect at a chosen brightness inside the settings
 * screen. init sizes the preview, then starts a Handler loop that builds the effect matching
 * LiveWallpaperService.transitionType, advances it with the stored speed and shuffle flag, and
 * requests a redraw. draw then paints that same effect at the brightness given by setBrightness
 * and lays a transparent film bitmap over it. All choices come from static fields of
 * LiveWallpaperService, so the preview follows changes made elsewhere on the next tick.
 */
package com.evvemex.lift.lwp.wonder.beauty.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.evvemex.lift.lwp.wonder.beauty.LiveWallpaperService;
import com.evvemex.lift.lwp.wonder.beauty.R;
import com.evvemex.lift.lwp.wonder.beauty.transition.FadeTransition;
import com.evvemex.lift.lwp.wonder.beauty.transition.PanelSlide;
import com.evvemex.lift.lwp.wonder.beauty.transition.ScrollLayer;
import com.evvemex.lift.lwp.wonder.beauty.transition.SliceLayer;
import com.evvemex.lift.lwp.wonder.beauty.transition.StripSlide;
import com.evvemex.lift.lwp.wonder.beauty.transition.TileScroll;

public class BrightnessView extends SurfaceView {

	/**
	 * Each effect is null until the loop needs it; the loop, updateEffect and draw pick among them
	 * by the same transitionType values.
	 */
	private PanelSlide panelSlide;
	private FadeTransition fadeTransition;
	private TileScroll tileScroll;
	private StripSlide stripSlide;
	private SliceLayer sliceLayer;
	private ScrollLayer scrollLayer;

	private Bitmap overlay;
	private int effectWidth, effectHeight; // effect dimensions in pixels
	private int frameDelay; // passed to each effect's update

	private int brightness; // current brightness

	private Runnable updater;
	private Handler handler;
	private AppHelper helper;

	private void init(Context context) {
		helper = new AppHelper(context);

		// Starts from the stored brightness, so the preview matches the bar seeded from the same
		// field.
		brightness = LiveWallpaperService.brightness;
		setBrightness(brightness);

		// Effects and overlay share this size; at density 2.0 it is 160 by 272 pixels.
		effectWidth = helper.dpToPx(80);
		effectHeight = helper.dpToPx(136);

		frameDelay = 1000;

		handler = new Handler();

		// Ticks every 50 ms while the settings screen is open and this view is in its window. When a
		// tick finds it closed, the loop ends and is not restarted here. The effect for the current
		// type is built lazily. Other effects are released first, so at most one exists.
		updater = new Runnable() {

			@Override
			public void run() {
				if (LiveWallpaperService.settingsOpen) {
					
					switch (LiveWallpaperService.transitionType) {

					case 0:
						if (panelSlide == null) {
							releaseEffects();
							panelSlide = new PanelSlide(getResources(), effectWidth, 
									effectHeight, false);
						}
						break;
					case 1:
						if (tileScroll == null) {
							releaseEffects();
							tileScroll = new TileScroll(getResources(), effectWidth, 
									effectHeight, false);
						}
						break;

					case 2:
						if (sliceLayer == null) {
							releaseEffects();
							sliceLayer = new SliceLayer(getResources(), effectWidth,  
									effectHeight, false);
						}
						break;

					case 3:
						if(stripSlide == null) {
							releaseEffects();
							stripSlide = new StripSlide(getResources(), effectWidth, 
									effectHeight, false);
						}
						break;

					case 4:
						if(scrollLayer == null) {
							releaseEffects();
							scrollLayer = new ScrollLayer(getResources(), effectWidth, 
									effectHeight, false);
						}
						break;
						
					case 5:
						// Type 5 becomes shuffle mode on type 0 with a fresh PanelSlide;
						// updateEffect in this same tick already sees type 0, and later ticks find
						// panelSlide set and keep it.
						LiveWallpaperService.shuffleMode = true;
						LiveWallpaperService.transitionType = 0;
						releaseEffects();
						panelSlide = new PanelSlide(getResources(), effectWidth, 
								effectHeight, false);
						break;
						
					case 6:
						if (fadeTransition == null) {
							releaseEffects();
							fadeTransition = new FadeTransition(getResources(), effectWidth, 
									effectHeight, false);
						}
						break;
					}

					// Speed and shuffle are read on every tick, so a value stored when a seek bar
					// is released reaches the preview on the next tick.
					updateEffect(LiveWallpaperService.speed, LiveWallpaperService.shuffleMode);
					
					invalidate();
					
					handler.postDelayed(updater, 50);
				} else {
					handler.removeCallbacks(updater);
				}
			}
		};
		// The first tick runs later on this thread's looper, after init has finished creating
		// overlay.
		handler.post(updater);
		
		// add overlaying (transparent) bitmap
		overlay = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.transparentfilm), effectWidth, effectHeight, true);
		
	}

	/**
	 * Setting each field to null after freeing it is what lets the loop's null checks rebuild an
	 * effect later; SliceLayer and ScrollLayer are freed with release, the others with recycle.
	 */
	private void releaseEffects() {
		
		if(panelSlide != null) {
			panelSlide.recycle();
			panelSlide = null;
		}
		
		if(tileScroll != null) {
			tileScroll.recycle();
			tileScroll = null;
		}

		if(sliceLayer != null) {
			sliceLayer.release();
			sliceLayer = null;
		}

		if(fadeTransition != null) {
			fadeTransition.recycle();
			fadeTransition = null;
		}
		
		if(stripSlide != null) {
			stripSlide.recycle();
			stripSlide = null;
		}

		if(scrollLayer != null) {
			scrollLayer.release();
			scrollLayer = null;
		}
	}

	public BrightnessView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public BrightnessView(Context context) {
		super(context);
		init(context);
	}

	@Override
	protected void onDraw(Canvas c) {
		draw(c);
		super.onDraw(c);
	}
	
	// The screen can be left without back, which leaves settingsOpen set: the loop ends with the view.
	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(updater);
		super.onDetachedFromWindow();
	}

	/**
	 * Only stores the value and requests a redraw; the effect receives it as an argument on the
	 * next draw.
	 */
	public void setBrightness(int val) {
		brightness = val;
		invalidate();
	}
	
	private void updateEffect(int speed, boolean shuffle) {
		
		// Type 5 has no case because the loop rewrites it to 0 before this runs; any other
		// unmatched type leaves every effect untouched.
		switch (LiveWallpaperService.transitionType) {

		case 0:
			if (panelSlide != null) panelSlide.update(frameDelay, speed, shuffle);
			break;
		case 1:
			if (tileScroll != null) tileScroll.update(frameDelay, speed, shuffle);
			break;

		case 2:
			if(sliceLayer != null) sliceLayer.scroll(frameDelay, speed, shuffle);
			break;
			
		case 3:
			if(stripSlide != null) stripSlide.update(frameDelay, speed, shuffle);
			break;
			
		case 4:
			if(scrollLayer != null) scrollLayer.scroll(frameDelay, speed, shuffle);
			break;
		case 6:
			if(fadeTransition != null) fadeTransition.update(frameDelay, speed, shuffle);
			break;
			
		}
	}
	
	@Override
	public void draw(Canvas c) {
		// Does not call View.draw, so the canvas gets only the chosen effect and the overlay.
		switch (LiveWallpaperService.transitionType) {

		case 0:
			if (panelSlide != null) panelSlide.draw(c, brightness);
			break;
		case 1:
			if (tileScroll != null) tileScroll.draw(c, brightness);
			break;
		case 2:
			if(sliceLayer != null) sliceLayer.draw(c, brightness);
			break;
		case 3:
			if(stripSlide != null) stripSlide.draw(c, brightness);
			break;
		case 4:
			if(scrollLayer != null) scrollLayer.draw(c, brightness);
			break;		
		case 6:
			if(fadeTransition != null) fadeTransition.draw(c, brightness);
			break;		
		}
		
		// Painted last, over the effect, and also when no effect matched the type or none is built
		// yet.
		c.drawBitmap(overlay, 0, 0, null);
	}
}
