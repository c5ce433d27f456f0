/*
 * Keeps the app's settings as static fields shared by every caller and mirrors them in the default
 * shared preferences. loadConfig reads the stored values into the fields and must run first, since
 * it alone assigns preferences, which each setter and hasArkadia use. Per-quilt getters and
 * setters map quilt 1, 2 and 3 to the zq1, zq2 and ark fields; other numbers read as 0 and write
 * nothing. Colour helpers convert between six-digit hex strings and RGB float triples.
 */
package org.calnevio.zoomapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class Config {

    /**
     * Preference keys; renaming one leaves values saved under the old string unread, so they fall
     * back to defaults.
     */
    private static final String FXKEY = "E§%SSS$asRWTG";
    private static final String FXWPKEY = "E§%$asRWTG";
    private static final String SPEEDKEY = "JSDFUDF%RD";
    private static final String QUILTKEY = "&%JJ%GSDVC";
    private static final String ZQ1POSKEY = "DSFFDNC%04";
    private static final String ZQ2POSKEY = "AFDT%S§FM5";
    private static final String ARKPOSKEY = "DFY%&34456";
    private static final String ZQ1HUEKEY = "HK$23sDFGa";
    private static final String ZQ2HUEKEY = "IDNS5239aS";
    private static final String ARKHUEKEY = ")$FfasdF§%";
    private static final String FULLKEY = "L$$D%AS$DF";
    private static final String FULLVALUE = "0FASDw9GGB";
    static boolean uiVisible = false;
    static int FX = 1;
    static int FXwallpaper;
    static float speed = 1f;
    static float speedwallpaper;
    static int quiltwallpaper;
    final static int transitionspeed = 500;
    final static boolean MASTER = false;
    static String tabVisible = "fx";
    static boolean spacefilterreset = false;

    static int zq1_fc1_ms;
    static int zq1_fc2_ms;
    static int zq2_fc1_ms;
    static int zq2_fc2_ms;
    static int ark_fc1_ms;
    static int ark_fc2_ms;
    static float[] zq1_fc1;
    static float[] zq1_fc2;

    static float[] zq2_fc1;
    static float[] zq2_fc2;

    static float[] ark_fc1;
    static float[] ark_fc2;

    static float zq1pos;
    static float zq2pos;
    static float arkpos;
    static float zq1hue;
    static float zq2hue;
    static float arkhue;

    static SharedPreferences preferences;

    static void loadConfig(Context context)
    {
        // Missing entries take the defaults here: effect 1 and quilt 1 for the wallpaper, speed 1,
        // and 0 for positions and hues. FX is overwritten, while speed is not read and keeps its
        // in-memory value.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        FX = preferences.getInt(FXKEY,1);
        FXwallpaper = preferences.getInt(FXWPKEY,1);
        quiltwallpaper = preferences.getInt(QUILTKEY,1);
        speedwallpaper = preferences.getFloat(SPEEDKEY,1f);
        zq1pos = preferences.getFloat(ZQ1POSKEY,0f);
        zq2pos = preferences.getFloat(ZQ2POSKEY,0f);
        arkpos = preferences.getFloat(ARKPOSKEY,0f);
        zq1hue = preferences.getFloat(ZQ1HUEKEY,0f);
        zq2hue = preferences.getFloat(ZQ2HUEKEY,0f);
        arkhue = preferences.getFloat(ARKHUEKEY,0f);
    }

    static boolean isWallpaper(int quilt)
    {
        // Float speeds are compared with ==, so they match only when speed equals what
        // setWallpaper stored.
        return (FX == FXwallpaper && quilt == quiltwallpaper && speed == speedwallpaper);
    }

    static void setWallpaper(int quilt)
    {
        // Takes the current FX and speed as the wallpaper's settings together with the given
        // quilt; apply updates the in-memory preferences at once and writes to disk in the
        // background.
        SharedPreferences.Editor editor = preferences.edit();
        Config.quiltwallpaper = quilt;
        Config.FXwallpaper = FX;
        Config.speedwallpaper = speed;
        editor.putInt(QUILTKEY, Config.quiltwallpaper);
        editor.putInt(FXWPKEY, Config.FXwallpaper);
        editor.putFloat(SPEEDKEY, Config.speedwallpaper);
        editor.apply();
        Log.v("SET WALLPAPER", "quilt " + quiltwallpaper + " FX " + FXwallpaper + " speed "+ speedwallpaper);
    }

    public static void setFX(int fx)
    {
        Config.FX = fx;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(FXKEY, Config.FX);
        editor.apply();
    }

    static float getPos(int quilt)
    {
        if (quilt == 1)
            return zq1pos;
        else if (quilt == 2)
            return zq2pos;
        else if (quilt == 3)
            return arkpos;
        else
            return 0;
    }

    static void setPos(int quilt, float pos)
    {
        // An unknown quilt number changes no field and apply commits an empty edit.
        SharedPreferences.Editor editor = preferences.edit();
        if (quilt == 1)
        {
            zq1pos = pos;
            editor.putFloat(ZQ1POSKEY, zq1pos);
        }
        else if (quilt == 2)
        {
            zq2pos = pos;
            editor.putFloat(ZQ2POSKEY, zq2pos);
        }
        else if (quilt == 3)
        {
            arkpos = pos;
            editor.putFloat(ARKPOSKEY, arkpos);
        }
        editor.apply();
    }

    static float getHue(int quilt)
    {
        if (quilt == 1)
            return zq1hue;
        else if (quilt == 2)
            return zq2hue;
        else if (quilt == 3)
            return arkhue;
        else
            return 0;
    }

    static void setHue(int quilt, float hue)
    {
        SharedPreferences.Editor editor = preferences.edit();
        if (quilt == 1)
        {
            zq1hue = hue;
            editor.putFloat(ZQ1HUEKEY, zq1hue);
        }
        else if (quilt == 2)
        {
            zq2hue = hue;
            editor.putFloat(ZQ2HUEKEY, zq2hue);
        }
        else if (quilt == 3)
        {
            arkhue = hue;
            editor.putFloat(ARKHUEKEY, arkhue);
        }
        editor.apply();
    }

    static boolean hasArkadia() {
        // True only when setFullKey last stored a string equal to FULLVALUE.
        return preferences.getString(FULLKEY,"").equals(FULLVALUE);
    }

    public static void setFullKey(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(FULLKEY, key);
        editor.apply();
    }

    public static String getKey()
    {
        return FULLVALUE;
    }

    public static float[] hexToRgb(String colorStr) {
        // Parses as base 16, so a leading '#' throws NumberFormatException; for "ff8000" the
        // shifts and masks give 255, 128, 0, and any bits above the low 24 are dropped.
        int hex = Integer.parseInt(colorStr, 16);
        int r = (hex >> 16) & 0xFF;
        int g = (hex >> 8) & 0xFF;
        int b = (hex >> 0) & 0xFF;
        return new float[] { r, g, b };
    }

    public static String RgbToHex(float[] col) {
        // Casts truncate toward zero and each channel prints as lowercase hex, so {255, 128.9, 0}
        // gives "ff8000"; a channel above 255 prints more than two digits.
        return String.format("%02x%02x%02x", (int) col[0], (int) col[1], (int) col[2]);
    }

    public static float[] getfadec1(int quilt) {
        // Quilts 1 to 3 get the shared field itself, so changing the returned array changes
        // Config's state; any other quilt gets a fresh black triple.
        if (quilt == 1)
                return zq1_fc1;
        else if (quilt == 2)
                return zq2_fc1;
        else if (quilt == 3)
                return ark_fc1;
        else
            return new float[] {0,0,0};
    }

    public static float[] getfadec2(int quilt) {
        if (quilt == 1)
            return zq1_fc2;
        else if (quilt == 2)
            return zq2_fc2;
        else if (quilt == 3)
            return ark_fc2;
        else
            return new float[] {0,0,0};
    }
}
