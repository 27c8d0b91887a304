package TelmeTec;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Counts the bytes read of length and reports the progress, scaled to from..to percent, to the owner. */
public class ProgressInputStream extends FilterInputStream
{
	private final long length;
	private final int from, to;
	private final MimeMessage owner;
	private final Object lock;
	private long count;
	private int reported = -1;

	public ProgressInputStream(InputStream in, long length, int from, int to, MimeMessage owner, Object lock)
	{
		super(in);
		this.length = length;
		this.from = from;
		this.to = to;
		this.owner = owner;
		this.lock = lock;
	}

	@Override
	public int read() throws IOException
	{
		int b = in.read();
		if (b >= 0)
			advance(1);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = in.read(b, off, len);
		if (n > 0)
			advance(n);
		return n;
	}

	private void advance(long n)
	{
		count += n;
		int percent = from + (int) ((to - from) * Math.min(count, Math.max(length, 1)) / Math.max(length, 1));
		if (percent != reported)
		{
			reported = percent;
			synchronized (lock)
			{
				owner.notifyStatus(percent);
			}
		}
	}
}
