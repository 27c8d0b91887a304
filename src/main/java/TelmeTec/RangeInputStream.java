package TelmeTec;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads length bytes of a stream from start on; closing closes the inner stream only when asked. */
public class RangeInputStream extends FilterInputStream
{
	private long skip;
	private long left;
	private final boolean closeInner;

	public RangeInputStream(InputStream in, long start, long length, boolean closeInner)
	{
		super(in);
		skip = start;
		left = length;
		this.closeInner = closeInner;
	}

	private void skipToStart() throws IOException
	{
		while (skip > 0)
		{
			long n = in.skip(skip);
			if (n <= 0)
			{
				if (in.read() < 0)
					throw new IOException("The stream ends before the part.");
				n = 1;
			}
			skip -= n;
		}
	}

	@Override
	public int read() throws IOException
	{
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		skipToStart();
		if (left <= 0)
			return -1;
		int n = in.read(b, off, (int) Math.min(len, left));
		if (n > 0)
			left -= n;
		return n;
	}

	@Override
	public long skip(long n) throws IOException
	{
		skipToStart();
		if (n <= 0 || left <= 0)
			return 0;
		long s = in.skip(Math.min(n, left));
		if (s > 0)
			left -= s;
		return s;
	}

	@Override
	public void close() throws IOException
	{
		if (closeInner)
			in.close();
	}
}
