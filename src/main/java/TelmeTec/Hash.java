package TelmeTec;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Byte, text, base64 and path helpers of the certificate manager. */
class Hash
{
	static byte[] copy(byte[] data, int offset, int length)
	{
		return java.util.Arrays.copyOfRange(data, offset, offset + length);
	}

	/** Base64 in lines of 76 characters ended by CRLF. */
	static byte[] encode(byte[] data)
	{
		return Base64.getMimeEncoder().encode(data);
	}

	static String toText(byte[] data)
	{
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	static byte[] getBytes(String text)
	{
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	static byte[] toBytes(String text)
	{
		return getBytes(text);
	}

	static String resolvePath(String path)
	{
		return new File(path).getAbsolutePath();
	}

	static String join(String[] parts, String separator)
	{
		return String.join(separator, parts);
	}

	/** Splits text at each separator; trim trims the parts. */
	static String[] split(String text, String separator, boolean trim)
	{
		List<String> parts = new ArrayList<>();
		int start = 0;
		for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, start))
		{
			parts.add(text.substring(start, i));
			start = i + separator.length();
		}
		parts.add(text.substring(start));
		for (int i = 0; trim && i < parts.size(); i++)
			parts.set(i, parts.get(i).trim());
		return parts.toArray(new String[0]);
	}

	/**
	 * A key block with BEGIN/END lines between runs of dashes (RFC 4716 for "SSH2 PUBLIC KEY"):
	 * an optional Comment header, then the base64 data in lines of width characters.
	 */
	static byte[] encodeBlock(byte[] data, String title, int dashes, int width, String comment)
	{
		String line = "-".repeat(dashes);
		StringBuilder text = new StringBuilder(line + " BEGIN " + title + " " + line + "\r\n");
		if (comment != null && comment.length() > 0)
			text.append("Comment: \"").append(comment).append("\"\r\n");
		text.append(Base64.getMimeEncoder(width - width % 4, new byte[] { 13, 10 }).encodeToString(data)).append("\r\n");
		text.append(line + " END " + title + " " + line + "\r\n");
		return getBytes(text.toString());
	}
}
