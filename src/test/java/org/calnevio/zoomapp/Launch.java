/*
 * Runs the app for about three seconds of frames on the host, then taps the zoom, prints how many
 * step images are decoded, and saves a picture of the window. Quilt, quality, speed and zpos come
 * from system properties, with defaults 1, 2, 1 and 0.
 */
package org.calnevio.zoomapp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app on the Robolectric host, as Android does on a device:
 * mvn -q test -Dtest=Launch -Dquilt=2 -Dquality=2 (also -Dspeed and -Dzpos).
 * GL can't run here, so this does the GL thread's part through the renderer's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        ZoomActivity activity = Host.start(Integer.getInteger("quilt", 1), Integer.getInteger("quality", 2),
                Float.parseFloat(System.getProperty("speed", "1")),
                Float.parseFloat(System.getProperty("zpos", "0"))).get();
        GLZoomView zoomView = Host.zoomView(activity);
        GLZoomRenderer renderer = zoomView.renderer;
        // A portrait phone-sized surface; the tile covers it at 4:3.
        Host.surface(renderer, 1080, 1920);
        // Each round draws one frame, advances the looper 16 ms and sleeps 16 ms, so real time
        // passes for the renderer's timing at roughly sixty frames a second.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
            renderer.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(16);
        }
        // The tap toggles the controls; half a second of looper time lets that change settle
        // before the window is drawn.
        zoomView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        int loaded = 0;
        for (GLZoomImage image : (GLZoomImage[]) ReflectionHelpers.getField(renderer, "zoomImages")) {
            if (image.isBitmaploaded()) loaded++;
        }
        System.out.println("quilt " + renderer.getQuilt() + ", zoom position " + renderer.z_pos
                + ", FX " + Config.FX + ", images loaded " + loaded);

        // The decor view is drawn into a bitmap of its own size and written as a lossless PNG
        // under target.
        View window = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window written to target/launch.png");
    }
}
