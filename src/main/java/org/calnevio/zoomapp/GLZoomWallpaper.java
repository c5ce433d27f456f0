/*
 * Provides a live wallpaper whose engines draw with GLZoomRenderer on OpenGL ES 2 and pass surface
 * and visibility changes on to it.
 */
package org.calnevio.zoomapp;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class GLZoomWallpaper extends GLWallpaperService {

    @Override
    public WallpaperService.Engine onCreateEngine()
    {
        return new GLZoomWallpaperEngine();
    }

    /**
     * Each engine keeps its own renderer, so a preview and the home screen's engine each get
     * their own events.
     */
    class GLZoomWallpaperEngine extends GLWallpaperService.GLEngine {
        GLZoomRenderer renderer;

        GLZoomWallpaperEngine()
        {
            super();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Config is loaded before the renderer is made, so it starts from the saved settings;
            // the application context is used because the service, not an activity, owns the
            // engine.
            Config.loadConfig(getApplicationContext());
            setEGLContextClientVersion(2);

            renderer = new GLZoomRenderer(getApplicationContext(), true);
            setRenderer(renderer);
        }

        @Override
        public void onDestroy()
        {
           super.onDestroy();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // The renderer is told of the loss only after the superclass has handled it.
            renderer.onSurfaceDestroyed();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            renderer.onVisibilityChanged(visible);
        }
    }
}
