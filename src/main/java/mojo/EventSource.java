/*
 * Sends each event to every registered listener, calling Application's handler for the game object
 * and Prototype's for every other listener.
 */
package mojo;

import java.util.ArrayList;

/**
 * Keeps listeners and sends them its events through onMessage(msg, this, data).
 */
public class EventSource extends EventTarget
{
	private final ArrayList<Object> listeners = new ArrayList<Object>();

	public void addListener(Object listener)
	{
		// Null is ignored, and so is a listener that is already registered.
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	public void removeListener(Object listener)
	{
		listeners.remove(listener);
	}

	public boolean hasAnyListener()
	{
		return !listeners.isEmpty();
	}

	/** Delivers an event to every listener (a listener may remove itself meanwhile). */
	@Override
	public void onEvent(int code, Object payload)
	{
		// Sending from a copy lets a listener add or remove listeners while the event is being
		// delivered.
		Object[] all = listeners.toArray();
		for (Object l : all)
		{
			// Any listener that is not the Application is cast to Prototype.
			if (l instanceof Application) ((Application) l).onMessage(code, this, payload);
			else ((Prototype) l).onMessage(code, this, payload);
		}
	}
}
