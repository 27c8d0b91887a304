package TelmeTec;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/** Copies input to output through a MIME transfer encoding (base64 or quoted-printable) or its decoding. */
public class StreamWorker
{
	public InputStream input;
	public OutputStream output;

	public StreamWorker(Object owner, Object lock)
	{
	}

	public void encodeBase64() throws IOException
	{
		// The encoder's close writes the last group; the output itself stays open.
		OutputStream out = Base64.getMimeEncoder().wrap(new FilterOutputStream(output)
		{
			@Override
			public void close() throws IOException
			{
				flush();
			}
		});
		copy(input, out);
		out.close();
	}

	public void decodeBase64() throws IOException
	{
		copy(Base64.getMimeDecoder().wrap(input), output);
	}

	/** Quoted-printable (RFC 2045): lines of at most 76 characters, soft breaks "=", line breaks kept. */
	public void encodeQuotedPrintable() throws IOException
	{
		byte[] data = input.readAllBytes();
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < data.length; i++)
		{
			int b = data[i] & 0xff;
			if (b == '\r' && i + 1 < data.length && data[i + 1] == '\n')
			{
				output.write(ByteConverter.toBytes(line + "\r\n"));
				line.setLength(0);
				i++;
				continue;
			}
			boolean lineEnd = i + 1 == data.length || data[i + 1] == '\r';
			String token = b >= 33 && b <= 126 && b != '=' || (b == ' ' || b == '\t') && !lineEnd
					? String.valueOf((char) b) : String.format("=%02X", b);
			if (line.length() + token.length() > 75)
			{
				output.write(ByteConverter.toBytes(line + "=\r\n"));
				line.setLength(0);
			}
			line.append(token);
		}
		output.write(ByteConverter.toBytes(line.toString()));
	}

	/** Undoes quoted-printable; an invalid escape is kept as it stands when ignoreInvalid, else fails. */
	public void decodeQuotedPrintable(boolean ignoreInvalid) throws IOException
	{
		byte[] data = input.readAllBytes();
		for (int i = 0; i < data.length; i++)
		{
			if (data[i] != '=')
			{
				output.write(data[i]);
				continue;
			}
			int end = i + 1;
			while (end < data.length && (data[end] == ' ' || data[end] == '\t'))
				end++;
			if (end == data.length || data[end] == '\r' || data[end] == '\n')
			{
				// A soft line break (the last one may end the data).
				i = end < data.length && data[end] == '\r' && end + 1 < data.length && data[end + 1] == '\n' ? end + 1 : end;
				continue;
			}
			int hi = i + 2 < data.length ? Character.digit(data[i + 1], 16) : -1;
			int lo = hi >= 0 ? Character.digit(data[i + 2], 16) : -1;
			if (lo >= 0)
			{
				output.write(hi * 16 + lo);
				i += 2;
			}
			else if (ignoreInvalid)
				output.write('=');
			else
				throw new CertException(285, "Invalid quoted-printable encoding.");
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[0x4000];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
	}
}
