/*
 * Shows the zoom animation in an ordinary view. Each constructor passes its arguments to a new
 * CalneVio, size changes go to resize, and onDraw invalidates after each frame so frames run back
 * to back. The owner must call onResume, since draw does nothing until resume marks it visible.
 */
package org.calnevio.zoomapp;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class ZoomView extends View {
	CalneVio calnevio;
	
	public ZoomView(Context c) {
		super(c);
		
		calnevio = new CalneVio(c);
	}
	
	public ZoomView(Context c, boolean wallpaper) {
		super(c);
		
		calnevio = new CalneVio(c, wallpaper);
	}
	
	public ZoomView(Context c, int quilt, float speed, int quality, float hue) {
		super(c);
		
		calnevio = new CalneVio(c, quilt, speed, quality, hue);
	}
	
	public ZoomView(Context c, AttributeSet attr) {
		super(c, attr);
		
		calnevio = new CalneVio(c, attr);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		calnevio.resize(w,h);
	}
	
	@Override
	public void onDraw(Canvas c) {
		super.onDraw(c);
		
		calnevio.draw(c);
		invalidate();
	}
	
	public void onPause() {
		calnevio.pause();		
	}
	
	public void onResume() {
		calnevio.resume();		
	}
}
