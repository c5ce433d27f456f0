/*
 * Test helpers shared by the Robolectric tests. reset clears Config's static state and makes
 * AsyncTask work run at once on the calling thread. start launches ZoomActivity with its intent
 * extras. surface, frames and idle drive a GLZoomRenderer's callbacks as a GL thread would, idling
 * the main looper after each step so posted work finishes.
 */
package org.calnevio.zoomapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts ZoomActivity as the app is started, and does the GL thread's part for the renderer. */
class Host {

    /** Config lives in static fields, which outlast one test; decodes run at once. */
    static void reset() {
        Config.preferences = null;
        Config.speed = 1f;
        Config.uiVisible = false;
        Config.spacefilterreset = false;
        ShadowHostWallpaperManager.wallpaperInfo = null;
        // Runnable::run executes each AsyncTask on the submitting thread, so decodes finish before
        // the call that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static ActivityController<ZoomActivity> start(int quilt, int quality, float speed, float zpos) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoomActivity.class)
                .putExtra("quilt", quilt).putExtra("quality", quality)
                .putExtra("speed", speed).putExtra("zpos", zpos);
        return Robolectric.buildActivity(ZoomActivity.class, intent).setup();
    }

    static GLZoomView zoomView(ZoomActivity activity) {
        // The GL view is the first child of the zoomframe layout.
        return (GLZoomView) ((ViewGroup) activity.findViewById(R.id.zoomframe)).getChildAt(0);
    }

    static void surface(GLZoomRenderer renderer, int width, int height) {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        idle();
    }

    /** Draws frames, each elapsedMs after the one before. */
    static void frames(GLZoomRenderer renderer, int count, long elapsedMs) {
        for (int i = 0; i < count; i++) {
            // Left at 0, the first frame stays a first frame, which does not move. Later frames
            // get lastframe set back by elapsedMs, so each one sees exactly that much time.
            if (renderer.lastframe != 0) renderer.lastframe = System.currentTimeMillis() - elapsedMs;
            renderer.onDrawFrame(null);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
