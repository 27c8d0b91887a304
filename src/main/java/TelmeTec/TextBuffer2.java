package TelmeTec;

/**
 * Growable text buffer that also carries raw bytes: a byte is held as one char 0..255, so the
 * text length is the byte count.
 */
public class TextBuffer2
{
	private final StringBuilder sb = new StringBuilder();

	public static int compare(String a, String b) { return a.compareTo(b); }

	public String getText() { return sb.toString(); }
	public String getValue() { return getText(); }
	public String getString() { return getText(); }
	public String toText() { return getText(); }
	@Override
	public String toString() { return getText(); }

	public void setText(String s) { sb.setLength(0); append(s); }
	public void set(String s) { setText(s); }
	public void setValue(String s) { setText(s); }
	public void setString(String s) { setText(s); }

	public void clear() { sb.setLength(0); }
	public void reset() { clear(); }

	public int length() { return sb.length(); }
	public int getLength() { return length(); }
	public void setLength(int n) { sb.setLength(n); }

	public void append(String s) { if (s != null) sb.append(s); }
	public void append(char c) { sb.append(c); }
	public void append(byte b) { sb.append((char)(b & 0xff)); }
	public void appendChar(char c) { append(c); }
	public void appendInt(int n) { sb.append(n); }
	public void appendNumber(int n) { sb.append(n); }
	public void appendFill(int n, char c) { for (int i = 0; i < n; i++) sb.append(c); }
	public void appendItem(String value, int kind) { append(value); }
	public void write(String s) { append(s); }
	public void write(char c) { append(c); }
	/** Appends the number as decimal text. */
	public void write(int n) { appendInt(n); }

	public void appendBytes(byte[] b, int n) { for (int i = 0; i < n; i++) append(b[i]); }
	public void append(byte[] b) { appendBytes(b, b.length); }

	public byte[] getBytes()
	{
		byte[] b = new byte[sb.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)sb.charAt(i);
		return b;
	}

	public void setBytes(byte[] b) { setBytes(b, b.length); }
	public void setBytes(byte[] b, int n) { sb.setLength(0); appendBytes(b, n); }
	public void setValue(byte[] b) { setBytes(b); }
	public void load(byte[] b) { setBytes(b); }
	public void copyFrom(byte[] b, int n) { setBytes(b, n); }
	public void copyFrom(TextBuffer2 other) { setText(other.getText()); }

	/** Removes the first n chars. */
	public void removeLeading(int n) { sb.delete(0, n); }
	public void deleteUpTo(int n) { removeLeading(n); }

	/** Keeps only the chars from start up to (not including) end. */
	public void keepRange(int start, int end) { sb.setLength(end); sb.delete(0, start); }

	public int indexOf(String s) { return sb.indexOf(s); }
	public int indexOf(char c) { return sb.indexOf(String.valueOf(c)); }
	public boolean contains(String s) { return indexOf(s) >= 0; }
	public boolean startsWith(String s) { return getText().startsWith(s); }
	public boolean endsWith(String s) { return getText().endsWith(s); }

	public boolean equalsText(String s) { return getText().equals(s); }
	public boolean equalsValue(String s) { return equalsText(s); }
	public boolean matchesText(String s) { return getText().equalsIgnoreCase(s); }

	/** Equal to a String or another buffer holding the same text. */
	@Override
	public boolean equals(Object o)
	{
		return (o instanceof String || o instanceof TextBuffer2) && getText().equals(o.toString());
	}
	@Override
	public int hashCode() { return getText().hashCode(); }

	public void replace(String from, String to) { setText(getText().replace(from, to)); }
	public void trim() { setText(getText().trim()); }
	public void toUpperCase() { setText(getText().toUpperCase()); }

	/** The text as a decimal number, 0 when it is none. */
	public int toInt()
	{
		try
		{
			return Integer.parseInt(getText().trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
