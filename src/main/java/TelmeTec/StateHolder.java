package TelmeTec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

	private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=");

	/** The charset of the encoding, ISO-8859-1 when none is set. */
	private Charset charset()
	{
		return encoding.length() == 0 ? StandardCharsets.ISO_8859_1 : Charset.forName(encoding);
	}

	/**
	 * The header line name + value, folded before a space or tab so that lines stay within width
	 * characters where the text allows; continuation lines start with that space or tab.
	 */
	public String fold(String name, String value, int width)
	{
		String text = name + value;
		StringBuilder out = new StringBuilder();
		while (text.length() > width)
		{
			int at = -1;
			for (int i = width; i > name.length() && at < 0; i--)
				if (text.charAt(i) == ' ' || text.charAt(i) == '\t')
					at = i;
			for (int i = width + 1; i < text.length() && at < 0; i++)
				if (text.charAt(i) == ' ' || text.charAt(i) == '\t')
					at = i;
			if (at < 0)
				break;
			out.append(text, 0, at).append("\r\n");
			text = text.substring(at);
		}
		return out.append(text).toString();
	}

	/** A block of header lines as text in the encoding. */
	public String decodeHeaderBlock(byte[] block)
	{
		return new String(block, charset());
	}

	/** Decodes the RFC 2047 encoded words (=?charset?B|Q?text?=) of a header value; space between two of them is dropped. */
	public String decodeValue(String value)
	{
		Matcher m = ENCODED_WORD.matcher(value);
		StringBuilder out = new StringBuilder();
		int last = 0;
		while (m.find())
		{
			String between = value.substring(last, m.start());
			if (last == 0 || between.trim().length() > 0)
				out.append(between);
			byte[] bytes;
			if (m.group(2).equalsIgnoreCase("B"))
				bytes = Base64.getMimeDecoder().decode(m.group(3));
			else
			{
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				String q = m.group(3);
				for (int i = 0; i < q.length(); i++)
				{
					char c = q.charAt(i);
					if (c == '=' && i + 2 < q.length() && Character.digit(q.charAt(i + 1), 16) >= 0 && Character.digit(q.charAt(i + 2), 16) >= 0)
					{
						b.write(Integer.parseInt(q.substring(i + 1, i + 3), 16));
						i += 2;
					}
					else
						b.write(c == '_' ? ' ' : c);
				}
				bytes = b.toByteArray();
			}
			try
			{
				out.append(new String(bytes, Charset.forName(m.group(1))));
			}
			catch (IllegalArgumentException e)
			{
				out.append(m.group());
			}
			last = m.end();
		}
		return out.append(value.substring(last)).toString();
	}

	/** The header block "Content-Type: contentType" CRLF in the charset; empty when there is no content type. */
	public static byte[] headerBytes(String contentType, String charset)
	{
		if (contentType == null || contentType.length() == 0)
			return new byte[0];
		return ("Content-Type: " + contentType + "\r\n").getBytes(Charset.forName(charset));
	}

	public static byte[] defaultHeaderBytes(String contentType)
	{
		return headerBytes(contentType, "ISO-8859-1");
	}
}
