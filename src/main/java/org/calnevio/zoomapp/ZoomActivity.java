/*
 * Hosts a full-screen GLZoomView built from the launch extras and ties the top and bottom control
 * bars to static state in Config. A tap on the zoom view flips Config.uiVisible and slides both
 * bars in or out. The speed seek bar, filter buttons and wallpaper button write Config fields and
 * then refresh their selected states. setUiVisibility re-applies all of that state without
 * animation and runs from onCreate, onRestoreInstanceState and onResume. Pause and resume are
 * forwarded to the zoom view, and the overflow menu offers sharing, an info popup for each quilt
 * and a store page.
 */
package org.calnevio.zoomapp;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Holds only view references of its own; bar visibility, speed and filter choice live in static
 * Config fields, so they outlast a recreated activity within the process.
 */
public class ZoomActivity extends Activity {

    /**
     * Created in onCreate from the quilt and quality extras; its getQuilt value selects the menu,
     * the info layout, the hue slot and the wallpaper record.
     */
    private GLZoomView zoomView ;

    /**
     * Built on the first menu tap and reused afterwards, so its menu resource is fixed by the
     * quilt at that time.
     */
    PopupMenu popup;

    /**
     * Full-screen black view that onResume makes opaque and then fades out, so the zoom view
     * appears through a fade.
     */
    View blackoverlay ;
    private View bottomUi;
    private View topUi ;
    private SeekBar speedseek;
    private View wallpaperbutton;
    private View filterbutton;
    private View backbutton;
    private View fxplainbutton;
    private View fxhuebutton;
    private View fxfadebutton;
    private View fxgreybutton;


    /**
     * Request code passed to both startActivityForResult calls in launchWallpaperChooser.
     */
    int REQUEST_SET_LIVE_WALLPAPER = 200 ;



    //
    // Activity Override methods
    // --------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before anything below reads Config, such as the seek bar position taken from
        // Config.speed and the bar positions taken from Config.uiVisible.
        Config.loadConfig(getApplicationContext());


        setContentView(R.layout.zoom_activity);

        //hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // set kept on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        ViewGroup mainParent ;
        final Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        int quilt = extras.getInt("quilt");
        float speed = extras.getFloat("speed");
        int quality = extras.getInt("quality");
        float zpos = extras.getFloat("zpos");

