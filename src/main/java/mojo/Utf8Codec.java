/*
 * Builds text in a char array that grows when needed and keeps its capacity across clear, so a
 * label can be refilled every frame without a new array. toString makes a String of the current
 * length.
 */
package mojo;

/**
 * The text builder: a growable char buffer that is cleared and refilled (labels, banners).
 */
public class Utf8Codec
{
	private char[] chars;
	private int length;

	public Utf8Codec()
	{
		this(16);
	}

	public Utf8Codec(int capacity)
	{
		chars = new char[capacity];
	}

	private void ensure(int n)
	{
		if (length + n > chars.length)
		{
			// Grows to the larger of double the capacity and the size needed: a 16-char buffer
			// holding 10 chars, asked for 20 more, becomes 32.
			char[] c = new char[Math.max(chars.length * 2, length + n)];
			System.arraycopy(chars, 0, c, 0, length);
			chars = c;
		}
	}

	public void clear()
	{
		length = 0;
	}

	public int length()
	{
		return length;
	}

	public char charAt(int i)
	{
		// Only indexes below length hold the text; the array past that point may still hold old
		// chars.
		return chars[i];
	}

	/** Cuts the text to n chars, or pads it with spaces up to n. */
	public void setLength(int n)
	{
		if (n > length)
		{
			ensure(n - length);
			// Padding 3 chars out to 6 adds three spaces, while a smaller n only shortens the
			// text.
			for (int i = length; i < n; i++) chars[i] = ' ';
		}
		length = n;
	}

	public Utf8Codec appendChar(char c)
	{
		ensure(1);
		chars[length++] = c;
		return this;
	}

	public Utf8Codec append(String s)
	{
		return appendRange(s, 0, s.length());
	}

	public Utf8Codec appendString(String s)
	{
		return append(s);
	}

	/** Appends s from index start up to (not including) end. */
	public Utf8Codec appendRange(String s, int start, int end)
	{
		ensure(end - start);
		// getChars copies straight into the buffer, just after the current text.
		s.getChars(start, end, chars, length);
		length += end - start;
		return this;
	}

	public Utf8Codec append(char[] c, int offset, int count)
	{
		ensure(count);
		System.arraycopy(c, offset, chars, length, count);
		length += count;
		return this;
	}

	/** Appends s with every occurrence of marker replaced by value. */
	public Utf8Codec appendReplaced(String s, String marker, String value)
	{
		return append(s.replace(marker, value));
	}

	/** Appends value in decimal, left-padded with pad to width chars. */
	public Utf8Codec appendPadded(int value, char pad, int width)
	{
		String s = String.valueOf(value);
		// Value 7 with pad '0' and width 3 gives "007"; a value longer than the width gets no
		// padding.
		for (int i = s.length(); i < width; i++) appendChar(pad);
		return append(s);
	}

	@Override
	public String toString()
	{
		return new String(chars, 0, length);
	}
}
