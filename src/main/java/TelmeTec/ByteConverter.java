package TelmeTec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Conversions between text and bytes where a char holds one byte (ISO-8859-1).
 */
public class ByteConverter
{
	public static byte[] toBytes(String s)
	{
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static String toText(byte[] b)
	{
		return b == null ? "" : new String(b, StandardCharsets.ISO_8859_1);
	}

	/** Equal ignoring case; null equals only null. */
	public static boolean textEquals(String a, String b)
	{
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** The first (at most 8) bytes from off as a big-endian number. */
	public static long toLong(byte[] b, int off, int len)
	{
		long v = 0;
		for (int i = off; i < off + Math.min(len, 8); i++)
			v = (v << 8) | (b[i] & 0xff);
		return v;
	}

	/** A copy of len bytes from off. */
	public static byte[] subArray(byte[] b, int off, int len)
	{
		byte[] r = new byte[len];
		System.arraycopy(b, off, r, 0, len);
		return r;
	}

	/** Writes value big-endian into size bytes at off. */
	public static void writeBigEndian(long value, byte[] b, int off, int size)
	{
		for (int i = size - 1; i >= 0; i--, value >>>= 8)
			b[off + i] = (byte)value;
	}

	/** The 16-bit sum of the bytes. */
	public static int checksum16(byte[] b, int off, int len)
	{
		int sum = 0;
		for (int i = off; i < off + len; i++)
			sum = (sum + (b[i] & 0xff)) & 0xffff;
		return sum;
	}

	/** UTF-8 bytes as text. */
	public static String fromUtf8(byte[] b, int off, int len)
	{
		return new String(b, off, len, StandardCharsets.UTF_8);
	}

	/** Text as UTF-8 bytes. */
	public static byte[] toUtf8(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** Encodes in format 8 (base64): on one line when oneLine, else in 76-char lines. */
	public static byte[] encode(int format, byte[] b, boolean oneLine)
	{
		checkFormat(format);
		return (oneLine ? Base64.getEncoder() : Base64.getMimeEncoder()).encode(b);
	}

	/** Decodes format 8 (base64), skipping line breaks. */
	public static byte[] decode(int format, byte[] b)
	{
		checkFormat(format);
		return Base64.getMimeDecoder().decode(b);
	}

	private static void checkFormat(int format)
	{
		if (format != 8)
			throw new CertException(112, "Encoding format " + format + " is not supported.");
	}

	/** Decodes base64 text, skipping line breaks. */
	public static byte[] decodeBase64(String text)
	{
		return Base64.getMimeDecoder().decode(toBytes(text));
	}

	/** Base64 text of b: in 76-char lines when lineBreaks, else on one line. */
	public static String encodeBase64(byte[] b, boolean lineBreaks)
	{
		return toText(encode(8, b, !lineBreaks));
	}

	/** Numbers as text separated by commas. */
	public static String toText(int[] values)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++)
			sb.append(i > 0 ? "," : "").append(values[i]);
		return sb.toString();
	}

	/** Numbers separated by commas or spaces. */
	public static int[] parse(String text)
	{
		String t = text == null ? "" : text.trim();
		if (t.length() == 0)
			return new int[0];
		String[] parts = t.split("[,\\s]+");
		int[] r = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			r[i] = Integer.parseInt(parts[i]);
		return r;
	}

	/** Each number as bits/8 bytes, big-endian. */
	public static byte[] pack(int bits, int[] values)
	{
		int n = bits / 8;
		byte[] r = new byte[values.length * n];
		for (int i = 0; i < values.length; i++)
			writeBigEndian(values[i], r, i * n, n);
		return r;
	}

	/** Reads unsigned big-endian numbers of bits/8 bytes each. */
	public static int[] unpack(int bits, byte[] b)
	{
		int n = bits / 8;
		int[] r = new int[b.length / n];
		for (int i = 0; i < r.length; i++)
			r[i] = (int)toLong(b, i * n, n);
		return r;
	}

	public static byte[] copy(byte[] b)
	{
		return b.clone();
	}

	public static byte[] getBytes(String s)
	{
		return toBytes(s);
	}

	public static String getString(byte[] b)
	{
		return toText(b);
	}

	public static String asText(byte[] b)
	{
		return toText(b);
	}

	/** The four bytes of value, big-endian. */
	public static byte[] fromInt(int value)
	{
		byte[] b = new byte[4];
		writeBigEndian(value, b, 0, 4);
		return b;
	}

	/** Encodes in format 1 (lower-case hex) or 8 (base64). */
	public static byte[] encode(int format, byte[] b)
	{
		if (format == 8)
			return encode(format, b, true);
		checkFormat(format == 1 ? 8 : format);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
		return toBytes(sb.toString());
	}

	/** A directory path with its separators made '/' and one ending separator; empty stays empty. */
	public static String normalizePath(String path)
	{
		if (path == null || path.length() == 0)
			return "";
		path = path.replace('\\', '/');
		return path.endsWith("/") ? path : path + "/";
	}
}
