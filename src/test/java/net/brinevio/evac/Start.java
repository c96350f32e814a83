/*
 * Test harness that launches MainActivity under Robolectric and drives it by hand: the constructor
 * builds the activity, calls the renderer's surface callbacks itself and runs frames until loading
 * is done. frames is the clock: each frame draws once on the test thread and then drains the main
 * looper, so work the game posts runs before the next step. key, keyCode, tap and back send input
 * through the activity's own handlers with a frame between press and release, and each returns
 * this so steps chain.
 */
package net.brinevio.evac;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import mojo.Application;
import mojo.GameActivity;
import mojo.Platform;
import mojo.Scene;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: launches MainActivity, drives its renderer on the test thread (no GL
 * thread draws under Robolectric) and passes keys and touches through the activity.
 */
public final class Start
{
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final GameActivity.FrameRenderer renderer;

    public Start()
    {
        this(1280, 720);
    }

    public Start(int w, int h)
    {
        this(w, h, true);
    }

    /**
     * Starts the game on a surface of w x h pixels and runs it until load() is done: in a new process,
     * or (newProcess false) as the launcher makes the activity again while the process lives.
     */
    public Start(int w, int h, boolean newProcess)
    {
        // newProcess runs before the activity is built, so loading sees the cleared statics.
        if (newProcess) newProcess();
        // The host plays any media it is given (the music), as a device would.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        // setup() takes the activity through create, start and resume; the renderer then gets its
        // surface callbacks with null GL objects, and two frames finish loading.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        renderer = activity.renderer;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, w, h);
        frames(2);
    }

    /** A start in the same JVM loads again, with a new store, as a new process would. */
    private static void newProcess()
    {
        try
        {
            java.lang.reflect.Field f = EvacGame.class.getDeclaredField("initialized");
            f.setAccessible(true);
            // Clearing initialized lets the next start load again; clearing the purchase service
            // makes it create a new, unpaid store.
            f.setBoolean(null, false);
            f = Platform.class.getDeclaredField("purchaseService");
            f.setAccessible(true);
            f.set(null, null);
        }
        catch (ReflectiveOperationException ex)
        {
            throw new RuntimeException(ex);
        }
        // A new process has a new level select: no progress, nothing owned until the save says so.
        LevelSelectScreen.instance = new LevelSelectScreen();
        // and no overscan border until load() applies it
        Platform.setOverscan(false);
    }

    public Start frames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            // Drawing comes first, so work posted during this frame runs in the idle that follows.
            renderer.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return this;
    }

    /** Presses and releases a game key (GameActivity's table) through the activity. */
    public Start key(int gameKey)
    {
        // Searches Android key codes upward from 0 for the first that GameActivity maps to the
        // game key, so the lowest matching code is always used; no match throws.
        for (int code = 0; code <= KeyEvent.getMaxKeyCode(); code++)
        {
            if (GameActivity.gameKey(code) == gameKey) return keyCode(code);
        }
        throw new IllegalArgumentException("no Android key for game key " + gameKey);
    }

    /** Presses and releases an Android key through the activity. */
    public Start keyCode(int code)
    {
        // A frame between down and up lets the game see the key held before its release.
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frames(1);
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        return frames(1);
    }

    /** Taps at logical (x, y) through the activity's touch handling. */
    public Start tap(int x, int y)
    {
        // Scales logical coordinates to surface pixels: on a 1280-wide surface with a logical
        // width of 640, x 100 becomes 200.
        float px = x * (float) Platform.getWidth() / Application.width;
        float py = y * (float) Platform.getHeight() / Application.height;
        touch(MotionEvent.ACTION_DOWN, px, py);
        frames(1);
        touch(MotionEvent.ACTION_UP, px, py);
        return frames(1);
    }

    private void touch(int action, float x, float y)
    {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event at the current uptime, recycled once the activity has handled it.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        activity.onTouchEvent(e);
        e.recycle();
    }

    public Start back()
    {
        activity.onBackPressed();
        return frames(1);
    }

    public Start pause()
    {
        // Pauses without running a frame; the tests use it to make the game save.
        controller.pause();
        return this;
    }

    public Start resume()
    {
        controller.resume();
        return frames(1);
    }

    /** The top scene. */
    public Scene scene()
    {
        return Application.current.getScreen();
    }
}
