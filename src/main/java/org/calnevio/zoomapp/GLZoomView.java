package org.calnevio.zoomapp;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * A GLSurfaceView that runs a GLZoomRenderer. Each constructor picks a renderer variant, then
 * calls setup.
 */
public class GLZoomView extends GLSurfaceView {

    GLZoomRenderer renderer;

    public GLZoomView(Context context) {
        super(context);
        renderer = new GLZoomRenderer(context);
        setup();
    }

    public GLZoomView(Context context, boolean wallpaper) {
        super(context);
        renderer = new GLZoomRenderer(context, wallpaper);
        setup();
    }

    public GLZoomView(Context context, int initialquilt, int quality) {
        super(context);
        renderer = new GLZoomRenderer(context, initialquilt, quality);
        setup();
    }



    public GLZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new GLZoomRenderer(context, attrs);
        setup();
    }

    /**
     * Config is loaded before the renderer starts. setEGLContextClientVersion has to come before
     * setRenderer, or ES 2.0 is not used.
     */
    public void setup() {
        Config.loadConfig(getContext());

        setEGLContextClientVersion(2);

        // Pass the renderer to the view
        setRenderer(renderer);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    @Override
    public void onResume() {
        // Ideally a game should implement onResume() and onPause()
        // to take appropriate action when the activity looses focus
        super.onResume();
        // super.onResume restarts the GL thread before the renderer is told.
        renderer.onResume();
    }


    @Override
    public void onPause() {
        // Ideally a game should implement onResume() and onPause()
        // to take appropriate action when the activity looses focus
        super.onPause();
        renderer.onPause();
    }

    /**
     * Forwarded on the caller's thread, not queued to the GL thread.
     */
    public void setHue(float hue) {
        renderer.setHue(hue);
    }

    public int getQuilt() {
        return renderer.getQuilt();
    }

}
