/*
 * Runs an endless zoom animation over a looping sequence of image tiles. setup reads the saved
 * position and hue from Config, wraps each drawable of the chosen set in a ZoomImage, and loads
 * the bitmaps at the current position. resize picks a tile size that covers the screen at the
 * tiles' 4:3 ratio. Each draw advances the fractional position z_pos by the time elapsed, wraps it
 * to the image count, swaps loaded images around the current index, then paints nested, centred
 * tiles that halve in size. pause and resume save and restore position and hue through Config, and
 * draw only resets frame timing while visible is false.
 */
package org.calnevio.zoomapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class CalneVio {
	private Context context;
	/**
	 * Quilt identifiers that setup matches to pick one of the three drawable sets.
	 */
	private final static int CALNEVIO1 = 1;
	private final static int CALNEVIO2 = 2;
	private final static int ARKADIA = 3;
	
	public boolean wallpaper = false;
	public boolean visible = false;
	private int quilt = CALNEVIO1;
	float speed = 2.5f;
	/**
	 * Position gained per millisecond before the speed factor: at speed 2.5, z_pos grows by
	 * 0.00075 per ms, one whole image step in about 1333 ms.
	 */
	float basespeed = 0.0003f;
	/**
	 * Replaced in setup by quality + 2; it is both the number of nested tiles drawn and the number
	 * of images kept ahead.
	 */
	int visiblesteps = 4;
	/**
	 * Also the BitmapFactory sample size, so 2 decodes at half width and height and draws one more
	 * nested tile.
	 */
	int quality = 1;
	/**
	 * A value of 1 turns on the rotating hue colour filter in draw.
	 */
	int filter = 0;
	float hue = (float) (Math.random()*360);
	
	int fadetime = 800;
	/**
	 * Used only as the aspect ratio in resize, not as a pixel size.
	 */
	float tile_w = 800; 
	float tile_h = 600;
	
	int screen_w, screen_h;
	int element_w, element_h;
	
	/**
	 * The integer part indexes the outermost image and the fraction is the zoom progress into the
	 * next one.
	 */
	float z_pos;
	/**
	 * Zero means no previous frame, so the first frame after start or pause moves the position by
	 * nothing.
	 */
	long lastframe;
	boolean startloaded;
	long startloadedtime;
	
	// Images
	private int[] zq1_resources = { R.drawable.zq_1,R.drawable.zq_2,R.drawable.zq_3,R.drawable.zq_4,R.drawable.zq_5,R.drawable.zq_6,R.drawable.zq_7,R.drawable.zq_8,R.drawable.zq_9,R.drawable.zq_10,R.drawable.zq_11,R.drawable.zq_12,R.drawable.zq_13,R.drawable.zq_14,R.drawable.zq_15,R.drawable.zq_16,R.drawable.zq_17,R.drawable.zq_18,R.drawable.zq_19,R.drawable.zq_20,R.drawable.zq_21,R.drawable.zq_22,R.drawable.zq_23,R.drawable.zq_24,R.drawable.zq_25,R.drawable.zq_26,R.drawable.zq_27,R.drawable.zq_28,R.drawable.zq_29,R.drawable.zq_30,R.drawable.zq_31,R.drawable.zq_32,R.drawable.zq_33,R.drawable.zq_34,R.drawable.zq_35,R.drawable.zq_36,R.drawable.zq_37,R.drawable.zq_38,R.drawable.zq_39,R.drawable.zq_40,R.drawable.zq_41,R.drawable.zq_42,R.drawable.zq_43,R.drawable.zq_44,R.drawable.zq_45,R.drawable.zq_46};
	private int[] zq2_resources = {
			R.drawable.zq2_0,R.drawable.zq2_1,R.drawable.zq2_2,R.drawable.zq2_3,R.drawable.zq2_4,R.drawable.zq2_5,R.drawable.zq2_6,R.drawable.zq2_7,R.drawable.zq2_8,R.drawable.zq2_9,R.drawable.zq2_10,R.drawable.zq2_11,R.drawable.zq2_12,R.drawable.zq2_13,R.drawable.zq2_14,R.drawable.zq2_15,R.drawable.zq2_16,R.drawable.zq2_17,R.drawable.zq2_18,R.drawable.zq2_19,R.drawable.zq2_20,R.drawable.zq2_21,R.drawable.zq2_22,R.drawable.zq2_23,R.drawable.zq2_24,R.drawable.zq2_25,R.drawable.zq2_26,R.drawable.zq2_27,R.drawable.zq2_28,R.drawable.zq2_29,R.drawable.zq2_30,R.drawable.zq2_31,R.drawable.zq2_32,R.drawable.zq2_33,R.drawable.zq2_34,R.drawable.zq2_35,R.drawable.zq2_36,R.drawable.zq2_37,R.drawable.zq2_38,R.drawable.zq2_39,R.drawable.zq2_40,R.drawable.zq2_41,R.drawable.zq2_42,R.drawable.zq2_43,R.drawable.zq2_44,R.drawable.zq2_45,R.drawable.zq2_46,R.drawable.zq2_47,R.drawable.zq2_48,R.drawable.zq2_49,R.drawable.zq2_50,R.drawable.zq2_51,R.drawable.zq2_52,R.drawable.zq2_53,R.drawable.zq2_54,R.drawable.zq2_55,R.drawable.zq2_56,R.drawable.zq2_57,R.drawable.zq2_58,R.drawable.zq2_59,R.drawable.zq2_60,R.drawable.zq2_61,R.drawable.zq2_62,R.drawable.zq2_63,R.drawable.zq2_64,R.drawable.zq2_65,R.drawable.zq2_66,R.drawable.zq2_67,R.drawable.zq2_68,R.drawable.zq2_69,R.drawable.zq2_70,R.drawable.zq2_71,R.drawable.zq2_72,R.drawable.zq2_73,R.drawable.zq2_74,R.drawable.zq2_75,R.drawable.zq2_76,R.drawable.zq2_77,R.drawable.zq2_78,R.drawable.zq2_79,R.drawable.zq2_80,R.drawable.zq2_81,R.drawable.zq2_82,R.drawable.zq2_83,R.drawable.zq2_84,R.drawable.zq2_85,R.drawable.zq2_86,R.drawable.zq2_87
	};
	private int[] arkadia_resources = {
			R.drawable.arkadia0, R.drawable.arkadia1, R.drawable.arkadia2, R.drawable.arkadia3, R.drawable.arkadia4, R.drawable.arkadia5, R.drawable.arkadia6, R.drawable.arkadia7, R.drawable.arkadia8, R.drawable.arkadia9, R.drawable.arkadia10, R.drawable.arkadia11, R.drawable.arkadia12, R.drawable.arkadia13, R.drawable.arkadia14, R.drawable.arkadia15, R.drawable.arkadia16, R.drawable.arkadia17, R.drawable.arkadia18, R.drawable.arkadia19, R.drawable.arkadia20, R.drawable.arkadia21, R.drawable.arkadia22, R.drawable.arkadia23, R.drawable.arkadia24, R.drawable.arkadia25, R.drawable.arkadia26, R.drawable.arkadia27, R.drawable.arkadia28, R.drawable.arkadia29, R.drawable.arkadia30, R.drawable.arkadia31, R.drawable.arkadia32, R.drawable.arkadia33, R.drawable.arkadia34, R.drawable.arkadia35, R.drawable.arkadia36, R.drawable.arkadia37, R.drawable.arkadia38, R.drawable.arkadia39, R.drawable.arkadia40, R.drawable.arkadia41, R.drawable.arkadia42, R.drawable.arkadia43, R.drawable.arkadia44, R.drawable.arkadia45, R.drawable.arkadia46, R.drawable.arkadia47, R.drawable.arkadia48
	};
	
	private ZoomImage[] zoomImages;
	/**
	 * The images for the current frame, outermost first, rebuilt on every draw.
	 */
	private ZoomImage[] steparray;
	
	public CalneVio(Context c) {
		context = c;
		setup();
	}
	
	/**
	 * quilt and quality must be set before setup, which derives the image set, visiblesteps and
	 * the sample size from them.
	 */
	public CalneVio(Context c, int quilt, float speed, int quality, float hue) {
		context = c;
		this.quilt = quilt;
		this.quality = quality;
		
		setup();
	}
	
	public CalneVio(Context c, AttributeSet attr) {
		context = c;
		
		// Each attribute must be present and numeric, or parsing throws NumberFormatException and
		// construction fails.
		quilt = Integer.parseInt(attr.getAttributeValue("http://calnevio.org", "quilt"));
		speed = Float.parseFloat(attr.getAttributeValue("http://calnevio.org", "speed"));
		quality = Integer.parseInt(attr.getAttributeValue("http://calnevio.org", "quality"));
		setup();
	}
	
	public CalneVio(Context c, boolean wallpaper) {
		context = c;
		// Set before setup because every ZoomImage receives the flag when it is created.
		this.wallpaper = wallpaper;
		setup();
	}
	
	/**
	 * Config must be loaded before z_pos is read, and z_pos before setupImages, whose first loads
	 * start at floor(z_pos); clearing startloaded holds drawing back until the first image is
	 * ready.
	 */
	public void setup() {
		Config.loadConfig(context);
		z_pos = Config.getPos(quilt);
		hue = Config.getHue(quilt);
		lastframe = 0;
		// Quality 1 gives 3 nested tiles, quality 2 gives 4.
		visiblesteps = quality +2;
		steparray = new ZoomImage[visiblesteps];
		// load images
		
		if (quilt == CALNEVIO1) { setupImages(zq1_resources); }
		else if (quilt == CALNEVIO2) { setupImages(zq2_resources); }
		else if (quilt == ARKADIA) { setupImages(arkadia_resources); }
		
		startloaded = false;
	}

	/**
	 * Creates a wrapper for every drawable but decodes only visiblesteps of them, starting at the
	 * current index and wrapping: with 46 images, z_pos 44.7 and 3 steps, it loads 44, 45 and 0.
	 */
	public void setupImages(int[] res) {
		BitmapFactory.Options options = new BitmapFactory.Options();
        // Two bytes per pixel with no alpha, halving memory against ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = quality;
		
        zoomImages = new ZoomImage[res.length];

		for (int i = 0; i < zoomImages.length; i++) {
			zoomImages[i] = new ZoomImage(context, res[i], options, wallpaper);
		}
		
		int px = (int) Math.floor(z_pos);
		for (int i = 0; i < visiblesteps; i++) {
			zoomImages[(px + i) % zoomImages.length].loadBitmap();
		}
	}
	
	/**
	 * Fits the tile so it covers the whole screen, cropping the overflow by centring: a 1080x1920
	 * screen fails 1080 > 2560, so the tile becomes 2560x1920.
	 */
	public void resize(int w, int h) {
		screen_w = w;
		screen_h = h;
		
		if (screen_w > (screen_h * (tile_w / tile_h))) {
			element_w = screen_w;
			element_h = (int) (screen_w * (tile_h / tile_w));
		} else {
			element_w = (int) (screen_h * ( tile_w / tile_h));
			element_h = screen_h;
		}
	}
	
	public void draw(Canvas c) {
		if (visible) {
			if (wallpaper) {
				// Wallpaper settings are re-read every frame; a quilt change reruns setup and
				// skips drawing this frame.
				filter = Config.FXwallpaper;
				speed = Config.speedwallpaper;
				if (quilt != Config.quiltwallpaper) {
					quilt = Config.quiltwallpaper;
					setup();
					return;
				}
			} else {
				filter = Config.FX;
				speed = Config.speed;
			}
			
			// frame delay
			float frame_delay = 0;
			long currentframe = System.currentTimeMillis();
			if (lastframe != 0) {
				// Milliseconds since the previous frame, so the zoom rate does not depend on the
				// frame rate.
				frame_delay = (int) (currentframe - lastframe);
			}
			lastframe = currentframe;

			// adjust zoom position
			z_pos += basespeed * frame_delay * speed;
			
			while (z_pos < 0) z_pos += zoomImages.length;
			while (z_pos > zoomImages.length) z_pos -= zoomImages.length;
			
			// The wrap leaves z_pos in 0..length, and every index built from px is taken modulo
			// the image count so the sequence loops.
			int px = (int) Math.floor(z_pos);
			
			// Zooming in frees the image two steps behind and asks for the next visiblesteps
			// images ahead to be preloaded.
			if (speed >= 0) {
				int removepx = px - 2 % zoomImages.length;
				if (removepx < 0) removepx += zoomImages.length;
				zoomImages[removepx].discardImage();
				for (int i = 1; i <= visiblesteps; i++) {
					zoomImages[(px + i) %zoomImages.length].requestpreload();
				}
			} else if (speed < 0) {
				int removepx = visiblesteps % zoomImages.length + px;
				if (removepx < 0) removepx += zoomImages.length;
				if (removepx >= zoomImages.length) removepx -= zoomImages.length;
				zoomImages[removepx].discardImage();
				
				removepx = (px - 1);
				if (removepx < 0) removepx += zoomImages.length;
				if (removepx >= zoomImages.length) removepx -= zoomImages.length;
				zoomImages[removepx].requestpreload();
				
				removepx = (px - 2);
				if (removepx < 0) removepx += zoomImages.length;
				if (removepx >= zoomImages.length) removepx -= zoomImages.length;
				zoomImages[removepx].requestpreload();
			}
			
			// current set
			for (int i = 0; i < visiblesteps; i++) {
				steparray[i] = zoomImages[(px + i) % zoomImages.length];
			}
			
			// check if start set is loaded
			if (startloaded == false) {
				startloaded = true;
				for (int i = 0; i < 1; i++) { // minimum 1 image
					if (steparray[i].isLoaded() == false) {
						startloaded = false;
					}
				}
				if (startloaded == true) {
					startloadedtime = currentframe;
				}
			}
			
			// draw
			if (startloaded == true) {
			    // A null paint draws bitmaps without a filter.
			    Paint p = null;
			    
				if (filter == 1) {
					p = new Paint();
					// Hue moves one degree per 50 ms, 20 degrees a second, a full turn in 18
					// seconds.
					hue += frame_delay / 50;
					if (hue >= 360) hue -= 360;
					p.setColorFilter(ColorFilterGenerator.adjustHue(hue));
				}
			    
				// Outer tile scale runs from 1 toward 2 as the fraction grows (0.5 gives about
				// 1.41) and each inner tile is half the one outside it. When px steps up, the next
				// image takes over at scale 1, so the zoom has no visible jump.
				double scale = Math.pow(2,(z_pos % 1));
				for (int i = 0; i < steparray.length; i++) {
					float left = (float) ((screen_w / 2) - ((element_w / 2) * scale ));
					float top = (float) ((screen_h / 2) - ((element_h / 2) * scale ));
					RectF tile = new RectF(left, top, (float) (left + (element_w * scale)), (float) (top + (element_h * scale) ));
					
					// Tiles whose bitmap is not loaded yet are skipped, leaving the larger tile
					// behind them showing.
					if (steparray[i].getBitmap() != null) {
						c.drawBitmap(steparray[i].getBitmap(), null, tile, p);
					}
					
					scale = scale * 0.5;
				}
			}
		} else {
			// paused
			lastframe = 0;
		}
	}

	/**
	 * Position and hue are stored per quilt, so each image set resumes where it stopped.
	 */
	public void pause() {
		visible = false;
		Config.setPos(quilt, z_pos);
		Config.setHue(quilt, hue);
	}

	/**
	 * Only visibility and saved state are restored; images are not reloaded here.
	 */
	public void resume() {
		visible = true;
		z_pos = Config.getPos(quilt);
		hue = Config.getHue(quilt);
	}
}
