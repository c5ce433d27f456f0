package org.calnevio.zoomapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLZoomRenderer implements GLSurfaceView.Renderer {
	private String TAG = "ZOOMRENDERER";
	private Context context;
	public boolean wallpaper = false;
	private int quilt = 1;
	float speed = 1.25f;
	float basespeed = 0.0003f;
	int visiblesteps = 4;
	int quality = 2;
	int filter = 0;
	boolean visible;
	float hue = (float) (Math.random() * 360);
	int fadetime = 800;
	float z_pos;
	long lastframe;
	float tile_w = 800, tile_h = 600;
	int screen_w, screen_h, element_w, element_h;
	boolean startloaded, surface, resumed;
	long startloadedtime;

	private GLZoomImage zoomImages[];
	private GLZoomImage steparray[];

	private int[] zq1_resources = { R.drawable.zq_1, R.drawable.zq_2, R.drawable.zq_3, R.drawable.zq_4, R.drawable.zq_5, R.drawable.zq_6, R.drawable.zq_7, R.drawable.zq_8, R.drawable.zq_9, R.drawable.zq_10, R.drawable.zq_11, R.drawable.zq_12, R.drawable.zq_13, R.drawable.zq_14, R.drawable.zq_15, R.drawable.zq_16, R.drawable.zq_17, R.drawable.zq_18, R.drawable.zq_19, R.drawable.zq_20, R.drawable.zq_21, R.drawable.zq_22, R.drawable.zq_23, R.drawable.zq_24, R.drawable.zq_25, R.drawable.zq_26, R.drawable.zq_27, R.drawable.zq_28, R.drawable.zq_29, R.drawable.zq_30, R.drawable.zq_31, R.drawable.zq_32, R.drawable.zq_33, R.drawable.zq_34, R.drawable.zq_35, R.drawable.zq_36, R.drawable.zq_37, R.drawable.zq_38, R.drawable.zq_39, R.drawable.zq_40, R.drawable.zq_41, R.drawable.zq_42, R.drawable.zq_43, R.drawable.zq_44, R.drawable.zq_45, R.drawable.zq_46 };
	private int[] zq2_resources = { R.drawable.zq2_0, R.drawable.zq2_1, R.drawable.zq2_2, R.drawable.zq2_3, R.drawable.zq2_4, R.drawable.zq2_5, R.drawable.zq2_6, R.drawable.zq2_7, R.drawable.zq2_8, R.drawable.zq2_9, R.drawable.zq2_10, R.drawable.zq2_11, R.drawable.zq2_12, R.drawable.zq2_13, R.drawable.zq2_14, R.drawable.zq2_15, R.drawable.zq2_16, R.drawable.zq2_17, R.drawable.zq2_18, R.drawable.zq2_19, R.drawable.zq2_20, R.drawable.zq2_21, R.drawable.zq2_22, R.drawable.zq2_23, R.drawable.zq2_24, R.drawable.zq2_25, R.drawable.zq2_26, R.drawable.zq2_27, R.drawable.zq2_28, R.drawable.zq2_29, R.drawable.zq2_30, R.drawable.zq2_31, R.drawable.zq2_32, R.drawable.zq2_33, R.drawable.zq2_34, R.drawable.zq2_35, R.drawable.zq2_36, R.drawable.zq2_37, R.drawable.zq2_38, R.drawable.zq2_39, R.drawable.zq2_40, R.drawable.zq2_41, R.drawable.zq2_42, R.drawable.zq2_43, R.drawable.zq2_44, R.drawable.zq2_45, R.drawable.zq2_46, R.drawable.zq2_47, R.drawable.zq2_48, R.drawable.zq2_49, R.drawable.zq2_50, R.drawable.zq2_51, R.drawable.zq2_52, R.drawable.zq2_53, R.drawable.zq2_54, R.drawable.zq2_55, R.drawable.zq2_56, R.drawable.zq2_57, R.drawable.zq2_58, R.drawable.zq2_59, R.drawable.zq2_60, R.drawable.zq2_61, R.drawable.zq2_62, R.drawable.zq2_63, R.drawable.zq2_64, R.drawable.zq2_65, R.drawable.zq2_66, R.drawable.zq2_67, R.drawable.zq2_68, R.drawable.zq2_69, R.drawable.zq2_70, R.drawable.zq2_71, R.drawable.zq2_72, R.drawable.zq2_73, R.drawable.zq2_74, R.drawable.zq2_75, R.drawable.zq2_76, R.drawable.zq2_77, R.drawable.zq2_78, R.drawable.zq2_79, R.drawable.zq2_80, R.drawable.zq2_81, R.drawable.zq2_82, R.drawable.zq2_83, R.drawable.zq2_84, R.drawable.zq2_85, R.drawable.zq2_86, R.drawable.zq2_87 };
	private int[] arkadia_resources = { R.drawable.arkadia0, R.drawable.arkadia1, R.drawable.arkadia2, R.drawable.arkadia3, R.drawable.arkadia4, R.drawable.arkadia5, R.drawable.arkadia6, R.drawable.arkadia7, R.drawable.arkadia8, R.drawable.arkadia9, R.drawable.arkadia10, R.drawable.arkadia11, R.drawable.arkadia12, R.drawable.arkadia13, R.drawable.arkadia14, R.drawable.arkadia15, R.drawable.arkadia16, R.drawable.arkadia17, R.drawable.arkadia18, R.drawable.arkadia19, R.drawable.arkadia20, R.drawable.arkadia21, R.drawable.arkadia22, R.drawable.arkadia23, R.drawable.arkadia24, R.drawable.arkadia25, R.drawable.arkadia26, R.drawable.arkadia27, R.drawable.arkadia28, R.drawable.arkadia29, R.drawable.arkadia30, R.drawable.arkadia31, R.drawable.arkadia32, R.drawable.arkadia33, R.drawable.arkadia34, R.drawable.arkadia35, R.drawable.arkadia36, R.drawable.arkadia37, R.drawable.arkadia38, R.drawable.arkadia39, R.drawable.arkadia40, R.drawable.arkadia41, R.drawable.arkadia42, R.drawable.arkadia43, R.drawable.arkadia44, R.drawable.arkadia45, R.drawable.arkadia46, R.drawable.arkadia47, R.drawable.arkadia48 };

	// Texture buffer that holds the texture coordinates of the texture.
	private FloatBuffer textureBuffer;
	private int[] textures;

	private static final String vertexShaderCode =
	// This matrix member variable provides a hook to manipulate
	// the coordinates of the objects that use this vertex shader
	"uniform mat4 uMVPMatrix;   \n" +

	// Vertex position
	"attribute vec4 aPosition;" +

	// Texture coordinate of the vertex
	"attribute vec2 aTexPosition;" +

	// Passed to the fragment shader for texture lookup
	"varying vec2 vTexPosition;" +

	// Entry point to the vertex shader
	"void main() {" +

	// Transform the vertex coordinates using the modelviewprojection
	// matrix
	"  gl_Position = uMVPMatrix * aPosition;" +

	// Pass through the texture coordinate
	"  vTexPosition = aTexPosition;" + "}";

	// Fragment shader
	private int fragmentShader;

	// Vertex shader
	private int vertexShader;

	// Program
	private int program;

	// Texture coordinates. These are mapped to the vertex coordinates below
	private float[] textureVertices = { 0.0f, 1.0f,

	1.0f, 1.0f,

	0.0f, 0.0f,

	1.0f, 0.0f, };

	// Vertex matrices
	private final float[] mvpMatrix = new float[16];
	private final float[] projectionMatrix = new float[16];
	private final float[] viewMatrix = new float[16];

	float fadeColor1_target[], fadeColor1[], fadeColor2_target[], fadeColor2[];
	long fadeColor1_start, fadeColor2_start;
	int fadeColor1_duration = 1000;
	int fadeColor2_duration = 2000;

	public GLZoomRenderer(Context c) {
		this.context = c;
	}

	/**
	 * The constructor for default use.
	 * 
	 * @param c
	 *            The current context
	 * @param quilt
	 *            Quilt zq1 = 1, zq2 = 2, arkadia = 3
	 * @param quality
	 *            Quality resize value = 1,2,...
	 */
	public GLZoomRenderer(Context c, int quilt, int quality) {
		this.context = c;
		this.quilt = quilt;
		this.speed = Config.speed;
		this.quality = quality;
	}

	/**
	 * Constructor that reads quilt and quality from XML attributes
	 */
	public GLZoomRenderer(Context con, AttributeSet attr) {
		this.context = con;
		// parseInt throws a NumberFormatException if the quilt or quality attribute is absent or
		// not a number.
		this.quilt = Integer.parseInt(attr.getAttributeValue("http://calnevio.org", "quilt"));
		this.speed = Config.speed;
		this.quality = Integer.parseInt(attr.getAttributeValue("http://calnevio.org", "quality"));
	}

	/**
	 * Special constructor for the live wallpaper
	 * 
	 * @param con
	 *            The current context
	 * @param wallpaper
	 *            Whether the renderer runs as live wallpaper
	 */
	public GLZoomRenderer(Context con, boolean wallpaper) {
		this.context = con;
		// For the wallpaper, quilt, speed and filter come from the wallpaper settings. In
		// onDrawFrame they are read again on every frame.
		this.quality = 1;
		this.wallpaper = wallpaper;
		if (this.wallpaper) {
			TAG = TAG + "_WALLPAPER";
			Config.loadConfig(this.context);
			this.quilt = Config.quiltwallpaper;
			this.speed = Config.speedwallpaper;
			this.filter = Config.FXwallpaper;
		}
	}

	/** Setup method that sets the basic vars and loads the zoomImages */
	public void setup() {
		// The saved position and hue of this quilt are restored, and lastframe is reset so the
		// first frame does not advance.
		this.z_pos = Config.getPos(quilt);
		this.hue = Config.getHue(quilt);
		this.lastframe = 0;
		// More decode downsampling means smaller bitmaps, so more steps are kept. For example,
		// quality 2 gives 4 steps at half width and height. The wallpaper's quality 1 gives 3
		// full-size steps.
		this.visiblesteps = this.quality + 2;
		this.steparray = new GLZoomImage[this.visiblesteps];
		if (this.quilt == 1) {
			setupImages(zq1_resources);
		} else if (this.quilt == 2) {
			setupImages(zq2_resources);
		} else if (this.quilt == 3) {
			setupImages(arkadia_resources);
		}
		this.startloaded = false;
	}

	/**
	 * Create a zoomimage object for each image and async load the ones that are
	 * immediately visible
	 * 
	 * @param resources
	 *            resource ids of the quilt images
	 */
	public void setupImages(int[] resources) {
		Log.v(TAG, "setupImages");
		// The names reserved by the previous setup are freed first.
		if (textures != null) GLES20.glDeleteTextures(textures.length, textures, 0);
		// generate textureID buffer
		textures = new int[resources.length];
		// Reserves one texture name for each image of the quilt. This must run on the GL thread,
		// as it does from onSurfaceCreated.
		GLES20.glGenTextures(resources.length, textures, 0);

		// setup bitmapfactory
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel and has no alpha. That is enough here because blending is
		// disabled when drawing.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = this.quality;

		// load bitmap factories
		zoomImages = new GLZoomImage[resources.length];
		for (int i = 0; i < zoomImages.length; i++) {
			zoomImages[i] = new GLZoomImage(context, resources[i], options, wallpaper);
		}

		// Images are loaded from the image under the current position, wrapping past the end of
		// the list.
		int startimg = (int) Math.floor(z_pos);
		// load the visible images in the background, starting at the current
		// position
		for (int i = 0; i < visiblesteps; i++) {
			zoomImages[(startimg + i) % zoomImages.length].asyncLoadBitmap();
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.v(TAG, "onSurfaceCreated");
		setup();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.v(TAG, "onSurfaceChanged");
		screen_w = width;
		screen_h = height;

		// calculate scaled values for element size
		if (screen_w > screen_h * (tile_w / tile_h)) {
			element_w = screen_w;
			element_h = (int) (screen_w * (tile_h / tile_w));
		} else {
			element_w = (int) (screen_h * (tile_w / tile_h));
			element_h = screen_h;
		}

		// Redo the Viewport, making it fullscreen.
		GLES20.glViewport(0, 0, width, height);

		// Maps x from 0 to width and y from 0 to height straight to pixels. The near and far
		// values of 1 and -1 give the flat quads a valid depth range.
		Matrix.orthoM(this.projectionMatrix, 0, 0, width, 0, height, 1, -1);

		Matrix.setLookAtM(this.viewMatrix, 0, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, 1.0f, 0.0f);
		Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionMatrix, 0, this.viewMatrix, 0);

		// setup GL drawing area
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

		// prepare shaders and OpenGL program
		initializeProgram();

	}

	@Override
	public void onDrawFrame(GL10 gl) {
		int startimg;
		if (visible) {

			// wallpaper only: If the quilt is changed from the config panel, it
			// needs to reload the object
			if (wallpaper) {
				this.filter = Config.FXwallpaper;
				this.speed = Config.speedwallpaper;
				// Changing the quilt rebuilds the images and textures from setup() on the GL
				// thread, and the frame is skipped.
				if (this.quilt != Config.quiltwallpaper) {
					this.quilt = Config.quiltwallpaper;
					setup();
					return;
				}
			} else {
				this.filter = Config.FX;
				this.speed = Config.speed;
			}

			// clear color buffer
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

			// give the mvpMatrix to OpenGL and draw the projected object
			int mat = GLES20.glGetUniformLocation(program, "uMVPMatrix");
			GLES20.glUniformMatrix4fv(mat, 1, false, mvpMatrix, 0);

			long curtime = System.currentTimeMillis();

			int framedelta = (int) (curtime - lastframe);
			// After a pause or a reset, lastframe is 0. Using the raw time difference here would
			// make z_pos jump by decades' worth of frames, so the first frame does not move.
			if (lastframe == 0) {
				Log.v(TAG, "first draw");
				framedelta = 0;
			}
			this.lastframe = curtime;
			// move zoompos
			this.z_pos += this.basespeed * framedelta * this.speed;
			// autoreset z_pos
			while (z_pos < 0) {
				z_pos += zoomImages.length;
			}
			while (z_pos > zoomImages.length) {
				z_pos -= zoomImages.length;
			}

			startimg = (int) Math.floor(z_pos);

			if (this.speed >= 0) {
				// prune the series of bitmaps: at least 2 before current zoom
				// position
				int discardindex = (startimg - 2) % zoomImages.length;
				if (discardindex < 0) {
					discardindex += zoomImages.length;
				}
				zoomImages[discardindex].discardImage();

				// async request the next visible images to be loaded
				for (int i = 1; i <= visiblesteps; i++) {
					// Requests images startimg+1 through startimg+visiblesteps, one more than are
					// drawn, so the next image is ready when z_pos crosses an integer.
					zoomImages[(startimg + i) % zoomImages.length].requestpreload();
				}

			} else if (this.speed < 0) {
				// When zooming backwards, the image just beyond the last visible step is dropped.
				// The two images behind the current one are requested, because they become the
				// largest steps next.
				int discardindex = (startimg + this.visiblesteps + zoomImages.length) % zoomImages.length;
				if (discardindex < 0) {
					discardindex += zoomImages.length;
				}
				if (discardindex >= zoomImages.length) {
					discardindex -= zoomImages.length;
				}
				zoomImages[discardindex].discardImage();

				discardindex = (startimg - 1 + zoomImages.length) % zoomImages.length;
				if (discardindex < 0) {
					discardindex += zoomImages.length;
				}
				if (discardindex >= zoomImages.length) {
					discardindex -= zoomImages.length;
				}
				zoomImages[discardindex].requestpreload();

				discardindex = (startimg - 2 + zoomImages.length) % zoomImages.length;
				if (discardindex < 0) {
					discardindex += zoomImages.length;
				}
				if (discardindex >= zoomImages.length) {
					discardindex -= zoomImages.length;
				}
				zoomImages[discardindex].requestpreload();
			}

			// setup arrays
			for (int i = 0; i < visiblesteps; i++) {
				// steparray[0] is the current, largest image, and higher indices go deeper into
				// the zoom.
				steparray[i] = zoomImages[(startimg + i) % zoomImages.length];
			}

			// for the first rendersteps after a layout change/surfacechange
			// wait until the first visible bitmap is available before
			// switching startloaded
			if (!startloaded) {
				startloaded = true;
				// Only the first step gates the start. Until it is decoded, frames are cleared to
				// black and nothing is drawn. Later steps that are not loaded yet are skipped one
				// by one in the draw loop.
				for (int i = 0; i < 1; i++) {
					if (!steparray[i].isBitmaploaded()) {
						startloaded = false;
					}
				}
				if (startloaded) {
					startloadedtime = curtime;
				}
			}

			// render screen steps (only if startloaded is true)
			if (startloaded) {

				// pass the selected filter to the shader
				int fxloc = GLES20.glGetUniformLocation(program, "fx");
				GLES20.glUniform1i(fxloc, this.filter);

				// huecycle filter
				if (this.filter == 1) {
					// one degree every 50ms on a 360 degree scale
					hue += framedelta / 50f;
					if (hue >= 360) {
						hue -= 360;
					}
					huefilter(hue);
				} else if (this.filter == 2) {

				} else if (this.filter == 3) {

				} else if (this.filter == 4) {

					// spacefilter: 2 vars for fading colors from a to b and
					// imitating
					// nebula's and such

					// generate timing vars
					float fadeColor1_time = (float) (curtime - this.fadeColor1_start) / this.fadeColor1_duration;
					float fadeColor2_time = (float) (curtime - this.fadeColor2_start) / this.fadeColor2_duration;

					// set initial colors
					if (fadeColor1_target == null) {
						fadeColor1_target = randomRgb();
					}
					if (fadeColor2_target == null) {
						fadeColor2_target = randomRgb();
					}

					// fadeColor1_start begins at 0, so on the first frame with this filter the
					// time ratio is far above 1. That always sets fadeColor1 before colorLerp
					// reads it. Config.spacefilterreset forces both fades to restart, and it is
					// cleared after one frame.
					if (fadeColor1_time > 1 || Config.spacefilterreset) {
						fadeColor1 = fadeColor1_target;
						fadeColor1_target = randomRgb();

						fadeColor1_start = curtime;
						fadeColor1_time = 0;
						// Each new fade lasts between 1500 and 3000 ms.
						fadeColor1_duration = (int) (1500 + Math.random() * 1500);
					}

					if (fadeColor2_time > 1 || Config.spacefilterreset) {
						fadeColor2 = fadeColor2_target;
						fadeColor2_target = randomRgb();

						fadeColor2_start = curtime;
						fadeColor2_time = 0;
						fadeColor2_duration = (int) (1500 + Math.random() * 1500);
					}
					Config.spacefilterreset = false;

					float[] fadeColor1 = colorLerp(this.fadeColor1, fadeColor1_target, fadeColor1_time);
					float[] fadeColor2 = colorLerp(this.fadeColor2, fadeColor2_target, fadeColor2_time);

					int c1loc = GLES20.glGetUniformLocation(program, "c1");
					int c2loc = GLES20.glGetUniformLocation(program, "c2");

					GLES20.glUniform3f(c1loc, fadeColor1[0], fadeColor1[1], fadeColor1[2]);
					GLES20.glUniform3f(c2loc, fadeColor2[0], fadeColor2[1], fadeColor2[2]);
				}

				// fancy math to get the projection correct (based on distance
				// to 0)
				double scale = Math.pow(2, (z_pos % 1));

				// Steps are drawn largest first with blending off, so each smaller, deeper image
				// overwrites the centre of the one drawn before it.
				for (int i = 0; i < steparray.length; i++) {

					// define rect
					float rawl = (float) ((screen_w / 2) - ((element_w / 2) * scale));
					float rawt = (float) ((screen_h / 2) - ((element_h / 2) * scale));
					float rawr = (float) (rawl + (element_w * scale));
					float rawb = (float) (rawt + (element_h * scale));

					// call the draw methods
					if (steparray[i].isBitmaploaded()) {

						// loadTexture() performed here as we are on the GL
						// thread
						steparray[i].loadTexture();

						draw(steparray[i].getTexture(), rawl, rawt, rawr, rawb);
					}

					scale = scale * 0.5;
				}

			}
			// not visible.
		} else {
			// Resetting lastframe makes the next visible frame start with a zero time step.
			lastframe = 0;
			return;
		}

	}

	public void huefilter(float hue) {

		// hue degrees to radians
		double a = (float) (Math.PI * (hue / 180.0f));
		float c = (float) Math.cos(a);
		float s = (float) Math.sin(a);

		// setup filter matrix
		float[] c0;
		float[] c1;
		float[] c2;

		// The rows form a hue rotation around the luminance weights 0.213, 0.715 and 0.072. At hue
		// 0 (c = 1, s = 0), the rows reduce to the identity matrix: (1,0,0), (0,1,0) and (0,0,1).
		c0 = new float[] { 0.213f + c * 0.787f - s * 0.213f, 0.715f - c * 0.715f - s * 0.715f, 0.072f - c * 0.072f + s * 0.928f };
		c1 = new float[] { 0.213f - c * 0.213f + s * 0.143f, 0.715f + c * 0.285f + s * 0.140f, 0.072f - c * 0.072f - s * 0.283f };
		c2 = new float[] { 0.213f - c * 0.213f - s * 0.787f, 0.715f - c * 0.715f + s * 0.715f, 0.072f + c * 0.928f + s * 0.072f };

		// setup vars for filter matrix
		int m1;
		int m2;
		int m3;
		m1 = GLES20.glGetUniformLocation(program, "m1");
		m2 = GLES20.glGetUniformLocation(program, "m2");
		m3 = GLES20.glGetUniformLocation(program, "m3");

		GLES20.glUniform3f(m1, c0[0], c0[1], c0[2]);
		GLES20.glUniform3f(m2, c1[0], c1[1], c1[2]);
		GLES20.glUniform3f(m3, c2[0], c2[1], c2[2]);
	}

	/**
	 * Initialize the texture buffer
	 * 
	 */
	private void initializeTextureBuffer() {
		// a float has 4 bytes so we allocate for each coordinate 4 bytes
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(textureVertices.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());

		// allocates the memory from the byte buffer
		textureBuffer = byteBuffer.asFloatBuffer();

		// fill the texturebuffer with the resources
		textureBuffer.put(textureVertices);

		// set the cursor position to the beginning of the buffer
		((Buffer) textureBuffer).position(0);
	}

	/**
	 * Initialize the vertex buffer for the square
	 * 
	 * @return vertexBuffer
	 */
	private FloatBuffer initializeVertexBuffer(float rawl, float rawt, float rawr, float rawb) {
		// The vertex order is (l,t), (r,t), (l,b), (r,b) and matches textureVertices pair by pair
		// for the 4-vertex triangle strip.
		float square[] = { rawl, rawt, rawr, rawt, rawl, rawb, rawr, rawb };
		// a float has 4 bytes so we allocate for each coordinate 4 bytes
		ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(square.length * 4);
		vertexByteBuffer.order(ByteOrder.nativeOrder());

		// allocates the memory from the byte buffer
		FloatBuffer vertexBuffer = vertexByteBuffer.asFloatBuffer();

		// fill the vertexbuffer with the vertices
		vertexBuffer.put(square);

		// set the cursor position to the beginning of the buffer
		((Buffer) vertexBuffer).position(0);

		return vertexBuffer;
	}

	/**
	 * Initialize the fragment and vertex programs
	 */
	private void initializeProgram() {
		// The program and shaders of the previous surface change are freed first.
		GLES20.glDeleteProgram(program);
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		// Initialize the texture holder
		initializeTextureBuffer();

		// Create the vertex shader
		vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
		GLES20.glShaderSource(vertexShader, vertexShaderCode);
		GLES20.glCompileShader(vertexShader);

		// Create the fragment shader
		fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);

		// get shader from textfile
		String shader = convertStreamToString(context.getResources().openRawResource(R.raw.fragmentshader));

		GLES20.glShaderSource(fragmentShader, shader);
		GLES20.glCompileShader(fragmentShader);

		// check compilation for errors
		final int[] compileStatus = new int[1];
		// Only the fragment shader's compile status is checked and logged. It is the one loaded
		// from a resource file.
		GLES20.glGetShaderiv(fragmentShader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
		// If the compilation failed, delete the shader.
		if (compileStatus[0] == 0) {
			Log.e("SHADER", "Error compiling shader: " + GLES20.glGetShaderInfoLog(fragmentShader));
			GLES20.glDeleteShader(fragmentShader);
			fragmentShader = 0;
		}

		// Initialize the OpenGL program
		program = GLES20.glCreateProgram();

		// Attach the vertex and fragment shaders to the program
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);

		// Link the two shaders into a complete OpenGL program
		GLES20.glLinkProgram(program);
	}

	/**
	 * Called every frame by onDrawFrame. Draws a single textured rectangle to
	 * the default framebuffer
	 * 
	 * @param texture
	 *            The texture ID to draw
	 * @param rawl
	 *            left boundary
	 * @param rawt
	 *            top boundary
	 * @param rawr
	 *            right boundary
	 * @param rawb
	 *            bottom boundary
	 */

	public void draw(int texture, float rawl, float rawt, float rawr, float rawb) {

		// get vertexBuffer in correct dimensions
		FloatBuffer vertexBuffer = initializeVertexBuffer(rawl, rawt, rawr, rawb);

		// Bind to the default framebuffer
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		// Make sure to use our shader program
		GLES20.glUseProgram(program);

		// Disable any blending that should take place -- blending would prevent
		// us from capturing the raw result
		GLES20.glDisable(GLES20.GL_BLEND);

		int positionHandle = GLES20.glGetAttribLocation(program, "aPosition");

		// Get a handle to the texture sampler in our shader (called "uTexture")
		int iTextureHandle = GLES20.glGetUniformLocation(program, "uTexture");

		int mTexCoordLoc = GLES20.glGetAttribLocation(program, "aTexPosition");
		// Texture coordinates come from the buffer built once in initializeTextureBuffer. Only the
		// vertex buffer changes for each call.
		GLES20.glVertexAttribPointer(mTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
		GLES20.glEnableVertexAttribArray(mTexCoordLoc);

		// Set our texture as the active texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

		// Bind the texture to use for the fragment shader
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);

		// Point the sampler at texture unit 0
		GLES20.glUniform1i(iTextureHandle, 0);

		// Bind our vertex buffer data
		GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(positionHandle);

		// Draw the final image to the screen
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	public void onPause() {
		Log.v(TAG, "onPause");
		this.visible = false;
		// Position and hue are stored for each quilt, so switching quilts resumes each one where
		// it stopped.
		Config.setPos(this.quilt, this.z_pos);
		Config.setHue(this.quilt, this.hue);
	}

	public void onResume() {
		Log.v(TAG, "onResume");
		this.visible = true;
		this.z_pos = Config.getPos(this.quilt);
		this.hue = Config.getHue(this.quilt);
	}

	/**
	 * The onVisibilityChange function is used for Livewallpaper compatibility.
	 * 
	 * @param visible
	 *            New value for this.visible
	 */
	public void onVisibilityChanged(boolean visible) {
		Log.v(TAG, "onVisibilityChanged " + visible);
		this.visible = visible;
		// resetting the movement positions for userbased multiple quilts (all
		// use the sharedprefs with different labels)
		if (!this.visible) {
			Config.setPos(this.quilt, this.z_pos);
			Config.setHue(this.quilt, this.hue);
		} else {
			this.z_pos = Config.getPos(this.quilt);
			this.hue = Config.getHue(this.quilt);
		}
	}

	public void onSurfaceDestroyed() {
	}

	public void setHue(float hue) {
		this.hue = hue;
	}

	public int getQuilt() {
		return quilt;
	}

	private String convertStreamToString(InputStream stream) {
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = br.readLine()) != null) {
				sb.append(line);
				// Line breaks are put back so that preprocessor lines in the shader stay separate
				// and compile errors report the right lines. On an IOException, the text read so
				// far is returned and the stream is still closed.
				sb.append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public static float[] colorLerp(float[] c1, float[] c2, float ratio) {
		// Only ratios above 1 are clamped. A ratio of 0 returns c1 and a ratio of 1 returns c2.
		if (ratio > 1) {
			ratio = 1;
		}
		return new float[] { c1[0] * (1 - ratio) + (c2[0] * ratio), c1[1] * (1 - ratio) + (c2[1] * ratio), c1[2] * (1 - ratio) + (c2[2] * ratio) };
	}

	public static float[] randomRgb() {
		return new float[] { (float) Math.random(), (float) Math.random(), (float) Math.random() };
	}
}
