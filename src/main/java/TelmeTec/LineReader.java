package TelmeTec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Scans a stream for delimiters. scanTo reads up to and past the next match of a delimiter,
 * keeping the bytes before it unless discarding; readBuffered returns the bytes kept (scanning to
 * the reader's own delimiter first when no scan is pending). getPosition counts the bytes used.
 */
public class LineReader
{
	private final InputStream in;
	private final byte[] delimiter;
	private final byte[] buffer = new byte[0x2000];
	private int pos, limit;
	private long position;
	private boolean discard, found, scanned, eof;
	private final ByteArrayOutputStream kept = new ByteArrayOutputStream();

	public LineReader(InputStream in, byte[] delimiter)
	{
		this.in = in;
		this.delimiter = delimiter;
	}

	public void setDiscard(boolean discard) { this.discard = discard; }
	public boolean isFound() { return found; }
	public long getPosition() { return position; }

	/** The bytes read from the stream but not used yet. */
	public int getReadAhead() { return limit - pos; }

	public byte[] readBuffered()
	{
		if (!scanned)
			scanTo(delimiter);
		scanned = false;
		byte[] b = kept.toByteArray();
		kept.reset();
		return b;
	}

	public void scanTo(byte[] match)
	{
		found = false;
		scanned = true;
		while (fill(match.length))
		{
			if (matchesAt(match))
			{
				pos += match.length;
				position += match.length;
				found = true;
				return;
			}
			take(1);
		}
		take(limit - pos);
	}

	/** Skips the rest of the current line, up to (not past) its line break. */
	public void skipLine(StateHolder state)
	{
		while (fill(1) && buffer[pos] != '\r' && buffer[pos] != '\n')
		{
			pos++;
			position++;
		}
	}

	private boolean matchesAt(byte[] match)
	{
		for (int i = 0; i < match.length; i++)
			if (buffer[pos + i] != match[i])
				return false;
		return true;
	}

	/** Moves n bytes to the kept bytes (or drops them when discarding). */
	private void take(int n)
	{
		if (!discard)
			kept.write(buffer, pos, n);
		pos += n;
		position += n;
	}

	/** Reads until at least n bytes are buffered; false at the end of the stream with fewer. */
	private boolean fill(int n)
	{
		if (limit - pos >= n)
			return true;
		System.arraycopy(buffer, pos, buffer, 0, limit - pos);
		limit -= pos;
		pos = 0;
		try
		{
			while (!eof && limit < n)
			{
				int r = in.read(buffer, limit, buffer.length - limit);
				if (r < 0)
					eof = true;
				else
					limit += r;
			}
		}
		catch (IOException e)
		{
			throw new CertException(e);
		}
		return limit - pos >= n;
	}
}
