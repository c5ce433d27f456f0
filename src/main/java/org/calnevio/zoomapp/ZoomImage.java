/*
 * Holds one drawable resource as a Bitmap, decoded either on the calling thread by loadBitmap or
 * in the background after requestpreload, and freed by discardImage. Two flags track its state.
 * loading marks a pending background decode, so repeated preload requests start only one. loaded
 * gates getBitmap, which returns null until a result has been stored. Background results come back
 * through DecodeTask.onPostExecute, which calls setImageBitmap.
 */
package org.calnevio.zoomapp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

/**
 * A bitmap resource that can be decoded synchronously or in the background and discarded again.
 */
public class ZoomImage{
    /**
     * True once a bitmap has been stored, even a null one from a failed decode.
     */
    private boolean loaded ;
    /**
     * True from the scheduling of a background decode until a result is stored.
     */
    private boolean loading ;
    private Context context;
    private BitmapFactory.Options bitmapOptions;
    private int resourceId ;
    private boolean fromWallpaper ;
    private Bitmap zoomBitmap ;






    public ZoomImage(Context context, int resourceId, BitmapFactory.Options bitmapOptions, boolean fromWallpaper) {
        this.context = context ;
        this.resourceId = resourceId ;
        this.bitmapOptions = bitmapOptions ;
        this.loaded = false;
        this.loading = false ;
        this.fromWallpaper = fromWallpaper ;
    }

    /**
     * When fromWallpaper is false, the context is cast to Activity and the task is started on its
     * UI thread; the wallpaper path starts the task directly from the calling thread.
     */
    private void asyncLoadBitmap() {

        if(fromWallpaper) {
            new DecodeTask(this).execute(resourceId);
        } else {
            final ZoomImage that = this ;
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    new DecodeTask(that).execute(resourceId);
                }
            });
        }
        loaded = false;
        loading = true ;
    }
    /**
     * Decodes synchronously on the calling thread and replaces any bitmap already held without
     * recycling it.
     */
    public void loadBitmap() {
        zoomBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, bitmapOptions);
        loaded = true ;
        loading = false ;
    }

    public Context getContext() {
        return context ;
    }

    public BitmapFactory.Options getOptions() {
        return bitmapOptions ;
    }


    public void setImageBitmap(Bitmap bm)
    {
        zoomBitmap = bm ;
        loaded = true ;
        loading = false ;
    }

    public Bitmap getBitmap() {
        if(loaded)
            return zoomBitmap ;
        else return null ;
    }


    public void requestpreload() {
        if(!loaded) {
            if (!loading) {
                asyncLoadBitmap();
            }
        }
    }

    public boolean isLoaded() {
        return loaded ;
    }

    /**
     * Acts only when loaded. The bitmap is recycled, so any bitmap returned earlier by getBitmap
     * must not be drawn afterwards.
     */
    public void discardImage() {
        if(loaded) {
            if (zoomBitmap != null) zoomBitmap.recycle();
            zoomBitmap = null ;
            loaded = false ;
            loading = false ;
        }
    }
    public class DecodeTask extends AsyncTask<Integer, Void, Bitmap> {

        private Resources resources;
        private BitmapFactory.Options bitmapOptions ;
        public ZoomImage zoomImage ;

        public DecodeTask(ZoomImage zoomImage) {
            this.zoomImage = zoomImage;
            resources = this.zoomImage.getContext().getResources();
            bitmapOptions = this.zoomImage.getOptions();
        }

        /**
         * Decodes the resource id passed to execute, using the resources and options captured in
         * the constructor.
         */
        @Override
        protected Bitmap doInBackground(Integer... params) {
            if (isCancelled()) return null ;
            return BitmapFactory.decodeResource(resources, params[0],  bitmapOptions);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (zoomImage != null) {
                zoomImage.setImageBitmap(bitmap);
            }
        }


    }

}
