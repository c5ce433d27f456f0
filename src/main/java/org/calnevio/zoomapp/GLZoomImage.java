/*
 * Holds one drawable resource that is decoded to a bitmap on a background task and then uploaded
 * as an OpenGL ES 2 texture. The flags bitmaploading, bitmaploaded and textureloaded move it
 * through the stages. requestpreload or asyncLoadBitmap starts a decode, the task's completion
 * stores the bitmap, and loadTexture, called on the GL thread, turns it into a texture.
 * discardImage and unloadtexture free the texture, so the image must then be decoded again.
 */
package org.calnevio.zoomapp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.AsyncTask;
import android.util.Log;

public class GLZoomImage {

    private Bitmap zoomBitmap;
    private Context context;
    private int[] texname = new int[1];
    private BitmapFactory.Options bitmapOptions;
    private volatile boolean bitmaploaded;
    private boolean textureloaded;
    private int resourceId;
    private volatile boolean bitmaploading;
    private boolean fromWallpaper;

    public GLZoomImage(Context context, int rid, BitmapFactory.Options options, boolean fromWallpaper) {
        this.context = context;
        resourceId = rid;
        bitmapOptions = options;
        bitmaploaded = false;
        bitmaploading = false;
        this.fromWallpaper = fromWallpaper;
    }

    public void asyncLoadBitmap() {
        // The wallpaper path starts the task from the current thread; otherwise context must be an
        // Activity, and the task is started from its UI thread.
        if (fromWallpaper) {
            new DecodeTask(this).execute(resourceId);
        }
        else
        {
            final GLZoomImage that = this;
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new DecodeTask(that).execute(resourceId);
                }
            });
        }
        // These flags stop requestpreload from starting a second decode until setImageBitmap
        // clears bitmaploading.
        bitmaploaded = false;
        bitmaploading = true;
    }

    public BitmapFactory.Options getOptions() {
        return bitmapOptions;
    }

    private void setImageBitmap(Bitmap zoomBitmap) {
        // A failed decode passes null, which still counts as loaded; loadTexture then skips the
        // upload and returns the current name.
        this.zoomBitmap = zoomBitmap;
        bitmaploaded = true;
        bitmaploading = false;
    }

    public int getTexture()
    {
        // Returns the last generated texture name, or 0 before any upload.
        return texname[0];
    }

    public void requestpreload() {
        if (!bitmaploaded && !bitmaploading)
        {
            asyncLoadBitmap();
        }
    }

    public boolean isBitmaploaded() {
        return bitmaploaded;
    }

    public void discardImage() {
        if (bitmaploaded)
        {
            // Only a loaded image is released; unloadtexture then deletes the GL texture, so this
            // must run on the GL thread when a texture exists.
            if (zoomBitmap != null) zoomBitmap.recycle();
            zoomBitmap=null;
            bitmaploaded = false;
            bitmaploading = false;
            unloadtexture();
        }
    }

    public int loadTexture() {
        // Uploads at most once per load. Nearest-neighbour filtering and edge clamping are set on
        // a fresh texture name, and the result is that name, or the existing one when nothing is
        // uploaded.
        if(!textureloaded && bitmaploaded && zoomBitmap != null)
        {
            texname =new int[1];
            GLES20.glGenTextures(1,  texname, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,  texname[0] );

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // Set the bitmap as the one to use.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, zoomBitmap, 0);

            // Recycle our bitmap now that it's live on the GPU.
            zoomBitmap.recycle();

            if (texname[0] == 0) Log.v("TEXTURE",GLUtils.getEGLErrorString(GLES20.glGetError()));
            textureloaded = true;
        }
        return texname[0];
    }

    public void unloadtexture()
    {
        if (textureloaded)
        {
            GLES20.glDeleteTextures(1, texname, 0);
            textureloaded =false;
            // The bitmap was recycled on upload, so it must be decoded again.
            bitmaploaded = false;
        }
    }

    public class DecodeTask extends AsyncTask<Integer, Void, Bitmap> {
        private Resources resources;
        private BitmapFactory.Options bitmapOptions;

        public GLZoomImage zoomImage;

        public DecodeTask(GLZoomImage z) {
            zoomImage = z;
            resources = zoomImage.context.getResources();
            bitmapOptions = zoomImage.getOptions();
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            if (isCancelled()) {
                return null;
            }
            // Runs off the main thread; decodeResource returns null when the resource cannot be
            // decoded.
            return BitmapFactory.decodeResource(resources, params[0], bitmapOptions);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (zoomImage != null) zoomImage.setImageBitmap(bitmap);
        }
    }

}
