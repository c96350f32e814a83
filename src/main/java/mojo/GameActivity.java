/*
 * Hosts the game in an Activity with a GL ES 1.1 surface, whose renderer drives
 * Platform.game.frame on the GL thread. Key, touch, joystick and back events arrive on the UI
 * thread. They are converted right away and queued, and they run in the game at the start of the
 * next frame. Pause stops the GL thread before the game pauses; resume restarts the game before
 * the GL thread.
 */
package mojo;

import android.app.Activity;
import android.opengl.GLES11;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The activity that hosts the game (Platform.game): a GL ES 1.1 surface whose renderer runs the
 * frames, and the device's input passed on to the game on its own thread (Platform.queue).
 *
 * Android keys -> game keys:
 *   DPAD_UP, W -> 3          DPAD_DOWN, S -> 4
 *   DPAD_LEFT, A -> 5        DPAD_RIGHT, D -> 6
 *   DPAD_CENTER, ENTER, NUMPAD_ENTER, SPACE, BUTTON_A -> 7
 *   BUTTON_B, ESCAPE -> 1    MENU, BUTTON_START -> 2
 *   BUTTON_Y, T -> 11        BUTTON_X, B -> 15
 *   BACK -> the game's back()
 * Touches are passed in logical coordinates; a joystick's X/Y axes go to analogMoved in 16.16.
 */
public abstract class GameActivity extends Activity
{
	/** The surface's renderer (a host without a GL thread calls it itself). */
	public FrameRenderer renderer;

	protected GLSurfaceView view;

	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
		// The context must be set before anything reads assets.
		Platform.context = this;
		Platform.refresh();
		// the store's billing service, once per process: load() attaches its listeners once
		if (Platform.purchaseService == null) Platform.purchaseService = new host.BillingStandIn();

		view = new GLSurfaceView(this);
		// Version 1 matches the GLES11 calls used for drawing.
		view.setEGLContextClientVersion(1);
		renderer = new FrameRenderer();
		view.setRenderer(renderer);
		setContentView(view);

		// The game's onCreate runs after the surface exists; it sets Application.current.
		Platform.game.onCreate();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The GL thread stops first, so the game is not running a frame meanwhile.
		view.onPause();
		Platform.game.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The game resumes before rendering restarts, so the first new frame sees resumed audio
		// and scenes.
		Platform.game.onResume();
		view.onResume();
	}

	@Override
	public void onBackPressed()
	{
		// Queued, so back runs on the GL thread between frames instead of on the UI thread.
		Platform.queue(new Runnable() {
			public void run() { Platform.game.back(); }
		});
	}

	public static int gameKey(int keyCode)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_W: return 3;
			case KeyEvent.KEYCODE_DPAD_DOWN: case KeyEvent.KEYCODE_S: return 4;
			case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_A: return 5;
			case KeyEvent.KEYCODE_DPAD_RIGHT: case KeyEvent.KEYCODE_D: return 6;
			case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER:
			case KeyEvent.KEYCODE_SPACE: case KeyEvent.KEYCODE_BUTTON_A: return 7;
			case KeyEvent.KEYCODE_BUTTON_B: case KeyEvent.KEYCODE_ESCAPE: return 1;
			case KeyEvent.KEYCODE_MENU: case KeyEvent.KEYCODE_BUTTON_START: return 2;
			case KeyEvent.KEYCODE_BUTTON_Y: case KeyEvent.KEYCODE_T: return 11;
			case KeyEvent.KEYCODE_BUTTON_X: case KeyEvent.KEYCODE_B: return 15;
		}
		// 0 means no game key, which makes onKeyDown and onKeyUp pass the event to the system.
		return 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		final int key = gameKey(keyCode);
		if (key == 0) return super.onKeyDown(keyCode, event);
		// Auto-repeat events are dropped, so holding a key gives one keyPressed.
		if (event.getRepeatCount() == 0)
		{
			Platform.queue(new Runnable() {
				public void run() { Platform.game.keyPressed(key); }
			});
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		final int key = gameKey(keyCode);
		if (key == 0) return super.onKeyUp(keyCode, event);
		Platform.queue(new Runnable() {
			public void run() { Platform.game.keyReleased(key); }
		});
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		final int action = e.getActionMasked();
		// Coordinates are converted on the UI thread, using the renderer's insets at that moment.
		final int x = renderer.logicalX(e.getX());
		final int y = renderer.logicalY(e.getY());
		Platform.queue(new Runnable() {
			public void run()
			{
				// Other actions, such as a second finger going down, are not passed on.
				if (action == MotionEvent.ACTION_DOWN) Platform.game.pointerPressed(x, y);
				else if (action == MotionEvent.ACTION_MOVE) Platform.game.pointerDragged(x, y);
				else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) Platform.game.pointerReleased(x, y);
			}
		});
		return true;
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent e)
	{
		// Only joystick move events are handled; all others go to the system.
		if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) == 0 || e.getActionMasked() != MotionEvent.ACTION_MOVE)
			return super.onGenericMotionEvent(e);
		// An axis value of -1..1 becomes -0x10000..0x10000.
		final int x = (int) (e.getAxisValue(MotionEvent.AXIS_X) * 65536);
		final int y = (int) (e.getAxisValue(MotionEvent.AXIS_Y) * 65536);
		Platform.queue(new Runnable() {
			public void run() { Platform.game.analogMoved(x, y); }
		});
		return true;
	}

	/** Runs the game on the GL thread. */
	public static final class FrameRenderer implements GLSurfaceView.Renderer
	{
		/**
		 * Set by viewport and read by logicalX and logicalY, so touches map into the same
		 * rectangle that is drawn.
		 */
		private int insetX, insetY;
		private boolean overscan;

		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			GlState.initState();
		}

		public void onSurfaceChanged(GL10 gl, int w, int h)
		{
			Platform.game.surfaceChanged(w, h);
			// Top is 0 and bottom is height, so logical y grows downward, across the logical size
			// set by surfaceChanged.
			GlState.setOrtho(0, Application.width, Application.height, 0, -1, 1);
			viewport();
		}

		public void onDrawFrame(GL10 gl)
		{
			// Overscan is checked every frame, so switching it takes effect without a new surface
			// size.
			if (overscan != Platform.getOverscan()) viewport();
			Platform.game.frame();
		}

		/** The whole surface, or inside a 5% border with overscan on. */
		private void viewport()
		{
			overscan = Platform.getOverscan();
			// Example: a 1920-pixel-wide surface gets a 96-pixel inset on each side.
			insetX = overscan ? Platform.getWidth() / 20 : 0;
			insetY = overscan ? Platform.getHeight() / 20 : 0;
			GLES11.glViewport(insetX, insetY, Platform.getWidth() - 2 * insetX, Platform.getHeight() - 2 * insetY);
		}

		int logicalX(float x)
		{
			// Example: surface 1920, logical width 568, touch x 960 gives 284 without overscan,
			// and (960-96)*568/1728 = 284 with overscan.
			return (int) ((x - insetX) * Application.width / (Platform.getWidth() - 2 * insetX));
		}

		int logicalY(float y)
		{
			return (int) ((y - insetY) * Application.height / (Platform.getHeight() - 2 * insetY));
		}
	}
}
