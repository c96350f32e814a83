/*
 * Gives every hook a scene can receive an empty default, so a subclass overrides only the ones it
 * needs.
 */
package mojo;

/**
 * What the application shows. Coordinates passed to the hooks are logical (Application.width and
 * Application.height).
 */
public class Scene extends Prototype
{
	public Scene backScene;

	public void activate()
	{
	}

	public void deactivate()
	{
	}

	public void suspend()
	{
	}

	public void resume()
	{
	}

	public void update()
	{
	}

	public void render()
	{
	}

	public void keyPressed(int key)
	{
	}

	public void keyReleased(int key)
	{
	}

	public void pointerPressed(int x, int y)
	{
	}

	public void pointerDragged(int x, int y)
	{
	}

	public void pointerReleased(int x, int y)
	{
	}

	public void analogMoved(int x, int y)
	{
	}

	public void sizeChanged(int width, int height)
	{
	}

	/** Back closes this scene when it was pushed over another one. */
	protected void onBack()
	{
		// On the base screen Back does nothing here; only a scene pushed over another one is
		// popped off.
		if (Application.current.isPushed(this)) Application.current.popScreen();
	}
}
