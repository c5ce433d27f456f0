/*
 * Runs the same zoom animation as a live wallpaper. Each engine owns a CalneVio in wallpaper mode
 * and redraws through a Handler loop: drawFrame locks the surface, draws, then reposts itself
 * about every 10 ms while the engine is visible. Visibility changes resume or pause the animation
 * and start or stop the loop, and surface size changes go to resize.
 */
package org.calnevio.zoomapp;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class ZoomWallpaper extends WallpaperService {
	public static final String SHARED_PREFS_NAME = "zoomwallpaper_settings";
	/**
	 * Created with the service, so posted frames run on the thread that built it.
	 */
	private final Handler mHandler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new ZoomLWP();
	}

	private class ZoomLWP extends Engine {
		private final String TAG = this.getClass().getSimpleName();

		private Context context = ZoomWallpaper.this.getApplicationContext();
		private boolean mVisible;
		/**
		 * 100 frames a second gives TPS, a 10 ms budget per frame.
		 */
		static final long FPS = 100;
		long startTime;
		long sleepTime;
		long TPS = 1000 / FPS;
		CalneVio calnevio;

		ZoomLWP() {
			calnevio = new CalneVio(context, true);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			// resume runs first so the visible flag and the saved position are in place before the
			// first frame.
			if (visible) {
				calnevio.resume();
				drawFrame();
			} else {
				calnevio.pause();
				mHandler.removeCallbacks(mDrawZoom);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			
			calnevio.resize(width, height);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			
			// Clearing the flag stops a drawFrame already running from posting another frame.
			mVisible = false;
			mHandler.removeCallbacks(mDrawZoom);
		}

		@Override
		public void onOffsetsChanged(
				float xOffset, 
				float yOffset, 
				float xOffsetStep, 
				float yOffsetStep, 
				int xPixelOffset, 
				int yPixelOffset
		) {
			// Offset changes draw an extra frame straight away.
			drawFrame();
		}
		
		private final Runnable mDrawZoom = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			startTime = System.currentTimeMillis();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					calnevio.draw(c);
				}
			} finally {
				if (c != null) holder.unlockCanvasAndPost(c);
			}
			// A 4 ms frame waits 6 ms; a 12 ms frame gives a negative value and waits a full 10 ms
			// instead.
			sleepTime = TPS - (System.currentTimeMillis() - startTime);
			// Schedule next cycle
			mHandler.removeCallbacks(mDrawZoom);
			// The removeCallbacks just before keeps at most one frame pending, even when
			// visibility and offset changes also call drawFrame.
			if (mVisible) {
				if (sleepTime > 0) {
					mHandler.postDelayed(mDrawZoom, sleepTime);
				} else {
					mHandler.postDelayed(mDrawZoom, TPS);
				}
			}
		}
	}
}
