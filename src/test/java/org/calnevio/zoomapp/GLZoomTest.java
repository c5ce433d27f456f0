/*
 * Checks GLZoomRenderer without a GL context. Host calls the renderer's surface and frame
 * callbacks directly and idles the main looper so posted decodes run. Recorder, a subclass, logs
 * the rectangle of every draw call. Tests cover the GL wallpaper engine and its saved settings,
 * how frames move, wrap and nest the steps, which step images stay decoded around the position,
 * the start-up wait, the hue and fade filters, and tile sizing. setUp builds a quilt 2, quality 2
 * renderer and resumes it.
 */
package org.calnevio.zoomapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.service.wallpaper.WallpaperService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GLZoomTest {

    /** The renderer as ZoomActivity makes it, noting what each frame draws. */
    static class Recorder extends GLZoomRenderer {
        /**
         * Every draw's raw rectangle in call order, across frames; tests count its entries to know
         * how many steps were drawn.
         */
        final List<RectF> drawn = new ArrayList<>();

        Recorder(Context context, int quilt, int quality) {
            super(context, quilt, quality);
        }

        @Override
        public void draw(int texture, float rawl, float rawt, float rawr, float rawb) {
            // The real draw still runs after recording, so the renderer behaves as usual.
            drawn.add(new RectF(rawl, rawt, rawr, rawb));
            super.draw(texture, rawl, rawt, rawr, rawb);
        }
    }

    private Activity activity;
    private Recorder renderer;

    @Before
    public void setUp() {
        Host.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Config.loadConfig(activity);
        renderer = new Recorder(activity, 2, 2);
        renderer.onResume();
    }

    /**
     * The renderer's private per-step images, read by reflection.
     */
    private GLZoomImage image(int index) {
        return ((GLZoomImage[]) ReflectionHelpers.getField(renderer, "zoomImages"))[index];
    }

    @Test
    public void glWallpaperShowsTheWallpaperSettings() {
        Config.FX = 0;
        Config.speed = 2f;
        Config.setWallpaper(3);
        GLZoomWallpaper service = Robolectric.setupService(GLZoomWallpaper.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        GLZoomRenderer wallpaper = ((GLZoomWallpaper.GLZoomWallpaperEngine) engine).renderer;
        // a preview's engine beside it keeps its own renderer
        WallpaperService.Engine preview = service.onCreateEngine();
        preview.onCreate(preview.getSurfaceHolder());
        // Quilt, speed and filter come from Config's saved wallpaper settings: quilt 3, speed 2
        // and FX 0.
        assertEquals(3, wallpaper.getQuilt());
        assertEquals(2f, wallpaper.speed, 0);
        assertEquals(0, wallpaper.filter);

        engine.onVisibilityChanged(true);
        Host.surface(wallpaper, 1080, 1920);
        // Three frames 100 ms apart, where the first does not move, give two moves at speed 2: 2 ×
        // 0.03 × 2 = 0.12.
        Host.frames(wallpaper, 3, 100);
        float pos = wallpaper.z_pos;
        assertEquals(0.12f, pos, 0.01f);
        // Hiding saves the position for quilt 3, and showing again reads whatever is saved then,
        // here 7.
        engine.onVisibilityChanged(false);
        assertEquals(pos, Config.getPos(3), 0);
        Config.setPos(3, 7f);
        engine.onVisibilityChanged(true);
        assertEquals(7f, wallpaper.z_pos, 0);

        // A new wallpaper quilt is picked up on the next frame, which also resets startloaded
        // until the new first step loads.
        Config.setWallpaper(1);
        wallpaper.onDrawFrame(null);
        assertEquals(1, wallpaper.getQuilt());
        assertFalse(wallpaper.startloaded);
        engine.onDestroy();
        preview.onDestroy();
    }

    /**
     * Two frames: the first only sets the time, and the second moves 0.03 at speed 1. Each frame
     * draws 4 steps, 8 in all. The last four have width 800 × 2^z_pos and height three quarters of
     * that, halving step by step, all centred at (400,300).
     */
    @Test
    public void framesMoveWrapAndDrawTheStepsLargestFirst() {
        Host.surface(renderer, 800, 600);
        Host.frames(renderer, 2, 100);
        assertEquals(0.03f, renderer.z_pos, 0.003f);
        assertEquals(8, renderer.drawn.size());
        float width = (float) (800 * Math.pow(2, renderer.z_pos));
        for (RectF step : renderer.drawn.subList(4, 8)) {
            assertEquals(width, step.width(), 0.01f);
            assertEquals(width * 0.75f, step.height(), 0.01f);
            assertEquals(400, step.centerX(), 0.01f);
            assertEquals(300, step.centerY(), 0.01f);
            width /= 2;
        }

        // a texture unloaded while its step shows is decoded and uploaded again
        image(1).unloadtexture();
        Host.frames(renderer, 2, 100);
        // The first of the next two frames draws 3 steps while step 1 is rebuilt, and the second
        // draws all 4 again: 8 + 3 + 4.
        assertEquals(8 + 3 + 4, renderer.drawn.size());

        // 87.99 + 0.03 passes the end and wraps to 0.02.
        renderer.z_pos = 87.99f;
        Host.frames(renderer, 1, 100);
        assertEquals(0.02f, renderer.z_pos, 0.003f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void zoomingKeepsTheImagesAroundThePosition() {
        Host.surface(renderer, 800, 600);
        // native graphics decode a non-image to nothing: drawn without a texture, discarded as the rest
        GLZoomImage undecoded = new GLZoomImage(activity, R.raw.fragmentshader, null, true);
        ((GLZoomImage[]) ReflectionHelpers.getField(renderer, "zoomImages"))[1] = undecoded;
        undecoded.requestpreload();
        Host.idle();
        Host.frames(renderer, 1, 100);
        assertEquals(4, renderer.drawn.size());
        // At 3.5 step 1 falls out of the kept window and loses its bitmap.
        renderer.z_pos = 3.5f;
        Host.frames(renderer, 1, 100);
        assertFalse(undecoded.isBitmaploaded());

        // At 10.5 the GL renderer keeps steps 11 to 14 decoded, one more than the Canvas zoom, and
        // drops step 8.
        renderer.z_pos = 10.5f;
        image(8).requestpreload();
        Host.idle();
        Host.frames(renderer, 1, 100);
        assertFalse(image(8).isBitmaploaded());
        for (int i = 11; i <= 14; i++) assertTrue(image(i).isBitmaploaded());

        // Reversing the speed keeps 8 and 9 behind the position and drops 14.
        Config.speed = -1f;
        Host.frames(renderer, 1, 100);
        assertFalse(image(14).isBitmaploaded());
        assertTrue(image(9).isBitmaploaded() && image(8).isBitmaploaded());
    }

    /**
     * Before the first step decodes, a frame draws nothing and startloaded stays false. Once
     * idling runs the decode, the next frame draws all 4 steps.
     */
    @Test
    public void firstFrameDoesNotMoveAndDrawingWaitsForTheFirstStep() {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        renderer.onDrawFrame(null);
        assertFalse(renderer.startloaded);
        assertTrue(renderer.drawn.isEmpty());

        Host.idle();
        Host.frames(renderer, 1, 100);
        assertTrue(renderer.startloaded);
        assertEquals(4, renderer.drawn.size());

        // After a frame while paused and one after resume, the position still equals the one saved
        // for quilt 2, so neither frame moved it.
        renderer.onPause();
        renderer.onDrawFrame(null);
        renderer.onResume();
        renderer.onDrawFrame(null);
        assertEquals(Config.getPos(2), renderer.z_pos, 0);
    }

    /**
     * A frame with 0 elapsed sets the clock. 100 ms later the hue goes 359.5 + 2 = 361.5, which
     * wraps to 1.5.
     */
    @Test
    public void hueAndFadeFiltersMoveOnWithTime() {
        Host.surface(renderer, 800, 600);
        Host.frames(renderer, 1, 0);
        renderer.hue = 359.5f;
        Host.frames(renderer, 1, 100);
        assertEquals(1.5f, renderer.hue, 0.2f);

        // With FX 4 and spacefilterreset set, the next frame clears the flag, picks fadeColor1 and
        // starts fadeColor2 now; a later frame keeps fadeColor1's start.
        Config.FX = 4;
        Config.spacefilterreset = true;
        Host.frames(renderer, 1, 100);
        assertFalse(Config.spacefilterreset);
        assertNotNull(renderer.fadeColor1);
        assertEquals(System.currentTimeMillis(), renderer.fadeColor2_start, 50);
        long started = renderer.fadeColor1_start;
        Host.frames(renderer, 1, 100);
        assertEquals(started, renderer.fadeColor1_start);
    }

    /**
     * 1080×1920 gives 2560×1920 and 1920×1080 gives 1920×1440, matching CalneVio.resize.
     */
    @Test
    public void tileCoversTheSurfaceAtFourToThree() {
        renderer.onSurfaceChanged(null, 1080, 1920);
        assertEquals(2560, renderer.element_w);
        assertEquals(1920, renderer.element_h);
        renderer.onSurfaceChanged(null, 1920, 1080);
        assertEquals(1920, renderer.element_w);
        assertEquals(1440, renderer.element_h);
    }
}
