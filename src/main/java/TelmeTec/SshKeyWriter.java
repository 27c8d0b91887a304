package TelmeTec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Writes an SSH public key blob: each value as a 32-bit big-endian length and its bytes. */
class SshKeyWriter
{
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	void writeBytes(byte[] data)
	{
		for (int shift = 24; shift >= 0; shift -= 8)
			out.write(data.length >> shift);
		out.write(data, 0, data.length);
	}

	void writeString(String text)
	{
		writeBytes(text.getBytes(StandardCharsets.UTF_8));
	}

	byte[] toByteArray()
	{
		return out.toByteArray();
	}
}
