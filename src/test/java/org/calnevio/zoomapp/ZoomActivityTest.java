/*
 * Drives ZoomActivity through Robolectric as a user would. It taps the zoom and the controls,
 * moves the speed bar, and presses the filter buttons and the set-as-wallpaper button with its
 * chooser fallbacks. It also uses the popup menu and back, and restarts the activity. Each test
 * starts the activity through Host.start with quality 2, speed 1 and position 0. settle idles the
 * main looper 400 ms so posted UI changes finish before asserting.
 */
package org.calnevio.zoomapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZoomActivityTest {
    /**
     * The four filter buttons; assertFx checks that only the expected one is selected.
     */
    private static final int[] FX_BUTTONS = {R.id.fxplainbutton, R.id.fxhuebutton, R.id.fxgreybutton, R.id.fxfadebutton};
    private ZoomActivity activity;

    @Before
    public void setUp() {
        Host.reset();
    }

    private ActivityController<ZoomActivity> start(int quilt) {
        ActivityController<ZoomActivity> controller = Host.start(quilt, 2, 1f, 0f);
        activity = controller.get();
        return controller;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        settle();
    }

    private void settle() {
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    /**
     * The next intent the activity launched, or null if none.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsTheQuiltOfItsExtras() {
        start(2);
        GLZoomRenderer renderer = Host.zoomView(activity).renderer;
        Host.surface(renderer, 1080, 1920);
        // Five frames 100 ms apart move the position past the one saved for quilt 2.
        Host.frames(renderer, 5, 100);

        assertEquals(2, renderer.getQuilt());
        assertEquals(4, renderer.visiblesteps);
        assertTrue(renderer.startloaded);
        assertTrue(renderer.z_pos > Config.getPos(2));
    }

    /**
     * The controls start hidden at alpha 0. Each tap on the zoom toggles Config.uiVisible, sliding
     * the bars in (translation 0, alpha 1) or out (top up, bottom down, faded).
     */
    @Test
    public void tapOnTheZoomShowsAndHidesTheControls() {
        ActivityController<ZoomActivity> controller = start(1);
        View top = view(R.id.topUi), bottom = view(R.id.bottomUi);
        assertEquals(0f, top.getAlpha(), 0);

        Host.zoomView(activity).performClick();
        settle();
        assertTrue(Config.uiVisible);
        assertEquals(1f, top.getAlpha(), 0);
        assertEquals(0f, bottom.getTranslationY(), 0);

        Host.zoomView(activity).performClick();
        settle();
        assertFalse(Config.uiVisible);
        assertEquals(0f, bottom.getAlpha(), 0);
        assertTrue(top.getTranslationY() < 0 && bottom.getTranslationY() > 0);

        // On resume the bars follow Config.uiVisible, and restoring instance state applies it too.
        Config.uiVisible = true;
        controller.pause().resume();
        assertEquals(1f, top.getAlpha(), 0);
        Config.uiVisible = false;
        activity.onRestoreInstanceState(new Bundle());
        assertEquals(0f, top.getAlpha(), 0);
    }

    /**
     * At speed 1 the bar sits at 270, and moves made while the controls are hidden leave the speed
     * unchanged. Once the controls show, 400 gives 7.2 and 0 gives -12, and moving the bar
     * deselects the wallpaper button.
     */
    @Test
    public void speedBarSetsTheSpeedWhileTheControlsShow() {
        start(2);
        SeekBar seek = (SeekBar) view(R.id.speedseek);
        assertEquals(270, seek.getProgress());
        seek.setProgress(375);
        assertEquals(1f, Config.speed, 0);

        Host.zoomView(activity).performClick();
        view(R.id.setwallpaper).setSelected(true);
        seek.setProgress(400);
        assertEquals(7.2f, Config.speed, 1e-4);
        assertFalse(view(R.id.setwallpaper).isSelected());

        seek.setProgress(0);
        assertEquals(-12f, Config.speed, 0);
        GLZoomRenderer renderer = Host.zoomView(activity).renderer;
        Host.surface(renderer, 1080, 1920);
        renderer.z_pos = 10;
        Host.frames(renderer, 2, 100);
        // The renderer takes the new speed: one moving 100 ms frame at -12 gives 10 - 12 × 0.03 =
        // 9.64.
        assertEquals(-12f, renderer.speed, 0);
        assertEquals(10 - 0.36f, renderer.z_pos, 0.05f);
    }

    private void assertFx(int fx, int selected) {
        assertEquals(fx, Config.FX);
        for (int id : FX_BUTTONS) assertEquals(id == selected, view(id).isSelected());
    }

    /**
     * Plain sets FX 0, and hue sets FX 1 with a hue from 45 to 255 saved for the quilt. The grey
     * button first sets 2, then toggles between 3 and 2. The chosen FX is saved, so reloading
     * Config restores 2.
     */
    @Test
    public void filterButtonsSetTheFilter() {
        start(2);
        GLZoomRenderer renderer = Host.zoomView(activity).renderer;
        click(R.id.fxplainbutton);
        assertFx(0, R.id.fxplainbutton);
        click(R.id.fxhuebutton);
        assertFx(1, R.id.fxhuebutton);
        assertTrue(renderer.hue >= 45 && renderer.hue < 255);
        assertEquals(renderer.hue, Config.getHue(2), 0);
        click(R.id.fxgreybutton);
        assertFx(2, R.id.fxgreybutton);
        click(R.id.fxgreybutton);
        assertFx(3, R.id.fxgreybutton);
        click(R.id.fxgreybutton);
        assertFx(2, R.id.fxgreybutton);

        Config.FX = 0;
        Config.loadConfig(activity);
        assertEquals(2, Config.FX);
    }

    /**
     * Without the addon key the fade button falls back to the hue filter and shows a toast. A
     * second press cancels the earlier toast before showing another, so two are counted, and the
     * label stays faded with the lock shown. Storing the key from Config.getKey unlocks FX 4 and
     * sets spacefilterreset.
     */
    @Test
    public void fadeFilterNeedsTheAddon() {
        start(2);
        click(R.id.fxfadebutton);
        assertFx(1, R.id.fxhuebutton);
        assertEquals("Buy the Arkadia addon and\nunlock an extra filter!", ShadowToast.getTextOfLatestToast());
        Toast first = ShadowToast.getLatestToast();
        click(R.id.fxfadebutton);
        assertTrue(shadowOf(first).isCancelled());
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(Config.spacefilterreset);
        assertEquals(0f, view(R.id.fxfadetext).getAlpha(), 0);
        assertEquals(View.VISIBLE, view(R.id.fxfadelock).getVisibility());

        Config.setFullKey(Config.getKey());
        click(R.id.fxfadebutton);
        assertFx(4, R.id.fxfadebutton);
        assertTrue(Config.spacefilterreset);
    }

    /**
     * The button saves quilt, filter and speed as the wallpaper settings and opens the live
     * wallpaper preview for GLZoomWallpaper, leaving the button unselected. When the current
     * wallpaper already is GLZoomWallpaper, no preview opens and the button shows selected.
     */
    @Test
    public void setAsWallpaperSavesTheSettingsAndOpensThePreview() throws Exception {
        Config.speed = 3f;
        start(2);
        click(R.id.fxplainbutton);
        click(R.id.setwallpaper);
        assertEquals(2, Config.quiltwallpaper);
        assertEquals(0, Config.FXwallpaper);
        assertEquals(3f, Config.speedwallpaper, 0);
        Intent preview = started();
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", preview.getAction());
        assertEquals(new ComponentName(activity, GLZoomWallpaper.class),
                preview.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
        assertFalse(view(R.id.setwallpaper).isSelected());

        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = activity.getPackageManager().getServiceInfo(
                new ComponentName(activity, GLZoomWallpaper.class), PackageManager.GET_META_DATA);
        ShadowHostWallpaperManager.wallpaperInfo = new WallpaperInfo(activity, service);
        click(R.id.setwallpaper);
        assertNull(started());
        assertTrue(view(R.id.setwallpaper).isSelected());
    }

    /**
     * checkActivities(true) makes launching an unresolvable intent fail, so with no chooser at all
     * only a toast shows. After the first action is registered it is launched; once the live
     * wallpaper chooser resolves too, that one is launched instead.
     */
    @Test
    public void wallpaperChooserFallsBackInTurn() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        start(2);
        click(R.id.setwallpaper);
        assertNull(started());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not launch Wallpaper Chooser."));

        for (String action : new String[] {"com.bn.nook.CHANGE_WALLPAPER", "android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"}) {
            ResolveInfo chooser = new ResolveInfo();
            chooser.activityInfo = new android.content.pm.ActivityInfo();
            chooser.activityInfo.packageName = "system";
            chooser.activityInfo.name = action;
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), chooser);
            click(R.id.setwallpaper);
            assertEquals(action, started().getAction());
        }
    }

    /**
     * The popup holds three items. Share wraps a send intent whose text names the store page, and
     * info opens a popup window whose link starts a view intent. Feedback opens the store, or
     * shows a toast when no activity resolves it.
     */
    @Test
    public void menuSharesShowsInfoAndOpensTheStore() {
        start(2);
        click(R.id.menu);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        assertEquals(3, menu.size());
        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();

        listener.onMenuItemClick(menu.findItem(R.id.share));
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=org.calnevio.zoomapp"));

        listener.onMenuItemClick(menu.findItem(R.id.info));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.link).performClick();
        assertEquals("http://artwork-two.example", started().getDataString());

        listener.onMenuItemClick(menu.findItem(R.id.feedback));
        assertEquals("market://details?id=org.calnevio.zoomapp", started().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        listener.onMenuItemClick(menu.findItem(R.id.feedback));
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFinishes() {
        start(2);
        click(R.id.backbutton);
        assertTrue(activity.isFinishing());
    }

    /**
     * Three frames 200 ms apart, then a full shutdown, save position and hue for quilt 2 only,
     * while quilt 1 stays at 0. A new start on quilt 2 restores both once its surface is set.
     */
    @Test
    public void eachQuiltGoesOnWhereItStopped() {
        ActivityController<ZoomActivity> controller = start(2);
        GLZoomRenderer renderer = Host.zoomView(activity).renderer;
        Host.surface(renderer, 1080, 1920);
        Host.frames(renderer, 3, 200);
        float pos = renderer.z_pos, hue = renderer.hue;
        controller.pause().stop().destroy();
        assertEquals(pos, Config.getPos(2), 0);
        assertEquals(hue, Config.getHue(2), 0);
        assertEquals(0f, Config.getPos(1), 0);

        start(2);
        renderer = Host.zoomView(activity).renderer;
        Host.surface(renderer, 1080, 1920);
        assertEquals(pos, renderer.z_pos, 0);
        assertEquals(hue, renderer.hue, 0);
    }
}
