/*
 * An empty Runnable that Platform.post queues; subclasses put their work in run.
 */
package mojo;

/** A unit of work run later on the game thread (Platform.post). */
public class Task extends EventTarget implements Runnable
{
	public void run()
	{
	}
}
