package org.calnevio.zoomapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoomActivityTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void startShowsTheQuiltOfItsExtras() {
        ZoomActivity activity = Host.start(2, 2).get();
        GLZoomRenderer renderer = Host.zoomView(activity).renderer;
        Host.surface(renderer, 1080, 1920);
        Host.frames(renderer, 5, 100);

        assertEquals(2, renderer.getQuilt());
        assertEquals(4, renderer.visiblesteps);
        assertTrue(renderer.startloaded);
        assertTrue(renderer.z_pos > Config.getPos(2));
    }
}