        int orientation= this.getResources().getConfiguration().orientation;


        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            float zposdiff = zpos - 1 ;
            if(zposdiff == 0 ) { zposdiff = 0 ; } else if(zposdiff < 0 ) { zposdiff = -1 ; } else if(zposdiff > 0 ) { zposdiff = 1 ; }
        }


        mainParent = findViewById(R.id.zoomframe);
        // Built from the quilt and quality extras and sized to fill the zoomframe container.
        zoomView = new GLZoomView(this, quilt, quality);
        FrameLayout.LayoutParams layout_description = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        zoomView.setLayoutParams(layout_description);

        mainParent.addView(zoomView);



        topUi = findViewById(R.id.topUi) ;
        bottomUi = findViewById(R.id.bottomUi) ;

        speedseek = findViewById(R.id.speedseek) ;
        wallpaperbutton = findViewById(R.id.setwallpaper) ;
        blackoverlay = findViewById(R.id.blackoverlay);

        backbutton  = findViewById(R.id.backbutton) ;

        fxplainbutton = findViewById(R.id.fxplainbutton);
        fxhuebutton  = findViewById(R.id.fxhuebutton);
        fxfadebutton  = findViewById(R.id.fxfadebutton);
        fxgreybutton = findViewById(R.id.fxgreybutton);


        zoomView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                toggleUi();

            }
        });

        // Progress 0..500 maps linearly to speeds from -maxspeed to +maxspeed, with 250 meaning
        // zero. The listener is attached after setProgress, so this first placement does not write
        // back to Config.
        speedseek.setMax(500);
        speedseek.setProgress(s2p());

        speedseek.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Changes are ignored while the bars are hidden. An applied change clears
                        // the wallpaper button's selection until setWallpaperButtonVisibility
                        // recomputes it.
                        if(Config.uiVisible) {
                            wallpaperbutton.setSelected(false);
                            Config.speed = p2s(progress);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });


        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showPopup();
            }
        });

        wallpaperbutton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                setWallpaper();
            }
        });

        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        fxplainbutton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Config.setFX(0);
                setFxVisibility();
            }
        });
        fxhuebutton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Config.setFX(1);
                setFxVisibility();

                // Random hue from 45 up to but not including 255; for example, Math.random()
                // returning 0.5 gives 150.
                float hue = (float)(45.0 + Math.random()*210.0);
                zoomView.setHue(hue);
                // Stored against the current quilt, so each quilt keeps its own hue.
                Config.setHue(zoomView.getQuilt(), hue);


            }
        });

        // toggles between the two filters 2 and 3
        fxgreybutton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Repeated taps alternate between FX 2 and 3; from any other filter, the first tap
                // picks 2.
                if(Config.FX == 2)
                    Config.setFX(3);
                else
                    Config.setFX(2);
                setFxVisibility();
            }
        });


        fxfadebutton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Filter 4 and the spacefilterreset flag are set only when Config.hasArkadia() is
                // true; otherwise only the toast appears, and the FX value and button selection
                // stay as they were.
                if(Config.hasArkadia()) {
                    Config.setFX(4);
                    Config.spacefilterreset = true ;
                    setFxVisibility();
                } else {
                    FxBuyToast();
                }
            }
        });


        bottomUi.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // consume clicks so they don't reach the zoom view

            }
        });

        // Applies the stored Config state to the newly inflated views without animation, so bars
        // that were hidden before stay hidden.
        setUiVisibility();



    }




    /**
     * Last toast shown by FxBuyToast, kept so that repeated taps while it is on screen do not
     * stack new ones.
     */
    Toast fxToast = null ;
    private void FxBuyToast()
    {
        // A new toast is built only when none exists or the previous one's view is no longer
        // shown, and the old one is cancelled first.
        if(fxToast == null || !fxToast.getView().isShown()) {
            if(fxToast != null)
                fxToast.cancel();
            fxToast = Toast.makeText(getApplicationContext(), "Buy the Arkadia addon and\nunlock an extra filter!", Toast.LENGTH_SHORT);
            TextView textView = fxToast.getView().findViewById(android.R.id.message);
            if (textView != null) textView.setGravity(Gravity.CENTER);
            fxToast.setGravity(Gravity.CENTER, 0, 0);
            fxToast.show();
        }
    }






    /**
     * Speed at either end of the seek bar: progress 0 gives -12 and progress 500 gives +12.
     */
    float maxspeed = 12.0f ;
    /**
     * Example: Config.speed 6 gives 250 + (6/12)*250 = 375, and speed -12 gives 0; the cast to int
     * drops any fraction.
     */
    private int s2p() {

        return (int)(speedseek.getMax()/2 + (Config.speed/maxspeed) * (speedseek.getMax()/2));
    }
    /**
     * Inverse of s2p: progress 375 gives (125/250)*12 = 6, progress 250 gives 0 and progress 100
     * gives -7.2. The float cast on the divisor keeps the division from truncating.
     */
    private float p2s(int p) {
        return ((p- speedseek.getMax()/2)/(float)(speedseek.getMax()/2)) * maxspeed ;
    }


    /**
     * Each tap on the zoom view flips the shared flag and animates both bars to match it.
     */
    private void toggleUi() {
        Config.uiVisible = !Config.uiVisible;
        animateUiVisibility();
    }


    /**
     * Runs over 300 ms; on hide, the top bar moves up and the bottom bar moves down by 104 dp
     * while both fade to transparent.
     */
    private void animateUiVisibility() {
        if(Config.uiVisible) {
            topUi.animate().translationY(0).alpha(1.0f).setDuration(300) ;
            bottomUi.animate().translationY(0).alpha(1.0f).setDuration(300);

        } else {
            topUi.animate().translationY(-dpToPx(104)).alpha(0.0f).setDuration(300) ;
            bottomUi.animate().translationY(dpToPx(104)).alpha(0.0f).setDuration(300);

        }
    }
    /**
     * Sets the same end positions as animateUiVisibility but all at once, then refreshes the
     * spacers and every selected state. It sets only absolute values, so calling it repeatedly
     * gives the same result.
     */
    private void setUiVisibility() {
        if(Config.uiVisible) {
            topUi.setTranslationY(0);
            topUi.setAlpha(1.0f);
            bottomUi.setTranslationY(0);
            bottomUi.setAlpha(1.0f);

        } else {
            topUi.setTranslationY(-dpToPx(104)) ;
            topUi.setAlpha(0.0f);
            bottomUi.setTranslationY(dpToPx(104));
            bottomUi.setAlpha(0.0f);

        }

        int orientation= this.getResources().getConfiguration().orientation;

        // The two speed spacers are shown only in landscape; portrait and any other orientation
        // value hide them.
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.speedspacer1).setVisibility(View.GONE);
            findViewById(R.id.speedspacer2).setVisibility(View.GONE);
        } else if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.speedspacer1).setVisibility(View.VISIBLE);
            findViewById(R.id.speedspacer2).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.speedspacer1).setVisibility(View.GONE);
            findViewById(R.id.speedspacer2).setVisibility(View.GONE);
        }

        setWallpaperButtonVisibility();
        setFxVisibility();
        setAddonFxVisibility();
    }


    /**
     * The button is selected only when Config marks the current quilt as the wallpaper and the
     * system's live wallpaper comes from this package; either condition alone leaves it
     * unselected.
     */
    private void setWallpaperButtonVisibility() {
        if(isWallpaperSettings()) {

            if(isWallpaper()) {
                wallpaperbutton.setSelected(true);
            } else {
                wallpaperbutton.setSelected(false);

            }
        } else {
            wallpaperbutton.setSelected(false);
        }
    }

    /**
     * Clears all four buttons, then selects the one matching Config.FX: 0 plain, 1 hue, 2 or 3
     * grey, 4 fade. Any other value leaves none selected.
     */
    private void setFxVisibility() {
        fxplainbutton.setSelected(false);
        fxhuebutton.setSelected(false);
        fxfadebutton.setSelected(false);
        fxgreybutton.setSelected(false);

        if(Config.FX == 0) {
            fxplainbutton.setSelected(true);
        } else if(Config.FX == 1) {
            fxhuebutton.setSelected(true);
        } else if (Config.FX == 2 || Config.FX == 3)  {
            fxgreybutton.setSelected(true);
        }  else if (Config.FX == 4)  {
            fxfadebutton.setSelected(true);
        }


        // Each filter change also recomputes the wallpaper button from Config and the system
        // wallpaper state.
        setWallpaperButtonVisibility();
    }

    /**
     * Without the add-on, the fade label is hidden with alpha 0 and a lock view is shown in its
     * place; with the add-on, the reverse.
     */
    private void setAddonFxVisibility() {
        if(!Config.hasArkadia()) {
            findViewById(R.id.fxfadetext).setAlpha(0.0f);
            findViewById(R.id.fxfadelock).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.fxfadetext).setAlpha(1.0f);
            findViewById(R.id.fxfadelock).setVisibility(View.GONE);

        }

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Config.uiVisible is static, so restoring only needs the views brought back in line with
        // it.
        super.onRestoreInstanceState(savedInstanceState);
        setUiVisibility();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the pause to the zoom view; onResume forwards the resume in the same way.
        zoomView.onPause();



    }


    @Override
    protected void onResume() {
        super.onResume();
        zoomView.onResume();

        setUiVisibility();


        // The overlay starts fully black on every resume and fades to transparent over
        // Config.transitionspeed milliseconds.
        blackoverlay.setAlpha(1.0f);
        blackoverlay.animate().alpha(0.0f).setDuration(Config.transitionspeed);


    }

    /**
     * Uses the system display density, not this activity's resources, and truncates fractional
     * pixels; for example, 104 dp at density 2.625 gives 273 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

   /**
    * Records the current quilt as the wallpaper choice in Config, opens the chooser only if the
    * live wallpaper is not already from this package, and refreshes the button at once without
    * waiting for the chooser's outcome.
    */
   public void setWallpaper() {

       Config.setWallpaper(zoomView.getQuilt());
       if(!isWallpaper()) {
           launchWallpaperChooser();
       }
       setWallpaperButtonVisibility();




   }



    public boolean isWallpaperSettings() {
        return Config.isWallpaper(zoomView.getQuilt());
    }

    /**
     * True when a live wallpaper is set and its package name equals this app's; when no live
     * wallpaper is set, getWallpaperInfo gives null and the result is false.
     */
    public boolean isWallpaper() {
        WallpaperManager wm = WallpaperManager.getInstance(this);
        WallpaperInfo wi = wm.getWallpaperInfo();
        if (wi != null &&  wi.getPackageName().equals(getPackageName())) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Tries three launches in turn, each only after the previous one throws
     * ActivityNotFoundException: a live wallpaper change preselecting GLZoomWallpaper, the generic
     * live wallpaper chooser, then a vendor wallpaper action. If all three fail, a centred long
     * toast is shown instead.
     */
    public void launchWallpaperChooser() {
        try {
            Intent intent = new Intent();
            intent.setAction("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");

            String packageName = GLZoomWallpaper.class.getPackage().getName();
            String className = GLZoomWallpaper.class.getCanonicalName();

            ComponentName mWallpaperComponentName = new ComponentName(packageName, className);
            intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", mWallpaperComponentName);
            startActivityForResult(intent, REQUEST_SET_LIVE_WALLPAPER);
        } catch(ActivityNotFoundException anfe) {
            // fall back to the generic live wallpaper chooser
            try {
                startActivityForResult(new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"), REQUEST_SET_LIVE_WALLPAPER);
            } catch(ActivityNotFoundException anfe2) {
                try {
                    //Nook
                    Intent intent = new Intent();
                    intent.setAction("com.bn.nook.CHANGE_WALLPAPER");
                    // Started without a request code, unlike the two attempts above.
                    startActivity(intent);
                } catch(ActivityNotFoundException anfe3) {
                    Toast toast = Toast.makeText(this, "Could not launch Wallpaper Chooser.\nPlease try to select Calnevio via your Android Wallpaper Settings.", Toast.LENGTH_LONG);
                    TextView textView = toast.getView().findViewById(android.R.id.message); if( textView != null) textView.setGravity(Gravity.CENTER);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    }


    /**
     * Quilts 1, 2 and 3 each inflate their own menu, and any other quilt value leaves the menu
     * empty. Share, info and feedback clicks are handled and consumed; other items return false.
     */
    public void showPopup() {
        if(popup == null) {
            // Anchored to the menuinner view rather than to the view that was clicked.
            popup = new PopupMenu(getApplicationContext(), findViewById(R.id.menuinner));


            if(zoomView.getQuilt() == 1) {
                //Quilt 1
                popup.inflate(R.menu.popup);
            } else if(zoomView.getQuilt() == 2) {
                //Quilt 2
                popup.inflate(R.menu.popup_zq2);
            } else if(zoomView.getQuilt() == 3) {
                //Arkadia
                popup.inflate(R.menu.popup_arkadia);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    if(item.getItemId() == R.id.share) {
                        shareThisApp();
                        return true;
                    } else if(item.getItemId() == R.id.info) {
                        showInfoPopup();
                        return true;
                    } else if(item.getItemId() == R.id.feedback) {
                        launchPlayStore();
                        return true;
                    }

                    return false;
                }
            });
        }
        popup.show();
    }


    /**
     * Quilts 1 and 2 get their own layout, and every other quilt value falls through to the third.
     * The popup wraps its content and is shown centred over the parent view; elevation is set only
     * on API 21 and later, where setElevation exists.
     */
    private void showInfoPopup() {


        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View popupView ;

        if(zoomView.getQuilt() == 1) {
            //Quilt 1
            popupView = inflater.inflate(R.layout.popup_calnevio_1, null);
        } else if(zoomView.getQuilt() == 2) {
            //Quilt 2
            popupView = inflater.inflate(R.layout.popup_calnevio_2, null);
        } else {
            //Arkadia
            popupView = inflater.inflate(R.layout.popup_arkadia, null);
        }

        final PopupWindow pw = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if(Build.VERSION.SDK_INT >= 21)
            pw.setElevation(5.0f);

        // Re-reads getQuilt on each click, so the opened page matches the quilt at the time of the
        // click.
        popupView.findViewById(R.id.link).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(zoomView.getQuilt() == 1) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://artwork-one.example"));
                    startActivity(i);
                } else if(zoomView.getQuilt() == 2) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://artwork-two.example"));
                    startActivity(i);

                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://artwork-three.example"));
                    startActivity(i);
                }

            }
        });
        pw.setOutsideTouchable(true);
        pw.showAtLocation((View) findViewById(R.id.parent), Gravity.CENTER, 0, 0);
    }


    /**
     * Opens this package's store page through a market URI; with no app to handle it, a toast is
     * shown instead of an exception.
     */
    private void launchPlayStore() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Sends plain text containing a store link for getPackageName() through a chooser; any
     * exception from building or starting it is caught and dropped.
     */
    public void shareThisApp() {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Calnevio App");
            String sAux = "\nCheck out this App: Calnevio\n\n";
            sAux = sAux + "https://play.google.com/store/apps/details?id=" + getPackageName() + " \n\n";
            sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
            startActivity(Intent.createChooser(sendIntent, "choose one"));

        } catch (Exception e) {
        }

    }



}
