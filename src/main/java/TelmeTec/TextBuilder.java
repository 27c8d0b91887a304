package TelmeTec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Collects bytes and reads them back as bytes or as text in a charset (UTF-8 unless set). */
public class TextBuilder {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private Charset charset = StandardCharsets.UTF_8;

	public void setCharset(String name) {
		charset = StringUtil.isBlank(name) ? StandardCharsets.UTF_8 : Charset.forName(name.trim());
	}

	public void appendByte(byte b) {
		bytes.write(b);
	}

	public void append(byte[] data, int offset, int length) {
		bytes.write(data, offset, length);
	}

	public byte[] toByteArray() {
		return bytes.toByteArray();
	}

	public String getText() {
		return new String(bytes.toByteArray(), charset);
	}

	public static boolean regionMatches(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
		if (aOffset < 0 || bOffset < 0 || aOffset + length > a.length || bOffset + length > b.length) return false;
		for (int i = 0; i < length; i++) {
			if (a[aOffset + i] != b[bOffset + i]) return false;
		}
		return true;
	}

	/** The first index of the pattern in the data, or -1. */
	public static int indexOf(byte[] data, byte[] pattern) {
		for (int i = 0; i + pattern.length <= data.length; i++) {
			if (regionMatches(data, i, pattern, 0, pattern.length)) return i;
		}
		return -1;
	}
}
