/*
 * Receives the outcome of an operation as a message code, its sender and a data object.
 */
package mojo;

/**
 * Told of an outcome, in the listener form: onMessage(msg, sender, data).
 */
public interface Callback
{
	void onMessage(int msg, Object sender, Object data);
}
