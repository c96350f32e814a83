/*
 * Records the level reached by passing it straight to the level select screen, which selects it;
 * -1 is passed through unchanged.
 */
package mojo;

/**
 * Progress through the levels (object type 3). The one in use is current.
 */
public class Progress extends Prototype
{
	public static Progress current = new Progress();

	/** A level was finished: level is the one after it (-1 when none is), and the level select selects it. */
	public void levelFinished(int level)
	{
		net.brinevio.evac.LevelSelectScreen.instance.selectLevel(level);
	}
}
