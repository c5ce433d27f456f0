package org.calnevio.zoomapp;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for Robolectric's own WallpaperManager shadow, which fails on SDK 35 as soon as
 * WallpaperManager is touched. getWallpaperInfo answers what a test set, nothing by default.
 */
@Implements(WallpaperManager.class)
public class ShadowHostWallpaperManager {
    static WallpaperInfo wallpaperInfo;

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return wallpaperInfo;
    }
}
