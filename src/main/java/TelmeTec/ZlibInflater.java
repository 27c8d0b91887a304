package TelmeTec;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Inflates zlib data given in pieces; each call returns what the piece yields. */
public class ZlibInflater
{
	private final Inflater inflater = new Inflater();

	public byte[] inflate(byte[] data, int offset, int length)
	{
		inflater.setInput(data, offset, length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[0x4000];
		try
		{
			int n;
			while ((n = inflater.inflate(buffer)) > 0 || !inflater.needsInput() && !inflater.finished() && !inflater.needsDictionary())
				out.write(buffer, 0, n);
			if (inflater.needsDictionary())
				throw new CertException(192, "Invalid compressed data: a preset dictionary is needed.");
		}
		catch (DataFormatException e)
		{
			throw new CertException(192, "Invalid compressed data: " + e.getMessage());
		}
		return out.toByteArray();
	}
}
