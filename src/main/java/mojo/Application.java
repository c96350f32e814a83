/*
 * Runs the game through a stack of scenes. Platform input and the GL renderer call the hooks,
 * frame, surfaceChanged and the input methods, and each goes to the top scene. frame first calls
 * load once per frame until it returns true, rendering the whole time, and only then starts
 * counting ticks and updating the top scene. Every scene on the stack is rendered, bottom first.
 * surfaceChanged turns the bounds given to setScreenSize into the shared static width and height.
 */
package mojo;

import java.util.ArrayList;

/**
 * The game object: its hooks, the scene stack and the frame loop. One instance, Application.current.
 * The size fields are the logical size; the GL projection maps it onto the whole surface.
 */
public abstract class Application
{
	/**
	 * Set by onCreate, and read by DataReader, Audio and getString, so onCreate must run before
	 * any of them.
	 */
	public static Application current;

	/** Logical screen size; screenWidth and screenHeight hold the same values. */
	public static int width, height, screenWidth, screenHeight;

	/** Frames run since the start. */
	public static int ticks;

	public static boolean quitPending, storeEnabled;

	/** The sound effects and the switches the game reads. */
	public static final Audio audio = new Audio();

	/**
	 * Bottom scene first and top scene last; only the top one gets update and input.
	 */
	private final ArrayList<Scene> stack = new ArrayList<Scene>();
	/**
	 * Stored by setScreenSize and used only in surfaceChanged.
	 */
	private int minWidth, maxWidth, logicalHeight;
	private boolean started;

	public void onCreate()
	{
		current = this;
	}

	public void configure()
	{
	}

	public void setupDisplay()
	{
	}

	/** Logical size: height as given, width from the surface's aspect ratio, within the bounds. */
	public void setScreenSize(int minWidth, int maxWidth, int height)
	{
		// Nothing changes until the next surfaceChanged, which derives width and height from
		// these.
		this.minWidth = minWidth;
		this.maxWidth = maxWidth;
		this.logicalHeight = height;
	}

	public void setPreloader(Scene s)
	{
		showScreen(s);
	}

	/** Called once a frame until it returns true. */
	public boolean load()
	{
		return true;
	}

	public void onStart()
	{
	}

	public void onPause()
	{
		audio.pause();
		Scene s = getScreen();
		if (s != null) s.suspend();
	}

	public void onResume()
	{
		audio.resume();
		Scene s = getScreen();
		if (s != null) s.resume();
	}

	public void playClick()
	{
	}

	public Prototype createObject(int type)
	{
		// DataReader.readObject sends every type number here, so a game must override this for
		// each type its data files hold.
		throw new IllegalArgumentException("object type " + type);
	}

	public boolean getFlag(int mask)
	{
		return false;
	}

	public void setFlag(int mask, boolean on)
	{
	}

	public void onMessage(int msg, Object sender, Object data)
	{
	}

	/** The asset of sound id (0 is the music). */
	public static String assetName(int id)
	{
		// Example: id 3 gives "sounds/3.wav".
		return "sounds/" + id + ".wav";
	}

	/** The text of the object loaded under id (a Strings object gives its text). */
	public static String getString(int id)
	{
		Prototype p = Prototype.lookup(id);
		// Null when nothing was loaded under id.
		return p != null ? p.toString() : null;
	}

	/** Replaces the whole stack with s. */
	public void showScreen(Scene s)
	{
		while (!stack.isEmpty()) stack.remove(stack.size() - 1).deactivate();
		// Every old scene has already been deactivated, top first, before s becomes the only
		// entry.
		stack.add(s);
		s.activate();
	}

	/** Shows s over the current scene; popScreen returns to it. */
	public void pushScreen(Scene s)
	{
		stack.add(s);
		s.activate();
	}

	public void popScreen()
	{
		// The bottom scene is never popped, so popping a one-scene stack does nothing.
		if (stack.size() > 1) stack.remove(stack.size() - 1).deactivate();
	}

	public Scene getScreen()
	{
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	boolean isPushed(Scene s)
	{
		// True only when s is on top and has at least one scene under it.
		return stack.size() > 1 && stack.get(stack.size() - 1) == s;
	}

	/** One frame: loading first, then ticks, queued tasks, update and render of the top scene. */
	public void frame()
	{
		// Queued input runs at the start of every frame, including frames spent loading.
		Platform.runQueued();
		if (!started)
		{
			// Rendering during loading lets a preloader set with setPreloader show; ticks do not
			// advance until load succeeds.
			render();
			if (load())
			{
				started = true;
				onStart();
			}
			return;
		}
		ticks++;
		Scene s = getScreen();
		if (s != null) s.update();
		render();
	}

	private void render()
	{
		// Scenes pushed over others are drawn over them.
		Scene[] all = stack.toArray(new Scene[stack.size()]);
		// The copy keeps the loop valid if a scene pushes or pops scenes while rendering.
		for (Scene s : all) s.render();
	}

	/** The surface has a new physical size: a new logical size for the projection and the scenes. */
	public void surfaceChanged(int w, int h)
	{
		Platform.setSurfaceSize(w, h);
		height = logicalHeight;
		// Example: logical height 320 on a 1920x1080 surface gives 320*1920/1080 = 568, which is
		// then clamped into minWidth..maxWidth.
		width = Math.max(minWidth, Math.min(maxWidth, logicalHeight * w / h));
		screenWidth = width;
		screenHeight = height;
		for (Scene s : stack.toArray(new Scene[stack.size()])) s.sizeChanged(width, height);
	}

	public void keyPressed(int key)
	{
		Scene s = getScreen();
		if (s != null) s.keyPressed(key);
	}

	public void keyReleased(int key)
	{
		Scene s = getScreen();
		if (s != null) s.keyReleased(key);
	}

	public void pointerPressed(int x, int y)
	{
		Scene s = getScreen();
		if (s != null) s.pointerPressed(x, y);
	}

	public void pointerDragged(int x, int y)
	{
		Scene s = getScreen();
		if (s != null) s.pointerDragged(x, y);
	}

	public void pointerReleased(int x, int y)
	{
		Scene s = getScreen();
		if (s != null) s.pointerReleased(x, y);
	}

	public void analogMoved(int x, int y)
	{
		Scene s = getScreen();
		if (s != null) s.analogMoved(x, y);
	}

	public void back()
	{
		Scene s = getScreen();
		if (s != null) s.onBack();
	}
}
