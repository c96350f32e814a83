/*
 * Accepts events as a code and a payload, and ignores every event unless a subclass overrides
 * onEvent.
 */
package mojo;

/** Receives events as a code and a payload. */
public class EventTarget
{
	public void onEvent(int code, Object payload)
	{
	}
}
