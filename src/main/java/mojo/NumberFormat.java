/*
 * Appends an int's decimal digits to a text builder and returns that builder for chaining.
 */
package mojo;

/** Number formatting into the text builder. */
public final class NumberFormat
{
	public static Utf8Codec appendInt(Utf8Codec text, int value)
	{
		return text.append(String.valueOf(value));
	}
}
