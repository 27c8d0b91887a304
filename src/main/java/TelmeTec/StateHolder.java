package TelmeTec;

/**
 * Text state of a component: the charset mode (0 default, 1 Japanese locale) and the character
 * encoding that text is read and written in.
 */
public class StateHolder
{
	private int charsetMode;
	private String encoding;

	/** @param utf8 true starts with UTF-8 as the encoding, false with none ("", the platform's). */
	public StateHolder(boolean utf8)
	{
		encoding = utf8 ? "UTF-8" : "";
	}

	public int getCharsetMode() { return charsetMode; }
	public void setCharsetMode(int mode) { charsetMode = mode; }

	public String getEncoding() { return encoding; }
	public String getCharset() { return getEncoding(); }
	public void setEncoding(String value) { encoding = value == null ? "" : value; }
}
