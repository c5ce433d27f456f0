/*
 * Checks the Canvas-drawn zoom, CalneVio, under Robolectric: its wallpaper engine, the ZoomView
 * that hosts it, how it sizes its tile, nests and loads its steps, moves and wraps its position,
 * and shifts its hue. Most tests build an 800 by 600 CalneVio through zoom() and draw it into a
 * bitmap. They then read the zoomImages array by reflection and compare drawn pixels with each
 * step's own bitmap colour. Config is static, so setUp clears it through Host.reset before each
 * test.
 */
package org.calnevio.zoomapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.util.Xml;
import android.view.SurfaceHolder;

import java.io.StringReader;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasZoomTest {
    private Activity activity;

    @Before
    public void setUp() {
        Host.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Sets FX 0 for the plain filter, so drawn pixels equal the steps' own colours; the hue test
     * sets 1 to change them.
     */
    private CalneVio zoom() {
        CalneVio calnevio = new CalneVio(activity, 2, 1f, 1, 0f);
        calnevio.resize(800, 600);
        calnevio.resume();
        Config.FX = 0;
        return calnevio;
    }

    private static Bitmap draw(CalneVio calnevio) {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        calnevio.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Reads the private step array, one ZoomImage per step, so tests can load, discard or replace
     * single steps.
     */
    private static ZoomImage image(CalneVio calnevio, int index) {
        return ((ZoomImage[]) ReflectionHelpers.getField(calnevio, "zoomImages"))[index];
    }

    /**
     * Top-left pixel of a step's bitmap; the tests compare it with drawn pixels, so each step
     * reads as one colour at the sampled points.
     */
    private static int colour(CalneVio calnevio, int index) {
        return image(calnevio, index).getBitmap().getPixel(0, 0);
    }

    /** Legacy graphics give the engine's surface a canvas; the test allows drawing, as attach does. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void canvasWallpaperDrawsWhileVisible() throws Exception {
        Config.loadConfig(activity);
        Config.speed = 2f;
        Config.setWallpaper(2);
        // a fresh wallpaper process: the settings are saved, nothing is loaded yet
        Config.preferences = null;
        Config.quiltwallpaper = 0;
        WallpaperService.Engine engine = Robolectric.setupService(ZoomWallpaper.class).onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 1080, 1920);
        CalneVio calnevio = ReflectionHelpers.getField(engine, "calnevio");
        // On a 1080 by 1920 surface the tile covers the screen at 4:3, so height 1920 gives width
        // 1920 × 4 / 3 = 2560.
        assertEquals(2560, calnevio.element_w);

        // Five rounds of sleeping and idling let real time pass and posted work run, so the first
        // step loads and the position moves past 0.
        engine.onVisibilityChanged(true);
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        // Speed 2 comes back from the saved wallpaper settings, not from the in-memory fields
        // cleared above.
        assertTrue(calnevio.startloaded);
        assertEquals(2f, calnevio.speed, 0);
        assertEquals(1, calnevio.filter);
        assertTrue(calnevio.z_pos > 0);

        // Hiding saves the position for quilt 2 and stops motion: after more time and idling the
        // position is unchanged.
        engine.onVisibilityChanged(false);
        float pos = calnevio.z_pos;
        assertEquals(pos, Config.getPos(2), 0);
        Thread.sleep(20);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(pos, calnevio.z_pos, 0);

        // A destroyed surface also stops motion, even while visible.
        engine.onVisibilityChanged(true);
        engine.onSurfaceDestroyed(holder);
        pos = calnevio.z_pos;
        Thread.sleep(20);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(pos, calnevio.z_pos, 0);
    }

    @Test
    public void zoomViewDrawsTheZoomMadeInCodeOrFromLayoutAttributes() throws Exception {
        ZoomView view = new ZoomView(activity, 2, 1f, 1, 0f);
        Config.FX = 0;
        view.layout(0, 0, 800, 600);
        view.onResume();
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // With FX 0 the corner shows step 0 unfiltered.
        assertEquals(colour(view.calnevio, 0), bitmap.getPixel(5, 5));
        view.calnevio.z_pos = 1.5f;
        // Pausing saves the position under the quilt number, where the layout-built zoom below
        // reads it back.
        view.onPause();
        assertEquals(1.5f, Config.getPos(2), 0);

        // Namespace processing must be on for the custom calnevio attributes to resolve in the
        // inline XML.
        XmlPullParser layout = Xml.newPullParser();
        layout.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        layout.setInput(new StringReader("<org.calnevio.zoomapp.ZoomView xmlns:calnevio=\"http://calnevio.org\""
                + " calnevio:quilt=\"2\" calnevio:speed=\"3\" calnevio:quality=\"2\"/>"));
        layout.next();
        CalneVio fromLayout = new CalneVio(activity, Xml.asAttributeSet(layout));
        // Quilt 2 at quality 2 gives 4 visible steps, and the position comes from the one saved by
        // onPause above.
        assertEquals(4, fromLayout.visiblesteps);
        assertEquals(1.5f, fromLayout.z_pos, 0);
    }

    /**
     * Portrait 1080×1920 keeps the height and widens to 2560; landscape 1920×1080 keeps the width
     * and grows the height to 1440, so the tile always covers the whole screen.
     */
    @Test
    public void resizeCoversTheScreenAtFourToThree() {
        CalneVio calnevio = zoom();
        calnevio.resize(1080, 1920);
        assertEquals(2560, calnevio.element_w);
        assertEquals(1920, calnevio.element_h);
        calnevio.resize(1920, 1080);
        assertEquals(1920, calnevio.element_w);
        assertEquals(1440, calnevio.element_h);
    }

    /**
     * On 800×600 each step is half the size of the one outside it and centred. Step 1 spans
     * 200–600 by 150–450 and step 2 spans 300–500 by 225–375. So (205,155) and (595,445) sit just
     * inside step 1, and the centre falls in step 2.
     */
    @Test
    public void drawNestsTheStepsLargestFirstOnceTheFirstIsLoaded() {
        CalneVio calnevio = zoom();
        Bitmap drawn = draw(calnevio);
        assertEquals(colour(calnevio, 0), drawn.getPixel(5, 5));
        assertEquals(colour(calnevio, 1), drawn.getPixel(205, 155));
        assertEquals(colour(calnevio, 2), drawn.getPixel(400, 300));
        assertEquals(colour(calnevio, 1), drawn.getPixel(595, 445));

        calnevio = zoom();
        // With step 0 discarded nothing is drawn and startloaded stays false: drawing waits for
        // the first step.
        image(calnevio, 0).discardImage();
        assertEquals(0, draw(calnevio).getPixel(400, 300));
        assertFalse(calnevio.startloaded);

        // a step whose decode gave nothing is skipped, and discarded as the rest
        calnevio = zoom();
        // A raw shader resource is not an image, so its decode yields no bitmap.
        ZoomImage undecoded = new ZoomImage(activity, R.raw.fragmentshader, null, true);
        undecoded.loadBitmap();
        ((ZoomImage[]) ReflectionHelpers.getField(calnevio, "zoomImages"))[1] = undecoded;
        // Step 1 is skipped, so step 0 shows through at (205,155).
        assertEquals(colour(calnevio, 0), draw(calnevio).getPixel(205, 155));
        // At 3.5 step 1 is outside the kept range and is discarded like any other step.
        calnevio.z_pos = 3.5f;
        draw(calnevio);
        assertFalse(undecoded.isLoaded());
    }

    /**
     * At 10.5 the kept window holds steps 11 to 13 ahead of the position, and step 8 behind it is
     * discarded. Host.idle runs the posted loads.
     */
    @Test
    public void zoomingKeepsTheImagesAroundThePositionAndWraps() {
        CalneVio calnevio = zoom();
        calnevio.z_pos = 10.5f;
        image(calnevio, 8).loadBitmap();
        draw(calnevio);
        Host.idle();
        assertFalse(image(calnevio, 8).isLoaded());
        for (int i = 11; i <= 13; i++) assertTrue(image(calnevio, i).isLoaded());

        // With negative speed the window turns round: steps 8 and 9 behind load, and step 13 ahead
        // is dropped.
        Config.speed = -1f;
        image(calnevio, 13).loadBitmap();
        draw(calnevio);
        Host.idle();
        assertFalse(image(calnevio, 13).isLoaded());
        assertTrue(image(calnevio, 9).isLoaded() && image(calnevio, 8).isLoaded());

        // Speed -1 over 100 ms moves by -0.03: 0.01 - 0.03 = -0.02, which wraps to 87.98.
        calnevio.z_pos = 0.01f;
        calnevio.lastframe = System.currentTimeMillis() - 100;
        draw(calnevio);
        assertEquals(87.98f, calnevio.z_pos, 0.003f);
    }

    /**
     * FX 1 tints the tiles, so the corner no longer matches step 0's colour. The hue advances 2
     * degrees per 100 ms, from 90 to 92.
     */
    @Test
    public void hueFilterColoursTheTilesAndMovesOn() {
        CalneVio calnevio = zoom();
        Config.FX = 1;
        calnevio.hue = 90;
        Bitmap drawn = draw(calnevio);
        assertNotEquals(colour(calnevio, 0), drawn.getPixel(5, 5));
        calnevio.lastframe = System.currentTimeMillis() - 100;
        draw(calnevio);
        assertEquals(92f, calnevio.hue, 0.2f);
    }
}
