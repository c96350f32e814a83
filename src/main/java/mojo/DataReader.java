/*
 * Parses the text data format with a single cursor over the whole text. next splits out tokens and
 * treats braces as tokens of their own; readInt and readString build values from them. readObject
 * reads an opening brace and a type number, lets createObject build the object and fill itself,
 * then skips whatever the object left unread. readTable does the same for tables of id-keyed
 * entries.
 */
package mojo;

/**
 * Reads the text form of the data files: tokens separated by white space, '#' comments, numbers
 * (decimal or 0x hex), "quoted" strings and { type fields... } objects.
 */
public class DataReader
{
	private final String text;
	/**
	 * The one cursor shared by every read method; each read moves it past what it consumed.
	 */
	private int pos;

	public DataReader(String text)
	{
		this.text = text;
	}

	private void skipSpace()
	{
		while (pos < text.length())
		{
			char c = text.charAt(pos);
			// A comment runs to the end of its line, and the newline is then skipped as white
			// space.
			if (c == '#')
			{
				while (pos < text.length() && text.charAt(pos) != '\n') pos++;
			}
			else if (Character.isWhitespace(c)) pos++;
			else break;
		}
	}

	private String next()
	{
		skipSpace();
		if (pos >= text.length()) throw new RuntimeException("data ends early");
		int start = pos;
		char c = text.charAt(pos);
		// A brace is a token of its own even when other text touches it.
		if (c == '{' || c == '}')
		{
			pos++;
			return text.substring(start, pos);
		}
		while (pos < text.length())
		{
			c = text.charAt(pos);
			if (Character.isWhitespace(c) || c == '{' || c == '}' || c == '#') break;
			pos++;
		}
		return text.substring(start, pos);
	}

	/** True until the closing '}' of the object being read (or the end of the file). */
	public boolean hasNext()
	{
		skipSpace();
		// False both at a closing brace and at the end of the text, so a loop over a table also
		// stops at the end of the file.
		return pos < text.length() && text.charAt(pos) != '}';
	}

	public int readInt()
	{
		String t = next();
		try
		{
			// Long.decode accepts decimal, 0x hex and a sign; the cast keeps the low 32 bits, so
			// 0xFFFFFFFF gives -1, as colours need.
			return (int) (long) Long.decode(t);
		}
		catch (NumberFormatException ex)
		{
			throw new RuntimeException("number expected at " + pos + ": " + t);
		}
	}

	public int readShort()
	{
		// This and the other sized readers below all read one number token; the size argument of
		// readBits is not used.
		return readInt();
	}

	public int readByte()
	{
		return readInt();
	}

	public int readBits(int n)
	{
		return readInt();
	}

	public boolean readBoolean()
	{
		return readInt() != 0;
	}

	public int readColor()
	{
		return readInt();
	}

	public int readRgb()
	{
		return readInt();
	}

	public String readString()
	{
		skipSpace();
		if (pos >= text.length() || text.charAt(pos) != '"') throw new RuntimeException("string expected at " + pos);
		StringBuilder sb = new StringBuilder();
		pos++;
		while (true)
		{
			char c = text.charAt(pos++);
			if (c == '"') break;
			if (c == '\\')
			{
				c = text.charAt(pos++);
				// After a backslash, n becomes a newline and any other character is kept as it is,
				// so a backslash before a quote puts the quote in the string.
				if (c == 'n') c = '\n';
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public String[] readStringArray()
	{
		// A count comes first, then that many items.
		String[] a = new String[readInt()];
		for (int i = 0; i < a.length; i++) a[i] = readString();
		return a;
	}

	public byte[] readBytes()
	{
		byte[] b = new byte[readInt()];
		for (int i = 0; i < b.length; i++) b[i] = (byte) readInt();
		return b;
	}

	/** Reads one "{ type fields... }" object. */
	public Prototype readObject()
	{
		return readObject(0);
	}

	Prototype readObject(int id)
	{
		String t = next();
		if (!t.equals("{")) throw new RuntimeException("'{' expected at " + pos + ": " + t);
		// The type number after the brace chooses the class.
		Prototype p = Application.current.createObject(readInt());
		p.id = id;
		p.load(this);
		// Consumes the fields load did not read, plus the object's closing brace.
		skipToEnd();
		return p;
	}

	/** Passes over the fields the object did not read, up to its closing brace. */
	private void skipToEnd()
	{
		// Nested objects raise depth, and whole strings are skipped so that braces inside them are
		// not counted.
		int depth = 0;
		while (true)
		{
			skipSpace();
			if (pos < text.length() && text.charAt(pos) == '"')
			{
				readString();
				continue;
			}
			String t = next();
			// The break comes at the brace with depth 0, the one that closes the brace readObject
			// consumed.
			if (t.equals("{")) depth++;
			else if (t.equals("}") && depth-- == 0) break;
		}
	}

	/** A reader over a text asset. */
	static DataReader open(String asset)
	{
		try
		{
			java.io.InputStream in = Platform.context.getAssets().open(asset);
			DataReader r = new DataReader(new String(Util.readAll(in), "UTF-8"));
			in.close();
			return r;
		}
		catch (java.io.IOException ex)
		{
			throw new RuntimeException("cannot read " + asset, ex);
		}
	}

	/**
	 * Reads a table of one kind (fonts, sprites): "id { type fields... }" entries, each made by
	 * make, filled by its loading hook and put in table under its id.
	 */
	static <T extends Prototype> void readTable(String asset, java.util.Map<Integer, T> table,
			java.util.function.Supplier<T> make)
	{
		DataReader r = open(asset);
		while (r.hasNext())
		{
			T p = make.get();
			// Each table entry starts with its id, before the brace.
			p.id = r.readInt();
			if (!r.next().equals("{")) throw new RuntimeException("'{' expected at " + r.pos);
			// The type number is read and dropped, because make already decided the class.
			r.readInt();
			p.load(r);
			r.skipToEnd();
			table.put(p.id, p);
		}
	}
}
